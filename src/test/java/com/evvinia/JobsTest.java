/*
 * Checks each job of the module end to end through Harness: the default stream at startup,
 * shutdown of its threads and timers, the control file and its watcher, instructions and the
 * stream mapping, return to live after a file, a source published again, session and basic login,
 * queued and scheduled instructions, the state routes, thumbnails, CORS, HTTPS, playlists with
 * their notify URL, and the error answer. Responses are parsed with one shared Gson, which reads
 * JSON numbers as doubles, so numeric expectations are written as doubles. Each test owns its
 * Harness and so its own home, port and log.
 */
package com.evvinia;

import com.evvinia.scissor.Instruction;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;
import com.wowza.wms.stream.MediaStream;
import com.wowza.wms.stream.publish.IStreamActionNotify;
import com.wowza.wms.stream.publish.PlaylistItem;
import com.wowza.wms.stream.publish.Stream;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * One test for each job of the module, run through the runner as a user runs it.
 */
class JobsTest {
    static final Gson gson = new Gson();

    /**
     * Parses a JSON object into a raw Map whose numbers are Double and whose arrays are List.
     */
    static Map<?, ?> json(String body) {
        return gson.fromJson(body, Map.class);
    }

    /**
     * Names of the items in the output stream's own playlist, in order, to compare with what the
     * routes report.
     */
    static List<String> names(Stream stream) {
        return stream.getPlaylist().stream().map(PlaylistItem::getName).collect(Collectors.toList());
    }

    @Test
    void startOpensTheDefaultStreamInEveryOutputAfterTheDelay() throws Exception {
        // Two outputs listed with a space after the comma and a one-second delay; the log shows
        // them trimmed, and mux1 does not exist until the delay ends.
        try (Harness h = new Harness("scissor.default.output.stream=mux1, mux2", "scissor.default.stream=cam",
                "scissor.default.stream.startup.delay=1000")) {
            assertTrue(h.logged("Starting Scissor 2019.02.08, Free version"));
            assertTrue(h.logged("Time limit is 900s"));
            assertTrue(h.logged("Default output stream name(s): [mux1, mux2]"));
            assertTrue(h.logged("Default stream name is cam"));
            assertNull(h.output("mux1"));
            h.awaitPlaying("mux1", "cam");
            h.awaitPlaying("mux2", "cam");
            // The mapping is filled only after the outputs play, so it is polled; the output list
            // for cam is sorted so the test does not depend on its order.
            Harness.await("mapping", () -> json(get(h, "/scissor/mapping")).size() == 1);
            assertEquals(Arrays.asList("mux1", "mux2"), ((List<?>) json(h.get("/scissor/mapping")).get("cam")).stream().sorted().collect(Collectors.toList()));
            assertTrue(h.logged("Started Scissor UI on http://localhost:" + h.port));
        }
    }

    /**
     * Wraps h.get for use inside a BooleanSupplier, which cannot throw checked exceptions.
     */
    static String get(Harness h, String path) {
        try {
            return h.get(path);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    void stopEndsTheWorkerWatcherWebServerAndPlaylistTimer() throws Exception {
        Path control = Files.createTempDirectory("control").resolve("control.txt");
        // An empty control file is enough to start the watcher whose stop is checked below.
        Files.write(control, new byte[0]);
        try (Harness h = new Harness("scissor.control.file=" + control)) {
            // A playlist due one second later arms its start timer before the runner stops.
            assertEquals(200, h.send("POST", "/scissor/playlist", "{\"id\":\"p\",\"output\":\"later\",\"start\":\"now+1\",\"items\":[{\"name\":\"cam1\"}]}").statusCode());
            Harness.await("watcher", () -> h.logged("Started watching file"));
            // Stops the runner inside the try; close calls stop a second time afterwards.
            h.runner.stop();
            Harness.await("worker", () -> h.logged("Scissor worker thread finished in live/_definst_"));
            Harness.await("watcher stop", () -> h.logged("Scissor File watcher stopped normally"));
            Harness.await("port", () -> Harness.portFree(h.port));
            // Waiting past the playlist start shows its timer no longer fires: later exists but
            // plays nothing.
            Thread.sleep(1500);
            assertEquals("", h.playing("later"));
        }
    }

    @Test
    void controlFileIsQueuedAtStartAndWhenItChanges() throws Exception {
        Path folder = Files.createTempDirectory("control");
        Path control = folder.resolve("control.txt");
        Files.write(control, Arrays.asList("# comment", "", "not json", "{\"stream\":\"cam1\", bad", "{\"stream\":\"cam1\",\"output\":\"side\"}"));
        try (Harness h = new Harness("scissor.control.file=" + control)) {
            h.awaitPlaying("side", "cam1");
            assertEquals(1, h.count("Adding instruction from line"));
            assertTrue(h.logged("Adding instruction from line 5"));
            assertTrue(h.logged("Error parsing instruction from line {\"stream\":\"cam1\", bad"));
            Harness.await("watcher", () -> h.logged("Started watching file"));
            Thread.sleep(300);
            // A change to another file in the same folder does not cause a reread, so the count
            // stays at one after a second.
            Files.write(folder.resolve("other.txt"), "x".getBytes());
            Thread.sleep(1000);
            assertEquals(1, h.count("Reprocessing file"));
            // Appending to the control file itself is picked up and switches side to cam2.
            Files.write(control, "{\"stream\":\"cam2\",\"output\":\"side\"}\n".getBytes(), StandardOpenOption.APPEND);
            h.awaitPlaying("side", "cam2");
        }
        // A temporary file in the working directory, given by a path with no folder part; the
        // finally deletes it even if the test fails.
        Path bare = Files.createTempFile(Paths.get(""), "control", ".txt");
        try (Harness h = new Harness("scissor.control.file=" + bare)) {
            Harness.await("watcher", () -> h.logged("Started watching file " + bare));
            Thread.sleep(300);
            Files.write(bare, "{\"stream\":\"cam3\",\"output\":\"side\"}\n".getBytes());
            h.awaitPlaying("side", "cam3");
        } finally {
            Files.delete(bare);
        }
    }

    @Test
    void instructionsSwitchOutputsAndTheMappingFollows() throws Exception {
        try (Harness h = new Harness()) {
            h.awaitPlaying("mux", "live");
            // No output given, so mux, the default output, switches.
            h.send("POST", "/scissor/instructions", "{\"stream\":\"cam1\"}");
            h.awaitPlaying("mux", "cam1");
            // Two streams with one second each play in turn on side.
            h.send("POST", "/scissor/instructions", "{\"streams\":[\"mp4:a.mp4\",\"cam2\"],\"output\":\"side\",\"duration\":1}");
            h.awaitPlaying("side", "mp4:a.mp4");
            h.awaitPlaying("side", "cam2");
            Map<?, ?> mapping = json(h.get("/scissor/mapping"));
            assertEquals(Arrays.asList("mux"), mapping.get("cam1"));
            assertEquals(Arrays.asList("side"), mapping.get("cam2"));
            // live, played by no output now, keeps an entry with an empty list.
            assertEquals(Arrays.asList(), mapping.get("live"));
            h.send("POST", "/scissor/instructions", "{\"stream\":\"cam2\"}");
            h.awaitPlaying("mux", "cam2");
            // Switching mux to cam2 while side already plays it adds mux to the cam2 entry, and
            // the log shows that entry put once.
            assertEquals(1, h.count("Putting stream mapping entry (L): cam2 -> mux"));
        }
    }

    @Test
    void vodGoesBackToThePreviousLiveSource() throws Exception {
        // With the return setting on, mux goes back to live once the one-second file ends.
        try (Harness h = new Harness("scissor.return.to.previous.live.after.vod=true")) {
            h.awaitPlaying("mux", "live");
            h.send("POST", "/scissor/instructions", "{\"stream\":\"mp4:clip.mp4\",\"duration\":1}");
            h.awaitPlaying("mux", "mp4:clip.mp4");
            h.awaitPlaying("mux", "live");
        }
    }

    @Test
    void sourcePublishedAgainIsReopenedOnItsOutputsAfterThreeSeconds() throws Exception {
        try (Harness h = new Harness()) {
            h.awaitPlaying("mux", "live");
            // Start times of items on mux, added from the module's threads.
            List<Long> starts = new CopyOnWriteArrayList<>();
            h.output("mux").addListener(new IStreamActionNotify() {
                public void onPlaylistItemStart(Stream stream, PlaylistItem item) {
                    starts.add(System.currentTimeMillis());
                }

                public void onPlaylistItemStop(Stream stream, PlaylistItem item) {
                }
            });
            long published = System.currentTimeMillis();
            // Publishing live again; the restart on mux must come no sooner than 2900 ms later,
            // the three seconds less a margin for timing.
            h.runner.publish("live");
            Harness.await("restore", () -> !starts.isEmpty());
            assertTrue(starts.get(0) - published >= 2900);
            assertEquals("live", h.playing("mux"));
            MediaStream source = (MediaStream) h.runner.getInstance().getStreams().getStream("live");
            // The source holds one client listener while published, and unpublishing clears it.
            assertEquals(1, source.getClientListeners().size());
            h.runner.unpublish("live");
            assertTrue(source.getClientListeners().isEmpty());
        }
    }

    @Test
    void sessionLoginGuardsTheApi() throws Exception {
        try (Harness h = new Harness("scissor.rest.api.authentication=true")) {
            // Without a login the API and whoami answer 403, as does a wrong password; after a
            // good login the CookieManager sends the session cookie until logout.
            assertEquals(403, h.send("GET", "/scissor/mapping", null).statusCode());
            assertEquals(403, h.send("GET", "/scissor/whoami", null).statusCode());
            assertEquals(403, h.send("POST", "/scissor/login", "{\"username\":\"admin\",\"password\":\"wrong\"}").statusCode());
            assertEquals(200, h.send("POST", "/scissor/login", "{\"username\":\"admin\",\"password\":\"secret\"}").statusCode());
            assertEquals("You are admin", h.get("/scissor/whoami"));
            assertEquals(200, h.send("GET", "/scissor/mapping", null).statusCode());
            h.get("/scissor/logout");
            assertEquals(403, h.send("GET", "/scissor/mapping", null).statusCode());
        }
        try (Harness h = new Harness()) {
            // With authentication off, whoami says so instead of naming a user.
            assertEquals("Authorization suppressed", h.get("/scissor/whoami"));
        }
    }

    /**
     * Builds an Authorization header value from user:password encoded in Base64.
     */
    static String basic(String credentials) {
        return "Basic " + java.util.Base64.getEncoder().encodeToString(credentials.getBytes());
    }

    @Test
    void basicAuthenticationAsksForTheConfiguredUser() throws Exception {
        try (Harness h = new Harness("scissor.ui.auth.basic=true", "scissor.ui.auth.basic.user=op", "scissor.ui.auth.basic.password=pw")) {
            // No header: 401 with a Basic challenge; wrong password: 401; right pair: 200.
            HttpResponse<String> missing = h.send("GET", "/scissor/mapping", null);
            assertEquals(401, missing.statusCode());
            assertEquals("Basic", missing.headers().firstValue("WWW-Authenticate").orElse(null));
            assertEquals(401, h.send("GET", "/scissor/mapping", null, "Authorization", basic("op:nope")).statusCode());
            assertEquals(200, h.send("GET", "/scissor/mapping", null, "Authorization", basic("op:pw")).statusCode());
        }
    }

    @Test
    void instructionsAreQueuedAndScheduledOnesCancelled() throws Exception {
        try (Harness h = new Harness()) {
            String first = "{\"stream\":\"cam1\",\"output\":\"a\"}";
            String second = "{\"stream\":\"cam2\",\"output\":\"b\"}";
            // Posting an array answers with the hashCode of each parsed instruction, in order,
            // read here as doubles.
            List<?> codes = gson.fromJson(h.send("POST", "/scissor/instructions", "[" + first + "," + second + "]").body(), List.class);
            assertEquals(Arrays.asList((double) Instruction.fromLine(first).hashCode(), (double) Instruction.fromLine(second).hashCode()), codes);
            h.awaitPlaying("a", "cam1");
            h.awaitPlaying("b", "cam2");
            // Truncated JSON answers 400 with an errorMessage.
            HttpResponse<String> bad = h.send("POST", "/scissor/instructions", "{\"stream\":");
            assertEquals(400, bad.statusCode());
            assertTrue(json(bad.body()).containsKey("errorMessage"));
            // A start one second ahead is scheduled; DELETE on /scissor/instructions removes it,
            // so after 1.2 s output a still plays cam1.
            h.send("POST", "/scissor/instructions", "{\"stream\":\"cam3\",\"output\":\"a\",\"start\":\"now+1\"}");
            Harness.await("scheduling", () -> h.logged("Scheduling execution of instruction [cam3]"));
            assertEquals("{\"removed\":true}", h.send("DELETE", "/scissor/instructions", null).body());
            Harness.await("removal", () -> h.logged("Removed timed instruction from schedule table"));
            Thread.sleep(1200);
            assertEquals("cam1", h.playing("a"));
        }
    }

    @Test
    void stateIsReadFromTheRunningModule() throws Exception {
        try (Harness h = new Harness("scissor.ui.allowed.streamfiles=cam1,cam2")) {
            Path content = h.home.resolve("content");
            // Only regular files ending in mp4, in any case, are listed in name order; c.txt and
            // the folder d.mp4 are left out.
            Files.write(content.resolve("b.mp4"), new byte[0]);
            Files.write(content.resolve("a.MP4"), new byte[0]);
            Files.write(content.resolve("c.txt"), new byte[0]);
            Files.createDirectory(content.resolve("d.mp4"));
            assertEquals("[\"a.MP4\",\"b.mp4\"]", h.get("/scissor/vodFiles"));
            // Counts open file descriptors under /proc, so this step needs Linux; thirty listings
            // must leave fewer than ten extra handles open.
            int handles = new File("/proc/self/fd").list().length;
            for (int i = 0; i < 30; i++) {
                h.get("/scissor/vodFiles");
            }
            assertTrue(new File("/proc/self/fd").list().length < handles + 10);
            // Single values come back as JSON strings; the status of an output that does not exist
            // is 404.
            assertEquals("\"live\"", h.get("/scissor/applicationName"));
            assertEquals("\"cam1,cam2\"", h.get("/scissor/streams/allowed"));
            h.awaitPlaying("mux", "live");
            assertEquals("\"live\"", h.get("/scissor/streams/mux/status"));
            assertEquals(404, h.send("GET", "/scissor/streams/nothing/status", null).statusCode());
            h.runner.publish("cam1");
            h.send("POST", "/scissor/instructions", "{\"stream\":\"cam1\"}");
            h.awaitPlaying("mux", "cam1");
            // After cam1 is published and on mux, the list gives cam1 first with its output and a
            // protocol-relative thumbnail URL on the UI port with a t parameter, then mux marked
            // as mapped.
            List<?> streams = gson.fromJson(h.get("/scissor/streams"), List.class);
            Map<?, ?> cam1 = (Map<?, ?>) streams.get(0);
            assertEquals("cam1", cam1.get("name"));
            assertEquals(Arrays.asList("mux"), cam1.get("outputs"));
            assertTrue(((String) cam1.get("thumbnailUrl")).startsWith("//localhost:" + h.port + "/scissor/streams/cam1/thumbnail?t="));
            assertEquals("mux", ((Map<?, ?>) streams.get(1)).get("name"));
            assertEquals(true, ((Map<?, ?>) streams.get(1)).get("mapped"));
        }
    }

    @Test
    void thumbnailHasTheAskedSizeWithoutLogin() throws Exception {
        // The thumbnail route answers with session authentication on and no login; an unknown
        // stream is 404.
        try (Harness h = new Harness("scissor.rest.api.authentication=true")) {
            h.runner.publish("cam1");
            assertEquals(404, h.send("GET", "/scissor/streams/nothing/thumbnail", null).statusCode());
            // w, h and stretch give 640x360; with no parameters the image is 320x200.
            assertEquals("640x360", thumbnail(h, "/scissor/streams/cam1/thumbnail?w=640&h=360&fitmode=stretch"));
            assertEquals("320x200", thumbnail(h, "/scissor/streams/cam1/thumbnail"));
        }
    }

    /**
     * Sends through h.http to keep its cookies but reads bytes, checks the PNG content type and
     * decodes the image to give width x height.
     */
    static String thumbnail(Harness h, String path) throws Exception {
        HttpResponse<byte[]> response = h.http.send(HttpRequest.newBuilder(URI.create("http://localhost:" + h.port + path)).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        assertEquals("image/png", response.headers().firstValue("Content-Type").orElse(null));
        java.awt.image.BufferedImage image = ImageIO.read(new ByteArrayInputStream(response.body()));
        return image.getWidth() + "x" + image.getHeight();
    }

    @Test
    void corsHeadersAnswerPreflightAndOrigin() throws Exception {
        try (Harness h = new Harness()) {
            // The preflight echoes the asked method, lists Content-Type and Authorization and
            // allows credentials; a GET with an Origin gets that origin back rather than *.
            HttpResponse<String> preflight = h.send("OPTIONS", "/scissor/instructions", null,
                    "Access-Control-Request-Headers", "Content-Type", "Access-Control-Request-Method", "POST");
            assertEquals("Content-Type, Authorization", preflight.headers().firstValue("Access-Control-Allow-Headers").orElse(null));
            assertEquals("POST", preflight.headers().firstValue("Access-Control-Allow-Methods").orElse(null));
            assertEquals("true", preflight.headers().firstValue("Access-Control-Allow-Credentials").orElse(null));
            HttpResponse<String> answer = h.send("GET", "/scissor/mapping", null, "Origin", "http://ui.example");
            assertEquals("http://ui.example", answer.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
        }
    }

    @Test
    void httpsUsesTheKeyStoreOfTheSecureHostPort() throws Exception {
        Path keys = Files.createTempDirectory("keys");
        Path store = keys.resolve("keystore.jks");
        // keytool from the running JDK writes a JKS store with a localhost key; the same store
        // serves as the trust store of the test client.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "scissor",
                "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-storetype", "JKS",
                "-keystore", store.toString(), "-storepass", "secret123", "-keypass", "secret123").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(store.toFile())) {
            keyStore.load(in, "secret123".toCharArray());
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        // The keystore path goes through the VHostConfigHome variable and ../ to the key folder,
        // both folders coming from createTempDirectory; the log shows the path after expansion.
        try (Harness h = new Harness("scissor.ui.ssl.enabled=true",
                "server.ssl.keystore=${com.wowza.wms.context.VHostConfigHome}/../" + keys.getFileName() + "/keystore.jks",
                "server.ssl.keystore.password=secret123")) {
            h.trust(context);
            assertEquals("\"live\"", h.get("/scissor/applicationName"));
            assertTrue(h.logged("Keystore path (after expansion): " + h.home + "/../" + keys.getFileName()));
        }
    }

    @Test
    void playlistsChangeWhatTheOutputPlays() throws Exception {
        try (Harness h = new Harness()) {
            // clip.mp4 is stored as mp4:clip.mp4, as the later item lists show.
            h.send("POST", "/scissor/playlist", "{\"id\":\"p1\",\"output\":\"out\",\"items\":[{\"name\":\"cam1\"},{\"name\":\"clip.mp4\"}]}");
            h.awaitPlaying("out", "cam1");
            assertEquals("p1", ((Map<?, ?>) gson.fromJson(h.get("/scissor/playlist"), List.class).get(0)).get("id"));
            h.send("POST", "/scissor/playlist/p1/items", "{\"name\":\"cam2\"}");
            // Appending adds at the end; posting an array to index 0 inserts both items before the
            // first.
            h.send("POST", "/scissor/playlist/p1/items/0", "[{\"name\":\"cam3\"},{\"name\":\"cam4\"}]");
            assertEquals(Arrays.asList("cam3", "cam4", "cam1", "mp4:clip.mp4", "cam2"), names(h.output("out")));
            // Replacing item 0 works here because cam1, not cam3, is playing; deleting one item at
            // 1 drops cam4.
            h.send("PUT", "/scissor/playlist/p1/items/0", "{\"name\":\"cam5\"}");
            h.send("DELETE", "/scissor/playlist/p1/items/1?count=1", null);
            List<String> expected = Arrays.asList("cam5", "cam1", "mp4:clip.mp4", "cam2");
            assertEquals(expected, names(h.output("out")));
            List<?> items = (List<?>) json(h.get("/scissor/playlist/p1")).get("items");
            assertEquals(expected, items.stream().map(item -> ((Map<?, ?>) item).get("name")).collect(Collectors.toList()));
            // next moves past cam1 and answers with the new item.
            assertEquals("mp4:clip.mp4", json(h.send("POST", "/scissor/playlist/p1/actions/next", null).body()).get("name"));
            assertEquals("mp4:clip.mp4", h.playing("out"));
            // count=all from 0 removes cam5 and cam1 but keeps the playing item and those after
            // it.
            h.send("DELETE", "/scissor/playlist/p1/items/0?count=all", null);
            assertEquals(Arrays.asList("mp4:clip.mp4", "cam2"), names(h.output("out")));
            // Deleting the playlist removes both the output property and its stream.
            assertEquals("{\"removed\":true}", h.send("DELETE", "/scissor/playlist/p1", null).body());
            assertNull(h.output("out"));
            assertNull(h.runner.getInstance().getStreams().getStream("out"));
            // A playlist deleted before its start never creates its output.
            h.send("POST", "/scissor/playlist", "{\"id\":\"p2\",\"output\":\"later\",\"start\":\"now+1\",\"items\":[{\"name\":\"cam1\"}]}");
            assertEquals("{\"removed\":true}", h.send("DELETE", "/scissor/playlist/p2", null).body());
            Thread.sleep(1500);
            assertNull(h.output("later"));
        }
    }

    @Test
    void eachPlaylistItemStartIsPostedToTheNotifyUrl() throws Exception {
        List<String> posts = new CopyOnWriteArrayList<>();
        // A local HTTP server on a free port collects the body of each notification post.
        HttpServer receiver = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        receiver.createContext("/notify", exchange -> {
            posts.add(new String(exchange.getRequestBody().readAllBytes()));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        receiver.start();
        try (Harness h = new Harness("scissor.playlist.notify.url=http://localhost:" + receiver.getAddress().getPort() + "/notify")) {
            // The first item lasts one second, so the second notice is for cam2 at position 1.
            h.send("POST", "/scissor/playlist", "{\"id\":\"n\",\"output\":\"nout\",\"items\":[{\"name\":\"cam1\",\"duration\":1},{\"name\":\"cam2\"}]}");
            Harness.await("two notices", () -> posts.size() == 2);
            Map<?, ?> notice = json(posts.get(1));
            assertEquals("playlistItemStart", notice.get("event"));
            assertEquals("nout", notice.get("stream"));
            assertEquals(1.0, notice.get("position"));
            assertEquals("cam2", ((Map<?, ?>) notice.get("item")).get("name"));
        } finally {
            receiver.stop(0);
        }
    }

    @Test
    void anErrorAnswersWithItsDetails() throws Exception {
        try (Harness h = new Harness()) {
            // A playlist with only an id ends in a NullPointerException, and the 500 answer
            // carries exactly the message, a stack trace and the exception class name.
            HttpResponse<String> response = h.send("POST", "/scissor/playlist", "{\"id\":\"x\"}");
            assertEquals(500, response.statusCode());
            Map<?, ?> error = json(response.body());
            assertEquals(new HashSet<>(Arrays.asList("errorMessage", "stackTrace", "exception")), error.keySet());
            assertEquals("java.lang.NullPointerException", error.get("exception"));
        }
    }
}
