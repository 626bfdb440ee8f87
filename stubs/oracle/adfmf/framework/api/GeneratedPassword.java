/*
 * Stand-in for the mobile host framework's device keychain (GeneratedPassword), which no registry
 * serves. Entries are kept in the properties file "keychain.properties" in the app's folder
 * (AdfmfJavaUtilities), so a key lasts from run to run.
 */
package oracle.adfmf.framework.api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class GeneratedPassword {

    private static File file() {
        return new File(AdfmfJavaUtilities.getDirectoryPathRoot(1), "keychain.properties");
    }

    private static Properties load() {
        Properties entries = new Properties();
        if (file().exists()) {
            try (InputStream in = new FileInputStream(file())) {
                entries.load(in);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return entries;
    }

    public static synchronized char[] getPassword(String alias) {
        String value = load().getProperty(alias);
        return value == null ? null : value.toCharArray();
    }

    public static synchronized void setPassword(String alias, String password) {
        Properties entries = load();
        entries.setProperty(alias, password);
        try (OutputStream out = new FileOutputStream(file())) {
            entries.store(out, null);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
