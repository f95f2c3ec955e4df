// Stand-in for miuix.theme.token.BlendModeToken (MIUI UI library, not served): the blend modes a material token
// names; value is the code written into the token (the MiuiBlendMode ordinal, then the extra modes).
package miuix.theme.token;

public enum BlendModeToken {
    SRC_OVER(3), OVERLAY(17), COLOR_DODGE(18), COLOR_BURN(19), HARD_LIGHT(20), SOFT_LIGHT(21),
    LUMINOSITY(22), PLUS_DARKER(23), PLUS_LIGHTER(24);

    public final int value;

    BlendModeToken(int value) {
        this.value = value;
    }
}
