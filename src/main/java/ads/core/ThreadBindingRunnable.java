/*
 * Records the current thread on the owning BackgroundTask before running its doWork.
 */
package ads.core;

final class ThreadBindingRunnable implements Runnable
{
    final BackgroundTask owner;
    
    ThreadBindingRunnable(final BackgroundTask owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        BackgroundTask.setWorkerThread(this.owner, Thread.currentThread());
        this.owner.doWork();
    }
}
