/*
 * Stand-in for the mobile host framework's DeviceManagerFactory, which no registry serves.
 */
package oracle.adf.model.datacontrols.device;

public class DeviceManagerFactory {
    private static final DeviceManager manager = new DeviceManager();

    public static DeviceManager getDeviceManager() {
        return manager;
    }
}
