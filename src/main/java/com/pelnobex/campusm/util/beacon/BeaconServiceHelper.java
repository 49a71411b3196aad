/*
 * Sends one attendance item to the server's /checkin endpoint and turns the outcome into a byte
 * code the caller uses to decide whether to keep the item for a later try.
 */
package com.pelnobex.campusm.util.beacon;

import android.content.Context;

import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.object.queue.AttendanceQueueItem;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class BeaconServiceHelper {

	/** Posts the check-in to the server: 1 accepted, 0 refused, 2 server not reached (kept for later). */
	public static byte sendCheckInOutServicePayload(Context context, AttendanceQueueItem item) {
		cmApp app = (cmApp) context.getApplicationContext();
		try {
			// setDoOutput(true) makes HttpURLConnection send a POST carrying the item's JSON body.
			HttpURLConnection connection = (HttpURLConnection) new URL(app.defaults.getProperty("serverUrl") + "/checkin").openConnection();
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(item.toJSON().toString().getBytes(StandardCharsets.UTF_8));
			}
			// Any status other than 200 gives 0, including a refusal such as 409; getResponseCode
			// does not throw for error statuses, so only network failures reach the catch and give
			// 2.
			return (byte) (connection.getResponseCode() == HttpURLConnection.HTTP_OK ? 1 : 0);
		} catch (IOException e) {
			return 2;
		}
	}
}
