/*
 * Application object holding app-wide configuration and services: onCreate loads
 * defaults.properties from assets, takes profileId and personId from it, opens DataHelper and
 * registers a job creator for the two refresh jobs. It then downloads /startup on a new thread,
 * copies its top-level keys into startupData and only afterwards schedules both jobs, so a
 * scheduled job can rely on startupData being filled. Every request goes through download(), which
 * prefixes the serverUrl property, so changing that property at run time redirects all later
 * requests. The two static DownloadFlag objects are flags shared between threads.
 */
package com.pelnobex.campusm;

import android.app.Application;
import android.content.Context;
import android.location.Location;

import com.evernote.android.job.JobManager;
import com.pelnobex.campusm.scheduledjobs.LocationUpdateAndroidJob;
import com.pelnobex.campusm.scheduledjobs.PocketGuideUpdateAndroidJob;
import com.pelnobex.campusm.util.DataHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Scanner;

public class cmApp extends Application {

	/**
	 * The volatile field makes a flag set on one thread visible to reads on any other thread.
	 */
	public static class DownloadFlag {
		private volatile boolean downloading;

		public boolean isDownloading() {
			return downloading;
		}

		public void setDownloading(boolean downloading) {
			this.downloading = downloading;
		}
	}

	public static final DownloadFlag locDownloading = new DownloadFlag();
	public static final DownloadFlag pgDownloading = new DownloadFlag();

	public static Location currentLocation;

	public final Properties defaults = new Properties();
	/**
	 * Empty until the background startup download finishes; afterwards it holds each top-level key
	 * of the /startup response.
	 */
	public final HashMap<String,String> startupData = new HashMap<>();
	public DataHelper dh;
	public String profileId;
	public String personId;
	public String deviceToken;

	@Override
	public void onCreate() {
		super.onCreate();
		try (InputStream in = getAssets().open("defaults.properties")) {
			defaults.load(in);
		} catch (IOException e) {
			// A missing or unreadable asset stops the app from starting rather than letting it run
			// without profileId or serverUrl.
			throw new IllegalStateException(e);
		}
		profileId = defaults.getProperty("profileId");
		personId = defaults.getProperty("personId");
		dh = new DataHelper(this);
		// Returning null for any other tag tells JobManager that no job exists for that tag.
		JobManager.create(this).addJobCreator(tag -> tag.equals(LocationUpdateAndroidJob.TAG) ? new LocationUpdateAndroidJob()
				: tag.equals(PocketGuideUpdateAndroidJob.TAG) ? new PocketGuideUpdateAndroidJob() : null);
		// The startup data is fetched off the main thread; the jobs are scheduled once it is loaded.
		new Thread(() -> {
			try {
				JSONObject startup = new JSONObject(download("/startup"));
				for (Iterator<String> keys = startup.keys(); keys.hasNext(); ) {
					String key = keys.next();
					startupData.put(key, startup.getString(key));
				}
				// Reached only when download and parsing succeeded; any failure is printed and
				// neither job is scheduled.
				LocationUpdateAndroidJob.scheduleJob(this);
				PocketGuideUpdateAndroidJob.scheduleJob(this);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}).start();
	}

	public static String getOrgCode(cmApp app) {
		return app.defaults.getProperty("orgCode");
	}

	public boolean getCachedMapPositions(Context context) {
		try {
			// replaceLocations runs in one transaction, so a malformed entry returns false here
			// and leaves the previously stored locations unchanged.
			dh.replaceLocations(profileId, new JSONArray(download("/locations")));
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public boolean getCachedPocketGuide() {
		try {
			// The download finishes before the file is opened, so a failed download leaves any
			// earlier pocketguide.json untouched.
			String guide = download("/pocketguide");
			try (FileOutputStream out = new FileOutputStream(new File(getCacheDir(), "pocketguide.json"))) {
				out.write(guide.getBytes(StandardCharsets.UTF_8));
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private String download(String path) throws IOException {
		try (InputStream in = new URL(defaults.getProperty("serverUrl") + path).openStream()) {
			// The \A delimiter makes the whole stream a single token; an empty body makes next()
			// throw NoSuchElementException, which every caller catches as Exception.
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
	}
}
