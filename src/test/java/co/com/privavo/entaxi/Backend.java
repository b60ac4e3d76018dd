package co.com.privavo.entaxi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The backend stand-in for tests: each test starts a fresh one. ServerData reads its address once,
 * so every stand-in of this JVM listens on the same port.
 */
public final class Backend {

    public static final String DRIVER = "pedro@taxi.co", DRIVER_PASSWORD = "clave1";
    public static final String OTHER_DRIVER = "luisa@taxi.co";
    public static final double LATITUDE = 2.4448, LONGITUDE = -76.6147; // Popayán

    public static void stop() {
        HttpServer previous = (HttpServer) System.getProperties().get("entaxi.backend");
        if (previous != null) previous.stop(0);
    }

    public static void start() throws IOException {
        stop();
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

    /** Registers the passenger Ana on the stand-in; returns the id. */
    public static String register() throws IOException {
        return post("/entaxi2/index.php/pasajero/registro", "nombre", "Ana", "apellido", "Ruiz",
                "celular", "3001234567", "correo", "ana@correo.co", "contrasena", "secreta");
    }

    /** Registers a passenger on the stand-in and stores them as the logged-in user; returns the id. */
    public static String passenger(Context context) throws IOException {
        String id = register();
        Map<String, String> data = new HashMap<>();
        data.put(AppData.ID, id);
        data.put(AppData.NAME, "Ana");
        data.put(AppData.LASTNAME, "Ruiz");
        data.put(AppData.CEL, "3001234567");
        data.put(AppData.EMAIL, "ana@correo.co");
        data.put(AppData.DRIVER, "false");
        AppData.saveData(context, data);
        return id;
    }

    /** Logs the driver in on the stand-in, which makes them available, at a known position; returns the id. */
    public static String driver() throws IOException {
        post("/entaxi2/index.php/login/session", "correo", DRIVER, "contrasena", DRIVER_PASSWORD);
        post("/entaxi3/index.php/taxista_agregarServicio/obtener_taxista", "id", "1",
                "latitud", String.valueOf(LATITUDE + 0.001), "longitud", String.valueOf(LONGITUDE));
        return "1";
    }

    /** The passenger's request for a taxi at Popayán's centre; returns the service's id, or "0". */
    public static String service(String passengerId) throws IOException {
        return post("/entaxi3/index.php/pruebaServicio/registro", "latitud", String.valueOf(LATITUDE),
                "longitud", String.valueOf(LONGITUDE), "idpasajero", passengerId,
                "ubicacion", "Calle 5 # 4", "barrio", "Centro");
    }

    /** The class name of the next activity that the activity started, or null. */
    public static String next(Activity activity) {
        Intent intent = shadowOf(activity).peekNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** Runs the main looper, where Volley delivers its replies, until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
