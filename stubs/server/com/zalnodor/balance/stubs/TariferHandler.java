/*
 * Stand-in for the tariff analysis service (TariferApi): /tarifer/account/<id> refuses an account
 * whose analysis is under way, /tarifer/phone?number= checks the number's form, POST
 * /tarifer/orders takes an order (kept in memory) and answers its report address, number and
 * operator, POST /tarifer/orders/<n> ties the order to the account and e-mail,
 * /tarifer/orders/<n>/state answers "processing" until the third check and "ready" from then on,
 * and /tarifer/report/<n> is the report page. Refusals are {"message": ...} with a 4xx code.
 */
package com.zalnodor.balance.stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

final class TariferHandler implements HttpHandler {

    private static final int CHECKS_TO_READY = 3;
    private static final String OPERATOR = "Demo Mobile";

    private static final class Order {
        final Map<String, String> fields;
        volatile int checks;

        Order(Map<String, String> fields) {
            this.fields = new ConcurrentHashMap<>(fields);
        }

        String state() {
            return checks >= CHECKS_TO_READY ? "ready" : "processing";
        }
    }

    private final Map<String, Order> orders = new ConcurrentHashMap<>();
    private final AtomicInteger lastNumber = new AtomicInteger(1000);

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring("/tarifer/".length()).split("/");
        String query = exchange.getRequestURI().getQuery();
        String value = query == null ? "" : query.substring(query.indexOf('=') + 1);
        boolean post = "POST".equals(exchange.getRequestMethod());
        Order order = path.length > 1 && path[0].equals("orders") ? orders.get(path[1]) : null;

        if (path[0].equals("account") && path.length == 2) {
            for (Order each : orders.values()) {
                if (path[1].equals(each.fields.get("account")) && !each.state().equals("ready")) {
                    refuse(exchange, 409, "An analysis of this account is already under way");
                    return;
                }
            }
            json(exchange, 200, Collections.singletonMap("state", "free"));
        } else if (path[0].equals("phone")) {
            if (value.matches("\\+?\\d{10,15}")) {
                json(exchange, 200, Collections.singletonMap("state", "valid"));
            } else {
                refuse(exchange, 400, "The phone number is not valid");
            }
        } else if (path[0].equals("orders") && path.length == 1 && post) {
            Map<String, String> form = ProviderSiteHandler.readForm(exchange);
            if (!form.getOrDefault("email", "").contains("@") || form.getOrDefault("phone", "").isEmpty()) {
                refuse(exchange, 400, "A phone number and an e-mail are needed");
                return;
            }
            String number = String.valueOf(lastNumber.incrementAndGet());
            orders.put(number, new Order(form));
            Map<String, String> result = new HashMap<>();
            result.put("request_id", StubServer.start() + "tarifer/report/" + number);
            result.put("status", number);
            result.put("code", OPERATOR);
            json(exchange, 200, result);
        } else if (order != null && path.length == 2 && post) {
            order.fields.putAll(ProviderSiteHandler.readForm(exchange));
            json(exchange, 200, Collections.singletonMap("state", order.state()));
        } else if (order != null && path.length == 3 && path[2].equals("state")
                && value.equals(order.fields.get("account"))) {
            order.checks++;
            json(exchange, 200, Collections.singletonMap("state", order.state()));
        } else if (path[0].equals("report") && path.length == 2 && orders.containsKey(path[1])) {
            Order report = orders.get(path[1]);
            String html = "<html><body><h1>Tariff analysis of " + report.fields.get("phone") + "</h1><p>"
                    + report.state() + "</p></body></html>";
            StubServer.send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        } else {
            refuse(exchange, 404, "No such order");
        }
    }

    private static void refuse(HttpExchange exchange, int code, String message) throws IOException {
        json(exchange, code, Collections.singletonMap("message", message));
    }

    static void json(HttpExchange exchange, int code, Object body) throws IOException {
        StubServer.send(exchange, code, "application/json; charset=utf-8",
                new Gson().toJson(body).getBytes(StandardCharsets.UTF_8));
    }
}
