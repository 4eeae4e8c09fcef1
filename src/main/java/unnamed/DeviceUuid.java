/*
 * Supplies one UUID per process through a singleton. It reads the UUID from the private
 * preferences file "com.mobage.shared" under key "com.mobage.shared.uuid", and creates and stores
 * a random one when none is stored.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class DeviceUuid {
    private static DeviceUuid INSTANCE = new DeviceUuid();
    private UUID uuid;

    public static DeviceUuid getInstance() {
        return INSTANCE;
    }

    private DeviceUuid() {
    }

    public final UUID getDeviceUuid(Context context) {
        // After the first call the cached uuid is returned and context is not read.
        if (this.uuid == null) {
            SharedPreferences prefs = context.getSharedPreferences("com.mobage.shared", Context.MODE_PRIVATE);
            String uuidString = "";
            try {
                uuidString = prefs.getString("com.mobage.shared.uuid", "");
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
            if (uuidString.length() == 0) {
                this.uuid = UUID.randomUUID();
                prefs.edit().putString("com.mobage.shared.uuid", this.uuid.toString()).commit();
            } else {
                try {
                    this.uuid = UUID.fromString(uuidString);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } finally {
                    // When stored text does not parse, a random UUID is used for this process but
                    // is not written back.
                    if (this.uuid == null) {
                        this.uuid = UUID.randomUUID();
                    }
                }
            }
        }
        return this.uuid;
    }
}
