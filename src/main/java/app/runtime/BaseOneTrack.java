package app.runtime;

import android.content.Context;

import java.util.function.Supplier;

import app.model.AppInfo;

/**
 * The tracker as the app creates it (ValueProvider).
 */
public class BaseOneTrack extends BaseOneTrackImp {
    public static final Supplier<Long> timestampSource = eventSequence;

    public BaseOneTrack(Context context, AppInfo appInfo) {
        super(context, appInfo);
    }
}
