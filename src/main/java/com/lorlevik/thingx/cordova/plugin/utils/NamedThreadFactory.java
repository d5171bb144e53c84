/*
 * Creates threads whose names come from a fixed prefix and a counter shared by every thread this
 * factory makes, so they are numbered upward from 1.
 */
package com.lorlevik.thingx.cordova.plugin.utils;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A ThreadFactory whose threads are named "prefix-1", "prefix-2", ...
 */
public final class NamedThreadFactory implements ThreadFactory {

    private final String prefix;
    private final AtomicInteger threadNumber = new AtomicInteger();

    public NamedThreadFactory(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public Thread newThread(Runnable r) {
        // incrementAndGet runs before the name is built, so the first thread is "prefix-1" and
        // concurrent calls never share a number.
        return new Thread(r, prefix + "-" + threadNumber.incrementAndGet());
    }
}
