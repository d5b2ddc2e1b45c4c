/*
 * Two ways to cancel scheduled work, at once or after a delay given in seconds. Implementers
 * define what is cancelled.
 */
package com.almeren.client.android;

public interface Scheduler {
    public void cancel();

    public void cancelAfter(long delaySec);
}
