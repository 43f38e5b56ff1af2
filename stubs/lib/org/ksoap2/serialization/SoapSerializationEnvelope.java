// Stand-in for the ksoap2 library's SoapSerializationEnvelope (not served by any registry): only the members this app calls.
// Writes the SoapObject given as the body (its properties as child elements) and reads the answer back into
// SoapObjects (elements with child elements) and SoapPrimitives (elements with text).
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;

public class SoapSerializationEnvelope extends SoapEnvelope {
    /** As a .NET service expects: the parameters are in the method's namespace, not unqualified. */
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    /** The first value inside the answer's element (for a .NET service, its XxxResult), or a SoapFault raised. */
    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault) {
            throw (SoapFault) bodyIn;
        }
        if (bodyIn instanceof SoapObject && !((SoapObject) bodyIn).properties.isEmpty()) {
            return ((SoapObject) bodyIn).properties.get(0).getValue();
        }
        return null;
    }

    @Override
    protected void writeBody(XmlSerializer writer) throws IOException {
        SoapObject method = (SoapObject) bodyOut;
        String childNamespace = dotNet ? method.namespace : "";
        writer.setPrefix("n0", method.namespace);
        writer.startTag(method.namespace, method.name);
        for (PropertyInfo property : method.properties) {
            writer.startTag(childNamespace, property.getName());
            if (property.getValue() != null) {
                writer.text(property.getValue().toString());
            }
            writer.endTag(childNamespace, property.getName());
        }
        writer.endTag(method.namespace, method.name);
    }

    @Override
    protected Object readBody(XmlPullParser parser) throws IOException, XmlPullParserException {
        String namespace = parser.getNamespace();
        String name = parser.getName();
        SoapObject object = null;
        StringBuilder text = new StringBuilder();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (object == null) {
                    object = new SoapObject(namespace, name);
                }
                PropertyInfo child = new PropertyInfo();
                child.setName(parser.getName());
                child.setValue(readBody(parser));
                object.addProperty(child);
            } else if (parser.getEventType() == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of document", parser, null);
            }
        }
        return object != null ? object : new SoapPrimitive(text.toString());
    }
}
