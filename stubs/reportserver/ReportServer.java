/*
 * Stand-in for the crash report server that MyApplication's @ReportsCrashes names, which can't be
 * had here: it accepts ACRA's form POSTs at the annotation's path, answers 200 and prints each
 * report's fields. It listens on the loopback address only. Run it on its own with
 *   java -cp target/classes reportserver.ReportServer PORT
 */
package reportserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The constructor builds the HttpServer on the loopback address and starts it, so a port of 0 gets
 * a free port, which getPort reports. Each POST body is read as UTF-8 and split on & into
 * URL-decoded fields kept in arrival order; pairs with no name are dropped. The fields are printed
 * and appended to reports, and other methods get 405.
 */
public class ReportServer {
    public static final String PATH = "/app/MergePic/acra.php";

    /** The reports received so far, each its fields by name. */
    public final List<Map<String, String>> reports = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private final HttpServer server;

    public ReportServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if (!"POST".equals(exchange.getRequestMethod())) {
                    exchange.sendResponseHeaders(405, -1);
                    exchange.close();
                    return;
                }
                Map<String, String> report = parseForm(readAll(exchange.getRequestBody()));
                System.out.println("report " + (reports.size() + 1) + " received:");
                for (Map.Entry<String, String> field : report.entrySet()) {
                    System.out.println(field.getKey() + " = " + field.getValue());
                }
                reports.add(report);
                byte[] answer = "OK".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, answer.length);
                OutputStream os = exchange.getResponseBody();
                os.write(answer);
                os.close();
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return fields;
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }

    public static void main(String[] args) throws IOException {
        ReportServer server = new ReportServer(Integer.parseInt(args[0]));
        System.out.println("report server listening on http://127.0.0.1:" + server.getPort() + PATH);
    }
}
