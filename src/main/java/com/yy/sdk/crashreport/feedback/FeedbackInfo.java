/*
 * Builds feedback records for upload. Every overload first builds a base record: a new random id,
 * the activity history, and metadata that carries the feedback type and text. It also adds the
 * user log file and any extra user logs. The screenshot overload then adds a JPEG of the current
 * activity's window. The images overload adds the caller's image paths that exist.
 */
package com.yy.sdk.crashreport.feedback;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;

import com.yy.sdk.crashreport.ActivityHistory;
import com.yy.sdk.crashreport.CrashReport;
import com.yy.sdk.crashreport.ReportInfo;
import com.yy.sdk.crashreport.ReportUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FeedbackInfo extends ReportInfo {
    private static final String TAG = "FeedbackReport";

    /**
     * The record carries only the log files, with no screenshot or images.
     */
    public static FeedbackInfo generateFeedbackInfo(int fbType, String content) {
        return generateBaseFeedbackInfo(fbType, content);
    }

    /**
     * The screenshot reads the activity's views, so this has to run on the thread that owns them.
     * A null or empty path means no capture and adds nothing.
     */
    public static FeedbackInfo generateFeedbackInfo(int fbType, String content, Activity currentActivity) {
        FeedbackInfo info = generateBaseFeedbackInfo(fbType, content);
        String screenshot = getScreenshot(info.crashId, currentActivity);
        if (screenshot != null && screenshot.length() > 0) {
            info.fileList.add(screenshot);
        }
        return info;
    }

    /**
     * Paths that are null or name no existing file are dropped without notice. The images array
     * itself must not be null, because the loop iterates it directly.
     */
    public static FeedbackInfo generateFeedbackInfo(int fbType, String content, String... images) {
        FeedbackInfo info = generateBaseFeedbackInfo(fbType, content);
        for (String image : images) {
            if (image != null && new File(image).exists()) {
                info.fileList.add(image);
            }
        }
        return info;
    }

    private static FeedbackInfo generateBaseFeedbackInfo(int fbType, String content) {
        FeedbackInfo info = new FeedbackInfo();
        info.crashId = UUID.randomUUID().toString();
        info.history = ActivityHistory.INSTANCE.getHistory();
        info.nyyData = ReportUtils.getNyyData(info.crashId, "FEEDBACK", System.currentTimeMillis(), content, fbType);
        info.fileList = new ArrayList<>();
        String userLogFile = CrashReport.getUserLogFile();
        if (userLogFile.length() > 0) {
            info.fileList.add(userLogFile);
        }
        // A null or empty list adds nothing. Entries are appended as given, with no check against
        // userLogFile.
        List<String> fileList = CrashReport.getUserLogList();
        if (fileList != null && !fileList.isEmpty()) {
            info.fileList.addAll(fileList);
        }
        return info;
    }

    /**
     * Renders the activity's root view through its drawing cache and saves it as a quality-100
     * JPEG named <crashId>.jpg in the dump directory. The earlier drawing-cache setting is put
     * back afterwards. Returns null when the view gives no drawing cache, for example before
     * layout. Write errors are only logged and the path is still returned.
     */
    private static String getScreenshot(String crashId, Activity activity) {
        // getRootView climbs from the content frame to the window's top view, so the capture
        // covers the whole window and not only the app layout.
        View view = activity.findViewById(android.R.id.content).getRootView();
        boolean isDrawingCacheEnabled = view.isDrawingCacheEnabled();
        // The drawing cache has to be enabled before getDrawingCache can build a bitmap. The
        // earlier setting is kept in the local variable so it can be restored on both return
        // paths.
        view.setDrawingCacheEnabled(true);
        Bitmap bmp = view.getDrawingCache();
        if (bmp == null) {
            view.setDrawingCacheEnabled(isDrawingCacheEnabled);
            return null;
        }
        String filePath = ReportUtils.getDumpDirectory() + crashId + ".jpg";
        File file = new File(filePath);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
        } catch (FileNotFoundException e) {
            Log.e(TAG, "create screenshot failed", e);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        view.setDrawingCacheEnabled(isDrawingCacheEnabled);
        return filePath;
    }
}
