// Stand-in for ksoap2's SoapSerializationEnvelope: writes a SoapObject as the method element
// (dotNet: a default namespace that its property elements share, as ASMX expects; otherwise a
// prefix and unqualified properties), each value as escaped text and null as xsi:nil.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;

public class SoapSerializationEnvelope extends SoapEnvelope {
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(SoapObject soapObject) {
        bodyOut = soapObject;
    }

    /** The text of the <MethodResult>, or null when there is none. */
    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault) {
            throw (SoapFault) bodyIn;
        }
        return bodyIn;
    }

    @Override
    protected void writeBody(StringBuilder sb) {
        SoapObject soapObject = (SoapObject) bodyOut;
        String tag = dotNet ? soapObject.name : "n0:" + soapObject.name;
        sb.append('<').append(tag).append(dotNet ? " xmlns=\"" : " xmlns:n0=\"")
                .append(escape(soapObject.namespace)).append("\">");
        for (int i = 0; i < soapObject.names.size(); i++) {
            String name = soapObject.names.get(i);
            Object value = soapObject.values.get(i);
            if (value == null) {
                sb.append('<').append(name).append(" xsi:nil=\"true\"/>");
            } else {
                sb.append('<').append(name).append('>').append(escape(value.toString()))
                        .append("</").append(name).append('>');
            }
        }
        sb.append("</").append(tag).append('>');
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("\r", "&#13;");
    }
}
