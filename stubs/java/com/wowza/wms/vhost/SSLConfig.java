// Stand-in for the streaming server's API (stubs/, see README): plain, in memory, no media.
package com.wowza.wms.vhost;

public class SSLConfig {
    private final String keyStorePath;
    private final String keyStorePass;

    public SSLConfig(String keyStorePath, String keyStorePass) {
        this.keyStorePath = keyStorePath;
        this.keyStorePass = keyStorePass;
    }

    public String getKeyStorePath() {
        return keyStorePath;
    }

    public String getKeyStorePass() {
        return keyStorePass;
    }
}
