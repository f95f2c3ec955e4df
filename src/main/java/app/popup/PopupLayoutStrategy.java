package app.popup;

/** Measures a popup and places it relative to its anchor (see PopupSpec). */
public interface PopupLayoutStrategy {
    void measure(PopupSpec spec);

    boolean isOverflow(int verticalAxisSize, PopupSpec spec);

    int computeY(PopupSpec spec);

    int computeX(PopupSpec spec);
}
