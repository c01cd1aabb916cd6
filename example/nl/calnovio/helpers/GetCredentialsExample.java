package nl.calnovio.helpers;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the Cordova host's part for the web page's
 * cordova.exec(ok, fail, "ServiceAppHelper", "getCredentials", []) on Robolectric's Android: it
 * reads the app's res/xml/config.xml, hands its plugin entries to Cordova's PluginManager, calls
 * exec, runs the main looper past the scan period and prints each PluginResult that reaches the web
 * view. The gateway is the GatewayDevice stand-in, set by -Dgateway.name, -Dgateway.ssid and
 * -Dgateway.password.
 */
@RunWith(RobolectricTestRunner.class)
public class GetCredentialsExample {

  @Test
  public void getCredentials() {
    new GatewayDevice(System.getProperty("gateway.name", "id-gateway"), System.getProperty("gateway.ssid", "ServiceNet"),
        System.getProperty("gateway.password", "secret"), "RSA/ECB/OAEPPadding");
    host(result -> System.out.println("PluginResult " + result.getStatus() + " ("
        + PluginResult.StatusMessages[result.getStatus()] + "): " + result.getMessage()))
        .exec("ServiceAppHelper", "getCredentials", "ServiceAppHelper1", "[]");
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
  }

  /** The host as Cordova builds it from config.xml; webPage receives what the web view is sent. */
  static PluginManager host(Consumer<PluginResult> webPage) {
    Context app = RuntimeEnvironment.getApplication();
    ConfigXmlParser config = new ConfigXmlParser();
    config.parse(app);
    CordovaWebViewImpl webView = new CordovaWebViewImpl(null) {
      @Override
      public void sendPluginResult(PluginResult result, String callbackId) {
        webPage.accept(result);
      }
    };
    return new PluginManager(webView, new CordovaInterface() {
      public Context getContext() { return app; }
      public AppCompatActivity getActivity() { return null; }
      public void startActivityForResult(CordovaPlugin plugin, Intent intent, int requestCode) { }
      public void setActivityResultCallback(CordovaPlugin plugin) { }
      public Object onMessage(String id, Object data) { return null; }
      public ExecutorService getThreadPool() { return null; }
      public void requestPermission(CordovaPlugin plugin, int requestCode, String permission) { }
      public void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions) { }
      public boolean hasPermission(String permission) { return false; }
    }, config.getPluginEntries());
  }
}
