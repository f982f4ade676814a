/*
 * Drives the module through Harness to reach its less common paths: a web port already taken, the
 * UI or startup stream turned off, starts that are past, future, repeating or looped, a startup
 * delay longer than the first due instruction, polling of the control file, basic login against
 * the server users, and the refusals of the playlist routes. Each test owns a Harness in
 * try-with-resources, so the module stops and its port is free before the next test. Assertions
 * read the collected log lines or what an output plays, polled through Harness.await with its
 * ten-second limit.
 */
package com.evvinia;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The branches and error paths of start, the worker, the control file and the web routes.
 */
class BranchesTest {

    /**
     * Formats a wall-clock time ms milliseconds before now in the pattern the start field takes,
     * down to milliseconds; ago(500) gives a start half a second in the past.
     */
    static String ago(long ms) {
        return new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS").format(new Date(System.currentTimeMillis() - ms));
    }

    @Test
    void startWithoutUiOrPortOrStartupStream() throws Exception {
        // The ServerSocket holds a free port so the web server of busy finds it taken; resources
        // close in reverse order, so both Harnesses stop before that port is released.
        try (ServerSocket taken = new ServerSocket(Harness.freePort());
             Harness busy = new Harness("scissor.ui.port=" + taken.getLocalPort());
             Harness off = new Harness("scissor.ui.enabled=false", "scissor.default.stream.startup=false")) {
            // A taken port stops only the web server: the default stream still reaches mux
            // afterwards.
            assertTrue(busy.logged("Error starting webserver on port " + taken.getLocalPort() + ". The port is already in use."));
            busy.awaitPlaying("mux", "live");
            assertTrue(off.logged("Scissor web UI is not enabled"));
            // With the startup stream off, mux still exists but plays nothing, which playing
            // reports as an empty string rather than null.
            off.awaitPlaying("mux", "");
        }
    }

    @Test
    void pastStartsAreIgnoredUnlessTheyRepeatOrAreNow() throws Exception {
        try (Harness h = new Harness()) {
            h.awaitPlaying("mux", "live");
            Thread.sleep(1000);
            // A single instruction half a second in the past is only warned about and not run.
            h.send("POST", "/scissor/instructions", "{\"stream\":\"cam1\",\"start\":\"" + ago(500) + "\"}");
            Harness.await("warning", () -> h.logged("Instruction start time already passed"));
            // A start of now is never counted as past: both outputs switch and the warning count
            // stays at one.
            h.send("POST", "/scissor/instructions", "[{\"stream\":\"cam1\",\"output\":\"now1\",\"start\":\"now\"},{\"stream\":\"cam2\",\"output\":\"now2\",\"start\":\"now\"}]");
            h.awaitPlaying("now1", "cam1");
            h.awaitPlaying("now2", "cam2");
            assertEquals(1, h.count("Instruction start time already passed"));
            // Nine seconds ago with a 10 s repeat puts the next run about one second ahead, so the
            // log reports it moved forward while mux still plays live, and then mux switches to
            // cam2.
            String repeating = "{\"stream\":\"cam2\",\"start\":\"" + ago(9000) + "\",\"repeat\":10}";
            h.send("POST", "/scissor/instructions", repeating);
            Harness.await("moved forward", () -> h.logged("Repeated (10s) instruction from the past found"));
            assertEquals("live", h.playing("mux"));
            h.awaitPlaying("mux", "cam2");
            // The replace works because the JSON has a single closing brace; adding removeRequest
            // to the same instruction takes it off the schedule.
            h.send("POST", "/scissor/instructions", repeating.replace("}", ",\"removeRequest\":true}"));
            Harness.await("removal", () -> h.logged("Removed timed instruction from schedule table"));
        }
    }

    @Test
    void futureStartsWaitAndRepeatsGoOnUntilRemoved() throws Exception {
        try (Harness h = new Harness()) {
            // now+1 starts a second later, so at half a second the output side does not exist yet
            // and playing returns null.
            h.send("POST", "/scissor/instructions", "{\"stream\":\"cam1\",\"output\":\"side\",\"start\":\"now+1\"}");
            Thread.sleep(500);
            assertEquals(null, h.playing("side"));
            h.awaitPlaying("side", "cam1");
            // With no start and a repeat of one second, no run is logged in the first half second,
            // then at least two runs show it keeps repeating.
            h.send("POST", "/scissor/instructions", "{\"stream\":\"cam2\",\"output\":\"side\",\"repeat\":1}");
            String run = "Switching to [cam2] by schedule (repeating in 1s)";
            Thread.sleep(500);
            assertEquals(0, h.count(run));
            Harness.await("two repeats", () -> h.count(run) >= 2);
            h.send("POST", "/scissor/instructions", "{\"stream\":\"cam2\",\"output\":\"side\",\"removeRequest\":true}");
            Harness.await("removal", () -> h.logged("Removed timed instruction from schedule table"));
            // After removal the count must stay frozen; 1.5 s is longer than the 1 s period, so
            // another run would have raised it.
            long runs = h.count(run);
            Thread.sleep(1500);
            assertEquals(runs, h.count(run));
        }
    }

    @Test
    void loopedInstructionsRepeatAndVodWithoutTheSettingEnds() throws Exception {
        try (Harness h = new Harness()) {
            h.awaitPlaying("mux", "live");
            // A looped list of two files, one second each, makes side go a, b and back to a.
            h.send("POST", "/scissor/instructions", "{\"streams\":[\"mp4:a.mp4\",\"flv:b.flv\"],\"output\":\"side\",\"duration\":1,\"loop\":true}");
            h.awaitPlaying("side", "mp4:a.mp4");
            h.awaitPlaying("side", "flv:b.flv");
            h.awaitPlaying("side", "mp4:a.mp4");
            // Without the return-to-live setting a file sent to mux ends with nothing playing.
            h.send("POST", "/scissor/instructions", "{\"stream\":\"mp4:a.mp4\",\"duration\":1}");
            h.awaitPlaying("mux", "mp4:a.mp4");
            h.awaitPlaying("mux", "");
        }
    }

    @Test
    void instructionsBeforeTheOutputsExistAreLogged() throws Exception {
        // The outputs appear 1.5 s after start, so the instruction due at 0.5 s comes too early
        // and is logged, while the one due at 2.5 s still switches mux to cam2.
        try (Harness h = new Harness("scissor.default.stream.startup.delay=1500")) {
            h.send("POST", "/scissor/instructions", "[{\"stream\":\"cam1\",\"start\":\"now+0.5\"},{\"stream\":\"cam2\",\"start\":\"now+2.5\"}]");
            Harness.await("message", () -> h.logged("The startup delay is longer than the first due instruction"));
            h.awaitPlaying("mux", "cam2");
        }
    }

    @Test
    void pollingRereadsTheControlFileEveryPeriod() throws Exception {
        // A control file with one line; a 200 ms watch period must produce at least three rereads,
        // and the log names the period used.
        Path control = Files.createTempDirectory("control").resolve("control.txt");
        Files.write(control, "{\"stream\":\"cam1\",\"output\":\"side\"}\n".getBytes());
        try (Harness h = new Harness("scissor.control.file=" + control, "scissor.control.file.watch.period=200")) {
            Harness.await("three rereads", () -> h.count("Reprocessing file") >= 3);
            assertTrue(h.logged("using  watch period 200"));
        }
    }

    @Test
    void basicAuthenticationWithoutUserTakesTheServerUsers() throws Exception {
        // With no user configured, basic login is checked against the conf/admin.password that
        // Harness writes; a credential with an extra :x part is refused with 401.
        try (Harness h = new Harness("scissor.ui.auth.basic=true")) {
            assertEquals(200, h.send("GET", "/scissor/mapping", null, "Authorization", JobsTest.basic("admin:secret")).statusCode());
            assertEquals(401, h.send("GET", "/scissor/mapping", null, "Authorization", JobsTest.basic("admin:secret:x")).statusCode());
        }
    }

    @Test
    void playlistRoutesRefuseWhatTheyCannotDo() throws Exception {
        try (Harness h = new Harness()) {
            String playlist = "{\"id\":\"p\",\"output\":\"out\",\"items\":[{\"name\":\"cam1\"},{\"name\":\"cam2\"}]}";
            // Posting the same id a second time answers 400.
            assertEquals(200, h.send("POST", "/scissor/playlist", playlist).statusCode());
            assertEquals(400, h.send("POST", "/scissor/playlist", playlist).statusCode());
            // Every route on an unknown playlist id answers 404.
            assertEquals(404, h.send("GET", "/scissor/playlist/q", null).statusCode());
            assertEquals(404, h.send("POST", "/scissor/playlist/q/items", "{\"name\":\"cam3\"}").statusCode());
            assertEquals(404, h.send("PUT", "/scissor/playlist/q/items/0", "{\"name\":\"cam3\"}").statusCode());
            assertEquals(404, h.send("POST", "/scissor/playlist/q/actions/next", null).statusCode());
            assertEquals(404, h.send("DELETE", "/scissor/playlist/q", null).statusCode());
            // The playlist has two items, so inserting at 3 and replacing at 2 are out of range
            // and answer 400.
            assertEquals(400, h.send("POST", "/scissor/playlist/p/items/3", "{\"name\":\"cam3\"}").statusCode());
            assertEquals(400, h.send("PUT", "/scissor/playlist/p/items/2", "{\"name\":\"cam3\"}").statusCode());
            // Item 0 is the one playing, and replacing it answers 409.
            assertEquals(409, h.send("PUT", "/scissor/playlist/p/items/0", "{\"name\":\"cam3\"}").statusCode());
            // Deleting needs a count, a count above zero and a numeric index; each missing piece
            // answers 400.
            assertEquals(400, h.send("DELETE", "/scissor/playlist/p/items/1", null).statusCode());
            assertEquals(400, h.send("DELETE", "/scissor/playlist/p/items/1?count=0", null).statusCode());
            assertEquals(400, h.send("DELETE", "/scissor/playlist/p/items/x?count=1", null).statusCode());
            // The answer reports nothing removed from the output stream and one item removed from
            // the scheduled list, and out keeps playing cam1.
            assertEquals("{\"removed\":false,\"wowzaStreamRemovedItemCount\":0,\"scheduledRemovedItemCount\":1}",
                    h.send("DELETE", "/scissor/playlist/p/items/0?count=1", null).body());
            assertEquals("cam1", h.playing("out"));
        }
    }
}
