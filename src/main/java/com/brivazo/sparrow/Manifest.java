/*
 * Holds permission name strings as constants in a nested class, with no logic.
 */
package com.brivazo.sparrow;

public final class Manifest {
    public static final class permission {
        public static final String MIPUSH_RECEIVE = "com.brivazo.sparrow.permission.MIPUSH_RECEIVE";
        public static final String sparrow = "getui.permission.GetuiService.com.brivazo.sparrow";
    }
}
