/*
 * Stand-in for the app's sign-in registration API (BalanceByApi): POST /register/<network> with a
 * JSON body {"token", "device"} is stored in memory with its network and answered with what was
 * stored, as a JSON string.
 */
package com.zalnodor.balance.stubs;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class RegistrationHandler implements HttpHandler {

    private static final List<Map<String, String>> REGISTRATIONS = new CopyOnWriteArrayList<>();

    /**
     * What the registrations stored: network, token and device of each.
     */
    public static List<Map<String, String>> registrations() {
        return REGISTRATIONS;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            TariferHandler.json(exchange, 405, "POST only");
            return;
        }
        Map<String, String> registration = new Gson().fromJson(
                new String(ProviderSiteHandler.readAll(exchange), StandardCharsets.UTF_8),
                new TypeToken<Map<String, String>>() { }.getType());
        registration.put("network", exchange.getRequestURI().getPath().substring("/register/".length()));
        REGISTRATIONS.add(registration);
        TariferHandler.json(exchange, 200, new Gson().toJson(registration));
    }
}
