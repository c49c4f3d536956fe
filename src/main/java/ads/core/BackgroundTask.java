/*
 * Subclasses put their work in doWork. submit hands the one shared runnable to tj0.a.D and returns
 * its za3 future.
 */
package ads.core;

import com.google.android.gms.internal.ads.tj0;
import com.google.android.gms.internal.ads.za3;

/**
 * Executes a task in the background.
 */
public abstract class BackgroundTask {
  private final Runnable runnable = new ThreadBindingRunnable(this);
  /**
   * Volatile so the thread written from the worker is visible to other threads.
   */
  private volatile Thread workerThread;

  public abstract void doWork();

  public za3 submit() {
    return tj0.a.D(this.runnable);
  }

  static void setWorkerThread(BackgroundTask task, Thread thread) {
    task.workerThread = thread;
  }

}
