/*
 * Receives broadcasts from the igexin push SDK and routes them to MGPushManager by the integer
 * action extra. One action carries a byte payload that is decoded as UTF-8 and handed to
 * handlePushContent; the other carries the client id, which goes to handleClientId. Broadcasts
 * without extras or with other actions are ignored.
 */
package com.brivazo.sparrow.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.brivazo.sparrow.util.MGDebug;

import java.nio.charset.Charset;

public class GexinReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			switch (bundle.getInt("action")) {
				case 10001:
					// 获取透传数据
					if (MGPushManager.getInstance().isNeedPush()) {
						byte[] payload = bundle.getByteArray("payload");
						if (payload != null) {
							String content = new String(payload, Charset.forName("UTF-8"));
							MGPushManager.getInstance().handlePushContent(context, MGPushManager.PUSH_FROM_GT, content);
						}
					}
					break;
				case 10002:
					// 获取ClientID(CID)
					String cid = bundle.getString("clientid");
					MGDebug.e("clientId", "===============================clientId:" + cid + "==========================");
					MGDebug.e("clientId", "===============================clientId:" + cid + "==========================");
					MGDebug.e("clientId", "===============================clientId:" + cid + "==========================");
					MGDebug.e("clientId", "===============================clientId:" + cid + "==========================");
					MGDebug.e("clientId", "===============================clientId:" + cid + "==========================");
					MGPushManager.getInstance().handleClientId(MGPushManager.PUSH_FROM_GT, cid);
					break;
				default:
					break;
			}
		}
	}

}
