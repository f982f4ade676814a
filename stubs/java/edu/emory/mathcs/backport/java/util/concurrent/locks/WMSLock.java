// Stand-in for the streaming server's API (stubs/, see README): plain, in memory, no media.
package edu.emory.mathcs.backport.java.util.concurrent.locks;

import edu.emory.mathcs.backport.java.util.concurrent.WMSTimeUnit;

import java.util.concurrent.locks.Lock;

public class WMSLock {
    private final Lock lock;

    WMSLock(Lock lock) {
        this.lock = lock;
    }

    public void lock() {
        lock.lock();
    }

    public boolean tryLock(long time, WMSTimeUnit unit) throws InterruptedException {
        return lock.tryLock(time, unit.toTimeUnit());
    }

    public void unlock() {
        lock.unlock();
    }
}
