package com.brivazo.sparrow.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.brivazo.sparrow.R;
import com.brivazo.sparrow.data.MGNotifyData;
import com.brivazo.sparrow.util.ConfigUtil;

/**
 * Receives the broadcast MGPushManager sends with each push and shows it as a notification. A tap
 * on it opens sparrow://push?id=..&url=.., which MGWebViewActivity handles.
 */
public class NotifyReceiver extends BroadcastReceiver {
    public static final String ACTION_PUSH = "com.brivazo.sparrow.action.PUSH";

    @Override
    public void onReceive(Context context, Intent intent) {
        MGNotifyData data = (MGNotifyData) intent.getSerializableExtra(MGPushManager.KEY_PUSH_DATA);
        // Xiaomi messages reach here whatever the push setting is: with push off nothing is shown.
        if (!MGPushManager.getInstance().isNeedPush()) {
            return;
        }

        Uri uri = new Uri.Builder().scheme(ConfigUtil.APP_SCHEME).authority("push")
                .appendQueryParameter("id", data.getId())
                .appendQueryParameter("url", data.getUrl())
                .build();
        Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
        // One notification and one link per push id: the same push from both SDKs shows once.
        int notifyId = String.valueOf(data.getId()).hashCode();
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notifyId, viewIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new Notification.Builder(context)
                .setSmallIcon(R.drawable.landing)
                .setContentTitle(data.getTitle())
                .setContentText(data.getContent())
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(notifyId, notification);
    }
}
