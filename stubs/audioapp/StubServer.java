// Stand-in for the app's server (www.audio-app.example), which can't be had here.
// A small HTTP server on the JDK's com.sun.net.httpserver that answers /oracao/_android/select.php,
// as the app reads it: a JSON array holding one object whose "Data" is today's date as ddMM.
// The app reaches it through the JVM's proxy settings (http.proxyHost=127.0.0.1, http.proxyPort) that the pom sets.
// Alone: java stubs/audioapp/StubServer.java 8089
package audioapp;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StubServer {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("http.proxyPort", "8089"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/oracao/_android/select.php", exchange -> {
            String data = new SimpleDateFormat("ddMM").format(new Date());
            byte[] body = ("[{\"Data\":\"" + data + "\"}]").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }
}
