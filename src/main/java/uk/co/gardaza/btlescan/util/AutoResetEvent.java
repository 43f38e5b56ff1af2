package uk.co.gardaza.btlescan.util;

/**
 * An auto-reset event: set() releases one waiting thread, or stays signalled until the next
 * waitOne; waitOne returns when signalled or when the time is up, and clears the signal.
 */
public class AutoResetEvent {
    private final Object monitor = new Object();
    private boolean signalled;

    public AutoResetEvent(boolean signalled) {
        this.signalled = signalled;
    }

    public void set() {
        synchronized (monitor) {
            signalled = true;
            monitor.notify();
        }
    }

    public void reset() {
        synchronized (monitor) {
            signalled = false;
        }
    }

    public void waitOne(long millis) throws InterruptedException {
        synchronized (monitor) {
            long end = System.currentTimeMillis() + millis;
            while (!signalled) {
                long left = end - System.currentTimeMillis();
                if (left <= 0)
                    break;
                monitor.wait(left);
            }
            signalled = false;
        }
    }
}
