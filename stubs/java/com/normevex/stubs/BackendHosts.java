// Points the app's backend hosts (push-backend.example, changelog-host.example, webapp.example)
// at the local Backend stand-in, for every http/https URL opened in this JVM.
package com.normevex.stubs;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Set;

public final class BackendHosts {
    static final String PORT = "backend.port", INSTALLED = "backend.hosts.installed";
    static final Set<String> HOSTS = Set.of("push-backend.example", "changelog-host.example", "webapp.example");

    private BackendHosts() { }

    /**
     * Sends those hosts to http://127.0.0.1:port. The URL factory can be set once per JVM and
     * Robolectric reloads classes per sandbox, so the mark and the port live in System
     * properties; a later call only changes the port.
     */
    public static void install(int port) {
        synchronized (System.getProperties()) { // one lock for every class loader
            System.setProperty(PORT, String.valueOf(port));
            if (System.getProperty(INSTALLED) != null) return;
            try {
                // A URL built on a same-protocol context URL inherits its handler, so these keep
                // the JDK's defaults (sun.net.www.protocol.*.Handler is not accessible on 17).
                URL http = new URL("http://127.0.0.1/"), https = new URL("https://127.0.0.1/");
                URL.setURLStreamHandlerFactory(p -> p.equals("http") ? new Rewriter(http, 80)
                        : p.equals("https") ? new Rewriter(https, 443) : null);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty(INSTALLED, "true");
        }
    }

    private static final class Rewriter extends URLStreamHandler {
        private final URL base;
        private final int defaultPort;

        Rewriter(URL base, int defaultPort) { this.base = base; this.defaultPort = defaultPort; }

        @Override protected int getDefaultPort() { return defaultPort; }

        @Override protected URLConnection openConnection(URL u) throws IOException {
            return target(u).openConnection();
        }

        @Override protected URLConnection openConnection(URL u, Proxy p) throws IOException {
            return target(u).openConnection(p);
        }

        private URL target(URL u) throws IOException {
            if (u.getHost() == null || !HOSTS.contains(u.getHost().toLowerCase()))
                return new URL(base, u.toExternalForm()); // as is, on the default handler
            String path = u.getPath().isEmpty() ? "/" : u.getPath();
            String query = u.getQuery() == null ? "" : "?" + u.getQuery();
            return new URL(base, "http://127.0.0.1:" + System.getProperty(PORT) + path + query);
        }
    }
}
