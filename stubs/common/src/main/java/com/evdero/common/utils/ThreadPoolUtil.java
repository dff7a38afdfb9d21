package com.evdero.common.utils;

// Stand-in for the host application's API: the shared background pools (daemon threads).

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class ThreadPoolUtil {

  public static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(daemons("worker"));
  public static final ScheduledExecutorService SCHEDULER = Executors.newScheduledThreadPool(2, daemons("scheduler"));

  private ThreadPoolUtil() {
  }

  private static ThreadFactory daemons(String name) {

    AtomicInteger count = new AtomicInteger();
    return task -> {
      Thread thread = new Thread(task, name + "-" + count.incrementAndGet());
      thread.setDaemon(true);
      return thread;
    };
  }
}
