/*
 * Collects every attribute of one check-in or check-out in a name-to-value map, so toJSON can
 * serialise them all at once. The JSON becomes the payload stored in the attendance table and the
 * body posted to /checkin. Setters replace map entries, so later toJSON calls reflect them.
 */
package com.pelnobex.campusm.object.queue;

import org.json.JSONObject;

import java.util.HashMap;

public class AttendanceQueueItem {

	/**
	 * Values are boxed from the constructor's parameter types (Integer, Long, Double, Boolean,
	 * String), so each getter's cast must match the type the value was stored as.
	 */
	final HashMap<String,Object> fields = new HashMap<>();

	public AttendanceQueueItem(String profileId, String personId, String orgCode, int type, long timestamp,
			int source, String locCode, String deviceToken, double lat, double lon, String eventRef,
			long eventStart, long eventEnd, String eventDesc, boolean wasQueued, boolean checkIn, long expiry,
			int accuracy, String calendarDescription, String calendarTitle, long calendarStart, long calendarEnd,
			boolean uploaded, int retryCount, String errorMessage) {
		fields.put("profileId", profileId);
		fields.put("personId", personId);
		fields.put("orgCode", orgCode);
		fields.put("type", type);
		fields.put("timestamp", timestamp);
		fields.put("source", source);
		fields.put("locCode", locCode);
		fields.put("deviceToken", deviceToken);
		fields.put("lat", lat);
		fields.put("lon", lon);
		fields.put("eventRef", eventRef);
		fields.put("eventStart", eventStart);
		fields.put("eventEnd", eventEnd);
		fields.put("eventDesc", eventDesc);
		fields.put("wasQueued", wasQueued);
		fields.put("checkIn", checkIn);
		fields.put("expiry", expiry);
		fields.put("accuracy", accuracy);
		fields.put("calendarDescription", calendarDescription);
		fields.put("calendarTitle", calendarTitle);
		fields.put("calendarStart", calendarStart);
		fields.put("calendarEnd", calendarEnd);
		fields.put("uploaded", uploaded);
		fields.put("retryCount", retryCount);
		fields.put("errorMessage", errorMessage);
	}

	/** Every field under the name it is passed under. */
	public JSONObject toJSON() {
		return new JSONObject(fields);
	}

	public void setWasQueued(boolean wasQueued) {
		fields.put("wasQueued", wasQueued);
	}

	public void setUploaded(boolean uploaded) {
		// Changes only this map; the uploaded column that DataHelper copied out at insert time is
		// not updated by this call.
		fields.put("uploaded", uploaded);
	}

	public boolean isUploaded() {
		// Never null, because the constructor always stores a boolean under this key.
		return (boolean) fields.get("uploaded");
	}

	public String getCalendarDescription() {
		return (String) fields.get("calendarDescription");
	}

	public String getCalendarTitle() {
		return (String) fields.get("calendarTitle");
	}

	public long getCalendarStart() {
		// The cast unboxes the Long stored by the constructor; the value is epoch milliseconds,
		// which getATMString formats as a time.
		return (long) fields.get("calendarStart");
	}

	public long getCalendarEnd() {
		return (long) fields.get("calendarEnd");
	}
}
