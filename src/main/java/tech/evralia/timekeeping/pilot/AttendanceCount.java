/*
 * Ties the countdown dial to a shared status label: showStep writes the step text and advances the
 * beat, while showStatus writes a message and clears the beat. Both skip setText when the text is
 * unchanged. faceMode chooses the step text and forwards the flag to onFace.
 */
package tech.evralia.timekeeping.pilot;

import android.content.Context;
import android.widget.TextView;

final class AttendanceCount extends CountdownDial {
    private boolean faceMode;
    private final TextView status;

    AttendanceCount(Context context, boolean checkingOut, TextView status) {
        super(context, checkingOut);
        this.status = status;
        showStatus("Position your face");
    }

    void faceMode(boolean enabled) {
        faceMode = enabled;
        onFace(enabled);
    }
    void showStep(int second, long arrivalMs, long periodMs) {
        String next = faceMode ? "Face matched · blink complete" : "Hold steady";
        if (!next.contentEquals(status.getText())) status.setText(next);
        showBeat(second, arrivalMs, periodMs);
    }
    void showStatus(String value) {
        if (value.contentEquals(status.getText())) return;
        status.setText(value);
        clearBeat();
    }
}
