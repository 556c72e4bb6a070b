package com.solrira.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.LibraryMusic
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.ui.graphics.vector.ImageVector

/** The root UI's destinations, each with the label and icon its navigation slot shows. */
enum class Tab(val label: String, val icon: ImageVector) {
    /**
     * Declaration order sets each tab's ordinal and its place in entries. Reordering here moves
     * anything built from them.
     */
    Home("Home", Icons.Rounded.Home),
    Search("Search", Icons.Rounded.Search),
    Library("Library", Icons.Rounded.LibraryMusic),
    Settings("Settings", Icons.Rounded.Settings),
}
