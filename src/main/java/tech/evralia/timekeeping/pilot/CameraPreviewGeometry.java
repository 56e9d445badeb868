package tech.evralia.timekeeping.pilot;

final class CameraPreviewGeometry {
    private static final double TOLERANCE = 1e-7;

    /**
     * View-to-frame ratio per axis. Fit takes the smaller ratio and fill the larger.
     */
    private static double scale(int viewWidth, int viewHeight, int frameWidth, int frameHeight, boolean fit) {
        double widthScale = viewWidth / (double) frameWidth;
        double heightScale = viewHeight / (double) frameHeight;
        return fit ? Math.min(widthScale, heightScale) : Math.max(widthScale, heightScale);
    }

    /**
     * Returns a size with the frame's aspect ratio. With fit it lies inside the view, otherwise
     * it covers it. For a 1920×1080 view and a 1080×1920 frame, fit gives 607×1080.
     */
    static int width(int viewWidth, int viewHeight, int frameWidth, int frameHeight, boolean fit) {
        // Any non-positive dimension yields 0 rather than a division result.
        if (viewWidth <= 0 || viewHeight <= 0 || frameWidth <= 0 || frameHeight <= 0) return 0;
        double rendered = frameWidth * scale(viewWidth, viewHeight, frameWidth, frameHeight, fit);
        // The tolerance stops a value like 1079.9999999 from flooring to 1079. Fill uses ceil so
        // it never falls short. The result is always at least 1.
        return Math.max(1, (int) (fit ? Math.floor(rendered + TOLERANCE) : Math.ceil(rendered)));
    }

    static int height(int viewWidth, int viewHeight, int frameWidth, int frameHeight, boolean fit) {
        if (viewWidth <= 0 || viewHeight <= 0 || frameWidth <= 0 || frameHeight <= 0) return 0;
        double rendered = frameHeight * scale(viewWidth, viewHeight, frameWidth, frameHeight, fit);
        return Math.max(1, (int) (fit ? Math.floor(rendered + TOLERANCE) : Math.ceil(rendered)));
    }

    /**
     * Centering offset. It is negative when rendered exceeds available, and integer division
     * truncates toward zero.
     */
    static int offset(int available, int rendered) {
        return (available - rendered) / 2;
    }
}
