/*
 * Unit-tests the pure rules behind the camera flows, using synthetic frames and timestamps and no
 * camera: the enrollment, attendance and selfie capture sequences, the face-guide hit test, the
 * proof-ticket check and the location policy. Frames built by face() vary only eye openness, yaw
 * and tracking id. Each test steps a sequence through chosen times and asserts the action returned
 * at every step. Ticket and location checks are judged against the fixed instant NOW, so every
 * expiry and freshness edge can be hit exactly.
 */
package tech.evralia.timekeeping.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

/** The capture sequences, the face guide, the proof tickets and the location decisions the camera jobs rest on. */
public class CameraRulesTest {
    /**
     * Both eyes get the same openness; every other value is fixed, so only eyes, yaw and tracking
     * id differ between frames.
     */
    private static MotionSignals face(double eyes, double yaw, Integer tracking) {
        return new MotionSignals(true, eyes, eyes, yaw, 0, 0, .5, .5, tracking);
    }

    /**
     * Open at .9 and closed at .1, both on tracking id 7; later frames use id 8 or 9 to act as a
     * different face.
     */
    private final MotionSignals open = face(.9, 0, 7), closed = face(.1, 0, 7);

    @Test public void enrollmentKeepsABlinkThenCompletesAfterTheHoldAndRestartsOnAQuickReopenOrAnotherFace() {
        EnrollmentCaptureSequence sequence = new EnrollmentCaptureSequence();
        // Open, closed, open forms the blink, and each of these frames returns KEEP.
        assertEquals(EnrollmentCaptureSequence.Result.KEEP, sequence.observe(open, true, 0, 0));
        assertEquals(EnrollmentCaptureSequence.Result.KEEP, sequence.observe(closed, true, 100, 100));
        assertEquals(EnrollmentCaptureSequence.Result.KEEP, sequence.observe(open, true, 200, 200));
        EnrollmentCaptureSequence.Result result = null;
        // From t=200 the loop steps 100 ms per open-eyed frame. By t=2,600 the hold has elapsed,
        // the last result is COMPLETE, and seven frames are retained.
        long t = 200;
        while (t < 2_600) result = sequence.observe(open, true, t += 100, t);
        assertEquals(EnrollmentCaptureSequence.Result.COMPLETE, result);
        assertEquals(7, sequence.retained());

        sequence.reset();
        sequence.observe(open, true, 0, 0);
        sequence.observe(closed, true, 100, 100);
        // Reopening only 20 ms after closing (100 to 120) is too quick and resets the sequence.
        assertEquals(EnrollmentCaptureSequence.Result.RESET, sequence.observe(open, true, 120, 120));
        sequence.observe(open, true, 200, 200);
        // Tracking id 8 is another face and resets; the next line shows that a false second
        // argument also resets.
        assertEquals(EnrollmentCaptureSequence.Result.RESET, sequence.observe(face(.1, 0, 8), true, 300, 300));
        assertEquals(EnrollmentCaptureSequence.Result.RESET, sequence.observe(open, false, 400, 400));
        // The third time moves only 100 ms but the fourth jumps to 2,600, and the result is
        // EXPIRED, so expiry follows the fourth argument.
        assertEquals(EnrollmentCaptureSequence.Result.EXPIRED, sequence.observe(open, true, 500, 2_600));
    }

    @Test public void attendanceBlinkProofNeedsItsStagesInOrderThenTheFullHold() {
        RandomFaceSequence sequence = new RandomFaceSequence();
        sequence.begin("blink");
        // The blink stages must come in order (open, closed, open). A closed frame first is WAIT,
        // each new stage in order is KEEP, and repeating the current stage (the second open at
        // 300) is WAIT.
        assertEquals(RandomFaceSequence.Action.WAIT, sequence.verified(closed, 100, 100));
        assertEquals(RandomFaceSequence.Action.KEEP, sequence.verified(open, 200, 200));
        assertEquals(RandomFaceSequence.Action.WAIT, sequence.verified(open, 300, 300));
        assertEquals(RandomFaceSequence.Action.KEEP, sequence.verified(closed, 400, 400));
        assertEquals(RandomFaceSequence.Action.KEEP, sequence.verified(open, 500, 550));
        // During the hold, a head turned to yaw 20 or a different tracking id breaks continuity.
        assertFalse(sequence.continuous(face(.9, 20, 7), 600));
        assertFalse(sequence.continuous(face(.9, 0, 9), 700));
        // At 2,900 the hold is not yet met; at 2,950 it is, and the retained stage is final.
        assertEquals(RandomFaceSequence.Action.WAIT, sequence.verified(open, 2_900, 2_900));
        assertEquals(2, sequence.visibleCount(1_400));
        assertEquals(RandomFaceSequence.Action.COMPLETE, sequence.verified(open, 2_950, 2_950));
        assertEquals("final", sequence.retainedStage());

        sequence.begin("left");
        // Before any verified frame a missing face still counts as continuous; after one it does
        // not.
        assertTrue(sequence.continuous(MotionSignals.missing(), 100));
        sequence.verified(open, 100, 100);
        assertFalse(sequence.continuous(MotionSignals.missing(), 200));
        // For left, yaw +20 is a candidate and -20 is not, so the sign of yaw decides which turn
        // counts as left.
        assertFalse(sequence.candidate(face(.9, -20, 7), 200));
        assertTrue(sequence.candidate(face(.9, 20, 7), 200));
        // With no completion by 15,200, that is 15,100 ms after the first verified frame at 100,
        // the sequence expires.
        assertEquals(RandomFaceSequence.Action.EXPIRED, sequence.verified(open, 15_200, 15_200));
        // Action names outside the known set throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> sequence.begin("nod"));
    }

    @Test public void selfieSequenceStepsOnFrameTimesAndHoldsOnTheUptimeClock() {
        FaceCaptureSequence sequence = new FaceCaptureSequence();
        // Frames are kept at 1,000 and 1,500 but 1,400 waits, so kept frames need spacing on the
        // frame clock: 400 ms is too short and 500 is enough.
        assertEquals(FaceCaptureSequence.Action.KEEP, sequence.verified(1_000, 1_000));
        assertEquals(FaceCaptureSequence.Action.WAIT, sequence.verified(1_400, 1_400));
        assertEquals(FaceCaptureSequence.Action.KEEP, sequence.verified(1_500, 1_500));
        // From here the two clocks diverge: the hold starts at uptime 5,000, so frame time 2,100
        // at uptime 7,399 still waits, while 2,200 at 7,400 completes, 2,400 ms on the uptime
        // clock.
        assertEquals(FaceCaptureSequence.Action.KEEP, sequence.verified(2_000, 5_000));
        assertEquals(2, sequence.visibleCount(5_900));
        assertEquals(FaceCaptureSequence.Action.WAIT, sequence.verified(2_100, 7_399));
        assertEquals(FaceCaptureSequence.Action.COMPLETE, sequence.verified(2_200, 7_400));
        sequence.reset();
        sequence.verified(1_000, 1_000);
        // A second frame whose frame time did not advance expires the sequence.
        assertEquals(FaceCaptureSequence.Action.EXPIRED, sequence.verified(1_000, 1_100));
        sequence.reset();
        sequence.verified(1_000, 1_000);
        // A frame 15,001 ms after the first also expires.
        assertEquals(FaceCaptureSequence.Action.EXPIRED, sequence.verified(16_001, 16_001));
    }

    @Test public void guideAcceptsTheFaceBandOfTheLaidOutPreviewOnly() {
        // A 480x640 frame covering a 1080x1920 view, or fitted to it on short screens.
        assertTrue(FaceGuideAlignment.contains(.5, .5, 1080, 1920, 480, 640));
        // Horizontally, x=.35 is inside the guide and .3 outside; vertically, .25 is outside.
        assertTrue(FaceGuideAlignment.contains(.35, .5, 1080, 1920, 480, 640));
        assertFalse(FaceGuideAlignment.contains(.3, .5, 1080, 1920, 480, 640));
        assertFalse(FaceGuideAlignment.contains(.5, .25, 1080, 1920, 480, 640));
        // The last argument narrows the vertical band: y=.32 passes when it is false and fails
        // when it is true, while the centre passes either way.
        assertTrue(FaceGuideAlignment.contains(.5, .32, 1080, 1920, 480, 640, false));
        assertFalse(FaceGuideAlignment.contains(.5, .32, 1080, 1920, 480, 640, true));
        assertTrue(FaceGuideAlignment.contains(.5, .5, 1080, 1920, 480, 640, true));
        // A coordinate beyond 1 and a zero view width are both refused rather than mapped.
        assertFalse(FaceGuideAlignment.contains(1.2, .5, 1080, 1920, 480, 640));
        assertFalse(FaceGuideAlignment.contains(.5, .5, 0, 1920, 480, 640));
    }

    /**
     * Every ticket and location check below is judged against this one instant.
     */
    private static final long NOW = AttendanceState.parseTime("2026-03-02T08:00:00+08:00");

    private static JSONObject ticket(String mode, String uuid, String issued, String expires) throws Exception {
        // A blink challenge for a Time In in the current protocol with a 32-character token; only
        // mode, request uuid and the issue and expiry times vary.
        return new JSONObject().put("protocol", AttendanceProofRules.PROTOCOL).put("challenge", new JSONObject()
                .put("id", "c1").put("token", "t".repeat(32)).put("type", "in").put("action", "blink").put("mode", mode)
                .put("request_uuid", uuid).put("issued_at", issued).put("expires_at", expires));
    }

    @Test public void proofTicketMustMatchTheRequestAndStillBeValid() throws Exception {
        JSONObject online = ticket("online", "u1", "2026-03-02T07:59:00+08:00", "2026-03-02T08:01:00+08:00");
        // A valid online ticket returns its own challenge object, not a copy.
        assertSame(online.getJSONObject("challenge"), AttendanceProofRules.requireProof(online, "in", "u1", NOW));
        // This offline ticket carries an empty request uuid yet passes against u1, so no uuid
        // match is made for it.
        AttendanceProofRules.requireProof(ticket("offline", "", "2026-03-02T07:00:00+08:00", "2026-03-02T09:00:00+08:00"), "in", "u1", NOW);
        // Issued 29 s after NOW passes, while 31 s after is refused below, so the tolerance for an
        // issue time ahead of the clock lies between those two.
        AttendanceProofRules.requireProof(ticket("online", "u1", "2026-03-02T08:00:29+08:00", "2026-03-02T08:01:00+08:00"), "in", "u1", NOW);
        // Refused: an older protocol string, a different request uuid, an expiry equal to NOW (so
        // expiry is exclusive), an issue time 31 s ahead, and an unknown mode.
        for (JSONObject refused : new JSONObject[] {
                online.put("protocol", "sface-minifas-random-v1"),
                ticket("online", "u2", "2026-03-02T07:59:00+08:00", "2026-03-02T08:01:00+08:00"),
                ticket("online", "u1", "2026-03-02T07:59:00+08:00", "2026-03-02T08:00:00+08:00"),
                ticket("online", "u1", "2026-03-02T08:00:31+08:00", "2026-03-02T08:01:00+08:00"),
                ticket("cached", "u1", "2026-03-02T07:59:00+08:00", "2026-03-02T08:01:00+08:00")}) {
            assertThrows(IllegalStateException.class, () -> AttendanceProofRules.requireProof(refused, "in", "u1", NOW));
        }
        // A ticket made for in cannot prove an out punch.
        assertThrows(IllegalStateException.class, () -> AttendanceProofRules.requireProof(
                ticket("online", "u1", "2026-03-02T07:59:00+08:00", "2026-03-02T08:01:00+08:00"), "out", "u1", NOW));
    }

    /**
     * METRE is one metre in degrees of latitude at 111,195 m per degree, so offsets below are
     * given in metres north of the office.
     */
    private static final double LAT = 14.5547, LON = 121.0244, METRE = 1 / 111_195d;

    /**
     * Builds an offline-allowed policy with a 100 m office circle around LAT, LON. It evaluates a
     * fix the given metres north and returns allowed or blocked, the status, and review when
     * flagged.
     */
    private static String status(String mode, boolean geofence, double metresNorth, float accuracy, boolean online) throws Exception {
        JSONObject policy = new JSONObject().put("version", 1).put("protocol", "attendance-location-v1").put("mode", mode)
                .put("offline_allowed", true).put("offline_until", "2026-03-02T09:00:00+08:00")
                .put("office", new JSONObject().put("latitude", LAT).put("longitude", LON).put("radius_m", 100).put("geofence_enabled", geofence));
        AttendanceLocationPolicy.Decision decision = AttendanceLocationPolicy.evaluate(policy, LAT + metresNorth * METRE, LON,
                accuracy, 1_000, false, true, online, NOW, false);
        return (decision.allowed ? "allowed " : "blocked ") + decision.status + (decision.review ? " review" : "");
    }

    @Test public void geofenceDecisionsFollowTheModeAndTheAccuracyCircle() throws Exception {
        // At 50 m strict mode allows; at 1,000 m strict blocks, office_based allows with review,
        // and field_based allows as authorized_field.
        assertEquals("allowed within", status("strict_office", true, 50, 5, true));
        assertEquals("blocked outside", status("strict_office", true, 1_000, 5, true));
        assertEquals("allowed outside review", status("office_based", true, 1_000, 5, true));
        // At 95 m with 20 m accuracy the circle spans 75 to 115 m and crosses the 100 m radius, so
        // the result is boundary_uncertain.
        assertEquals("blocked boundary_uncertain", status("office_based", true, 95, 20, true));
        assertEquals("allowed authorized_field", status("field_based", true, 1_000, 5, true));
        // With the geofence off, strict mode blocks as config_missing, while office_based allows
        // it with review.
        assertEquals("blocked config_missing", status("strict_office", false, 0, 5, true));
        assertEquals("allowed config_missing review", status("office_based", false, 0, 5, true));
    }

    @Test public void locationIsRefusedUnsyncedWithoutPermissionMockedStaleOrOfflineUnverified() throws Exception {
        // Passing true for the last argument yields sync_required even though the policy is empty.
        assertEquals("sync_required", AttendanceLocationPolicy.evaluate(new JSONObject(), LAT, LON, 5, 0, false, true, true, NOW, true).status);
        assertEquals("permission_needed", AttendanceLocationRules.evaluate("field_based", false, 0, 5, 0, true, false, false, true, true, NOW + 1, NOW, true).status);
        assertEquals("mock_location", AttendanceLocationRules.evaluate("field_based", false, 0, 5, 0, true, true, true, true, true, NOW + 1, NOW, true).status);
        assertEquals("unverified", AttendanceLocationRules.evaluate("field_based", false, 0, 5, 30_001, true, false, true, true, true, NOW + 1, NOW, true).status);
        // These two calls differ only in the eleventh argument: NOW + 1 allows and NOW blocks, so
        // that time must lie strictly after NOW.
        assertTrue(AttendanceLocationRules.evaluate("strict_office", true, -50, 5, 0, true, false, true, false, true, NOW + 1, NOW, true).allowed);
        assertFalse(AttendanceLocationRules.evaluate("strict_office", true, -50, 5, 0, true, false, true, false, true, NOW, NOW, true).allowed);
        // Offline, with the same policy that allowed 0 m online, the result is blocked as
        // permission_expired.
        assertEquals("blocked permission_expired", status("strict_office", true, 0, 5, false));
        // A second time up to 5 s after the first, or up to 30 s before it, counts as fresh; 5,001
        // ms after or 30,001 ms before does not.
        assertTrue(AttendanceLocationRules.captureLocationFresh(NOW, NOW + 5_000));
        assertFalse(AttendanceLocationRules.captureLocationFresh(NOW, NOW + 5_001));
        assertTrue(AttendanceLocationRules.captureLocationFresh(NOW, NOW - 30_000));
        assertFalse(AttendanceLocationRules.captureLocationFresh(NOW, NOW - 30_001));
    }
}
