/*
 * Stand-in for a Bluetooth LE device, which no machine here has. Test side, built on Robolectric's
 * own Bluetooth shadows, with no change to the app: one peripheral, NAME at MAC, that a scan finds
 * and that answers a GATT connection. Its service SERVICE holds the characteristics VALUE and DATA,
 * which read and write: a written value reads back. inRange also sets the phone up as its user
 * would: Bluetooth on and the manifest's permissions granted (location is on by default).
 */
package de.mivero.leupdate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;

import java.util.UUID;

public class BleDeviceStandIn {
    public static final String NAME = "Heater";
    public static final String MAC = "AA:BB:CC:DD:EE:01";
    public static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID VALUE = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID DATA = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");

    public static void inRange(Application app) throws PackageManager.NameNotFoundException {
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);

        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID uuid : new UUID[] {VALUE, DATA}) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.setValue(new byte[] {0x01, 0x02});
            service.addCharacteristic(characteristic);
        }

        BluetoothDevice device = adapter.getRemoteDevice(MAC);
        shadowOf(device).setName(NAME);
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).notifyConnection(MAC);
        });
        // Advertising data: the flags only; the name comes from the device.
        byte[] advertisement = {2, 0x01, 0x06};
        shadowOf(adapter.getBluetoothLeScanner())
                .addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(advertisement), -50, 0));
    }
}
