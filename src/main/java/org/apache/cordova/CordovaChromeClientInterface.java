/*
 * Declares three overloads of the default file-chooser handler, taking the upload callback plus an
 * optional accept type and capture value.
 */
package org.apache.cordova;

import android.net.Uri;
import android.webkit.ValueCallback;

public interface CordovaChromeClientInterface {

    void openFileChooserInternal(ValueCallback<Uri> uploadMsg);

    void openFileChooserInternal(ValueCallback<Uri> uploadMsg, String acceptType);

    void openFileChooserInternal(ValueCallback<Uri> uploadMsg, String acceptType, String capture);

}
