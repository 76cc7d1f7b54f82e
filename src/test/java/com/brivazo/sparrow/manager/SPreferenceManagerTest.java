/*
 * Robolectric tests that write through the object SPreferenceManager.instance() returns and read
 * back strings, string lists, int arrays, the server version and the server time difference. They
 * also check what reads give after removal, after empty writes and for keys never written. Both
 * tests share that object and its stored keys.
 */
package com.brivazo.sparrow.manager;

import static org.junit.Assert.*;

import com.brivazo.sparrow.app.SparrowApp;
import com.brivazo.sparrow.app.SparrowInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SPreferenceManagerTest {

    @Test
    public void keepsValuesListsIntArraysServerVersionAndTimeDiff() {
        SPreferenceManager p = SPreferenceManager.instance();
        p.setString("key_s", "v");
        p.setList("key_list", Arrays.asList("a", "b"));
        p.setIntArray("key_ints", new int[] {1, 2});
        p.setServerVersion(42);
        p.setServerTimeDiff(-5000L);

        assertEquals("v", p.getString("key_s"));
        assertEquals(Arrays.asList("a", "b"), p.getList("key_list"));
        assertArrayEquals(new int[] {1, 2}, p.getIntArray("key_ints"));
        assertEquals(42, p.getServerVersion());
        assertEquals(-5000L, p.getServerTimeDiff());
        p.remove("key_s");
        assertFalse(p.contains("key_s"));
        // A removed string reads back as the empty string, not null.
        assertEquals("", p.getString("key_s"));

        // Unset, the server version is the installed one and the time difference is 0.
        p.remove(SPreferenceManager.KEY_SERVER_VERSION_CODE);
        p.remove(SPreferenceManager.KEY_SERVER_TIME_DIFF);
        assertEquals(SparrowInfo.getVersionCode(SparrowApp.sApp), p.getServerVersion());
        assertEquals(0L, p.getServerTimeDiff());
    }

    @Test
    public void dividerInsideElementSplitsItAndEmptyValuesReadBackEmpty() {
        SPreferenceManager p = SPreferenceManager.instance();
        // The element "a^#b" comes back as two elements, so "^#" inside a value is taken as the
        // separator between stored elements.
        p.setList("key_div", Arrays.asList("a^#b", "c"));
        assertEquals(Arrays.asList("a", "b", "c"), p.getList("key_div"));
        p.setList("key_div", new ArrayList<String>());
        // Storing an empty list makes the read give null rather than an empty list.
        assertNull(p.getList("key_div"));

        p.setIntArray("key_arr", new int[] {5});
        // Writing an empty array leaves the earlier {5} in place, while a key never written reads
        // as a zero-length array, not null.
        p.setIntArray("key_arr", new int[0]);
        assertArrayEquals(new int[] {5}, p.getIntArray("key_arr"));
        assertEquals(0, p.getIntArray("key_none").length);
    }
}
