/*
 * STAND-IN, not part of the app: a plain stand-in of the maker's ad server (test source root stubs/ad, compiled
 * with the tests only). The ad server is a service that is not rebuilt: this is a small local HTTP server on
 * 127.0.0.1 that serves, at /advertise.xml, the descriptor a test hands it (the mode page reads it from the system
 * property "adUrl") and, at /picture.png, the picture bytes a test hands it. Anything else is 404.
 *
 * API: AdServer ad = AdServer.start(); ad.serve(xml, png); ad.url("/picture.png"); ad.descriptorRequests(); ad.close();
 */
package zalronia.venom.ad;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

public final class AdServer implements Closeable {

    private final HttpServer server;
    private volatile byte[] descriptor = new byte[0];
    private volatile byte[] picture = new byte[0];
    private final AtomicInteger descriptorRequests = new AtomicInteger();

    private AdServer(HttpServer server) {
        this.server = server;
    }

    /** Starts on a free port of the loopback address. */
    public static AdServer start() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        AdServer ad = new AdServer(http);
        http.createContext("/", ad::handle);
        http.start();
        return ad;
    }

    /** From now on serves this descriptor (XML text) and picture (PNG bytes). */
    public AdServer serve(String descriptorXml, byte[] png) {
        descriptor = descriptorXml.getBytes(StandardCharsets.UTF_8);
        picture = png.clone();
        return this;
    }

    /** The address of a path on this server, e.g. url("/advertise.xml"). */
    public String url(String path) {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
    }

    /** How many times the descriptor was asked for. */
    public int descriptorRequests() {
        return descriptorRequests.get();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if ("/advertise.xml".equals(path)) {
            descriptorRequests.incrementAndGet();
        }
        byte[] body = "/advertise.xml".equals(path) ? descriptor : "/picture.png".equals(path) ? picture : null;
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".xml") ? "text/xml" : "image/png");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
