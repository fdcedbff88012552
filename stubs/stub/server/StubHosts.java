/*
 * Stand-in for the Android host's network, not part of the app: the app's https URLs of the
 * stand-in server hosts (www.googleapis.com, api.cloud.example, analytics.example) are sent to
 * the stand-in servers in stubs/ on this machine's loopback; every other https host is refused.
 * It also lets the JDK's HttpURLConnection accept PATCH, as Android's does (needs
 * --add-opens java.base/java.net=ALL-UNNAMED).
 */
package stub.server;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public final class StubHosts {
    private static final String PREFIX = "stub.host.";

    private StubHosts() {
    }

    /** Sends https://host/... to http://127.0.0.1:port/... from now on. */
    public static synchronized void route(String host, int port) {
        System.setProperty(PREFIX + host, String.valueOf(port));
        if (System.getProperty(PREFIX + "installed") != null) {
            return;
        }
        try {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new Handler() : null);
        } catch (Error alreadySet) {
            // set by an earlier class loader of this JVM; it reads the same properties
        }
        allowPatch();
        System.setProperty(PREFIX + "installed", "true");
    }

    private static void allowPatch() {
        try {
            Field field = HttpURLConnection.class.getDeclaredField("methods");
            field.setAccessible(true);
            String[] methods = (String[]) field.get(null);
            for (int i = 0; i < methods.length; i++) {
                if ("TRACE".equals(methods[i])) {
                    methods[i] = "PATCH";
                }
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new IllegalStateException("PATCH needs --add-opens java.base/java.net=ALL-UNNAMED", e);
        }
    }

    private static final class Handler extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            String port = System.getProperty(PREFIX + url.getHost());
            if (port == null) {
                throw new IOException("no route to " + url.getHost() + " on this machine");
            }
            return new URL("http", "127.0.0.1", Integer.parseInt(port), url.getFile()).openConnection();
        }
    }
}
