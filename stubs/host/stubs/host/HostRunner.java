// Test runner for the start and the tests: Robolectric as the app's host, with the host parts that
// Robolectric lacks (see README: stand-ins) set up before the application starts.
package stubs.host;

import java.lang.reflect.Method;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Sandbox;

public class HostRunner extends RobolectricTestRunner {
    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        sandbox.getRobolectricClassLoader().loadClass(AndroidKeyStoreStandIn.class.getName())
                .getMethod("install").invoke(null);
        super.beforeTest(sandbox, method, bootstrappedMethod);
        sandbox.getRobolectricClassLoader().loadClass(ManifestProviders.class.getName())
                .getMethod("install").invoke(null);
    }
}
