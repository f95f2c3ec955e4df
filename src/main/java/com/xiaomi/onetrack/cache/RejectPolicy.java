/*
 * Rejection handler for both single-thread pools. It drops the rejected task and only logs at
 * debug level. guardExecutor passes policyType 0, and the daemon pool passes 1, which takes the
 * default branch.
 */
package com.xiaomi.onetrack.cache;

import app.log.OneTrackUtil;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

public final class RejectPolicy implements RejectedExecutionHandler {
    public final int policyType; // 拒绝策略类型：0为track线程池，其余为守护线程池

    public RejectPolicy(int policyType) {
        this.policyType = policyType;
    }

    @Override
    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
        switch (policyType) {
            case 0:
                OneTrackUtil.logDebug(TrackThreadManager.TAG, "track线程池队列满，超100W，丢弃任务");
                break;
            default:
                OneTrackUtil.logDebug(TrackThreadManager.TAG, "守护线程池队列满，超100W，丢弃任务");
                break;
        }
    }
}
