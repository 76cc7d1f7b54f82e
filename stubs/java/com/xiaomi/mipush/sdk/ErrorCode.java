/*
 * Plain stand-in for the Xiaomi push SDK's ErrorCode (not the real SDK).
 */
package com.xiaomi.mipush.sdk;

public class ErrorCode {
    public static final long SUCCESS = 0;
}
