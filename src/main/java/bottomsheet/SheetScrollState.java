package bottomsheet;

/**
 * The settle step of a bottom sheet: sheet is its behaviour, task the runnable posted each frame,
 * scheduled whether it is posted.
 */
public class SheetScrollState {
    public Object sheet;
    public Runnable task;
    public boolean scheduled;
}
