/*
 * Builds a server home in a temporary folder with conf/live/Application.properties and
 * conf/admin.password, starts the module through Runner on a free port, and records every log4j
 * message through an appender on the root logger. Tests read that log with logged and count, look
 * up outputs as the Stream objects the module keeps in the instance properties, and send HTTP
 * requests through a client whose CookieManager keeps a login session across calls. close stops
 * the runner, detaches the appender and waits until the port refuses connections, so the next
 * Harness starts on a quiet port with its own log list.
 */
package com.evvinia;

import com.wowza.wms.stream.publish.PlaylistItem;
import com.wowza.wms.stream.publish.Stream;

import java.io.IOException;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLContext;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

import runner.Runner;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * The module as the runner joins it: a server home in a temporary folder, the module started on
 * a free port, its log lines collected and HTTP requests sent with a session.
 */
final class Harness implements AutoCloseable {
    final Path home;
    final int port;
    final Runner runner;
    /**
     * Log events arrive on the module threads while tests stream over the list, so a copy-on-write
     * list keeps iteration from failing.
     */
    final List<String> log = new CopyOnWriteArrayList<>();
    /**
     * Not final because trust swaps it for an HTTPS client, which also starts a fresh cookie
     * session.
     */
    HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    String scheme = "http";
    /**
     * Keeps only the rendered message, so lines carry no level or logger name; no layout is needed
     * to format them.
     */
    private final AppenderSkeleton appender = new AppenderSkeleton() {
        protected void append(LoggingEvent event) {
            log.add(event.getRenderedMessage());
        }

        public void close() {
        }

        public boolean requiresLayout() {
            return false;
        }
    };

    /**
     * Properties as "name=value"; the UI is on, on a free port, with no login and a short
     * startup delay unless they say otherwise.
     */
    Harness(String... properties) throws IOException {
        home = Files.createTempDirectory("scissor");
        port = freePort();
        Files.createDirectories(home.resolve("conf/live"));
        // One user line in the server password file format, which basic login reads when no user
        // is configured.
        Files.write(home.resolve("conf/admin.password"), "# users\nadmin secret\n".getBytes());
        // Defaults come first and the given properties after them, so a property with the same
        // name, such as scissor.ui.port in the busy-port test, takes the later value.
        StringBuilder config = new StringBuilder("scissor.ui.enabled=true\nscissor.ui.port=" + port
                + "\nscissor.default.stream.startup.delay=100\nscissor.rest.api.authentication=false\n");
        for (String property : properties) {
            config.append(property).append('\n');
        }
        Files.write(home.resolve("conf/live/Application.properties"), config.toString().getBytes());
        // INFO so the module's info messages reach the appender.
        Logger.getRootLogger().setLevel(Level.INFO);
        Logger.getRootLogger().addAppender(appender);
        runner = new Runner(home, "live");
        runner.start();
    }

    static int freePort() throws IOException {
        // Port 0 lets the system pick a free port, which is released again when the socket closes.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Polls every 20 ms for up to ten seconds and fails the test with the given text on timeout;
     * an interrupt becomes a RuntimeException.
     */
    static void await(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    boolean logged(String text) {
        // Substring match over all lines so far; null messages are skipped.
        return log.stream().anyMatch(line -> line != null && line.contains(text));
    }

    long count(String text) {
        return log.stream().filter(line -> line != null && line.contains(text)).count();
    }

    Stream output(String name) {
        // Null until the module creates the output, which tests use to tell an absent output from
        // an idle one.
        return (Stream) runner.getInstance().getProperties().getProperty(name);
    }

    /**
     * The item an output plays: null when it does not exist, "" when it plays nothing.
     */
    String playing(String output) {
        Stream stream = output(output);
        PlaylistItem item = stream == null ? null : stream.getCurrentItem();
        // Three answers: null for no output, "" for an output with no current item, else the item
        // name such as mp4:a.mp4.
        return stream == null ? null : item == null ? "" : item.getName();
    }

    void awaitPlaying(String output, String item) {
        await(output + " playing " + item, () -> item.equals(playing(output)));
    }

    void trust(SSLContext context) {
        http = HttpClient.newBuilder().cookieHandler(new CookieManager()).sslContext(context).build();
        scheme = "https";
    }

    /**
     * Headers as name, value pairs.
     */
    HttpResponse<String> send(String method, String path, String body, String... headers) throws Exception {
        // A null body becomes noBody, as GET, DELETE and OPTIONS calls send.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(scheme + "://localhost:" + port + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        // Headers come in name, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        // Only IOException is retried, up to 102 attempts 50 ms apart, about five seconds; HTTP
        // error codes are returned as they are.
        for (int tries = 0; ; tries++) {
            try {
                return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
            } catch (IOException e) {
                // The web server starts on its own thread after onAppStart.
                if (tries > 100) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
    }

    String get(String path) throws Exception {
        return send("GET", path, null).body();
    }

    static boolean portFree(int port) {
        // A refused connection means nothing listens on the port any more.
        try (Socket socket = new Socket("localhost", port)) {
            return false;
        } catch (IOException e) {
            return true;
        }
    }

    @Override
    public void close() {
        // The runner stops before the appender is removed so its stop messages are still recorded.
        runner.stop();
        Logger.getRootLogger().removeAppender(appender);
        await("port " + port + " to be free", () -> portFree(port));
    }
}
