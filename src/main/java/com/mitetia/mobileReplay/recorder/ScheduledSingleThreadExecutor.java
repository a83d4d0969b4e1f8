/*
 * One thread means a strategy's scheduled captures and rate changes never overlap.
 */
package com.mitetia.mobileReplay.recorder;

import java.util.concurrent.ScheduledThreadPoolExecutor;

// runs a strategy's scheduled captures and rate changes one at a time, on one thread
class ScheduledSingleThreadExecutor extends ScheduledThreadPoolExecutor {
    ScheduledSingleThreadExecutor() {
        super(1);
    }
}
