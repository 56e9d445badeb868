package stubs.device;

import java.util.Arrays;
import java.util.List;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.TestLifecycle;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.util.inject.Injector;

/**
 * Stands in for the phone the app runs on: Robolectric with the device parts it lacks. Every app
 * test runs with {@code @RunWith(DeviceRunner.class)}, and so does the start command. It keeps the
 * company server stand-in ({@code stubs.server}) out of the sandboxes, so one server serves every
 * test in the JVM; it adds the cameras, the preview surface and the face detector; it draws with
 * the native graphics, as a phone does (a test may still ask for another mode); and before each
 * test {@link Phone} sets up the phone a user would have.
 */
public class DeviceRunner extends RobolectricTestRunner {
  private static final Injector INJECTOR = nativeGraphics();

  public DeviceRunner(Class<?> testClass) throws InitializationError {
    super(testClass, INJECTOR);
  }

  // Robolectric reads its default graphics mode from the system properties its injector is given.
  private static Injector nativeGraphics() {
    System.setProperty("robolectric.graphicsMode", System.getProperty("robolectric.graphicsMode", "NATIVE"));
    return defaultInjector().build();
  }

  @Override protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
    return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
        .doNotAcquirePackage("stubs.server").doNotAcquireClass(AndroidKeyStore.class).build();
  }

  @Override protected Class<?>[] getExtraShadows(FrameworkMethod method) {
    List<Class<?>> shadows = new java.util.ArrayList<>(Arrays.asList(super.getExtraShadows(method)));
    shadows.addAll(List.of(CameraShadow.class, SurfaceViewShadow.class, FaceDetectorShadow.class));
    return shadows.toArray(new Class<?>[0]);
  }

  @Override protected Class<? extends TestLifecycle> getTestLifecycleClass() {
    return Phone.class;
  }
}
