/*
 * Holds a single integer resource id constant, referenced by name.
 */
package ui.resourceids;

public final class SingleResourceIds {
    public static final int resourceId = 0x7f080076;
}
