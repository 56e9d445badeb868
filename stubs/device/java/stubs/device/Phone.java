package stubs.device;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.ContentResolver;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.nio.file.Path;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import org.robolectric.DefaultTestLifecycle;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * Stands in for the state of the phone a user runs the app on, set up before each test by
 * {@link DeviceRunner}: the app's runtime permissions granted, a secure screen lock, an enrolled
 * fingerprint, Wi-Fi with validated internet (until turned off), automatic date and time on,
 * location on with GPS fixes where the user stands (at the office unless moved), and the cameras
 * looking at a photo of a face. Its static methods are the tests' (and the start command's) hands
 * on the phone.
 */
public final class Phone extends DefaultTestLifecycle {
  /** Where the user stands unless moved: the seeded office (Makati, Metro Manila). */
  public static final double OFFICE_LATITUDE = 14.5547, OFFICE_LONGITUDE = 121.0244;
  private static double latitude, longitude;
  private static Handler gps;
  private static NetworkCapabilities wifi;
  private static volatile boolean connected;

  @Override public void beforeTest(Method method) {
    super.beforeTest(method);
    AndroidKeyStore.install();
    Application app = RuntimeEnvironment.getApplication();
    freshProcess(app);
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
    KeyguardManager keyguard = app.getSystemService(KeyguardManager.class);
    shadowOf(keyguard).setIsDeviceSecure(true);
    shadowOf(keyguard).setIsKeyguardSecure(true);
    Shadow.<ShadowBiometricManager>extract(app.getSystemService(BiometricManager.class)).setCanAuthenticate(true);
    wifi = ShadowNetworkCapabilities.newInstance();
    shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
    shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    network(true);
    HttpsURLConnection.setDefaultSSLSocketFactory(new Link());
    Settings.Global.putInt(app.getContentResolver(), Settings.Global.BOOT_COUNT, 1);
    autoTime(true);
    LocationManager location = app.getSystemService(LocationManager.class);
    shadowOf(location).setLocationEnabled(true);
    shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    location(OFFICE_LATITUDE, OFFICE_LONGITUDE);
    gps = new Handler(Looper.getMainLooper());
    gps.postDelayed(Phone::fix, 1000);
    CameraShadow.setUp();
  }

  /**
   * Each test starts the app in a new process, as a phone does after the app was closed: the app's
   * classes, which the sandbox keeps from test to test, lose the static state the last test left
   * (singletons set to null, counters to zero, collections emptied, held objects renewed).
   */
  private static void freshProcess(Application app) {
    String pkg = app.getPackageName();
    try {
      ClassLoader loader = app.getClassLoader();
      List<Field> fields = new ArrayList<>();
      for (URL url : Collections.list(loader.getResources(pkg.replace('.', '/')))) {
        for (String file : new File(url.toURI()).list((d, name) -> name.endsWith(".class"))) {
          for (Field field : Class.forName(pkg + "." + file.replace(".class", ""), false, loader).getDeclaredFields()) {
            int mod = field.getModifiers();
            if (!Modifier.isStatic(mod) || field.isSynthetic() || field.getType().isPrimitive() && Modifier.isFinal(mod)) continue;
            field.setAccessible(true);
            fields.add(field);
          }
        }
      }
      // The work the last process left on its background threads ends first, so none of it
      // reaches the new process's state.
      for (Field field : fields) if (field.get(null) instanceof ExecutorService) ((ExecutorService) field.get(null)).submit(() -> { }).get(1, TimeUnit.MINUTES);
      for (Field field : fields) {
        int mod = field.getModifiers();
        Object value = field.get(null);
        if (!Modifier.isFinal(mod)) field.set(null, field.getType().isPrimitive() ? Array.get(Array.newInstance(field.getType(), 1), 0) : null);
        else if (value instanceof Collection) ((Collection<?>) value).clear();
        else if (value instanceof Map) ((Map<?, ?>) value).clear();
        else if (value != null && value.getClass().getName().startsWith(pkg) && !value.getClass().isEnum()) renew(value);
      }
    } catch (Exception e) {
      throw new IllegalStateException("Could not start the app afresh", e);
    }
  }

  // Gives a held object the state a newly made one has.
  private static void renew(Object held) throws Exception {
    Constructor<?> make = held.getClass().getDeclaredConstructor();
    make.setAccessible(true);
    Object fresh = make.newInstance();
    for (Field field : held.getClass().getDeclaredFields()) {
      if (Modifier.isStatic(field.getModifiers())) continue;
      field.setAccessible(true);
      if (!Modifier.isFinal(field.getModifiers())) field.set(held, field.get(fresh));
    }
  }

  /** Turns "Automatic date and time" on or off, as the user would in Settings. */
  public static void autoTime(boolean on) {
    ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    Settings.Global.putInt(resolver, Settings.Global.AUTO_TIME, on ? 1 : 0);
    resolver.notifyChange(Settings.Global.getUriFor(Settings.Global.AUTO_TIME), null);
  }

  /**
   * Turns the phone's network off or on: off leaves no active network, tells the registered
   * callbacks that it was lost and gives the app's connections no route; on brings back the
   * validated Wi-Fi and tells them it is available, with its capabilities.
   */
  public static void network(boolean on) {
    ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
    connected = on;
    shadowOf(connectivity).setDefaultNetworkActive(on);
    if (on) shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
  }

  /** Moves the user: later fixes (and the last known location) are taken there. */
  public static void location(double lat, double lon) {
    latitude = lat;
    longitude = lon;
    LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
    for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
      shadowOf(manager).setLastKnownLocation(provider, fix(provider));
    }
  }

  /** Points both cameras at this photo (JPEG or PNG). */
  public static void photo(Path file) {
    CameraShadow.photo = file;
  }

  /**
   * Answers the biometric prompt on screen: a recognised fingerprint, or one that is not (the
   * prompt stays open). Returns false when no prompt is showing.
   */
  public static boolean biometric(boolean ok) {
    if (ShadowBiometricPrompt.getCurrentPrompt() == null) return false;
    if (ok) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    else ShadowBiometricPrompt.failCurrentSessionOnce();
    return true;
  }

  /** Closes the biometric prompt on screen as the user's Back would. */
  public static boolean cancelBiometric() {
    if (ShadowBiometricPrompt.getCurrentPrompt() == null) return false;
    ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled");
    return true;
  }

  // While an app listens, GPS and network positioning deliver a fix every second.
  private static void fix() {
    LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
    for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
      if (!shadowOf(manager).getLocationUpdateListeners(provider).isEmpty()) shadowOf(manager).simulateLocation(fix(provider));
    }
    gps.postDelayed(Phone::fix, 1000);
  }

  /** The phone's TLS sockets (the app's HTTPS): without a network, a connection finds no route. */
  private static final class Link extends SSLSocketFactory {
    private static SSLSocketFactory up() throws SocketException {
      if (!connected) throw new SocketException("Network is unreachable");
      return (SSLSocketFactory) SSLSocketFactory.getDefault();
    }

    @Override public Socket createSocket() throws IOException { return up().createSocket(); }
    @Override public Socket createSocket(Socket s, String host, int port, boolean close) throws IOException { return up().createSocket(s, host, port, close); }
    @Override public Socket createSocket(String host, int port) throws IOException { return up().createSocket(host, port); }
    @Override public Socket createSocket(String host, int port, InetAddress local, int localPort) throws IOException { return up().createSocket(host, port, local, localPort); }
    @Override public Socket createSocket(InetAddress host, int port) throws IOException { return up().createSocket(host, port); }
    @Override public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort) throws IOException { return up().createSocket(host, port, local, localPort); }
    @Override public String[] getDefaultCipherSuites() { return ((SSLSocketFactory) SSLSocketFactory.getDefault()).getDefaultCipherSuites(); }
    @Override public String[] getSupportedCipherSuites() { return ((SSLSocketFactory) SSLSocketFactory.getDefault()).getSupportedCipherSuites(); }
  }

  private static Location fix(String provider) {
    Location fix = new Location(provider);
    fix.setLatitude(latitude);
    fix.setLongitude(longitude);
    fix.setAccuracy(LocationManager.GPS_PROVIDER.equals(provider) ? 5 : 25);
    fix.setTime(System.currentTimeMillis());
    fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    return fix;
  }
}
