/*
 * Public entry points for user feedback. Each one builds a FeedbackInfo and passes it to
 * ReportUploader.submitFeedback with a callback that logs the outcome. Overloads without a type
 * use 0. The screenshot and image variants call clearFiles once the callback fires, whether or not
 * the upload succeeded. Nothing is stored for a later retry.
 */
package com.yy.sdk.crashreport.feedback;

import android.app.Activity;
import android.util.Log;

import com.yy.sdk.crashreport.ReportUploader;

public class FeedbackReport {
    private static final String TAG = "FeedbackReport";

    public static void submitFeedback(String content) {
        submitFeedback(0, content);
    }

    public static void submitFeedback(int fbType, String content) {
        // This plain variant never calls clearFiles, so the log files it lists stay untouched
        // after the upload.
        final FeedbackInfo feedbackInfo = FeedbackInfo.generateFeedbackInfo(fbType, content);
        ReportUploader.submitFeedback(feedbackInfo, new ReportUploader.Callback() {
            public void onResult(String requestUrl, boolean result, int statusCode, String retMsg) {
                Log.i(TAG, String.format("feedback[id = %s] report %s [status code = %s, ret = %s]", feedbackInfo.crashId, result ? "success" : "failed", statusCode, retMsg));
            }
        });
    }

    public static void submitFeedbackWithScreenshot(String content, Activity currentActivity) {
        submitFeedbackWithScreenshot(0, content, currentActivity);
    }

    public static void submitFeedbackWithScreenshot(int fbType, String content, Activity currentActivity) {
        // The screenshot is taken on the calling thread before the upload begins.
        final FeedbackInfo feedbackInfo = FeedbackInfo.generateFeedbackInfo(fbType, content, currentActivity);
        ReportUploader.submitFeedback(feedbackInfo, new ReportUploader.Callback() {
            public void onResult(String requestUrl, boolean result, int statusCode, String retMsg) {
                Log.i(TAG, String.format("feedback[id = %s] report %s [status code = %s, ret = %s]", feedbackInfo.crashId, result ? "success" : "failed", statusCode, retMsg));
                // Runs on failure as well as on success.
                feedbackInfo.clearFiles();
            }
        });
    }

    public static void submitFeedbackWithImages(String content, String... filePaths) {
        submitFeedbackWithImages(0, content, filePaths);
    }

    public static void submitFeedbackWithImages(int fbType, String content, String... filePaths) {
        // Image paths that are null or name no existing file were already dropped when the record
        // was built.
        final FeedbackInfo feedbackInfo = FeedbackInfo.generateFeedbackInfo(fbType, content, filePaths);
        ReportUploader.submitFeedback(feedbackInfo, new ReportUploader.Callback() {
            public void onResult(String requestUrl, boolean result, int statusCode, String retMsg) {
                Log.i(TAG, String.format("feedback[id = %s] report %s [status code = %s, ret = %s]", feedbackInfo.crashId, result ? "success" : "failed", statusCode, retMsg));
                // Runs whatever the result, like the screenshot variant.
                feedbackInfo.clearFiles();
            }
        });
    }
}
