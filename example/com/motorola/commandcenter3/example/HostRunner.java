package com.motorola.commandcenter3.example;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric as the phone. The SDK jar carries a partial old copy of org.apache.http; the app
 * gets the served httpclient from the classpath instead, as the phone gave it the whole library.
 * The app's classes are instrumented so that they read the phone's clock, which the host moves.
 */
public class HostRunner extends RobolectricTestRunner {

    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // org.apache.http loads from the test classpath rather than the SDK jar's copy. The app's
        // package is instrumented so that its clock reads follow the host.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http")
                .addInstrumentedPackage("com.motorola.commandcenter3")
                .build();
    }
}
