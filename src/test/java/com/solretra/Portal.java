/*
 * Keeps one local server process for the whole test JVM and points it at a fresh temporary copy of
 * the sample data on each serve call. Tests can edit that copy, push PA events, block one host and
 * drive Robolectric's main looper until a condition holds. Control goes through short HTTP GETs to
 * the loopback default port, so serve must run before write, delete or pushPa.
 */
package com.solretra;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

/**
 * Test support: runs the portal stand-in (stubs/portal) in its own process, serving a fresh copy of
 * the sample data that a test may change, and runs the main looper while the app waits on it.
 */
public final class Portal {

    /**
     * Null until this JVM starts the server. It stays null when a server was already answering;
     * that server is reused and never destroyed here.
     */
    private static Process process;
    private static Path data;

    /**
     * Serves a fresh copy of the sample data, starting the stand-in when none answers.
     */
    public static synchronized void serve() throws Exception {
        if (process == null && !answers()) {
            // Runs the server source file with the current JDK's launcher. jdk.net.hosts.file
            // makes the child resolve host names from stubs/hosts, and all its output lands in
            // target/portal.log.
            process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                    "-Djdk.net.hosts.file=stubs/hosts", "stubs/portal/PortalStub.java", "stubs/portal/data")
                    .redirectErrorStream(true)
                    .redirectOutput(new File("target/portal.log"))
                    .start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            // Polls up to 300 times at 100 ms, about 30 seconds. If the server never answers, the
            // control call at the end throws.
            for (int i = 0; i < 300 && !answers(); i++) {
                Thread.sleep(100);
            }
        }
        // A new directory on each call, so every test starts from unchanged sample data.
        data = Files.createTempDirectory("portal");
        final Path sample = Paths.get("stubs/portal/data");
        try (Stream<Path> files = Files.walk(sample)) {
            // Files.walk visits a directory before its entries, so parent directories are created
            // before their files are copied.
            for (Path file : (Iterable<Path>) files::iterator) {
                final Path copy = data.resolve(sample.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(copy);
                } else {
                    Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        control("/stub/data?" + data.toAbsolutePath());
    }

    /**
     * Replaces the file served at the given path.
     */
    public static void write(String path, String content) throws IOException {
        // Drops the leading slash so the path resolves inside data, e.g.
        // "/asp/api/media/localelist" becomes data/asp/api/media/localelist.
        final Path file = data.resolve(path.substring(1));
        Files.createDirectories(file.getParent());
        Files.write(file, content.getBytes(StandardCharsets.UTF_8));
    }

    public static void delete(String path) throws IOException {
        Files.delete(data.resolve(path.substring(1)));
    }

    /**
     * Pushes a PA event value to every websocket client; returns how many it reached.
     */
    public static int pushPa(String value) throws IOException {
        return Integer.parseInt(control("/stub/pa?" + value).trim());
    }

    /**
     * Sends the requests for one host to a port where nothing answers; returns the selector to put
     * back with ProxySelector.setDefault.
     */
    public static ProxySelector unreachable(String host) {
        // The caller must restore the returned selector, or later HTTP in this JVM keeps the
        // redirect.
        final ProxySelector direct = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(!uri.getHost().equals(host) ? Proxy.NO_PROXY
                        : new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        return direct;
    }

    /**
     * Runs the main looper until the condition holds, for at most ten seconds.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // 1000 rounds of a 10 ms sleep give the ten seconds. Idling first runs tasks posted to the
        // main looper, so results delivered there are visible to the condition.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("condition not met");
    }

    /**
     * The app-data of sample title 1001, as its deep link carries it.
     */
    public static String appData() throws IOException {
        // Reads the third line of the original sample file, so edits made through write do not
        // affect it. The 9 below is the length of "app-data=".
        final String link = Files.readAllLines(Paths.get("stubs/portal/data/deeplinks.txt")).get(2);
        return link.substring(link.indexOf("app-data=") + 9);
    }

    public static String encode(String json) throws IOException {
        return URLEncoder.encode(json, "UTF-8");
    }

    private static boolean answers() {
        try {
            // A success also points the server at the original sample data. Any IOException,
            // including a refused connection, counts as not answering.
            control("/stub/data?" + Paths.get("stubs/portal/data").toAbsolutePath());
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static String control(String path) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1" + path).openConnection();
        connection.setConnectTimeout(1000);
        try (InputStream in = connection.getInputStream()) {
            // Only the first read is returned, at most 64 bytes; control replies are short.
            final byte[] body = new byte[64];
            final int n = in.read(body);
            return n > 0 ? new String(body, 0, n, StandardCharsets.UTF_8) : "";
        } finally {
            connection.disconnect();
        }
    }
}
