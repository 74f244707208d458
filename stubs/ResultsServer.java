/*
 * Stand-in for the results web server that the app registers its result on and reads the last
 * results from (the real server can't be had here). Records are kept in memory.
 *
 *   /cgi-bin/register.pl?HEX   decodes what Appi.getData encodes, checks its sum, records the result
 *   /cgi-bin/test_mr_ru.pl     a first line, then the twelve latest results, each ending in <br>
 *
 * Start: java stubs/ResultsServer.java [port]   (port 80 unless given; listens on loopback)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;

public class ResultsServer {
    /** Newest first: balls, colours, rounds, removals per round, moves, nick, country, city, progress, year, e-mail, result. */
    static final LinkedList<String[]> results = new LinkedList<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/cgi-bin/register.pl", ResultsServer::register);
        server.createContext("/cgi-bin/test_mr_ru.pl", ResultsServer::lastResults);
        server.start();
    }

    static void register(HttpExchange exchange) throws IOException {
        String[] record = decode(exchange.getRequestURI().getRawQuery());
        if (record == null) {
            answer(exchange, 400, "Bad registration");
            return;
        }
        synchronized (results) {
            results.addFirst(record);
        }
        answer(exchange, 200, "Registered");
    }

    static void lastResults(HttpExchange exchange) throws IOException {
        StringBuilder page = new StringBuilder("Last results<br>");
        synchronized (results) {
            for (int i = 0; i < 12; i++) {
                if (i < results.size()) {
                    String[] r = results.get(i);
                    page.append(r[5]).append(", ").append(r[6]).append(", ").append(r[7]).append(", ").append(r[11]);
                }
                page.append("<br>");
            }
        }
        answer(exchange, 200, page.toString());
    }

    /**
     * Reverses Appi.getData: each hex byte gets its nibbles and adjacent bits swapped back; bytes up
     * to and including the tenth separator 0x01 were inverted, the rest are the decimal sum of the
     * inverted bytes. Returns the record, or null when the sum or the fields are wrong.
     */
    static String[] decode(String hex) {
        if (hex == null || hex.length() % 2 != 0) return null;
        StringBuilder text = new StringBuilder(), sum = new StringBuilder();
        int separators = 0;
        long total = 0;
        try {
            for (int i = 0; i < hex.length(); i += 2) {
                int b = Integer.parseInt(hex.substring(i, i + 2), 16);
                b = ((b & 0x0f) << 4) | ((b & 0xf0) >> 4);
                b = ((b & 0xaa) >> 1) | ((b & 0x55) << 1);
                if (separators == 10) {
                    sum.append((char) b);
                    continue;
                }
                total += b;
                char c = (char) (~b & 255);
                if (c == 0x01) separators++;
                text.append(c);
            }
            if (separators < 10 || total != Long.parseLong(sum.toString())) return null;
            // balls, colours, "rounds removals", moves, nick, country, city, progress, year, e-mail
            String[] f = text.toString().split("\u0001", -1);
            String[] rounds = f[2].split(" ");
            long removals = Long.parseLong(rounds[0]) * Long.parseLong(rounds[1]), moves = Long.parseLong(f[3]);
            if (moves <= 0) return null;
            long result = removals * 1000 / moves;
            if (2 * (removals * 1000 - moves * result) >= moves) result++;
            return new String[] {f[0], f[1], rounds[0], rounds[1], f[3], f[4], f[5], f[6],
                    String.valueOf(f[7].charAt(1) - 2), f[8], f[9], String.valueOf(result)};
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            return null;
        }
    }

    static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
