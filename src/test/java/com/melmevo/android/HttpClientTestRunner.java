package com.melmevo.android;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric with the app's HTTP client library whole: android-all holds a few old org.apache.http
 * classes (among them the TLS socket factory) that would otherwise stand in for the library's own.
 */
public class HttpClientTestRunner extends RobolectricTestRunner {
    public HttpClientTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    /** The TLS factory is named as a class too: Robolectric tells sandboxes apart by classes, not packages. */
    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http")
                .doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory").build();
    }
}
