/*
 * Draws the latest remote frame through a matrix built from a fit-and-centre base, a user zoom
 * about the view centre and a pixel pan, and turns touches into pointer, right-click, wheel and
 * zoom callbacks in normalized frame coordinates. Every change to scale, tx, ty, fillMode, the
 * bitmap or the view size must be followed by updateMatrix, because drawing reads m and coordinate
 * conversion reads inv. onTouchEvent feeds each event to the ScaleGestureDetector first and then
 * dispatches by action. The flags scaling, twoFinger, panning and dragging choose which path a
 * move takes. A delayed runnable on a main-looper Handler turns a still single finger into a right
 * click.
 */
package com.brivanor

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View

/**
 * 显示远端帧并转发输入。支持放大/平移（缩放矩阵），坐标始终换算到帧的归一化坐标。
 *
 * 手势：
 *  - 单指拖动：左键按住/移动/松开；长按不动 → 右键。
 *  - 双指捏合：缩放（绕视图中心）。
 *  - 双指同步拖动：方向化滚轮（分离轴 + 步长累积）。
 *  - 平移模式：拖屏幕 = 平移图片，坐标不发送。
 */
class ScreenView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0
) : View(context, attrs, defStyle) {

    /**
     * Coordinates passed here come from toNorm, so they lie in 0..1 relative to the frame's width
     * and height. onZoomChanged receives only the user zoom multiplier, not the total scale
     * including fit.
     */
    interface ControlListener {
        fun onPointerDown(nx: Float, ny: Float)
        fun onPointerMove(nx: Float, ny: Float)
        fun onPointerUp(nx: Float, ny: Float)
        fun onRightClick(nx: Float, ny: Float)
        // horizontal=true → 水平滚轮,false → 垂直滚轮
        fun onWheel(delta: Int, horizontal: Boolean)
        fun onZoomChanged(scale: Float)
    }

    private var bitmap: Bitmap? = null
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
    private val base = Matrix() // fit+居中，不含缩放/平移
    private val m = Matrix() // 最终：base * 缩放 + 平移
    private val inv = Matrix() // m 的逆，用于 view→frame 归一化坐标

    /**
     * scale is the user zoom on top of the fit scale, and zoomBy and pinch keep it within 0.5..8.
     * tx and ty are pan offsets in view pixels, applied after all scaling.
     */
    private var scale = 1f
    private var tx = 0f
    private var ty = 0f
    private var fillMode = false
    private var panMode = false // 拖动用来平移图片，不向远端发坐标

    var listener: ControlListener? = null

    /**
     * Only the first frame resets zoom and pan, so later frames keep the user's view. updateMatrix
     * refits every frame, so a frame of new dimensions is refitted under the same zoom.
     */
    fun setFrame(bmp: Bitmap) {
        val first = bitmap == null
        bitmap = bmp
        if (first) {
            // 首帧时把缩放与平移收成 fit/居中初值。
            scale = 1f
            tx = 0f
            ty = 0f
        }
        updateMatrix()
        invalidate()
    }

    /** 重置到 fit + 居中（不缩放不平移） */
    fun resetZoom() {
        scale = 1f
        tx = 0f
        ty = 0f
        updateMatrix()
        invalidate()
        listener?.onZoomChanged(scale)
    }

    /** 相对于当前 zoom 再乘一个倍率，复用 clampPan + 通知链 */
    fun zoomBy(factor: Float) {
        // Example: a scale of 6 with a factor of 2 gives 12, which is clamped to 8.
        scale = (scale * factor).coerceIn(0.5f, 8f)
        // The pan limit shrinks as zoom drops, so the clamp must run before updateMatrix reads tx
        // and ty.
        clampPan()
        updateMatrix()
        invalidate()
        listener?.onZoomChanged(scale)
    }

    /** 返回当前 zoom 比例 */
    fun currentScale(): Float = scale

    private var panning = false
    private var lastX = 0f
    private var lastY = 0f

    fun getPanMode(): Boolean = panMode
    /**
     * panMode is read only at ACTION_DOWN, so a gesture already in progress keeps its current
     * behaviour.
     */
    fun setPanMode(on: Boolean) {
        panMode = on
        invalidate()
    }
    fun getFillMode(): Boolean = fillMode
    // 切换 fill / keep，并重置缩放与平移。
    fun setFillMode(on: Boolean) {
        fillMode = on
        scale = 1f
        tx = 0f
        ty = 0f // 无 user zoom；fit 自动居中
        updateMatrix()
        invalidate()
    }

    private var scaling = false // 捏合进行中：缩放优先，抑制鼠标

    /**
     * updateMatrix returns early while the view is unmeasured, so the first real size is what
     * builds the matrices.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        updateMatrix()
    }

    /**
     * Example: a 1080×1920 view and a 1920×1080 bitmap give ratios 0.5625 and about 1.78. Keep
     * uses 0.5625 so the full width shows; fill uses 1.78 and crops the sides.
     */
    private fun fitScale(vw: Float, vh: Float, bw: Int, bh: Int): Float {
        return if (fillMode)
                maxOf(vw / bw, vh / bh) // 填充，裁边
        else
                minOf(vw / bw, vh / bh) // keep，显示全部
    }

    /** base = fit+居中；m = base * 缩放(about 中心) + 平移 */
    private fun updateMatrix() {
        val b = bitmap ?: return
        val vw = width.toFloat()
        val vh = height.toFloat()
        // Without a bitmap or a size, m and inv keep their previous values.
        if (vw <= 0 || vh <= 0) return
        val s = fitScale(vw, vh, b.width, b.height)
        base.reset()
        base.setScale(s, s)
        // In the example above, the width fills exactly (offset 0). The height is 607.5, so the
        // image starts at y = (1920 − 607.5) / 2 = 656.25.
        base.postTranslate((vw - b.width * s) / 2f, (vh - b.height * s) / 2f)
        m.set(base)
        // Scaling comes after base and before the translate, so pan stays in screen pixels at any
        // zoom.
        m.postScale(scale, scale, vw / 2f, vh / 2f) // 绕中心缩放
        m.postTranslate(tx, ty)
        // inv must be refreshed together with m, or toNorm would map touches through a stale
        // transform.
        m.invert(inv)
    }

    /**
     * 把平移限制在允许范围内（随当前缩放比例变化）。
     *
     * MAX_PAN = max(0, (scaledW - vw) / 2) + 0.35 × vw
     * MAX_PAN_Y 同理。
     */
    private fun clampPan() {
        val b = bitmap ?: return
        val vw = width.toFloat()
        val vh = height.toFloat()
        val s = fitScale(vw, vh, b.width, b.height) * scale
        val scaledW = b.width * s
        val scaledH = b.height * s
        // Example: with vw = 1080 and scaledW = 2160, maxPanX = 540 + 378 = 918. An image narrower
        // than the view can still move 378 px.
        val maxPanX = maxOf(0f, (scaledW - vw) / 2f) + vw * 0.35f
        val maxPanY = maxOf(0f, (scaledH - vh) / 2f) + vh * 0.35f
        tx = tx.coerceIn(-maxPanX, maxPanX)
        ty = ty.coerceIn(-maxPanY, maxPanY)
    }

    /**
     * Maps a view point through inv into bitmap pixels and divides by the bitmap size. A touch at
     * the bitmap's centre gives (0.5, 0.5). Touches beyond the image are clamped to its edge, and
     * with no bitmap the result is (0, 0).
     */
    private fun toNorm(x: Float, y: Float): Pair<Float, Float> {
        val b = bitmap ?: return 0f to 0f
        val pts = floatArrayOf(x, y)
        inv.mapPoints(pts)
        return (pts[0] / b.width).coerceIn(0f, 1f) to (pts[1] / b.height).coerceIn(0f, 1f)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        bitmap?.let { canvas.drawBitmap(it, m, paint) }
    }

    /**
     * These callbacks run inside scaleDetector.onTouchEvent, which is called before the action
     * dispatch, so scaling is already set when the same event's move is handled.
     */
    private val scaleDetector =
            ScaleGestureDetector(
                    context,
                    object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
                        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
                            scaling = true
                            // Cancels the pending long press so a pinch can never produce a right
                            // click.
                            handler.removeCallbacks(longPressRunnable)
                            return true
                        }
                        override fun onScale(detector: ScaleGestureDetector): Boolean {
                            // Each callback multiplies the incremental factor into scale, using
                            // the same clamp and notification path as zoomBy.
                            scale = (scale * detector.scaleFactor).coerceIn(0.5f, 8f)
                            clampPan()
                            updateMatrix()
                            invalidate()
                            listener?.onZoomChanged(scale)
                            return true
                        }
                        override fun onScaleEnd(detector: ScaleGestureDetector) {
                            scaling = false  // 松手恢复非缩放状态，fit 不回弹
                        }
                    }
            )

    private var dragging = false // 单指点下：实时转发左键按住/移动（拖拽）
    private var downX = 0f
    private var downY = 0f
    private var longPressed = false // 本次长按已发过右键，松手不再发左键

    private val handler = Handler(Looper.getMainLooper())
    /**
     * A finger held this long, in milliseconds, without leaving the tolerance becomes a right
     * click.
     */
    private val LONG_PRESS_MS = 420L

    /**
     * Measured per axis in view pixels from the down point, not from the last move.
     */
    private val MOVE_TOLERANCE = 14f

    private val longPressRunnable = Runnable {
        // Both POINTER_DOWN and UP clear dragging, so the check stops a late run from clicking
        // after the gesture has changed.
        if (dragging) {
            longPressed = true
            dragging = false // 长按变右键：不再拖左键（点菜单不会被当按住拖动）
            val (nx, ny) = toNorm(downX, downY)
            // The left button pressed at ACTION_DOWN is released first, so it does not stay held.
            // The right click goes to where the finger first landed, not where it is now.
            listener?.onPointerUp(nx, ny)
            listener?.onRightClick(nx, ny)
        }
    }

    // 双指同步拖动 → 方向化滚轮：步长累积。
    private var twoFinger = false // 双指中心开始拖动
    private var lastCenterX = 0f
    private var lastCenterY = 0f
    private var wheelAccY = 0f // Y 轴累积（像素），每 WHEEL_STEP 发一格
    private var wheelAccX = 0f // X 轴累积，用于水平滚
    private val WHEEL_STEP = 45f // 像素/格

    /**
     * Always returns true so the view keeps receiving the rest of each gesture.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                if (event.pointerCount == 1) {
                    downX = event.x
                    downY = event.y
                    lastX = event.x
                    lastY = event.y
                    longPressed = false
                    twoFinger = false
                    if (panMode) {
                        panning = true // 平移模式：拖动 = 平移图片
                    } else {
                        dragging = true
                        val (nx, ny) = toNorm(event.x, event.y)
                        listener?.onPointerDown(nx, ny)
                        // The left button is already down when this fires, which is why the
                        // runnable sends an up before the right click.
                        handler.postDelayed(longPressRunnable, LONG_PRESS_MS)
                    }
                }
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                // 第二根手指落下 → 进入双指同步模式（方向化滚轮 + 捏合缩放）。
                // 若此前已在拖动（单指左键被按住），立刻松开。
                if (event.pointerCount == 2) {
                    handler.removeCallbacks(longPressRunnable)
                    if (dragging) {
                        // Releases at the last forwarded single-finger position, matching where
                        // the remote pointer currently is.
                        val (nx, ny) = toNorm(lastX, lastY)
                        listener?.onPointerUp(nx, ny)
                        dragging = false
                    }
                    panning = false
                    twoFinger = true
                    lastCenterX = (event.getX(0) + event.getX(1)) / 2f
                    lastCenterY = (event.getY(0) + event.getY(1)) / 2f
                    wheelAccX = 0f
                    wheelAccY = 0f
                }
            }
            MotionEvent.ACTION_MOVE -> {
                // 缩放进行中 → 其他手势（滚轮 / 平移 / 右键）跳过，缩放优先不抖动
                if (scaling) return true
                if (event.pointerCount >= 2 && twoFinger) {
                    // 双指同步拖动 → 方向化滚轮（方向与手指位移相反），按像素累积发格。
                    val cx = (event.getX(0) + event.getX(1)) / 2f
                    val cy = (event.getY(0) + event.getY(1)) / 2f
                    // The sign is flipped, so fingers moving up give a positive delta. Example:
                    // 100 px up yields two +1 vertical notches and leaves 10 px accumulated.
                    wheelAccY += -(cy - lastCenterY)
                    wheelAccX += -(cx - lastCenterX)
                    lastCenterX = cx
                    lastCenterY = cy
                    while (Math.abs(wheelAccY) >= WHEEL_STEP) {
                        val dir = if (wheelAccY > 0f) 1 else -1
                        listener?.onWheel(dir, false)
                        wheelAccY -= dir * WHEEL_STEP
                    }
                    // 水平滚轮步长更大,防误触
                    while (Math.abs(wheelAccX) >= WHEEL_STEP * 1.5f) {
                        val dir = if (wheelAccX > 0f) 1 else -1
                        listener?.onWheel(dir, true)
                        wheelAccX -= dir * WHEEL_STEP * 1.5f
                    }
                } else if (panning) {
                    // 平移模式：只拖图片，不向远端发坐标
                    tx += event.x - lastX
                    ty += event.y - lastY
                    lastX = event.x
                    lastY = event.y
                    clampPan()
                    updateMatrix()
                    invalidate()
                } else if (dragging) {
                    // 超容差移动 → 取消长按右键，回到普通左键拖拽
                    if (Math.abs(event.x - downX) > MOVE_TOLERANCE ||
                                    Math.abs(event.y - downY) > MOVE_TOLERANCE) {
                        handler.removeCallbacks(longPressRunnable)
                    }
                    lastX = event.x
                    lastY = event.y
                    val (nx, ny) = toNorm(event.x, event.y)
                    listener?.onPointerMove(nx, ny) // move=拖拽，按住左键
                }
            }
            MotionEvent.ACTION_POINTER_UP -> {
                // pointerCount still includes the lifting finger, so with three fingers down
                // lifting one keeps two-finger mode. With two, the remaining finger does nothing,
                // because dragging and panning were cleared at POINTER_DOWN.
                if (event.pointerCount > 2) return true
                twoFinger = false // 粗粒度退出：任一指抬起即退出双指
            }
            // A cancel is handled like a release, so the remote left button is also released at
            // the cancel position.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                handler.removeCallbacks(longPressRunnable)
                // After a long press the left button is already up, so no second up is sent.
                if (dragging && !longPressed) {
                    val (nx, ny) = toNorm(event.x, event.y)
                    listener?.onPointerUp(nx, ny) // 松开左键=拖拽结束（或点击放开）
                }
                // scaling is not reset here; only onScaleEnd clears it.
                dragging = false
                panning = false
                twoFinger = false
            }
        }
        return true
    }
}
