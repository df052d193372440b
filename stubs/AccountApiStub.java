/*
 * Stand-in for the account API that the widgets call (an outside server that can't be had here).
 * It takes a POST of {"token":"<login>"}, looks the token up in a tab-separated file of accounts
 * (stubs/accounts.tsv by default) and answers with that account's balance and consumption.
 * An unknown token gets {"hasError":false,"response":false}; a body with no readable token gets
 * {"hasError":true,"response":false}.
 *
 * Start: java stubs/AccountApiStub.java [port] [accounts file]   (listens on 127.0.0.1)
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AccountApiStub {

    /** The whole body must be one object holding the token as a JSON string. */
    private static final Pattern TOKEN =
            Pattern.compile("\\s*\\{\\s*\"token\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"\\s*}\\s*");

    /** Starts the stand-in on 127.0.0.1 (port 0 picks a free one), serving the given accounts. */
    public static HttpServer start(int port, Path accountsFile) throws IOException {
        Map<String, Map<String, String>> accounts = readAccounts(accountsFile);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] answer = answer(accounts, body).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        return server;
    }

    static String answer(Map<String, Map<String, String>> accounts, String body) {
        Matcher matcher = TOKEN.matcher(body);
        if (!matcher.matches()) {
            return "{\"hasError\":true,\"response\":false}";
        }
        Map<String, String> account = accounts.get(matcher.group(1).replaceAll("\\\\(.)", "$1"));
        if (account == null) {
            return "{\"hasError\":false,\"response\":false}";
        }
        return "{\"hasError\":false,\"response\":true,\"object\":{"
                + "\"balance\":{\"amount\":\"" + account.get("amount") + "\","
                + "\"invoiceExpirationDate\":\"" + account.get("invoiceExpirationDate") + "\","
                + "\"invoiceExpirationDateComplete\":\"" + account.get("invoiceExpirationDateComplete") + "\"},"
                + "\"consumption\":{\"voice\":\"" + account.get("voice") + "\","
                + "\"sms\":\"" + account.get("sms") + "\","
                + "\"data\":{\"plan\":\"" + account.get("plan") + "\","
                + "\"used\":" + account.get("used") + ",\"total\":" + account.get("total") + "}}}}";
    }

    /** One account a line, keyed by its first column; the first line names the columns. */
    static Map<String, Map<String, String>> readAccounts(Path file) throws IOException {
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        String[] columns = lines.get(0).split("\t");
        Map<String, Map<String, String>> accounts = new HashMap<>();
        for (String line : lines.subList(1, lines.size())) {
            if (line.isBlank()) {
                continue;
            }
            String[] values = line.split("\t");
            Map<String, String> account = new HashMap<>();
            for (int i = 0; i < columns.length; i++) {
                account.put(columns[i], values[i]);
            }
            accounts.put(values[0], account);
        }
        return accounts;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path file = Paths.get(args.length > 1 ? args[1] : "stubs/accounts.tsv");
        HttpServer server = start(port, file);
        System.out.println("Account API stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }
}
