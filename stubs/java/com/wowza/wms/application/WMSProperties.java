// Stand-in for the streaming server's API (stubs/, see README): plain, in memory, no media.
package com.wowza.wms.application;

import java.util.HashMap;
import java.util.Map;

/**
 * Names to objects; the typed getters read the strings of a configuration.
 */
public class WMSProperties {
    private final Map<String, Object> values = new HashMap<>();

    public synchronized Object getProperty(String name) {
        return values.get(name);
    }

    public synchronized void setProperty(String name, Object value) {
        values.put(name, value);
    }

    public synchronized Object put(String name, Object value) {
        return values.put(name, value);
    }

    public synchronized Object get(Object name) {
        return values.get(name);
    }

    public synchronized Object remove(Object name) {
        return values.remove(name);
    }

    public synchronized boolean containsKey(Object name) {
        return values.containsKey(name);
    }

    public synchronized String getPropertyStr(String name, String defaultValue) {
        Object value = values.get(name);
        return value == null ? defaultValue : value.toString().trim();
    }

    public synchronized boolean getPropertyBoolean(String name, boolean defaultValue) {
        Object value = values.get(name);
        return value == null ? defaultValue : Boolean.parseBoolean(value.toString().trim());
    }

    public synchronized int getPropertyInt(String name, int defaultValue) {
        Object value = values.get(name);
        return value == null ? defaultValue : Integer.parseInt(value.toString().trim());
    }
}
