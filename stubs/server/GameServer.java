/*
 * Stand-in for the game's HTTP server, which can't be had: a small server on loopback that keeps
 * the scores sent to it in memory and answers the ranking and recommendation requests with the
 * headers the MIDlet reads. It sends no SMS; it prints what it would send.
 *   kjava.asp?GD=&ID=&SC=  records SC > 0 under ID; answers the all-time and today's top 10
 *                          (ID's own entries marked with a leading *), the place of this score
 *                          today and ID's best place and score.
 *   sms.asp?ID=&GD=&MB=    MK-RST 1 when MB has 11 digits and the header MKMOBILE is given.
 */
package server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameServer {

    private static class Entry {
        String name;
        int score;
        long day;
    }

    private final List<Entry> entries = new ArrayList<Entry>();

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Game server stand-in on " + server.getAddress());
    }

    /** Serves on 127.0.0.1 at the port, 0 for a free one. */
    public static HttpServer start(int port) throws IOException {
        final GameServer game = new GameServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/kjava/kjava.asp", exchange -> game.answer(exchange, game.rank(query(exchange))));
        server.createContext("/kjava/sms.asp", exchange -> game.answer(exchange, game.recommend(query(exchange), exchange)));
        server.start();
        return server;
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> values = new HashMap<String, String>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : (query == null ? "" : query).split("&")) {
            int at = pair.indexOf('=');
            if (at > 0) {
                values.put(pair.substring(0, at), URLDecoder.decode(pair.substring(at + 1), "UTF-8"));
            }
        }
        return values;
    }

    private void answer(HttpExchange exchange, Headers headers) throws IOException {
        exchange.getResponseHeaders().putAll(headers);
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
    }

    private static long today() {
        return new Date().getTime() / (24L * 60 * 60 * 1000);
    }

    private synchronized Headers rank(Map<String, String> query) {
        String name = query.containsKey("ID") ? query.get("ID") : "";
        int score = Integer.parseInt(query.containsKey("SC") ? query.get("SC") : "0");
        if (score > 0) {
            Entry entry = new Entry();
            entry.name = name;
            entry.score = score;
            entry.day = today();
            entries.add(entry);
        }
        List<Entry> all = sorted(false);
        List<Entry> day = sorted(true);
        Headers headers = new Headers();
        int best = 0;
        for (Entry entry : all) {
            if (entry.name.equals(name)) {
                best = Math.max(best, entry.score);
            }
        }
        if (best > 0) {
            headers.add("MK-NO", String.valueOf(placeOf(all, best)));
            headers.add("MK-SCORE", String.valueOf(best));
        }
        if (score > 0) {
            headers.add("MK-NO5", String.valueOf(placeOf(day, score)));
        }
        list(headers, "MK-T", all, name);
        list(headers, "MK-T5", day, name);
        return headers;
    }

    /** All entries, or today's, highest score first. */
    private List<Entry> sorted(boolean todayOnly) {
        List<Entry> list = new ArrayList<Entry>();
        for (Entry entry : entries) {
            if (!todayOnly || entry.day == today()) {
                list.add(entry);
            }
        }
        list.sort((a, b) -> b.score - a.score);
        return list;
    }

    private static int placeOf(List<Entry> list, int score) {
        int place = 1;
        for (Entry entry : list) {
            if (entry.score > score) {
                place++;
            }
        }
        return place;
    }

    private static void list(Headers headers, String prefix, List<Entry> list, String name) {
        int count = Math.min(10, list.size());
        headers.add(prefix + "N", String.valueOf(count));
        for (int i = 0; i < count; i++) {
            Entry entry = list.get(i);
            headers.add(prefix + (i + 1) + "ID", (entry.name.equals(name) ? "*" : "") + entry.name);
            headers.add(prefix + (i + 1), String.valueOf(entry.score));
        }
    }

    private Headers recommend(Map<String, String> query, HttpExchange exchange) {
        String friend = query.containsKey("MB") ? query.get("MB") : "";
        String phone = exchange.getRequestHeaders().getFirst("MKMOBILE");
        boolean sent = friend.matches("[0-9]{11}") && phone != null && phone.length() > 0;
        System.out.println((sent ? "SMS to " : "No SMS to ") + friend + " recommending game " + query.get("GD") + " from " + phone);
        Headers headers = new Headers();
        headers.add("MK-RST", sent ? "1" : "0");
        return headers;
    }
}
