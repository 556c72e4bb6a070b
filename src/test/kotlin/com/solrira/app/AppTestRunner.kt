package com.solrira.app

import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.media3.session.MediaLibraryService
import androidx.startup.AppInitializer
import androidx.test.core.app.ApplicationProvider
import androidx.work.impl.WorkManagerImpl
import com.solrira.app.playback.PlaybackService
import java.nio.ByteBuffer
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
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers

/**
 * Does the host's part that a device does: before the Application starts it installs the
 * manifest's content providers (androidx.startup runs WorkManager's initializer), after dropping
 * the WorkManager that an earlier test initialised and androidx.startup's record of it (both are
 * static); after it, it brings the device online (a validated network), answers a bind to the app's
 * PlaybackService with the service's own binder, as the system does, and ends that service after
 * the test.
 */
class HostTestEnvironment @Inject constructor(
    @Named("runtimeSdk") runtimeSdk: Sdk,
    @Named("compileSdk") compileSdk: Sdk,
    shadowProviders: Array<ShadowProvider>,
    plugins: Array<TestEnvironmentLifecyclePlugin>,
) : AndroidTestEnvironment(runtimeSdk, compileSdk, shadowProviders, plugins) {
    init {
        // Robolectric installs the manifest's providers only when asked. androidx.startup's
        // provider is one of them, and it initialises WorkManager.
        setInstallContentProviders(true)
    }

    override fun setUpApplicationState(
        testName: String,
        configuration: ConfigurationStrategy.Configuration,
        appManifest: AndroidManifest,
    ) {
        // These statics outlive a test. Clearing them lets the provider that super installs create
        // a WorkManager for this test's Application.
        ReflectionHelpers.setStaticField(WorkManagerImpl::class.java, "sDelegatedInstance", null)
        ReflectionHelpers.setStaticField(WorkManagerImpl::class.java, "sDefaultInstance", null)
        // androidx.startup remembers what it initialised; forget it so WorkManager is set up again.
        ReflectionHelpers.setStaticField(AppInitializer::class.java, "sInstance", null)
        // Must run after the resets, because this creates the Application and runs its providers.
        super.setUpApplicationState(testName, configuration, appManifest)
        // The native graphics look up their JDK classes on first use; done here, on the main thread,
        // so that an image decoded on a background thread first cannot abort the JVM (Coil 3).
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4))
        // This is the Application that super just created.
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // The device is online: its default network has internet and is validated (Robolectric
        // gives it no capabilities, which Media3's downloads read as offline).
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // Only the active network gets capabilities. A lookup for any other network still finds
        // none.
        shadowOf(connectivity).setNetworkCapabilities(
            connectivity.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also {
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            },
        )
        // Runs after the Application exists, so every test of this runner starts with a created
        // PlaybackService.
        startPlaybackService()
    }

    /** Ends the PlaybackService as the system does when the app's process goes (its session id is static in Media3). */
    override fun tearDownApplication() {
        // Clearing the field means a later test never destroys a controller left over from an
        // earlier Application.
        playbackService?.destroy()
        playbackService = null
        super.tearDownApplication()
    }

    companion object {
        /** The running test's PlaybackService. */
        var playbackService: ServiceController<PlaybackService>? = null
            /**
             * Only this environment sets it. Tests only read it.
             */
            private set

        /** Creates the PlaybackService and answers binds to it with the service's own binder, as the system does. */
        fun startPlaybackService(): PlaybackService {
            val app = ApplicationProvider.getApplicationContext<android.app.Application>()
            // Carries MediaLibraryService's interface action, so onBind answers as it would to a
            // controller's bind.
            val intent = Intent(MediaLibraryService.SERVICE_INTERFACE).setClassName(app, PlaybackService::class.java.name)
            // create() runs onCreate only. The service is not started with a start command.
            val service = Robolectric.buildService(PlaybackService::class.java, intent).create()
            playbackService = service
            // Every bindService to this component now gets this binder, so a controller built in a
            // test connects without a system server.
            shadowOf(app).setComponentNameAndServiceForBindService(
                ComponentName(app, PlaybackService::class.java),
                service.get().onBind(intent),
            )
            return service.get()
        }
    }
}

/** `@RunWith(AppTestRunner::class)`: the real SolriRaApp starts as on a device (see [HostTestEnvironment]). */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass, injector()) {
    private companion object {
        /**
         * Swaps in HostTestEnvironment as the sandbox's test environment. Everything else keeps
         * Robolectric's defaults.
         */
        fun injector() = RobolectricTestRunner.defaultInjector()
            .bind(
                AndroidSandbox.TestEnvironmentSpec::class.java,
                AndroidSandbox.TestEnvironmentSpec(HostTestEnvironment::class.java),
            )
            .build()
    }
}
