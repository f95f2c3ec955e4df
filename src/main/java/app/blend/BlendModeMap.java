/*
 * Builds, once at class load, a table from each MiuiBlendMode constant's ordinal to a case number
 * from 1 to 18, so code can branch on a blend mode with an int switch. The numbers follow the
 * order CLEAR, SRC, DST and onward to OVERLAY. Each assignment has its own try block, so a
 * constant missing from the MiuiBlendMode class found at run time leaves only its own slot unset
 * and the rest still get filled.
 */
package app.blend;

import miuix.graphics.MiuiBlendMode;

public abstract class BlendModeMap {
    /**
     * Sized by the enum's constant count at run time; any slot not given a number below stays 0,
     * so 0 means that mode has no case number.
     */
    public static final int[] $SwitchMap$miuix$graphics$MiuiBlendMode = new int[MiuiBlendMode.values().length];

    static {
        // Example: if CLEAR has ordinal 0, slot 0 holds 1. Catching NoSuchFieldError here lets the
        // later entries still be filled.
        try {
            $SwitchMap$miuix$graphics$MiuiBlendMode[MiuiBlendMode.CLEAR.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$miuix$graphics$MiuiBlendMode[MiuiBlendMode.SRC.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$miuix$graphics$MiuiBlendMode[MiuiBlendMode.DST.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$miuix$graphics$MiuiBlendMode[MiuiBlendMode.SRC_OVER.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$miuix$graphics$MiuiBlendMode[MiuiBlendMode.DST_OVER.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$miuix$graphics$MiuiBlendMode[MiuiBlendMode.SRC_IN.ordinal()] = 6;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$miuix$graphics$MiuiBlendMode[MiuiBlendMode.DST_IN.ordinal()] = 7;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$miuix$graphics$MiuiBlendMode[MiuiBlendMode.SRC_OUT.ordinal()] = 8;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$miuix$graphics$MiuiBlendMode[MiuiBlendMode.DST_OUT.ordinal()] = 9;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$miuix$graphics$MiuiBlendMode[MiuiBlendMode.SRC_ATOP.ordinal()] = 10;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$miuix$graphics$MiuiBlendMode[MiuiBlendMode.DST_ATOP.ordinal()] = 11;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$miuix$graphics$MiuiBlendMode[MiuiBlendMode.XOR.ordinal()] = 12;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$miuix$graphics$MiuiBlendMode[MiuiBlendMode.DARKEN.ordinal()] = 13;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$miuix$graphics$MiuiBlendMode[MiuiBlendMode.LIGHTEN.ordinal()] = 14;
        } catch (NoSuchFieldError e) {
        }
        // The numbers rise by one per constant and are all distinct, so no two modes share a case;
        // OVERLAY's 18 is the largest.
        try {
            $SwitchMap$miuix$graphics$MiuiBlendMode[MiuiBlendMode.MODULATE.ordinal()] = 15;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$miuix$graphics$MiuiBlendMode[MiuiBlendMode.SCREEN.ordinal()] = 16;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$miuix$graphics$MiuiBlendMode[MiuiBlendMode.PLUS.ordinal()] = 17;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$miuix$graphics$MiuiBlendMode[MiuiBlendMode.OVERLAY.ordinal()] = 18;
        } catch (NoSuchFieldError e) {
        }
    }
}
