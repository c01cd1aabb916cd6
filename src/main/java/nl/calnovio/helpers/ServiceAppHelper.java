/*
 * Exposes a Cordova action that gets an SSID and a password from a nearby Bluetooth LE device
 * whose name contains "id-gateway", and returns them to JavaScript as JSON. A request starts a
 * scan with a 10-second timeout. The first matching device is connected, and each GATT callback
 * starts the next step: MTU request, service discovery, SSID read, writing a freshly generated RSA
 * public key, reading the encrypted password, then decrypting it. The listener, the open
 * connection, the key pair and the partial response are shared fields, so a second request
 * overwrites those of the first. Success, and the errors reported from the GATT callbacks, close
 * the connection through cleanup before the listener is told.
 */
package nl.calnovio.helpers;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.UUID;

import javax.crypto.Cipher;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Cordova plugin entry point. Because the Bluetooth work runs through asynchronous callbacks,
 * its result reaches JavaScript through a stored listener, not through a return value.
 */
public class ServiceAppHelper extends CordovaPlugin {
  // Debug
  private static final String TAG = "ServiceAppHelper";

  // Stops scanning after 10 seconds.
  private static final long SCAN_PERIOD = 10000;

  // Largest MTU requested from the device.
  private static final int GATT_MTU_MAX_BYTES = 517;

  /**
   * True from the start of a scan until a device is found, the scan fails, or the timeout fires.
   * While it is true, scan() stops the scan instead of starting one.
   */
  private boolean scanning;

  /**
   * Listener of the request in progress. It is replaced on each getCredentials call, so callbacks
   * left over from an older request report to the newest listener.
   */
  private getCredentialsListener callback;
  /**
   * Generated again for each password exchange. The private half must stay the same between
   * writing the public key and decrypting the reply.
   */
  KeyPair keypair;

  BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
  /**
   * Taken once at construction. scan() fetches it again before each scan.
   */
  BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
  /**
   * Filled step by step: ssid after the first read, password after decryption. It is then
   * serialized for JavaScript.
   */
  private final CredentialsResponse response = new CredentialsResponse();
  /**
   * Non-null while a connection is open. The scan callback checks it so that only one connection
   * is made, and cleanup() resets it to null.
   */
  private BluetoothGatt gatt = null;

  /**
   * Holds only the scan timeout, so clearing all of its callbacks and messages cancels just that
   * timeout.
   */
  private final Handler handler = new Handler();
  Context ctx;


  @Override
  public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
    if (action.equalsIgnoreCase("getCredentials")) {
      // The context must be set before getCredentials, because scan() uses it for permission
      // checks and connectGatt uses it to connect.
      ctx = this.cordova.getContext();

      getCredentials(new getCredentialsListener() {
        @Override
        public void onSuccess(String SSID, String Password) {
          // The listener's arguments are not used. The reply is built from the shared response
          // object, which holds the same values.
          callbackContext.success(response.getJSON());
        }

        @Override
        public void onError(String message) {
          callbackContext.error(message);
        }
      });

    }
    return true;
  }

  /**
   * Decrypts with the private half of the key pair whose public half was written to the device.
   * For a 2048-bit key the ciphertext is 2048 / 8 = 256 bytes. Any failure, such as wrong padding
   * or a ciphertext that is too long, ends in onError with the exception message.
   */
  public void decryptPassword(byte[] encryptedPassword) {
    Log.v(TAG, "decryptPassword()");
    try {
      Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
      cipher.init(Cipher.DECRYPT_MODE, this.keypair.getPrivate());

      byte[] decryptedPassword = cipher.doFinal(encryptedPassword);

      // The password bytes are now decrypted so convert them back to a string
      this.response.password = new String(decryptedPassword, StandardCharsets.UTF_8);

      // The connection is closed before success is reported, so the caller can start a new request
      // right away.
      cleanup("cleanup() => decryptPassword success");
      callback.onSuccess(this.response.ssid, this.response.password);
    } catch (Exception e) {
      cleanup("cleanup() => decryptPassword catch");
      e.printStackTrace();
      callback.onError(e.getMessage());
    }
  }

  /**
   * Disconnects and closes the GATT client, then clears the field so the next scan result can
   * connect again. A repeated call only logs.
   */
  public void cleanup(String calledFrom) {
    Log.v(TAG, calledFrom);
    if (this.gatt != null) {
      Log.v(TAG, "cleanup: close()");
      this.gatt.disconnect();
      this.gatt.close();
      this.gatt = null;
    } else {
      Log.v(TAG, "cleanup: gatt = null => NO gatt.disconnect()");
    }
  }

  /**
   * One outcome is delivered per ending path: onSuccess after decryption, or onError with a
   * message that often includes the GATT status code.
   */
  public interface getCredentialsListener {
    void onSuccess(String SSID, String Password);

    void onError(String message);
  }

  public void getCredentials(getCredentialsListener callback) {
    Log.v(TAG, "getCredentials");
    this.callback = callback;
    scan();
  }


  /**
   * Starts the read chain. The value arrives in onCharacteristicRead, which then moves on to the
   * key exchange.
   */
  private void getSSID() {
    BluetoothGattCharacteristic characteristicRead = this.gatt.getService(UUID_SERVICE_SSID).getCharacteristic(UUID_CHARACTERISTIC_SSID);
    this.gatt.readCharacteristic(characteristicRead);
  }

  /**
   * The key pair is made first because its public half is the value written. The write's result
   * arrives in onCharacteristicWrite, which then reads the password.
   */
  private void getPassword() {
    Log.v(TAG, "getPassword()");
    getKeyPair();

    BluetoothGattCharacteristic characteristic = this.gatt.getService(UUID_SERVICE_PUBLIC_KEY).getCharacteristic(UUID_CHARACTERISTIC_PUBLIC_KEY);
    // getEncoded gives the X.509 form of the key, about 294 bytes for a 2048-bit key. This is far
    // more than the 20-byte payload of the default 23-byte BLE MTU.
    characteristic.setValue(this.keypair.getPublic().getEncoded());
    this.gatt.writeCharacteristic(characteristic);
  }

  /**
   * Errors are reported through the listener, and the key pair field keeps its earlier value.
   */
  private void getKeyPair() {
    try {
      KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");

      // Generate a 2048-bit RSA key pair; the public key is sent to the device so it can
      // encrypt the password for us
      kpg.initialize(2048);
      keypair = kpg.genKeyPair();
    } catch (Exception e) {
      e.printStackTrace();
      callback.onError(e.getMessage());
    }
  }

  // Device scan callback.
  private final ScanCallback scanCallback =
      new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
          super.onScanResult(callbackType, result);
          BluetoothDevice device = result.getDevice();

          if (device != null && device.getName() != null) {
            Log.v(TAG, "scanCallback::onScanResult: []" + device.getName() + "] = " + device.getAddress());
          }

          // If a device is already connected, don't try and connect again.
          if (ServiceAppHelper.this.gatt == null
              && device != null
              && device.getName() != null
              && device.getName().toLowerCase().contains("id-gateway")) {
            Log.v(TAG, "Found device matching specs: [" + device.getName() + "]");
            // The scan and its timeout end here, so the timeout can't report an error during the
            // connection and the next request starts a new scan.
            handler.removeCallbacksAndMessages(null);
            scanning = false;
            bluetoothLeScanner.stopScan(this);

            // The connection is opened with autoConnect set to true. The state change then starts
            // the chain by asking for a larger MTU.
            ServiceAppHelper.this.gatt = device.connectGatt(ctx, true, new BluetoothGattCallback() {
              @Override
              public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);

                if (newState == BluetoothProfile.STATE_CONNECTED) {
                  Log.v(TAG, "Device connected: " + result.getDevice().getName());
                  gatt.requestMtu(GATT_MTU_MAX_BYTES);
                } else {
                  Log.v(TAG, "Device connection state changed: " + status + ">" + newState);
                }
              }

              @Override
              public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                // A failed discovery ends the request. A successful one goes on to the SSID read.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                  cleanup("cleanup() => onServicesDiscovered error");
                  callback.onError("(" + status + ") Could not find services");
                } else {
                  super.onServicesDiscovered(gatt, status);
                  getSSID();
                }
              }

              @Override
              public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicRead(gatt, characteristic, status);

                if (status == BluetoothGatt.GATT_SUCCESS) {
                  if (characteristic.getUuid().equals(UUID_CHARACTERISTIC_SSID)) {
                    // The bytes are decoded with the platform default charset, while the password
                    // uses UTF-8.
                    response.ssid = new String(characteristic.getValue());

                    getPassword();
                  } else if (characteristic.getUuid().equals(UUID_CHARACTERISTIC_PASSWORD)) {
                    // The characteristic value at this point is the RSA ciphertext made with the
                    // public key written earlier.
                    decryptPassword(characteristic.getValue());
                  }
                } else {
                  cleanup("cleanup() => onCharacteristicRead error");
                  callback.onError("(" + status + ")Could not find value for: " + characteristic.getUuid());
                }
              }

              @Override
              public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicWrite(gatt, characteristic, status);

                if (status == BluetoothGatt.GATT_SUCCESS) {
                  if (characteristic.getUuid().equals(UUID_CHARACTERISTIC_PUBLIC_KEY)) {
                    // The password is read only after the device has accepted the public key, so
                    // the device can encrypt with it.
                    BluetoothGattCharacteristic passwordChar = gatt.getService(UUID_SERVICE_PASSWORD).getCharacteristic(UUID_CHARACTERISTIC_PASSWORD);
                    gatt.readCharacteristic(passwordChar);
                  }
                } else {
                  cleanup("cleanup() => onCharacteristicWrite PUBLIC_KEY error");
                  callback.onError("(" + status + ") Could not write data for: " + characteristic.getUuid());
                }
              }

              @Override
              public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                super.onMtuChanged(gatt, mtu, status);

                if (status != BluetoothGatt.GATT_SUCCESS) {
                  cleanup("cleanup() => onMtuChanged error");
                  Log.v(TAG, "(" + status + ")Could not set MTU");
                  callback.onError("Could not set MTU");
                } else {
                  Log.v(TAG, "MTU Changed to : " + mtu);
                  // Service discovery waits until the MTU exchange has finished, so only one GATT
                  // operation is pending at a time.
                  gatt.discoverServices();
                }
              }

            });
          }
        }

        // Clears the timeout so it can't report a second error for the same request.
        @Override
        public void onScanFailed(int errorCode) {
          super.onScanFailed(errorCode);
          Log.v(TAG, "Scan failed with error code: " + errorCode);
          handler.removeCallbacksAndMessages(null);
          scanning = false;
          callback.onError("Scan failed with error code: " + errorCode);
        }
      };
  // Stops scanning after 10 seconds.
  private void scan() {
    Log.v(TAG, "scan: " + this.scanning);

    // For example, with SCAN_PERIOD at 10000, a scan that finds nothing by 10 s ends with the "No
    // devices found" error.
    if (!this.scanning) { // Stops scanning after a predefined scan period.
      // Unless a device is found first, after SCAN_PERIOD ms this stops the scan and reports an
      // error through the current callback.
      this.handler.postDelayed(() -> stopScan("No devices found or devices don't match specs."), SCAN_PERIOD);
      this.scanning = true;

      Log.v(TAG, "permission ACCESS_COARSE_LOCATION: " + ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION));
      Log.v(TAG, "permission ACCESS_FINE_LOCATION: " + ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION));
      Log.v(TAG, "permission BLUETOOTH: " + ActivityCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH));
      Log.v(TAG, "permission BLUETOOTH_ADMIN: " + ActivityCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH_ADMIN));
      Log.v(TAG, "permission BLUETOOTH_PRIVILEGED: " + ActivityCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH_PRIVILEGED));

      // Fetched again for each scan: the adapter has no scanner while Bluetooth is off.
      this.bluetoothLeScanner = this.bluetoothAdapter.getBluetoothLeScanner();
      this.bluetoothLeScanner.startScan(this.scanCallback);
    } else {
      // Reached when a scan is already running. It stops that scan without reporting anything to
      // the listener.
      this.scanning = false;
      this.bluetoothLeScanner.stopScan(this.scanCallback);
    }
  }

  private void stopScan() {
    stopScan("Scanning for devices stopped.");
  }

  /**
   * Used by the timeout. It stops the scan and reports the given message as an error.
   */
  private void stopScan(String error) {
    this.scanning = false;
    this.bluetoothLeScanner.stopScan(this.scanCallback);
    callback.onError(error);
  }

  /**
   * The SSID, password and public-key characteristics all live under one service UUID, as the
   * three service constants below share the same value.
   */
  private static final UUID UUID_CHARACTERISTIC_SSID = UUID.fromString("335C016C-91E0-4798-8E6B-02AF3FBC5813");
  private static final UUID UUID_CHARACTERISTIC_PASSWORD = UUID.fromString("B6025FF0-ACB8-481B-9DDE-04D08E835509");
  private static final UUID UUID_CHARACTERISTIC_PUBLIC_KEY = UUID.fromString("15194E5A-7D05-4D96-A509-4EE1D0FADEEC");
  private static final UUID UUID_SERVICE_SSID = UUID.fromString("95F1C177-1ACC-46C3-A7BF-B5DBAAD6C2BB");
  private static final UUID UUID_SERVICE_PASSWORD = UUID.fromString("95F1C177-1ACC-46C3-A7BF-B5DBAAD6C2BB");
  private static final UUID UUID_SERVICE_PUBLIC_KEY = UUID.fromString("95F1C177-1ACC-46C3-A7BF-B5DBAAD6C2BB");


  /**
   * Holds the values read and decrypted for the current request. A field that has not been set is
   * left out of the JSON.
   */
  private static class CredentialsResponse {
    public String ssid;
    public String password;

    /**
     * The keys "SSID" and "Password" are the names JavaScript receives. A put error is only
     * printed, and the object is still returned.
     */
    public JSONObject getJSON() {
      JSONObject jo = new JSONObject();
      try {
        jo.put("SSID", this.ssid);
        jo.put("Password", this.password);
      } catch (Exception e) {
        e.printStackTrace();
      }
      return jo;
    }
  }
}
