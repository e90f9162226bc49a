/*
 * Stores settings as strings in an in-memory map keyed by each Keyed.getKey() integer, and saves
 * the whole map as JSON to one file under files/settings. The file is encrypted with the device
 * Cipher2 when the store is encrypted, and both public constructors ask for encryption. Outside a
 * batch, every write saves at once and then notifies listeners. Batches nest through a depth
 * counter: the outermost end saves once and reports each changed key once. Reads look in the
 * cache, then in defaults, and typed getters fall back to a value instead of throwing. One lock
 * guards the cache, the batch state and the listener list; listeners are called after it is
 * released.
 */
package app.core;

import android.content.Context;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonNull;
import com.google.gson.internal.Primitives;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class PrefStore<T extends Keyed> {
    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own. The pattern matches the
     * Gson date format set in the constructor, so dates written by putDate and dates serialized by
     * Gson share one text form.
     */
    public static final ThreadLocal<DateFormat> DATE_FORMAT = new ThreadLocal<DateFormat>() {
        @Override
        protected final DateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        }
    };

    private final Context context;
    private final File settingsDir;
    private final Cipher2 cipher;
    private final String fileName;
    private final boolean encrypted;
    /**
     * Values are raw strings: JSON from the typed puts, or the text itself from putString. An
     * entry holding null still counts as present in getRaw.
     */
    private volatile Map<Integer, String> cache;
    /**
     * Zero means writes save immediately; each beginBatchEdit adds one level and each commit or
     * endBatchEdit removes one.
     */
    private volatile int batchDepth;
    /**
     * Allocated by the first beginBatchEdit, so it is null until a batch has been opened.
     */
    private volatile ArrayList<T> changedKeys;
    private final ArrayList<Listener> listeners;
    /**
     * Returned by getDate when a key has no value or its value does not parse.
     */
    static private Date EPOCH = new Date(0);

    /**
     * Keyed by the T object itself, using its equals and hashCode, whereas cache is keyed by
     * getKey().
     */
    protected final Map<T, Object> defaults;
    public final Gson serializer;
    protected final Object lock = new Object();

    /**
     * Deletes every file in the shared settings directory, so every store is affected. Caches
     * already loaded by live instances are left as they are.
     */
    public static void clearSettings(Context c) {
        File dir = new File(c.getFilesDir(), "settings");
        if (dir.exists() && dir.isDirectory()) {
            for (File file : dir.listFiles()) {
                file.delete();
            }
        }
    }

    public PrefStore(Context pContext, String pFileName) {
        this(pContext, pFileName, null, true);
    }

    public PrefStore(Context pContext, String pFileName, Map<T, Object> pDefaults) {
        this(pContext, pFileName, pDefaults, true);
    }

    /**
     * Builds the serializer, makes sure the settings directory exists and loads the cache from
     * disk while holding the lock. The cipher is assigned before loadCache because decryption
     * needs it.
     */
    private PrefStore(Context pContext, String pFileName, Map<T, Object> pDefaults, Boolean pEncrypted) {
        GsonBuilder builder = new GsonBuilder();
        builder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        builder.setFieldNamingPolicy(FieldNamingPolicy.IDENTITY);
        serializer = builder.create();
        batchDepth = 0;
        listeners = new ArrayList<>();

        synchronized (this.lock) {
            this.context = pContext;
            this.fileName = pFileName;
            this.settingsDir = new File(this.context.getFilesDir(), "settings");
            if (!this.settingsDir.exists()) {
                this.settingsDir.mkdir();
            }
            if (pDefaults == null) {
                this.defaults = new HashMap<>();
            } else {
                this.defaults = pDefaults;
            }
            this.encrypted = pEncrypted;
            if (this.encrypted) {
                this.cipher = DeviceCipherProvider.getInstance(pContext);
            } else {
                this.cipher = null;
            }
            cache = loadCache();
        }
    }

    /**
     * Only the outermost level starts a new list of changed keys; inner levels add to it.
     */
    public final void beginBatchEdit() {
        synchronized (this.lock) {
            ++this.batchDepth;
            if (this.batchDepth == 1) {
                this.changedKeys = new ArrayList<>();
            }
        }
    }

    /**
     * Ends one batch level. Only the outermost commit gets a list back, so listeners hear nothing
     * until all nested batches close. Called with no batch open, it throws
     * UnsupportedOperationException from endBatchEdit.
     */
    public final void commit() {
        ArrayList<T> l = this.endBatchEdit();

        if (l != null) {
            for (T i : l) {
                this.notifyListeners(i);
            }
        }
    }

    /**
     * Java monitors are reentrant, so putValue can call this while it already holds the lock.
     */
    private Boolean isBatchEdit() {
        synchronized (this.lock) {
            return this.batchDepth > 0;
        }
    }

    /**
     * Allowed only at depth exactly 1. It drops unsaved edits by reloading the file, and notifies
     * no listeners.
     */
    public final void cancelBatchEdit() {
        synchronized (this.lock) {
            if (this.batchDepth != 1) {
                throw new UnsupportedOperationException("cancelBatchEdit");
            }
            this.batchDepth = 0;
            this.changedKeys.clear();
            cache = loadCache();
        }
    }

    /**
     * Notifies no listeners. Because the cache is now empty, reads fall back to defaults again.
     */
    public final void clear() {
        synchronized (this.lock) {
            (new File(this.settingsDir, this.fileName)).delete();
            cache = new HashMap<>();
        }
    }

    /**
     * Empties the store as clear() does, telling the callback before the file goes and when it
     * could not be removed.
     */
    public final void resetSettings(JsonFileWriteCallback callback) {
        callback.onBeforeWrite();
        synchronized (this.lock) {
            File file = new File(this.settingsDir, this.fileName);
            // A file that does not exist counts as removed; the callback hears of a failure only
            // when an existing file could not be deleted.
            if (file.exists() && !file.delete()) {
                callback.onFailedToWriteSettingsFile(false);
            }
            cache = new HashMap<>();
        }
    }

    /**
     * A String is stored as it is, without JSON quoting. Any other value goes through Gson. A null
     * value is stored as a null entry, which hides any default for that key.
     */
    public final <R> void put(T pKey, R pValue, Class<R> pType) {
        if (pValue != null) {
            if (pValue instanceof String){
                String s = (String)pValue;
                this.putValue(pKey, s);
            }
            else {
                String v = serializer.toJson(pValue, pType);
                this.putValue(pKey, v);
            }
        } else {
            this.putValue(pKey, null);
        }
    }

    /**
     * Same as the Class overload, but takes a Type so generic values such as lists can be
     * serialized with their element type.
     */
    public final <R> void put(T pKey, R pValue, Type pType){
        if (pValue != null) {
            if (pValue instanceof String){
                String s = (String)pValue;
                this.putValue(pKey, s);
            }
            else {
                String v = serializer.toJson(pValue, pType);
                this.putValue(pKey, v);
            }
        } else {
            this.putValue(pKey, null);
        }
    }

    public final void putString(T pKey, String pValue) {
        this.putValue(pKey, pValue);
    }

    /**
     * Gson writes the plain number, so 42 is stored as "42".
     */
    public final void putInt(T pKey, int pValue) {
        String v = serializer.toJson((int) pValue, int.class);
        this.putValue(pKey, v);
    }

    public final void putLong(T pKey, long pValue) {
        String v = serializer.toJson((long) pValue, long.class);
        this.putValue(pKey, v);
    }

    public final void putBoolean(T pKey, boolean pValue) {
        // Stored as "true" or "false"; isSet treats "false" as unset.
        String v = serializer.toJson((boolean) pValue, boolean.class);
        this.putValue(pKey, v);
    }

    public final void putDate(T pKey, Date pValue) {
        // A null date is stored as a null entry, which hides the key's default.
        String v = pValue != null ? DATE_FORMAT.get().format(pValue) : null;
        this.putValue(pKey, v);
    }

    /**
     * The whole map goes into one batch with one save. Any failure, including a null value,
     * cancels and reloads from the file when no outer batch is open, then rethrows.
     */
    public final void putAll(Map<T, Object> pMap) {
        ArrayList<T> l;

        synchronized (this.lock) {
            // Opening a batch inside the lock makes the whole map one save. Nesting under a
            // caller's batch simply deepens it.
            this.beginBatchEdit();
            try {
                for (Map.Entry<T, Object> entry : pMap.entrySet()) {
                    Object v = entry.getValue();
                    // Dates go through putDate so that they use DATE_FORMAT. A null value reaches
                    // v.getClass() and throws, which leads to the catch.
                    if (v instanceof Date) {
                        this.putDate(entry.getKey(), (Date) v);
                    }
                    else {
                        this.put(entry.getKey(), v, v.getClass());
                    }
                }

                l = this.endBatchEdit();
            } catch (Throwable th) {
                // At the outermost level the partial edits are discarded by reloading. Deeper
                // inside, only this level is closed, and the partial edits stay with the outer
                // batch.
                if (this.batchDepth == 1) {
                    this.cancelBatchEdit();
                } else {
                    this.endBatchEdit();
                }
                throw th;
            }
        }
        // Listeners are called after the lock is released, once for each distinct key changed.
        if (l != null) {
            for (Object i : l) {
                this.notifyListeners((T) i);
            }
        }
    }

    /**
     * True when a value other than null, "" or false is stored under the key: a flag that is on,
     * a text that is not empty, any number. Defaults do not count.
     */
    public final boolean isSet(T pKey) {
        synchronized (this.lock) {
            // Reads the cache only, so a key that has only a default returns false.
            String v = this.cache.get(pKey.getKey());
            return v != null && !v.isEmpty() && !"false".equals(v);
        }
    }

    /**
     * Returns the stored text as it is. A value saved with putInt(5) comes back as "5", and a
     * missing key gives the default in its text form, or null.
     */
    public final String getString(T pKey) {
        try {
            String v = this.getRaw(pKey);
            return v;
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Missing keys and text that does not parse as an int both give 0. For example "abc" makes
     * Gson throw, the exception is swallowed and 0 is returned.
     */
    public final int getInt(T pKey) {
        try {
            String v = this.getRaw(pKey);
            if (v != null) {
                // Primitives.wrap turns int.class into Integer.class, so the boxed result can be
                // cast and then unboxed.
                return (int)Primitives.wrap(int.class).cast(serializer.fromJson(new StringReader(v), int.class));
            }
        } catch (Exception e) {
        }

        return 0;
    }

    public final long getLong(T pKey) {
        try {
            String v = this.getRaw(pKey);
            if (v != null) {
                return (long)Primitives.wrap(long.class).cast(serializer.fromJson(new StringReader(v), long.class));
            }
        } catch (Exception e) {
        }

        return 0L;
    }

    /**
     * Returns Boolean.FALSE when the key has no value or its text does not parse.
     */
    public final Boolean getBoolean(T pKey) {
        try {
            String v = this.getRaw(pKey);
            if (v != null) {
                return (Boolean)Primitives.wrap(Boolean.class).cast(serializer.fromJson(new StringReader(v), Boolean.class));
            }
        } catch (Exception e) {
        }

        return Boolean.valueOf(false);
    }

    public final Date getDate(T pKey) {
        try {
            String v = this.getRaw(pKey);
            // Parses with DATE_FORMAT, the same pattern putDate writes. A missing value gives
            // EPOCH, 1970-01-01 UTC.
            return (v != null ? DATE_FORMAT.get().parse(v) : EPOCH);
        } catch (Exception e) {
        }
        return EPOCH;
    }

    /**
     * Wrapping pType lets primitive classes work: for int.class Gson returns an Integer, and the
     * cast is made against Integer.class. Any failure gives null.
     */
    public final <R> R get(T pKey, Class<R> pType) {
        try {
            String v = this.getRaw(pKey);
            return v !=null ? Primitives.wrap(pType).cast(serializer.fromJson(new StringReader(v), pType)) : null;
        } catch (Exception e) {
        }

        return null;
    }

    public final <R> R get(T pKey, Type pType) {
        try {
            String v = this.getRaw(pKey);
            return v !=null ? serializer.fromJson(new StringReader(v), pType) : null;
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Listeners are compared with equals. Adding one that is already registered returns false and
     * leaves the list unchanged.
     */
    public final boolean addListener(Listener pListener) {
        if (pListener == null) {
            throw new NullPointerException("pListener");
        }

        synchronized (this.lock) {
            if (listeners.contains(pListener)) {
                return false;
            } else {
                return this.listeners.add(pListener);
            }
        }
    }

    public final boolean removeListener(Listener pListener) {
        if (pListener == null) {
            throw new NullPointerException("pListener");
        }

        synchronized (this.lock) {
            return this.listeners.remove(pListener);
        }
    }

    /**
     * Lets subclasses synchronize on the same monitor that guards the cache and batch state.
     */
    protected Object getLock() {
        return this.lock;
    }

    /**
     * Stops at the first key seen twice; keys 1, 2, 1 give false, and an empty array gives true.
     */
    protected static boolean hasUniqueKeys(Keyed[] pKeyTypes) {
        Set<Integer> sk = new HashSet<>();
        for (Keyed i : pKeyTypes) {
            Integer k = i.getKey();
            if (sk.contains(k)) {
                return false;
            }
            sk.add(k);
        }

        return true;
    }

    /**
     * Copies the list under the lock and calls the listeners outside it, so a listener may add or
     * remove listeners while being notified. An exception from one listener is swallowed, so the
     * others still run.
     */
    private void notifyListeners(T pKeyType) {
        ArrayList<Listener> listenersCopy;
        synchronized (this.lock) {
            listenersCopy = new ArrayList(this.listeners);
        }

        for (Listener i : listenersCopy) {
            try {
                i.onSettingChanged(pKeyType);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Every failure (missing file, decryption that yields nothing, malformed JSON, or a JSON null)
     * produces an empty map rather than an exception.
     */
    private Map<Integer, String> loadCache() {
        try {
            File f = new File(settingsDir, fileName);
            byte[] data = new FileStorage(f).readAll();
            if (data == null) {
                return new HashMap<>();
            }
            if (this.encrypted) {
                data = this.cipher.decrypt(data);
                if ((data == null) || (data.length == 0)) {
                    return new HashMap<>();
                }
            }
            // new String uses the platform default charset, the same one saveCache uses through
            // getBytes().
            String json = new String(data);
            f.getAbsolutePath();
            // The TypeToken keeps the map keys as Integer instead of the strings JSON object keys
            // would give.
            Type type = new TypeToken<Map<Integer, String>>() {
            }.getType();
            Map<Integer, String> obj = serializer.fromJson(new StringReader(json), type);
            if (obj == null) {
                return new HashMap<>();
            }
            return obj;
        } catch (Exception e) {
        }

        return new HashMap<>();
    }

    /**
     * A null map is written as the JSON text null, which loadCache reads back as an empty map.
     * Encryption happens before the bytes reach the file.
     */
    private void saveCache(Map<Integer, String> pCache) {
        String o;
        if (pCache == null) {
            o = serializer.toJson(JsonNull.INSTANCE);
        }
        else {
            o = serializer.toJson(pCache, pCache.getClass());
        }
        byte[] data = this.encrypted ? this.cipher.encrypt(o.getBytes()) : o.getBytes();
        File f = new File(settingsDir, fileName);
        new FileStorage(f).writeAll(data);
        f.getAbsolutePath();
    }

    /**
     * The cache is updated first. Outside a batch the whole map is saved and listeners are told
     * after the lock is released. Inside a batch the key is only recorded, once, by equals, for
     * the final commit.
     */
    public final void putValue(T pKey, String pValue) {
        boolean notify = false;
        synchronized (this.lock) {
            cache.put(pKey.getKey(), pValue);
            if (!isBatchEdit()) {
                saveCache(cache);
                notify = true;
            } else if (!this.changedKeys.contains(pKey)) {
                this.changedKeys.add(pKey);
            }
        }
        if (notify)
            this.notifyListeners(pKey);
    }

    /**
     * Looks in the cache first, so a stored null wins over a default. A default String is returned
     * as it is, a Date is formatted with DATE_FORMAT, and any other object goes through Gson, so
     * Integer 3 becomes "3" and Boolean true becomes "true".
     */
    private String getRaw(T pKey) {
        Integer k = pKey.getKey();
        synchronized (this.lock) {
            if (this.cache.containsKey(k)) {
                return this.cache.get(k);
            } else {
                if (this.defaults.containsKey(pKey)) {
                    Object v = this.defaults.get(pKey);
                    if (v instanceof String) {
                        return (String)v;
                    }
                    if (v instanceof Date) {
                        return DATE_FORMAT.get().format((Date) v);
                    }
                    if (v == null) {
                        return null;
                    }
                    return  (v == null) ? serializer.toJson(JsonNull.INSTANCE) : serializer.toJson(v, v.getClass());
                } else {
                    return null;
                }
            }
        }
    }

    /**
     * Removes one level and throws once the depth would go below zero. At zero it saves once and
     * returns a snapshot of the changed keys before clearing them. Inner levels return null, which
     * tells callers not to notify yet.
     */
    private ArrayList<T> endBatchEdit() {
        synchronized (this.lock) {
            --this.batchDepth;
            if (this.batchDepth < 0) {
                throw new UnsupportedOperationException("endBatchEdit");
            }
            if (this.batchDepth == 0) {
                saveCache(cache);
                ArrayList<T> l = new ArrayList<>(this.changedKeys);
                this.changedKeys.clear();
                return l;
            } else {
                return null;
            }
        }
    }
}
