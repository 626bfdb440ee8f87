package oracle.mobile.cloud.internal;

import oracle.mobile.cloud.internal.concrete.XmlNode;

/**
 * The parsed XML configuration that Platform.loadXML returns.
 */
public class ConfigFileHelper {
    /**
     * The root node as parsed, fixed for the life of this object.
     */
    private final XmlNode root;

    public ConfigFileHelper(XmlNode root) {
        this.root = root;
    }

    public XmlNode getRoot() {
        return root;
    }
}
