package popup

import android.widget.ListView
import miuix.springback.view.SpringBackLayout

/** A popup's list and the spring-back layout around it; TaskRunnable2 kind 8 turns spring-back off when the rows fit. */
class ScrollOverlay(val listView: ListView, val springBackLayout: SpringBackLayout)
