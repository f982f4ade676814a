package com.evvinia.common;

/**
 * Marks the classes whose names and members must stay as written, such as those Gson reads and
 * writes.
 */
public interface NotObfuscated {
}
