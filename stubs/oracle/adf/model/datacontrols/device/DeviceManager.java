/*
 * Stand-in for the mobile host framework's DeviceManager, which no registry serves: the device is
 * online unless the system property "sync.device.offline" is "true".
 */
package oracle.adf.model.datacontrols.device;

public class DeviceManager {

    public boolean isDeviceOnline() {
        return !Boolean.getBoolean("sync.device.offline");
    }
}
