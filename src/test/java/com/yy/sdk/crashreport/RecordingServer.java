package com.yy.sdk.crashreport;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowLog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A report server on loopback for each test, which starts without user logs. Answers every POST
 * with status and keeps each request as its path, a new line, then its body.
 */
public class RecordingServer extends ExternalResource {
    public static final String UNREACHABLE_URL = "http://127.0.0.1:1";
    public final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    public volatile int status = 201;
    private HttpServer server;

    @Override
    protected void before() throws Exception {
        CrashReport.setUserLogFile("");
        CrashReport.setUserLogList(null);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath() + "\n"
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
    }

    @Override
    protected void after() {
        server.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String next() throws InterruptedException {
        String request = requests.poll(10, TimeUnit.SECONDS);
        assertNotNull("no request arrived", request);
        return request;
    }

    /** The value of a multipart text field in a recorded request. */
    public static String field(String request, String name) {
        String start = "name=\"" + name + "\"\r\n\r\n";
        int from = request.indexOf(start) + start.length();
        return request.substring(from, request.indexOf("\r\n", from));
    }

    public static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met in 10 s");
            }
        }
    }
}
