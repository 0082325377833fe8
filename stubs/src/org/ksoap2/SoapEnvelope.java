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

    /** The parser must be namespace aware and set on the answer. */
    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, ENV, "Envelope");
        parser.nextTag();
        if ("Header".equals(parser.getName())) {
            skip(parser);
            parser.nextTag();
        }
        parser.require(XmlPullParser.START_TAG, ENV, "Body");
        bodyIn = null;
        if (parser.nextTag() != XmlPullParser.START_TAG) {
            return;
        }
        if (ENV.equals(parser.getNamespace()) && "Fault".equals(parser.getName())) {
            String code = null, string = null;
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                if ("faultcode".equals(parser.getName())) {
                    code = text(parser);
                } else if ("faultstring".equals(parser.getName())) {
                    string = text(parser);
                } else {
                    skip(parser);
                }
            }
            bodyIn = new SoapFault(code, string);
        } else if (parser.nextTag() == XmlPullParser.START_TAG
                && !"true".equals(parser.getAttributeValue(XSI, "nil"))) {
            // <MethodResponse><MethodResult>text</MethodResult></MethodResponse>
            bodyIn = text(parser);
        }
    }

    /** The text inside the element the parser is on, read up to its end tag. */
    private static String text(XmlPullParser parser) throws IOException, XmlPullParserException {
        StringBuilder sb = new StringBuilder();
        for (int depth = 1; depth > 0; ) {
            int type = parser.next();
            if (type == XmlPullParser.TEXT) {
                sb.append(parser.getText());
            } else if (type == XmlPullParser.START_TAG) {
                depth++;
            } else if (type == XmlPullParser.END_TAG) {
                depth--;
            }
        }
        return sb.toString();
    }

    private static void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
        text(parser);
    }
}
