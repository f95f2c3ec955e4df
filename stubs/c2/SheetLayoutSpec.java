// Stand-in for c2.SheetLayoutSpec, an obfuscated miuix sheet layout spec (MIUI UI library, not served): k and l
// the side paddings on narrow (<= 360 dp) and wider windows, m the width used above 394 dp, n and o the
// bottom paddings without and with gesture navigation, paddingAddsToCutout whether the padding adds to a
// cutout inset, config the sheet's config (visibleInsetsOnly: keep to the visible system bars only).
package c2;

public class SheetLayoutSpec {
    public int k;
    public int l;
    public int m;
    public int n;
    public int o;
    public boolean paddingAddsToCutout;
    public Config config;

    public static class Config {
        public boolean visibleInsetsOnly;
    }
}
