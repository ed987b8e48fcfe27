package com.mivorio.dev233649.app217592;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

/**
 * Starts stubs/server.py on localhost:8089 once per test run, as the app's URL settings expect.
 */
public final class StubServer {

    public static final String BASE = "http://localhost:8089";
    private static Process process;

    private StubServer() {
    }

    public static synchronized void start() throws Exception {
        // Any listener on 8089 counts as up, including one left by another run. Then nothing is
        // started, process stays null, and stop() leaves that server running.
        if (isUp()) {
            return;
        }
        process = new ProcessBuilder("python3", "stubs/server.py", "8089")
                .directory(new File(System.getProperty("user.dir")))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
        // Kills the server when the JVM exits, even if no test stopped it.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // Waits up to 100 × 100 ms (10 s) for the port. It returns even if the server is still
        // down, and then requests fail.
        for (int i = 0; i < 100 && !isUp(); i++) {
            Thread.sleep(100);
        }
    }

    /** Stops a server that this run started, to try the app with the host down. */
    public static synchronized void stop() throws Exception {
        if (process != null) {
            process.destroy();
            process.waitFor();
            process = null;
        }
    }

    private static boolean isUp() {
        try (Socket socket = new Socket("127.0.0.1", 8089)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
