/*
 * Downloads cached map positions as a scheduled job and, on success, records when maps and
 * locations were last fetched. scheduleJob must run first: it stores the app in a static field
 * that onRunJob reads, and asks for a run between 0.5 and 10 seconds later. A shared downloading
 * flag keeps a run from starting while another location download is in progress.
 */
package com.pelnobex.campusm.scheduledjobs;

import androidx.annotation.NonNull;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.uab.R;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.DateHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class LocationUpdateAndroidJob extends Job {

    public static final String TAG = "job_update_locations";

    static cmApp app = null;

    public static void scheduleJob(cmApp appI) {
        app = appI;
        new JobRequest.Builder(LocationUpdateAndroidJob.TAG)
                .setExecutionWindow(500L, 10000L)
                .build()
                .schedule();
    }

    @Override
    @NonNull
    protected Result onRunJob(Params params) {
        // When the flag is set or no app has been stored, the run skips the download and returns
        // null.
        if(!cmApp.locDownloading.isDownloading()&& app != null){
            cmApp.locDownloading.setDownloading(true);
            boolean success = app.getCachedMapPositions(app.getApplicationContext());
            cmApp.locDownloading.setDownloading(false);




            if(success){
            	SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm",Locale.UK);
                SimpleDateFormat sdf2 = new SimpleDateFormat("dd MMM yyyy",Locale.UK);
                // Server timestamps from startupData are reformatted as day, short month, year and
                // time in the UK locale.
                String originalDate = sdf.format(DateHelper.getCalFromString(app.startupData.get("latestLocationsLastUpdated")).getTime());
                String originalMapDate = sdf.format(DateHelper.getCalFromString(app.startupData.get("latestMapsLastUpdated")).getTime());

                // Each entry pairs the server's last-updated time with today's date, and is
                // labelled with a string resource for maps or locations.
                app.dh.insertLastDownload(app.profileId, originalMapDate, sdf2.format(Calendar.getInstance().getTime()),DataHelper.getDatabaseString(app.getString(R.string.lp_map)));
                app.dh.insertLastDownload(app.profileId,originalDate,sdf2.format(Calendar.getInstance().getTime()),DataHelper.getDatabaseString(app.getString(R.string.lp_location)));
            	return Result.SUCCESS;
            }else{
            	return Result.FAILURE;
            }
        }else{
            //Already downloading
            return null;
        }

    }
}
