// Stand-in for the app's photo-share server (accounts, uploads, short links), which can't be had.
// It answers what com.application.common.PhotoShareClient asks, on the JDK's own HTTP server.
// Start: java -cp <classes> server.ShareServer [port (8080)] [data folder (a temp folder)]
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public class ShareServer implements HttpHandler {
    static final int MAX_UPLOAD = 4194304;

    private final File dir;
    /** e-mail -> password, and guid -> "owner\tshort code\ttitle"; both saved in the data folder. */
    private final Properties accounts = new Properties();
    private final Properties photos = new Properties();
    private final Map<String, String> sessions = new HashMap<String, String>();
    private final LinkedList<String> latest = new LinkedList<String>();

    public ShareServer(File dir) throws IOException {
        this.dir = dir;
        dir.mkdirs();
        load(accounts, "accounts.properties");
        load(photos, "photos.properties");
        latest.addAll(photos.stringPropertyNames());
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File dir = args.length > 1 ? new File(args[1]) : Files.createTempDirectory("shareserver").toFile();
        HttpServer server = start(port, dir);
        System.out.println("Share server on http://localhost:" + server.getAddress().getPort() + ", data in " + dir);
    }

    /** Starts the server on the loopback address; port 0 takes a free one. */
    public static HttpServer start(int port, File dir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", new ShareServer(dir));
        server.start();
        return server;
    }

    public synchronized void handle(HttpExchange ex) throws IOException {
        try {
            route(ex, ex.getRequestMethod(), ex.getRequestURI().getPath());
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(ex, 500, "error");
        }
    }

    private void route(HttpExchange ex, String method, String path) throws IOException {
        String base = "http://" + ex.getRequestHeaders().getFirst("Host");
        String[] parts = path.substring(1).split("/");
        String user = sessions.get(ex.getRequestHeaders().getFirst("X-Session"));
        if (method.equals("POST") && parts[0].equals("account") && parts.length == 2) {
            Map<String, String> form = form(new String(read(ex.getRequestBody()), "UTF-8"));
            account(ex, parts[1], form.get("email"), form.get("password"));
        } else if (method.equals("GET") && path.equals("/latest")) {
            reply(ex, 200, base + "/latest.html");
        } else if (method.equals("GET") && path.equals("/latest.html")) {
            StringBuilder page = new StringBuilder("<html><body><h1>Latest</h1>");
            for (String guid : latest) page.append("<p><a href=\"/danz/").append(guid).append(".html\">")
                    .append(html(field(guid, 2))).append("</a></p>");
            page(ex, page.append("</body></html>").toString());
        } else if (parts[0].equals("photo") && parts.length >= 2) {
            photo(ex, method, parts[1], parts.length > 2 ? parts[2] : "", user, base);
        } else if (method.equals("GET") && parts[0].equals("s") && parts.length == 2) {
            for (String guid : photos.stringPropertyNames()) {
                if (field(guid, 1).equals(parts[1])) {
                    ex.getResponseHeaders().set("Location", base + "/danz/" + guid + ".html");
                    reply(ex, 302, "");
                    return;
                }
            }
            reply(ex, 404, "not found");
        } else if (method.equals("GET") && parts[0].equals("danz") && parts.length == 2) {
            String name = parts[1];
            String guid = name.substring(0, Math.max(0, name.lastIndexOf('.')));
            if (!photos.containsKey(guid)) {
                reply(ex, 404, "not found");
            } else if (name.endsWith(".html")) {
                page(ex, "<html><body><h1>" + html(field(guid, 2)) + "</h1><img src=\"" + guid + ".gif\">"
                        + (new File(dir, guid + ".wav").exists() ? "<audio controls src=\"" + guid + ".wav\"></audio>" : "")
                        + "</body></html>");
            } else if (new File(dir, name).isFile()) {
                ex.getResponseHeaders().set("Content-Type", name.endsWith(".gif") ? "image/gif" : "audio/wav");
                send(ex, 200, Files.readAllBytes(new File(dir, name).toPath()));
            } else {
                reply(ex, 404, "not found");
            }
        } else {
            reply(ex, 404, "not found");
        }
    }

    private void account(HttpExchange ex, String action, String email, String password) throws IOException {
        if (email == null) email = "";
        if (action.equals("recover")) {
            if (!accounts.containsKey(email)) {
                reply(ex, 404, "email");
            } else {
                // no mail goes out from the stand-in: the request is only logged
                System.out.println("Password recovery mail for " + email);
                reply(ex, 200, "sent");
            }
        } else if (action.equals("register")) {
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                reply(ex, 400, "email");
            } else if (accounts.containsKey(email)) {
                reply(ex, 409, "taken");
            } else if (password == null || password.length() < 6) {
                reply(ex, 400, "password");
            } else {
                accounts.setProperty(email, password);
                save(accounts, "accounts.properties");
                reply(ex, 200, session(email));
            }
        } else if (action.equals("login")) {
            if (!accounts.containsKey(email)) {
                reply(ex, 404, "email");
            } else if (!accounts.getProperty(email).equals(password)) {
                reply(ex, 403, "password");
            } else {
                reply(ex, 200, session(email));
            }
        } else {
            reply(ex, 404, "not found");
        }
    }

    private void photo(HttpExchange ex, String method, String guid, String part, String user, String base)
            throws IOException {
        boolean known = photos.containsKey(guid);
        if (method.equals("GET")) {
            if (known) reply(ex, 200, base + "/s/" + field(guid, 1) + "\n" + field(guid, 2));
            else reply(ex, 404, "not found");
            return;
        }
        if (method.equals("DELETE") && !known || part.equals("sound") && !known) {
            reply(ex, 404, "not found");
        } else if (user == null) {
            reply(ex, 401, "login");
        } else if (known && !field(guid, 0).equals(user)) {
            reply(ex, 403, "owner");
        } else if (method.equals("DELETE")) {
            photos.remove(guid);
            latest.remove(guid);
            new File(dir, guid + ".gif").delete();
            new File(dir, guid + ".wav").delete();
            save(photos, "photos.properties");
            reply(ex, 200, "deleted");
        } else if (method.equals("PUT")) {
            byte[] data = read(ex.getRequestBody());
            if (data.length > MAX_UPLOAD) {
                reply(ex, 413, "too large");
                return;
            }
            write(new File(dir, guid + (part.equals("sound") ? ".wav" : ".gif")), data);
            if (!part.equals("sound")) {
                String query = ex.getRequestURI().getRawQuery();
                String title = form(query == null ? "" : query).get("title");
                String code = Integer.toString(guid.hashCode() & 0x7fffffff, 36);
                photos.setProperty(guid, user + "\t" + code + "\t" + (title == null ? "" : title));
                save(photos, "photos.properties");
                latest.remove(guid);
                latest.addFirst(guid);
            }
            reply(ex, 200, base + "/s/" + field(guid, 1) + "\n" + field(guid, 2));
        } else {
            reply(ex, 404, "not found");
        }
    }

    private String field(String guid, int i) {
        String[] f = photos.getProperty(guid, "").split("\t", 3);
        return i < f.length ? f[i] : "";
    }

    private String session(String email) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, email);
        return token;
    }

    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private void load(Properties p, String name) throws IOException {
        File f = new File(dir, name);
        if (f.exists()) {
            InputStream in = new FileInputStream(f);
            p.load(in);
            in.close();
        }
    }

    private void save(Properties p, String name) throws IOException {
        OutputStream out = new FileOutputStream(new File(dir, name));
        p.store(out, null);
        out.close();
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int n;
        while ((n = in.read(b)) > 0) buf.write(b, 0, n);
        return buf.toByteArray();
    }

    private static void write(File f, byte[] data) throws IOException {
        OutputStream out = new FileOutputStream(f);
        out.write(data);
        out.close();
    }

    private static void page(HttpExchange ex, String html) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        send(ex, 200, html.getBytes("UTF-8"));
    }

    private static void reply(HttpExchange ex, int code, String text) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        send(ex, code, text.getBytes("UTF-8"));
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
        ex.close();
    }
}
