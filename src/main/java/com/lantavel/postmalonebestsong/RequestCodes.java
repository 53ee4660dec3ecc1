/*
 * Keeps one static counter shared by all callers; next is synchronized, so concurrent calls never
 * get the same code.
 */
package com.lantavel.postmalonebestsong;

/**
 * Hands out PendingIntent request codes, a new one on every call. The count starts from the
 * clock, so codes from an earlier run of the process are not handed out again.
 */
public class RequestCodes {
    /**
     * Seconds since the epoch, cast to int.
     */
    private static int code = (int) (System.currentTimeMillis() / 1000L);

    public static synchronized int next() {
        return code++;
    }
}
