/*
 * Runnable that works in one of three ways depending on mode. In modes 0 and 1 it builds an
 * exception or ad event from the first four strings. It then publishes that event through the
 * PubSubManager singleton, keyed by the fifth and sixth strings, together with a map. Any other
 * mode passes all six strings and a node to AbilityNode.handle. The payload field holds either the
 * map or the node, and run casts it according to mode without checking.
 */
package app.context;

import app.config.ConfigProvider;

import app.ai.callback.AbilityNode;
import app.ai.callback.PubSubManager;

import app.event.EventDataBuilder;

import app.model.AdEvent;

import java.util.HashMap;

public final class DispatchTask implements Runnable {
    public final int mode;
    public final String first;
    public final String second;
    public final String third;
    public final String fourth;
    public final String fifth;
    public final String sixth;
    public final Object payload;

    /**
     * The mode comes from the caller and the map becomes the payload, so only modes 0 and 1 match
     * this payload type. Any other value sends run to the default branch, which casts the payload
     * to AbilityNode.
     */
    public DispatchTask(String str, String str2, String str3, String str4, String str5, String str6, HashMap hashMap, int i) {
        this.mode = i;
        this.first = str;
        this.second = str2;
        this.third = str3;
        this.fourth = str4;
        this.fifth = str5;
        this.sixth = str6;
        this.payload = hashMap;
    }

    /**
     * Mode is fixed at 2, so run always takes the default branch with this node as payload.
     */
    public DispatchTask(AbilityNode abilityNode, String str, String str2, String str3, String str4, String str5, String str6) {
        this.mode = 2;
        this.payload = abilityNode;
        this.first = str;
        this.second = str2;
        this.third = str3;
        this.fourth = str4;
        this.fifth = str5;
        this.sixth = str6;
    }

    public final void run() {
        switch (this.mode) {
            case 0: {
                EventDataBuilder exceptionEvent = ConfigProvider.createExceptionEvent(this.first, this.second, this.third, this.fourth);
                PubSubManager pubSubManager = PubSubManager.getInstance();
                HashMap map = (HashMap) this.payload;
                // The false flag goes with exception events, while case 1 passes true for ad
                // events, matching the flags AdEventTask uses.
                pubSubManager.publish(this.fifth, this.sixth, exceptionEvent, map, false);
                return;
            }
            case 1: {
                AdEvent adEvent = ConfigProvider.createAdEvent(this.first, this.second, this.third, this.fourth);
                PubSubManager pubSubManager = PubSubManager.getInstance();
                HashMap map = (HashMap) this.payload;
                pubSubManager.publish(this.fifth, this.sixth, adEvent, map, true);
                return;
            }
            default: {
                String fifth = this.fifth;
                String sixth = this.sixth;
                AbilityNode.handle((AbilityNode) this.payload, this.first, this.second, this.third, this.fourth, fifth, sixth);
                return;
            }
        }
    }
}
