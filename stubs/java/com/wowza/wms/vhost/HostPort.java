// Stand-in for the streaming server's API (stubs/, see README): plain, in memory, no media.
package com.wowza.wms.vhost;

/**
 * A port the server listens on; secure when it has an SSL configuration.
 */
public class HostPort {
    private final int port;
    private final SSLConfig sslConfig;

    public HostPort(int port, SSLConfig sslConfig) {
        this.port = port;
        this.sslConfig = sslConfig;
    }

    public int getPort() {
        return port;
    }

    public boolean isSecure() {
        return sslConfig != null;
    }

    public SSLConfig getSSLConfig() {
        return sslConfig;
    }
}
