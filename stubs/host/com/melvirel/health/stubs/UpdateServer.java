/*
 * Builds the patch zip once in the constructor, then binds an HttpServer to a free loopback port,
 * registers its three handlers and starts it, so it serves requests as soon as construction
 * returns. The port is chosen by the running server, which is why useAsProxy reads it from there,
 * and stop ends the server without delay. Every reply goes through send, which marks an empty body
 * with length -1.
 */
package com.melvirel.health.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Small working replacement for the app's update server (not reachable here), on this machine's
 * loopback. checkUpgrade answers an UpdateBean when its app version is newer than the caller's
 * appVerCode, else an empty body; hotUpgrade answers its patch number and the patch's url; /patch/
 * serves the patch zip (index.android.bundle and patch_version.xml), or 404 when it has no bundle. The app reaches it through
 * the JVM's http.proxyHost/http.proxyPort (useAsProxy), its own URLs unchanged.
 */
public class UpdateServer {

    public static final String APK_URL = "http://www.service.example/download/health.apk";

    private final HttpServer server;
    private final int appVersion;
    private final String patchNumber;
    private final byte[] patchZip;

    public UpdateServer(int appVersion, String patchNumber, String bundle) throws IOException {
        this.appVersion = appVersion;
        this.patchNumber = patchNumber;
        this.patchZip = bundle == null ? null : zip(bundle, patchNumber);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/app/checkUpgrade", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                int callerVersion = Integer.parseInt(query(exchange).get("appVerCode"));
                String body = UpdateServer.this.appVersion > callerVersion ? "{\"url\":\"" + APK_URL + "\"}" : "";
                send(exchange, body.getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/app/hotUpgrade", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                send(exchange, ("{\"patchNumber\":\"" + UpdateServer.this.patchNumber + "\",\"url\":\""
                        + patchUrl() + "\"}").getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/patch/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if (patchZip == null) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                } else {
                    send(exchange, patchZip);
                }
            }
        });
        server.start();
    }

    public String patchUrl() {
        return "http://www.service.example/patch/patch_" + patchNumber + ".zip";
    }

    /**
     * Points the JVM's HTTP proxy at this server.
     */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public void stop() {
        server.stop(0);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> values = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            values.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] zip(String bundle, String patchNumber) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry("index.android.bundle"));
        zip.write(bundle.getBytes(StandardCharsets.UTF_8));
        zip.putNextEntry(new ZipEntry("patch_version.xml"));
        zip.write(patchNumber.getBytes(StandardCharsets.UTF_8));
        zip.close();
        return bytes.toByteArray();
    }
}
