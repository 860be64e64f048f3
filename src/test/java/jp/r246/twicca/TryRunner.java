package jp.r246.twicca;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric, with the app's Apache HttpClient classes taken whole from httpclient 4.5: the
 * framework jar carries a few legacy org.apache.http classes of its own that would otherwise mix
 * with them (GetKeyTask, the billing tasks and UpdateThread use that client).
 */
public class TryRunner extends RobolectricTestRunner {
    public TryRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    /**
     * Leaving org.apache.http to the parent class loader means the sandbox uses only httpclient's
     * copy of that package, uninstrumented.
     */
    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http").build();
    }
}
