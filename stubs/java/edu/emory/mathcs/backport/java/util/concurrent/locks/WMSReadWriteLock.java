// Stand-in for the streaming server's API (stubs/, see README): plain, in memory, no media.
package edu.emory.mathcs.backport.java.util.concurrent.locks;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public class WMSReadWriteLock {
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private final WMSLock readLock = new WMSLock(lock.readLock());
    private final WMSLock writeLock = new WMSLock(lock.writeLock());

    public WMSLock readLock() {
        return readLock;
    }

    public WMSLock writeLock() {
        return writeLock;
    }
}
