package com.yy.sdk.crashreport.anr;

import static com.yy.sdk.crashreport.RecordingServer.field;
import static com.yy.sdk.crashreport.RecordingServer.logged;
import static com.yy.sdk.crashreport.RecordingServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import com.yy.sdk.crashreport.CrashReport;
import com.yy.sdk.crashreport.RecordingServer;
import com.yy.sdk.crashreport.ReportDB;
import com.yy.sdk.crashreport.ReportUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ANRReportTest.ErrorStateShadow.class)
public class ANRReportTest {
    /** Stands in for the OS: lists the error states that a test sets, and counts the polls. */
    @Implements(ActivityManager.class)
    public static class ErrorStateShadow extends ShadowActivityManager {
        static volatile List<ActivityManager.ProcessErrorStateInfo> errors;
        static final AtomicInteger polls = new AtomicInteger();

        @Implementation
        protected List<ActivityManager.ProcessErrorStateInfo> getProcessesInErrorState() {
            List<ActivityManager.ProcessErrorStateInfo> listed = errors;
            polls.incrementAndGet();
            return listed;
        }
    }

    @Rule
    public final RecordingServer server = new RecordingServer();
    private final Context context = RuntimeEnvironment.getApplication();
    private final ReportDB<ANRInfo> db = new ReportDB<>(context, "ANRDB");

    private static void setNotResponding(String shortMsg) {
        ActivityManager.ProcessErrorStateInfo errorState = new ActivityManager.ProcessErrorStateInfo();
        errorState.pid = Process.myPid();
        errorState.condition = ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING;
        errorState.shortMsg = shortMsg;
        errorState.longMsg = "long " + shortMsg;
        ErrorStateShadow.errors = Collections.singletonList(errorState);
    }

    /** Advances the clock until the detector has polled once more. */
    private static void pollOnce() throws Exception {
        int before = ErrorStateShadow.polls.get();
        waitFor(() -> {
            ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
            return ErrorStateShadow.polls.get() > before;
        });
    }

    @Test
    public void anrIsReportedUploadedAndDeleted_onceWhilePersisting_againAfterClearing() throws Exception {
        File userLog = new File(context.getFilesDir(), "user.log");
        Files.write(userLog.toPath(), "user log".getBytes());
        CrashReport.setUserLogFile(userLog.getPath());
        setNotResponding("first");
        CrashReport.init(context, server.url());

        String first = server.next();
        String second = server.next();
        String report = first.startsWith("/reportANR") ? first : second;
        String upload = first.startsWith("/uploadANR") ? first : second;
        String crashId = field(upload, "crashId");
        assertEquals(crashId, field(report, "crashId"));
        assertTrue(field(report, "nyyData").contains("\"type\":\"ANR_CRASH\",\"time\""));
        assertTrue(field(report, "nyyData").contains("\"msg\":\"first\""));
        assertFalse(report.contains("filename="));
        assertTrue(upload.contains("filename=\"" + crashId + ".log\"") && upload.contains("long first"));
        assertTrue(upload.contains("filename=\"user.log\"") && upload.contains("user log"));
        waitFor(() -> db.getAll().isEmpty());
        assertFalse(new File(ReportUtils.getDumpDirectory() + crashId + ".log").exists());

        pollOnce();
        pollOnce();
        assertNull("the same ANR was reported again", server.requests.poll(300, TimeUnit.MILLISECONDS));
        ErrorStateShadow.errors = null;
        pollOnce();
        setNotResponding("second");
        pollOnce();
        assertTrue((server.next() + server.next()).contains("long second"));
    }

    @Test
    public void storedAnrIsRetriedAtEachStart_andKeptUnless2xx() throws Exception {
        setNotResponding("stored");
        CrashReport.init(context, RecordingServer.UNREACHABLE_URL);
        waitFor(() -> logged("ANRReport", "] failed [status code = 0"));
        String crashId = db.getAll().get(0).crashId;
        ErrorStateShadow.errors = null;

        server.status = 500;
        CrashReport.init(context, server.url());
        assertTrue(server.next().startsWith("/uploadANR\n"));
        waitFor(() -> logged("ANRReport", "status code = 500"));
        assertEquals(crashId, db.getAll().get(0).crashId);

        server.status = 200;
        CrashReport.init(context, server.url());
        assertEquals(crashId, field(server.next(), "crashId"));
        waitFor(() -> db.getAll().isEmpty());
    }

    @Test
    public void clearFilesSparesTracesTxt() throws Exception {
        File traces = new File(context.getFilesDir(), "traces.txt");
        File log = new File(context.getFilesDir(), "error.log");
        traces.createNewFile();
        log.createNewFile();
        ANRInfo info = new ANRInfo();
        info.fileList = new ArrayList<>(Arrays.asList(traces.getPath(), log.getPath()));
        info.clearFiles();
        assertTrue(traces.exists() && !log.exists());
    }
}
