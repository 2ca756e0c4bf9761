package com.quaririo.zhengdian.ui.screens

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the full-screen viewer's zoom, pan and page swipe rest on. */
class PhotoViewerZoomMathTest {

    @Test
    fun doubleTapZoomsTowardsTheTapWithinBoundsAndResetsWhenZoomed() {
        // 1000×800 container at 2.5x: pan may reach ±750 horizontally and ±600 vertically.
        val (scale, x, y) = PhotoViewerZoomMath.computeDoubleTapTarget(1f, 300f, 400f, 1000f, 800f)
        assertEquals(2.5f, scale)
        assertEquals(500f, x)
        assertEquals(0f, y)
        // A tap at the far corner is clamped to the pan limits.
        val (_, cx, cy) = PhotoViewerZoomMath.computeDoubleTapTarget(1f, 0f, 0f, 1000f, 800f)
        assertEquals(750f to 600f, cx to cy)
        assertEquals(Triple(1f, 0f, 0f), PhotoViewerZoomMath.computeDoubleTapTarget(2f, 10f, 10f, 1000f, 800f))
    }

    @Test
    fun pinchKeepsTheCentroidFixedAndCentresBackAtOneX() {
        // Centroid 100 px right of centre, 1x → 2x: the image shifts left by 100 to keep that point.
        val (x, y) = PhotoViewerZoomMath.computePinchOffset(0f, 0f, 1f, 2f, 600f, 400f, 0f, 0f, 1000f, 800f)
        assertEquals(-100f, x)
        assertEquals(0f, y)
        assertEquals(0f to 0f, PhotoViewerZoomMath.computePinchOffset(300f, 200f, 2f, 1f, 600f, 400f, 5f, 5f, 1000f, 800f))
        assertEquals(4f, PhotoViewerZoomMath.clampScale(9f))
    }

    @Test
    fun pagerSwipesAtOneXOrOnceTheZoomedImageRestsAtAnEdge() {
        assertTrue(PhotoViewerZoomMath.shouldEnablePagerScroll(currentScale = 1f, edgeUnlocked = false))
        assertFalse(PhotoViewerZoomMath.shouldEnablePagerScroll(currentScale = 2f, edgeUnlocked = false))
        assertTrue(PhotoViewerZoomMath.shouldEnablePagerScroll(currentScale = 2f, edgeUnlocked = true))
        // At 2x on 1000 px the edge is at ±500.
        assertTrue(PhotoViewerZoomMath.isAtEdge(offsetX = -499f, containerWidth = 1000f, scale = 2f))
        assertFalse(PhotoViewerZoomMath.isAtEdge(offsetX = 200f, containerWidth = 1000f, scale = 2f))
        // Pushing right at the right-hand limit unlocks; pushing back inwards or diagonally does not.
        assertTrue(PhotoViewerZoomMath.isPushingPastHorizontalEdge(500f, 500f, 10f, 1f))
        assertFalse(PhotoViewerZoomMath.isPushingPastHorizontalEdge(500f, 500f, -10f, 1f))
        assertFalse(PhotoViewerZoomMath.isPushingPastHorizontalEdge(500f, 500f, 10f, 10f))
    }
}
