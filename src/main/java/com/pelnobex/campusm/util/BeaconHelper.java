/*
 * Builds the intent and notifications used for attendance alerts: the intent opens FragmentHolder,
 * and every notification is posted on the "attendance" channel, which is created on demand before
 * each notification is built.
 */
package com.pelnobex.campusm.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cmApp;

public class BeaconHelper {

	public static Intent getBeaconIntent(Context context) {
		return new Intent(context, FragmentHolder.class);
	}

	public static Notification createBasicNotification(cmApp app, PendingIntent pendingIntent, String title, String content, Bitmap largeIcon) {
		// Channels exist only from Android O; creating a channel whose id already exists does not
		// add another, so calling this for every notification is harmless.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			app.getSystemService(NotificationManager.class).createNotificationChannel(
					new NotificationChannel("attendance", "Attendance", NotificationManager.IMPORTANCE_DEFAULT));
		}
		// On versions before O the channel id is ignored and the notification posts without a
		// channel.
		return new NotificationCompat.Builder(app, "attendance")
				.setSmallIcon(android.R.drawable.ic_dialog_info)
				.setContentTitle(title)
				.setContentText(content)
				.setLargeIcon(largeIcon)
				.setContentIntent(pendingIntent)
				.build();
	}
}
