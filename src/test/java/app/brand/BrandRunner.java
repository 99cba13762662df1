package app.brand;

import app.start.AppRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.internal.bytecode.Sandbox;

/**
 * AppRunner, with the push library's privacy consent of an earlier test in the same sandbox taken back before the
 * app starts: the library keeps it in memory across tests, and with it the app starts its analytics, which refuse
 * the build's empty key.
 */
public class BrandRunner extends AppRunner {

    public BrandRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, java.lang.reflect.Method bootstrappedMethod) throws Throwable {
        Class<?> oneSignal = sandbox.getRobolectricClassLoader().loadClass("com.onesignal.OneSignal");
        if ((Boolean) oneSignal.getMethod("userProvidedPrivacyConsent").invoke(null))
            oneSignal.getMethod("provideUserConsent", boolean.class).invoke(null, false);
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { System.out.println("UNCAUGHT in " + t); e.printStackTrace(System.out); });
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
