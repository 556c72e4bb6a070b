/*
 * Decides whether the device is probably playing into a car by trying three checks in order and
 * returning at the first that succeeds: car UI mode, then a Bluetooth output device whose product
 * name matches a keyword, then a bonded Bluetooth device with a car or hands-free class or a
 * matching name that reports itself connected. Name matching is shared through isCarName, and no
 * state is kept between calls.
 */
package com.solrira.app.playback

import android.app.UiModeManager
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import androidx.core.content.ContextCompat

/**
 * Best-effort detection of car audio: car UI mode, a Bluetooth audio output with a
 * car-like name, or a connected car-like paired Bluetooth device.
 */
object CarAudio {

    /**
     * Lowercase substrings matched by isCarName; since matching is by containment, short entries
     * such as "car" or "vw" also match inside longer names.
     */
    private val CAR_KEYWORDS = listOf(
        "car", "auto", "bt_car", "my_car", "sync", "uconnect", "infotainment",
        "toyota", "honda", "ford", "bmw", "audi", "mercedes", "hyundai", "kia",
        "nissan", "mazda", "subaru", "volkswagen", "vw", "chevrolet", "chevy",
        "tesla", "pioneer", "kenwood", "alpine", "handsfree", "mmi",
    )

    fun isCarConnected(context: Context): Boolean {
        // Car UI mode.
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        if (uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_CAR) return true

        // Bluetooth audio output whose product name looks like car audio.
        val am = context.getSystemService(AudioManager::class.java)
        // A missing AudioManager yields an empty list, so this check simply finds nothing.
        val outputs = am?.getDevices(AudioManager.GET_DEVICES_OUTPUTS).orEmpty()
        val carBtOutput = outputs.any { dev ->
            when {
                // Only A2DP, SCO and, from Android 12, BLE speaker outputs are name-checked here;
                // BLE headsets are not, unlike in isBluetoothAudioRouted.
                dev.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
                    dev.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                        dev.type == AudioDeviceInfo.TYPE_BLE_SPEAKER)
                -> isCarName(dev.productName?.toString()?.lowercase().orEmpty())
                else -> false
            }
        }
        if (carBtOutput) return true

        // Paired Bluetooth device that looks like car audio and is connected.
        val btManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        // Without a Bluetooth manager or adapter, or with the adapter switched off, the last check
        // cannot run and the answer is false.
        val adapter = btManager?.adapter ?: return false
        if (!adapter.isEnabled) return false
        // From Android 12, reading bonded devices needs the BLUETOOTH_CONNECT grant; earlier
        // versions need no runtime grant, so the check passes.
        val hasConnect =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                ContextCompat.checkSelfPermission(context, android.Manifest.permission.BLUETOOTH_CONNECT) ==
                PackageManager.PERMISSION_GRANTED
        if (!hasConnect) return false

        // Any exception while reading bonded devices or their details turns into false rather than
        // propagating to the caller.
        return runCatching {
            val bonded: Set<BluetoothDevice>? = adapter.bondedDevices
            bonded?.any { device ->
                val isAudio = device.bluetoothClass?.deviceClass.let {
                    it == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO || it == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE
                } || isCarName(device.name?.lowercase().orEmpty())
                if (!isAudio) return@any false
                // Hidden API, so it is looked up reflectively.
                runCatching {
                    // A missing method, a failed call or a non-Boolean result all count as not
                    // connected.
                    val isConnected = device.javaClass.getMethod("isConnected").invoke(device) as? Boolean
                    isConnected ?: false
                }.getOrDefault(false)
            } ?: false
        }.getOrDefault(false)
    }

    /**
     * Lowercases again so callers may pass any case; for example "My Car Kit" becomes "my car
     * kit", which contains "car".
     */
    fun isCarName(name: String): Boolean {
        val lower = name.lowercase()
        return CAR_KEYWORDS.any { lower.contains(it) }
    }

    /**
     * True when the OS output is routed over Bluetooth (A2DP/SCO or LE audio).
     */
    fun isBluetoothAudioRouted(context: Context): Boolean {
        // Unlike isCarConnected, names are ignored: any output device of a Bluetooth type counts,
        // with LE types gated by the API level that defines them.
        val am = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return false
        val outputs = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        return outputs.any { dev ->
            dev.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
                dev.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    dev.type == AudioDeviceInfo.TYPE_BLE_HEADSET) ||
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && dev.type == AudioDeviceInfo.TYPE_BLE_SPEAKER) ||
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    dev.type == AudioDeviceInfo.TYPE_BLE_BROADCAST)
        }
    }
}
