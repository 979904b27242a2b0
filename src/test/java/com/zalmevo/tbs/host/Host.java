package com.zalmevo.tbs.host;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The host's part of a run under Robolectric, shared by the tests and the start command: it starts
 * the server stand-in (stubs/server) that the app's host names point at (the build gives the JVM a
 * hosts file and a truststore for its certificate), and talks to its control endpoints.
 */
public final class Host {

    private static final String ADDR = System.getProperty("stub.addr", "127.0.0.1");
    private static final String BUILD_DIR = System.getProperty("build.dir", "target");

    private Host() {}

    /** Starts the server stand-in once per JVM (or reuses one already listening on this address). */
    public static synchronized void server() throws Exception {
        if (listening()) return;
        Process process = new ProcessBuilder("python3", "stubs/server/server.py",
                "--data", "stubs/server/data", "--certs", BUILD_DIR + "/stub-certs",
                "--state", BUILD_DIR + "/stub-state", "--addr", ADDR)
                .redirectError(new File(BUILD_DIR, "stub-server.log"))
                .start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String line;
        while ((line = out.readLine()) != null && !line.contains("READY")) { }
        if (line == null) throw new IllegalStateException("server stand-in did not start: see " + BUILD_DIR + "/stub-server.log");
    }

    private static boolean listening() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(ADDR, 80), 200);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Clears what the stand-in recorded and the data put into it. */
    public static void reset() throws Exception {
        control("POST", "reset", null);
    }

    /** The recorded requests that match the query (e.g. "kind=app&reqId=CUD001S"), as JSON. */
    public static String requests(String query) throws Exception {
        return control("GET", "requests" + (query == null ? "" : "?" + query), null);
    }

    /** Replaces one of the stand-in's data files (stubs/server/data/NAME.json) for this run. */
    public static void putData(String name, String json) throws Exception {
        control("PUT", "data/" + name, json);
    }

    public static String data(String name) throws Exception {
        return control("GET", "data/" + name, null);
    }

    private static String control(String method, String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://stub.local/__stub/" + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream os = connection.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        if (connection.getResponseCode() >= 400) {
            throw new IllegalStateException(method + " " + path + ": HTTP " + connection.getResponseCode());
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
