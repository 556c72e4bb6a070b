package com.solrira.app.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.graphicsLayer

/**
 * Makes the element clickable without a ripple; while pressed it shrinks to [scale] of its size
 * and springs back on release. [onClick] runs on a completed tap.
 */
fun Modifier.bounceClick(scale: Float = 0.95f, onClick: () -> Unit): Modifier = composed {
    // Shared by clickable and the press collector, so the presses clickable reports drive the
    // scale.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // A damping ratio below 1 lets the scale overshoot slightly on release; stiffness 1500 keeps
    // the motion quick.
    val current by animateFloatAsState(
        targetValue = if (pressed) scale else 1f,
        animationSpec = spring(dampingRatio = 0.6f, stiffness = 1500f),
        label = "bounceClick",
    )
    // graphicsLayer scales only the drawing; the layout size and touch area stay the same.
    graphicsLayer {
        scaleX = current
        scaleY = current
    }.clickable(interactionSource = interaction, indication = null, onClick = onClick)
}
