import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.locks.LockSupport;

/** Stand-in for the chat server that url points at: streams each word of the prompt as one event. */
public class ChatServer {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String prompt = "";
            for (String pair : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
                if (pair.startsWith("prompt=")) prompt = URLDecoder.decode(pair.substring(7), "UTF-8");
            }
            exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                for (String word : prompt.trim().split("\\s+")) {
                    if (word.isEmpty()) continue;
                    out.write(("data: " + word + "\n\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                    LockSupport.parkNanos(300_000_000L);
                }
            }
        });
        server.start();
        System.out.println("Chat server on 127.0.0.1:" + port);
    }
}
