/*
 * Sends one attendance record to the check-in service and stores it locally with its upload state.
 * It then reports the outcome through notification 9920. A reply of 1 means checked in, and a
 * reply of 2 puts the record on the upload queue; any other reply posts no notification. Every run
 * ends with a local "_checkinChange" broadcast so listeners can refresh.
 */
package com.pelnobex.campusm.receiver;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.object.queue.AttendanceQueueItem;
import com.pelnobex.campusm.object.queue.QueueItem;
import com.pelnobex.campusm.uab.R;
import com.pelnobex.campusm.util.BeaconHelper;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.beacon.BeaconServiceHelper;

class CheckInTask implements Runnable{

	final BeaconReceiver receiver;
	final Context context;
	final AttendanceQueueItem item;

	CheckInTask(BeaconReceiver receiver,Context context, AttendanceQueueItem item) {
		this.receiver = receiver;
		this.context = context;
		this.item = item;
	}

	@Override
	public void run() {
		
		cmApp app = (cmApp) context.getApplicationContext();
		// This is a blocking service call, so it must stay off the main thread; BeaconReceiver
		// runs it on a new Thread.
		byte returnData = BeaconServiceHelper.sendCheckInOutServicePayload(context, item);
		boolean hasCheckedIn = returnData == 1;
		// The two flags are always opposite and are set before the insert, so the stored row
		// records whether the send succeeded.
		item.setWasQueued(!hasCheckedIn);
		item.setUploaded(hasCheckedIn);
		
		long dbId = app.dh.insertAttendanceQueueItem(item);
		
		Intent notificationIntent = BeaconHelper.getBeaconIntent(context);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 9920, notificationIntent, PendingIntent.FLAG_ONE_SHOT);

		
		String title = item.getCalendarDescription() + " - " + item.getCalendarTitle();
		String msg = "";
		Notification n = null;
		if(hasCheckedIn){
			msg = DataHelper.getATMString("Your attendance has been registered for {startTime} - {endTime} {place}", item, app);
			n = BeaconHelper.createBasicNotification(app, pendingIntent, title, msg,null);
			NotificationManagerCompat.from(context).notify(9920, n);
		}else{
			if(returnData == 2){
				// The queue entry points at the stored attendance row through the id returned by
				// the insert.
				QueueItem qItem = new QueueItem(1, (int)dbId, System.currentTimeMillis());
				// An insert result below zero counts as failure, and the title and message are
				// replaced with error text.
				boolean wasQueued = app.dh.insertQueueItem(qItem) >= 0;
				msg = DataHelper.getDatabaseString(context.getString(R.string.lp_youAreCheckedIn_butWillUploadLater));
				if(!wasQueued){
					title = "Could not check in";
					msg = "You could not be checked in to this class due to an error. Please try again later.";
				}
				n = BeaconHelper.createBasicNotification(app, pendingIntent, title, msg,null);
				NotificationManagerCompat.from(context).notify(9920, n);
			}
		}
		
		// Sent on every path, including replies other than 1 or 2 that post no notification.
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("_checkinChange"));
	}

    
}
