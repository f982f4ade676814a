package com.evvinia.scissor.ui;

import com.google.gson.Gson;
import com.evvinia.common.HasApplication;
import com.evvinia.common.HasApplicationInstance;
import com.evvinia.common.ScissorSettings;
import com.evvinia.scissor.Instruction;
import com.evvinia.scissor.ScissorPlaylistManager;
import com.wowza.wms.amf.AMFPacket;
import com.wowza.wms.logging.WMSLogger;
import com.wowza.wms.stream.IMediaStream;
import com.wowza.wms.stream.MediaStreamMap;
import com.wowza.wms.stream.publish.Stream;
import com.wowza.wms.transcoder.thumbnailer.ThumbnailerRequest;
import com.wowza.wms.transcoder.thumbnailer.ThumbnailerResponse;
import com.wowza.wms.transcoder.thumbnailer.ThumbnailerUtils;
import com.wowza.wms.transcoder.util.TranscoderStreamUtils;
import com.wowza.wms.vhost.HostPort;
import com.wowza.wms.vhost.HostPortList;

import edu.emory.mathcs.backport.java.util.concurrent.WMSTimeUnit;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSLock;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.MDC;

import spark.Service;

public final class ScissorRoutes {

    private final WMSLogger logger;

    private final ConcurrentLinkedQueue<Instruction> instructions;

    private final HasApplicationInstance instanceSource;

    private final HasApplication appSource;

    private final ScissorSettings settings;

    private final ScissorPlaylistManager playlistManager;

    private Service service;

    /**
     * Gson instance used to serialize responses to the client.
     */
    private final Gson gson = Instruction.builder().create();

    private final Map<String, Set<String>> streamMappings;

    public ScissorRoutes(final WMSLogger logger,
                         final ConcurrentLinkedQueue<Instruction> instructions,
                         final HasApplication appSource,
                         final HasApplicationInstance instanceSource,
                         final Map<String, Set<String>> streamMappings,
                         final ScissorSettings settings,
                         final ScissorPlaylistManager playlistManager) {
        this.logger = logger;
        this.instructions = instructions;
        this.appSource = appSource;
        this.instanceSource = instanceSource;
        this.streamMappings = streamMappings;
        this.settings = settings;
        this.playlistManager = playlistManager;
    }

    public final void start(final int port, final boolean authorizationSuppressed) {
        // Wiring up web services (REST API) for Scissor.
        // Static content in Spark is served from the /META-INF/resources/ folder on the classpath.

        service = Service.ignite()
                .staticFileLocation("/META-INF/resources/")
                .port(port);

        // If SSL is enabled, then load the Spark service with the SSL parameters from the keystore.
        //
        // The ${com.wowza.wms.context.VHostConfigHome} macro in the keystore path is expanded here.
        if (settings.isSslEnabled()) {
            final HostPortList hostPorts = appSource.getApplication()
                    .getVHost()
                    .getHostPortsList();
            if(hostPorts != null) {
                for (int hostPortIndex = 0; hostPortIndex < hostPorts.size(); ++hostPortIndex) {
                    final HostPort hostPort = hostPorts.get(hostPortIndex);
                    if(hostPort.getSSLConfig() != null && hostPort.isSecure()) {
                        logger.info("Found SSL config in VHost with port " + hostPort.getPort());

                        String keystorePathOriginal = hostPort.getSSLConfig().getKeyStorePath();
                        logger.info("Keystore path (before expansion): " + keystorePathOriginal);

                        String expandedKeystorePath = keystorePathOriginal.replace(
                                "${com.wowza.wms.context.VHostConfigHome}",
                                Paths.get(appSource.getApplication().getConfigPath(), "..", "..", "..")
                                .normalize()
                                .toFile()
                                .getAbsolutePath()
                        );
                        logger.info("Keystore path (after expansion): " + expandedKeystorePath);
                        service.secure(
                                expandedKeystorePath,
                                hostPort.getSSLConfig().getKeyStorePass(),
                                null,
                                null
                        );
                    }
                }
            }
        }

        // Setting up basic authentication on the REST API.
        // Use the configured REST API user if there is one,
        // otherwise load the credentials from Wowza's admin.password file.
        if (settings.isBasicAuthEnabled()) {
            logger.info("Setting up basic authentication on the REST API");
            List<UserCredentials> userCredentials = new ArrayList<>();
            if (settings.getBasicUser().length() > 0) {
                userCredentials.add(new UserCredentials(settings.getBasicUser(), settings.getBasicPassword()));
                logger.info("Using REST API username " + settings.getBasicUser() + " and ***** password");
            } else {
                logger.info("Using username and password from Wowza server setup");
                userCredentials = loadAdminCredentials();
            }
            service.before(new BasicAuthFilter("/scissor/*", userCredentials));
        }

        // REST API methods.
        service.post("/scissor/login", new LoginRoute(appSource, logger,
                    loadAdminCredentials()),
                gson::toJson);
        service.get("/scissor/logout", (req, res) -> {
            if (req.session() != null) {
                req.session().invalidate();
            }
            res.status(200);
            return null;
        }, gson::toJson);
        service.post("/scissor/instructions", new InstructionRoute(instructions, logger),
                gson::toJson);
        service.delete("/scissor/instructions", new DeleteAllInstructionRoute(instructions, logger),
                gson::toJson);
        service.get("/scissor/applicationName", (req, res) ->
                this.appSource.getApplication().getName(), gson::toJson);
        service.get("/scissor/mapping", (req, res) ->
                this.streamMappings, gson::toJson);
        service.get("/scissor/streams/:stream/status", (req, res) -> {
            final Stream stream = (Stream) this.instanceSource.getApplicationInstance()
                    .getProperties().getProperty(req.params("stream"));
            if (stream == null) {
                service.halt(404);
                return "No such stream: " + req.params("stream");
            }
            return stream.getCurrentItem() == null ? "no playlist item is active" : stream.getCurrentItem().getName();
        }, gson::toJson);
        service.get("/scissor/vodFiles", (req, res) -> {
            final String appInstanceVodStorage =
                    this.instanceSource.getApplicationInstance().getStreamStoragePath(); // e.g. /Wowza/content
            final Path vodStorage = Paths.get(appInstanceVodStorage); // e.g. /Wowza/content
            // Get list of files of .mp4 type; the listing is closed with its directory handle
            try (java.util.stream.Stream<Path> files = Files.list(vodStorage)) {
                final List<String> vodFiles = files
                        .filter(f -> Files.isRegularFile(f))  // files only, no directories
                        .filter(f -> f.getFileName().toString().toLowerCase().endsWith(".mp4"))  // only mp4
                        .map(f -> f.getFileName().toString())  // relative file name without path
                        .sorted()
                        .collect(Collectors.toList());  // put results into a list
                return vodFiles;
            }
        }, gson::toJson);
        service.get("/scissor/streams/allowed", (req, res) -> {
            return this.settings.getAllowedStreamFiles();
            }, gson::toJson);
        service.get("/scissor/streams", (req, res) -> {
            final MediaStreamMap streams = this.instanceSource.getApplicationInstance().getStreams();
            // The read lock keeps the list of streams from being modified while it is read.
            // It's a read/write lock, so multiple readers will be allowed, but only one writer.
            // It should be super fast unless somebody is holding a write lock.
            final WMSLock readLock = streams.getStreamListLock().readLock();
            boolean lockAcquired = false;
            try {
                // Block for up to 500 milliseconds trying to lock the media stream map
                lockAcquired = readLock.tryLock(500, WMSTimeUnit.MILLISECONDS);
                if (lockAcquired) {
                    logger.info("Size of media stream map is " + streams.getStreams().size());
                    final List<LiveStreamDescriptor> streamsResponse = streams.getStreams().stream().map(s -> {
                        String encodedStreamName = null;
                        // UTF-8 is always supported, so this exception cannot happen.
                        try {
                            encodedStreamName = URLEncoder.encode(s.getName(), "utf8");
                        } catch (UnsupportedEncodingException e) {
                            // see comment above
                        }
                        boolean isMapped = this.streamMappings.containsValue(s.getName());
                        for (Set<String> mappedOutputs : this.streamMappings.values()) {
                            if (mappedOutputs.contains(s.getName())) {
                                isMapped = true;
                                break;
                            }
                        }
                        return new LiveStreamDescriptor(s.getName(),
                                isMapped,
                                this.streamMappings.get(s.getName()),
                                "//" + req.headers("host")
                                        + "/scissor/streams/" + encodedStreamName
                                        + "/thumbnail?t=" + System.currentTimeMillis());
                    }).distinct()
                    .sorted(Comparator.comparing(LiveStreamDescriptor::getName))
                    .collect(Collectors.toList());
                    return streamsResponse;
                }
            } finally {
                if (lockAcquired) {
                    readLock.unlock();
                }
            }
            logger.info("Could not lock the media stream map");
            service.halt(503);
            return "Service too busy";
        }, gson::toJson);
        service.get("/scissor/streams/:stream/thumbnail", (req, res) -> {
            final IMediaStream stream = this.instanceSource.getApplicationInstance()
                    .getStreams().getStream(req.params("stream"));
            if (stream == null) {
                service.halt(404);
                return null;
            }
            final AMFPacket keyFrame = stream.getLastKeyFrame();
            if (keyFrame == null) {
                service.halt(404);
                return null;
            }
            String fitMode = req.queryParams("fitmode");
            if (fitMode == null) {
                fitMode = "letterbox";
            }
            String widthStr = req.queryParams("w");
            String heightStr = req.queryParams("h");
            int width;
            try {
                width = Integer.parseInt(widthStr);
            } catch (NumberFormatException e) {
                width = 320;
            }
            int height;
            try {
                height = Integer.parseInt(heightStr);
            } catch (NumberFormatException e) {
                height = 200;
            }
            final int fitModeCode = TranscoderStreamUtils.frameSizeFitModeToId(fitMode);
            final ThumbnailerRequest thumbRequest = new ThumbnailerRequest(stream, width, height, fitModeCode);
            thumbRequest.addPacket(keyFrame);
            final ThumbnailerResponse thumbnail = ThumbnailerUtils.generateThumbnail(
                    this.appSource.getApplication().getVHost(),
                    thumbRequest);
            if (thumbnail == null) {
                service.halt(404);
                return null;
            }
            final BufferedImage image = ThumbnailerUtils.nativeImageToBufferedImage(thumbnail);
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ImageIO.write(image, "png", baos);
            res.header("Content-Type", "image/png");
            res.raw().getOutputStream().write(baos.toByteArray());
            return null;
        }, gson::toJson);
        // Before any call to Scissor REST API, we want to check that the user is logged in
        service.before((req, res) -> {
            MDC.put("applicationName", appSource.getApplication().getName());
            MDC.put("applicationInstanceName", instanceSource.getApplicationInstance().getName());
            final String path = req.pathInfo();
            if (path.equalsIgnoreCase("/scissor/whoami")) {
                // Special case: this endpoint is for the UI to know if the user is logged in or not
                if (authorizationSuppressed) {
                    // shortcut: if authorization is disabled, answer with 200, so the UI
                    // displays the app without requiring the user to log in.
                    service.halt(200, "Authorization suppressed");
                } else {
                    if (req.session(false) != null
                            && req.session(false).attribute("username") != null) {
                        // Logged in, answer with username
                        service.halt(200, "You are " + req.session(false).attribute("username"));
                    } else {
                        // Not logged in yet, answer with 403 (forbidden)
                        service.halt(403, "You are not logged in yet");
                    }
                }
            }
            if (path.startsWith("/scissor")
                    // Login must be allowed without authentication, that goes without saying...
                    && !path.equals("/scissor/login")
                    // OPTIONS requests pass through without authentication
                    && !req.requestMethod().equals("OPTIONS")
                    // Thumbnail endpoint should not require authorization, because it might be called by images
                    // embedded in HTML
                    && !(path.startsWith("/scissor/streams/") && path.endsWith("/thumbnail")
                            && req.requestMethod().equals("GET"))
                    && !authorizationSuppressed) {
                // check that the user is logged in
                if (req.session(false) == null || req.session(false).attribute("username") == null) {
                    service.halt(403, "You are not authorized");
                }
            }
        });
        // Prepare any AJAX OPTIONS call to be confirmed as good to go by the CORS filter
        service.before(new CorsHeadersFilter());
        // options route for all paths to produce appropriate headers
        service.options("/*", new CorsPreflightRoute(),
                gson::toJson);

        // Error handling
        // If there's an error and we can't fulfill the request, answer with a 500 and a full stack trace
        service.exception(Exception.class, (e, req, res) -> {
            res.status(500);
            Map<String,String> errorMap = new HashMap<>();
            errorMap.put("errorMessage", e.getMessage());
            errorMap.put("stackTrace", ExceptionUtils.getStackTrace(e));
            errorMap.put("exception", e.getClass().getCanonicalName());
            res.body(gson.toJson(errorMap));
            logger.error("Error handling web request " + req.contextPath(), e);
        });

        // Set up routes for playlist management
        service.path("/scissor/playlist", new PlaylistRoutes(service, settings, playlistManager, gson));

        // All web service methods except thumbnails respond with application/json content type
        service.after((req, res) -> {
            if (!req.pathInfo().endsWith("/thumbnail")) {
                res.type("application/json");
            }
        });

        service.init();
    }

    public final void stop() {
        service.stop();
    }

    /**
     * Reads username and password combinations from the admin.password file
     * and returns a list of available credentials.
     * @return List of user credentials
     */
    private List<UserCredentials> loadAdminCredentials() {
        final String configPath = this.instanceSource.getApplicationInstance()
                .getApplication().getConfigPath();
        logger.info("Config path is " + configPath);
        final Path adminPasswordPath = Paths.get(configPath, "..", "..", "admin.password").normalize();
        final File adminPasswordFile = adminPasswordPath.toFile();
        logger.info("Trying to read from file " + adminPasswordFile.getAbsolutePath());
        if (adminPasswordFile.exists() && adminPasswordFile.canRead()) {
            final List<UserCredentials> credentials;
            try (java.util.stream.Stream<String> lines = Files.lines(adminPasswordPath)) {
                credentials = lines
                        .filter(line -> !line.trim().startsWith("#"))  // filter out comments
                        .map(UserCredentials::new)  // one set of credentials per line
                        .collect(Collectors.toList());  // get the list of credentials
            } catch (IOException ex) {
                logger.error(ex.getMessage(), ex);  // log the exception
                return new ArrayList<>();  // return an empty list
            }
            return credentials;
        } else {
            logger.error("admin.password file not found or not readable at "
                    + adminPasswordFile.getAbsolutePath());
            throw new RuntimeException("admin.password file not found or not readable at "
                    + adminPasswordFile.getAbsolutePath());
        }
    }
}
