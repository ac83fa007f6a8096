/*
 * Thread pool that runs PriorityTask work in priority order and can be paused. execute stamps each
 * task with a shared, rising sequence number. submit wraps work in a PriorityFuture that forwards
 * priority and order to the task it wraps, and the queue sorts by priority and then by order.
 * Workers wait while paused before starting each task, and every task must implement PriorityTask
 * or a cast throws ClassCastException.
 */
package zendatix.android.dunemediacontroller.helper;

import java.util.Comparator;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class PriorityExecutor extends ThreadPoolExecutor {

    /**
     * Sequence number
     */
    public static long sequence = 0;

    private static class TaskComparator implements Comparator {

        // Compare tasks by priority and then by sequence.
        @SuppressWarnings("unchecked")
        @Override
        public int compare(Object _x, Object _y) {
            // The queue head is the smallest task, so a lower priority number runs first; e.g.
            // priority 1 beats 5, and two tasks at priority 3 run by the smaller getOrder.
            // Long.signum turns the long difference into the int that compare must return.
            PriorityTask x = (PriorityTask) _x;
            PriorityTask y = (PriorityTask) _y;

            // Use priority to compare two tasks first
            long diff = x.getPriority() - y.getPriority();

            // When priorities are equal, use sequence number
            if (diff == 0) {
                diff = x.getOrder() - y.getOrder();
            }

            return Long.signum(diff);
        }
    }

    private boolean paused;
    private final ReentrantLock pauseLock = new ReentrantLock();
    private final Condition resumed = pauseLock.newCondition();

    public PriorityExecutor(int poolSize) {
        // A PriorityBlockingQueue never refuses a task, so work beyond the busy core threads waits
        // in it, sorted by TaskComparator, instead of starting extra threads.
        super(poolSize, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>(11, new TaskComparator()));
    }

    public PriorityExecutor() {
        this(4);
    }

    @Deprecated
    @Override
    public Future<?> submit(Runnable task) {
        return super.submit(task);
    }

    @Override
    public <T> Future<T> submit(Runnable task, T result) {
        return super.submit(task, result);
    }

    @Override
    public <T> Future<T> submit(Callable<T> task) {
        return super.submit(task);
    }

    @Override
    public void execute(Runnable task) {
        // The increment and the stamp happen under one lock, so concurrent callers get distinct
        // numbers.
        synchronized (PriorityExecutor.class) {
            sequence++; // increase by 1
            ((PriorityTask) task).setSequence(sequence);
        }
        super.execute(task);
    }

    // submit wraps the task in the future made here, which must itself be a PriorityTask.
    @Override
    protected <T> RunnableFuture<T> newTaskFor(Runnable task, T value) {
        // The Runnable itself is cast so that the future can report its priority, and a plain
        // Runnable throws here.
        return new PriorityFuture<T>(Executors.callable(task, value), (PriorityTask) task);
    }

    @Override
    protected <T> RunnableFuture<T> newTaskFor(Callable<T> task) {
        return new PriorityFuture<T>(task, (PriorityTask) task);
    }

    @Override
    protected void beforeExecute(Thread thread, Runnable task) {
        super.beforeExecute(thread, task);

        // Runs on the worker just before each task, holding it while paused; tasks already running
        // are not stopped. An interrupt during the wait is set again on the thread and the task
        // then goes ahead.
        pauseLock.lock();
        try {
            while (paused) resumed.await();
        } catch (InterruptedException ie) {
            thread.interrupt();
        } finally {
            pauseLock.unlock();
        }
    }

    public void pause() {
        pauseLock.lock();
        try {
            paused = true;
        } finally {
            pauseLock.unlock();
        }
    }

    public void resume() {
        pauseLock.lock();
        try {
            paused = false;
            // signalAll wakes every worker waiting in beforeExecute.
            resumed.signalAll();
        } finally {
            pauseLock.unlock();
        }
    }

    public interface PriorityTask {

        int getPriority();

        void setSequence(long value);

        long getOrder();

    }

    private static class PriorityFuture<T> extends FutureTask<T> implements PriorityTask {

        private final PriorityTask task;

        PriorityFuture(Callable<T> callable, PriorityTask task) {
            super(callable);
            this.task = task;
        }

        @Override
        public int getPriority() {
            return task.getPriority();
        }

        @Override
        public void setSequence(long value) {
            task.setSequence(value);
        }

        @Override
        public long getOrder() {
            return task.getOrder();
        }

    }

}
