/*
 * Connects detection to upload. On start it retries every ANR record stored in the ReportDB named
 * "ANRDB", then starts the detector. Each new ANR becomes an ANRInfo that is stored, reported and
 * uploaded. A record is removed only after an upload succeeds, so failed ones are tried again on
 * the next start. Polling resumes from the report callback.
 */
package com.yy.sdk.crashreport.anr;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import com.yy.sdk.crashreport.ReportDB;
import com.yy.sdk.crashreport.ReportUploader;

public class ANRReport {
    private static final String TAG = "ANRReport";
    private final ReportDB<ANRInfo> mANRDB;
    private final ANRDetector mANRDetector;

    public ANRReport(Context context) {
        this.mANRDB = new ReportDB<>(context, "ANRDB");
        this.mANRDetector = new ANRDetector(context, new ANRDetector.ANRListener() {
            public void onANRDetected(ActivityManager.ProcessErrorStateInfo errorStateInfo) {
                ANRReport.this.reportANR(errorStateInfo);
            }
        });
    }

    public void start() {
        Log.i(TAG, "upload all ANRs");
        for (final ANRInfo anrInfo : this.mANRDB.getAll()) {
            uploadANR(anrInfo);
        }
        this.mANRDetector.start();
    }

    private void uploadANR(final ANRInfo anrInfo) {
        ReportUploader.uploadANR(anrInfo, new ReportUploader.Callback() {
            public void onResult(String requestUrl, boolean result, int statusCode, String retMsg) {
                Log.i(TAG, String.format("upload anr[id = %s] %s [status code = %s, ret = %s]", anrInfo.crashId, result ? "success" : "failed", statusCode, retMsg));
                // The record is deleted only when the result flag is true and the status is 200 or
                // 201. Any other outcome keeps it for the next start().
                if (result && (statusCode == 201 || statusCode == 200)) {
                    ANRReport.this.mANRDB.delete(anrInfo);
                }
            }
        });
    }

    private void reportANR(ActivityManager.ProcessErrorStateInfo errorState) {
        final ANRInfo anrInfo = ANRInfo.generateANRInfo(errorState);
        // Stored before any network call, so the record is still in the database for the next
        // start() if the upload does not succeed.
        this.mANRDB.add(anrInfo);
        ReportUploader.reportANR(anrInfo, new ReportUploader.Callback() {
            public void onResult(String requestUrl, boolean result, int statusCode, String retMsg) {
                Log.i(TAG, String.format("anr report[id = %s] report %s [status code = %s, ret = %s]", anrInfo.crashId, result ? "success" : "failed", statusCode, retMsg));
                // The detector stops polling after it reports, so this callback is what restarts
                // it. If the callback never fires, no further ANR is detected.
                ANRReport.this.mANRDetector.start();
            }
        });
        // Runs right after reportANR is issued, without waiting for its result.
        uploadANR(anrInfo);
    }
}
