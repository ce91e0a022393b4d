package jp.co.velbevan.safetylink;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import com.android.okhttp.HttpHandler;

/** Runs stubs/server/server.py (the stand-in of the app's server) on a free port of this machine. */
public final class StubServer implements AutoCloseable {
    public final String url;
    public final File data;
    private final Process process;

    /** args: further options of server.py, e.g. "--seed", another seed file. */
    public StubServer(String... args) throws IOException {
        useAndroidHttp();
        data = java.nio.file.Files.createTempDirectory("stub").toFile();
        java.util.List<String> cmd = new java.util.ArrayList<>(java.util.List.of(
                "python3", "stubs/server/server.py", "0", "--data", data.getPath()));
        cmd.addAll(java.util.List.of(args));
        process = new ProcessBuilder(cmd)
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        if (line == null) {
            throw new IOException("stub server did not start");
        }
        url = line.substring(line.indexOf("http"));
    }

    /**
     * Android's own HTTP stack (in android-all) serves http URLs, as on a device; the JVM's one
     * differs (it refuses a POST body without setDoOutput(true)). Once per JVM.
     */
    private static void useAndroidHttp() {
        if (System.getProperty("stub.androidHttp") == null) {
            System.setProperty("stub.androidHttp", "1");
            URL.setURLStreamHandlerFactory(protocol -> "http".equals(protocol) ? new HttpHandler() : null);
        }
    }

    @Override
    public void close() {
        process.destroy();
    }
}
