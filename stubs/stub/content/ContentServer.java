// Stand-in for the post downloader's content server (http://content.example): a small HTTP server on
// loopback that serves a data folder it is given. <folder>/posts.json is a JSON array of posts, each
// with a numeric "id"; <folder>/postdata_img/ holds the banners, named <id>_banner.png.
// GET /api/index.php?mode=GetPostScroung&user_id=U[&id=I] answers {"user_id":U,"posts":[...]}, the
// posts whose id is greater than I (all without I) in the data's order, or an empty body when none
// is; GET /postdata_img/<name> answers the file, or 404. Bodies go with their length
// (Content-Length), which the downloader reads as the total. Each request is printed.
package stub.content;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentServer {
    private final File folder;
    private final HttpServer server;

    /** Starts serving folder on a free loopback port. */
    public ContentServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/index.php", this::posts);
        server.createContext("/postdata_img/", this::image);
        server.start();
    }

    /** The base URL that takes the place of http://content.example. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void posts(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        String user = query.get("user_id");
        if (!"GetPostScroung".equals(query.get("mode")) || user == null) {
            send(exchange, 400, new byte[0]);
            return;
        }
        try {
            long after = query.containsKey("id") ? Long.parseLong(query.get("id")) : Long.MIN_VALUE;
            JSONArray all = new JSONArray(new String(Files.readAllBytes(new File(folder, "posts.json").toPath()),
                    StandardCharsets.UTF_8));
            JSONArray newer = new JSONArray();
            for (int i = 0; i < all.length(); i++) {
                if (all.getJSONObject(i).getLong("id") > after)
                    newer.put(all.getJSONObject(i));
            }
            send(exchange, 200, newer.length() == 0 ? new byte[0]
                    : new JSONObject().put("user_id", user).put("posts", newer).toString().getBytes(StandardCharsets.UTF_8));
        } catch (NumberFormatException | JSONException e) {
            send(exchange, 400, new byte[0]);
        }
    }

    private void image(HttpExchange exchange) throws IOException {
        File file = new File(new File(folder, "postdata_img"), new File(exchange.getRequestURI().getPath()).getName());
        send(exchange, file.isFile() ? 200 : 404, file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0]);
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        System.out.println("content server: " + exchange.getRequestURI() + " -> " + status + ", " + body.length + " bytes");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
