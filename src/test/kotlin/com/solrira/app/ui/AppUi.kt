package com.solrira.app.ui

import android.content.ComponentName
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.AccessibilityAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.text.AnnotatedString
import androidx.core.view.children
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import androidx.test.core.app.ApplicationProvider
import com.solrira.app.MainActivity
import com.solrira.app.playback.PlaybackService
import java.time.Duration
import kotlinx.coroutines.test.StandardTestDispatcher
import org.robolectric.Shadows.shadowOf

// The UI is driven through its semantics actions (what a tap, a long press or typing triggers) and
// the test moves the UI's clock and the main thread's itself: while a song plays, its progress
// never lets the UI rest, so Compose's own waiting for an idle UI would never end.

/**
 * The Compose rule over MainActivity, its effects run by a dispatcher that queues work as the main
 * thread does (Compose's test default runs it in place, so an effect resumed by network I/O would
 * go on on the I/O thread and reach the media controller from there).
 */
@OptIn(ExperimentalTestApi::class)
fun appRule() = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

/** Waits until [condition] holds, for at most 30 s, moving the clocks on 50 ms a round; on a timeout prints the screen. */
@OptIn(ExperimentalComposeUiApi::class)
fun ComposeTestRule.until(condition: () -> Boolean) {
    // Auto-advance stays off after this returns, so every later wait moves the clock only by the
    // 50 ms steps below.
    mainClock.autoAdvance = false
    // On a timeout the semantics tree is printed, at most 200 characters a node, and the failure
    // is thrown on.
    runCatching {
        waitUntil(30_000) {
            // Both clocks move together: Compose's frames through the main clock, and work posted
            // to the main Handler, such as media controller callbacks, through the looper.
            mainClock.advanceTimeBy(50)
            // The looper only runs tasks that are due by then, so anything posted further ahead
            // waits for later rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // Compose lays a window out again when it draws it, and Robolectric draws no dialog.
            windowViews<ViewRootForTest>().filter { it.hasPendingMeasureOrLayout }.forEach { it.measureAndLayoutForTest() }
            // Checked last, so the condition sees the state after this round's frames, tasks and
            // layout.
            condition()
        }
    }.onFailure { println(onAllNodes(isRoot()).fetchSemanticsNodes().joinToString("\n") { it.dump("") }); throw it }
}

/** The root views of the windows shown (the activity's, then dialogs'), in the order they were added. */
fun windowRoots(): List<View> {
    // WindowManagerGlobal is hidden, so it is reached by reflection. Its mViews holds the root of
    // every window in the process, dialogs included, which the activity's own view tree does not
    // contain.
    val windows = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
    // getDeclaredField throws if the field is absent, so every caller of windowViews fails at once
    // rather than finding nothing.
    return (windows.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(windows) as List<*>).filterIsInstance<View>()
}

/** The views of type [T] in the windows shown. */
inline fun <reified T> windowViews(): List<T> = windowRoots().flatMap { it.withDescendants() }.filterIsInstance<T>()

/** This view and every view inside it. */
fun View.withDescendants(): List<View> = listOf(this) + ((this as? ViewGroup)?.children?.flatMap { it.withDescendants() }?.toList().orEmpty())

/** The semantics of [this] node and of the nodes under it, one a line. */
private fun SemanticsNode.dump(indent: String): String =
    indent + config.toString().take(200) + "\n" + children.joinToString("") { it.dump("$indent  ") }

/** Waits until a node matching [matcher] exists. */
fun ComposeTestRule.await(matcher: SemanticsMatcher) = until { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

/** Waits until no node matches [matcher]. */
fun ComposeTestRule.gone(matcher: SemanticsMatcher) = until { onAllNodes(matcher).fetchSemanticsNodes().isEmpty() }

/** Waits until [text] (a whole text, or a part of one with [substring]) is shown. */
fun ComposeTestRule.awaitText(text: String, substring: Boolean = false) = await(hasText(text, substring))

/** Waits until a node described as [description] is shown. */
fun ComposeTestRule.awaitIcon(description: String) = await(hasContentDescription(description))

/** Waits for the enabled nodes matching [matcher] that have [key], then runs that action of the [index]th (the only one by default). */
fun <T : Function<Boolean>> ComposeTestRule.act(
    matcher: SemanticsMatcher,
    key: SemanticsPropertyKey<AccessibilityAction<T>>,
    index: Int? = null,
    run: (T) -> Boolean,
) {
    // Disabled nodes are left out, so a row's greyed-out Move up does not count towards [index].
    val acting = matcher and SemanticsMatcher.keyIsDefined(key) and isEnabled()
    await(acting)
    val nodes = onAllNodes(acting).fetchSemanticsNodes()
    // Without an index exactly one node must match. With one, any count will do, and an index past
    // the end throws.
    check(index != null || nodes.size == 1) { "${nodes.size} nodes match $matcher" }
    // The action lambda may be null; the !! turns that into an exception here.
    run(nodes[index ?: 0].config[key].action!!)
}

/** Taps the node matching [matcher] (the [index]th of several). */
fun ComposeTestRule.tap(matcher: SemanticsMatcher, index: Int? = null) =
    act(matcher, SemanticsActions.OnClick, index) { it() }

/** Taps [text]. */
fun ComposeTestRule.tap(text: String, substring: Boolean = false) = tap(hasText(text, substring))

/** Long-presses the node showing [text]. */
fun ComposeTestRule.longPress(text: String) = act(hasText(text), SemanticsActions.OnLongClick) { it() }

/** Replaces the text of the field matching [matcher] with [text], as typing does. */
fun ComposeTestRule.type(matcher: SemanticsMatcher, text: String) =
    act(matcher, SemanticsActions.SetText) { it(AnnotatedString(text)) }

/** Moves the [index]th slider matching [matcher] to [value]. */
fun ComposeTestRule.slide(matcher: SemanticsMatcher, index: Int, value: Float) =
    act(matcher, SemanticsActions.SetProgress, index) { it(value) }

/** Scrolls the list matching [matcher] to its item [key]. */
fun ComposeTestRule.scrollTo(matcher: SemanticsMatcher, key: Any) {
    await(matcher and hasScrollToIndexAction())
    // single() needs exactly one scrolling list to match, so the matcher must pick out one list.
    val list = onAllNodes(matcher and hasScrollToIndexAction()).fetchSemanticsNodes().single().config
    // IndexForKey maps the item's key to its position, so callers name items by key and not by a
    // position that can shift.
    list[SemanticsActions.ScrollToIndex].action!!(list[SemanticsProperties.IndexForKey](key))
}

/** A first launch up to Home: "Later" on the install-permission dialog, then Skip on onboarding. */
fun ComposeTestRule.skipToHome() {
    tap("Later")
    tap("Skip")
    // The search entry's text is the sign that Home is shown.
    awaitText("Search songs, artists, albums")
}

/** From a first launch: Home's search entry, then [query] typed. */
fun ComposeTestRule.typeSearch(query: String) {
    skipToHome()
    tap("Search songs, artists, albums")
    type(hasSetTextAction(), query)
}

/** From a first launch: [query] typed into the search and searched. */
fun ComposeTestRule.search(query: String) {
    typeSearch(query)
    // The keyboard's action key submits the typed query.
    act(hasSetTextAction(), SemanticsActions.OnImeAction) { it() }
}

/** [matcher] inside a scrolling list: the full player's controls rather than the mini player's. */
fun inList(matcher: SemanticsMatcher) = matcher and hasAnyAncestor(hasScrollToIndexAction())

/** The mini player while a song of Nightglass is the current one: a tap opens the full player. */
fun miniPlayer() = hasText("Nightglass") and hasClickAction() and !hasAnyAncestor(hasScrollToIndexAction())

/** From a first launch: the album "Neon Meridian" searched and opened. */
fun ComposeTestRule.openAlbum() {
    search("Neon Meridian")
    // A substring, because the album row's text carries more than "Album · Nightglass".
    tap("Album · Nightglass", substring = true)
}

/** On the album's page: Play; once it plays, the Library tab under the mini player. */
fun ComposeTestRule.playAlbum(player: MediaController) {
    tap("Play")
    // Waits for playback before leaving the page, so the mini player exists once Library is shown.
    until { player.isPlaying }
    tap("Library")
    // With the album page's Play gone, later matches on "Play" can only hit the player's controls.
    gone(hasText("Play"))
}

/**
 * A media controller on the app's playback service, as the system's media controls hold one, set
 * to repeat the current song: the stand-in's songs last 4 s, and a song that ended mid-test would
 * change what the screen shows.
 */
fun ComposeTestRule.playerState(): MediaController {
    val app = ApplicationProvider.getApplicationContext<Context>()
    val future = MediaController.Builder(app, SessionToken(app, ComponentName(app, PlaybackService::class.java))).buildAsync()
    // get() blocks without running the main looper, which the connection needs, so it is called
    // only once the future is done.
    until { future.isDone }
    return future.get().apply { repeatMode = Player.REPEAT_MODE_ONE }
}
