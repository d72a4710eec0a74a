package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the config page server and the map download server: the JDK's HTTP server on
 * loopback, serving the files of stubs/www and any page a caller puts in ("{server}" in a page
 * becomes this server's address), 404 for anything else. It points the KeyDecoder stand-in at its
 * config.html through the houseads.config.url property, and records the paths asked for.
 */
public class StandInServer {
    public final String address;
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> pages = new ConcurrentHashMap<>();
    private final HttpServer server;

    public StandInServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        address = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
        for (File file : new File("stubs/www").listFiles()) {
            byte[] bytes = Files.readAllBytes(file.toPath());
            pages.put("/" + file.getName(), file.getName().endsWith(".html") ? page(new String(bytes, StandardCharsets.UTF_8)) : bytes);
        }
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            byte[] body = pages.get(path);
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        System.setProperty("houseads.config.url", address + "/config.html");
    }

    public void put(String path, byte[] body) {
        pages.put(path, body);
    }

    public void putPage(String path, String text) {
        pages.put(path, page(text));
    }

    private byte[] page(String text) {
        return text.replace("{server}", address).getBytes(StandardCharsets.UTF_8);
    }

    public void stop() {
        server.stop(0);
    }
}
