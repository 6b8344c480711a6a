package com.dalrovik.rayvnny;

import android.os.Handler;

/** Runs a task again and again, delay apart, for as long as it stays scheduled. */
public class DelayedRunner {
    /**
     * Tied to the looper of the thread that builds the runner, so the task runs there.
     */
    public final Handler handler = new Handler();
    public final long delay = 500;
    public final Runnable runnable;
    public boolean scheduled;

    public DelayedRunner(final Runnable task) {
        this.runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                // Checked after the task, so clearing scheduled, even from within the task, ends
                // the loop. The first post is left to the caller.
                if (scheduled) {
                    handler.postDelayed(this, delay);
                }
            }
        };
    }
}
