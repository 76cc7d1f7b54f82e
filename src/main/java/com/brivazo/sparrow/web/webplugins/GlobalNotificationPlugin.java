/*
 * Relays page notifications onto the bus from MGOttoEvent. sendNotification posts an Intent whose
 * action is the event name and whose data is stored under EVENT_FROM_WEB_PREFIX plus that name.
 * registerNotification posts an Intent with action EVENT_REGISTER_WEB_EVENT, carrying the name
 * under KEY_WEB_EVENT_NAME. Both answer the page with success right after queuing the post.
 */
package com.brivazo.sparrow.web.webplugins;

import android.content.Intent;

import com.brivazo.sparrow.util.MGOttoEvent;
import com.brivazo.sparrow.web.util.WebEvent;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;

public class GlobalNotificationPlugin extends MGBasePlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean handled = false;

        if (cordova.getActivity().isFinishing()) {
            return true;
        }

        if (action.equals("sendNotification")) {
            // Both an event name and data are required. With fewer than two arguments, handled
            // stays false.
            if (args.length() > 1) {
                String event = args.getString(0);
                // toString turns an object, array, number or string argument into text, so
                // listeners always receive a String extra.
                String data = args.get(1).toString();

                final Intent messageIntent = new Intent();
                messageIntent.setAction(event);
                // Example: the event "share" gives action "share" and the extra key
                // "event_from_web_prefixshare", with no separator in between.
                messageIntent.putExtra(WebEvent.EVENT_FROM_WEB_PREFIX + event, data);

                // Posting is handed to the UI thread, so subscribers may receive the Intent after
                // the page has already been told it succeeded.
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MGOttoEvent.getBus().post(messageIntent);
                    }
                });

                sendCallbackContextSuccess(callbackContext);
                handled = true;
            }
        } else if(action.equals("registerNotification")) {

            if (args.length() > 0) {
                String event = args.getString(0);

                final Intent messageIntent = new Intent();
                messageIntent.setAction(WebEvent.EVENT_REGISTER_WEB_EVENT);
                messageIntent.putExtra(WebEvent.KEY_WEB_EVENT_NAME, event);

                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MGOttoEvent.getBus().post(messageIntent);
                    }
                });

                sendCallbackContextSuccess(callbackContext);
                handled = true;
            }
        }

        return handled;
    }
}
