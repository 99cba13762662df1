package app.start;

import com.dorderio.server.ServerMain;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.Sandbox;

/**
 * Robolectric's runner with the app's manifest providers created before Application.onCreate, as Android does, the
 * backend stand-in (stubs/server) listening on this machine, where the app's server setting points, and the device's
 * key store (start.DeviceKeyStore; its PDF renderer start.ShadowPdfRenderer comes with robolectric.properties).
 */
public class AppRunner extends RobolectricTestRunner {

    private static String serverUrl;

    public AppRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        synchronized (AppRunner.class) {
            if (serverUrl == null) {
                try {
                    serverUrl = "http://localhost:" + ServerMain.start(0).getAddress().getPort() + "/";
                } catch (java.io.IOException e) {
                    throw new InitializationError(e);
                }
                System.setProperty("dorderio.server.url", serverUrl);
                System.setProperty("dorderio.googleapis.url", serverUrl + "googleapis/");
                System.setProperty("dorderio.geocoder.url", serverUrl + "geocoder/");
                start.DeviceKeyStore.install();
            }
        }
    }

    /** The stand-in's classes are the runner's own in the tests too (a test's call reaches the server it talks to). */
    @Override
    protected org.robolectric.internal.bytecode.InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new org.robolectric.internal.bytecode.InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("com.dorderio.server.").build();
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, java.lang.reflect.Method bootstrappedMethod) throws Throwable {
        Object environment = ((AndroidSandbox) sandbox).getTestEnvironment();
        environment.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(environment, true);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
