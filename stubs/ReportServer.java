/*
 * Stand-in for the crash-report server, which can't be had here. A small working replacement:
 * for each multipart/form-data POST it stores the text fields in <folder>/<crashId>/<path>.txt and
 * each attached file under <folder>/<crashId>/, then answers 201 with how many files it stored, or
 * 400 when crashId is missing. Listens on loopback only.
 *
 * Run: java stubs/ReportServer.java <port> <folder>
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

public class ReportServer {
    public static void main(String[] args) throws IOException {
        File folder = new File(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> handle(exchange, folder));
        server.start();
        System.out.println("report server on http://127.0.0.1:" + server.getAddress().getPort() + ", storing in " + folder);
    }

    private static void handle(HttpExchange exchange, File folder) throws IOException {
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        // ISO-8859-1 maps each byte to one char, so files keep their bytes.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new LinkedHashMap<>();
        Map<String, String> files = new LinkedHashMap<>();
        for (String part : body.split(boundary)) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0 || !part.endsWith("\r\n")) {
                continue;
            }
            String headers = part.substring(0, split);
            String value = part.substring(split + 4, part.length() - 2);
            String name = attribute(headers, "name");
            String filename = attribute(headers, "filename");
            if (filename != null) {
                files.put(new File(filename).getName(), value);
            } else if (name != null) {
                fields.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        String crashId = fields.get("crashId");
        if (crashId == null || crashId.isEmpty()) {
            answer(exchange, 400, "crashId is missing");
            return;
        }
        File reportFolder = new File(folder, new File(crashId).getName());
        reportFolder.mkdirs();
        StringBuilder text = new StringBuilder();
        fields.forEach((name, value) -> text.append(name).append(": ").append(value).append('\n'));
        String path = exchange.getRequestURI().getPath().replaceAll("[^A-Za-z0-9]+", "_").replaceAll("^_", "");
        Files.write(new File(reportFolder, path + ".txt").toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        for (Map.Entry<String, String> file : files.entrySet()) {
            Files.write(new File(reportFolder, file.getKey()).toPath(), file.getValue().getBytes(StandardCharsets.ISO_8859_1));
        }
        System.out.println(exchange.getRequestURI().getPath() + " " + crashId + ": " + files.size() + " files");
        answer(exchange, 201, "stored " + files.size() + " files");
    }

    private static String attribute(String headers, String key) {
        String start = " " + key + "=\"";
        int from = headers.indexOf(start);
        return from < 0 ? null : headers.substring(from + start.length(), headers.indexOf('"', from + start.length()));
    }

    private static void answer(HttpExchange exchange, int status, String message) throws IOException {
        byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
