package com.yy.sdk.crashreport;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

public class ReportUtils {
    private static final String TAG = "ReportUtils";
    private static String sDumpDirectory;

    static void makeDumpDirectory(Context context) {
        File directory = new File(context.getFilesDir(), "crashreport");
        directory.mkdirs();
        sDumpDirectory = directory.getAbsolutePath() + "/";
    }

    /**
     * The folder for the reports' own files, ending in "/".
     */
    public static String getDumpDirectory() {
        return sDumpDirectory;
    }

    public static String getNyyData(String crashId, String type, long time, String msg, int fbType) {
        JSONObject data = new JSONObject();
        try {
            data.put("crashId", crashId);
            data.put("type", type);
            data.put("time", time);
            data.put("msg", msg);
            data.put("fbType", fbType);
        } catch (JSONException e) {
            Log.e(TAG, "nyyData failed", e);
        }
        return data.toString();
    }
}
