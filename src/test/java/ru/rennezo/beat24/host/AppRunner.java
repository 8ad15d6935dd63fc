package ru.rennezo.beat24.host;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric as the app's host. Apache HttpClient comes from the class path, not from android-all,
 * which holds older org.apache.http.conn.ssl classes; the stub bank server is one for the whole JVM
 * (and Gson one with it, so tests can read and change its seed).
 */
public class AppRunner extends RobolectricTestRunner {

    public AppRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http")
                .doNotAcquirePackage("ru.rennezo.beat24.stubserver")
                .doNotAcquirePackage("com.google.gson")
                .build();
    }
}
