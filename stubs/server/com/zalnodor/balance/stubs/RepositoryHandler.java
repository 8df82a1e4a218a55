/*
 * Stand-in for the provider repository server: catalog.xml (the repositories with the MD5 of
 * each one's catalog), <repo>.xml (categories and providers with the MD5 of each provider's XML),
 * <repo>/providers/<xml>.xml (provider scripts pointing at this server's provider site) and
 * <repo>/icons/<icon>.png (a plain placeholder picture). Files come from stubs/data/repo.
 */
package com.zalnodor.balance.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

final class RepositoryHandler implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        if (path.matches("repo/[^/]+/icons/[^/]+\\.png")) {
            StubServer.send(exchange, 200, "image/png", placeholderIcon());
            return;
        }
        byte[] body = StubServer.data(path);
        if (body == null) {
            StubServer.send(exchange, 404, "text/plain", "no such file".getBytes());
        } else {
            StubServer.send(exchange, 200, "text/xml; charset=utf-8", body);
        }
    }

    private static byte[] placeholderIcon() throws IOException {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 48; x++) {
            for (int y = 0; y < 48; y++) {
                image.setRGB(x, y, new Color(0x33, 0x66, 0xCC).getRGB());
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }
}
