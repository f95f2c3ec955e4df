package androidx.emoji2.text;

import android.text.TextPaint;

/** Checks with a paint whether the system font has a glyph for a string. */
public final class c_2 {
    public static final ThreadLocal<StringBuilder> b = new ThreadLocal<>();
    public final TextPaint a = new TextPaint();

    public c_2() {
        a.setTextSize(10f);
    }
}
