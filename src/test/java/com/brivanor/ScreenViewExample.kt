/*
 * Drives a ScreenView the way a host app would, inside a Robolectric activity, and prints every
 * listener callback so the output shows what each gesture becomes. The view is built, given the
 * printing listener, attached and handed a 640x360 frame. Its width and height are read only after
 * the main looper has run, because that run is what lays it out. The gestures go through the touch
 * helper from the test file, and each one opens with an ACTION_DOWN.
 */
package com.brivanor

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.view.MotionEvent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The host app's part: a ScreenView in an Activity, a listener that prints, a frame and three gestures. */
@RunWith(RobolectricTestRunner::class)
class ScreenViewExample {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = ScreenView(activity)
        view.listener = object : ScreenView.ControlListener {
            override fun onPointerDown(nx: Float, ny: Float) = println("pointer down $nx, $ny")
            override fun onPointerMove(nx: Float, ny: Float) = println("pointer move $nx, $ny")
            override fun onPointerUp(nx: Float, ny: Float) = println("pointer up $nx, $ny")
            override fun onRightClick(nx: Float, ny: Float) = println("right click $nx, $ny")
            override fun onWheel(delta: Int, horizontal: Boolean) = println("wheel $delta horizontal=$horizontal")
            override fun onZoomChanged(scale: Float) = println("zoom $scale")
        }
        activity.setContentView(view)
        view.setFrame(Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.DKGRAY) })
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle() // lays the view out
        println("view ${view.width}x${view.height}")
        val cx = view.width / 2f
        val cy = view.height / 2f

        println("-- tap in the centre")
        view.touch(MotionEvent.ACTION_DOWN, cx, cy)
        view.touch(MotionEvent.ACTION_UP, cx, cy)

        println("-- long press a quarter of the way in")
        view.touch(MotionEvent.ACTION_DOWN, cx / 2, cy)
        // Advancing the paused main looper by 500 ms runs delayed work that falls due in that
        // time, so a timer posted on the down can fire before the finger lifts.
        looper.idleFor(Duration.ofMillis(500))
        view.touch(MotionEvent.ACTION_UP, cx / 2, cy)

        println("-- two fingers drag up 100 px")
        view.touch(MotionEvent.ACTION_DOWN, cx - 50, cy)
        // SECOND_DOWN adds pointer index 1 while pointer 0 stays where it landed, and the move
        // then shifts both fingers up by the same 100 px.
        view.touch(SECOND_DOWN, cx - 50, cy, cx + 50, cy)
        view.touch(MotionEvent.ACTION_MOVE, cx - 50, cy - 100, cx + 50, cy - 100)
        view.touch(MotionEvent.ACTION_UP, cx - 50, cy - 100)
    }
}
