package org.apache.cordova;

import android.app.Activity;
import android.content.res.XmlResourceParser;

import com.brivazo.sparrow.R;
import com.brivazo.sparrow.manager.ConfigManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The app's Cordova config, res/xml/config.xml: the <access origin> whitelist and the plugins of
 * the <feature> entries.
 */
public class Config {
    private static final String TAG = "Config";

    private static final List<String> whiteList = new ArrayList<String>();
    private static final Map<String, String> pluginEntries = new LinkedHashMap<String, String>();

    /**
     * Reads config.xml again, replacing what was read before.
     */
    public static void init(Activity activity) {
        whiteList.clear();
        pluginEntries.clear();
        XmlResourceParser xml = activity.getResources().getXml(R.xml.config);
        String service = null;
        try {
            int event = xml.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    String name = xml.getName();
                    if ("access".equals(name)) {
                        whiteList.add(xml.getAttributeValue(null, "origin"));
                    } else if ("feature".equals(name)) {
                        service = xml.getAttributeValue(null, "name");
                    } else if ("param".equals(name)
                            && "android-package".equals(xml.getAttributeValue(null, "name"))) {
                        pluginEntries.put(service, xml.getAttributeValue(null, "value"));
                    }
                }
                event = xml.next();
            }
        } catch (XmlPullParserException e) {
            LOG.d(TAG, "Bad config.xml: %s", e);
        } catch (IOException e) {
            LOG.d(TAG, "Cannot read config.xml: %s", e);
        } finally {
            xml.close();
        }
    }

    /**
     * Plugin class names by service name.
     */
    static Map<String, String> getPluginEntries() {
        return pluginEntries;
    }

    /**
     * True when the whole URL matches an <access origin> of config.xml or an entry of the
     * whiteList the server sent. A * in an entry's host stands for any run of host characters,
     * one in its path for any run of characters.
     */
    public static boolean isUrlWhiteListed(String url) {
        for (String origin : whiteList) {
            if (matches(origin, url)) {
                return true;
            }
        }
        List<String> serverList = ConfigManager.getInstance().getWhiteList();
        if (serverList != null) {
            for (String origin : serverList) {
                if (matches(origin, url)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean matches(String origin, String url) {
        int scheme = origin.indexOf("://");
        int hostEnd = origin.indexOf('/', scheme < 0 ? 0 : scheme + 3);
        if (hostEnd < 0) {
            hostEnd = origin.length();
        }
        String[] parts = origin.split("\\*", -1);
        StringBuilder regex = new StringBuilder();
        int at = 0;
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                regex.append(at < hostEnd ? "[^/?#@:]*" : ".*");
                at++;
            }
            regex.append(Pattern.quote(parts[i]));
            at += parts[i].length();
        }
        return Pattern.matches(regex.toString(), url);
    }
}
