import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;

/**
 * Runs each test method on the copy of its class that MicroEmulator's MIDlet class loader loads,
 * the loader the running MIDlet's classes come from, so the test sees the game as the host runs
 * it (resources included).
 */
public final class InMidlet extends BlockJUnit4ClassRunner {

    public InMidlet(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    protected Statement methodInvoker(final FrameworkMethod method, Object test) {
        return new Statement() {
            public void evaluate() throws Throwable {
                // Loaded by name from the MIDlet's loader, so the test shares classes with the
                // game; the instance JUnit passes in is not used.
                Class<?> copy = Phone.midletLoader().loadClass(getTestClass().getName());
                // Test methods must be public and take no arguments.
                Method body = copy.getMethod(method.getName());
                try {
                    body.invoke(copy.newInstance());
                } catch (InvocationTargetException ex) {
                    // Rethrows the test's own failure, so JUnit reports the assertion and not the
                    // reflection wrapper.
                    throw ex.getCause();
                }
            }
        };
    }
}
