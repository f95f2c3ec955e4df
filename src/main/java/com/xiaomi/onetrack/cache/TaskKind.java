/*
 * Selects which branch DaemonTask.run takes. fromName accepts only an exact constant name, and
 * copyValues returns a fresh array.
 */
package com.xiaomi.onetrack.cache;

/**
 * 守护线程的任务类型
 */
enum TaskKind {
    /**
     * 处理事件任务的暂存
     */
    TASK_CACHE_DB,
    /**
     * 清空去重状态并分发暂存事件
     */
    CLEAR_STATUS_AND_DISPENSE;

    public static TaskKind fromName(String name) {
        return Enum.valueOf(TaskKind.class, name);
    }

    /**
     * 实例化枚举本身的复制
     *
     * @return 所有枚举值的副本
     */
    public static TaskKind[] copyValues() {
        return values().clone();
    }
}
