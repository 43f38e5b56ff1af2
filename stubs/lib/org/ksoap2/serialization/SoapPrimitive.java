// Stand-in for the ksoap2 library's SoapPrimitive (not served by any registry): only the members this app calls.
// An element read back that holds only text; toString() gives the text.
package org.ksoap2.serialization;

public class SoapPrimitive {
    private final String value;

    SoapPrimitive(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
