/*
 * A CPP is added with its key and value and removed by key alone.
 */
package com.mitetia.sdk.tracker;

// the tracker's configuration: custom pass-through parameters (CPPs) sent with surveys
public interface Configuration {
    void addCpp(String key, String value);

    void removeCpp(String key);
}
