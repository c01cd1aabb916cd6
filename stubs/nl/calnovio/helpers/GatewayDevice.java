package nl.calnovio.helpers;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.UUID;

import javax.crypto.Cipher;

/**
 * Stand-in for the "id-gateway" BLE device, which is not rebuilt here; it runs on Robolectric's
 * Bluetooth shadows. It advertises its name to the LE scanner, accepts a GATT connection and serves
 * one service with the SSID (read), public key (write) and password (read) characteristics. A
 * password read answers with the password encrypted under the public key last written to it.
 */
public class GatewayDevice {
  static final UUID SERVICE = UUID.fromString("95F1C177-1ACC-46C3-A7BF-B5DBAAD6C2BB");
  static final UUID SSID = UUID.fromString("335C016C-91E0-4798-8E6B-02AF3FBC5813");
  static final UUID PUBLIC_KEY = UUID.fromString("15194E5A-7D05-4D96-A509-4EE1D0FADEEC");
  static final UUID PASSWORD = UUID.fromString("B6025FF0-ACB8-481B-9DDE-04D08E835509");

  public final BluetoothDevice device;
  /** How long the device takes to answer a connection. */
  public long connectionDelayMillis;

  /** transformation: the cipher the device encrypts the password with. */
  public GatewayDevice(String name, String ssid, String password, String transformation) {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    device = adapter.getRemoteDevice("00:11:22:33:44:55");
    shadowOf(device).setName(name);

    BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    BluetoothGattCharacteristic ssidCharacteristic = new BluetoothGattCharacteristic(SSID,
        BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
    ssidCharacteristic.setValue(ssid.getBytes(StandardCharsets.UTF_8));
    BluetoothGattCharacteristic publicKey = new BluetoothGattCharacteristic(PUBLIC_KEY,
        BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
    service.addCharacteristic(ssidCharacteristic);
    service.addCharacteristic(publicKey);
    service.addCharacteristic(new BluetoothGattCharacteristic(PASSWORD,
        BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ) {
      @Override
      public byte[] getValue() {
        return encrypt(transformation, publicKey.getValue(), password);
      }
    });

    // The connection comes from the device later, as it would over the air.
    shadowOf(device).setGattConnectionInterceptor(gatt -> {
      shadowOf(gatt).addDiscoverableService(service);
      new Handler(Looper.getMainLooper()).postDelayed(() -> shadowOf(gatt).notifyConnection(device.getAddress()), connectionDelayMillis);
    });
    shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
  }

  private static byte[] encrypt(String transformation, byte[] encodedKey, String password) {
    try {
      Cipher cipher = Cipher.getInstance(transformation);
      cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encodedKey)));
      return cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }
}
