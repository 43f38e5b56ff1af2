// Stand-in for the ksoap2 library's SoapFault (not served by any registry): only what this app needs.
// A SOAP 1.1 Fault that the server answered, raised by SoapSerializationEnvelope.getResponse().
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {
    public SoapFault(String faultcode, String faultstring) {
        super(faultcode + ": " + faultstring);
    }
}
