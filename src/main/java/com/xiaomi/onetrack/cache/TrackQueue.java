/*
 * Work queue for guardExecutor. It wraps a LinkedBlockingQueue bounded at MAX_QUEUE_ITEM_COUNT and
 * keeps TrackThreadManager.mainQueueUsedMem at the summed estimatedSize of the EventRunnables it
 * holds. EventRunnable inserts go through offerWithMemoryCheck. That method adds the size on
 * enqueue, or, when main and daemon usage together exceed MAX_QUEUE_MEM_SIZE, hands the event to
 * the daemon pool as a DaemonTask counted in cacheUsedMem. Removal methods subtract sizes through
 * releaseUsedMemory or in bulk. Other Runnables pass straight to the inner queue with no
 * accounting.
 */
package com.xiaomi.onetrack.cache;

import app.log.OneTrackUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class TrackQueue implements BlockingQueue<Runnable> {
    /**
     * Limits the item count only; memory is limited separately by offerWithMemoryCheck.
     */
    public final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>(TrackThreadManager.MAX_QUEUE_ITEM_COUNT);


    /**
     * ThreadPoolExecutor.execute inserts through offer, so queued event tasks arrive here. A false
     * result sends the executor to its rejection handling.
     */
    public boolean offerRunnable(Runnable runnable) {
        if ((runnable instanceof EventRunnable)) {
            return offerWithMemoryCheck((EventRunnable) runnable);
        } else {
            return queue.offer(runnable);
        }
    }

    /**
     * Runnable 加入队列中前，先进行内存上限检查，超出上限交给守护线程的daemonTask处理
     */
    public boolean offerWithMemoryCheck(EventRunnable task) {
        if (task == null) {
            return false;
        }
        task.getRecord();
        long currentMem = TrackThreadManager.mainQueueUsedMem.get() + TrackThreadManager.cacheUsedMem.get();
        long taskMem = task.getRecord().estimatedSize;
        // Example: main 15 MB plus daemon 6 MB is 21 MB, over the 20 MB limit, so the event goes
        // to the daemon pool. At exactly 20 MB it still joins this queue.
        if (currentMem <= TrackThreadManager.MAX_QUEUE_MEM_SIZE) {
            // When the inner queue is full while memory is under the limit, nothing is rerouted
            // and false is returned.
            if (queue.remainingCapacity() > 0) { // 队列未满才添加
                // 存在极小概率添加队列拒绝，需要手动减去已统计的内存
                TrackThreadManager.mainQueueUsedMem.addAndGet(taskMem);
                boolean offerResult = queue.offer(task);
                if (!offerResult) {
                    TrackThreadManager.mainQueueUsedMem.addAndGet(-taskMem);
                }
                return offerResult;
            }
        } else {
            ThreadPoolExecutor daemonExecutor = TrackThreadManager.getDbExecutor();
            if (daemonExecutor == null) {
                OneTrackUtil.logError(TrackThreadManager.TAG, "daemonExecutor is null");
                return false;
            }

            long estimatedSize = task.getRecord().estimatedSize;
            // 读取守护队列剩余容量，如果未满，添加
            if (daemonExecutor.getQueue().remainingCapacity() > 0) {
                TrackThreadManager.cacheUsedMem.addAndGet(estimatedSize);
                daemonExecutor.submit(new DaemonTask(TaskKind.TASK_CACHE_DB, task));
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean add(Runnable runnable) {
        if (!(runnable instanceof EventRunnable)) {
            return queue.add(runnable);
        } else {
            return offerWithMemoryCheck((EventRunnable) runnable);
        }
    }

    @Override
    public boolean offer(Runnable runnable) {
        return offerRunnable(runnable);
    }

    @Override
    public boolean offer(Runnable runnable, long timeout, TimeUnit unit) throws InterruptedException {
        return queue.offer(runnable, timeout, unit);
    }

    @Override
    public Runnable take() throws InterruptedException {
        Runnable runnable = queue.take();
        // 释放内存
        releaseUsedMemory(runnable);
        return runnable;
    }

    @Override
    public Runnable poll(long timeout, TimeUnit unit) throws InterruptedException {
        Runnable runnable = queue.poll(timeout, unit);
        // 释放内存
        releaseUsedMemory(runnable);
        return runnable;
    }

    @Override
    public int size() {
        return queue.size();
    }

    @Override
    public int drainTo(Collection<? super Runnable> c) {
        // Sizes are summed over every EventRunnable in c after the drain and subtracted from
        // mainQueueUsedMem in one step.
        int drainCount = queue.drainTo(c);
        long releaseTotal = 0;
        for (Object obj : c) {
            if (obj instanceof EventRunnable) {
                releaseTotal += ((EventRunnable) obj).getRecord().estimatedSize;
            }
        }
        if (releaseTotal > 0) {
            TrackThreadManager.mainQueueUsedMem.addAndGet(-releaseTotal);
        }
        return drainCount;
    }

    @Override
    public int drainTo(Collection<? super Runnable> list, int maxElements) {
        int drainCount = queue.drainTo(list, maxElements);
        long releaseTotal = 0;
        for (Object obj : list) {
            if (obj instanceof EventRunnable) {
                releaseTotal += ((EventRunnable) obj).getRecord().estimatedSize;
            }
        }
        if (releaseTotal > 0) {
            TrackThreadManager.mainQueueUsedMem.addAndGet(-releaseTotal);
        }
        return drainCount;
    }

    /**
     * EventRunnable 不阻塞，按内存检查入队
     */
    @Override
    public void put(Runnable runnable) throws InterruptedException {
        // A refused EventRunnable is dropped here with no signal to the caller. Other Runnables
        // block in put until space frees.
        if (runnable instanceof EventRunnable) {
            offerWithMemoryCheck((EventRunnable) runnable);
            return;
        }
        queue.put(runnable);
    }

    @Override
    public boolean remove(Object o) {
        if (o instanceof Runnable) {
            boolean removed = queue.remove(o);
            if (removed) {
                releaseUsedMemory((Runnable) o);
            }
            return removed;
        }
        return false;
    }

    @Override
    public void clear() {
        // 清除后，main 内存统计清零
        queue.clear();
        TrackThreadManager.mainQueueUsedMem.set(0);
    }

    @Override
    public int remainingCapacity() {
        return queue.remainingCapacity();
    }

    @Override
    public Iterator<Runnable> iterator() {
        return queue.iterator();
    }

    @Override
    public Object[] toArray() {
        return queue.toArray();
    }

    @Override
    public <T> T[] toArray(T[] a) {
        // 该方法不做内存统计
        return queue.toArray(a);
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        return queue.containsAll(c);
    }

    @Override
    public boolean contains(Object o) {
        return queue.contains(o);
    }

    @Override
    public boolean addAll(Collection<? extends Runnable> c) {
        // Each element is still tried after a failure, and the result is true only if every insert
        // succeeded. queue.add throws IllegalStateException for a plain Runnable when the inner
        // queue is full.
        boolean allSuccess = true;
        for (Runnable runnable : c) {
            if (!(runnable instanceof EventRunnable)) {
                allSuccess &= queue.add(runnable);
            } else {
                allSuccess &= offerWithMemoryCheck((EventRunnable) runnable);
            }
        }
        return allSuccess;
    }

    /**
     * retainAll 方法逻辑
     * 收集不匹配的元素并通过 iterator.remove() 移除，保留匹配元素
     * 移除后再批量更新内存统计
     */
    @Override
    public boolean retainAll(Collection<?> c) {
        // 方案：收集需要移除的元素，最后再批量处理
        ArrayList<Runnable> removed = new ArrayList<>();
        Iterator<Runnable> iterator = queue.iterator();

        while (iterator.hasNext()) {
            Runnable runnable = iterator.next();
            if (!c.contains(runnable)) {
                removed.add(runnable);
                iterator.remove(); // 正常移除
            }
        }
        // 批量更新内存统计
        for (Runnable runnable : removed) {
            releaseUsedMemory(runnable);
        }
        return !removed.isEmpty();
    }

    /**
     * removeAll 方法逻辑
     * 使用临时集合收集匹配元素并移除
     * 移除后再批量更新内存统计
     */
    @Override
    public boolean removeAll(Collection<?> c) {
        // 收集需要移除的元素
        ArrayList<Runnable> removed = new ArrayList<>();
        Iterator<Runnable> iterator = queue.iterator();
        while (iterator.hasNext()) {
            Runnable runnable = iterator.next();
            if (c.contains(runnable)) {
                removed.add(runnable);
                iterator.remove();
            }
        }
        for (Runnable runnable : removed) {
            releaseUsedMemory(runnable);
        }
        return !removed.isEmpty();
    }

    @Override
    public Runnable remove() {
        Runnable runnable = queue.remove();
        // 释放内存
        releaseUsedMemory(runnable);
        return runnable;
    }

    @Override
    public boolean isEmpty() {
        return queue.isEmpty();
    }

    @Override
    public Runnable element() {
        return queue.element();
    }

    @Override
    public Runnable poll() {
        Runnable runnable = queue.poll();
        // 释放内存
        releaseUsedMemory(runnable);
        return runnable;
    }

    @Override
    public Runnable peek() {
        return queue.peek();
    }

    /**
     * Subtracts the task's estimatedSize from mainQueueUsedMem. A null, such as a timed-out poll
     * result, or a non-EventRunnable changes nothing.
     */
    public void releaseUsedMemory(Runnable task) {
        if (task instanceof EventRunnable) {
            long taskMem = ((EventRunnable) task).getRecord().estimatedSize;
            long afterSubtract = TrackThreadManager.mainQueueUsedMem.addAndGet(-taskMem);
            // Drift check: a negative result, or more than 1 MB still counted once the queue is
            // empty, resets the counter to 0. For example, taking the last event while 1.5 MB
            // remains counted triggers an error log and the reset.
            if (afterSubtract < 0 || (queue.isEmpty() && afterSubtract > 1024 * 1024)) {  // 阈值1MB
                if (queue.isEmpty()) {
                    OneTrackUtil.logError(TrackThreadManager.TAG, "track队列内存统计异常：扣减后为负数，重置为0，事件=" + ((EventRunnable) task).getRecord().eventName +
                            ",mainQueueUsedMem.get():" + afterSubtract);
                } else {
                    OneTrackUtil.logError(TrackThreadManager.TAG, "track队列内存统计异常：扣减后为负数，重置为0，事件=" + ((EventRunnable) task).getRecord().eventName +
                            ",mainQueueUsedMem.get():" + afterSubtract);
                }
                TrackThreadManager.mainQueueUsedMem.set(0);
            }
        }
    }
}
