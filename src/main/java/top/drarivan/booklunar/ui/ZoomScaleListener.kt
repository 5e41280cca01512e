/*
 * Applies pinch gestures to the page view's zoom by multiplying the current scale by each step's
 * factor.
 */
package top.drarivan.booklunar.ui

import android.view.ScaleGestureDetector

internal class ZoomScaleListener(
    private val pageView: BookReaderView.ZoomPageView
) : ScaleGestureDetector.SimpleOnScaleGestureListener() {
    override fun onScale(detector: ScaleGestureDetector): Boolean {
        val next = pageView.scaleFactor * detector.scaleFactor
        // The scale is clamped to 1x–4.5x, so 4.0 × 1.2 = 4.8 becomes 4.5. At or below 1.02x the
        // pan resets to zero.
        pageView.scaleFactor = next.coerceIn(1f, 4.5f)
        if (pageView.scaleFactor <= 1.02f) {
            pageView.panX = 0f
            pageView.panY = 0f
        }
        pageView.invalidate()
        return true
    }
}
