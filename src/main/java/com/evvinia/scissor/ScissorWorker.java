/*
 * Runs a thread that takes Instructions from a shared queue and plays them on Wowza output
 * streams, either at once or through InstructionTasks on a Timer. It also cancels scheduled tasks
 * when a remove or remove-all request arrives. handleInstruction builds a Wowza Playlist from the
 * instruction's streams, opens it on the output, and records in streamMappings which outputs each
 * live source feeds. StreamRestoreListener reads that map to put a source back on its outputs when
 * it is published again. handleInstruction is called both from the worker thread and from the
 * Timer thread, and the loop ends after shutdown() or once the run time has passed.
 */
package com.evvinia.scissor;

import com.evvinia.common.ScissorSettings;
import com.wowza.wms.application.IApplicationInstance;
import com.wowza.wms.logging.WMSLogger;
import com.wowza.wms.logging.WMSLoggerFactory;
import com.wowza.wms.stream.publish.IStreamActionNotify;
import com.wowza.wms.stream.publish.Playlist;
import com.wowza.wms.stream.publish.PlaylistItem;
import com.wowza.wms.stream.publish.Stream;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ScissorWorker extends Thread {

    /**
     * Milliseconds slept after each poll; one instruction is taken per pass, so ten queued
     * instructions take about 750 ms to drain.
     */
    private long pollInterval = 75;
    private volatile boolean running = true;
    private IApplicationInstance appInstance;
    private ScissorSettings settings;
    private ConcurrentLinkedQueue<Instruction> instructionQueue;
    private WMSLogger logger = WMSLoggerFactory.getLogger(ScissorWorker.class);
    private Timer timer;
    /**
     * A plain list is enough because only run() on the worker thread adds to it or removes from
     * it.
     */
    private List<InstructionTask> scheduledTasks = new ArrayList<>();
    private long runDurationMs;
    private long endTime;
    private String instanceName;
    private Map<String, Set<String>> streamMappings;
    /**
     * The output streams that already have the mapping listener below.
     */
    private Set<Stream> listenedStreams = ConcurrentHashMap.newKeySet();

    public ScissorWorker(IApplicationInstance appInstance, ScissorSettings settings,
                         ConcurrentLinkedQueue<Instruction> instructionQueue, long controllerRunDurationMs,
                         Map<String, Set<String>> streamMappings) {

        this.appInstance = appInstance;
        this.settings = settings;
        this.instructionQueue = instructionQueue;
        // Fixed at 1000 * 60 * 15 = 900,000 ms, so the worker stops fifteen minutes after run()
        // starts.
        this.runDurationMs = 1000 * 60 * 15;
        this.instanceName = String.format("%s/%s", appInstance.getApplication().getName(), appInstance.getName());
        this.streamMappings = streamMappings;

        this.timer = new Timer();
    }

    public void run() {

        log("Scissor worker thread is running in " + appInstance.getApplication().getName());

        long timeMs = System.currentTimeMillis();

        if (runDurationMs == 0) {
            // The loop condition reads an endTime of 0 as no limit.
            endTime = 0;
        } else {
            endTime = timeMs + runDurationMs;
            logger.info("Scissor end time is " + new Date(endTime));
        }

        while (running && (timeMs < endTime || endTime == 0)) {
            // Refreshed at the top of each pass, so the scheduling below measures from the current
            // time.
            timeMs = System.currentTimeMillis();
            try {
                Instruction inst = this.instructionQueue.poll();
                if (inst != null) {
                    if (inst.isRemoveRequest() || inst.isRemoveAllRequest()) {
                        for (Iterator<InstructionTask> it = this.scheduledTasks.iterator(); it.hasNext(); ) {
                            InstructionTask t = it.next();
                            // A remove request cancels only the tasks whose instruction equals it;
                            // remove-all cancels every task.
                            if (t.getInstruction().equals(inst) || inst.isRemoveAllRequest()) {
                                // cancel() stops further runs of a repeating task but does not
                                // interrupt a run already in progress.
                                t.cancel();
                                it.remove();
                                log("Removed timed instruction from schedule table");
                            }
                        }
                    } else {
                        if (inst.getStart() == null) {
                            log("Immediately switching to " + inst.getStream());

                            handleInstruction(inst);

                            if (inst.getRepeat() > 0) {
                                InstructionTask task = new InstructionTask(inst, this);
                                log("Scheduling repeated (" + inst.getRepeat() + "s) execution of instruction " + Arrays.toString(inst.getStreams()) + " effective from now");
                                // The instruction has just run, so the first repeat comes one
                                // interval later: a repeat of 30 schedules runs at now + 30,000 ms
                                // and every 30,000 ms after that.
                                timer.scheduleAtFixedRate(task, new Date(timeMs + (inst.getRepeat() * 1000)), inst.getRepeat()*1000);
                                scheduledTasks.add(task);
                            }
                        } else {
                            // The start is compared with the instruction's creation time, not with
                            // now. A start that falls after creation but is already behind now is
                            // still scheduled, and Timer then runs it at once.
                            InstructionTask task = new InstructionTask(inst, this);

                            // Every task put on the timer is added to scheduledTasks, so remove
                            // requests can cancel it.
                            if (inst.getStart().getTime() >= inst.created) {
                                if (inst.getRepeat() == 0) {
                                    log("Scheduling execution of instruction " + Arrays.toString(inst.getStreams()) + " to " + inst.getStart());
                                    timer.schedule(task, inst.getStart());
                                } else {
                                    log("Scheduling repeated (" + inst.getRepeat() + "s) execution of instruction " + Arrays.toString(inst.getStreams()) + " to " + inst.getStart());
                                    timer.scheduleAtFixedRate(task, inst.getStart(), inst.getRepeat() * 1000);
                                }

                                scheduledTasks.add(task);
                            } else {
                                if (inst.getRepeat() == 0) {
                                    logWarning("Instruction start time already passed, ignoring instruction " + inst);
                                } else {
                                    log("Repeated (" + inst.getRepeat() + "s) instruction from the past found, scheduling it for the future " + inst);
                                    long startTime = inst.getStart().getTime();

                                    // Rolls the start forward by whole intervals to the first one
                                    // at or after now. Example: start 10:00:00, repeat 60 and now
                                    // 10:02:30 give 10:03:00, which keeps the original phase.
                                    while (startTime < timeMs) {
                                        startTime += inst.getRepeat() * 1000;
                                    }

                                    timer.scheduleAtFixedRate(task, new Date(startTime), inst.getRepeat() * 1000);
                                    scheduledTasks.add(task);
                                }
                            }
                        }
                    }
                }

                // Sleeping after each pass keeps the loop from spinning while the queue is empty.
                Thread.sleep(pollInterval);
            } catch (Exception e) {
                // Every failure, InterruptedException included, is logged and the loop carries on;
                // only running and the end time stop it.
                this.logger.error("Exception in Scissor worker thread: " + e.toString(), e);
            }
        }

        // Tells a stop caused by the time limit apart from one caused by shutdown().
        if (endTime > 0 && timeMs >= endTime) {
            logWarning("Time limit reached, Scissor worker thread stopped in " + this.instanceName);
        } else {
            log("Scissor worker thread finished in " + this.instanceName);
        }

    }

    public final void handleInstruction(Instruction inst) {

        this.logger.info("Handle due instruction called on Worker " + this.hashCode());

        Stream mediaStream = null;

        if (inst.getOutput() != null) {
            mediaStream = (Stream) appInstance.getProperties().getProperty(inst.getOutput());
            if (mediaStream == null) { // Start up a new Stream
                this.logger.info("Starting up a new output stream " + inst.getOutput());

                mediaStream = Stream.createInstance(appInstance, inst.getOutput());
                appInstance.getProperties().put(inst.getOutput(), mediaStream);
            }
        } else { // Else just append to the first stream
            // Without an output, the first configured output stream is used, and it is not created
            // if missing, so a null here falls through to the check below.
            mediaStream = (Stream)appInstance.getProperties().getProperty(settings.getOutputStreams()[0]);
        }

        if (mediaStream == null) {
            log("The startup delay is longer than the first due instruction, please make sure that the first instruction is due later");
            return;
        }

        String startedItemName = null;
        String previousLive = null;

        if (mediaStream.getCurrentItem() != null) {
            startedItemName = mediaStream.getCurrentItem().getName();
        }

        // A name with a colon, such as an mp4: prefixed file, is taken as VOD; only a live name is
        // remembered for the return below.
        if (startedItemName != null && !startedItemName.contains(":")) {
            previousLive = startedItemName;
        }

        // The playlist is stored under the instruction's stream name, replacing any earlier
        // playlist stored under that name.
        Playlist wowzaPlaylist = new Playlist(inst.getStream());
        appInstance.getProperties().setProperty(wowzaPlaylist.getName(), wowzaPlaylist);


        boolean onlyVod = true;
        for(String item : inst.getStreams()) {
            // Only the mp4: and flv: prefixes count as VOD here; any other name is added as a live
            // source.
            if (!item.startsWith("mp4:") && !item.startsWith("flv:")) {
                log("Adding live stream " + item + " into a playlist");
                onlyVod = false;
                // Live items start at -2, and a duration of 0 becomes -1, meaning play until the
                // end.
                wowzaPlaylist.addItem(item, -2, inst.getDuration() == 0? -1 : (int)inst.getDuration());

                log("Putting stream mapping entry: " + item + " -> " + mediaStream.getName());

                // The mapping is recorded here as intended; the listener below corrects it when
                // the item actually starts.
                if (streamMappings.containsKey(item)) {
                    streamMappings.get(item).add(mediaStream.getName());
                } else {
                    Set<String> mappedStreams = ConcurrentHashMap.newKeySet();
                    mappedStreams.add(mediaStream.getName());
                    streamMappings.put(item, mappedStreams);
                }
            } else {
                log("Adding " + item + " into a playlist.");
                wowzaPlaylist.addItem(item, inst.getSkipSeconds(), inst.getDuration() == 0 ? -1 : (int) inst.getDuration());
            }
        }

        // With the setting on, an output that played a live source goes back to it after an
        // instruction of VOD items only.
        if (settings.isReturnToPreviousLive() && previousLive != null && onlyVod) {
            log("Adding previous live stream " + previousLive + " into a playlist after VOD");
            wowzaPlaylist.addItem(previousLive, -2, -1);
        }

        // Each stream gets the listener once. When a live item starts, the output is removed from
        // every other source's set, so each output maps only to the live source it is playing.
        if (listenedStreams.add(mediaStream)) mediaStream.addListener(new IStreamActionNotify() {
            public void onPlaylistItemStart(Stream stream, PlaylistItem playlistItem) {
                String item = playlistItem.getName();
                String streamName = stream.getName();

                if (item.contains(":")) {
                    // This is vod, do not register this
                } else {
                    log("Putting stream mapping entry (L): " + item + " -> " + streamName);

                    // Completely remove all other entries into the streams list
                    for(Map.Entry<String,Set<String>> pair : streamMappings.entrySet()) {
                        // Example: out1 is listed under camA and camB; when camB starts on out1,
                        // out1 is removed from camA's set, leaving camA empty and camB holding
                        // out1.
                        if (!Objects.equals(pair.getKey(), item)) {
                            if (pair.getValue().remove(streamName)) {
                                log("Removed old intended mapping: " + pair.getKey() + " -> " + streamName);
                            }
                        }
                    }

                    if (streamMappings.containsKey(item)) {
                        streamMappings.get(item).add(streamName);
                    } else {
                        Set<String> mappedStreams = ConcurrentHashMap.newKeySet();
                        mappedStreams.add(streamName);
                        streamMappings.put(item, mappedStreams);
                    }
                }
            }

            public void onPlaylistItemStop(Stream stream, PlaylistItem playlistItem) {
            }
        });

        // isLoop decides whether the playlist starts over after its last item.
        wowzaPlaylist.setRepeat(inst.isLoop());

        // Opening the playlist on the stream replaces whatever the stream was playing.
        wowzaPlaylist.open(mediaStream);
    }

    public final synchronized void shutdown() {
        // The loop sees this within one poll interval, plus the time taken by any instruction
        // being handled.
        running = false;
        // Cancelling the Timer discards every scheduled InstructionTask, and the timer cannot be
        // used again.
        this.timer.cancel();
    }

    void log(String message) {
        logger.info(message);
    }
    private void logWarning(String message) {
        logger.warn(message);
    }
}
