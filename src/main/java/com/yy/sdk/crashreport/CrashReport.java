package com.yy.sdk.crashreport;

import android.app.Application;
import android.content.Context;

import com.yy.sdk.crashreport.anr.ANRReport;

import java.util.List;

/**
 * The library's start and its settings: the report server's URL and the user's logs.
 */
public class CrashReport {
    private static String sServerUrl;
    private static String sUserLogFile = "";
    private static List<String> sUserLogList;

    /**
     * Call once at start-up, e.g. in Application.onCreate. Uploads go to serverUrl.
     */
    public static void init(Context context, String serverUrl) {
        sServerUrl = serverUrl;
        ReportUtils.makeDumpDirectory(context);
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(ActivityHistory.INSTANCE);
        new ANRReport(context).start();
    }

    static String getServerUrl() {
        return sServerUrl;
    }

    public static String getUserLogFile() {
        return sUserLogFile;
    }

    public static void setUserLogFile(String userLogFile) {
        sUserLogFile = userLogFile;
    }

    public static List<String> getUserLogList() {
        return sUserLogList;
    }

    public static void setUserLogList(List<String> userLogList) {
        sUserLogList = userLogList;
    }
}
