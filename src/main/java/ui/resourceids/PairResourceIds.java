/*
 * Holds two consecutive integer resource id constants, referenced by name.
 */
package ui.resourceids;

public final class PairResourceIds {
    public static final int firstId = 0x7f12031c;
    public static final int secondId = 0x7f12031d;
}
