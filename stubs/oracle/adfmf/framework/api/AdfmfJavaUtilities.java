/*
 * Stand-in for the mobile host framework's AdfmfJavaUtilities, which no registry serves: only the
 * call that Platform makes. The app's folder is named by the system property "sync.app.folder",
 * else it is a folder under java.io.tmpdir; it is created when missing.
 */
package oracle.adfmf.framework.api;

import java.io.File;

public class AdfmfJavaUtilities {

    /**
     * Every directoryType gives the same folder here. The framework gives one folder per type.
     */
    public static String getDirectoryPathRoot(int directoryType) {
        String path = System.getProperty("sync.app.folder");
        if (path == null)
            path = new File(System.getProperty("java.io.tmpdir"), "sync-app").getPath();
        new File(path).mkdirs();
        return path;
    }
}
