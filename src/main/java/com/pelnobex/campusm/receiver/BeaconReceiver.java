/*
 * Handles taps on attendance notifications. A check-in action looks up the calendar event and
 * either posts a "window closed" notice or builds an attendance record and hands it to CheckInTask
 * on a new thread. The record is built from the event, its location details and the last known
 * position. A not-now action only dismisses the prompt, and a touchpoint action opens
 * FragmentHolder for a location reference.
 */
package com.pelnobex.campusm.receiver;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.calendar.CalendarItem;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.object.queue.AttendanceQueueItem;
import com.pelnobex.campusm.util.BeaconHelper;
import com.pelnobex.campusm.util.DataHelper;

import java.util.HashMap;

public class BeaconReceiver extends BroadcastReceiver{

	/**
	 * Every action string is built from this prefix, so the intents that senders build must carry
	 * exactly these values to be matched in onReceive.
	 */
	public static final String BASE_PACKAGE="com.pelnobex.campusm.uab";
	
	public static final String ACTION_CHECKIN = BASE_PACKAGE+".ATTENDANCE_CHECKIN";
	public static final String ACTION_NOT_NOW = BASE_PACKAGE+".ATTENDANCE_IGNORE";
	public static final String ACTION_NEVER = BASE_PACKAGE+".ATTENDANCE_NEVER";
	public static final String ACTION_AUTO_SET_ON = BASE_PACKAGE+".ATTENDANCE_AUTO_ON";
	public static final String ACTION_AUTO_SET_OFF = BASE_PACKAGE+".ATTENDANCE_AUTO_OFF";
	public static final String ACTION_WAKEUP=BASE_PACKAGE+".BEACON_WAKEUP";
	public static final String ACTION_TOUCHPOINT = BASE_PACKAGE+".TOUCHPOINT";
	
	/**
	 * Extra read only for the check-in action; its value is the key for the calendar lookup.
	 */
	public static final String EXTRA_EVENT_REF = "eventRef";
	
	public static final String EXTRA_LOC_REF = "locRef";
	
	public static final int NOTIFICATION_AUTO_CHECKIN = 2001;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent != null){
			cmApp app = (cmApp) context.getApplicationContext();
			String action = intent.getAction();
			// The actions are tested one after another rather than with else-if, but each action
			// string can match only one branch.
			if(action.equals(ACTION_CHECKIN)){
				String eventRef = null;
				
				if(intent.getExtras() != null && intent.getExtras().containsKey(EXTRA_EVENT_REF)){
					eventRef = intent.getStringExtra(EXTRA_EVENT_REF);
				}
				// The prompt under id 9920 is cancelled before any lookup, so it goes away even
				// when the event is not found or the window has closed.
				NotificationManagerCompat.from(context).cancel(9920);
				if(eventRef != null){
					CalendarItem calendarItem = app.dh.getCalendarItemFromEventRef(eventRef);
					
					if(calendarItem != null){
						HashMap<String,Object> locationDetails = app.dh.getLocationFromLocRef(app.profileId, calendarItem.getLocCode());
						// The window closes a padding number of milliseconds before the event
						// ends. With an end at 10:00 and a padding of 600000, a tap at 09:51 takes
						// this branch. Long.parseLong throws if the property is absent or not
						// numeric.
						if( (calendarItem.getEnd().getTime() - Long.parseLong(app.defaults.getProperty("attendanceEndPadding")))  < System.currentTimeMillis() ){
							//Check-in window for the class has closed
							String title = DataHelper.getATMString("Check-in window closed for  {className}", calendarItem, app);
							String content = DataHelper.getATMString("You can not longer check into {className} as the checkin window has closed", calendarItem, app);
							
							
							Intent notificationIntent = BeaconHelper.getBeaconIntent(context);
							PendingIntent pendingIntent = PendingIntent.getActivity(context, 9920, notificationIntent, PendingIntent.FLAG_ONE_SHOT);


							Notification n = BeaconHelper.createBasicNotification(app, pendingIntent, title, content, null);
							
							// Reusing id 9920 replaces any notification posted earlier under that
							// id.
							NotificationManagerCompat.from(context).notify(9920, n);
						}else{
							// With no current location, the record carries 0.0, 0.0 and an
							// accuracy of -1.
							double lat = 0.0;
							double lon = 0.0;
							int accuracy = -1;
							if(cmApp.currentLocation != null){
								lat = cmApp.currentLocation.getLatitude();
								lon = cmApp.currentLocation.getLongitude();
								accuracy = (int) cmApp.currentLocation.getAccuracy();
							}
							long startTs = 0;
							long endTs = 0;
							// If a date cannot be read, the times stay 0 and the record is still
							// sent.
							try{
								startTs = calendarItem.getStart().getTime();
								endTs = calendarItem.getEnd().getTime();
							}catch(Exception e){
								e.printStackTrace();
							}
							AttendanceQueueItem item = new AttendanceQueueItem(
									app.profileId,
									app.personId,
									cmApp.getOrgCode(app),
									1,
									System.currentTimeMillis(),
									2,
									calendarItem.getLocCode(),
									app.deviceToken,
									lat,
									lon,
									calendarItem.getEventRef(),
									startTs,
									endTs,
									calendarItem.getDesc1(),
									false,
									true,
									endTs,
									accuracy,
									(String) locationDetails.get("desc"),
									calendarItem.getDesc1(), 
									startTs,
									endTs,
									false,
									0,
									"");
							
							// The network send runs on its own thread because onReceive runs on
							// the main thread; the receiver does not wait for the result.
							new Thread(new CheckInTask(this,context,item)).start();
						}
					}
				}
			}
			if(action.equals(ACTION_NOT_NOW)){
				NotificationManagerCompat.from(context).cancel(9920);
			}
			if(action.equals(ACTION_TOUCHPOINT)){
				Intent launchIntent = new Intent(context,FragmentHolder.class);
				launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Passes the location reference on under "_launchLocref"; it is null if the
				// broadcast lacked the extra.
				launchIntent.putExtra("_launchLocref", intent.getStringExtra(EXTRA_LOC_REF));
				context.startActivity(launchIntent);
			}
		}
	}

    
}
