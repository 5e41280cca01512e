/*
 * Turns gestures on the zoomable page into reader actions. Single taps go to the reader's tap-zone
 * handler, double taps toggle zoom, and horizontal flings turn pages. Each zoom change writes the
 * page view's scale and pan, then invalidates the view so it redraws.
 */
package top.drarivan.booklunar.ui

import android.view.GestureDetector
import android.view.MotionEvent
import kotlin.math.abs

internal class ZoomGestureListener(
    private val readerView: BookReaderView,
    private val pageView: BookReaderView.ZoomPageView
) : GestureDetector.SimpleOnGestureListener() {
    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        readerView.handleTapZone(e.x)
        return true
    }

    override fun onDoubleTap(e: MotionEvent): Boolean {
        val scale = pageView.scaleFactor
        // Above 1.2x a double tap resets to 1x with zero pan; at or below it, the page zooms to
        // 2.15x and keeps its current pan.
        if (scale > 1.2f) {
            pageView.scaleFactor = 1f
            pageView.panX = 0f
            pageView.panY = 0f
        } else {
            pageView.scaleFactor = 2.15f
        }
        pageView.invalidate()
        return true
    }

    // Page turns by swipe only while the page is not zoomed in
    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        if (pageView.scaleFactor > 1.15f || e1 == null) return false
        val dx = e2.x - e1.x
        // A fling counts only if it travels more than 48dp and moves faster than 400 px/s
        // horizontally; a leftward swipe (negative dx) advances.
        if (abs(dx) > BookUi.dp(pageView.context, 48f) && abs(velocityX) > 400f) {
            if (dx < 0) readerView.stepForward() else readerView.stepBackward()
            return true
        }
        return false
    }
}
