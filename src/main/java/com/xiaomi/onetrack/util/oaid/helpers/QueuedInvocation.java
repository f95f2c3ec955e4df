package com.xiaomi.onetrack.util.oaid.helpers;

/**
 * One proxied call handed from InvocationQueueHandler to the waiting reader.
 */
public final class QueuedInvocation {
    public Object proxy;
    public Object[] args;
}
