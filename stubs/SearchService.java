// Stand-in for the web search service (the Custom Search JSON API) that PhoneScanTask asks for pages,
// which these machines can't reach, and the web server of the pages it crawls.
// Start: java stubs/SearchService.java PORT FOLDER  (serves on 127.0.0.1; point SEARCH_API at
// http://127.0.0.1:PORT/customsearch/v1)
//   GET /customsearch/v1?q=…&key=…&cx=…&num=…&start=…  links to the pages of FOLDER that hold every word of q
//   GET /NAME                                          the page NAME of FOLDER

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves the folder's files by name and answers the search path with JSON items that carry only a
 * link, unlike the Custom Search JSON API, whose items also hold title and snippet. Here a file
 * matches when its lowercased text contains every word of q, and results come in file-name order.
 */
public class SearchService {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        File folder = new File(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/customsearch/v1", exchange -> search(exchange, folder, port));
        server.createContext("/", exchange -> {
            File page = new File(folder, exchange.getRequestURI().getPath().substring(1));
            if (page.isFile()) send(exchange, 200, "text/html; charset=utf-8", Files.readAllBytes(page.toPath()));
            else send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        });
        server.start();
        System.out.println("Serving " + folder + " on http://127.0.0.1:" + port);
    }

    private static void search(HttpExchange exchange, File folder, int port) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : (rawQuery == null ? "" : rawQuery).split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0)
                query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        for (String required : new String[]{"q", "key", "cx"}) {
            if (query.getOrDefault(required, "").trim().isEmpty()) {
                send(exchange, 400, "application/json", ("{\"error\":{\"code\":400,\"message\":\"Missing parameter "
                        + required + "\"}}").getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        String[] words = query.get("q").toLowerCase().trim().split("\\s+");
        File[] pages = folder.listFiles(File::isFile);
        Arrays.sort(pages);
        List<String> links = new ArrayList<>();
        for (File page : pages) {
            String text = new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8).toLowerCase();
            if (Arrays.stream(words).allMatch(text::contains))
                links.add("{\"link\":\"http://127.0.0.1:" + port + "/" + page.getName() + "\"}");
        }
        int start = Integer.parseInt(query.getOrDefault("start", "1")) - 1;
        // Any num is accepted here, whereas the Custom Search JSON API allows only 1 to 10.
        int num = Integer.parseInt(query.getOrDefault("num", "10"));
        List<String> items = start < links.size() ? links.subList(start, Math.min(links.size(), start + num)) : List.of();
        String body = items.isEmpty() ? "{}" : "{\"items\":[" + String.join(",", items) + "]}";
        send(exchange, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
