package bd.mobile.helpers;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.loopj.android.http.AsyncHttpClient;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Test helper: runs stubs/server.py as a child process on a free port and points the app at it,
 * and waits for the app's asynchronous work by idling the main looper.
 */
public class StubServer {

    private static Process process;
    public static int port;

    /** Starts a fresh server (its seed data only) on the given port, 0 for any free one. */
    public static void start(int onPort) throws Exception {
        process = new ProcessBuilder("python3", "stubs/server.py", String.valueOf(onPort))
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        port = Integer.parseInt(line.split(" ")[1]);
        Helper.baseUrl = "http://127.0.0.1:" + port + "/";
    }

    public static void start() throws Exception {
        start(0);
    }

    /** Points the app at a local port where nothing listens, for the jobs of the phone alone. */
    public static void none() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        Helper.baseUrl = "http://127.0.0.1:" + socket.getLocalPort() + "/";
    }

    /** Points the app at a local port that only listens, so a test can tell whether anything connected. */
    public static ServerSocket listen() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        Helper.baseUrl = "http://127.0.0.1:" + socket.getLocalPort() + "/";
        return socket;
    }

    /**
     * Lets the requests still in flight answer while their screens live, so that none lands in the
     * next test, then stops the server.
     */
    public static void stop() throws Exception {
        Field client = RestClient.class.getDeclaredField("client");
        client.setAccessible(true);
        final ThreadPoolExecutor requests = (ThreadPoolExecutor) ((AsyncHttpClient) client.get(null)).getThreadPool();
        waitFor(() -> requests.getActiveCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
        if (process != null) {
            process.destroy();
            process.waitFor();
            process = null;
        }
    }

    /** The server's answer to a GET of the path, as a second client would see it. */
    public static String get(String path) throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:" + port + "/" + path).openStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /** Idles the main looper until the condition holds, for at most twenty seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(10);
        }
    }
}
