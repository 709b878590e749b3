/*
 * Adapts KeyValueStore to the KeyValueStorage interface over the tapad_storage preferences file;
 * missing keys read as null.
 */
package storage;

import android.content.Context;

import core.AppContext;

/** A KeyValueStorage in the app's shared preferences; a null context means AppContext's. */
public class KeyValueStorageFactory implements KeyValueStorage {
    private final Context context;

    public KeyValueStorageFactory(Context context) {
        this.context = context;
    }

    /**
     * A new KeyValueStore is made on each call, so a null constructor context uses whatever
     * AppContext holds at that moment.
     */
    private KeyValueStore store() {
        return new KeyValueStore(context != null ? context : AppContext.context, "tapad_storage");
    }

    @Override
    public String getString(String key) {
        return store().getString(key, null);
    }

    @Override
    public void putString(String key, String value) {
        store().putString(key, value);
    }

    @Override
    public void remove(String key) {
        store().remove(key);
    }
}
