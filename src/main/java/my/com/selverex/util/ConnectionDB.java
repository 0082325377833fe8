/*
 * Makes one SOAP 1.1 call through ksoap2. The constructor fixes the endpoint and method and starts
 * an empty request, AddProperty appends parameters in call order, and Call sends the request and
 * returns the response as text. The request object stays on the instance, so calling Call again
 * resends the same accumulated parameters.
 */
package my.com.selverex.util;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class ConnectionDB {
    /**
     * Only NAMESPACE is shared; the endpoint, method, action and request are per instance.
     */
    private String URL = "";
    private String METHOD_NAME = "";
    private static String NAMESPACE = "http://tempuri.org/";
    private String SOAP_ACTION = "http://tempuri.org/";
    SoapObject request = null;

    public ConnectionDB(String url, String method_name) {
        /** Connection info and result */
        URL = url;
        METHOD_NAME = method_name;
        // The action is the namespace followed directly by the method name, so method GetList
        // gives the namespace string with GetList appended.
        SOAP_ACTION = NAMESPACE + METHOD_NAME;
        request = new SoapObject(NAMESPACE, METHOD_NAME);
    }

    public void AddProperty(String name, Object value) {
        request.addProperty(name, value);
    }

    public String Call() throws Exception {
        String result = "";
        try {
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);
            // Makes ksoap2 encode the envelope in the style that .NET ASMX services expect.
            envelope.dotNet = true;

            // The transport timeout is 40000 ms, which is 40 seconds.
            HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 40000);
            List<HeaderProperty> property = new ArrayList<HeaderProperty>();
            property.add(new HeaderProperty("Connection", "close"));

            androidHttpTransport.call(SOAP_ACTION, envelope);

            // A null response becomes an error string instead of an exception, so callers receive
            // it as an ordinary result.
            if (envelope.getResponse() != null) {
                result = envelope.getResponse().toString();
            } else
                result = "Error: Fail to get result!";
        } catch (Exception e) {
            // Every failure is rethrown as a plain Exception whose message carries the Error1:
            // prefix ahead of the original message.
            throw new Exception("Error1: " + e.getMessage());
        }

        return result;
    }
}
