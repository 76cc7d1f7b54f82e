package org.apache.cordova;

import android.app.Activity;
import android.content.Intent;

/**
 * What plugins see of the screen that hosts them.
 */
public interface CordovaInterface {

    Activity getActivity();

    /**
     * Starts an activity whose result goes to the plugin's onActivityResult.
     */
    void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode);

}
