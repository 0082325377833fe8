// Stand-in for ksoap2's HttpTransportSE: POSTs a SOAP 1.1 envelope to the service URL over
// HttpURLConnection and parses the answer into the envelope. A soap:Fault throws SoapFault;
// an HTTP error without one throws IOException.
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Sends the envelope's written XML as a fixed-length UTF-8 POST with a quoted SOAPAction, applying
 * the timeout to both connect and read, then parses the normal or error body into the envelope. A
 * fault in bodyIn throws SoapFault; otherwise a status of 400 or above throws IOException.
 */
public class HttpTransportSE {
    private final String url;
    private final int timeout;

    public HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    public void call(String soapAction, SoapEnvelope envelope) throws IOException {
        byte[] request = envelope.write().getBytes("UTF-8");
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            conn.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
            conn.setFixedLengthStreamingMode(request.length);
            OutputStream out = conn.getOutputStream();
            out.write(request);
            out.close();

            int code = conn.getResponseCode();
            String error = code < 400 ? null : "HTTP " + code + " " + conn.getResponseMessage();
            InputStream in = error == null ? conn.getInputStream() : conn.getErrorStream();
            if (in == null) {
                throw new IOException(error);
            }
            try {
                XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                parser.setInput(in, null);
                envelope.parse(parser);
            } catch (XmlPullParserException e) {
                throw new IOException(error != null ? error : "Not a SOAP answer: " + e.getMessage());
            }
            if (envelope.bodyIn instanceof SoapFault) {
                throw (SoapFault) envelope.bodyIn;
            }
            if (error != null) {
                throw new IOException(error);
            }
        } finally {
            conn.disconnect();
        }
    }
}
