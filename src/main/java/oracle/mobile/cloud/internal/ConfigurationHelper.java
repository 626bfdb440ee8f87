package oracle.mobile.cloud.internal;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Key-value settings loaded from a properties stream.
 */
public class ConfigurationHelper {
    private final Properties properties = new Properties();

    public ConfigurationHelper(InputStream stream) throws IOException {
        try {
            properties.load(stream);
        } finally {
            // Closed here even when loading fails, so the caller must not reuse the stream.
            stream.close();
        }
    }

    /**
     * The value for the key, or the default when the key is null or not set.
     */
    public String getString(String key, String defaultValue) {
        // Properties.getProperty throws NullPointerException on a null key.
        if (key == null)
            return defaultValue;
        return properties.getProperty(key, defaultValue);
    }
}
