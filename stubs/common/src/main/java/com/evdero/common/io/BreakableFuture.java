package com.evdero.common.io;

// Stand-in for the host application's API: a future of a task that a cancel interrupts.

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

public class BreakableFuture<T> extends CompletableFuture<T> {

  private volatile Thread runner;

  /** Runs the task on the executor; the future completes when it ends, exceptionally when it throws. */
  public static BreakableFuture<Void> runInterruptibleAsync(Runnable task, Executor executor) {

    BreakableFuture<Void> future = new BreakableFuture<>();
    executor.execute(() -> {
      if (future.isDone()) {
        return;
      }
      future.runner = Thread.currentThread();
      try {
        task.run();
        future.complete(null);
      } catch (Throwable e) {
        future.completeExceptionally(e);
      } finally {
        future.runner = null;
        Thread.interrupted();
      }
    });
    return future;
  }

  /** Cancelling with mayInterruptIfRunning interrupts the thread running the task. */
  @Override
  public boolean cancel(boolean mayInterruptIfRunning) {

    boolean cancelled = super.cancel(mayInterruptIfRunning);
    Thread thread = runner;
    if (cancelled && mayInterruptIfRunning && thread != null) {
      thread.interrupt();
    }
    return cancelled;
  }
}
