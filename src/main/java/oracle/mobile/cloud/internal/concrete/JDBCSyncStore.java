/*
 * Opens a JDBC connection to a SQLite file named after the store in the platform's app folder, and
 * hands that connection to SyncStore.
 */
package oracle.mobile.cloud.internal.concrete;

import java.io.File;
import java.sql.DriverManager;
import java.sql.SQLException;

import oracle.mobile.cloud.internal.SyncException;
import oracle.mobile.cloud.internal.storage.SyncStore;

/**
 * The sync store on the SQLite database "SyncStore.db" in the app's folder, opened through JDBC.
 */
public class JDBCSyncStore extends SyncStore {

    public JDBCSyncStore() {
        super(open("SyncStore"));
    }

    private static java.sql.Connection open(String name) {
        try {
            File folder = new File(Platform.getInstance().getAppFolderPath());
            // The folder is created first so that SQLite can create the database file in it.
            folder.mkdirs();
            return DriverManager.getConnection("jdbc:sqlite:" + new File(folder, name + ".db").getPath());
        } catch (SQLException e) {
            // The exception is wrapped as unchecked, so the constructor declares nothing.
            throw new SyncException(e);
        }
    }
}
