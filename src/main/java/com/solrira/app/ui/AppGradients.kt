package com.solrira.app.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor

/** Shared gradients and border brushes. */
object AppGradients {

    /** Standard glass border brush for cards and navigation elements. */
    val GlassBorder = SolidColor(Color(0x20FFFFFF))

    /** Specular edge highlight border. */
    val SpecularBorder = SolidColor(Color(0x22FFFFFF))

    /** Soft white radial glow background. */
    val PrimaryGlow =
            Brush.radialGradient(
                    colors = listOf(Color(0x33FFFFFF), Color.Transparent)
            )

    /** Soft white radial glow background. */
    val RoseGlow =
            Brush.radialGradient(
                    colors = listOf(Color(0x33FFFFFF), Color.Transparent)
            )

    /** Linear card gradient from startColor to endColor. */
    fun cardGradient(startColor: Color, endColor: Color = pureBlack): Brush =
            Brush.linearGradient(
                    colors =
                            listOf(
                                    startColor.copy(alpha = 0.75f),
                                    endColor.copy(alpha = 0.95f)
                            )
            )
}
