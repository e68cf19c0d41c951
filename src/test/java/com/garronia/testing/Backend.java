package com.garronia.testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garronia.application.MyApplication;
import com.garronia.stubs.ApiServer;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Starts the stubs/ server on 127.0.0.1 and points the app's API setting at it, and waits for
 * Volley's answers on the main looper.
 */
public final class Backend {

    /** The request headers that the last replying() server received. */
    public static Headers lastHeaders;

    private Backend() {
    }

    public static ApiServer start() throws IOException {
        // Port 0 lets the system pick a free port, so servers in separate tests don't clash.
        ApiServer server = new ApiServer(0);
        // Each start or replying call repoints apiUrl, so the server set up last is the one the
        // app calls.
        MyApplication.getInstance().apiUrl = url(server.port());
        return server;
    }

    public static String url(int port) {
        return "http://127.0.0.1:" + port;
    }

    /** A server that answers every request with the given body, for replies the stub never gives. */
    public static HttpServer replying(String body) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // This is overwritten on every request, so read it only after await has seen the
            // answer.
            lastHeaders = exchange.getRequestHeaders();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        MyApplication.getInstance().apiUrl = url(server.getAddress().getPort());
        return server;
    }

    /** A port that nothing listens on. */
    public static int closedPort() throws IOException {
        ApiServer server = new ApiServer(0);
        int port = server.port();
        server.stop();
        return port;
    }

    /** Runs the main looper, its clock too, until done holds, for up to 10 s. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // 1000 rounds of 10 ms is the 10 s limit. Each round advances the looper's clock and also
        // sleeps in real time, so work on other threads can post back.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue("no answer in 10 s", done.getAsBoolean());
    }
}
