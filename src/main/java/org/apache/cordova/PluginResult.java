/*
 * Each constructor stores a status and at once turns its message into JavaScript source text.
 * Booleans and ints become their literals, strings are quoted, JSON arrays and objects become
 * their JSON text, and bytes become a quoted Base64 string.
 */
package org.apache.cordova;

import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The answer to a page's call: a status and a message, kept as a JavaScript value.
 */
public class PluginResult {

    public enum Status {
        OK,
        ERROR,
        UNKNOWN_SERVICE,
        INVALID_ACTION,
        JSON_EXCEPTION
    }

    final Status status;
    final String message;

    public PluginResult(Status status) {
        this.status = status;
        // A call with no message stores the JavaScript literal null, so the field always holds
        // text.
        this.message = "null";
    }

    public PluginResult(Status status, boolean message) {
        this.status = status;
        this.message = String.valueOf(message);
    }

    public PluginResult(Status status, int message) {
        this.status = status;
        this.message = String.valueOf(message);
    }

    public PluginResult(Status status, String message) {
        this.status = status;
        this.message = JSONObject.quote(message);
    }

    public PluginResult(Status status, JSONArray message) {
        this.status = status;
        this.message = message.toString();
    }

    public PluginResult(Status status, JSONObject message) {
        this.status = status;
        this.message = message.toString();
    }

    /**
     * The bytes reach the page as a Base64 string.
     */
    public PluginResult(Status status, byte[] message) {
        this.status = status;
        // NO_WRAP leaves out the line breaks that Base64 would otherwise insert, so the string
        // holds only the encoded characters.
        this.message = JSONObject.quote(Base64.encodeToString(message, Base64.NO_WRAP));
    }
}
