/*
 * Stand-in: a plain local stand-in for the game's highway server, for trying the library out on
 * a development machine. It is not the real highway server and knows nothing of keys, devices or
 * economies; it only replays the files of a data directory. JDK only, no dependencies.
 *
 * Run:  java stubs/HighwayStandIn.java <httpPort> <drivewayPort> <dataDir>
 *
 * Listens on 127.0.0.1 and prints every request it gets, one line each, to stdout:
 *   "<METHOD> <path> <body>"   for HTTP, and   "DRIVEWAY <frame>"   for driveway frames.
 *
 * HTTP:
 *   POST /hotlanes   body action "balances" -> <dataDir>/balances.json, "assets" -> <dataDir>/assets.json,
 *                    any other action -> 400
 *   POST /fastlane   -> 200 {}
 *   GET  /files/<p>  -> <dataDir>/files/<p>, 404 when missing, 400 for paths with ".."
 *   In the json replies the text ${HTTP} becomes http://127.0.0.1:<httpPort>.
 * Driveway (plain TCP, one JSON frame per line, UTF-8, '\n'; frames are {"name":...,"args":[...]}):
 *   after a client's frame named "driveway:messages", each non-empty line of <dataDir>/driveway.txt
 *   is sent back to that client as one frame; "DRIVEWAY closed" is printed when the client leaves.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class HighwayStandIn {

    private static final Pattern ACTION = Pattern.compile("\"action\"\\s*:\\s*\"(\\w+)\"");
    private static final Pattern WELCOME = Pattern.compile("\"name\"\\s*:\\s*\"driveway:messages\"");

    private static Path dataDir;
    private static String httpBase;

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: java stubs/HighwayStandIn.java <httpPort> <drivewayPort> <dataDir>");
            System.exit(2);
        }
        int httpPort = Integer.parseInt(args[0]);
        int drivewayPort = Integer.parseInt(args[1]);
        dataDir = Paths.get(args[2]).toAbsolutePath().normalize();
        httpBase = "http://127.0.0.1:" + httpPort;
        InetAddress loopback = InetAddress.getByName("127.0.0.1");

        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        http.createContext("/", HighwayStandIn::handleHttp);
        http.setExecutor(Executors.newCachedThreadPool());

        ServerSocket driveway = new ServerSocket();
        driveway.setReuseAddress(true);
        driveway.bind(new InetSocketAddress(loopback, drivewayPort));

        http.start();
        Thread acceptor = new Thread(() -> acceptDriveway(driveway), "driveway-accept");
        acceptor.start();
        print("highway stand-in ready");
    }

    private static synchronized void print(String line) {
        System.out.println(line);
        System.out.flush();
    }

    /** Keeps a printed request on one line. */
    private static String oneLine(String s) {
        return s.replaceAll("[\\r\\n]+", " ").trim();
    }

    // ---------------------------------------------------------------- HTTP

    private static void handleHttp(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            print(oneLine(method + " " + ex.getRequestURI().getRawPath() + " " + body));

            if (path.equals("/hotlanes")) {
                if (!method.equals("POST")) {
                    send(ex, 405, "text/plain", "POST only\n");
                    return;
                }
                Matcher m = ACTION.matcher(body);
                String action = m.find() ? m.group(1) : "";
                if (action.equals("balances") || action.equals("assets")) {
                    sendJsonFile(ex, dataDir.resolve(action + ".json"));
                } else {
                    send(ex, 400, "application/json", "{\"error\":\"unknown action\"}");
                }
            } else if (path.equals("/fastlane")) {
                if (!method.equals("POST")) {
                    send(ex, 405, "text/plain", "POST only\n");
                    return;
                }
                send(ex, 200, "application/json", "{}");
            } else if (path.startsWith("/files/")) {
                if (!method.equals("GET")) {
                    send(ex, 405, "text/plain", "GET only\n");
                    return;
                }
                serveFile(ex, path.substring("/files/".length()));
            } else {
                send(ex, 404, "text/plain", "not found\n");
            }
        } catch (Exception e) {
            System.err.println("HTTP error: " + e);
            try {
                send(ex, 500, "text/plain", "stand-in error\n");
            } catch (IOException | RuntimeException ignored) {
                // headers were already sent
            }
        } finally {
            ex.close();
        }
    }

    private static void sendJsonFile(HttpExchange ex, Path file) throws IOException {
        if (!Files.isRegularFile(file)) {
            send(ex, 404, "text/plain", "missing " + file.getFileName() + "\n");
            return;
        }
        String json = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        send(ex, 200, "application/json", json.replace("${HTTP}", httpBase));
    }

    private static void serveFile(HttpExchange ex, String relative) throws IOException {
        Path filesDir = dataDir.resolve("files");
        if (relative.isEmpty() || relative.contains("..") || relative.contains("\\")) {
            send(ex, 400, "text/plain", "bad path\n");
            return;
        }
        Path file = filesDir.resolve(relative).normalize();
        if (!file.startsWith(filesDir) || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain", "not found\n");
            return;
        }
        String type = URLConnection.guessContentTypeFromName(file.getFileName().toString());
        send(ex, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(file));
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        String fullType = type.contains("charset") ? type : type + "; charset=utf-8";
        send(ex, status, fullType, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    // ---------------------------------------------------------------- Driveway

    private static void acceptDriveway(ServerSocket server) {
        while (true) {
            try {
                Socket client = server.accept();
                Thread t = new Thread(() -> serveDriveway(client), "driveway-" + client.getPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                System.err.println("driveway accept failed: " + e);
                return;
            }
        }
    }

    private static void serveDriveway(Socket client) {
        try (Socket s = client;
             BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
             Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8)) {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.isBlank()) {
                    continue;
                }
                print("DRIVEWAY " + line.trim());
                if (WELCOME.matcher(line).find()) {
                    for (String frame : drivewayFrames()) {
                        out.write(frame);
                        out.write('\n');
                    }
                    out.flush();
                }
            }
            print("DRIVEWAY closed");
        } catch (IOException e) {
            System.err.println("driveway client " + client.getRemoteSocketAddress() + ": " + e);
        }
    }

    private static List<String> drivewayFrames() throws IOException {
        Path file = dataDir.resolve("driveway.txt");
        if (!Files.isRegularFile(file)) {
            System.err.println("no " + file + ": nothing to send");
            return List.of();
        }
        return Files.readAllLines(file, StandardCharsets.UTF_8).stream()
                .map(String::trim).filter(l -> !l.isEmpty()).collect(Collectors.toList());
    }
}
