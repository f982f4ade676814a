// Stand-in for the streaming server's API (stubs/, see README): plain, in memory, no media.
package com.wowza.wms.vhost;

/**
 * A thread that works for a virtual host.
 */
public class VHostWorkerThread extends Thread {
    public VHostWorkerThread(IVHost vhost) {
    }
}
