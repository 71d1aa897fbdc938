package com.dormeno

import android.view.KeyEvent
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.shadows.ShadowLooper
import java.time.Duration
import kotlinx.coroutines.awaitCancellation

/**
 * Reads and drives Compose screens under Robolectric through the semantics tree of every attached
 * Compose root (dialogs are roots of their own). Call [track] before the first composition.
 */
object ComposeTestSupport {
    private val roots = mutableListOf<ViewRootForTest>()

    // Infinite animations (a loading spinner) would keep the looper busy forever under
    // Robolectric's vsync clock: they are frozen, as Compose's own test rules do.
    private val frozenInfiniteAnimations = object : InfiniteAnimationPolicy {
        override suspend fun <R> onInfiniteOperation(block: suspend () -> R): R = awaitCancellation()
    }

    @OptIn(InternalComposeUiApi::class)
    fun track() {
        roots.clear()
        ViewRootForTest.onViewCreatedCallback = { roots += it }
        WindowRecomposerPolicy.setFactory { it.createLifecycleAwareWindowRecomposer(frozenInfiniteAnimations) }
    }

    /** Runs the main looper for [millis] of virtual time, so effects, delays and animations settle. */
    fun settle(millis: Long = 500) {
        repeat((millis / 100).toInt().coerceAtLeast(1)) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS)
            // Nothing is drawn here, so a measure-only change (a lazy list's new items) gets no
            // layout pass unless one is run.
            roots.filter { it.view.isAttachedToWindow }.forEach { it.measureAndLayoutForTest() }
        }
        ShadowLooper.idleMainLooper()
    }

    fun nodes(): List<SemanticsNode> = roots.filter { it.view.isAttachedToWindow }.flatMap { root ->
        generateSequence(listOf(root.semanticsOwner.unmergedRootSemanticsNode)) { level ->
            level.flatMap { it.children }.ifEmpty { null }
        }.flatten().toList()
    }

    private fun SemanticsNode.texts(): List<String> =
        (config.getOrNull(SemanticsProperties.Text).orEmpty() +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText))).map(AnnotatedString::text)

    /** Every text on screen, in tree order. */
    fun texts(): List<String> = nodes().flatMap { it.texts() }

    fun hasText(part: String): Boolean = texts().any { part in it }

    fun nodeWithTag(tag: String): SemanticsNode? =
        nodes().firstOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == tag }

    /** The text of the node tagged [tag], or null. */
    fun textOf(tag: String): String? = nodeWithTag(tag)?.texts()?.joinToString("")

    /** Clicks the nearest clickable node at or above the first node whose text contains [part]. */
    fun clickText(part: String) {
        val node = nodes().firstOrNull { n -> n.texts().any { part in it } }
            ?: error("no text \"$part\" in ${texts()}")
        click(node)
    }

    fun clickTag(tag: String) = click(nodeWithTag(tag) ?: error("no tag $tag"))

    fun click(node: SemanticsNode) {
        var n: SemanticsNode? = node
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        checkNotNull(n?.config?.getOrNull(SemanticsActions.OnClick)?.action) { "nothing clickable" }.invoke()
        settle()
    }

    /** Sends a key press (down and up) to the focused Compose root. */
    fun pressKey(keyCode: Int) {
        val root = roots.lastOrNull { it.view.isAttachedToWindow && it.view.hasWindowFocus() }
            ?: roots.last { it.view.isAttachedToWindow }
        root.view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        root.view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
        settle()
    }

}
