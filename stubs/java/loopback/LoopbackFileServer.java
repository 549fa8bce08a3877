// Stand-in for the download server an in-app APK comes from: a small HTTP file server (the JDK's
// com.sun.net.httpserver) on 127.0.0.1 that the example and the tests start. Each file is served
// either with "Accept-Ranges: bytes" and 206 answers to "Range: bytes=a-b" (inclusive end), or
// whole with 200 and no range support; an unknown path answers 404. A delay between the 4 KB
// pieces of a body slows a download down enough to pause or cancel it.
package loopback;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LoopbackFileServer {
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, Boolean> rangeFiles = new ConcurrentHashMap<>();
    private final List<String> ranges = new ArrayList<>();
    private final int pieceDelayMs;
    private HttpServer server;
    private ExecutorService executor;

    public LoopbackFileServer(int pieceDelayMs) {
        this.pieceDelayMs = pieceDelayMs;
    }

    public void put(String path, byte[] data, boolean acceptRanges) {
        files.put(path, data);
        rangeFiles.put(path, acceptRanges);
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "LoopbackFileServer");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * The Range header of each GET so far, in order ("" for a request without one).
     */
    public synchronized List<String> ranges() {
        return new ArrayList<>(ranges);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String range = exchange.getRequestHeaders().getFirst("Range");
            synchronized (this) {
                ranges.add(range == null ? "" : range);
            }
            byte[] data = files.get(path);
            if (data == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            int from = 0;
            int to = data.length - 1;
            int code = 200;
            if (rangeFiles.get(path)) {
                exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
                if (range != null && range.startsWith("bytes=")) {
                    String[] ends = range.substring(6).split("-", 2);
                    from = Integer.parseInt(ends[0].trim());
                    if (ends.length > 1 && !ends[1].trim().isEmpty()) {
                        to = Math.min(Integer.parseInt(ends[1].trim()), data.length - 1);
                    }
                    if (from > to) {
                        exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                        exchange.sendResponseHeaders(416, -1);
                        return;
                    }
                    code = 206;
                    exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
                }
            }
            exchange.sendResponseHeaders(code, to - from + 1);
            OutputStream out = exchange.getResponseBody();
            for (int pos = from; pos <= to; pos += 4096) {
                out.write(data, pos, Math.min(4096, to - pos + 1));
                out.flush();
                if (pieceDelayMs > 0) {
                    Thread.sleep(pieceDelayMs);
                }
            }
        } catch (IOException | InterruptedException e) {
            // the client went away, or the server stops
        } finally {
            exchange.close();
        }
    }
}
