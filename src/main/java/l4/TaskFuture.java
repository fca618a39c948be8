/*
 * Wraps FutureTask, letting a callable, or a runnable paired with a fixed result, run as a
 * cancellable future.
 */
package l4;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public final class TaskFuture extends FutureTask
{
    public TaskFuture(Callable callable)
    {
        super(callable);
    }

    public TaskFuture(Runnable runnable, Object obj)
    {
        // Once the runnable finishes normally, get returns obj.
        super(runnable, obj);
    }
}
