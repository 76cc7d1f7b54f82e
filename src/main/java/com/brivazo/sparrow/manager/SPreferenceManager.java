/*
 * Wraps one SharedPreferences file for typed reads and writes, plus string lists and int arrays
 * stored as delimited strings. The lazily created singleton first opens the file through
 * SparrowApp.sApp; init can reopen the same file name from another context. Each setter writes
 * through commit, which returns only after the value is stored.
 */
package com.brivazo.sparrow.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.brivazo.sparrow.app.SparrowApp;
import com.brivazo.sparrow.app.SparrowInfo;

import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

/**
 * 简易版偏好设置
 */
public class SPreferenceManager {

  public static final String APP_PREFERENCE_NAME = "app_preference";

  public static final String USER_PREFERENCE_NAME = "com.brivazo.client";

  private static SPreferenceManager sPreference = null;

  public final static String KEY_SERVER_TIME_DIFF = "key_server_time";
  public final static String KEY_SERVER_VERSION_CODE = "key_ver_code";

  private SPreferenceManager() {}

  /**
   * Opened at construction, so SparrowApp.sApp must be set before instance() is first called.
   */
  SharedPreferences              mAppPreference    =
                                                     SparrowApp.sApp.getSharedPreferences(APP_PREFERENCE_NAME,
                                                                                          Context.MODE_PRIVATE);

  public void init(Context ctx) {
    mAppPreference = ctx.getSharedPreferences(APP_PREFERENCE_NAME, Context.MODE_PRIVATE);
  }

  public static SPreferenceManager instance() {
    if (sPreference == null) {
      sPreference = new SPreferenceManager();
    }

    return sPreference;
  }

  public long getLong(String key, long d) {
    return mAppPreference.getLong(key, d);
  }

  public void setLong(String key, long value) {
    mAppPreference.edit().putLong(key, value).commit();
  }

  public String getString(String key) {
    // An absent key reads as an empty string, not null.
    return mAppPreference.getString(key, "");
  }

  public void setString(String key, String value) {
    mAppPreference.edit().putString(key, value).commit();
  }

  public int getServerVersion() {
    // Falls back to SparrowInfo.getVersionCode when no value has been stored.
    return mAppPreference.getInt(KEY_SERVER_VERSION_CODE,
                                 SparrowInfo.getVersionCode(SparrowApp.sApp));
  }

  public void setServerVersion(int serverVersionCode) {
    mAppPreference.edit().putInt(KEY_SERVER_VERSION_CODE, serverVersionCode).commit();
  }

  public long getServerTimeDiff() {
    return mAppPreference.getLong(KEY_SERVER_TIME_DIFF, 0);
  }

  public int getInt(String key) {
    return mAppPreference.getInt(key, 0);
  }

  public void setInt(String key, int value) {
    mAppPreference.edit().putInt(key, value).commit();
  }

  public void setServerTimeDiff(long diff) {
    mAppPreference.edit().putLong(KEY_SERVER_TIME_DIFF, diff).commit();
  }

  public boolean getBoolean(String key, boolean value) {
    return mAppPreference.getBoolean(key, value);
  }

  public void setBoolean(String key, boolean value) {
    mAppPreference.edit().putBoolean(key, value).commit();
  }

  public boolean contains(String key) {
    return mAppPreference.contains(key);
  }

  public void remove(String key) {
    mAppPreference.edit().remove(key).commit();
  }

  public static final String STR_DIVIDER = "^#";

  /**
   * A null list is ignored and leaves any earlier value in place. An empty list stores an empty
   * string, which getList reads back as null. Example: [a, b] is stored as a^#b.
   */
  public void setList(String key, List<String> val) {
    if (val == null) {
      return;
    }

    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < val.size(); i++) {
      sb.append(val.get(i));
      if (i != val.size() - 1) {
        sb.append(STR_DIVIDER);
      }
    }

    mAppPreference.edit().putString(key, sb.toString()).commit();
  }

  public List<String> getList(String key) {
    List<String> ret = null;

    String val = mAppPreference.getString(key, "");

    if (!"".equals(val)) {
      // The backslash makes the regex match a literal ^#. String.split drops trailing empty parts,
      // so [a, ""] comes back as [a], and an element that contains ^# splits in two. The returned
      // list is fixed-size, so add and remove throw UnsupportedOperationException.
      ret = Arrays.asList(val.split("\\" + STR_DIVIDER));
    }

    return ret;
  }

  /**
   * Null or empty arrays are ignored. Otherwise every value gets a trailing comma, so {1, 2}
   * becomes "1,2,".
   */
  public void setIntArray(String key, int[] array) {
    if (array == null || array.length <= 0) {
      return;
    }

    StringBuilder sb = new StringBuilder();
    for (int i : array) {
      sb.append(i).append(",");
    }

    mAppPreference.edit().putString(key, sb.toString()).commit();
  }

  public int[] getIntArray(String key) {
    String strArray = mAppPreference.getString(key, "");
    // StringTokenizer skips empty tokens, so the trailing comma does no harm and an absent key
    // gives an empty array. A non-numeric token throws NumberFormatException.
    StringTokenizer st = new StringTokenizer(strArray, ",");
    int count = st.countTokens();
    int[] ret = new int[count];
    for (int i = 0; i < count; i++) {
      ret[i] = Integer.parseInt(st.nextToken());
    }
    return ret;
  }
}
