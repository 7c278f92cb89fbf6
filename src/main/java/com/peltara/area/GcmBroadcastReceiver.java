/*
 * Retargets each received push intent to GcmIntentService and starts it through
 * startWakefulService, so a wake lock is held while the service works.
 */
package com.peltara.area;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * GCMのプッシュを受け取り、端末を起こしたまま GcmIntentService に渡す。
 * 起こしておくのは GcmIntentService が completeWakefulIntent を呼ぶまで。
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// setClass changes the received intent in place, so the push extras reach the service
		// unchanged.
		startWakefulService(context, intent.setClass(context, GcmIntentService.class));
	}
}
