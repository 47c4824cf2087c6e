package com.yy.sdk.crashreport.feedback;

import static com.yy.sdk.crashreport.RecordingServer.field;
import static com.yy.sdk.crashreport.RecordingServer.logged;
import static com.yy.sdk.crashreport.RecordingServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.yy.sdk.crashreport.CrashReport;
import com.yy.sdk.crashreport.RecordingServer;
import com.yy.sdk.crashreport.ReportUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class FeedbackReportTest {
    public static class ShotActivity extends Activity {
    }

    @Rule
    public final RecordingServer server = new RecordingServer();
    private final Context context = RuntimeEnvironment.getApplication();
    private File userLog;

    @Before
    public void setUp() throws Exception {
        userLog = write("user.log", "user log");
        CrashReport.init(context, server.url());
    }

    private File write(String name, String text) throws Exception {
        File file = new File(context.getFilesDir(), name);
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    @Test
    public void textFeedbackCarriesHistoryAndUserLogs_andKeepsFiles() throws Exception {
        File listed = write("listed.log", "listed log");
        CrashReport.setUserLogFile(userLog.getPath());
        CrashReport.setUserLogList(Collections.singletonList(listed.getPath()));
        Robolectric.buildActivity(ShotActivity.class).setup();

        FeedbackReport.submitFeedback("plain");
        String request = server.next();
        assertTrue(request.startsWith("/submitFeedback"));
        String nyyData = field(request, "nyyData");
        assertTrue(nyyData.contains("\"type\":\"FEEDBACK\"") && nyyData.contains("\"msg\":\"plain\"") && nyyData.contains("\"fbType\":0"));
        assertTrue(field(request, "history").contains(ShotActivity.class.getName() + " onResume"));
        assertTrue(request.contains("user log") && request.contains("listed log"));

        FeedbackReport.submitFeedback(3, "typed");
        assertTrue(field(server.next(), "nyyData").contains("\"fbType\":3"));
        waitFor(() -> logged("FeedbackReport", "report success [status code = 201"));
        assertTrue(userLog.exists() && listed.exists());
    }

    @Test
    public void screenshotFeedbackSendsJpegAndUserLog_thenDeletesThem() throws Exception {
        CrashReport.setUserLogFile(userLog.getPath());
        Activity activity = Robolectric.buildActivity(ShotActivity.class).setup().get();

        FeedbackReport.submitFeedbackWithScreenshot("shot", activity);
        String request = server.next();
        String crashId = field(request, "crashId");
        File screenshot = new File(ReportUtils.getDumpDirectory() + crashId + ".jpg");
        assertTrue(request.contains("filename=\"" + crashId + ".jpg\"\r\nContent-Type: application/octet-stream\r\n\r\n\u00ff\u00d8\u00ff"));
        assertTrue(request.contains("user log"));
        waitFor(() -> !screenshot.exists() && !userLog.exists());

        FeedbackReport.submitFeedbackWithScreenshot(4, "shot", activity);
        assertTrue(field(server.next(), "nyyData").contains("\"fbType\":4"));

        FeedbackReport.submitFeedbackWithScreenshot("not laid out", Robolectric.buildActivity(ShotActivity.class).create().get());
        assertFalse(server.next().contains(".jpg\""));
    }

    @Test
    public void imageFeedbackDropsNullAndMissingPaths_andDeletesImagesOnAnyResult() throws Exception {
        File image = write("a.png", "image a");
        FeedbackReport.submitFeedbackWithImages("images", image.getPath(), null, context.getFilesDir() + "/missing.png");
        String request = server.next();
        assertEquals(request.indexOf("filename="), request.lastIndexOf("filename="));
        assertTrue(request.contains("filename=\"a.png\"") && request.contains("image a"));
        waitFor(() -> !image.exists());

        File offline = write("b.png", "image b");
        CrashReport.init(context, RecordingServer.UNREACHABLE_URL);
        FeedbackReport.submitFeedbackWithImages(5, "offline", offline.getPath());
        waitFor(() -> logged("FeedbackReport", "report failed [status code = 0"));
        waitFor(() -> !offline.exists());
    }
}
