/*
 * Tests how ScreenView turns touches into listener calls and how it draws frames, on a 1000x500
 * view that is measured and laid out by hand. A file-level touch helper builds multi-pointer
 * MotionEvents on its own clock and feeds them straight to onTouchEvent, and the example file
 * reuses it along with SECOND_DOWN. Each test records listener calls as strings with coordinates
 * rounded to two places, so the expected lists compare exactly. Long-press waits advance
 * Robolectric's main looper, and native graphics mode lets rendered pixels be read back.
 */
package com.brivanor

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.MotionEvent
import android.view.View.MeasureSpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

/**
 * Event time in ms, shared by every touch call; it only grows, so events in later tests always
 * carry later times.
 */
private var clock = 0L

/** Sends one touch event; each pair of [xy] is one pointer, and [action] may carry a pointer index. */
internal fun ScreenView.touch(action: Int, vararg xy: Float) {
    if (action == MotionEvent.ACTION_DOWN) clock += 1000 // far apart, so no two taps make a double tap
    clock += 10
    // Pointers come in x,y pairs: an odd trailing value is dropped by the integer division, and
    // pointer ids are simply 0..n-1.
    val n = xy.size / 2
    val props = Array(n) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
    val coords = Array(n) { MotionEvent.PointerCoords().apply { x = xy[2 * it]; y = xy[2 * it + 1] } }
    val event = MotionEvent.obtain(clock, clock, action, n, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
    // Calling onTouchEvent directly skips dispatchTouchEvent and any attached touch listener, so
    // only the view's own handling runs; the event is recycled once the call returns.
    onTouchEvent(event)
    event.recycle()
}

/**
 * ACTION_POINTER_DOWN with pointer index 1 packed into the index bits, meaning a second finger
 * lands while the first is held.
 */
internal const val SECOND_DOWN = MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreenViewTest {
    private val calls = mutableListOf<String>()
    private lateinit var view: ScreenView

    // Rounds to two decimals, for example 0.3199 to 0.32, so float noise in the mapping can't
    // break the string matches.
    private fun r(v: Float) = Math.round(v * 100) / 100f

    @Before
    fun setUp() {
        view = ScreenView(RuntimeEnvironment.getApplication())
        view.listener = object : ScreenView.ControlListener {
            override fun onPointerDown(nx: Float, ny: Float) { calls += "down ${r(nx)},${r(ny)}" }
            override fun onPointerMove(nx: Float, ny: Float) { calls += "move ${r(nx)},${r(ny)}" }
            override fun onPointerUp(nx: Float, ny: Float) { calls += "up ${r(nx)},${r(ny)}" }
            override fun onRightClick(nx: Float, ny: Float) { calls += "right ${r(nx)},${r(ny)}" }
            override fun onWheel(delta: Int, horizontal: Boolean) { calls += "wheel $delta $horizontal" }
            override fun onZoomChanged(scale: Float) { calls += "zoom ${r(scale)}" }
        }
        // 1000x500 view; a 100x100 frame fits at 5x (500x500 at x 250..750) or fills at 10x.
        view.measure(exactly(1000), exactly(500))
        view.layout(0, 0, 1000, 500)
    }

    private fun exactly(size: Int) = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY)

    private fun frame(color: Int = Color.RED) = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

    // Draws into an off-screen bitmap the size of the view; pixels nothing is drawn to keep alpha
    // 0.
    private fun render() = Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }

    /** A one-finger tap; returns what it sent. */
    private fun tap(x: Float, y: Float): List<String> {
        calls.clear()
        view.touch(MotionEvent.ACTION_DOWN, x, y)
        view.touch(MotionEvent.ACTION_UP, x, y)
        return calls.toList()
    }

    /** One finger from the left edge to [x], along the middle. */
    private fun dragRight(x: Float) {
        view.touch(MotionEvent.ACTION_DOWN, 0f, 250f)
        view.touch(MotionEvent.ACTION_MOVE, x, 250f)
        view.touch(MotionEvent.ACTION_UP, x, 250f)
    }

    @Test
    fun frameIsFittedAndCentredAndOnlyTheFirstResetsZoom() {
        // Zoom set before any frame is dropped when the first frame arrives, while the second
        // setFrame keeps the 2x.
        view.zoomBy(2f)
        view.setFrame(frame())
        assertEquals(1f, view.currentScale())
        val shown = render()
        assertEquals(Color.RED, shown.getPixel(500, 250))
        assertEquals(Color.RED, shown.getPixel(260, 490))
        assertEquals(0, Color.alpha(shown.getPixel(240, 250)))
        assertEquals(0, Color.alpha(shown.getPixel(760, 250)))

        view.zoomBy(2f)
        view.setFrame(frame(Color.BLUE))
        assertEquals(2f, view.currentScale())
        // At 2x the image is 1000 px wide and spans the whole view width, so x=100 is now covered.
        assertEquals(Color.BLUE, render().getPixel(100, 250))
    }

    @Test
    fun fillModeCoversTheViewAndResetsZoom() {
        view.setFrame(frame())
        view.zoomBy(3f)
        view.setFillMode(true)
        assertEquals(1f, view.currentScale())
        assertEquals(Color.RED, render().getPixel(5, 250))
        // Filled at 10x, the image is 1000x1000 and centred, so its top sits at y=-250 and view
        // y=0 maps to 250/1000 = 0.25.
        assertEquals(listOf("down 0.5,0.25", "up 0.5,0.25"), tap(500f, 0f))

        view.setFillMode(false)
        assertEquals(0, Color.alpha(render().getPixel(5, 250)))
    }

    @Test
    fun zoomByIsHeldWithinLimitsTightensThePanAndIsReported() {
        view.setFrame(frame())
        view.zoomBy(3f)
        view.zoomBy(10f)
        view.zoomBy(0.01f)
        view.resetZoom()
        // 3 times 10 clamps to 8, 8 times 0.01 clamps to 0.5, and resetZoom is reported too.
        assertEquals(listOf("zoom 3.0", "zoom 8.0", "zoom 0.5", "zoom 1.0"), calls)
        assertEquals(1f, view.currentScale())

        view.zoomBy(4f) // 2000 px wide: the pan may reach 500 + 350
        view.setPanMode(true)
        dragRight(800f)
        view.zoomBy(0.25f) // back to 500 px wide: the pan may reach only 350
        view.setPanMode(false)
        // Back at 1x the 800 px pan is cut to 350, so the image spans 600..1100 and x=700 maps to
        // 100/500 = 0.2.
        assertEquals("down 0.2,0.5", tap(700f, 250f)[0])
    }

    @Test
    fun pinchZoomsWithinLimitsAndSendsNoWheel() {
        view.setFrame(frame())
        view.touch(MotionEvent.ACTION_DOWN, 300f, 250f)
        view.touch(SECOND_DOWN, 300f, 250f, 700f, 250f)
        // Each step moves the fingers 80 px further apart, from 400 to 1200 px after ten steps;
        // their midpoint also climbs 300 px, yet no wheel or move is sent.
        for (i in 1..10) view.touch(MotionEvent.ACTION_MOVE, 300f - 40 * i, 250f - 30 * i, 700f + 40 * i, 250f - 30 * i)
        assertTrue(view.currentScale() > 1.5f)
        for (i in 1..10) view.touch(MotionEvent.ACTION_MOVE, -100f - 1000 * i, -50f, 1100f + 1000 * i, -50f)
        assertEquals(8f, view.currentScale())
        assertEquals("zoom 8.0", calls.last())
        assertTrue(calls.none { it.startsWith("wheel") || it.startsWith("move") })
        view.touch(MotionEvent.ACTION_CANCEL, -10100f, -50f, 11100f, -50f)
        assertEquals("down 0.5,0.5", tap(500f, 250f)[0]) // zoomed about the view centre
    }

    @Test
    fun panModeDragsTheImageWithinTheLimitAndSendsNothing() {
        view.setFrame(frame())
        view.setPanMode(true)
        dragRight(1000f)
        assertEquals(emptyList<String>(), calls)
        view.setPanMode(false)
        assertEquals("down 0.2,0.5", tap(700f, 250f)[0]) // moved 350, not 1000
    }

    @Test
    fun leftButtonSendsFrameCoordinatesThroughFitAndZoom() {
        assertEquals(listOf("down 0.0,0.0", "up 0.0,0.0"), tap(500f, 250f)) // no frame yet
        view.setFrame(frame())
        calls.clear()
        view.touch(MotionEvent.ACTION_DOWN, 500f, 250f)
        view.touch(MotionEvent.ACTION_MOVE, 300f, 50f)
        view.touch(MotionEvent.ACTION_UP, 300f, 50f)
        // Fitted at 5x from x=250, the point (500,250) maps to (250/500, 250/500) and (300,50)
        // maps to (50/500, 50/500).
        assertEquals(listOf("down 0.5,0.5", "move 0.1,0.1", "up 0.1,0.1"), calls)
        assertEquals("down 0.0,0.5", tap(100f, 250f)[0]) // letterbox bar
        view.zoomBy(2f)
        // At 2x about the view centre, the 1000x1000 image spans x 0..1000 and y -250..750, so
        // (250,0) maps to 0.25, 0.25.
        assertEquals("down 0.25,0.25", tap(250f, 0f)[0])
    }

    @Test
    fun longPressRightClicksWhereTheFingerLanded() {
        view.setFrame(frame())
        view.touch(MotionEvent.ACTION_DOWN, 500f, 250f)
        view.touch(MotionEvent.ACTION_MOVE, 510f, 240f) // within the tolerance
        // Within 420 ms the long press fires even after a 10 px diagonal move, and the left button
        // is released at the landing point, not where the finger moved.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(420))
        view.touch(MotionEvent.ACTION_UP, 510f, 240f)
        assertEquals(listOf("down 0.5,0.5", "move 0.52,0.48", "up 0.5,0.5", "right 0.5,0.5"), calls) // no button left held

        calls.clear()
        view.touch(MotionEvent.ACTION_DOWN, 500f, 250f)
        view.touch(MotionEvent.ACTION_MOVE, 515f, 250f) // beyond it: stays a left drag
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(420))
        view.touch(MotionEvent.ACTION_UP, 515f, 250f)
        // A 15 px move sideways exceeds the tolerance, so no right click follows and the up tracks
        // the finger.
        assertEquals(listOf("down 0.5,0.5", "move 0.53,0.5", "up 0.53,0.5"), calls)
    }

    @Test
    fun twoFingerDragSendsWheelNotchesAndCarriesTheRemainder() {
        view.setFrame(frame())
        view.touch(MotionEvent.ACTION_DOWN, 400f, 300f)
        view.touch(MotionEvent.ACTION_MOVE, 410f, 300f)
        view.touch(SECOND_DOWN, 410f, 300f, 600f, 300f) // releases the left button where it was
        // 100 px up yields two notches with 10 px left over, which makes a notch 45 px; the next
        // 35 px joins that 10 to make one more.
        view.touch(MotionEvent.ACTION_MOVE, 410f, 200f, 600f, 200f) // up 100: two notches, 10 left
        view.touch(MotionEvent.ACTION_MOVE, 410f, 165f, 600f, 165f) // up 35 more: one
        view.touch(MotionEvent.ACTION_MOVE, 480f, 165f, 670f, 165f) // right 70: one horizontal
        assertEquals(listOf("down 0.3,0.6", "move 0.32,0.6", "up 0.32,0.6", "wheel 1 false", "wheel 1 false",
                "wheel 1 false", "wheel -1 true"), calls)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(420))
        assertEquals(7, calls.size) // the long press was cancelled
    }
}
