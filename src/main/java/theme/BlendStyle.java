/*
 * Holds four preset color and blend-mode pairings as static instances, built once in the static
 * initializer. Each preset pairs colors[i] with blendModes[i], two entries each, with mode values
 * read from BlendModeToken. None of the presets set the extra arrays, so they stay null.
 */
package theme;

import miuix.theme.token.BlendModeToken;

public final class BlendStyle {

	public static final BlendStyle DARK_STYLE;
	public static final BlendStyle LIGHT_STYLE;
	public static final BlendStyle OVERLAY_STYLE;
	public static final BlendStyle PRESSED_STYLE;

	/**
	 * Matched by index with blendModes; every preset sets both to length 2.
	 */
	public int[] colors;
	public int[] blendModes;
	public int[] extraColors;
	public int[] extraBlendModes;
	
	static {
		// Token values are read once into locals for the presets below.
		int PLUS_DARKER = BlendModeToken.PLUS_DARKER.value;
		int PLUS_LIGHTER = BlendModeToken.PLUS_LIGHTER.value;
		int COLOR_DODGE = BlendModeToken.COLOR_DODGE.value;
		int OVERLAY = BlendModeToken.OVERLAY.value;
        int SRC_OVER = BlendModeToken.SRC_OVER.value;
        int COLOR_BURN = BlendModeToken.COLOR_BURN.value;
        int SOFT_LIGHT = BlendModeToken.SOFT_LIGHT.value;

        DARK_STYLE = new BlendStyle();
        DARK_STYLE.colors = new int[] {872020473, -1275068417};
        DARK_STYLE.blendModes = new int[] {OVERLAY, BlendModeToken.HARD_LIGHT.value};

        LIGHT_STYLE = new BlendStyle();
        LIGHT_STYLE.colors = new int[] {1962934272, 1375731712};
        LIGHT_STYLE.blendModes = new int[] {COLOR_BURN, SRC_OVER};

        OVERLAY_STYLE = new BlendStyle();
        OVERLAY_STYLE.colors = new int[] {-1711276033, -1073741825};
        OVERLAY_STYLE.blendModes = new int[] {OVERLAY, SRC_OVER};

        PRESSED_STYLE = new BlendStyle();
        PRESSED_STYLE.colors = new int[] {1291845632, -2146299374};
        PRESSED_STYLE.blendModes = new int[] {COLOR_BURN, SRC_OVER};

        int LUMINOSITY = BlendModeToken.LUMINOSITY.value;
    }
	
}
