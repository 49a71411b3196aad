/*
 * Robolectric tests that drive the app end to end against CampusServer on localhost: startup
 * loading, check-in broadcasts to BeaconReceiver, the notification they post, the rows they leave
 * in the database, and both refresh jobs. Before each test the app's startup must have finished,
 * which is detected by both job requests existing. After each test the JobManager singleton is
 * destroyed by reflection, so the next test's cmApp.onCreate builds a fresh one for its own
 * application.
 */
package com.pelnobex.campusm;

import static org.junit.Assert.*;
import static android.app.Notification.*;
import static com.pelnobex.campusm.receiver.BeaconReceiver.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evernote.android.job.*;
import com.evernote.android.job.util.JobCat;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.receiver.BeaconReceiver;
import com.pelnobex.campusm.scheduledjobs.LocationUpdateAndroidJob;
import com.pelnobex.campusm.scheduledjobs.PocketGuideUpdateAndroidJob;
import com.pelnobex.campusm.uab.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.io.File;
import java.util.*;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import stubs.CampusServer;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

	/**
	 * Description of the LIB1 row inserted before each test; the notification and FragmentHolder
	 * assertions expect this text.
	 */
	private static final String PLACE = "Main Library, Room 101";
	private static final long HOUR = 3600000;
	private cmApp app;

	@BeforeClass
	public static void startServer() throws Exception {
		// No arguments, so the server listens on port 18123. It is started once per class and
		// keeps its set of recorded check-ins, so each test uses its own eventRef to avoid being
		// refused as a repeat.
		CampusServer.main(new String[0]);
	}

	@Before
	public void awaitStart() throws Exception {
		app = (cmApp) RuntimeEnvironment.getApplication();
		// cmApp schedules jobs only after filling startupData, so two requests mean the startup
		// download has completed.
		awaitUntil(() -> JobManager.instance().getAllJobRequests().size() == 2);
		app.dh.getWritableDatabase().execSQL("INSERT INTO locations VALUES (?, ?, ?, 0, 0)", new Object[]{"1", "LIB1", PLACE});
	}

	@After
	public void dropJobManager() throws Exception {
		java.lang.reflect.Method destroy = JobManager.class.getDeclaredMethod("destroy");
		destroy.setAccessible(true);
		destroy.invoke(JobManager.instance());
	}

	private static void awaitUntil(BooleanSupplier condition) throws InterruptedException {
		// At most 500 rounds of 10 ms, about five seconds; it returns quietly on timeout, so
		// callers check the condition again themselves.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			// Idling the main looper runs posted broadcasts and callbacks that the condition waits
			// on.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	private void send(String action, String extra, String value) {
		app.sendBroadcast(new Intent(action, null, app, BeaconReceiver.class).putExtra(extra, value));
		// Idling delivers the broadcast to BeaconReceiver before this method returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private boolean checkIn(String eventRef, long end) throws InterruptedException {
		// The class runs for one hour and ends at end; INSERT OR IGNORE keeps the first row when
		// the same eventRef is checked in twice.
		app.dh.getWritableDatabase().execSQL("INSERT OR IGNORE INTO calendar VALUES (?, 'Maths', 'LIB1', ?, ?)", new Object[]{eventRef, end - HOUR, end});
		AtomicBoolean changed = new AtomicBoolean();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				changed.set(true);
			}
		}, new IntentFilter("_checkinChange"));
		send(ACTION_CHECKIN, EXTRA_EVENT_REF, eventRef);
		awaitUntil(changed::get);
		// False when no _checkinChange broadcast arrived within the wait, as expected for a closed
		// check-in window.
		return changed.get();
	}

	private String notice(String key) {
		// Reads the notification posted under id 9920; null once it is cancelled or was never
		// posted.
		Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(9920);
		return n == null ? null : n.extras.getString(key);
	}

	private long rows(String table, String where, String... args) {
		// A null where counts every row of the table.
		return DatabaseUtils.queryNumEntries(app.dh.getReadableDatabase(), table, where, args);
	}

	private Job.Result run(String tag) {
		JobRequest request = JobManager.instance().getAllJobRequestsForTag(tag).iterator().next();
		// Runs the job at once through JobProxy.Common rather than waiting for the scheduler, and
		// returns its Result; refreshJobsSkipWhileDownloading expects null here while the download
		// flags are set.
		return new JobProxy.Common(app, new JobCat("test"), request.getJobId()).executeJobRequest(request, null);
	}

	@Test
	public void startLoadsStartupDataAndSchedulesBothJobs() {
		// Values served from the server's startup.json; each timestamp is in the form
		// DateHelper.getCalFromString parses.
		assertEquals(Map.of("latestLocationsLastUpdated", "2026-10-05T08:30:00", "latestMapsLastUpdated", "2026-08-20T14:05:00",
				"latestPocketGuideLastUpdated", "2026-07-15T09:00:00"), app.startupData);
		assertEquals(2, JobManager.instance().getAllJobRequests().size());
	}

	@Test
	public void checkInRegisteredThenRepeatRefused() throws Exception {
		// With end two hours ahead, the class starts one hour from now.
		long end = System.currentTimeMillis() + 2 * HOUR;
		assertTrue(checkIn("EV-REG", end));
		assertEquals(PLACE + " - Maths", notice(EXTRA_TITLE));
		// %tR gives HH:mm in the default time zone, matching the format getATMString uses.
		assertEquals(String.format("Your attendance has been registered for %tR - %tR %s", end - HOUR, end, PLACE), notice(EXTRA_TEXT));
		assertEquals(1, rows("attendance", "uploaded = 1"));
		// Clearing notifications makes the next check see only what the second check-in posts.
		app.getSystemService(NotificationManager.class).cancelAll();
		// The server refuses the repeat with 409, so the item is saved as not uploaded, no text is
		// shown and nothing is queued.
		assertTrue(checkIn("EV-REG", end));
		assertNull(notice(EXTRA_TEXT));
		assertEquals(1, rows("attendance", "uploaded = 0"));
		assertEquals(0, rows("queue", null));
	}

	@Test
	public void checkInKeptForLaterWhenServerNotReached() throws Exception {
		// Nothing listens on port 1, so the connection fails, the send returns 2 and the item is
		// queued with type 1.
		app.defaults.setProperty("serverUrl", "http://localhost:1");
		assertTrue(checkIn("EV-LATER", System.currentTimeMillis() + 2 * HOUR));
		assertEquals(app.getString(R.string.lp_youAreCheckedIn_butWillUploadLater), notice(EXTRA_TEXT));
		assertEquals(1, rows("queue q JOIN attendance a ON q.itemId = a._id", "q.type = 1 AND a.uploaded = 0"));
	}

	@Test
	public void closedWindowNotNowAndUnknownClassSendNothing() throws Exception {
		// Ending five minutes from now, the class began 55 minutes ago; no change broadcast is
		// expected.
		assertFalse(checkIn("EV-CLOSED", System.currentTimeMillis() + 300000));
		assertEquals("Check-in window closed for  Maths", notice(EXTRA_TITLE));
		// NOT_NOW removes the notification; the repeat and the unknown eventRef then post nothing
		// and store no attendance row.
		send(ACTION_NOT_NOW, null, null);
		assertNull(notice(EXTRA_TITLE));
		send(ACTION_CHECKIN, EXTRA_EVENT_REF, "EV-CLOSED");
		send(ACTION_CHECKIN, EXTRA_EVENT_REF, "EV-UNKNOWN");
		assertNull(notice(EXTRA_TITLE));
		assertEquals(0, rows("attendance", null));
	}

	@Test
	public void touchpointOpensLocation() {
		send(ACTION_TOUCHPOINT, EXTRA_LOC_REF, "LIB1");
		Intent started = shadowOf(app).getNextStartedActivity();
		// setup() runs onCreate with the started intent; the first child of android.R.id.content
		// is the TextView FragmentHolder set.
		ViewGroup content = Robolectric.buildActivity(FragmentHolder.class, started).setup().get().findViewById(android.R.id.content);
		assertEquals(PLACE, ((TextView) content.getChildAt(0)).getText().toString());
	}

	@Test
	public void refreshJobsStoreDownloads() {
		// Two-digit day, short month name and four-digit year in UK form, the form expected in
		// last_download.downloaded.
		String today = String.format(Locale.UK, "%1$td %1$tb %1$tY", new Date());
		assertEquals(Job.Result.SUCCESS, run(LocationUpdateAndroidJob.TAG));
		assertEquals("Science Building, Lab 2", app.dh.getLocationFromLocRef("1", "SCI2").get("desc"));
		assertEquals(2, rows("locations", null));
		assertEquals(Job.Result.SUCCESS, run(PocketGuideUpdateAndroidJob.TAG));
		assertTrue(new File(app.getCacheDir(), "pocketguide.json").length() > 0);
		// Each expected value joins a name directly to its startup timestamp rewritten as day,
		// short month, year and hours:minutes, so one IN list checks name and time together.
		assertEquals(3, rows("last_download", "profileId = '1' AND downloaded = ? AND name || lastUpdated IN "
				+ "('Map20 Aug 2026 14:05', 'Location05 Oct 2026 08:30', 'Pocket Guide15 Jul 2026 09:00')", today));
	}

	@Test
	public void refreshJobsSkipWhileDownloading() {
		// The flags are static, so they are set back to false before the test ends to keep other
		// tests from skipping their downloads.
		cmApp.locDownloading.setDownloading(true);
		cmApp.pgDownloading.setDownloading(true);
		assertNull(run(LocationUpdateAndroidJob.TAG));
		assertNull(run(PocketGuideUpdateAndroidJob.TAG));
		cmApp.locDownloading.setDownloading(false);
		cmApp.pgDownloading.setDownloading(false);
		assertEquals(0, rows("last_download", null));
	}

	@Test
	public void refreshJobsFailWhenServerNotReached() {
		// With the server unreachable both jobs fail and record no download.
		app.defaults.setProperty("serverUrl", "http://localhost:1");
		assertEquals(Job.Result.FAILURE, run(LocationUpdateAndroidJob.TAG));
		assertEquals(Job.Result.FAILURE, run(PocketGuideUpdateAndroidJob.TAG));
		assertEquals(0, rows("last_download", null));
	}
}
