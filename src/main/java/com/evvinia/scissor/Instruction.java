/*
 * A scheduling entry parsed by Gson from one JSON line. A shared GsonBuilder carries a Date
 * adapter that accepts "now", "now+N" seconds or the pattern yyyy.MM.dd HH:mm:ss with optional
 * .SSS. fromLine fills in the derived end and duration before the instance is used. equals and
 * hashCode cover duration, end, loop, output, skipSeconds, start, stream and streams, but not
 * removeRequest, removeAllRequest, repeat or created, and compareTo orders by start.
 */
package com.evvinia.scissor;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.evvinia.common.NotObfuscated;
import com.wowza.wms.logging.WMSLogger;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * Scheduling instruction, parsed from a JSON line
 *
 */
public class Instruction implements NotObfuscated, Comparable<Instruction> {
    private Date start;
    private Date end;
    private String stream;
    private String[] streams;
    private boolean loop;

    private static transient GsonBuilder builder = new GsonBuilder();

    public static GsonBuilder builder() {
        return builder;
    }

    static {
        builder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
            private Date parseDate(JsonElement date) throws JsonParseException {
                if ( !(date instanceof JsonPrimitive)) {
                    throw new JsonParseException("The date should be a string value");
                }

                String dateAsString = date.getAsString();

                try {
                    // "now" matches in any letter case, but the "now+" prefix must be lowercase.
                    // For example, "now+90.5" gives the current time plus 90500 ms.
                    if (dateAsString.equalsIgnoreCase("now")) {
                        return new Date();
                    } else if (dateAsString.startsWith("now+")) {
                        String seconds = dateAsString.substring(4, dateAsString.length());
                        // An invalid number throws NumberFormatException, which the ParseException
                        // catch does not handle; fromLine then logs it and returns null.
                        Double secondsDouble = Double.parseDouble(seconds);
                        return new Date((long)(System.currentTimeMillis() + 1000 * secondsDouble));
                    } else {
                        // SimpleDateFormat is not thread-safe, so each shared instance is locked
                        // while it parses.
                        synchronized (dateFormatWithMillis) {
                            return dateFormatWithMillis.parse(dateAsString);
                        }
                    }
                } catch (ParseException e) {
                    // The form without millis is tried only after the form with millis fails, so a
                    // value that has millis keeps them.
                    try {
                        synchronized (dateFormat) {
                            return dateFormat.parse(dateAsString);
                        }
                    } catch (ParseException e2) {
                        throw new JsonParseException("The date should be in this pattern: yyyy.MM.dd HH:mm:ss[.SSS]");
                    }
                }
            }

            @Override
            public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                return parseDate(json);
            }
        });
    }

    private static DateFormat dateFormatWithMillis = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS");
    private static DateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");


    private double duration;
    private int skipSeconds;
    private String output;
    private boolean removeRequest;
    /**
     * Gson skips transient fields, so a JSON line can never set removeAllRequest.
     */
    private transient boolean removeAllRequest;
    /**
     * When the instruction was made, before its dates were parsed: a start not before it, such as
     * "now", had not passed when the instruction was queued.
     */
    transient long created = System.currentTimeMillis();

    private int repeat;


    public void setRemoveRequest(boolean removeRequest) {
        this.removeRequest = removeRequest;
    }

    public boolean isRemoveRequest() {
        return this.removeRequest;
    }

    public void setOutput(String output) {
        this.output = output;
    }

    public String getOutput() {
        return this.output;
    }

    public void setStream(String stream) {
        this.stream = stream;
    }

    public String getStream() {
        return stream;
    }

    public void setStreams(String[] streams) {
        this.streams = streams;
    }

    /**
     * A single stream wins over the streams array and comes back as a new one-element array. If
     * both are null, the result is null.
     */
    public String[] getStreams() {
        if (this.stream != null) {
            return new String[] {this.stream};
        } else {
            return this.streams;
        }
    }

    public void setDuration(int seconds) {
        this.duration = seconds;
    }

    public double getDuration() {
        // The derived value is stored back into duration, and long division drops the remainder:
        // 5500 ms between start and end gives 5.0.
        if (duration == 0 && start != null && end != null) {
            this.duration = (end.getTime() - start.getTime()) / 1000;
        }
        return duration;
    }

    public Date getStart() {
        return start;
    }

    public void setStart(Date date) {
        this.start = date;
    }

    public Date getEnd() {
        if (start != null) {
            // Fills a missing end only when start is known: start plus duration seconds (2.5 gives
            // 2500 ms), or start plus 15000 ms when duration is 0. A negative duration leaves end
            // null.
            if (end == null && duration > 0) {
                this.end = new Date(start.getTime() + (long)(duration * 1000));
            }
            if (end == null && duration == 0) {
                this.end = new Date(start.getTime() + 15000);
            }
        }
        return end;
    }

    public void setEnd(Date date) {
        this.end = date;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public boolean isLoop() {
        return loop;
    }

    public int getRepeat() {
        return repeat;
    }

    public void setRepeat(int repeat) {
        this.repeat = repeat;
    }

    // Parses a JSON instruction line; returns null for blank, comment or non-JSON lines
    public static Instruction fromLine(String line) {
        if (line == null || line.trim().isEmpty() || line.trim().startsWith("#")) {
            return null;
        }

        line = line.trim();

        if (!line.startsWith("{")) {
            return null;
        }

        // A new Gson is created from the shared builder on each call.
        Gson gson = builder.create();
        try {
            Instruction instr = gson.fromJson(line, Instruction.class);
            // Derives end and duration now, so equals, hashCode and consumers of the queue see the
            // filled-in values before a run derives them.
            instr.getEnd();
            instr.getDuration();
            return instr;
        } catch (Exception ex) {
            WMSLogger logger = WMSLogger.getLogger(Instruction.class);
            logger.error("Error parsing instruction from line " + line, ex);
            return null;
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        long temp;
        temp = Double.doubleToLongBits(duration);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        result = prime * result + ((end == null) ? 0 : end.hashCode());
        // 1231 and 1237 are the same values Boolean.hashCode uses for true and false.
        result = prime * result + (loop ? 1231 : 1237);
        result = prime * result + ((output == null) ? 0 : output.hashCode());
        result = prime * result + skipSeconds;
        result = prime * result + ((start == null) ? 0 : start.hashCode());
        result = prime * result + ((stream == null) ? 0 : stream.hashCode());
        result = prime * result + Arrays.hashCode(streams);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Instruction other = (Instruction) obj;
        if (Double.doubleToLongBits(duration) != Double.doubleToLongBits(other.duration))
            return false;
        if (end == null) {
            if (other.end != null)
                return false;
        } else if (!end.equals(other.end))
            return false;
        if (loop != other.loop)
            return false;
        if (output == null) {
            if (other.output != null)
                return false;
        } else if (!output.equals(other.output))
            return false;
        if (skipSeconds != other.skipSeconds)
            return false;
        if (start == null) {
            if (other.start != null)
                return false;
        } else if (!start.equals(other.start))
            return false;
        if (stream == null) {
            if (other.stream != null)
                return false;
        } else if (!stream.equals(other.stream))
            return false;
        if (!Arrays.equals(streams, other.streams))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "Instruction [start=" + start + ", end=" + end
                + ", stream=" + stream + ", streams=" + Arrays.toString(streams) + ", loop=" + loop + ", duration=" + duration
                + ", skipSeconds=" + skipSeconds + ", output=" + output + ", removeRequest=" + removeRequest + "]";
    }

    @Override
    public int compareTo(Instruction other) {
        // Both instructions must have a non-null start, or a NullPointerException is thrown.
        return this.start.compareTo(other.start);
    }

    public int getSkipSeconds() {
        return this.skipSeconds;
    }

    public void setSkipSeconds(int skipSeconds) {
        this.skipSeconds = skipSeconds;
    }

    public boolean isRemoveAllRequest() {
        return removeAllRequest;
    }

    public void setRemoveAllRequest(boolean removeAllRequest) {
        this.removeAllRequest = removeAllRequest;
    }

}
