package oracle.mobile.cloud.internal.storage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.mobile.cloud.internal.ResourceCollection;
import oracle.mobile.cloud.internal.ResourceFile;
import oracle.mobile.cloud.internal.ResourceObject;
import oracle.mobile.cloud.internal.SyncException;
import oracle.mobile.cloud.internal.SyncPolicy;
import oracle.mobile.cloud.internal.SyncResource;
import oracle.mobile.cloud.internal.SyncStoreObserver;
import oracle.mobile.cloud.internal.JsonResourceObject;
import oracle.mobile.cloud.internal.processor.ResourceKind;
import oracle.mobile.cloud.internal.concrete.Logger;

import org.json.JSONObject;

/**
 * The cache's metadata store, one row an entry (object, collection or file) in the table
 * "resources"; the entries' data files stay on disk. Keys are paths relative to the base URL,
 * without a leading slash. A purge moves the store's generation on, so that responses to requests
 * made before it are discarded.
 */
public abstract class SyncStore {
    private static String TAG = SyncStore.class.getName().substring(SyncStore.class.getPackage().getName().length() + 1);

    private static final String COLUMNS = "rowid, uri, kind, class_name, element_class, etag, last_sync, next_expiry, expire_after, "
            + "eviction_policy, expiration_policy, headers, json, content_type, file_path, entries_name, collection_uri";

    private static volatile int dbGeneration = 0;

    private final Connection connection;
    private final List observers = new ArrayList();

    /**
     * An expired entry, as the refresh and the eviction of expired entries page through them.
     */
    public static class ExpiredItem {
        private final long rowId;
        private final String uri;
        private final Class classType;
        private final Class elementClass;
        private final SyncPolicy policy;

        ExpiredItem(long rowId, String uri, Class classType, Class elementClass, SyncPolicy policy) {
            this.rowId = rowId;
            this.uri = uri;
            this.classType = classType;
            this.elementClass = elementClass;
            this.policy = policy;
        }

        public long getRowId() {
            return rowId;
        }

        public String getUri() {
            return uri;
        }

        public Class getClassType() {
            return classType;
        }

        public Class getElementClass() {
            return elementClass;
        }

        /**
         * The entry's stored policy, fetching from the service (101).
         */
        public SyncPolicy getPolicy() {
            return policy;
        }
    }

    protected SyncStore(Connection connection) {
        this.connection = connection;
        try {
            Statement statement = connection.createStatement();
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS resources (rowid INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "uri TEXT NOT NULL UNIQUE, kind INTEGER NOT NULL, class_name TEXT, element_class TEXT, etag TEXT, "
                    + "last_sync INTEGER, next_expiry INTEGER, expire_after INTEGER, eviction_policy INTEGER, "
                    + "expiration_policy INTEGER, headers TEXT, json TEXT, content_type TEXT, file_path TEXT, "
                    + "entries_name TEXT, collection_uri TEXT)");
            statement.close();
        } catch (SQLException e) {
            throw new SyncException(e);
        }
    }

    public static int getDBGeneration() {
        return dbGeneration;
    }

    public static boolean isDBGenerationChanged(int generation) {
        return generation != dbGeneration;
    }

    public synchronized void addObserver(SyncStoreObserver observer) {
        if (observer != null && !observers.contains(observer))
            observers.add(observer);
    }

    public synchronized void deleteObserver(SyncStoreObserver observer) {
        observers.remove(observer);
    }

    private static String key(String uri) {
        while (uri != null && uri.startsWith("/"))
            uri = uri.substring(1);
        return uri;
    }

    // ---- start-up

    /**
     * Drops the expired entries whose eviction policy is 300, with their files.
     */
    public synchronized void evictOnStartup() throws SQLException {
        List rows = query("SELECT " + COLUMNS + " FROM resources WHERE eviction_policy = 300 AND next_expiry <= ?", new Object[] { now() });
        for (int i = 0; i < rows.size(); i++) {
            Map row = (Map) rows.get(i);
            deleteFileOf(row);
            String uri = (String) row.get("uri");
            if (((Number) row.get("kind")).intValue() == ResourceKind.ResourceKindCollection)
                clearResourceCollection(uri);
            delete(uri);
        }
    }

    /**
     * Expires the entries whose expiration policy is 200.
     */
    public synchronized void expireOnStartup() throws SQLException {
        update("UPDATE resources SET next_expiry = ? WHERE expiration_policy = 200", new Object[] { now() });
    }

    public synchronized int getCachedResourceKind(String uri) {
        try {
            List rows = query("SELECT kind FROM resources WHERE uri = ?", new Object[] { key(uri) });
            return rows.isEmpty() ? ResourceKind.ResourceKindUnknown : ((Number) ((Map) rows.get(0)).get("kind")).intValue();
        } catch (SQLException e) {
            throw new SyncException(e);
        }
    }

    // ---- objects

    public synchronized ResourceObject readResourceObject(String uri) throws Exception {
        return readResourceObject(uri, null);
    }

    /**
     * The stored object, built as the given class (the stored one when null); null when none.
     */
    public synchronized ResourceObject readResourceObject(String uri, Class objectClass) throws Exception {
        Map row = readRow(uri, ResourceKind.ResourceKindObject);
        return row == null ? null : toObject(row, objectClass);
    }

    public void createResourceObject(ResourceObject object, String uri) throws Exception {
        createResourceObject(object, uri, null);
    }

    public synchronized void createResourceObject(ResourceObject object, String uri, String collectionUri) throws Exception {
        writeObject(object, uri, collectionUri);
    }

    public void updateResourceObject(ResourceObject object, String uri) throws Exception {
        updateResourceObject(object, uri, null);
    }

    /**
     * Updates the object; a collection URI makes it a member of that collection, none keeps the
     * one it had.
     */
    public synchronized void updateResourceObject(ResourceObject object, String uri, String collectionUri) throws Exception {
        writeObject(object, uri, collectionUri);
    }

    public void deleteResourceObject(String uri) throws Exception {
        deleteResourceObject(uri, null);
    }

    public synchronized void deleteResourceObject(String uri, String collectionUri) throws Exception {
        delete(uri);
    }

    private void writeObject(ResourceObject object, String uri, String collectionUri) throws Exception {
        Map values = metadata(object, ResourceKind.ResourceKindObject);
        values.put("json", StorageResourceHelper.serializeResourceObject(object));
        if (collectionUri != null)
            values.put("collection_uri", key(collectionUri));
        write(key(uri), values, object);
    }

    // ---- collections

    /**
     * The stored collection; with JSON its members are read from the store, without it they are
     * built from the cache file on first use.
     */
    public synchronized ResourceCollection readResourceCollection(String uri, Class elementClass, boolean withJson) throws Exception {
        Map row = readRow(uri, ResourceKind.ResourceKindCollection);
        if (row == null)
            return null;
        ResourceCollection collection = (ResourceCollection) StorageResourceHelper.classForName((String) row.get("class_name")).getDeclaredConstructor().newInstance();
        fillMetadata(collection, row);
        // Members are built as the class asked for, else as the stored one.
        boolean asked = elementClass != null && ResourceObject.class.isAssignableFrom(elementClass);
        collection.setElementType(asked ? elementClass.getName() : (String) row.get("element_class"));
        collection.setEntriesPropertyName((String) row.get("entries_name"));
        collection.setCacheFilePath((String) row.get("file_path"));
        if (withJson) {
            List members = new ArrayList();
            List rows = query("SELECT " + COLUMNS + " FROM resources WHERE kind = ? AND collection_uri = ? ORDER BY rowid",
                    new Object[] { Integer.valueOf(ResourceKind.ResourceKindObject), row.get("uri") });
            for (int i = 0; i < rows.size(); i++)
                members.add(toObject((Map) rows.get(i), asked ? elementClass : null));
            collection.setObjects(members);
        }
        collection.setReadonly(true);
        return collection;
    }

    public synchronized void createResourceCollection(ResourceCollection collection) throws Exception {
        writeCollection(collection);
    }

    public synchronized void updateResourceCollection(ResourceCollection collection) throws Exception {
        writeCollection(collection);
    }

    public synchronized void deleteResourceCollection(String uri) throws Exception {
        delete(uri);
    }

    /**
     * Drops the collection's members.
     */
    public synchronized void clearResourceCollection(String uri) throws SQLException {
        List rows = query("SELECT uri FROM resources WHERE kind = ? AND collection_uri = ?",
                new Object[] { Integer.valueOf(ResourceKind.ResourceKindObject), key(uri) });
        for (int i = 0; i < rows.size(); i++)
            delete((String) ((Map) rows.get(i)).get("uri"));
    }

    private void writeCollection(ResourceCollection collection) throws Exception {
        Map values = metadata(collection, ResourceKind.ResourceKindCollection);
        values.put("element_class", collection.getElementType());
        values.put("entries_name", collection.getEntriesPropertyName());
        values.put("file_path", collection.getCacheFilePath());
        write(key(collection.getUri()), values, collection);
    }

    // ---- files

    public synchronized ResourceFile readFileResource(String uri) throws Exception {
        Map row = readRow(uri, ResourceKind.ResourceKindFile);
        return row == null ? null : toFile(row);
    }

    public synchronized void createFileResource(ResourceFile file) throws Exception {
        writeFile(file);
    }

    public synchronized void updateFileResource(ResourceFile file) throws Exception {
        writeFile(file);
    }

    public synchronized void deleteFileResource(String uri) {
        try {
            delete(uri);
        } catch (SQLException e) {
            throw new SyncException(e);
        }
    }

    /**
     * The cached file synced longest ago, for the file store's size limit; null when none.
     */
    public synchronized ResourceFile readLeastRecentlySyncedFile() {
        try {
            List rows = query("SELECT " + COLUMNS + " FROM resources WHERE kind = ? ORDER BY last_sync, rowid LIMIT 1",
                    new Object[] { Integer.valueOf(ResourceKind.ResourceKindFile) });
            return rows.isEmpty() ? null : toFile((Map) rows.get(0));
        } catch (SQLException e) {
            throw new SyncException(e);
        }
    }

    private void writeFile(ResourceFile file) throws Exception {
        Map values = metadata(file, ResourceKind.ResourceKindFile);
        values.put("content_type", file.getContentType());
        values.put("file_path", file.getFilePath());
        write(key(file.getUri()), values, file);
    }

    private ResourceFile toFile(Map row) {
        ResourceFile file = new ResourceFile((String) row.get("uri"), (String) row.get("content_type"), (String) row.get("file_path"), null, null);
        fillMetadata(file, row);
        file.setReadonly(true);
        return file;
    }

    // ---- expired entries

    public synchronized ExpiredItem[] loadExpiredCollections(long afterRowId, int limit) throws Exception {
        return loadExpired(ResourceKind.ResourceKindCollection, afterRowId, limit);
    }

    public synchronized ExpiredItem[] loadExpiredObjects(long afterRowId, int limit) throws Exception {
        return loadExpired(ResourceKind.ResourceKindObject, afterRowId, limit);
    }

    public synchronized ExpiredItem[] loadExpiredFiles(long afterRowId, int limit) throws Exception {
        return loadExpired(ResourceKind.ResourceKindFile, afterRowId, limit);
    }

    private ExpiredItem[] loadExpired(int kind, long afterRowId, int limit) throws Exception {
        List rows = query("SELECT " + COLUMNS + " FROM resources WHERE kind = ? AND rowid > ? AND next_expiry <= ? ORDER BY rowid LIMIT ?",
                new Object[] { Integer.valueOf(kind), Long.valueOf(afterRowId), now(), Integer.valueOf(limit) });
        ExpiredItem[] items = new ExpiredItem[rows.size()];
        for (int i = 0; i < items.length; i++) {
            Map row = (Map) rows.get(i);
            SyncPolicy policy = new SyncPolicy(101, intValue(row, "eviction_policy"), intValue(row, "expiration_policy"), intValue(row, "expire_after"));
            String className = (String) row.get("class_name");
            String elementName = (String) row.get("element_class");
            items[i] = new ExpiredItem(((Number) row.get("rowid")).longValue(), (String) row.get("uri"),
                    className == null ? null : StorageResourceHelper.classForName(className),
                    elementName == null ? null : StorageResourceHelper.classForName(elementName), policy);
        }
        return items;
    }

    // ---- purge

    /**
     * Drops every entry and moves the generation on.
     */
    public synchronized void purge() throws SQLException {
        dbGeneration++;
        update("DELETE FROM resources", new Object[0]);
    }

    // ---- rows

    private Map metadata(SyncResource resource, int kind) {
        Map values = new HashMap();
        values.put("kind", Integer.valueOf(kind));
        values.put("class_name", resource.getClass().getName());
        values.put("etag", resource.getETag());
        values.put("last_sync", time(resource.getLastSyncTime()));
        values.put("next_expiry", time(resource.getNextExpiryAt()));
        values.put("expire_after", Integer.valueOf(resource.getExpireAfter()));
        values.put("eviction_policy", Integer.valueOf(resource.getEvictionPolicy()));
        values.put("expiration_policy", Integer.valueOf(resource.getExpirationPolicy()));
        values.put("headers", new JSONObject(resource.getHeaders()).toString());
        return values;
    }

    private void fillMetadata(SyncResource resource, Map row) {
        resource.setUri((String) row.get("uri"));
        resource.setETag((String) row.get("etag"));
        resource.setLastSyncTime(date(row.get("last_sync")));
        resource.setNextExpiryAt(date(row.get("next_expiry")));
        resource.setExpireAfter(intValue(row, "expire_after"));
        resource.setEvictionPolicy(intValue(row, "eviction_policy"));
        resource.setExpirationPolicy(intValue(row, "expiration_policy"));
        Map headers = new HashMap();
        String text = (String) row.get("headers");
        if (text != null)
            headers.putAll(new JSONObject(text).toMap());
        resource.setHeaders(headers);
    }

    private ResourceObject toObject(Map row, Class objectClass) throws Exception {
        Class type = objectClass != null ? objectClass : StorageResourceHelper.classForName((String) row.get("class_name"));
        String json = (String) row.get("json");
        ResourceObject object = StorageResourceHelper.newObject(type, new JSONObject(json == null ? "{}" : json));
        if (object instanceof JsonResourceObject)
            ((JsonResourceObject) object).setJson(json);
        fillMetadata(object, row);
        object.setReadonly(true);
        return object;
    }

    private Map readRow(String uri, int kind) throws SQLException {
        List rows = query("SELECT " + COLUMNS + " FROM resources WHERE uri = ? AND kind = ?", new Object[] { key(uri), Integer.valueOf(kind) });
        return rows.isEmpty() ? null : (Map) rows.get(0);
    }

    /**
     * Updates the entry of that key, or inserts it when there is none, and tells the observers.
     */
    private void write(String uri, Map values, SyncResource resource) throws SQLException {
        List names = new ArrayList(values.keySet());
        List params = new ArrayList();
        StringBuffer set = new StringBuffer();
        for (int i = 0; i < names.size(); i++) {
            set.append(i == 0 ? "" : ", ").append(names.get(i)).append(" = ?");
            params.add(values.get(names.get(i)));
        }
        params.add(uri);
        boolean created = update("UPDATE resources SET " + set + " WHERE uri = ?", params.toArray()) == 0;
        if (created) {
            StringBuffer marks = new StringBuffer("?");
            for (int i = 0; i < names.size(); i++)
                marks.append(", ?");
            List insertNames = new ArrayList(names);
            insertNames.add(0, "uri");
            params.add(0, params.remove(params.size() - 1));
            String columns = insertNames.toString();
            update("INSERT INTO resources (" + columns.substring(1, columns.length() - 1) + ") VALUES (" + marks + ")", params.toArray());
        }
        SyncStoreObserver[] list = (SyncStoreObserver[]) observers.toArray(new SyncStoreObserver[0]);
        for (int i = 0; i < list.length; i++) {
            if (created)
                list[i].onCreate(resource);
            else
                list[i].onUpdate(resource);
        }
    }

    private void delete(String uri) throws SQLException {
        if (update("DELETE FROM resources WHERE uri = ?", new Object[] { key(uri) }) == 0)
            return;
        if (Logger.isLoggable(0))
            Logger.debug(TAG, "Deleted " + uri);
        SyncStoreObserver[] list = (SyncStoreObserver[]) observers.toArray(new SyncStoreObserver[0]);
        for (int i = 0; i < list.length; i++)
            list[i].onDelete(key(uri));
    }

    private static void deleteFileOf(Map row) {
        String path = (String) row.get("file_path");
        if (path != null)
            new java.io.File(path).delete();
    }

    private int update(String sql, Object[] params) throws SQLException {
        PreparedStatement statement = prepare(sql, params);
        try {
            return statement.executeUpdate();
        } finally {
            statement.close();
        }
    }

    private List query(String sql, Object[] params) throws SQLException {
        PreparedStatement statement = prepare(sql, params);
        try {
            ResultSet rs = statement.executeQuery();
            List rows = new ArrayList();
            int count = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Map row = new HashMap();
                for (int i = 1; i <= count; i++)
                    row.put(rs.getMetaData().getColumnLabel(i), rs.getObject(i));
                rows.add(row);
            }
            return rows;
        } finally {
            statement.close();
        }
    }

    private PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            if (params[i] == null)
                statement.setNull(i + 1, Types.NULL);
            else
                statement.setObject(i + 1, params[i]);
        }
        return statement;
    }

    private static Long now() {
        return Long.valueOf(System.currentTimeMillis());
    }

    private static Long time(Date date) {
        return date == null ? null : Long.valueOf(date.getTime());
    }

    private static Date date(Object millis) {
        return millis == null ? null : new Date(((Number) millis).longValue());
    }

    private static int intValue(Map row, String column) {
        Object value = row.get(column);
        return value == null ? 0 : ((Number) value).intValue();
    }
}
