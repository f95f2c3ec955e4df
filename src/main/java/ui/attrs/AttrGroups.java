/*
 * Holds two public int arrays of fixed values, five in primaryAttrs and eleven in secondaryAttrs.
 */
package ui.attrs;

public abstract class AttrGroups {
    public static final int[] primaryAttrs = {2130968655, 2130968656, 2130968657, 2130968658, 2130968659};
    public static final int[] secondaryAttrs = {16843692, 2130969627, 2130969628, 2130969629, 2130969630, 2130969631,
            2130969632, 2130969633, 2130969634, 2130969635, 2130969636};
}
