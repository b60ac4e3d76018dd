package co.com.privavo.entaxi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import backend.BackendServer;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

/**
 * The backend stand-in for tests: each test starts a fresh one. ServerData reads its address once,
 * so every stand-in of this JVM listens on the same port.
 */
public final class Backend {

    public static final String DRIVER = "pedro@taxi.co", DRIVER_PASSWORD = "clave1";
    public static final String OTHER_DRIVER = "luisa@taxi.co";

    public static void start() throws IOException {
        HttpServer previous = (HttpServer) System.getProperties().get("entaxi.backend");
        if (previous != null) previous.stop(0);
        if (System.getProperty("entaxi.server") == null) {
            try (ServerSocket socket = new ServerSocket(0)) {
                System.setProperty("entaxi.server", "http://127.0.0.1:" + socket.getLocalPort());
            }
            System.setProperty("http.keepAlive", "false");
        }
        Path drivers = Files.createTempFile("drivers", ".csv");
        Files.writeString(drivers, DRIVER + "," + DRIVER_PASSWORD + ",Pedro,Gómez,3001112233,ABC123\n"
                + OTHER_DRIVER + ",clave2,Luisa,Díaz,3004445566,XYZ789\n");
        int port = Integer.parseInt(System.getProperty("entaxi.server").replaceAll(".*:", ""));
        System.getProperties().put("entaxi.backend", BackendServer.start(port, drivers));
    }

    /** POSTs the fields (name, value, name, value...) to a path under the stand-in, as the app would. */
    public static String post(String path, String... fields) throws IOException {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2)
            body.append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8)).append('&');
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("entaxi.server") + path).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Runs the main looper, where Volley delivers its replies, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
