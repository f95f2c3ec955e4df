package androidx.appcompat.widget;

import menu.PanelCallback;
import menu.PreloadSession;

/** A menu presenter as its panel callback sees it: menu is the menu it presents, callback the one it reports to. */
public class PanelMenuPresenter {
    public PreloadSession menu;
    public PanelCallback callback;
}
