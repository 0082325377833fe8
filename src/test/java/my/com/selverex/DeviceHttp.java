package my.com.selverex;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Host fix: on a device, HttpURLConnection closes a streamed request body itself when the response
 * is read, and a later flush() or close() of that body is a no-op; the host JVM's connection throws
 * "closed" there. UploadImage flushes after reading the response code, so the project upload
 * (Upload.ashx) gets a connection that behaves as a device's; every other URL is left as it is.
 */
public final class DeviceHttp {
    private DeviceHttp() {
    }

    public static synchronized void install() throws IOException {
        if (System.getProperty("selverex.deviceHttp") != null) {
            return;
        }
        // A URL made now keeps the JVM's own handler; new URL(base, spec) reuses it.
        final URL base = new URL("http://127.0.0.1/");
        URL.setURLStreamHandlerFactory(protocol -> !"http".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                URLConnection c = new URL(base, u.toString()).openConnection();
                return u.getPath().endsWith("/Upload.ashx") ? new Connection((HttpURLConnection) c) : c;
            }

            @Override
            protected int getDefaultPort() {
                return 80;
            }
        });
        System.setProperty("selverex.deviceHttp", "installed");
    }

    private static class Connection extends HttpURLConnection {
        private final HttpURLConnection c;
        private Body body;

        Connection(HttpURLConnection c) {
            super(c.getURL());
            this.c = c;
        }

        public void setDoInput(boolean b) { c.setDoInput(b); }
        public void setDoOutput(boolean b) { c.setDoOutput(b); }
        public void setUseCaches(boolean b) { c.setUseCaches(b); }
        public void setChunkedStreamingMode(int n) { c.setChunkedStreamingMode(n); }
        public void setRequestMethod(String m) throws java.net.ProtocolException { c.setRequestMethod(m); }
        public void setRequestProperty(String k, String v) { c.setRequestProperty(k, v); }
        public void connect() throws IOException { c.connect(); }
        public void disconnect() { c.disconnect(); }
        public boolean usingProxy() { return c.usingProxy(); }
        public InputStream getInputStream() throws IOException { endBody(); return c.getInputStream(); }
        public String getResponseMessage() throws IOException { endBody(); return c.getResponseMessage(); }

        public int getResponseCode() throws IOException {
            endBody();
            return c.getResponseCode();
        }

        public OutputStream getOutputStream() throws IOException {
            if (body == null) {
                body = new Body(c.getOutputStream());
            }
            return body;
        }

        private void endBody() throws IOException {
            if (body != null) {
                body.close();
            }
        }
    }

    /** A request body whose flush and close after the end are no-ops, as on a device. */
    private static class Body extends FilterOutputStream {
        private boolean closed;

        Body(OutputStream out) {
            super(out);
        }

        public void write(byte[] b, int off, int len) throws IOException { out.write(b, off, len); }

        public void flush() throws IOException {
            if (!closed) {
                out.flush();
            }
        }

        public void close() throws IOException {
            if (!closed) {
                closed = true;
                out.close();
            }
        }
    }
}
