package com.solrira.app

import android.content.ComponentName
import android.content.Intent
import androidx.media3.session.MediaLibraryService
import androidx.startup.AppInitializer
import androidx.test.core.app.ApplicationProvider
import androidx.work.impl.WorkManagerImpl
import com.solrira.app.playback.PlaybackService
import javax.inject.Inject
import javax.inject.Named
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.android.internal.AndroidTestEnvironment
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.ShadowProvider
import org.robolectric.manifest.AndroidManifest
import org.robolectric.pluginapi.Sdk
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import org.robolectric.pluginapi.config.ConfigurationStrategy
import org.robolectric.util.ReflectionHelpers

/**
 * Does the host's part that a device does: before the Application starts it installs the
 * manifest's content providers (androidx.startup runs WorkManager's initializer), after dropping
 * the WorkManager an earlier test initialised and androidx.startup's record of having run it, since
 * both are static; after it, it
 * answers a bind to the app's PlaybackService with the service's own binder, as the system does.
 * After the test the service is destroyed, as the system does when the app goes, so that its media
 * session (whose id media3 keeps in a static registry) is released.
 */
class HostTestEnvironment @Inject constructor(
    @Named("runtimeSdk") runtimeSdk: Sdk,
    @Named("compileSdk") compileSdk: Sdk,
    shadowProviders: Array<ShadowProvider>,
    plugins: Array<TestEnvironmentLifecyclePlugin>,
) : AndroidTestEnvironment(runtimeSdk, compileSdk, shadowProviders, plugins) {
    private var service: ServiceController<PlaybackService>? = null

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
        ReflectionHelpers.setStaticField(AppInitializer::class.java, "sInstance", null)
        super.setUpApplicationState(testName, configuration, appManifest)
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val intent = Intent(MediaLibraryService.SERVICE_INTERFACE).setClassName(app, PlaybackService::class.java.name)
        val controller = Robolectric.buildService(PlaybackService::class.java, intent).create()
        service = controller
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, PlaybackService::class.java),
            controller.get().onBind(intent),
        )
    }

    override fun tearDownApplication() {
        service?.let { runCatching { it.destroy() } }
        service = null
        super.tearDownApplication()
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
