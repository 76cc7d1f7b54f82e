/*
 * Holds one static listener and forwards preparation timings to it; without a listener,
 * collectPrepareTime drops them.
 */
package org.apache.cordova;

public class ThousandSunnyStatistics {
    private static String TAG = "ThousandSunnyStatistics";

    protected static StatisticsListener sListener = null;

    /**
     * Its default callback does nothing; subclasses override it.
     */
    public static class StatisticsListener {
        public void didFirstLoaded(long downloadTime, long decompressTime) {

        }
    }

    public static void setStatisticsListener(StatisticsListener listener) {
        sListener = listener;
    }

    public static void collectPrepareTime(long downloadTime, long decompressTime) {
        if (sListener != null) {
            sListener.didFirstLoaded(downloadTime, decompressTime);
        }
    }
}
