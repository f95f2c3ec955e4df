/*
 * Sizes and updates the title and subtitle of a collapsible toolbar title container.
 * calculateTitleTextSize reads measured heights, so it needs a completed measure pass. setSubtitle
 * switches the title between one line and maxLines when singleLineWhenCollapsed is set. setTitle
 * enables the container only for non-empty text and sets titleChanged, which this class never
 * clears. TitleLayoutRunnable works on the same container and title view.
 */
package app.ui.toolbar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;
import android.widget.LinearLayout;

import miuix.appcompat.internal.view.CollapseTitleColorTransitionTextView;
import miuix.appcompat.internal.view.ColorTransitionTextView;

public final class CollapsingTitleHelper {
    public Context context;
    public LinearLayout container;
    public boolean expanded;
    public float maxTextSize;
    public float minTextSize;
    public CollapseTitleColorTransitionTextView titleView;
    public boolean titleChanged;
    public int maxLines;
    public ColorTransitionTextView subtitleView;
    public NonClickableTouchListener touchListener;
    public float titleTextSize;
    public boolean singleLineWhenCollapsed;

    /**
     * Starts from titleTextSize in pixels and measures line height with a copy of the subtitle's
     * paint, so the view's own paint stays unchanged; the space is the container height minus the
     * title height and the subtitle padding.
     */
    public final float calculateTitleTextSize() {
        float textSize = this.titleTextSize;
        Resources resources = this.context.getResources();
        int measuredHeight = this.container.getMeasuredHeight() - this.titleView.getMeasuredHeight();
        int availableHeight = measuredHeight - this.subtitleView.getPaddingTop() - this.subtitleView.getPaddingBottom();
        if (availableHeight <= 0) {
            return textSize;
        }
        TextPaint textPaint = new TextPaint(this.subtitleView.getPaint());
        textPaint.setTextSize(textSize);
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        float descent = fontMetrics.descent;
        int textHeight = (int) Math.ceil(descent - fontMetrics.ascent);
        float minSize = textSize / 2.0f;
        float scaledDensity = resources.getDisplayMetrics().scaledDensity;
        // Shrink step by step until the text fits, but not much below half of the start size.
        while (true) {
            if (textHeight <= availableHeight || textSize < minSize) {
                break;
            }
            // Each step removes one sp in pixels, and the half-size test runs before the step, so
            // the result can land one step under half: from 40 with step 3 and limit 20, sizes go
            // 40, 37 and down to 22, then 19 is returned.
            textSize -= scaledDensity;
            textPaint.setTextSize(textSize);
            Paint.FontMetrics fontMetrics2 = textPaint.getFontMetrics();
            float descent2 = fontMetrics2.descent;
            textHeight = (int) Math.ceil(descent2 - fontMetrics2.ascent);
        }
        return textSize;
    }

    public final void setSubtitle(CharSequence charSequence) {
        this.subtitleView.setText(charSequence);
        int i = TextUtils.isEmpty(charSequence) ? 8 : 0;
        this.subtitleView.setVisibility(i);
        boolean hasSubtitle = i == 0;
        if (this.titleView != null && this.singleLineWhenCollapsed) {
            // The getMaxLines checks skip redundant updates; with maxLines 3, adding a subtitle
            // drops the title to one line, and clearing the subtitle restores three.
            if (hasSubtitle && this.titleView.getMaxLines() > 1) {
                this.titleView.setSingleLine(true);
                this.titleView.setMaxLines(1);
            } else if (!hasSubtitle && this.titleView.getMaxLines() == 1) {
                this.titleView.setSingleLine(false);
                this.titleView.setMaxLines(this.maxLines);
            }
        }
    }

    public final void setTitle(CharSequence charSequence) {
        if (!TextUtils.equals(charSequence, this.titleView.getText())) {
            this.titleView.setText(charSequence);
            boolean hasTitle = !TextUtils.isEmpty(charSequence);
            this.container.setEnabled(hasTitle);
            this.titleChanged = true;
        }
    }
}
