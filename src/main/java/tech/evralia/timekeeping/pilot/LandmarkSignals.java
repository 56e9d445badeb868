/*
 * Turns raw face-landmark output into MotionSignals. read accepts only one face with 478 finite
 * points and unit-range scalars, converts blink scores to openness and takes three angles from
 * pose; any failure gives MotionSignals.missing(). pose takes the 3×3 part of a column-major 4×4
 * matrix and rejects reflections and scales outside 0.5 to 2. It then orthonormalizes the rotation
 * iteratively before reading the angles.
 */
package tech.evralia.timekeeping.pilot;

final class LandmarkSignals {

    static MotionSignals read(
            int faceCount,
            int pointCount,
            boolean pointsFinite,
            double blinkLeft,
            double blinkRight,
            float[] matrix,
            double centerX,
            double centerY
    ) {
        // Anything other than exactly one face with 478 points, finite points, and all four
        // scalars within 0 to 1 counts as no signal.
        if (faceCount != 1 || pointCount != 478 || !pointsFinite
                || !unit(blinkLeft) || !unit(blinkRight) || !unit(centerX) || !unit(centerY)) {
            return MotionSignals.missing();
        }
        // The three angles go to MotionSignals in the order pose returns them.
        double[] pose = pose(matrix);
        if (pose == null) return MotionSignals.missing();
        // Blink scores are turned into eye-openness (1 - blink).
        return new MotionSignals(true, 1d - blinkLeft, 1d - blinkRight,
                pose[0], pose[1], pose[2], centerX, centerY, null);
    }

    private static boolean unit(double value) { return Double.isFinite(value) && value >= 0 && value <= 1d; }

    /** Returns three Euler angles in degrees from a 4x4 transformation matrix, or null if it is not near a proper rotation. */
    static double[] pose(float[] matrix) {
        if (matrix == null || matrix.length != 16) return null;
        for (float value : matrix) if (!Float.isFinite(value)) return null;
        double[][] rotation = new double[3][3];
        for (int r = 0; r < 3; r += 1) {
            // Column-major layout: element (r, c) sits at index c × 4 + r, and the translation in
            // indices 12 to 14 is ignored.
            for (int c = 0; c < 3; c += 1) rotation[r][c] = matrix[(c * 4) + r];
        }
        // A non-positive determinant means a reflection or a collapsed transform, neither of which
        // is a rotation.
        if (det(rotation) <= 0) return null;

        // Jacobi rotations diagonalize R^T R; its eigenvalues are the squared scales of the transform.
        double[][] a = new double[3][3];
        for (int r = 0; r < 3; r += 1) {
            for (int c = 0; c < 3; c += 1) {
                for (int k = 0; k < 3; k += 1) a[r][c] += rotation[k][r] * rotation[k][c];
            }
        }
        // Each pass zeroes the largest off-diagonal entry; the loop stops after 32 passes or once
        // that entry is below 1e-14.
        for (int iteration = 0; iteration < 32; iteration += 1) {
            int p = 0, q = 1;
            for (int r = 0; r < 3; r += 1) for (int c = r + 1; c < 3; c += 1) {
                if (Math.abs(a[r][c]) > Math.abs(a[p][q])) { p = r; q = c; }
            }
            if (Math.abs(a[p][q]) < 1e-14d) break;
            double angle = Math.atan2(2d * a[p][q], a[q][q] - a[p][p]) * 0.5d;
            double c = Math.cos(angle), s = Math.sin(angle);
            double app = a[p][p], aqq = a[q][q], apq = a[p][q];
            for (int k = 0; k < 3; k += 1) if (k != p && k != q) {
                double akp = a[k][p], akq = a[k][q];
                a[k][p] = a[p][k] = (c * akp) - (s * akq);
                a[k][q] = a[q][k] = (s * akp) + (c * akq);
            }
            a[p][p] = (c * c * app) - (2d * s * c * apq) + (s * s * aqq);
            a[q][q] = (s * s * app) + (2d * s * c * apq) + (c * c * aqq);
            a[p][q] = a[q][p] = 0;
        }
        for (int i = 0; i < 3; i += 1) {
            // Eigenvalues from 0.25 to 4 mean per-axis scales from 0.5 to 2; a uniform scale of 3
            // gives eigenvalues of 9 and is rejected.
            if (a[i][i] < 0.25d || a[i][i] > 4d) return null;
        }
        // Averaging with the inverse transpose orthonormalizes the rotation.
        for (int iteration = 0; iteration < 16; iteration += 1) {
            double det = det(rotation);
            if (!Double.isFinite(det) || det <= 0) return null;
            double[][] next = new double[3][3];
            double correction = 0;
            for (int r = 0; r < 3; r += 1) for (int c = 0; c < 3; c += 1) {
                int r1 = (r + 1) % 3, r2 = (r + 2) % 3;
                int c1 = (c + 1) % 3, c2 = (c + 2) % 3;
                // Cyclic indices yield the signed cofactor without a separate sign term, and
                // dividing by det gives the inverse transpose. For 2I the steps run 1.25I, 1.025I
                // and so on toward I.
                double cofactor = (rotation[r1][c1] * rotation[r2][c2] - rotation[r1][c2] * rotation[r2][c1]) / det;
                next[r][c] = (rotation[r][c] + cofactor) * 0.5d;
                correction = Math.max(correction, Math.abs(next[r][c] - rotation[r][c]));
            }
            rotation = next;
            if (correction < 1e-13d) break;
        }

        // The clamp keeps rounding just past ±1 from making asin return NaN.
        double yaw = Math.asin(Math.max(-1d, Math.min(1d, -rotation[2][0])));
        return new double[]{
                Math.toDegrees(yaw),
                Math.toDegrees(Math.atan2(rotation[2][1], rotation[2][2])),
                Math.toDegrees(Math.atan2(rotation[1][0], rotation[0][0]))
        };
    }

    /**
     * Cofactor expansion along the first row.
     */
    private static double det(double[][] m) {
        return m[0][0] * (m[1][1] * m[2][2] - m[1][2] * m[2][1])
                - m[0][1] * (m[1][0] * m[2][2] - m[1][2] * m[2][0])
                + m[0][2] * (m[1][0] * m[2][1] - m[1][1] * m[2][0]);
    }
}
