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
            protected URLConnection openConnection(URL url) throws IOException {
                URLConnection connection = new URL(base, url.toString()).openConnection();
                return url.getPath().endsWith("/Upload.ashx") ? new Connection((HttpURLConnection) connection) : connection;
            }

            @Override
            protected int getDefaultPort() {
                return 80;
            }
        });
        System.setProperty("selverex.deviceHttp", "installed");
    }

    private static class Connection extends HttpURLConnection {
        private final HttpURLConnection delegate;
        private Body body;

        Connection(HttpURLConnection delegate) {
            super(delegate.getURL());
            this.delegate = delegate;
        }

        public void setDoInput(boolean b) { delegate.setDoInput(b); }
        public void setDoOutput(boolean b) { delegate.setDoOutput(b); }
        public void setUseCaches(boolean b) { delegate.setUseCaches(b); }
        public void setChunkedStreamingMode(int n) { delegate.setChunkedStreamingMode(n); }
        public void setRequestMethod(String m) throws java.net.ProtocolException { delegate.setRequestMethod(m); }
        public void setRequestProperty(String k, String v) { delegate.setRequestProperty(k, v); }
        public void connect() throws IOException { delegate.connect(); }
        public void disconnect() { delegate.disconnect(); }
        public boolean usingProxy() { return delegate.usingProxy(); }
        public InputStream getInputStream() throws IOException { endBody(); return delegate.getInputStream(); }
        public String getResponseMessage() throws IOException { endBody(); return delegate.getResponseMessage(); }

        public int getResponseCode() throws IOException {
            endBody();
            return delegate.getResponseCode();
        }

        public OutputStream getOutputStream() throws IOException {
            if (body == null) {
                body = new Body(delegate.getOutputStream());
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
