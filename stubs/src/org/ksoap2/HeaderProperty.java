// Stand-in for ksoap2's HeaderProperty: an HTTP header (key, value) for a call. ConnectionDB
// builds one but never hands it to the transport.
package org.ksoap2;

public class HeaderProperty {
    public final String key;
    public final String value;

    public HeaderProperty(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
