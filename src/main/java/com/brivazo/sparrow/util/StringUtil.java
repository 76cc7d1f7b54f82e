/*
 * Returns a new random UUID string on each call, in its hyphenated 36-character form.
 */
package com.brivazo.sparrow.util;

import java.util.UUID;

public class StringUtil {

    public static String newGuid() {
        return UUID.randomUUID().toString();
    }
}
