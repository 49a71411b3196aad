/*
 * SQLite helper for campusm.db that creates five tables when the file is first made and wraps each
 * read and write the app does to them: calendar events by eventRef, per-profile locations,
 * attendance items kept as JSON payloads, the upload queue pointing at attendance rows, and
 * last-download records. It also fills placeholders in notification templates from calendar or
 * attendance items. Each method opens the database itself through getReadableDatabase or
 * getWritableDatabase, so no setup call is needed first.
 */
package com.pelnobex.campusm.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelnobex.campusm.calendar.CalendarItem;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.object.queue.AttendanceQueueItem;
import com.pelnobex.campusm.object.queue.QueueItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class DataHelper extends SQLiteOpenHelper {

	public DataHelper(Context context) {
		super(context, "campusm.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// start and end hold epoch milliseconds, read back into Date objects.
		db.execSQL("CREATE TABLE calendar (eventRef TEXT PRIMARY KEY, desc1 TEXT, locCode TEXT, start INTEGER, end INTEGER)");
		// No key here, so duplicates are avoided only because replaceLocations deletes a profile's
		// rows before inserting.
		db.execSQL("CREATE TABLE locations (profileId TEXT, locRef TEXT, desc TEXT, lat REAL, lng REAL)");
		// The whole item is kept as JSON in payload; uploaded is copied out so rows can be counted
		// or filtered without parsing JSON.
		db.execSQL("CREATE TABLE attendance (_id INTEGER PRIMARY KEY, uploaded INTEGER, payload TEXT)");
		db.execSQL("CREATE TABLE queue (_id INTEGER PRIMARY KEY, type INTEGER, itemId INTEGER, timestamp INTEGER)");
		// The composite key keeps at most one row per profile and name, which insertLastDownload
		// relies on.
		db.execSQL("CREATE TABLE last_download (profileId TEXT, lastUpdated TEXT, downloaded TEXT, name TEXT, PRIMARY KEY (profileId, name))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public CalendarItem getCalendarItemFromEventRef(String eventRef) {
		try (Cursor c = getReadableDatabase().rawQuery("SELECT desc1, locCode, start, end FROM calendar WHERE eventRef = ?", new String[]{eventRef})) {
			if (!c.moveToFirst()) {
				return null;
			}
			// Column indexes follow the SELECT list: 0 desc1, 1 locCode, 2 start, 3 end.
			return new CalendarItem(eventRef, c.getString(0), c.getString(1), new Date(c.getLong(2)), new Date(c.getLong(3)));
		}
	}

	/** The location's row by column name; empty when it is unknown. */
	public HashMap<String,Object> getLocationFromLocRef(String profileId, String locRef) {
		HashMap<String,Object> location = new HashMap<>();
		try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM locations WHERE profileId = ? AND locRef = ?", new String[]{profileId, locRef})) {
			if (c.moveToFirst()) {
				for (int i = 0; i < c.getColumnCount(); i++) {
					// Only the first matching row is read, and getString turns REAL columns such
					// as lat into text, so every value in the map is a String or null.
					location.put(c.getColumnName(i), c.getString(i));
				}
			}
		}
		return location;
	}

	public void replaceLocations(String profileId, JSONArray locations) throws JSONException {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			// Delete and inserts share one transaction: a missing key throws JSONException before
			// setTransactionSuccessful, so endTransaction rolls everything back and the old rows
			// stay.
			db.delete("locations", "profileId = ?", new String[]{profileId});
			for (int i = 0; i < locations.length(); i++) {
				JSONObject location = locations.getJSONObject(i);
				db.execSQL("INSERT INTO locations VALUES (?, ?, ?, ?, ?)", new Object[]{profileId,
						location.getString("locRef"), location.getString("desc"), location.getDouble("lat"), location.getDouble("lng")});
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public long insertAttendanceQueueItem(AttendanceQueueItem item) {
		ContentValues values = new ContentValues();
		// The boolean is stored as 1 or 0, which is what queries such as uploaded = 1 match.
		values.put("uploaded", item.isUploaded());
		values.put("payload", item.toJSON().toString());
		// insert returns the new _id, which queue rows reference as itemId, or -1 on failure.
		return getWritableDatabase().insert("attendance", null, values);
	}

	/** The row id, or -1 when the entry was not saved. */
	public long insertQueueItem(QueueItem item) {
		ContentValues values = new ContentValues();
		values.put("type", item.type);
		values.put("itemId", item.itemId);
		values.put("timestamp", item.timestamp);
		return getWritableDatabase().insert("queue", null, values);
	}

	public void insertLastDownload(String profileId, String lastUpdated, String downloaded, String name) {
		// A second call for the same profile and name replaces the earlier row instead of adding
		// one.
		getWritableDatabase().execSQL("INSERT OR REPLACE INTO last_download VALUES (?, ?, ?, ?)", new Object[]{profileId, lastUpdated, downloaded, name});
	}

	public static String getATMString(String template, CalendarItem item, cmApp app) {
		// Only {className} is replaced; a null desc1 makes String.replace throw
		// NullPointerException.
		return template.replace("{className}", item.getDesc1());
	}

	public static String getATMString(String template, AttendanceQueueItem item, cmApp app) {
		// A new formatter per call, so no instance is shared between threads; times use the
		// device's default time zone and a 24-hour clock.
		SimpleDateFormat time = new SimpleDateFormat("HH:mm", Locale.UK);
		// For example, "{startTime} - {endTime} {place}" with a class from 09:00 to 10:00 becomes
		// "09:00 - 10:00 " followed by the description, or nothing after the space when the
		// description is null.
		return template.replace("{startTime}", time.format(new Date(item.getCalendarStart())))
				.replace("{endTime}", time.format(new Date(item.getCalendarEnd())))
				.replace("{place}", getDatabaseString(item.getCalendarDescription()));
	}

	/** The text as it is kept in the database: never null. */
	public static String getDatabaseString(String text) {
		return text == null ? "" : text;
	}
}
