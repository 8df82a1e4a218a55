/*
 * Stand-in for the servers the app talks to and that can't be had here: the provider repository
 * (RepositoryHandler), a provider's web site (ProviderSiteHandler), the tariff analysis service
 * (TariferHandler) and the sign-in registration API (RegistrationHandler). One JDK HTTP server on a
 * free loopback port; the app reaches it only through its settings (AppSettings' repo_url =
 * start() + "repo/", tarifer_url = start() + "tarifer/", auth_url = start()).
 */
package com.zalnodor.balance.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StubServer {

    private static final Pattern MD5_PLACEHOLDER = Pattern.compile("@MD5:([^@]+)@");

    private static HttpServer server;
    private static String baseUrl;

    /**
     * Starts the server unless it runs; returns its base URL, e.g. "http://127.0.0.1:40123/".
     */
    public static synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.setExecutor(Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "stub-server");
                thread.setDaemon(true);
                return thread;
            }));
            baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            server.createContext("/repo/", new RepositoryHandler());
            server.createContext("/site/", new ProviderSiteHandler());
            server.createContext("/tarifer/", new TariferHandler());
            server.createContext("/register/", new RegistrationHandler());
            server.start();
        }
        return baseUrl;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /**
     * The data file (under stubs/data) as served: "@BASE@" becomes the base URL and
     * "@MD5:path@" the MD5 of that file as served. Null when there is no such file.
     */
    static byte[] data(String path) throws IOException {
        if (path.contains("..")) {
            return null;
        }
        try (InputStream in = StubServer.class.getClassLoader().getResourceAsStream("stubs/" + path)) {
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            String text = new String(bytes.toByteArray(), StandardCharsets.UTF_8).replace("@BASE@", baseUrl);
            Matcher matcher = MD5_PLACEHOLDER.matcher(text);
            StringBuffer filled = new StringBuffer();
            while (matcher.find()) {
                byte[] file = data(matcher.group(1));
                matcher.appendReplacement(filled, file != null ? md5(file) : "");
            }
            matcher.appendTail(filled);
            return filled.toString().getBytes(StandardCharsets.UTF_8);
        }
    }

    static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
