// Stand-in for miuix.appcompat.internal.app.widget.i_2 (MIUI UI library, not served): the listener of an action bar's expand
// state: b(offsetY, height) when the bar moves, c() when its action mode ends.
package miuix.appcompat.internal.app.widget;

public interface i_2 {
    void b(int offsetY, int height);

    void c();
}
