/*
 * Acts as a dynamic-proxy invocation handler that turns each call on the proxy into a
 * QueuedInvocation record. The record holds the proxy and its arguments, and it is pushed into the
 * queue owned by the given ChannelSender, so code elsewhere can take the calls from that queue in
 * order. No call waits longer than about one second, and every call on the proxy returns null.
 */
package com.xiaomi.onetrack.util.oaid.helpers;

import app.channel.ChannelSender;
import app.log.OneTrackUtil;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class InvocationQueueHandler implements InvocationHandler {
    /**
     * The sender's queue is expected to be a LinkedBlockingQueue; any other type fails the cast,
     * and the failure is only printed.
     */
    public final ChannelSender queueHolder;

    public InvocationQueueHandler(ChannelSender sender) {
        this.queueHolder = sender;
    }

    @Override
    public final Object invoke(Object proxy, Method method, Object[] args) {
        // The timed offer returns false if the queue stays full for the whole second. In that case
        // nothing is queued, and the handler still returns normally.
        try {
            ChannelSender channelSender = this.queueHolder;
            // Hand the intercepted call over to the sender's queue, waiting at most one second.
            QueuedInvocation invocation = new QueuedInvocation();
            invocation.proxy = proxy;
            invocation.args = args;
            ((LinkedBlockingQueue) channelSender.queue).offer(invocation, 1, TimeUnit.SECONDS);
        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception e2) {
                OneTrackUtil.logDebug("MsaSDKHelper", e2.getMessage());
            }
        }
        // Null is returned for every intercepted method, whether or not the record was queued.
        return null;
    }
}
