package device;

import java.util.UUID;

import storage.KeyValueStore;

/** A random id made on first use and kept in the "device" store, so it survives restarts. */
public enum DeviceIdManager {
    INSTANCE;

    private String deviceId;

    public synchronized String getDeviceId() {
        if (deviceId == null) {
            KeyValueStore store = KeyValueStore.getStore("device");
            deviceId = store.getString("device_id", null);
            if (deviceId == null) {
                deviceId = UUID.randomUUID().toString();
                store.putString("device_id", deviceId);
            }
        }
        return deviceId;
    }
}
