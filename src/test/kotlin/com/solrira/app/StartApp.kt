package com.solrira.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import com.solrira.app.ui.appRule
import com.solrira.app.ui.awaitText
import com.solrira.app.ui.windowRoots
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start (README, "Start"): with the stand-in up, MainActivity runs under Robolectric
 * with the real SolriRaApp (the host's WorkManager start done by [AppTestRunner]); its first
 * screen goes to target/start-screen.png and its texts to target/start-texts.txt. Its name is no
 * test name, so only `-Dtest=StartApp` runs it.
 */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class StartApp {
    init {
        // Runs in the constructor, before the rule launches the activity. JUnit builds a new
        // instance for each test.
        StandIn.ensureStarted()
    }

    @get:Rule
    val rule = appRule()

    /** Waits for the first screen, then saves its picture (every window, dialogs centred on it) and texts. */
    @Test
    fun start() {
        // Waiting for both texts keeps the picture from catching a half-built screen.
        rule.awaitText("Skip")
        rule.awaitText("Install permission needed")
        val windows = windowRoots()
        // The first root is the activity's window, and its size sets the picture's size.
        val screen = windows.first()
        val picture = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(picture)
        windows.forEach { window ->
            canvas.save()
            // Centres each window on the screen. At w400dp xhdpi the screen is 800 px wide, so a
            // 600 px window is drawn from x = 100.
            canvas.translate((screen.width - window.width) / 2f, (screen.height - window.height) / 2f)
            window.draw(canvas)
            canvas.restore()
        }
        // PNG is lossless and ignores the quality argument.
        File("target/start-screen.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The unmerged tree keeps each text on its own node. Within each root, texts are ordered
        // top to bottom, then left to right.
        val texts = rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap { root ->
            root.textsInside().sortedWith(compareBy({ it.first.top }, { it.first.left })).map { it.second }
        }
        // The postfix leaves a trailing newline, even when no text was found.
        File("target/start-texts.txt").writeText(texts.joinToString("\n", postfix = "\n"))
    }

    /** The shown texts of this node and the nodes under it, each with its place on screen. */
    private fun SemanticsNode.textsInside(): List<Pair<androidx.compose.ui.geometry.Rect, String>> =
        (config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotEmpty() }))
            .filter { boundsInRoot.width > 0 && boundsInRoot.height > 0 }
            .map { boundsInRoot to it } + children.flatMap { it.textsInside() }
}
