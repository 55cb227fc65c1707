/*
 * Configures Robolectric's sandbox so that every org.apache.http class, and SSLSocketFactory by
 * name, is left to the parent class loader instead of being loaded and instrumented from the
 * Android jar. The app therefore runs against the full httpclient on the test classpath.
 */
package com.selvevik.prepsmith;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric as the app's Android host. The app's HTTP client is the real httpclient 4.5, so the
 * partial org.apache.http of android-all is kept out of the sandbox.
 */
public class AppRunner extends RobolectricTestRunner {
    public AppRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Starts from the default configuration for this test method and only adds the two
        // exclusions.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory")
                .build();
    }
}
