// Stand-in for the LadyCycle report server (https://api.example/production/lc/...), which can't be had.
// It takes the app's multipart uploads (WebRequestClient.uploadSurveyCsv, submitProfile) and JSON posts
// (postJson, e.g. PurchaseEmailTask), keeps each request in memory and, when given a folder, writes it
// there (NNN-<endpoint>/fields.txt, the uploaded files, body.json), and answers "OK <number>" as text.
// JDK only (com.sun.net.httpserver). Standalone: java stubs/server/ReportServer.java [port] [dir] [host]
// (defaults 8089, ./report-server-data, 127.0.0.1); point the app at it with the preference
// "reportserver" = http://<host>:<port>/production/lc/ . From tests: new ReportServer(0, dir).start(),
// getBaseUrl(), awaitRequests(n, ms), getReceived(), stop().
package ch.belvanor.ladycycle.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class ReportServer {

    /** One request as received. */
    public static class Received {
        public String method;
        /** The request path, e.g. /production/lc/cyclereport */
        public String path;
        public String contentType;
        /** Text parts of a multipart form, by name. */
        public final Map<String, String> fields = new LinkedHashMap<>();
        /** File parts of a multipart form: part name -> file name and content. */
        public final Map<String, String> fileNames = new LinkedHashMap<>();
        public final Map<String, byte[]> files = new LinkedHashMap<>();
        /** The body as text when it is not multipart (JSON posts). */
        public String body;
        /** Where it was written, or null. */
        public File folder;

        /** The last path segment, e.g. cyclereport, modern_cyclesheet, purchase. */
        public String endpoint() {
            return path.substring(path.lastIndexOf('/') + 1);
        }

        public String fileText(String partName) {
            byte[] content = files.get(partName);
            return content == null ? null : new String(content, StandardCharsets.UTF_8);
        }
    }

    private final int requestedPort;
    private final File dir;
    private final String host;
    private final List<Received> received = new ArrayList<>();
    private final AtomicInteger counter = new AtomicInteger();
    private HttpServer server;

    /** port 0 picks a free port; dir null keeps requests in memory only. Binds to 127.0.0.1. */
    public ReportServer(int port, File dir) {
        this(port, dir, "127.0.0.1");
    }

    public ReportServer(int port, File dir, String host) {
        this.requestedPort = port;
        this.dir = dir;
        this.host = host;
    }

    public ReportServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(host, requestedPort), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The value for the app's "reportserver" preference. */
    public String getBaseUrl() {
        return "http://" + host + ":" + getPort() + "/production/lc/";
    }

    public synchronized List<Received> getReceived() {
        return new ArrayList<>(received);
    }

    public synchronized void clear() {
        received.clear();
    }

    /** Waits until at least count requests arrived; returns whether they did. */
    public synchronized boolean awaitRequests(int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (received.size() < count) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            wait(left);
        }
        return true;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Received r = new Received();
        r.method = exchange.getRequestMethod();
        r.path = exchange.getRequestURI().getPath();
        r.contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = exchange.getRequestBody().readAllBytes();
        int status = 200;
        String answer;
        try {
            if (r.contentType != null && r.contentType.startsWith("multipart/")) {
                parseMultipart(r, body, boundary(r.contentType));
            } else {
                r.body = new String(body, StandardCharsets.UTF_8);
            }
            int number = counter.incrementAndGet();
            save(r, number);
            synchronized (this) {
                received.add(r);
                notifyAll();
            }
            answer = "OK " + number;
            System.out.println("ReportServer: " + r.method + " " + r.path + " -> " + answer + " fields " + r.fields.keySet()
                    + " files " + r.fileNames.values() + (r.body != null ? " body " + r.body.length() + " chars" : ""));
        } catch (RuntimeException e) {
            status = 400;
            answer = "ERROR " + e.getMessage();
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static String boundary(String contentType) {
        for (String param : contentType.split(";")) {
            param = param.trim();
            if (param.startsWith("boundary=")) {
                return param.substring(9).replace("\"", "");
            }
        }
        throw new IllegalArgumentException("multipart without boundary");
    }

    /** Splits a multipart/form-data body into its parts (text fields and files). */
    private static void parseMultipart(Received r, byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break; // closing delimiter
            }
            start += 2; // CRLF after the delimiter
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                throw new IllegalArgumentException("unterminated multipart body");
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            int contentEnd = next - 2; // CRLF before the next delimiter
            byte[] content = java.util.Arrays.copyOfRange(body, headerEnd + 4, contentEnd);
            String name = null;
            String fileName = null;
            for (String header : headers.split("\r\n")) {
                if (header.toLowerCase().startsWith("content-disposition:")) {
                    name = param(header, "name");
                    fileName = param(header, "filename");
                }
            }
            if (fileName != null) {
                r.fileNames.put(name, fileName);
                r.files.put(name, content);
            } else if (name != null) {
                r.fields.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String param(String header, String key) {
        for (String part : header.split(";")) {
            part = part.trim();
            if (part.startsWith(key + "=")) {
                return part.substring(key.length() + 1).replace("\"", "");
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private void save(Received r, int number) throws IOException {
        if (dir == null) {
            return;
        }
        File folder = new File(dir, String.format("%03d-%s", number, r.endpoint().replaceAll("[^A-Za-z0-9_.-]", "_")));
        folder.mkdirs();
        StringBuilder fields = new StringBuilder(r.method + " " + r.path + "\n");
        for (Map.Entry<String, String> field : r.fields.entrySet()) {
            fields.append(field.getKey()).append('=').append(field.getValue()).append('\n');
        }
        for (Map.Entry<String, String> file : r.fileNames.entrySet()) {
            String safeName = file.getValue().replaceAll("[^A-Za-z0-9_.-]", "_");
            fields.append(file.getKey()).append(" (file)=").append(safeName).append('\n');
            Files.write(new File(folder, safeName).toPath(), r.files.get(file.getKey()));
        }
        Files.write(new File(folder, "fields.txt").toPath(), fields.toString().getBytes(StandardCharsets.UTF_8));
        if (r.body != null) {
            Files.write(new File(folder, "body.json").toPath(), r.body.getBytes(StandardCharsets.UTF_8));
        }
        r.folder = folder;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        File dir = new File(args.length > 1 ? args[1] : "report-server-data");
        String host = args.length > 2 ? args[2] : "127.0.0.1";
        ReportServer server = new ReportServer(port, dir, host).start();
        System.out.println("ReportServer listening; set the app's preference \"reportserver\" to " + server.getBaseUrl()
                + " ; requests are saved under " + dir.getAbsolutePath());
    }
}
