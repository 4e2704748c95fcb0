/*
 * Stand-in for the app's API hosts (www.catalog.example, www.revista.example, www.content-service.example,
 * www.games.example), which can't be had here. A small HTTP server on 127.0.0.1 port 80; stubs/hosts points
 * those names at it. Categories and articles come from stubs/api/data.tsv, users from act=reg while it runs.
 * Start it by itself from the project's root with: java stubs/api/apistub/ApiServer.java
 */
package apistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves JSON for form posts chosen by their act field and generated PNG squares for category
 * image paths, holding all state in memory for the life of the process.
 */
public class ApiServer {

    public static final String DATA = "stubs/api/data.tsv";

    /**
     * Rows from the data file as split on tabs, with the kind tag still at index 0: a cat row
     * holds id, title and metadesc at 1 to 3.
     */
    private final List<String[]> categories = new ArrayList<>();
    /**
     * An art row holds id, category id, title, metadesc and introtext at 1 to 5.
     */
    private final List<String[]> articles = new ArrayList<>();
    // one entry a user: id, name, mail, password
    private final List<String[]> users = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("API stand-in listening on 127.0.0.1:80");
    }

    /**
     * Loads the data file before binding, so a missing file throws and no server starts; lines
     * whose first field is neither cat nor art are dropped.
     */
    public static HttpServer start() throws IOException {
        ApiServer api = new ApiServer();
        for (String line : Files.readAllLines(Paths.get(DATA), StandardCharsets.UTF_8)) {
            String[] f = line.split("\t");
            if (f[0].equals("cat")) {
                api.categories.add(f);
            } else if (f[0].equals("art")) {
                api.articles.add(f);
            }
        }
        // A backlog of 0 lets the system choose the queue length.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        // One context for every path, so all routing happens in handle.
        server.createContext("/", api::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        String type;
        // For "/api/img/cat/cat_7.png" the id passed on is "7"; this branch never reads the
        // request body.
        if (path.startsWith("/api/img/cat/cat_") && path.endsWith(".png")) {
            body = image(path.substring("/api/img/cat/cat_".length(), path.length() - 4));
            type = "image/png";
        } else {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String answer = answer(parse(form));
            if (answer == null) {
                // A length of -1 sends the 404 with no body, for any act this server does not
                // know, including a missing one.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            body = answer.getBytes(StandardCharsets.UTF_8);
            type = "application/json; charset=utf-8";
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Decodes an urlencoded body; pairs without '=' or with an empty key are skipped, so an empty
     * body gives an empty map, and a repeated key keeps its last value.
     */
    private static Map<String, String> parse(String form) {
        Map<String, String> values = new HashMap<>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private String answer(Map<String, String> form) {
        String act = form.getOrDefault("act", "");
        StringBuilder json = new StringBuilder("[");
        switch (act) {
            case "cat":
                for (String[] c : categories) {
                    // Builds the category list from the cat rows in file order.
                    append(json, "id", c[1], "title", c[2], "metadesc", c[3]);
                }
                break;
            case "list":
                // A start that is not a number makes parseInt throw.
                int start = Integer.parseInt(form.getOrDefault("start", "0"));
                int seen = 0;
                for (String[] a : articles) {
                    // Seen counts only articles of the asked category, so with start 20 the 21st
                    // to 40th matches are sent: the 21st passes with seen 20 before the increment
                    // and 21 after, the 41st fails because seen reaches 41; a missing catid
                    // matches nothing.
                    if (a[2].equals(form.get("catid")) && seen++ >= start && seen <= start + 20) {
                        append(json, "id", a[1], "title", a[3], "metadesc", a[4]);
                    }
                }
                break;
            case "art":
                for (String[] a : articles) {
                    if (a[1].equals(form.get("aid"))) {
                        append(json, "id", a[1], "title", a[3], "introtext", a[5]);
                    }
                }
                break;
            case "reg":
                register(json, decode(form.get("u")), decode(form.get("m")));
                break;
            case "lin":
                signIn(json, decode(form.get("e")), decode(form.get("p")));
                break;
            default:
                return null;
        }
        return json.append(']').toString();
    }

    /**
     * Refuses a name or mail already held by any user; otherwise makes an 8-character password
     * from a 32-character alphabet and returns it in the reply.
     */
    private synchronized void register(StringBuilder json, String name, String mail) {
        for (String[] u : users) {
            if (u[1].equals(name) || u[2].equals(mail)) {
                append(json, "succesMsg", "", "status", "FAIL", "errorMsg", "El usuario o el email ya existe",
                        "username", name, "pass", "");
                return;
            }
        }
        String alphabet = "abcdefghijkmnpqrstuvwxyz23456789";
        StringBuilder pass = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            pass.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        // Ids run 1, 2, 3 because users are only ever added.
        users.add(new String[]{String.valueOf(users.size() + 1), name, mail, pass.toString()});
        append(json, "succesMsg", "Usuario registrado", "status", "OK", "errorMsg", "",
                "username", name, "pass", pass.toString());
    }

    /**
     * Matches on mail and password together, so a wrong password and an unknown mail give the same
     * FAIL reply.
     */
    private synchronized void signIn(StringBuilder json, String mail, String pass) {
        for (String[] u : users) {
            if (u[2].equals(mail) && u[3].equals(pass)) {
                append(json, "id", u[0], "nombre", u[1], "status", "OK", "errorMsg", "");
                return;
            }
        }
        append(json, "id", "", "nombre", "", "status", "FAIL", "errorMsg", "Email o contraseña incorrectos");
    }

    // The app sends Base64 with a line break at the end
    private static String decode(String base64) {
        // The MIME decoder skips characters outside the Base64 alphabet, such as that trailing
        // line break; a missing field becomes an empty string.
        return base64 == null ? "" : new String(Base64.getMimeDecoder().decode(base64), StandardCharsets.UTF_8);
    }

    private static void append(StringBuilder json, String... keysAndValues) {
        // A length above 1 means an object already follows the opening bracket, so a comma is
        // needed.
        json.append(json.length() > 1 ? ",{" : "{");
        // Arguments come in key, value pairs.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            json.append(i > 0 ? "," : "").append(quote(keysAndValues[i])).append(':').append(quote(keysAndValues[i + 1]));
        }
        json.append('}');
    }

    private static String quote(String s) {
        StringBuilder q = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') {
                q.append('\\').append(ch);
            } else if (ch < 0x20) {
                q.append(String.format("\\u%04x", (int) ch));
            } else {
                q.append(ch);
            }
        }
        return q.append('"').toString();
    }

    // A plain square, one colour per category id
    private static byte[] image(String id) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        // Hue is hashCode times 0.37 modulo 1, which can be negative; HSBtoRGB uses only the
        // fractional part of the hue, so any id gives a colour, and the same id always the same
        // one.
        int rgb = Color.HSBtoRGB((id.hashCode() * 0.37f) % 1f, 0.6f, 0.85f);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
