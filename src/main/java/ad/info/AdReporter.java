/*
 * Holds a singleton reporter and a shared static key-value storage. report takes an action code
 * and a JSON extra, but its body is empty.
 */
package ad.info;

import core.AppContext;

import org.json.JSONObject;

import storage.KeyValueStorage;
import storage.KeyValueStorageFactory;

public class AdReporter {
    public static KeyValueStorage storage = new KeyValueStorageFactory(AppContext.context);

    public static AdReporter getInstance() {
        return AdReporterHolder.INSTANCE;
    }

    public static class AdReporterHolder {
        public static AdReporter INSTANCE = new AdReporter();
    }

    public void report(int action, JSONObject extra) {
    }
}
