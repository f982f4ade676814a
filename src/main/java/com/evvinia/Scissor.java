/*
 * Wowza module that builds a stream-scheduling application from the server's lifecycle callbacks.
 * onAppStart reads module properties into a ScissorSettings object. It schedules a one-shot task
 * that creates the output streams and plays the default stream into them. It starts a
 * ScissorWorker that consumes a shared queue of Instruction objects, fed by the control-file
 * reprocessor and, when enabled, the web routes. The map from source stream to output streams is
 * shared by the worker, the routes and a StreamRestoreListener attached to each created stream.
 * onAppStop tears these parts down, and the other callbacks depend on onAppStart having run first.
 */
package com.evvinia;

import com.evvinia.common.HasApplication;
import com.evvinia.common.HasApplicationInstance;
import com.evvinia.common.ScissorSettings;
import com.evvinia.scissor.ControllerFileWatcher;
import com.evvinia.scissor.FileReprocessor;
import com.evvinia.scissor.Instruction;
import com.evvinia.scissor.ScissorPlaylistManager;
import com.evvinia.scissor.ScissorWorker;
import com.evvinia.scissor.StreamRestoreListener;
import com.evvinia.scissor.ui.ScissorRoutes;
import com.wowza.wms.application.IApplication;
import com.wowza.wms.application.IApplicationInstance;
import com.wowza.wms.application.WMSProperties;
import com.wowza.wms.module.ModuleBase;
import com.wowza.wms.stream.IMediaStream;
import com.wowza.wms.stream.IMediaStreamActionNotify;
import com.wowza.wms.stream.publish.Playlist;
import com.wowza.wms.stream.publish.Stream;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Main Scissor class that holds the application.
 * It contains the isolated worker thread that applies the instructions on the streams, and the web-server (if webui is enabled)
 *
 */
public class Scissor extends ModuleBase implements HasApplication, HasApplicationInstance {

    private static final String VERSION = "2019.02.08";
    /**
     * The startup log checks this text: a value starting with "free version", in any letter case,
     * is logged as it is, and any other value is logged after "licensed to ".
     */
    private static final String OWNER = "Free version";
    private long LICENSE_NUMBER = 1;
    /**
     * 900 * 1000 = 900000 ms, which is logged as "900s" and passed unchanged to ScissorWorker.
     */
    private static final long TIME_LIMIT = 900*1000; // Time in milliseconds

    private IApplicationInstance appInstance;
    private ScissorWorker worker;
    private ScissorSettings settings;
    /**
     * Maps a source stream name to the set of output stream names it is meant to play into. The
     * same map instance goes to the worker, the web routes and every StreamRestoreListener, so it
     * has to stay a concurrent map.
     */
    private Map<String, Set<String>> streamIntendedMapping;
    private ControllerFileWatcher fileWatcher;
    private ScissorRoutes server;
    private Set<String> muxedStreamList;

    private ScissorPlaylistManager playlistHolder;

    /**
     * Wowza calls module event methods with these names itself, so none of them is called from
     * this code.
     */
    @SuppressWarnings("unused")
    public void onAppStart(final IApplicationInstance instance) {
        // This must be set before any property is read, because the getProperty helpers below read
        // from appInstance.
        appInstance = instance;
        String fullName = instance.getApplication().getName() + "/" + instance.getName();


        this.streamIntendedMapping = new ConcurrentHashMap<>();
        this.muxedStreamList = ConcurrentHashMap.newKeySet();

        logInfo("Starting Scissor " + VERSION +
                ", " + (OWNER.toLowerCase().startsWith("free version") ? OWNER : "licensed to " + OWNER));
        logInfo("License number: " + LICENSE_NUMBER);
        logInfo("Time limit is " + TIME_LIMIT/1000 + "s");

        // Initializing and retrieving options from properties
        settings = new ScissorSettings();

        playlistHolder = new ScissorPlaylistManager(
            instance,
            Optional.ofNullable(getPropertyStr("scissor.playlist.notify.url", null))
        );

        // The local variable shadows the field, so the field is reached through "this". With the
        // value "a, b", split and trim give the outputs ["a", "b"]. A value without a comma, such
        // as the default "mux", becomes a single output.
        String muxedStreamList = getPropertyStr("scissor.default.output.stream", "mux");
        if (muxedStreamList.contains(",")) {
            String[] muxedStreams = muxedStreamList.split(",");
            int i=0;
            for(String muxedStream : muxedStreams) {
                muxedStreams[i] = muxedStream.trim();
                i++;
                this.muxedStreamList.add(muxedStream);
            }
            settings.setOutputStreams(muxedStreams);
        } else {
            settings.setOutputStreams(new String[]{ muxedStreamList });
            this.muxedStreamList.add(muxedStreamList);
        }

        String defaultStreamName = getPropertyStr("scissor.default.stream", "live");
        boolean defaultStreamStartup = getPropertyBoolean("scissor.default.stream.startup", true);
        // The default is 10000 ms, so with no setting the output streams appear 10 seconds after
        // start.
        int defaultStreamStartupDelay = getPropertyInt("scissor.default.stream.startup.delay", 10000);
        settings.setDefaultStream(defaultStreamName);

        // An empty value, which is the default, skips the whole control-file block below.
        String controlFile = getPropertyStr("scissor.control.file", "");
        int controlFileWatchPeriod = getPropertyInt("scissor.control.file.watch.period", 0);

        logInfo("Scissor is starting worker thread for application " + fullName);
        logInfo("Default output stream name(s): " + Arrays.toString(settings.getOutputStreams()));
        logInfo("Default stream name is " + settings.getDefaultStream());

        // The single channel for instructions: the reprocessor and the web routes add to it, and
        // the worker takes from it.
        ConcurrentLinkedQueue<Instruction> instructionQueue = new ConcurrentLinkedQueue<>();

        // Open the output streams once, after the startup delay
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Create the output streams and optionally play the default stream into them
                Set<String> streamSetForDefaultStream = ConcurrentHashMap.newKeySet();
                for (String str : settings.getOutputStreams()) {
                    // Output streams are created only inside this task, so until the delay passes
                    // none of them exists. Each one is stored in the instance properties under its
                    // own name, so it can be found from the application instance.
                    Stream stream = Stream.createInstance(instance, str);
                    instance.getProperties().setProperty(str, stream);
                    if (defaultStreamStartup) {
                        logInfo("Opening startup stream '" + defaultStreamName + "' in '" + str + "'");

                        Playlist playlist = new Playlist("startup");
                        playlist.addItem(defaultStreamName, -2, -1);
                        playlist.open(stream);

                        logInfo("Putting stream mapping entry: " + defaultStreamName + " -> " + str);
                        streamSetForDefaultStream.add(str);
                    }
                }

                if (defaultStreamStartup) {
                    // The entry is put only after the loop has finished, so other threads see
                    // either no entry or the complete set. When startup play is off, no entry is
                    // made at all.
                    streamIntendedMapping.put(defaultStreamName, streamSetForDefaultStream);
                }
                // The task runs once, so its timer thread ends here.
                timer.cancel();
            }
        }, defaultStreamStartupDelay);

        // The worker holds this same settings object, so the UI and return-to-live setters further
        // down change the object it already has.
        worker = new ScissorWorker(instance, settings, instructionQueue, TIME_LIMIT, streamIntendedMapping);
        worker.start();

        if (controlFile.length() > 0) {
            // Start the instruction file watcher
            FileReprocessor reprocessor = new FileReprocessor(getLogger(), instructionQueue);
            ControllerFileWatcher fileWatcher = new ControllerFileWatcher(instance, getLogger(), controlFile, controlFileWatchPeriod, reprocessor);
            this.fileWatcher = fileWatcher;
            // As a daemon thread, the watcher does not keep the JVM running on its own.
            fileWatcher.setDaemon(true);
            fileWatcher.start();
            // Parse the control file at start
            reprocessor.reprocess(controlFile);
        }

        // Start the web server

        settings.setSslEnabled(getPropertyBoolean("scissor.ui.ssl.enabled", false));
        // All of these default to an empty string or false when the property is missing.
        settings.setBasicUser(getPropertyStr("scissor.ui.auth.basic.user", ""));
        settings.setBasicPassword(getPropertyStr("scissor.ui.auth.basic.password", ""));
        settings.setBasicAuthEnabled(getPropertyBoolean("scissor.ui.auth.basic", false));
        settings.setAllowedStreamFiles(getPropertyStr("scissor.ui.allowed.streamfiles", ""));
        settings.setReturnToPreviousLive(getPropertyBoolean("scissor.return.to.previous.live.after.vod", false));

        if (getPropertyBoolean("scissor.ui.enabled", false)) {
            int port = getPropertyInt("scissor.ui.port", 4567);
            // The port is checked before ScissorRoutes is built, so a busy port only logs an error
            // and leaves server null.
            if (isPortAvailable(port)) {
                try {
                    // "this" is passed twice, once as HasApplication and once as
                    // HasApplicationInstance.
                    server = new ScissorRoutes(getLogger(), instructionQueue, this, this, streamIntendedMapping, settings, playlistHolder);
                    // The second argument is true only when scissor.rest.api.authentication is set
                    // to false.
                    server.start(port, !getPropertyBoolean("scissor.rest.api.authentication", true));

                    if (!settings.isSslEnabled()) {
                        logInfo("Started Scissor UI on http://localhost:" + port + " without SSL enabled");
                    } else {
                        logInfo("Started Scissor UI on https://localhost:" + port + " with SSL enabled");
                    }
                } catch (Throwable th) {
                    // Any Throwable, Errors included, is caught here, so a failing UI leaves the
                    // worker and the file watcher running.
                    logError("Error starting webserver on port " + port + ". Message: " + th.getMessage(), th);
                }
            } else {
                logError("Error starting webserver on port " + port + ". The port is already in use.");
            }
        } else {
            logInfo("Scissor web UI is not enabled");
        }
    }

    @SuppressWarnings("unused")
    public void onAppStop(final IApplicationInstance appInstance) {
        String fullName = appInstance.getApplication().getName() + "/" + appInstance.getName();
        logInfo("Stopping Scissor in application " + fullName);
        // worker and playlistHolder are created only in onAppStart, so this method assumes
        // onAppStart has run.
        worker.shutdown();

        // fileWatcher is set only when a control file was configured.
        if (fileWatcher != null) {
            logInfo("Stopping Scissor file watcher in application " + fullName);
            fileWatcher.stopWatching();
        }

        // server is set whenever the UI was enabled and the port check passed, even if start then
        // threw.
        if (server != null) {
            server.stop();
        }

        playlistHolder.stopTimer();
    }

    // Attaches a stream action listener to every created stream
    @SuppressWarnings("unused")
    public void onStreamCreate(final IMediaStream stream) {
        // A new listener is made for each stream, and all of them share the settings object and
        // the mapping.
        final StreamRestoreListener streamRestoreListener = new StreamRestoreListener(getLogger(), settings, appInstance, this.streamIntendedMapping);
        WMSProperties wmsPropertiesMutex = stream.getProperties();

        // This locks the same properties object that onStreamDestroy locks when it reads the
        // listener back under the same key.
        synchronized(wmsPropertiesMutex) {
            wmsPropertiesMutex.put("streamActionNotifier", streamRestoreListener);
        }

        logInfo("Adding client listener to stream " + stream.getName());
        stream.addClientListener(streamRestoreListener);
    }

    @SuppressWarnings("unused")
    public void onStreamDestroy(final IMediaStream stream) {
        IMediaStreamActionNotify saNotify = null;
        WMSProperties wmsPropertiesMutex = stream.getProperties();

        synchronized(wmsPropertiesMutex) {
            saNotify = (IMediaStreamActionNotify)stream.getProperties().get("streamActionNotifier");
        }

        // A stream with no stored listener under that key is left unchanged.
        if (saNotify != null) {
            logInfo("Removing client listener from stream " + stream.getName());
            stream.removeClientListener(saNotify);
        }
    }

    void logInfo(String txt) {
        getLogger().info(txt);
    }

    private void logError(String txt) {
        getLogger().error(txt);
    }

    private void logError(String txt, Throwable th) {
        getLogger().error(txt, th);
    }

    /**
     * Each of these helpers reads the property and then removes it, so a second read of the same
     * name returns the default. Every setting is therefore read exactly once, in onAppStart.
     */
    private String getPropertyStr(String name, String defaultValue) {
        String value = appInstance.getProperties().getPropertyStr(name, defaultValue);
        appInstance.getProperties().remove(name);
        return value;
    }

    private boolean getPropertyBoolean(String name, boolean defaultValue) {
        boolean value = appInstance.getProperties().getPropertyBoolean(name, defaultValue);
        appInstance.getProperties().remove(name);
        return value;
    }

    private int getPropertyInt(String name, int defaultValue) {
        int value = appInstance.getProperties().getPropertyInt(name, defaultValue);
        appInstance.getProperties().remove(name);
        return value;
    }

    /**
     * Returns true only if the port can be bound both by a TCP ServerSocket and by a UDP
     * DatagramSocket. If another process holds the TCP port, the first constructor throws
     * IOException and the result is false. On every path both sockets are closed in finally, so
     * the port is free again when the web server binds it.
     */
    private boolean isPortAvailable(int port) {
        ServerSocket ss = null;
        DatagramSocket ds = null;
        try {
            ss = new ServerSocket(port);
            ss.setReuseAddress(true);
            ds = new DatagramSocket(port);
            ds.setReuseAddress(true);
            return true;
        } catch (IOException e) {
        } finally {
            if (ds != null) {
                ds.close();
            }

            if (ss != null) {
                try {
                    ss.close();
                } catch (IOException e) {
                }
            }
        }

        return false;
    }

    @Override
    public IApplication getApplication() {
        return appInstance.getApplication();
    }

    @Override
    public IApplicationInstance getApplicationInstance() {
        return appInstance;
    }
}
