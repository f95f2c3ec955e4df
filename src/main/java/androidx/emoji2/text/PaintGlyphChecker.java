package androidx.emoji2.text;

import android.text.TextPaint;

/** Checks with a paint whether the system font has a glyph for a string. */
public final class PaintGlyphChecker {
    public static final ThreadLocal<StringBuilder> builder = new ThreadLocal<>();
    public final TextPaint paint = new TextPaint();

    public PaintGlyphChecker() {
        paint.setTextSize(10f);
    }
}
