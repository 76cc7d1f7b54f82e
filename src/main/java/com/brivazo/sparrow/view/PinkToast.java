/*
 * Passes straight to Toast.makeText with a string resource or text; the caller still has to call
 * show().
 */
package com.brivazo.sparrow.view;

import android.content.Context;
import android.widget.Toast;

public class PinkToast {

    public static Toast makeText(Context ctx, int resId, int duration) {
        return Toast.makeText(ctx, resId, duration);
    }

    public static Toast makeText(Context ctx, CharSequence text, int duration) {
        return Toast.makeText(ctx, text, duration);
    }
}
