/*
 * Stand-in for a provider's web site: /site/login (a login form; a right login and password get a
 * session cookie and go on to the account page, a wrong one gets the form again with an error)
 * and /site/account (tariff plan, balances and a second line, a sub-account, of the session's
 * account). The accounts come from stubs/data/site/accounts.properties.
 */
package com.zalnodor.balance.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class ProviderSiteHandler implements HttpHandler {

    private static final String LOGIN_FORM = "<form method=\"post\" action=\"/site/login\">"
            + "<input name=\"login\"/><input name=\"password\" type=\"password\"/><button>Sign in</button></form>";

    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/site/login") && "POST".equals(exchange.getRequestMethod())) {
            Map<String, String> form = readForm(exchange);
            String login = form.get("login");
            Properties accounts = accounts();
            if (login != null && accounts.getProperty(login + ".password", "").equals(form.get("password"))) {
                String session = UUID.randomUUID().toString();
                sessions.put(session, login);
                exchange.getResponseHeaders().add("Set-Cookie", "SID=" + session + "; Path=/");
                redirect(exchange, "/site/account");
            } else {
                page(exchange, "<p class=\"error\">Wrong login or password</p>" + LOGIN_FORM);
            }
        } else if (path.equals("/site/login")) {
            page(exchange, LOGIN_FORM);
        } else if (path.equals("/site/account")) {
            String login = sessions.get(cookie(exchange, "SID"));
            if (login == null) {
                redirect(exchange, "/site/login");
            } else {
                page(exchange, accountPage(accounts(), login));
            }
        } else {
            StubServer.send(exchange, 404, "text/plain", "no such page".getBytes());
        }
    }

    private static String accountPage(Properties accounts, String login) {
        StringBuilder html = new StringBuilder();
        html.append("<h1>Account ").append(accounts.getProperty(login + ".customer")).append("</h1>");
        html.append("<p>Tariff plan: <b>").append(accounts.getProperty(login + ".plan")).append("</b></p>");
        html.append("<table><tr><th>Balance</th><th>Amount</th><th>Units</th></tr>");
        for (int i = 1; accounts.getProperty(login + ".balance." + i) != null; i++) {
            html.append("<tr>");
            for (String cell : accounts.getProperty(login + ".balance." + i).split(";")) {
                html.append("<td>").append(cell).append("</td>");
            }
            html.append("</tr>");
        }
        html.append("</table>");
        String line = accounts.getProperty(login + ".line");
        if (line != null) {
            String[] parts = line.split(";");
            html.append("<p class=\"line\">Line <span class=\"number\">").append(parts[0])
                    .append("</span>: <span class=\"value\">").append(parts[1]).append("</span> ")
                    .append(parts[2]).append("</p>");
        }
        return html.toString();
    }

    private static Properties accounts() throws IOException {
        Properties accounts = new Properties();
        byte[] data = StubServer.data("site/accounts.properties");
        accounts.load(new InputStreamReader(new ByteArrayInputStream(data), StandardCharsets.UTF_8));
        return accounts;
    }

    static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(readAll(exchange), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    static byte[] readAll(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = exchange.getRequestBody().read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    private static String cookie(HttpExchange exchange, String name) {
        List<String> headers = exchange.getRequestHeaders().get("Cookie");
        if (headers != null) {
            for (String header : headers) {
                for (String pair : header.split(";")) {
                    String[] nameValue = pair.trim().split("=", 2);
                    if (nameValue.length == 2 && nameValue[0].equals(name)) {
                        return nameValue[1];
                    }
                }
            }
        }
        return "";
    }

    private static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        StubServer.send(exchange, 302, null, new byte[0]);
    }

    private static void page(HttpExchange exchange, String body) throws IOException {
        String html = "<html><body>" + body + "</body></html>";
        StubServer.send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }
}
