/*
 * Stand-in for the app's trial server at iap.example, which can't be had here. It serves
 * /api/android/check_trial/ on a loopback port and always refuses: 401 with a Basic challenge
 * while a request has no Authorization, 403 once it has. The JVM's http.proxyHost and
 * http.proxyPort, which OkHttp follows, point the code at it.
 */
package example.iap;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TrialServer {
    private final HttpServer server;
    /** the paths asked for, in order */
    public final List<String> paths = new CopyOnWriteArrayList<String>();

    public TrialServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/android/check_trial/", exchange -> {
            paths.add(exchange.getRequestURI().getPath());
            boolean authorized = exchange.getRequestHeaders().containsKey("Authorization");
            if (!authorized) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"trial\"");
            }
            exchange.sendResponseHeaders(authorized ? 403 : 401, -1);
            exchange.close();
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
