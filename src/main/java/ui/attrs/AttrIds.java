/*
 * Holds four fixed arrays of attribute ids, each listed in ascending order; themeAttrs and
 * iconAttrs share one id. An entry's position in its array is its index, so inserting an id shifts
 * every later entry.
 */
package ui.attrs;

public abstract class AttrIds {
  public static final int[] themeAttrs = {
          2130968795,
          2130969038,
          2130969288,
          2130969292,
          2130969302,
          2130969549,
          2130969551,
          2130969556,
          2130969583,
          2130969600
  };

  public static final int[] iconAttrs = {
          2130969288
  };

  public static final int[] colorAttrs = {
          16842905,
          16842906,
          16842964,
          16843087,
          16843317,
          2130969182,
          2130969183,
          2130969457,
          2130969678,
          2130969679
  };

  public static final int[] sizeAttrs = {
          2130969132,
          2130969133,
          2130969134,
          2130969565,
          2130969566,
          2130969567
  };
}
