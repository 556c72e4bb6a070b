package com.solrira.app

import androidx.work.impl.WorkManagerImpl
import javax.inject.Inject
import javax.inject.Named
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.internal.AndroidTestEnvironment
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.ShadowProvider
import org.robolectric.manifest.AndroidManifest
import org.robolectric.pluginapi.Sdk
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import org.robolectric.pluginapi.config.ConfigurationStrategy
import org.robolectric.util.ReflectionHelpers

/**
 * Does the host's part that a device does before the Application starts: it installs the
 * manifest's content providers (androidx.startup runs WorkManager's initializer), after dropping
 * the WorkManager that an earlier test initialised, since its instance is static.
 */
class HostTestEnvironment @Inject constructor(
    @Named("runtimeSdk") runtimeSdk: Sdk,
    @Named("compileSdk") compileSdk: Sdk,
    shadowProviders: Array<ShadowProvider>,
    plugins: Array<TestEnvironmentLifecyclePlugin>,
) : AndroidTestEnvironment(runtimeSdk, compileSdk, shadowProviders, plugins) {
    init {
        setInstallContentProviders(true)
    }

    override fun setUpApplicationState(
        testName: String,
        configuration: ConfigurationStrategy.Configuration,
        appManifest: AndroidManifest,
    ) {
        ReflectionHelpers.setStaticField(WorkManagerImpl::class.java, "sDelegatedInstance", null)
        ReflectionHelpers.setStaticField(WorkManagerImpl::class.java, "sDefaultInstance", null)
        super.setUpApplicationState(testName, configuration, appManifest)
    }
}

/** `@RunWith(AppTestRunner::class)`: the real SolriRaApp starts as on a device (see [HostTestEnvironment]). */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass, injector()) {
    private companion object {
        fun injector() = RobolectricTestRunner.defaultInjector()
            .bind(
                AndroidSandbox.TestEnvironmentSpec::class.java,
                AndroidSandbox.TestEnvironmentSpec(HostTestEnvironment::class.java),
            )
            .build()
    }
}
