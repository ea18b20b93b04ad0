// Stand-in for the app's content server: a small HTTP server (JDK com.sun.net.httpserver) that
// serves the app's cms.API calls from data.json and keeps what the app sends in memory.
package cmsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class CmsServer implements HttpHandler {

    private static HttpServer s_server;
    private static ExecutorService s_executor;

    private final Content m_content;

    private CmsServer(Content content) {
        m_content = content;
    }

    public static void main(String[] args) throws Exception {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Content server stand-in on http://localhost:" + port + "/");
    }

    /** Starts the server on port (0 = any free port) and returns the bound port. */
    public static synchronized int start(int port) throws IOException {
        stop();
        InputStream in = CmsServer.class.getResourceAsStream("data.json");
        if (in == null) {
            throw new IOException("cmsserver/data.json is not on the class path");
        }
        Content content;
        try {
            content = new Content(new String(readAll(in), "UTF-8"));
        } catch (org.json.JSONException e) {
            throw new IOException("cmsserver/data.json: " + e.getMessage());
        } finally {
            in.close();
        }
        s_server = HttpServer.create(new InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), port), 0);
        s_server.createContext("/", new CmsServer(content));
        s_executor = Executors.newCachedThreadPool();
        s_server.setExecutor(s_executor);
        s_server.start();
        return s_server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (s_server != null) {
            s_server.stop(0);
            s_executor.shutdownNow();
            s_server = null;
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = new HashMap<String, String>();
            parseForm(exchange.getRequestURI().getRawQuery(), params);
            if ("POST".equals(exchange.getRequestMethod())) {
                parseForm(new String(readAll(exchange.getRequestBody()), "UTF-8"), params);
            }
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
            Content.Answer answer = m_content.handle(path.substring(1), params, base);
            if (answer == null) {
                send(exchange, 404, "text/plain", ("Not found: " + path).getBytes("UTF-8"));
            } else if (answer.image != null) {
                send(exchange, 200, "image/png", answer.image.length > 0 ? answer.image : png(answer.width, answer.height, answer.seed));
            } else {
                send(exchange, 200, answer.type, answer.text.getBytes("UTF-8"));
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
        }
    }

    /** A solid PNG whose colour comes from seed. */
    static byte[] png(int width, int height, String seed) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((seed.hashCode() & 0xFFFF) / 65536f, 0.5f, 0.8f);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static void parseForm(String form, Map<String, String> params) throws IOException {
        if (form == null || form.length() == 0) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
