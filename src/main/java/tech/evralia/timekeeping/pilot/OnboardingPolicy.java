/*
 * Setup is required until the phone is secured and the face is approved, pending or updating;
 * approval alone suffices without mustCompleteFace.
 */
package tech.evralia.timekeeping.pilot;

final class OnboardingPolicy {
    static boolean required(String faceStatus, boolean pendingUpdate, boolean mustCompleteFace, boolean secureSetup) {
        boolean approved = "approved".equals(faceStatus);
        if (approved && !mustCompleteFace) return false;
        return !secureSetup || (!approved && !"pending".equals(faceStatus) && !pendingUpdate);
    }
}
