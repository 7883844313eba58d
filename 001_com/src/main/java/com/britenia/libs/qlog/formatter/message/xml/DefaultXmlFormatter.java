/*
 * Re-indents an XML string by running it through an identity Transformer with indentation on and
 * the XML declaration left out. Any failure, including unparseable input, falls back to returning
 * the text unchanged.
 */
package com.britenia.libs.qlog.formatter.message.xml;

import android.util.Log;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Xml format impl
 */
public class DefaultXmlFormatter implements XmlFormatter {
    /* default indent for format xml */
    private static final int XML_INDENT = 4;

    /**
     * {@inheritDoc}
     */
    @Override
    public String format(String xml) {
        // Null or blank input returns an empty string instead of throwing.
        if (xml == null || xml.trim().length() == 0) {
            return "";
        }
        try {
            // newTransformer() with no stylesheet copies the source to the result, so only the
            // output properties below change the text.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            // This indent-amount key is a processor-specific property. A processor that rejects it
            // throws IllegalArgumentException, which the catch below turns into returning the
            // input.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount",
                    String.valueOf(XML_INDENT));
            StringWriter writer = new StringWriter();
            transformer.transform(new StreamSource(new StringReader(xml)), new StreamResult(writer));
            return writer.toString();
        } catch (Exception e) {
            // On a parse error the input is returned unchanged, so bad XML never breaks the log
            // call.
            Log.w("X-LOG", e.getMessage());
            return xml;
        }
    }
}
