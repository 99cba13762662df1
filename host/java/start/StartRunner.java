package start;

// The start host (not a test): Robolectric's runner, with the Application class taken from the manifest unless
// -Dstart.application=<class> names another (e.g. android.app.Application while the app's own doesn't build).

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

public class StartRunner extends RobolectricTestRunner {

    static {
        DeviceKeyStore.install();
        // Robolectric 4.18 fills its global config with defaults before any runner exists, so buildGlobalConfig
        // below would never be asked; emptying that field lets the runner's constructor ask it.
        try {
            java.lang.reflect.Field global = Class.forName(RobolectricTestRunner.class.getName() + "$DeprecatedTestRunnerDefaultConfigProvider")
                    .getDeclaredField("globalConfig");
            global.setAccessible(true);
            global.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("this Robolectric has no global config to set", e);
        }
    }

    public StartRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    // Android creates the manifest's content providers before Application.onCreate (Firebase starts from its
    // provider); Robolectric's environment does so only when told to.
    @Override
    protected void beforeTest(org.robolectric.internal.bytecode.Sandbox sandbox, org.junit.runners.model.FrameworkMethod method,
                              java.lang.reflect.Method bootstrappedMethod) throws Throwable {
        Object environment = ((org.robolectric.internal.AndroidSandbox) sandbox).getTestEnvironment();
        environment.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(environment, true);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }

    @Override
    protected Config buildGlobalConfig() {
        String application = System.getProperty("start.application", "").trim();
        String qualifiers = System.getProperty("start.qualifiers", "w411dp-h891dp-port-xhdpi").trim();
        // The web editor's page is answered by a plain stand-in (EditorPage): no JavaScript engine runs here.
        Config.Builder config = new Config.Builder().setQualifiers(qualifiers).setShadows(EditorPage.class);
        if (!application.isEmpty()) {
            try {
                config.setApplication(Class.forName(application).asSubclass(android.app.Application.class));
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException("start.application: no class " + application, e);
            }
        }
        return config.build();
    }
}
