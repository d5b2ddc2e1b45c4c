package com.almeren.client.android;

/**
 * A Runnable with a readable name, which TimedRunnable logs.
 */
interface NamedRunnable extends Runnable {
    String getName();
}
