/*
 * Sets the title, subtitle and visibility of a simple toolbar title container, without the size
 * fitting or change tracking that CollapsingTitleHelper adds.
 */
package app.ui.toolbar;

import android.content.Context;
import android.text.TextUtils;
import android.widget.LinearLayout;

import miuix.appcompat.internal.view.ColorTransitionTextView;

public final class ToolbarTextHelper {
    public Context context;
    public LinearLayout container;
    public ColorTransitionTextView titleView;
    public ColorTransitionTextView subtitleView;
    public NonClickableTouchListener touchListener;
    public boolean visible;

    public final void setContainerVisibility(int i) {
        // A request for VISIBLE (0) while visible is false becomes INVISIBLE (4), which keeps the
        // layout space but hides the container; GONE and INVISIBLE pass unchanged.
        if (this.visible || i != 0) {
            this.container.setVisibility(i);
        } else {
            this.container.setVisibility(4);
        }
    }

    public final void setSubtitle(CharSequence charSequence) {
        this.subtitleView.setText(charSequence);
        this.subtitleView.setVisibility(TextUtils.isEmpty(charSequence) ? 8 : 0);
    }

    public final void setTitle(CharSequence charSequence) {
        this.titleView.setText(charSequence);
        this.container.setEnabled(!TextUtils.isEmpty(charSequence));
    }
}
