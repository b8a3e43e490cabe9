/*
 * Replacement for the timing server the app posts to (the real one can't be had here). It serves
 * the app's script path over HTTPS on this machine's loopback and does the real work: it names the
 * host terminals post to (GET HOST), events come from stubs/events.tsv, activation binds an event
 * to the first terminal that activates it, results and start times are kept and listed (GET on the
 * script path; with ?tag= only that tag's), and an uploaded backup log is counted from its own lines. A form it has no answer
 * for gets an empty one. JDK only, so it also runs on its own:
 *     java stubs/host/town/lea/sports/jchip/host/TimingServer.java [port]
 * It reads its key from target/localhost.p12, which the build makes.
 */
package town.lea.sports.jchip.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TimingServer {
    public static final String scriptPath = "/etiming/etiming.php";

    static class Event {
        String schoolId, eventId, authCode, organizer, name, categories;
        String terminal;
    }

    final Map<String, Event> events = new HashMap<>();
    /** Results and start times as received, one line each. */
    final List<String> received = new ArrayList<>();
    HttpsServer server;
    /** The name and port terminals are told to post to. */
    String host;

    public TimingServer(String eventsFile) throws IOException {
        for (String line : Files.readAllLines(Paths.get(eventsFile), StandardCharsets.UTF_8)) {
            String[] f = line.split("\t");
            if (line.startsWith("#") || f.length < 6) {
                continue;
            }
            Event e = new Event();
            e.schoolId = f[0];
            e.eventId = f[1];
            e.authCode = f[2];
            e.organizer = f[3];
            e.name = f[4];
            e.categories = f[5];
            events.put(e.schoolId + "/" + e.eventId, e);
        }
    }

    /** Listens on the loopback port given (0 takes a free one); gives the port. */
    public int start(int port, String keyStore) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext(scriptPath, this::handle);
        // Any other path is not found; the body is read first, so a client still sending it
        // gets the 404 and not a reset connection.
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        host = "localhost:" + server.getAddress().getPort();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    void handle(HttpExchange exchange) throws IOException {
        String answer;
        if ("GET".equals(exchange.getRequestMethod())) {
            List<String> lines = received();
            String query = exchange.getRequestURI().getRawQuery();
            String tag = null == query ? null : decodeForm(query).get("tag");
            if (null != tag) {
                lines.removeIf(line -> !tag.equals(line.split(",")[3]));
            }
            answer = String.join("\n", lines);
        } else {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            Map<String, String> form;
            byte[] file = null;
            String fileName = "";
            if (null != type && type.startsWith("multipart/form-data")) {
                form = new LinkedHashMap<>();
                String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).split(";")[0];
                String text = new String(body, StandardCharsets.ISO_8859_1);
                for (String part : text.split(boundary)) {
                    int split = part.indexOf("\r\n\r\n");
                    int nameAt = part.indexOf("name=\"");
                    if (split < 0 || nameAt < 0) {
                        continue;
                    }
                    String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
                    String value = part.substring(split + 4, part.length() - 2);
                    int fileAt = part.indexOf("filename=\"");
                    if (fileAt >= 0 && fileAt < split) {
                        fileName = part.substring(fileAt + 10, part.indexOf('"', fileAt + 10));
                        file = value.getBytes(StandardCharsets.ISO_8859_1);
                    } else {
                        form.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                    }
                }
            } else {
                form = decodeForm(new String(body, StandardCharsets.UTF_8));
            }
            answer = answer(form, file, fileName);
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** The name=value pairs of a form body or a query. */
    static Map<String, String> decodeForm(String text) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    synchronized String answer(Map<String, String> form, byte[] file, String fileName) {
        String mode = form.getOrDefault("mode", "");
        String schoolId = form.getOrDefault("school_id", "");
        String eventId = form.getOrDefault("event_id", "");
        String authCode = form.getOrDefault("auth_code", "");
        String terminal = form.getOrDefault("mac_address", "");
        if ("host".equals(mode)) {
            return "OK GET HOST\t{\"host\":" + quote(host) + "}";
        }
        Event event = events.get(schoolId + "/" + eventId);
        if ("activate".equals(mode)) {
            if (schoolId.isEmpty() || eventId.isEmpty() || terminal.isEmpty()) {
                return "NG ACTIVATE PARAMS";
            }
            if (null == event) {
                return "NG ACTIVATE NO DATA";
            }
            if (!event.authCode.equals(authCode)) {
                return "NG ACTIVATE PARAMS";
            }
            if (null == event.terminal) {
                event.terminal = terminal;
                return "OK ACTIVATE\t" + json(event);
            }
            if (event.terminal.equals(terminal)) {
                return "OK ACTIVATE ALREADY SET\t" + json(event);
            }
            return "NG ACTIVATE MAC ADDRESS";
        }
        if (!"result".equals(mode) && !"start".equals(mode) && !"upload".equals(mode)) {
            return "";
        }
        if (null == event || !event.authCode.equals(authCode) || !terminal.equals(event.terminal)) {
            return "NG " + mode.toUpperCase() + " AUTH";
        }
        String line = schoolId + "," + eventId + "," + form.getOrDefault("serial", "") + ","
                + form.getOrDefault("tag", "START") + "," + form.getOrDefault("time", "");
        if ("result".equals(mode)) {
            received.add(line);
            return "OK RESULT";
        }
        if ("start".equals(mode)) {
            received.add(line);
            return "OK START";
        }
        if (null == file) {
            return "NG UPLOAD NO FILE";
        }
        // Log lines: serial,tag,tag in hex,time,start. A read is a result line; one already
        // received live counts as written too.
        int all = 0;
        int starts = 0;
        int written = 0;
        for (String record : new String(file, StandardCharsets.UTF_8).split("\n")) {
            String[] f = record.trim().split(",");
            if (f.length < 5) {
                continue;
            }
            all++;
            if ("START".equals(f[1])) {
                starts++;
            } else if (received.stream().anyMatch(r -> r.endsWith("," + f[1] + "," + f[3]))) {
                written++;
            }
        }
        return "OK UPLOAD\t{\"backupDate\":" + quote(fileName) + ",\"countReceivedData\":\"" + all
                + "\",\"countStartData\":\"" + starts + "\",\"countWriteReadData\":\"" + written + "\"}";
    }

    static String json(Event e) {
        StringBuilder categories = new StringBuilder();
        for (String c : e.categories.split(",")) {
            String[] sc = c.split(":", 2);
            categories.append(categories.length() == 0 ? "" : ",")
                    .append("{\"serial\":").append(quote(sc[0])).append(",\"category\":").append(quote(sc[1])).append("}");
        }
        return "{\"schoolId\":" + quote(e.schoolId) + ",\"eventId\":" + quote(e.eventId) + ",\"authCode\":"
                + quote(e.authCode) + ",\"organizer\":" + quote(e.organizer) + ",\"event\":" + quote(e.name)
                + ",\"categories\":[" + categories + "]}";
    }

    static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        TimingServer server = new TimingServer("stubs/events.tsv");
        port = server.start(port, "target/localhost.p12");
        System.out.println("timing server on https://localhost:" + port + scriptPath);
    }
}
