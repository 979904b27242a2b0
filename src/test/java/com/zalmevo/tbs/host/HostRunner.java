/*
 * Extends Robolectric's runner so that every test installs the manifest's content providers and
 * starts with real draw traversals off. When a test runs in a sandbox that an earlier test already
 * used, the runner first calls reset on that sandbox's copy of Statics, then hands over to
 * Robolectric's usual setup.
 */
package com.zalmevo.tbs.host;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Robolectric as the device: like the device it installs the manifest's content providers
 * (FirebaseInitProvider among them) before Application.onCreate, and each test starts the app
 * as a new process would, without the statics of the tests before it.
 */
public class HostRunner extends RobolectricTestRunner {

    /**
     * Sandboxes that have already run a test. Weak keys let discarded sandboxes be collected, and
     * a sandbox's first test needs no reset.
     */
    private static final Set<Sandbox> USED = Collections.newSetFromMap(new WeakHashMap<>());

    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        Object environment = ((AndroidSandbox) sandbox).getTestEnvironment();
        // Called by reflection because the environment object belongs to the sandbox's class
        // loader.
        environment.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(environment, true);
        // Each test starts with the display off until it asks for one (Host.display()).
        System.clearProperty("robolectric.useRealDrawTraversals");
        // Set.add returns false for a sandbox already seen, so only reused sandboxes reset.
        // Statics is loaded through the sandbox, so its reset acts on that sandbox's classes.
        if (!USED.add(sandbox)) sandbox.bootstrappedClass(Statics.class).getMethod("reset").invoke(null);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
