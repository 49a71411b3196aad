/*
 * Downloads the pocket guide as a scheduled job and, on success, records when it was last fetched.
 * scheduleJob must run first, because it stores the app in the static field that onRunJob reads.
 * It also requests a run between 0.5 and 10 seconds later. A shared downloading flag stops a
 * second download from starting while one is running.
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

public class PocketGuideUpdateAndroidJob extends Job {

    public static final String TAG = "job_update_pocketguide";
    static cmApp app = null;

    public static void scheduleJob(cmApp appI) {
        app = appI;
        new JobRequest.Builder(PocketGuideUpdateAndroidJob.TAG)
                .setExecutionWindow(500L, 10000L)
                .build()
                .schedule();
    }
    
    @Override
    @NonNull
    protected Result onRunJob(Params params) {
        // A busy flag or an app that was never stored means no download, and the run returns null.
        if (!cmApp.pgDownloading.isDownloading() && app != null) {
            cmApp.pgDownloading.setDownloading(true);
            boolean success = app.getCachedPocketGuide();
            cmApp.pgDownloading.setDownloading(false);

            if(success){
                SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm",Locale.UK);
                SimpleDateFormat sdf2 = new SimpleDateFormat("dd MMM yyyy",Locale.UK);
                String originalPocketguideDate = sdf.format(DateHelper.getCalFromString(app.startupData.get("latestPocketGuideLastUpdated")).getTime()); 
                // Stores the server's last-updated time, formatted with minutes, alongside today's
                // date without time.
                app.dh.insertLastDownload(app.profileId, originalPocketguideDate, sdf2.format(Calendar.getInstance().getTime()),DataHelper.getDatabaseString(app.getString(R.string.lp_pocketGuide)));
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
