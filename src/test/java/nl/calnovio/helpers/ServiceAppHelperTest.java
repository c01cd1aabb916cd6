/*
 * Drives the ServiceAppHelper plugin's getCredentials action through a Cordova PluginManager built
 * from the app's config.xml, collecting each PluginResult sent to the web view in results. Each
 * test first builds a GatewayDevice, which registers a scan result and a connection hook on
 * Robolectric's Bluetooth shadows. It then calls exec and advances the main looper so delayed
 * connections and the plugin's scan timeout run. Finally it checks the count, status and message
 * of the answers and whether the opened BluetoothGatt was closed.
 */
package nl.calnovio.helpers;

import static android.bluetooth.BluetoothGatt.GATT_FAILURE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanCallback;

import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceAppHelperTest {
  private static final String OAEP = "RSA/ECB/OAEPPadding";
  /**
   * JUnit 4 makes a new instance for each test, so this list holds only the current test's
   * answers, in the order they were sent.
   */
  private final List<PluginResult> results = new ArrayList<>();
  private PluginManager host;

  /** The app's host; each test's requests go to one plugin. */
  private PluginManager host() {
    // Created lazily once per test, so getPlugin and every later exec in the same test reach one
    // plugin object and its state.
    if (host == null) {
      host = GetCredentialsExample.host(results::add);
    }
    return host;
  }

  /** Calls getCredentials as the web page does; returns the connection the plugin opened, if any. */
  private BluetoothGatt getCredentials(GatewayDevice gateway) {
    host().exec("ServiceAppHelper", "getCredentials", "ServiceAppHelper1", "[]");
    // A test may call several times, so the last recorded connection is the one this call opened;
    // null means no connection was opened yet.
    List<BluetoothGatt> gatts = shadowOf(gateway.device).getBluetoothGatts();
    return gatts.isEmpty() ? null : gatts.get(gatts.size() - 1);
  }

  private void assertOneResult(PluginResult.Status status, String message) {
    assertEquals(1, results.size());
    // getStatus returns an int, so the expected enum is compared by ordinal; a null message skips
    // the text check where it is JSON or not fixed.
    assertEquals(status.ordinal(), results.get(0).getStatus());
    if (message != null) {
      assertEquals(message, results.get(0).getStrMessage());
    }
  }

  @Test
  public void getCredentialsAnswersTheGatewaysSsidAndPassword() throws Exception {
    BluetoothGatt gatt = getCredentials(new GatewayDevice("My-ID-Gateway-7", "ServiceNet", "s3cr3t", OAEP));
    // The device's connection was posted with zero delay, so idle() is enough to run it and finish
    // the exchange.
    shadowOf(getMainLooper()).idle();

    assertOneResult(PluginResult.Status.OK, null);
    JSONObject answer = new JSONObject(results.get(0).getMessage());
    assertEquals("ServiceNet", answer.getString("SSID"));
    assertEquals("s3cr3t", answer.getString("Password"));
    // The plugin writes its public key in X.509 encoding; a 2048-bit modulus is expected.
    RSAPublicKey written = (RSAPublicKey) KeyFactory.getInstance("RSA")
        .generatePublic(new X509EncodedKeySpec(shadowOf(gatt).getLatestWrittenBytes()));
    assertEquals(2048, written.getModulus().bitLength());
    assertTrue(shadowOf(gatt).isClosed());
  }

  @Test
  public void laterRequestsAnswerTheCredentialsToo() {
    GatewayDevice gateway = new GatewayDevice("id-gateway", "ServiceNet", "s3cr3t", OAEP);
    // As if the plugin was created while Bluetooth was off.
    ((ServiceAppHelper) host().getPlugin("ServiceAppHelper")).bluetoothLeScanner = null;
    getCredentials(gateway);
    shadowOf(getMainLooper()).idle();
    getCredentials(gateway);
    // Eleven seconds passes the 10-second scan period, so asserting exactly two results shows no
    // late error followed the second answer.
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(11));

    assertEquals(2, results.size());
    assertEquals(PluginResult.Status.OK.ordinal(), results.get(0).getStatus());
    assertEquals(PluginResult.Status.OK.ordinal(), results.get(1).getStatus());
  }

  @Test
  public void slowConnectionAnswersTheCredentialsAfterTheScanPeriod() {
    GatewayDevice gateway = new GatewayDevice("id-gateway", "ServiceNet", "s3cr3t", OAEP);
    // The connection arrives after the scan period would end, yet only one OK answer is expected.
    gateway.connectionDelayMillis = 11000;
    BluetoothGatt gatt = getCredentials(gateway);
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(11));

    assertOneResult(PluginResult.Status.OK, null);
    assertTrue(shadowOf(gatt).isClosed());
  }

  @Test
  public void noGatewayAnswersAnErrorAfterTheScanPeriod() {
    // A name that does not match leaves the scan without a gateway.
    getCredentials(new GatewayDevice("printer-7", "ServiceNet", "s3cr3t", OAEP));
    // 9999 ms gives no answer and one more millisecond gives the error, pinning the scan period at
    // exactly 10000 ms.
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(9999));
    assertTrue(results.isEmpty());

    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
    assertOneResult(PluginResult.Status.ERROR, "No devices found or devices don't match specs.");
  }

  @Test
  public void scanFailureAnswersAnError() {
    getCredentials(new GatewayDevice("printer-7", "ServiceNet", "s3cr3t", OAEP));
    for (ScanCallback scan : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
      // Code 3 is SCAN_FAILED_INTERNAL_ERROR, which the expected message repeats.
      scan.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
    }
    assertOneResult(PluginResult.Status.ERROR, "Scan failed with error code: 3");

    // A failed scan must not block later requests: the next one is answered OK as the second
    // result.
    getCredentials(new GatewayDevice("id-gateway", "ServiceNet", "s3cr3t", OAEP));
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(11));
    assertEquals(2, results.size());
    assertEquals(PluginResult.Status.OK.ordinal(), results.get(1).getStatus());
  }

  @Test
  public void passwordEncryptedOtherwiseAnswersAnErrorAndClosesTheConnection() {
    // PKCS1 padding does not match the OAEP the other tests use, so only the status and the
    // closing are checked.
    BluetoothGatt gatt = getCredentials(new GatewayDevice("id-gateway", "ServiceNet", "s3cr3t", "RSA/ECB/PKCS1Padding"));
    shadowOf(getMainLooper()).idle();

    assertOneResult(PluginResult.Status.ERROR, null);
    assertTrue(shadowOf(gatt).isClosed());
  }

  /** The device answers one step with a failure status instead of going on. */
  private BluetoothGatt failStep(GatewayDevice gateway, String message, BiConsumer<BluetoothGattCallback, BluetoothGatt> step) {
    results.clear();
    BluetoothGatt gatt = getCredentials(gateway);
    // Calls the plugin's GATT callback directly with a failure status in place of the device's
    // normal next step.
    step.accept(shadowOf(gatt).getGattCallback(), gatt);
    assertOneResult(PluginResult.Status.ERROR, message);
    return gatt;
  }

  @Test
  public void failedGattStepsAnswerAnError() {
    GatewayDevice gateway = new GatewayDevice("id-gateway", "ServiceNet", "s3cr3t", OAEP);
    // These characteristics carry only the UUID the plugin puts in its error message; properties
    // and permissions are 0.
    BluetoothGattCharacteristic ssid = new BluetoothGattCharacteristic(GatewayDevice.SSID, 0, 0);
    BluetoothGattCharacteristic publicKey = new BluetoothGattCharacteristic(GatewayDevice.PUBLIC_KEY, 0, 0);

    // 257 is the value of GATT_FAILURE.
    assertTrue(shadowOf(failStep(gateway, "(257) Could not find services",
        (device, gatt) -> device.onServicesDiscovered(gatt, GATT_FAILURE))).isClosed());
    assertTrue(shadowOf(failStep(gateway, "Could not set MTU",
        (device, gatt) -> device.onMtuChanged(gatt, 23, GATT_FAILURE))).isClosed());
    assertTrue(shadowOf(failStep(gateway, "(257)Could not find value for: " + GatewayDevice.SSID,
        (device, gatt) -> device.onCharacteristicRead(gatt, ssid, GATT_FAILURE))).isClosed());
    assertTrue(shadowOf(failStep(gateway, "(257) Could not write data for: " + GatewayDevice.PUBLIC_KEY,
        (device, gatt) -> device.onCharacteristicWrite(gatt, publicKey, GATT_FAILURE))).isClosed());
  }
}
