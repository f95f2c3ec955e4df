package actionbar;

import android.view.Window;

/** Hands the items clicked in an action bar's menu to the window callback. */
public class MenuDispatcher {
    public Window.Callback callback;
}
