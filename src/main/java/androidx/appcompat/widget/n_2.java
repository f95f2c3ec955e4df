package androidx.appcompat.widget;

import menu.PanelCallback;
import menu.PreloadSession;

/** A menu presenter as its panel callback sees it: c is its menu, e the callback it reports to. */
public class n_2 {
    public PreloadSession c;
    public PanelCallback e;
}
