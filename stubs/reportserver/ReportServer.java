package reportserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.UUID;

/**
 * Stand-in for the maker's report server, which can't be had: a small HTTP server that stores the
 * body of each POST as a file under DIR and answers 200. The file name comes from the X-File-Name
 * header, else from the last part of the request path, else a generated one.
 * Start: java stubs/reportserver/ReportServer.java PORT DIR
 */
public class ReportServer {

    public static void main(String[] args) throws Exception {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("report server stand-in on port " + server.getAddress().getPort() + ", storing in " + args[1]);
    }

    public static HttpServer start(int port, File dir) throws Exception {
        dir.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", exchange -> {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                exchange.close();
                return;
            }
            String name = exchange.getRequestHeaders().getFirst("X-File-Name");
            if (name == null || name.isEmpty()) {
                name = new File(exchange.getRequestURI().getPath()).getName();
            }
            if (name.isEmpty()) {
                name = "report-" + UUID.randomUUID() + ".txt";
            }
            // only the name part, so the file stays inside DIR
            File file = new File(dir, new File(name).getName());
            try (InputStream in = exchange.getRequestBody(); OutputStream out = new FileOutputStream(file)) {
                in.transferTo(out);
            }
            System.out.println("stored " + file);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        return server;
    }
}
