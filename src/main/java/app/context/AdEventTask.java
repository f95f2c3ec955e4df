/*
 * Runnable that builds one event from four strings and hands it to the shared EventManager when
 * run. Mode 0 builds an exception event and dispatches it with false. Any other mode builds an ad
 * event and dispatches it with true.
 */
package app.context;

import app.config.ConfigProvider;

import app.ai.callback.EventManager;

import app.event.EventDataBuilder;

import app.model.AdEvent;

public final class AdEventTask implements Runnable {
    public final int mode;
    public final String first;
    public final String second;
    public final String third;
    public final String fourth;

    public AdEventTask(int i, String str, String str2, String str3, String str4) {
        this.mode = i;
        this.first = str;
        this.second = str2;
        this.third = str3;
        this.fourth = str4;
    }

    public final void run() {
        // Every mode other than 0 falls to the ad-event branch, so an unknown mode is never
        // rejected.
        switch (this.mode) {
            case 0:
                EventDataBuilder exceptionEvent = ConfigProvider.createExceptionEvent(this.first, this.second, this.third, this.fourth);
                EventManager.getInstance().dispatch(exceptionEvent, false);
                return;
            default:
                AdEvent adEvent = ConfigProvider.createAdEvent(this.first, this.second, this.third, this.fourth);
                EventManager.getInstance().dispatch(adEvent, true);
                return;
        }
    }
}
