/*
 * Checks three sets of rules with JUnit 5: how Instruction.fromLine turns one JSON line into an
 * instruction or null, how a ScissorPlaylistItem read by Gson is normalized, and how
 * UserCredentials compare. Each test builds its objects from literal JSON or strings and asserts
 * on the result. No test shares state with another, so they can run in any order.
 */
package com.evvinia.scissor;

import com.evvinia.scissor.ui.UserCredentials;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The rules the jobs rest on: instruction lines, playlist items and credentials.
 */
class RulesTest {

    @Test
    void linesThatAreNoInstructionGiveNothing() {
        assertNull(Instruction.fromLine(null));
        assertNull(Instruction.fromLine("   "));
        // Leading spaces do not stop a # from marking the line as a comment, even when valid JSON
        // follows it.
        assertNull(Instruction.fromLine("  # {\"stream\":\"a\"}"));
        assertNull(Instruction.fromLine("stream=a"));
        assertNull(Instruction.fromLine("{\"stream\":"));
        // A start that is neither a date, NOW nor now+seconds rejects the whole line, not only the
        // start field.
        assertNull(Instruction.fromLine("{\"stream\":\"a\",\"start\":\"tomorrow\"}"));
        assertNull(Instruction.fromLine("{\"stream\":\"a\",\"start\":\"now+soon\"}"));
    }

    @Test
    void startsAreReadInEveryForm() throws Exception {
        // A start may carry milliseconds or not; without them the test expects .000, so 18:00:00
        // must equal 18:00:00.000.
        SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS");
        assertEquals(format.parse("2026.12.24 18:00:00.250"), Instruction.fromLine("{\"start\":\"2026.12.24 18:00:00.250\"}").getStart());
        assertEquals(format.parse("2026.12.24 18:00:00.000"), Instruction.fromLine("{\"start\":\"2026.12.24 18:00:00\"}").getStart());
        // The current time is taken before parsing, and a second of slack absorbs the time
        // fromLine takes. Upper-case NOW and lower-case now+1.5 are both accepted, and the latter
        // is expected 1500 ms later.
        long now = System.currentTimeMillis();
        assertTrue(Math.abs(Instruction.fromLine("{\"start\":\"NOW\"}").getStart().getTime() - now) < 1000);
        assertTrue(Math.abs(Instruction.fromLine("{\"start\":\"now+1.5\"}").getStart().getTime() - now - 1500) < 1000);
    }

    @Test
    void endAndDurationAreDerivedFromEachOther() throws Exception {
        Instruction withDuration = Instruction.fromLine("{\"start\":\"2026.12.24 18:00:00\",\"duration\":2.5}");
        // A duration of 2.5 seconds puts the end 2500 ms after the start.
        assertEquals(withDuration.getStart().getTime() + 2500, withDuration.getEnd().getTime());
        Instruction withoutDuration = Instruction.fromLine("{\"start\":\"2026.12.24 18:00:00\"}");
        // With neither duration nor end, the test expects an end 15000 ms after the start.
        assertEquals(withoutDuration.getStart().getTime() + 15000, withoutDuration.getEnd().getTime());
        Instruction withEnd = Instruction.fromLine("{\"start\":\"2026.12.24 18:00:00\",\"end\":\"2026.12.24 18:00:02.500\"}");
        // The end lies 2.5 s after the start, yet the expected duration is 2.0, so the derived
        // duration keeps whole seconds only.
        assertEquals(2.0, withEnd.getDuration());
        // Without a start there is no end, not even the 15 s default.
        assertNull(Instruction.fromLine("{\"stream\":\"a\"}").getEnd());
    }

    @Test
    void removeRequestsEqualTheInstructionTheyName() {
        // Equality and hashCode ignore repeat and removeRequest but not output or stream, so a
        // removal line matches the scheduled line with the same stream and start.
        Instruction scheduled = Instruction.fromLine("{\"stream\":\"a\",\"start\":\"2026.12.24 18:00:00\",\"repeat\":60}");
        Instruction remove = Instruction.fromLine("{\"stream\":\"a\",\"start\":\"2026.12.24 18:00:00\",\"removeRequest\":true}");
        assertEquals(scheduled, remove);
        assertEquals(scheduled.hashCode(), remove.hashCode());
        assertNotEquals(scheduled, Instruction.fromLine("{\"stream\":\"a\",\"start\":\"2026.12.24 18:00:00\",\"output\":\"b\"}"));
        assertNotEquals(scheduled, Instruction.fromLine("{\"stream\":\"b\",\"start\":\"2026.12.24 18:00:00\"}"));
    }

    @Test
    void aSingleStreamComesBeforeTheList() {
        // When both stream and streams are given, the single stream takes index 0 ahead of the
        // list.
        assertEquals("a", Instruction.fromLine("{\"stream\":\"a\",\"streams\":[\"b\",\"c\"]}").getStreams()[0]);
        assertEquals(2, Instruction.fromLine("{\"streams\":[\"b\",\"c\"]}").getStreams().length);
    }

    /**
     * Gson only fills fields, so each item goes through normalize before its getters are checked.
     * An exception from normalize reaches the caller, which the last assertion of
     * playlistItemsAreNormalized relies on.
     */
    static ScissorPlaylistItem item(String json) {
        ScissorPlaylistItem item = new Gson().fromJson(json, ScissorPlaylistItem.class);
        item.normalize();
        return item;
    }

    @Test
    void playlistItemsAreNormalized() {
        // A name ending in .MP4 counts as VOD, gains the mp4: prefix with its case kept, and plays
        // until its end; a name that already has a prefix keeps it unchanged.
        ScissorPlaylistItem vod = item("{\"name\":\"Clip.MP4\"}");
        assertTrue(vod.isVod());
        assertEquals("mp4:Clip.MP4", vod.getName());
        assertTrue(vod.isUntilEnd());
        assertEquals("flv:old.flv", item("{\"name\":\"flv:old.flv\"}").getName());
        // A plain name is live, and untilEnd read as true is cleared for it.
        ScissorPlaylistItem live = item("{\"name\":\"cam1\",\"duration\":5,\"untilEnd\":true}");
        assertFalse(live.isVod());
        assertFalse(live.isUntilEnd());
        assertThrows(IllegalArgumentException.class, () -> item("{\"duration\":5}"));
    }

    @Test
    void credentialsMatchExactly() {
        // A single string splits into name and password, with words past the second ignored. The
        // name match is case-sensitive, and a missing password does not equal the word null.
        assertEquals(new UserCredentials("admin", "secret"), new UserCredentials("admin secret extra"));
        assertNotEquals(new UserCredentials("admin", "secret"), new UserCredentials("Admin secret"));
        assertNotEquals(new UserCredentials("admin", "null"), new UserCredentials("admin"));
    }
}
