/*
 * Holds one parsed XML definition and hands it back unchanged; it adds no behavior of its own.
 */
package oracle.mobile.cloud.internal.concrete;

import oracle.adfmf.util.XmlAnyDefinition;

/**
 * Wraps the host's parsed XML for ConfigFileHelper.
 */
public class XmlNode {
    private final XmlAnyDefinition definition;

    public XmlNode(XmlAnyDefinition definition) {
        this.definition = definition;
    }

    public XmlAnyDefinition getDefinition() {
        return definition;
    }
}
