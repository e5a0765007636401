// Stand-in for the app's backend server, which is not available here: it serves the
// web-asset version check/download and the segmented upload API (segment, commit, flip)
// for local runs and tests. It listens on 127.0.0.1 only.
// Usage: java stubs/server/stub/StubServer.java <port> [assetsDir] [storeDir]
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class StubServer {
    /** Positions whose next /upload/segment part is dropped (answered ok, stored nowhere). */
    public final Set<Long> lose = ConcurrentHashMap.newKeySet();
    /** Cookie header ("" when absent) of every /upload/* request, in arrival order. */
    public final List<String> cookies = Collections.synchronizedList(new ArrayList<>());

    private final HttpServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final int port;
    private final File assetsDir;
    private final File storeDir;
    private final Map<String, List<long[]>> received = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong();

    private static final Pattern VERSION = Pattern.compile("\"version\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Pattern BOUNDARY = Pattern.compile("boundary=(\"([^\"]+)\"|[^;\\s]+)");
    private static final Pattern FIELD_NAME = Pattern.compile("(?i)content-disposition:[^\\r\\n]*?\\bname=\"([^\"]*)\"");

    private StubServer(int port, File assetsDir, File storeDir) throws IOException {
        this.assetsDir = assetsDir;
        this.storeDir = storeDir;
        storeDir.mkdirs();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.port = server.getAddress().getPort();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public static StubServer start(int port, File assetsDir, File storeDir) throws IOException {
        return new StubServer(port, assetsDir, storeDir);
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        File assets = new File(args.length > 1 ? args[1] : "stubs/server/assets");
        File store = new File(args.length > 2 ? args[2] : "target/stub-store");
        StubServer s = start(port, assets, store);
        System.out.println("StubServer listening on http://127.0.0.1:" + s.port
                + " (assets " + assets.getAbsolutePath() + ", store " + store.getAbsolutePath() + ")");
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/upload/")) {
                String c = ex.getRequestHeaders().getFirst("Cookie");
                cookies.add(c == null ? "" : c);
            }
            String key = ex.getRequestMethod() + " " + path;
            switch (key) {
                case "POST /assets/version": version(ex); break;
                case "GET /assets/html.zip": send(ex, 200, "application/zip", zipAssets()); break;
                case "POST /upload/segment": segment(ex); break;
                case "POST /upload/commit": json(ex, 200, finish(multipart(ex))); break;
                case "POST /upload/flip": flip(ex); break;
                default: json(ex, 404, "{\"ok\":false,\"msg\":\"not found: " + esc(key) + "\"}");
            }
        } catch (Throwable t) {
            json(ex, 500, "{\"ok\":false,\"msg\":\"" + esc(String.valueOf(t)) + "\"}");
        } finally {
            ex.close();
        }
    }

    private void version(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher m = VERSION.matcher(body);
        String client = m.find() ? m.group(1) : null;
        String current = new String(Files.readAllBytes(new File(assetsDir, "version.txt").toPath()),
                StandardCharsets.UTF_8).trim();
        json(ex, 200, "{\"ok\":true,\"data\":{\"update\":" + !current.equals(client)
                + ",\"url\":\"" + esc("http://127.0.0.1:" + port + "/assets/html.zip")
                + "\",\"version\":\"" + esc(current) + "\",\"force\":0}}");
    }

    private byte[] zipAssets() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            addToZip(zip, assetsDir, "");
        }
        return bytes.toByteArray();
    }

    private static void addToZip(ZipOutputStream zip, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) return;
        Arrays.sort(files);
        for (File f : files) {
            String name = prefix + f.getName();
            if (f.isDirectory()) {
                zip.putNextEntry(new ZipEntry(name + "/"));
                zip.closeEntry();
                addToZip(zip, f, name + "/");
            } else {
                zip.putNextEntry(new ZipEntry(name));
                try (FileInputStream in = new FileInputStream(f)) {
                    in.transferTo(zip);
                }
                zip.closeEntry();
            }
        }
    }

    private void segment(HttpExchange ex) throws IOException {
        Map<String, byte[]> f = multipart(ex);
        String sid = text(f, "sid");
        long pos = Long.parseLong(text(f, "pos"));
        byte[] data = f.get("file");
        if (data == null) throw new IOException("missing field: file");
        if (!lose.remove(pos)) {
            List<long[]> ranges = ranges(sid);
            synchronized (ranges) {
                write(sid, pos, data, 0, data.length);
                ranges.add(new long[]{pos, pos + data.length});
            }
        }
        json(ex, 200, "{\"ok\":true}");
    }

    private void flip(HttpExchange ex) throws IOException {
        Map<String, byte[]> f = multipart(ex);
        String sid = text(f, "sid");
        byte[] data = f.get("file");
        String[] p = text(f, "params").trim().split("\\s*,\\s*");
        if (data == null || p.length % 2 != 0) throw new IOException("bad flip request (file/params)");
        List<long[]> ranges = ranges(sid);
        synchronized (ranges) {
            int off = 0;
            for (int i = 0; i + 1 < p.length; i += 2) {
                long pos = Long.parseLong(p[i]);
                int len = Integer.parseInt(p[i + 1]);
                if (off + len > data.length) throw new IOException("flip file shorter than params say");
                write(sid, pos, data, off, len);
                ranges.add(new long[]{pos, pos + len});
                off += len;
            }
        }
        json(ex, 200, finish(f));
    }

    /** Commit logic shared by /upload/commit and /upload/flip; returns the JSON answer. */
    private String finish(Map<String, byte[]> f) throws IOException {
        String sid = text(f, "sid");
        long size = Long.parseLong(text(f, "size"));
        List<long[]> ranges = received.get(sid);
        if (ranges == null) return "{\"ok\":false,\"msg\":\"" + esc("no data received for sid " + sid) + "\"}";
        synchronized (ranges) {
            if (ranges.isEmpty()) return "{\"ok\":false,\"msg\":\"" + esc("no data received for sid " + sid) + "\"}";
            List<long[]> sorted = new ArrayList<>(ranges);
            sorted.sort((a, b) -> Long.compare(a[0], b[0]));
            StringBuilder gaps = new StringBuilder();
            long cursor = 0;
            for (long[] r : sorted) {
                if (r[0] > cursor && cursor < size) gap(gaps, cursor, Math.min(r[0], size));
                cursor = Math.max(cursor, r[1]);
            }
            if (cursor < size) gap(gaps, cursor, size);
            if (gaps.length() > 0) return "{\"ok\":true,\"data\":{\"empty_segs\":[" + gaps + "]}}";
            File out = new File(storeDir, new File(text(f, "name")).getName());
            try (RandomAccessFile in = new RandomAccessFile(part(sid), "r");
                 OutputStream os = Files.newOutputStream(out.toPath())) {
                byte[] buf = new byte[8192];
                long left = size;
                while (left > 0) {
                    int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                    if (n < 0) throw new IOException("part file shorter than size");
                    os.write(buf, 0, n);
                    left -= n;
                }
            }
            return "{\"ok\":true,\"data\":{\"id\":" + ids.incrementAndGet() + "}}";
        }
    }

    private static void gap(StringBuilder sb, long from, long to) {
        if (sb.length() > 0) sb.append(',');
        sb.append("{\"pos\":").append(from).append(",\"len\":").append(to - from).append('}');
    }

    private List<long[]> ranges(String sid) {
        return received.computeIfAbsent(sid, k -> new ArrayList<>());
    }

    private File part(String sid) {
        return new File(storeDir, new File(sid).getName() + ".part");
    }

    private void write(String sid, long pos, byte[] data, int off, int len) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(part(sid), "rw")) {
            raf.seek(pos);
            raf.write(data, off, len);
        }
    }

    /** Minimal binary-safe multipart/form-data parser: field name -> raw bytes. */
    private static Map<String, byte[]> multipart(HttpExchange ex) throws IOException {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Matcher bm = BOUNDARY.matcher(type);
        if (!bm.find()) throw new IOException("not multipart: " + type);
        String boundary = bm.group(2) != null ? bm.group(2) : bm.group(1);
        byte[] body = ex.getRequestBody().readAllBytes();
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> fields = new HashMap<>();
        int i = indexOf(body, delim, 0);
        while (i >= 0) {
            int s = i + delim.length;
            if (s + 1 < body.length && body[s] == '-' && body[s + 1] == '-') break;
            int he = indexOf(body, headEnd, s);
            if (he < 0) break;
            String headers = new String(body, s, he - s, StandardCharsets.UTF_8);
            int end = indexOf(body, next, he + 4);
            if (end < 0) break;
            Matcher nm = FIELD_NAME.matcher(headers);
            if (nm.find()) fields.put(nm.group(1), Arrays.copyOfRange(body, he + 4, end));
            i = end + 2;
        }
        return fields;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static String text(Map<String, byte[]> f, String name) throws IOException {
        byte[] v = f.get(name);
        if (v == null) throw new IOException("missing field: " + name);
        return new String(v, StandardCharsets.UTF_8);
    }

    private static void json(HttpExchange ex, int code, String json) throws IOException {
        send(ex, code, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data);
        }
    }

    private static String esc(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        return sb.toString();
    }
}
