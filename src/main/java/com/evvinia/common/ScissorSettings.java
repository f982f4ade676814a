/*
 * Mutable holder for the module's options. Scissor fills it during onAppStart, and the same object
 * is then shared by reference with the worker, the web routes and the stream listeners. It also
 * offers two static helpers that build insertion-ordered maps.
 */
package com.evvinia.common;

import java.util.LinkedHashMap;
import java.util.Map;

public class ScissorSettings {
    /**
     * The array is stored and returned as the same reference, so changing an element changes the
     * configured outputs.
     */
    private String[] outputStreams;
    private String defaultStream;
    private boolean sslEnabled;
    private String basicUser;
    private String basicPassword;
    private boolean basicAuthEnabled;
    /**
     * Kept as the raw property text; Scissor sets an empty string when the property is missing.
     */
    private String allowedStreamFiles;

    private boolean returnToPreviousLive = false;

    /**
     * Unlike Collections.singletonMap, this returns a mutable LinkedHashMap.
     */
    public static Map<String, Object> singletonMap(final String key, final Object value) {
        LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
        map.put(key, value);

        return map;
    }

    /**
     * Entries keep the order key1, key2. If the two keys are equal, the map holds one entry with
     * value2.
     */
    public static Map<String, Object> pairMap(final String key1, final Object value1, final String key2, final Object value2) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put(key1, value1);
        map.put(key2, value2);

        return map;
    }

    public String[] getOutputStreams() {
        return outputStreams;
    }

    public void setOutputStreams(String[] outputStreams) {
        this.outputStreams = outputStreams;
    }

    public void setDefaultStream(String defaultStream) {
        this.defaultStream = defaultStream;
    }

    public String getDefaultStream() {
        return defaultStream;
    }

    public boolean isSslEnabled() {
        return sslEnabled;
    }

    public void setSslEnabled(boolean sslEnabled) {
        this.sslEnabled = sslEnabled;
    }

    public void setBasicUser(String basicUser) {
        this.basicUser = basicUser;
    }

    public String getBasicUser() {
        return this.basicUser;
    }

    public void setBasicPassword(String basicPassword) {
        this.basicPassword = basicPassword;
    }

    public void setBasicAuthEnabled(boolean basicAuthEnabled) {
        this.basicAuthEnabled = basicAuthEnabled;
    }

    public boolean isBasicAuthEnabled() {
        return basicAuthEnabled;
    }

    public String getBasicPassword() {
        return basicPassword;
    }

    public String getAllowedStreamFiles() {
        return allowedStreamFiles;
    }

    public void setAllowedStreamFiles(String allowedStreamFiles) {
        this.allowedStreamFiles = allowedStreamFiles;
    }

    public void setReturnToPreviousLive(boolean returnToPreviousLive) {
        this.returnToPreviousLive = returnToPreviousLive;
    }

    public boolean isReturnToPreviousLive() {
        return returnToPreviousLive;
    }
}
