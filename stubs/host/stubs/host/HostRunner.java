// Test runner for the start and the tests: Robolectric as the app's host, with the host parts that
// Robolectric lacks (see README: stand-ins) set up before the application starts.
package stubs.host;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;

public class HostRunner extends RobolectricTestRunner {
    private static final AtomicInteger sProcesses = new AtomicInteger();

    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    /**
     * Each test runs in a new process of the app, as on a device: a sandbox of its own, so that no static
     * state of the app's code outlives the test.
     */
    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass("stubs.host.Process" + sProcesses.incrementAndGet())
                .build();
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        sandbox.getRobolectricClassLoader().loadClass(AndroidKeyStoreStandIn.class.getName())
                .getMethod("install").invoke(null);
        sandbox.getRobolectricClassLoader().loadClass(DeviceProperties.class.getName())
                .getMethod("installFingerprintSensor").invoke(null);
        super.beforeTest(sandbox, method, bootstrappedMethod);
        sandbox.getRobolectricClassLoader().loadClass(DeviceProperties.class.getName()).getMethod("install").invoke(null);
        sandbox.getRobolectricClassLoader().loadClass(ManifestProviders.class.getName())
                .getMethod("install").invoke(null);
    }
}
