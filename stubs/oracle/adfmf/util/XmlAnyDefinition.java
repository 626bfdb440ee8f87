/*
 * Stand-in for the mobile host framework's XmlAnyDefinition, which no registry serves: parses the
 * XML with the JDK's parser and keeps the document.
 */
package oracle.adfmf.util;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class XmlAnyDefinition {
    private final Document document;

    private XmlAnyDefinition(Document document) {
        this.document = document;
    }

    public static XmlAnyDefinition loadXmlFromStream(String namespace, InputStream stream, String name) throws Exception {
        return new XmlAnyDefinition(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream));
    }

    public Document getDocument() {
        return document;
    }
}
