/*
 * Quick Settings tile that mirrors the shared widget state and toggles playback with one tap. Each
 * time the tile becomes visible, onStartListening repaints label, subtitle, icon and active state
 * from WidgetUpdater.current, falling back to the launcher name and a play icon when that is null.
 * A click hands off to MediaButtons. Other code calls refresh after state changes so the system
 * rebinds the tile and repaints it.
 */
package com.solrira.app.playback

import android.content.ComponentName
import android.content.Context
import android.graphics.drawable.Icon
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import com.solrira.app.R

/**
 * Quick Settings tile: a one-tap play/pause shortcut. Reads [WidgetUpdater.current] for the
 * tile label/icon, and toggles playback through [MediaButtons.togglePlayPause].
 */
class PlaybackTileService : TileService() {

    override fun onStartListening() {
        super.onStartListening()
        // qsTile can be null while the tile is not bound, so nothing is painted then.
        val tile = qsTile ?: return
        val ws = WidgetUpdater.current
        tile.label = ws?.track?.title ?: getString(R.string.launcher_name)
        // The subtitle setter only exists from Android Q (API 29) onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            tile.subtitle = ws?.track?.artist ?: "Tap to play"
        }
        tile.icon = Icon.createWithResource(
            this,
            if (ws?.isPlaying == true) R.drawable.ic_pause else R.drawable.ic_play
        )
        tile.state = if (ws?.isPlaying == true) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        tile.updateTile()
    }

    override fun onClick() {
        super.onClick()
        MediaButtons.togglePlayPause(applicationContext)
    }

    companion object {
        /** Asks the system to re-bind the tile so [onStartListening] runs. */
        fun refresh(context: Context) {
            // Any failure from requestListeningState is ignored, so refresh never throws to its
            // caller.
            runCatching {
                TileService.requestListeningState(
                    context,
                    ComponentName(context, PlaybackTileService::class.java)
                )
            }
        }
    }
}
