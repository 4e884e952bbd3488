package app.sdk.core.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs a Task that hands back one result through its TaskContext, possibly later and from
 * another thread.
 * <ul>
 * <li>With a callback, execute() and executeOnExecutor() run the task on a worker thread and
 * return at once; the callback gets the result on the main thread.</li>
 * <li>Without a callback, execute() runs the task on the calling thread and waits until the
 * result is handed back, then returns it. It must not be called on the main thread when the
 * result is delivered through the main thread.</li>
 * </ul>
 * Only the first result handed back counts.
 */
public class AsyncTask2<R, P> {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private final Task<R, P> task;
    private final TaskCallback<R> callback;

    /**
     * The task body. Implementations override run or execute, one name for the same step.
     */
    public interface Task<R, P> {
        @SuppressWarnings("unchecked")
        default void run(TaskContext<R> context, P... params) {
            execute(context, params);
        }

        @SuppressWarnings("unchecked")
        default void execute(TaskContext<R> context, P... params) {
            throw new UnsupportedOperationException("AsyncTask2.Task needs run or execute");
        }
    }

    /**
     * Receives the result. Implementations override onComplete or onResult.
     */
    public interface TaskCallback<R> {
        default void onComplete(R result) {
            onResult(result);
        }

        default void onResult(R result) {
        }
    }

    public static class TaskContext<R> {
        private final CountDownLatch done = new CountDownLatch(1);
        private final AsyncTask2<R, ?> owner;
        private R result;

        TaskContext(AsyncTask2<R, ?> owner) {
            this.owner = owner;
        }

        public void publish(R result) {
            synchronized (this) {
                if (done.getCount() == 0) return;
                this.result = result;
                done.countDown();
            }
            owner.deliver(result);
        }

        public void complete(R result) {
            publish(result);
        }

        R await() {
            try {
                done.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return result;
        }
    }

    public AsyncTask2(Task<R, P> task, TaskCallback<R> callback) {
        this.task = task;
        this.callback = callback;
    }

    /**
     * Returns the result when there is no callback, null otherwise.
     */
    public R execute() {
        if (callback != null) {
            executeOnExecutor(EXECUTOR);
            return null;
        }
        TaskContext<R> context = new TaskContext<>(this);
        runTask(context);
        return context.await();
    }

    public void executeOnExecutor(Executor executor) {
        final TaskContext<R> context = new TaskContext<>(this);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                runTask(context);
            }
        });
    }

    /**
     * The callers' tasks take no values; null keeps the erased varargs array from being cast to
     * the task's own array type.
     */
    @SuppressWarnings("unchecked")
    private void runTask(TaskContext<R> context) {
        task.run(context, (P[]) null);
    }

    private void deliver(final R result) {
        if (callback == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onComplete(result);
            }
        });
    }
}
