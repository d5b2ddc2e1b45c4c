/*
 * Wraps another Runnable and logs at verbose level when it starts and how many milliseconds it
 * took. The label is the NamedRunnable name when there is one, otherwise the delegate's class
 * name.
 */
package com.almeren.client.android;

import android.os.SystemClock;

class TimedRunnable implements Runnable {

    private static final String tag = TimedRunnable.class.getSimpleName();

    private final Runnable delegate;

    public TimedRunnable(Runnable delegate) {
        this.delegate = delegate;
    }

    @Override
    public void run() {
        String label;
        if (delegate instanceof NamedRunnable)
            label = ((NamedRunnable) delegate).getName();
        else
            label = delegate.getClass().getName();

        AgentLog.verbose(tag, "Starting runnable " + label);
        // uptimeMillis ignores wall-clock changes and does not advance during deep sleep.
        long startTime = SystemClock.uptimeMillis();
        // An exception from the delegate propagates and skips the end log.
        delegate.run();
        long endTime = SystemClock.uptimeMillis();
        AgentLog.verbose(tag, label + " ended in " + (endTime - startTime) + " ms");
    }

    public Runnable getDelegate() {
        return delegate;
    }
}
