/*
 * Builds the record for one ANR: a random id, the activity history, metadata from ReportUtils and
 * a list of files to upload. The files are the newest trace file under /data/anr, the user log
 * when one is set, and a new log file that holds the error state's long message. clearFiles later
 * deletes the listed files, except paths ending in "traces.txt".
 */
package com.yy.sdk.crashreport.anr;

import android.app.ActivityManager;

import com.yy.sdk.crashreport.ActivityHistory;
import com.yy.sdk.crashreport.CrashReport;
import com.yy.sdk.crashreport.ReportInfo;
import com.yy.sdk.crashreport.ReportUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.UUID;

public class ANRInfo extends ReportInfo {
    /**
     * The file list order is the trace path first, then the user log if present, then the
     * error-state log. The last argument to getNyyData is 0 here.
     */
    public static ANRInfo generateANRInfo(ActivityManager.ProcessErrorStateInfo errorState) {
        ANRInfo info = new ANRInfo();
        info.crashId = UUID.randomUUID().toString();
        info.history = ActivityHistory.INSTANCE.getHistory();
        info.nyyData = ReportUtils.getNyyData(info.crashId, "ANR_CRASH", System.currentTimeMillis(), errorState.shortMsg, 0);
        info.fileList = new ArrayList<>();
        info.fileList.add(getLastAnrFile());
        String userLogFile = CrashReport.getUserLogFile();
        // An empty user log path means no log is set, so it is left out.
        if (userLogFile.length() > 0) {
            info.fileList.add(userLogFile);
        }
        info.fileList.add(generateErrorStateLogFile(info.crashId, errorState));
        return info;
    }

    /**
     * Writes longMsg to "<dump dir><crashId>.log" and overwrites any earlier content. On failure
     * it only prints the stack trace and still returns the path, so the list can name a file that
     * is missing or empty.
     */
    public static String generateErrorStateLogFile(String crashId, ActivityManager.ProcessErrorStateInfo errorStateInfo) {
        String anrMessageFile = ReportUtils.getDumpDirectory() + crashId + ".log";
        File messageFile = new File(anrMessageFile);
        try {
            if (!messageFile.exists()) {
                messageFile.createNewFile();
            }
            try (FileOutputStream messageStream = new FileOutputStream(messageFile)) {
                messageStream.write(errorStateInfo.longMsg.getBytes());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return anrMessageFile;
    }

    /**
     * Returns the newest regular file in /data/anr whose name contains "trace"; on equal times the
     * first one seen is kept. For example, trace_00 modified at 100 and traces.txt at 200 gives
     * traces.txt. If the directory can't be listed, listFiles returns null and the loop throws,
     * which is caught. That case, and a directory with no match, both give the default path.
     */
    private static String getLastAnrFile() {
        String anr = "/data/anr/traces.txt";
        try {
            File dr = new File("/data/anr");
            long lasttime = -1;
            for (File file : dr.listFiles(new FileFilter() {
                public boolean accept(File file) {
                    if (file.isDirectory()) {
                        return false;
                    }
                    if (!file.getName().contains("trace")) {
                        return false;
                    }
                    return true;
                }
            })) {
                if (file.lastModified() > lasttime) {
                    anr = file.getAbsolutePath();
                    lasttime = file.lastModified();
                }
            }
        } catch (Exception e) {
            anr = "/data/anr/traces.txt";
        }
        return anr;
    }

    @Override
    public void clearFiles() {
        for (String filePath : this.fileList) {
            if (filePath != null && !filePath.endsWith("traces.txt")) {
                File file = new File(filePath);
                if (file.exists()) {
                    file.delete();
                }
            }
        }
    }
}
