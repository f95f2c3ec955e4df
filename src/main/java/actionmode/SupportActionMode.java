package actionmode;

/** An action mode of the app's own action bar (appcompat's ActionMode). */
public abstract class SupportActionMode extends androidx.appcompat.view.ActionMode {
}
