/*
 * Computes the guide's size unit and top offset from a view region, and tests whether a normalized
 * point in a camera frame lands in the guide's face zone. The point is first mapped into view
 * pixels using CameraPreviewGeometry's visible size and centring offset, then compared with the
 * same unit and top values FaceGuide draws with.
 */
package tech.evralia.timekeeping.pilot;

/** Shared measurements that keep the face-bounds check aligned with the guide drawn by FaceGuide. */
final class FaceGuideAlignment {
    /**
     * Example: 1080 × 1920 on a normal screen gives min(518.4, 960) = 518.4. A short portrait
     * screen caps the unit at 30% of the height instead of 50%.
     */
    static double unit(double width, double height, boolean shortScreen) {
        double availableHeight = shortScreen && width < height
                ? height * 0.30d : height * 0.50d;
        return Math.min(width * 0.48d, availableHeight);
    }

    static boolean contains(double x, double y, int viewW, int viewH,
            int frameW, int frameH) {
        return contains(x, y, viewW, viewH, frameW, frameH, false);
    }

    static double top(double width, double height, boolean shortScreen) {
        double unit = unit(width, height, shortScreen);
        // Centres the 1.80-unit-tall outline: with unit 518.4 and height 1920, (1920 - 933.12) / 2
        // = 493.44.
        double centeredTop = Math.max(0d, height - unit * 1.80d) * 0.50d;
        if (shortScreen) {
            // On a short screen the top sits 0.66 unit above the middle, clamped so the outline
            // stays between 0 and the bottom edge.
            double lower = height * 0.50d - unit * 0.66d;
            return Math.max(0d, Math.min(
                    Math.max(0d, height - unit * 1.80d), lower));
        }
        return centeredTop;
    }

    static boolean contains(double x, double y, int viewW, int viewH,
            int frameW, int frameH, boolean shortScreen) {
        // Zero sizes and points outside the 0..1 range are rejected.
        if (viewW <= 0 || viewH <= 0 || frameW <= 0 || frameH <= 0
                || x < 0d || x > 1d || y < 0d || y > 1d) return false;
        int visibleW = CameraPreviewGeometry.width(viewW, viewH, frameW, frameH, shortScreen);
        int visibleH = CameraPreviewGeometry.height(viewW, viewH, frameW, frameH, shortScreen);
        double previewX = CameraPreviewGeometry.offset(viewW, visibleW) + x * visibleW;
        double previewY = CameraPreviewGeometry.offset(viewH, visibleH) + y * visibleH;
        double regionW = viewW;
        double regionH = viewH;
        double unit = unit(regionW, regionH, shortScreen);
        double top = top(regionW, regionH, shortScreen);
        // The accepted zone is within half a unit of the centre line and 0.18 to 1.18 unit below
        // the top, a tighter box than the drawn brackets.
        return Math.abs(previewX - regionW * 0.5d) <= unit * 0.50d
                && previewY >= top + unit * 0.18d
                && previewY <= top + unit * 1.18d;
    }
}
