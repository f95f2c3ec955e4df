/*
 * Holds three fixed tables of integer attribute identifiers as public static arrays, which callers
 * read directly; the abstract class declares nothing else.
 */
package app.attr;

public abstract class ThemeAttrIds {
    public static final int[] attrIdsFirst = {16842755, 16843551};

    public static final int[] attrIdsSecond = {2130968730, 2130968803, 2130969438, 2130969441, 2130969442, 2130969444,
            2130969498, 2130969621};

    public static final int[] attrIdsThird = {2130968700, 2130968835, 2130969099, 2130969127, 2130969136, 2130969138,
            2130969139, 2130969418, 2130969471, 2130969693, 2130969695, 2130969751};
}
