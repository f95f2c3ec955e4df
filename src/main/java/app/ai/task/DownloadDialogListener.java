package app.ai.task;

import android.os.Bundle;

/**
 * Hears a scene's download dialog: cancelled (with the scene), rejected or failed (with a code), or
 * agreed (with the user's choices, such as allow_mobile_network).
 */
public interface DownloadDialogListener {

    void onCancel(String scene);

    void onReject(int code);

    void onFail(int code);

    void onAgree(Bundle choice);
}
