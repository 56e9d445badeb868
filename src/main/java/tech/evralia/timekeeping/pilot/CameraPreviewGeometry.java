package tech.evralia.timekeeping.pilot;

final class CameraPreviewGeometry {
    private static final double TOLERANCE = 1e-7;

    /**
     * Source-to-view ratio per axis. Fit takes the smaller ratio and fill the larger.
     */
    private static double scale(int sourceWidth, int sourceHeight, int viewWidth, int viewHeight, boolean fit) {
        double widthScale = sourceWidth / (double) viewWidth;
        double heightScale = sourceHeight / (double) viewHeight;
        return fit ? Math.min(widthScale, heightScale) : Math.max(widthScale, heightScale);
    }

    /**
     * Returns a size with the view's aspect ratio. With fit it lies inside the source, otherwise
     * it covers it. For a 1920×1080 source and a 1080×1920 view, fit gives 607×1080.
     */
    static int width(int sourceWidth, int sourceHeight, int viewWidth, int viewHeight, boolean fit) {
        // Any non-positive dimension yields 0 rather than a division result.
        if (sourceWidth <= 0 || sourceHeight <= 0 || viewWidth <= 0 || viewHeight <= 0) return 0;
        double rendered = viewWidth * scale(sourceWidth, sourceHeight, viewWidth, viewHeight, fit);
        // The tolerance stops a value like 1079.9999999 from flooring to 1079. Fill uses ceil so
        // it never falls short. The result is always at least 1.
        return Math.max(1, (int) (fit ? Math.floor(rendered + TOLERANCE) : Math.ceil(rendered)));
    }

    static int height(int sourceWidth, int sourceHeight, int viewWidth, int viewHeight, boolean fit) {
        if (sourceWidth <= 0 || sourceHeight <= 0 || viewWidth <= 0 || viewHeight <= 0) return 0;
        double rendered = viewHeight * scale(sourceWidth, sourceHeight, viewWidth, viewHeight, fit);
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
