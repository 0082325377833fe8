// Stand-in for ksoap2's SoapEnvelope: a SOAP 1.1 envelope. write() gives the request document
// with bodyOut in soap:Body; parse() reads the answer into bodyIn (a SoapFault for a soap:Fault,
// else the text of the response element's first child, or null when it has none or it is nil).
package org.ksoap2;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class SoapEnvelope {
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    public final int version;
    public Object bodyIn;
    public Object bodyOut;

    public SoapEnvelope(int version) {
        this.version = version;
    }

    public String write() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:xsi=\"" + XSI + "\" xmlns:soap=\"" + ENV + "\"><soap:Body>");
        writeBody(sb);
        return sb.append("</soap:Body></soap:Envelope>").toString();
    }

    protected abstract void writeBody(StringBuilder sb);

    /** p must be namespace aware and set on the answer. */
    public void parse(XmlPullParser p) throws IOException, XmlPullParserException {
        p.nextTag();
        p.require(XmlPullParser.START_TAG, ENV, "Envelope");
        p.nextTag();
        if ("Header".equals(p.getName())) {
            skip(p);
            p.nextTag();
        }
        p.require(XmlPullParser.START_TAG, ENV, "Body");
        bodyIn = null;
        if (p.nextTag() != XmlPullParser.START_TAG) {
            return;
        }
        if (ENV.equals(p.getNamespace()) && "Fault".equals(p.getName())) {
            String code = null, string = null;
            while (p.nextTag() == XmlPullParser.START_TAG) {
                if ("faultcode".equals(p.getName())) {
                    code = text(p);
                } else if ("faultstring".equals(p.getName())) {
                    string = text(p);
                } else {
                    skip(p);
                }
            }
            bodyIn = new SoapFault(code, string);
        } else if (p.nextTag() == XmlPullParser.START_TAG
                && !"true".equals(p.getAttributeValue(XSI, "nil"))) {
            // <MethodResponse><MethodResult>text</MethodResult></MethodResponse>
            bodyIn = text(p);
        }
    }

    /** The text inside the element p is on, read up to its end tag. */
    private static String text(XmlPullParser p) throws IOException, XmlPullParserException {
        StringBuilder sb = new StringBuilder();
        for (int depth = 1; depth > 0; ) {
            int type = p.next();
            if (type == XmlPullParser.TEXT) {
                sb.append(p.getText());
            } else if (type == XmlPullParser.START_TAG) {
                depth++;
            } else if (type == XmlPullParser.END_TAG) {
                depth--;
            }
        }
        return sb.toString();
    }

    private static void skip(XmlPullParser p) throws IOException, XmlPullParserException {
        text(p);
    }
}
