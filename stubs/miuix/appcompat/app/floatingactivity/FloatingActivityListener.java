// Stand-in for miuix.appcompat.app.floatingactivity.FloatingActivityListener (MIUI UI library, not served): the listener of
// a floating activity: a() once a dismiss slide passes 60%, b() before a dismiss animation, c() whether
// a dismiss should animate rather than finish at once, d() whether the entrance plays, e(activity)
// before the activity leaves, f() after the show animation, g() when a drag ends, h(how) when a drag
// (1) or an outside tap (2) dismisses, i() whether the scrim shows, j(activity) when the entrance starts.
package miuix.appcompat.app.floatingactivity;

import miuix.appcompat.app.AppCompatActivity;

public interface FloatingActivityListener {
    void a();

    void b();

    boolean c();

    boolean d();

    void e(AppCompatActivity activity);

    void f();

    void g();

    void h(int state);

    boolean i();

    void j(AppCompatActivity activity);
}
