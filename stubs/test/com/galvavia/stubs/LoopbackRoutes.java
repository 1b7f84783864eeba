// Stand-in for DNS and TLS of the fixed https hosts the app reaches (see the class comment).
package com.galvavia.stubs;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Stands in for DNS and TLS of the fixed https hosts the app reaches outside its configured origin
 * (the storage origin the server stand-in hands out, the native-update download host): a routed
 * host is sent over plain HTTP to a loopback port. Every other host keeps the JDK's own handler
 * (Robolectric downloads its jars over https). The factory is installed once per JVM; the table
 * lives in a system property so copies of this class in other class loaders share it.
 */
public final class LoopbackRoutes {
    private static final String TABLE = "com.galvavia.stubs.routes";
    private static final String INSTALLED = "com.galvavia.stubs.routes.installed";

    private LoopbackRoutes() {}

    /** Sends https://host/... to http://127.0.0.1:port/... from now on. */
    public static void route(String host, int port) {
        install();
        synchronized (System.getProperties()) {
            unroute(host);
            System.setProperty(TABLE, System.getProperty(TABLE, "") + " " + host + "=" + port);
        }
    }

    public static void unroute(String host) {
        synchronized (System.getProperties()) {
            System.setProperty(TABLE, System.getProperty(TABLE, "").replaceAll(" " + java.util.regex.Pattern.quote(host) + "=[0-9]+", ""));
        }
    }

    private static String port(String host) {
        for (String entry : System.getProperty(TABLE, "").trim().split(" ")) {
            if (entry.startsWith(host + "=")) return entry.substring(host.length() + 1);
        }
        return null;
    }

    private static void install() {
        synchronized (System.getProperties()) {
            if (System.getProperty(INSTALLED) != null) return;
            URL defaults;
            try {
                // Made before the factory exists, so it carries the JDK's https handler; URLs built
                // against it inherit that handler.
                defaults = new URL("https://localhost/");
            } catch (IOException impossible) {
                throw new IllegalStateException(impossible);
            }
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new Forward(defaults) : null);
            System.setProperty(INSTALLED, "1");
        }
    }

    private static final class Forward extends URLStreamHandler {
        private final URL defaults;

        Forward(URL defaults) { this.defaults = defaults; }

        private URL target(URL url) throws IOException {
            String port = port(url.getHost());
            return port == null ? new URL(defaults, url.toExternalForm())
                    : new URL("http", "127.0.0.1", Integer.parseInt(port), url.getFile());
        }

        @Override protected URLConnection openConnection(URL url) throws IOException {
            return target(url).openConnection();
        }

        @Override protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
            return target(url).openConnection(proxy);
        }

        @Override protected int getDefaultPort() { return 443; }
    }
}
