// Runner of the stand-in server (stubs/, see README): plays the streaming server's part for the
// module, in memory and without media.
package runner;

import com.evvinia.Scissor;
import com.wowza.wms.amf.AMFPacket;
import com.wowza.wms.application.IApplication;
import com.wowza.wms.application.IApplicationInstance;
import com.wowza.wms.application.WMSProperties;
import com.wowza.wms.stream.IMediaStream;
import com.wowza.wms.stream.IMediaStreamActionNotify;
import com.wowza.wms.stream.MediaStream;
import com.wowza.wms.stream.MediaStreamMap;
import com.wowza.wms.vhost.HostPort;
import com.wowza.wms.vhost.HostPortList;
import com.wowza.wms.vhost.IVHost;
import com.wowza.wms.vhost.SSLConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Given a server home, makes the application of conf/APPLICATION/Application.properties and its
 * instance _definst_ with those properties, a content folder for VOD files and the host ports
 * (a secure one when server.ssl.keystore is set), then starts the module in it.
 */
public class Runner {
    private final Scissor module = new Scissor();
    private final WMSProperties properties = new WMSProperties();
    private final MediaStreamMap streams = new MediaStreamMap();
    private final HostPortList hostPorts = new HostPortList();
    private final IApplicationInstance instance;
    private boolean stopped;

    public Runner(Path home, String applicationName) throws IOException {
        Path config = home.resolve("conf").resolve(applicationName).resolve("Application.properties").toAbsolutePath();
        Properties loaded = new Properties();
        try (Reader in = Files.newBufferedReader(config)) {
            loaded.load(in);
        }
        loaded.forEach((name, value) -> properties.setProperty((String) name, value));
        Path content = Files.createDirectories(home.resolve("content")).toAbsolutePath();

        // The plain port is fixed at 1935 and the secure one comes from the application's
        // properties. The streaming server instead takes its host ports from its virtual host
        // configuration.
        hostPorts.add(new HostPort(1935, null));
        String keyStore = properties.getPropertyStr("server.ssl.keystore", "");
        if (!keyStore.isEmpty()) {
            hostPorts.add(new HostPort(properties.getPropertyInt("server.ssl.port", 443),
                    new SSLConfig(keyStore, properties.getPropertyStr("server.ssl.keystore.password", ""))));
        }
        IVHost vhost = () -> hostPorts;

        IApplication application = new IApplication() {
            public String getName() {
                return applicationName;
            }

            public IVHost getVHost() {
                return vhost;
            }

            // The module reads ../../admin.password and ../../.. from here: conf/admin.password
            // and the home.
            public String getConfigPath() {
                return config.toString();
            }
        };
        instance = new IApplicationInstance() {
            public IApplication getApplication() {
                return application;
            }

            public String getName() {
                return "_definst_";
            }

            public WMSProperties getProperties() {
                return properties;
            }

            public IVHost getVHost() {
                return vhost;
            }

            public MediaStreamMap getStreams() {
                return streams;
            }

            public String getStreamStoragePath() {
                return content.toString();
            }
        };
    }

    public IApplicationInstance getInstance() {
        return instance;
    }

    public void start() {
        module.onAppStart(instance);
    }

    public synchronized void stop() {
        if (!stopped) {
            stopped = true;
            module.onAppStop(instance);
        }
    }

    public void publish(String name) {
        MediaStream stream = new MediaStream(name, new AMFPacket());
        streams.add(stream);
        module.onStreamCreate(stream);
        for (IMediaStreamActionNotify listener : stream.getClientListeners()) {
            listener.onPublish(stream, name, false, false);
        }
    }

    public void unpublish(String name) {
        IMediaStream stream = streams.getStream(name);
        if (stream instanceof MediaStream) {
            for (IMediaStreamActionNotify listener : ((MediaStream) stream).getClientListeners()) {
                listener.onUnPublish(stream, name, false, false);
            }
            module.onStreamDestroy(stream);
            streams.remove(stream);
        }
    }

    /**
     * Arguments: the server home (stubs/home) and the application (live). Standard input takes
     * "publish NAME", "unpublish NAME" and "stop".
     */
    public static void main(String[] args) throws IOException {
        BasicConfigurator.configure();
        Logger.getRootLogger().setLevel(Level.INFO);

        Runner runner = new Runner(Paths.get(args.length > 0 ? args[0] : "stubs/home"), args.length > 1 ? args[1] : "live");
        Runtime.getRuntime().addShutdownHook(new Thread(runner::stop));
        runner.start();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("stop")) {
                runner.stop();
                System.exit(0);
            } else if (words.length == 2 && words[0].equals("publish")) {
                runner.publish(words[1]);
            } else if (words.length == 2 && words[0].equals("unpublish")) {
                runner.unpublish(words[1]);
            } else if (!words[0].isEmpty()) {
                System.out.println("Commands: publish NAME, unpublish NAME, stop");
            }
        }
    }
}
