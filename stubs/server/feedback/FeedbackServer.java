// Stand-in for the feedback server that the app's server_base_url points at (the maker's server, not to be
// had here). It keeps what the app sends in a folder: POST /file/upload stores the uploaded zip under
// <folder>/files (its form fields beside it, as <zip>.properties) and answers the zip's URL, GET /files/<name>
// returns a stored zip, POST /feedback stores the JSON record under <folder>/feedback. A request that lacks
// what it needs, or that cannot be stored, gets a code other than 200.
// Start on port 8080 with the JDK alone: java stubs/server/feedback/FeedbackServer.java <folder>
package feedback;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class FeedbackServer {
    private static final String NAME = "[\\w-][\\w.-]*";

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: java FeedbackServer.java <folder>");
            System.exit(2);
        }
        start(8080, new File(args[0]));
        System.out.println("Feedback server on http://127.0.0.1:8080/, keeping what it gets in " + args[0]);
    }

    /** Starts the server on 127.0.0.1:[port]; stop it with stop(0). */
    public static HttpServer start(int port, File folder) throws IOException {
        File files = new File(folder, "files");
        File records = new File(folder, "feedback");
        files.mkdirs();
        records.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/file/upload", ex -> answer(ex, () -> upload(ex, files)));
        server.createContext("/feedback", ex -> answer(ex, () -> feedback(ex, records)));
        server.createContext("/files/", ex -> download(ex, files));
        server.start();
        return server;
    }

    private interface Work {
        String reply() throws IOException;
    }

    /** Answers the JSON reply of [work]: {"code":200,...} when it stored what was sent. */
    private static void answer(HttpExchange ex, Work work) throws IOException {
        String reply;
        try {
            reply = "POST".equals(ex.getRequestMethod()) ? work.reply() : refusal(405, "POST only");
        } catch (IOException e) {
            System.err.println("feedback server: " + e);
            reply = refusal(500, "could not store it");
        }
        byte[] bytes = reply.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String refusal(int code, String msg) {
        return "{\"code\":" + code + ",\"msg\":\"" + msg + "\"}";
    }

    private static String upload(HttpExchange ex, File files) throws IOException {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (!type.startsWith("multipart/form-data") || !boundary.find()) return refusal(400, "not multipart/form-data");
        // split as ISO-8859-1 text, which keeps each byte as one char
        String body = new String(ex.getRequestBody().readAllBytes(), ISO_8859_1);
        Properties fields = new Properties();
        String fileName = null;
        byte[] file = null;
        for (String part : body.split(Pattern.quote("--" + boundary.group(1)))) {
            int headEnd = part.indexOf("\r\n\r\n");
            String head = part.substring(0, Math.max(0, headEnd));
            Matcher name = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(head);
            if (!name.find()) continue;
            byte[] content = part.substring(headEnd + 4, Math.max(headEnd + 4, part.length() - 2)).getBytes(ISO_8859_1);
            Matcher filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (name.group(1).equals("file") && filename.find()) {
                fileName = filename.group(1);
                file = content;
            } else {
                fields.setProperty(name.group(1), new String(content, UTF_8));
            }
        }
        if (file == null) return refusal(400, "no file part");
        String safe = fileName.replaceAll(".*[/\\\\]", "").replaceAll("[^\\w.-]", "_");
        File stored = fresh(files, safe.matches(NAME) ? safe : "_" + safe);
        Files.write(stored.toPath(), file);
        try (OutputStream out = Files.newOutputStream(new File(files, stored.getName() + ".properties").toPath())) {
            fields.store(out, "form fields of the upload of " + stored.getName());
        }
        String url = "http://" + ex.getLocalAddress().getHostString() + ":" + ex.getLocalAddress().getPort()
                + "/files/" + stored.getName();
        return "{\"code\":200,\"msg\":\"stored\",\"data\":{\"fileUrl\":\"" + url + "\"}}";
    }

    private static String feedback(HttpExchange ex, File records) throws IOException {
        String text = new String(ex.getRequestBody().readAllBytes(), UTF_8);
        Object body;
        try {
            body = ((Map<?, ?>) new Json(text).value()).get("body");
        } catch (RuntimeException e) {
            return refusal(400, "not a JSON object");
        }
        Object msg = body instanceof Map ? ((Map<?, ?>) body).get("errorMsg") : null;
        if (!(msg instanceof String) || ((String) msg).isEmpty()) return refusal(400, "no body or no errorMsg");
        File record = fresh(records, "feedback-" + System.currentTimeMillis() + ".json");
        Files.write(record.toPath(), text.getBytes(UTF_8));
        return "{\"code\":200,\"msg\":\"stored as " + record.getName() + "\"}";
    }

    private static void download(HttpExchange ex, File files) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/files/".length());
        File file = new File(files, name);
        if (!"GET".equals(ex.getRequestMethod()) || !name.matches(NAME) || !file.isFile()) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        ex.getResponseHeaders().set("Content-Type", name.endsWith(".zip") ? "application/zip" : "text/plain");
        ex.sendResponseHeaders(200, file.length());
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    /** [name] in [dir], or with a number put in front when that file is already there. */
    private static File fresh(File dir, String name) {
        File f = new File(dir, name);
        for (int i = 1; f.exists(); i++) f = new File(dir, i + "-" + name);
        return f;
    }

    /** Reads one JSON value: objects as Maps, arrays as Lists, strings as Strings, other values as their text. */
    private static final class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            char c = next();
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                for (char ch; (ch = s.charAt(i++)) != '"'; b.append(ch)) {
                    if (ch != '\\') continue;
                    ch = s.charAt(i++);
                    if (ch == 'u') {
                        ch = (char) Integer.parseInt(s.substring(i, i + 4), 16);
                        i += 4;
                    } else if ("bfnrt".indexOf(ch) >= 0) {
                        ch = "\b\f\n\r\t".charAt("bfnrt".indexOf(ch));
                    }
                }
                return b.toString();
            }
            if (c != '{' && c != '[') {
                int start = i - 1;
                while (i < s.length() && ",:]} \t\r\n".indexOf(s.charAt(i)) < 0) i++;
                return s.substring(start, i);
            }
            Map<String, Object> map = new HashMap<>();
            List<Object> list = new ArrayList<>();
            char end = c == '{' ? '}' : ']';
            if (next() != end) {
                i--;
                do {
                    if (c == '[') {
                        list.add(value());
                    } else {
                        String key = (String) value();
                        if (next() != ':') throw new IllegalArgumentException("':' expected at " + i);
                        map.put(key, value());
                    }
                } while (next() == ',');
                if (s.charAt(i - 1) != end) throw new IllegalArgumentException("'" + end + "' expected at " + i);
            }
            return c == '{' ? map : list;
        }

        private char next() {
            while (Character.isWhitespace(s.charAt(i))) i++;
            return s.charAt(i++);
        }
    }
}
