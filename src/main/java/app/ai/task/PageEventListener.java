package app.ai.task;

import android.os.Bundle;

/**
 * Receives changes to a title, current index and count, plus restored state.
 */
public interface PageEventListener {

    void onTitleChanged(String title);

    void onIndexChanged(int index);

    void onCountChanged(int count);

    void onStateRestored(Bundle snapshot);
}
