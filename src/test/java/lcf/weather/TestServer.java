/*
 * Runs a loopback HTTP proxy for tests that records each requested URL and answers it with
 * whatever the responder returns. The constructor makes a key pair with the JDK keytool and uses
 * it for TLS inside CONNECT tunnels. It installs a client context trusting that key as the JVM
 * default, then points the http and https proxy properties at its own port. An accept thread hands
 * each connection to serve, which turns direct, proxied and tunnelled requests into one full URL
 * for answer. Tests poll with await and call close once to restore the global settings.
 */
package lcf.weather;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * Test helper: an HTTP proxy on 127.0.0.1 that also answers plain requests to itself and
 * CONNECT tunnels (TLS with a certificate made by keytool, trusted as the default SSLContext).
 * Each request's full url goes to the responder; an answer with "cod":401 is sent as 401.
 */
public class TestServer {
    /**
     * Server threads write this and the test thread reads it, hence a copy-on-write list. Each URL
     * is added before the responder runs, so a request is counted even if its answer then fails.
     */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Volatile because tests replace it between cases while server threads read it; by default
     * every URL gets an empty JSON object.
     */
    public volatile Function<String, String> responder = url -> "{}";
    public final int port;
    private final ServerSocket mServer;
    private final SSLContext mServerTls;
    /**
     * Field initialisers run before the constructor body, so this holds the default context as it
     * was before the constructor replaces it.
     */
    private final SSLContext mPreviousTls = SSLContext.getDefault();
    private final String[] mPreviousProxy = new String[4];
    private static final String[] PROXY = {"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort"};

    public TestServer() throws Exception {
        File dir = Files.createTempDirectory("tls").toFile();
        File store = new File(dir, "ks.p12");
        // The alternative names cover the hosts the weather code contacts, so hostname checks pass
        // for tunnelled HTTPS. PKCS12 lets the one file serve as both key store and trust store
        // below.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "s", "-keyalg", "RSA", "-dname", "CN=test", "-validity", "2", "-storetype", "PKCS12",
                "-ext", "SAN=dns:www.foreca.ru,dns:api.openweathermap.org,dns:ru.api.openweathermap.org",
                "-keystore", store.getPath(), "-storepass", "secret", "-keypass", "secret").inheritIO().start();
        p.waitFor();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new FileInputStream(store), "secret".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "secret".toCharArray());
        mServerTls = SSLContext.getInstance("TLS");
        mServerTls.init(kmf.getKeyManagers(), null, null);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, tmf.getTrustManagers(), null);
        // This client context trusts only the generated certificate. Clients that take the default
        // context after this point accept this server until close puts back mPreviousTls.
        SSLContext.setDefault(client);

        mServer = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        port = mServer.getLocalPort();
        for (int i = 0; i < PROXY.length; i++)
            mPreviousProxy[i] = System.setProperty(PROXY[i], i % 2 == 0 ? "127.0.0.1" : String.valueOf(port));
        // Each connection gets its own thread so one slow client cannot hold up others. When close
        // shuts mServer, accept throws and this loop returns.
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    Socket s = mServer.accept();
                    new Thread(() -> serve(s)).start();
                } catch (Exception e) {
                    return;
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /** Idles the main looper until done holds, for 30 s at most. */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Runs the tasks posted to the Robolectric main looper, so callbacks posted there can
            // fire while this thread waits; yield gives the server threads a turn.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        assertTrue("no answer", done.getAsBoolean());
    }

    /** Stops and gives back the proxy settings and TLS context found at the start. */
    public void close() throws Exception {
        mServer.close();
        SSLContext.setDefault(mPreviousTls);
        for (int i = 0; i < PROXY.length; i++) {
            // System.setProperty throws on a null value, so a property that was unset before is
            // cleared instead.
            if (mPreviousProxy[i] == null) System.clearProperty(PROXY[i]);
            else System.setProperty(PROXY[i], mPreviousProxy[i]);
        }
    }

    private void serve(Socket socket) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String[] line = in.readLine().split(" ");
            while (!in.readLine().isEmpty()) ;
            String url = line[1];
            if (line[0].equals("CONNECT")) {
                socket.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".getBytes());
                String host = url.substring(0, url.indexOf(':'));
                SSLSocket tls = (SSLSocket) mServerTls.getSocketFactory().createSocket(socket, host, 443, true);
                tls.setUseClientMode(false);
                in = new BufferedReader(new InputStreamReader(tls.getInputStream(), StandardCharsets.UTF_8));
                // Inside the tunnel the request line carries only a path, so it is joined to the
                // host from the CONNECT target to rebuild the full URL.
                String path = in.readLine().split(" ")[1];
                while (!in.readLine().isEmpty()) ;
                answer(tls.getOutputStream(), "https://" + host + path);
                tls.close();
            } else {
                // A full URL comes from a client using the proxy and is passed on as is. A bare
                // path comes from a request sent straight to this port; it gets the loopback
                // origin prefixed, without the port.
                answer(socket.getOutputStream(), url.startsWith("/") ? "http://127.0.0.1" + url : url);
            }
            socket.close();
        } catch (Exception ignored) {
        }
    }

    private void answer(OutputStream out, String url) throws Exception {
        requests.add(url);
        byte[] body = responder.apply(url).getBytes(StandardCharsets.UTF_8);
        // A body containing "cod":401 is sent with status 401, as OpenWeather does for a refused
        // key, so clients that check the status see the refusal; every other body gets 200.
        String status = new String(body, StandardCharsets.UTF_8).contains("\"cod\":401") ? "401 Unauthorized" : "200 OK";
        out.write(("HTTP/1.1 " + status + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes());
        out.write(body);
        out.flush();
    }
}
