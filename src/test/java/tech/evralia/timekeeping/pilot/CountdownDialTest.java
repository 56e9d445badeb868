/*
 * Checks that AttendanceCount draws its countdown ring as an arc whose sweep follows the time
 * passed since the step's start, and that showing a status leaves no ring. The sweeps helper
 * records the sweep of every arc from one draw, so the assertions compare angles rather than
 * pixels.
 */
package tech.evralia.timekeeping.pilot;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import stubs.device.DeviceRunner;

/** The hold countdown: its ring runs from the beat's start across repeated calls, and a status clears it. */
@RunWith(DeviceRunner.class)
public class CountdownDialTest {
    @Test public void ringDrainsFromTheBeatStartAcrossRepeatsAndAStatusClearsIt() {
        Application app = RuntimeEnvironment.getApplication();
        AttendanceCount count = new AttendanceCount(app, false, new TextView(app));
        count.layout(0, 0, 400, 300);
        // The step began 200 ms ago. After idling 200 ms more, it is 400 ms into its 800 ms, so
        // half of 360°, 180°, is expected.
        long started = SystemClock.elapsedRealtime() - 200;
        count.showStep(3, started, 800L);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // The repeated call passes the same start time, so the ring keeps its place from that
        // start instead of beginning a new full sweep.
        count.showStep(3, started, 800L);
        assertEquals(List.of(180f), sweeps(count));
        count.showStatus("Try again");
        assertEquals(List.of(), sweeps(count));
    }

    private static List<Float> sweeps(AttendanceCount count) {
        List<Float> sweeps = new ArrayList<>();
        // This Canvas subclass only records each arc's sweep and draws nothing, so the list holds
        // one entry per drawArc call.
        count.draw(new Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)) {
            @Override public void drawArc(RectF oval, float start, float sweep, boolean center, Paint paint) {
                sweeps.add(sweep);
            }
        });
        return sweeps;
    }
}
