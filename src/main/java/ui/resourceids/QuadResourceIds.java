/*
 * Holds four consecutive integer resource id constants, referenced by name instead of literal
 * values.
 */
package ui.resourceids;

public final class QuadResourceIds {
    public static final int firstId = 0x7f0c0022;
    public static final int secondId = 0x7f0c0023;
    public static final int thirdId = 0x7f0c0024;
    public static final int fourthId = 0x7f0c0025;
}
