/*
 * Runs a Runnable once on a new thread after a delay in milliseconds, logging when the wait starts
 * and ends. The constructor only builds the thread; startInFutur starts it. destroyBeforeRunning
 * clears the shared volatile run flag, so the task is skipped if the flag is cleared before the
 * wait ends. After the task runs, or after an exception, the thread calls kill.
 */
package uk.co.gardaza.btlescan.util;

import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

public class Delayer {
    private final Runnable task;
    private final String TAG = Delayer.class.getSimpleName();
    private Thread executor;
    private volatile boolean run = true;
    /**
     * Shared by all instances. Every 250th construction also triggers Utils.runGC.
     */
    private static final AtomicInteger counter = new AtomicInteger(0);



    public Delayer(final  Runnable task, final long delay, final String caller) {
        this.task = task;
        final int count = counter.addAndGet(1);
        if (count % 250 == 0) Utils.runGC(TAG);
        executor = new Thread(new Runnable() {
            public void run() {
                try {
                    Log.e("Delayer", "delayer -> " + count + " - called by  " + caller + " at " + System.currentTimeMillis());
                    if (delay > 0) {
                        long start = System.currentTimeMillis();
                        long elapsedTime = 0;
                        // If the thread wakes early, it sleeps again for the remainder, and up to
                        // 3 ms short is accepted. With a delay of 100, a wake at 98 ms ends the
                        // loop. Any delay of 3 or less never sleeps.
                        while (elapsedTime < delay - 3) {
                            Thread.sleep(delay - elapsedTime);
                            elapsedTime = System.currentTimeMillis() - start;
                        }
                    }
                    Log.e("Delayer", "delayer -> " + count + " - finish sleeping at " + System.currentTimeMillis());
                    // When the flag is cleared, the thread still finishes its wait and then skips
                    // the task.
                    if (run) task.run();
                    kill();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("Delayer", "error on delayer called by " + caller + " -> " + count + " - at "+System.currentTimeMillis());
                    kill();
                }

            }
        });
    }


    public void startInFutur() {
        // Call this only once. Starting the same Thread twice throws IllegalThreadStateException.
        executor.start();
    }

    public void destroyBeforeRunning() {
        run = false;
        stopWaiting();
    }

    public void stopWaiting(){};


    public void kill() {
        try {
            executor = null;
            this.finalize();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
