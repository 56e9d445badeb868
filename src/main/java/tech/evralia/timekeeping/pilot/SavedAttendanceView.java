/*
 * Builds the screen shown after an attendance capture, either as accepted or as saved on this
 * phone. The constructor refuses any record that passes neither accepted nor locallySaved. It then
 * fills a hero column (a drawn check mark, a headline, an event label and the capture time) and a
 * summary column (a photo receipt card and a home button). On wide layouts both columns go to
 * panel.arrange; otherwise they stack. Texts and colors switch on the confirmed flag and on
 * whether the event is out or break_out.
 */
package tech.evralia.timekeeping.pilot;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.json.JSONObject;

final class SavedAttendanceView extends LinearLayout {
    SavedAttendanceView(Activity activity, JSONObject attendance, String title,
                        String subtitle, byte[] evidencePhoto,
                        Runnable goHome, Runnable viewPhoto) {
        super(activity);
        // An accepted record is shown as confirmed even if it also meets the local-save rules.
        boolean confirmed = accepted(attendance);
        if (!confirmed && !locallySaved(attendance)) {
            throw new IllegalArgumentException("Attendance has not been safely saved.");
        }
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        MobileUi ui = new MobileUi(activity);
        PersonalPunchPanel panel = new PersonalPunchPanel(activity, ui);
        // Out and break-out events get an orange event label under the headline.
        boolean outEvent = "out".equals(attendance.optString("type"))
                || "break_out".equals(attendance.optString("type"));

        LinearLayout hero = ui.col();
        hero.setGravity(Gravity.CENTER);
        LinearLayout summary = ui.col();
        summary.setGravity(Gravity.CENTER);
        // Draws a badge scaled to the smaller half-dimension: two translucent discs, a gradient
        // disc at 62% of the radius, and a white check stroke 12% of the radius wide.
        View check = new View(activity) {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            @Override protected void onDraw(Canvas canvas) {
                float cx = getWidth() / 2F, cy = getHeight() / 2F;
                float radius = Math.min(cx, cy);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0x153CE3B2);
                canvas.drawCircle(cx, cy, radius, paint);
                paint.setColor(0x2048F2BE);
                canvas.drawCircle(cx, cy, radius * .82F, paint);
                paint.setColor(0xFFFFFFFF);
                // The gradient shader takes the place of the white color for this fill.
                paint.setShader(new LinearGradient(
                        cx - radius, cy - radius, cx + radius, cy + radius,
                        0xFF65FFB9, 0xFF16D997, Shader.TileMode.CLAMP));
                canvas.drawCircle(cx, cy, radius * .62F, paint);
                // Clearing the shader is needed so the check stroke paints plain white instead of
                // the gradient.
                paint.setShader(null);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setStrokeWidth(radius * .12F);
                paint.setColor(0xFFFFFFFF);
                Path path = new Path();
                // In radius units, the check runs from (-0.27, 0) down to (-0.06, 0.20) and then
                // up to (0.30, -0.23), with y growing downward.
                path.moveTo(cx - radius * .27F, cy);
                path.lineTo(cx - radius * .06F, cy + radius * .20F);
                path.lineTo(cx + radius * .30F, cy - radius * .23F);
                canvas.drawPath(path, paint);
            }
        };
        check.setContentDescription(confirmed
                ? "Attendance confirmed" : "Capture saved on this phone");
        int checkSize = ui.dp(panel.tablet ? 125 : 102);
        hero.addView(check, new LayoutParams(checkSize, checkSize));
        // Confirmed records show Successful above the event label; unconfirmed ones show the event
        // label above the word saved.
        TextView headline = panel.centered(hero,
                confirmed ? "Successful" : AttendanceState.label(attendance.optString("type")),
                panel.tablet ? 40 : 35, PersonalPunchPanel.WHITE, true);
        // A polite live region lets accessibility services announce the headline without
        // interrupting speech.
        headline.setAccessibilityLiveRegion(
                android.view.View.ACCESSIBILITY_LIVE_REGION_POLITE);
        panel.centered(hero, confirmed
                        ? AttendanceState.label(attendance.optString("type"))
                        : "saved",
                panel.tablet ? 40 : 35,
                outEvent ? MobileUi.ORANGE : PersonalPunchPanel.WHITE, true);
        panel.centered(hero, confirmed
                ? "Attendance recorded" : "Saved on this phone", 16, PersonalPunchPanel.WHITE, false)
                .setPadding(0, ui.dp(6), 0, ui.dp(6));
        // The time rows appear only when captured_at parses to a positive epoch millisecond. They
        // always use the Asia/Manila zone with English names, so the first row reads like 9:05 AM.
        long captured = AttendanceState.parseTime(attendance.optString("captured_at"));
        if (captured > 0) {
            ZonedDateTime zoned = Instant.ofEpochMilli(captured)
                    .atZone(ZoneId.of("Asia/Manila"));
            panel.centered(hero, zoned.format(DateTimeFormatter.ofPattern("h:mm a",
                            Locale.ENGLISH)), 29, PersonalPunchPanel.WHITE, true);
            panel.centered(hero, zoned.format(DateTimeFormatter.ofPattern("d MMM yyyy",
                            Locale.ENGLISH)), 14, PersonalPunchPanel.SOFT, false);
        }

        LinearLayout receipt = ui.row();
        receipt.setGravity(Gravity.CENTER_VERTICAL);
        receipt.setPadding(ui.dp(13), ui.dp(14), ui.dp(13), ui.dp(14));
        receipt.setBackground(ui.border(PersonalPunchPanel.PANEL, 0xFF40677C, 16));
        ImageView evidence = new ImageView(activity);
        evidence.setScaleType(ImageView.ScaleType.CENTER_CROP);
        evidence.setBackground(ui.background(0xFF1E5265, 40));
        evidence.setClipToOutline(true);
        evidence.setContentDescription("Captured attendance photo");
        // Without photo bytes, the tile keeps its plain background and gets no click handler, so
        // viewPhoto is never run.
        if (evidencePhoto != null) {
            evidence.setImageBitmap(BitmapFactory.decodeByteArray(
                    evidencePhoto, 0, evidencePhoto.length));
            evidence.setOnClickListener(view -> viewPhoto.run());
        }
        receipt.addView(evidence, new LayoutParams(ui.dp(54), ui.dp(54)));
        LinearLayout receiptText = ui.col();
        receiptText.setPadding(ui.dp(12), 0, 0, 0);
        TextView receiptTitle = ui.text(title, 16, PersonalPunchPanel.WHITE);
        receiptTitle.setTypeface(null, android.graphics.Typeface.BOLD);
        receiptText.addView(receiptTitle);
        receiptText.addView(ui.text(subtitle, 12, PersonalPunchPanel.SOFT));
        View divider = new View(activity);
        divider.setBackgroundColor(0xFF40677C);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        LayoutParams dividerLayout = new LayoutParams(-1, ui.dp(1));
        dividerLayout.topMargin = ui.dp(9); dividerLayout.bottomMargin = ui.dp(7);
        receiptText.addView(divider, dividerLayout);
        String location = attendance.optString("_location_status");
        // A missing or unrecognized _location_status falls back to Location captured.
        receiptText.addView(ui.text("within".equals(location) ? "Within assigned office"
                        : "outside".equals(location) ? "Outside assigned office"
                        : "authorized_field".equals(location) ? "Field location captured"
                        : "config_missing".equals(location) ? "Office setup needs review"
                        : "Location captured", 12, PersonalPunchPanel.SOFT));
        // Zero width with weight 1 gives the text column all the width left after the 54 dp photo.
        receipt.addView(receiptText, new LayoutParams(0, -2, 1));

        summary.addView(receipt, new LayoutParams(-1, -2));
        Button home = ui.button(summary, "Back to Home", true, goHome);
        home.setBackground(ui.background(PersonalPunchPanel.MINT, 12));
        home.setTextColor(MobileUi.NAVY);
        home.setTextSize(17);
        home.setTypeface(null, android.graphics.Typeface.BOLD);
        home.setMinHeight(ui.dp(52));
        if (panel.wide) panel.arrange(this, hero, summary);
        else {
            // In the narrow layout, summary sits below hero with an 18 dp gap.
            addView(hero, new LayoutParams(-1, -2));
            LayoutParams lower = new LayoutParams(-1, -2);
            lower.topMargin = ui.dp(18);
            addView(summary, lower);
        }
    }

    static boolean locallySaved(JSONObject value) {
        // A locally saved record has a recognized attendance type, pending _state, local_verified
        // set, a positive _sequence, a non-empty request_uuid and a valid capture time. Once it
        // gains a _receipt, it no longer counts as locally saved.
        return value != null
                && StrictFaceRules.attendanceType(value.optString("type"))
                && "pending".equals(value.optString("_state"))
                && value.optBoolean("local_verified")
                && value.optLong("_sequence") > 0
                && !value.optString("request_uuid").isEmpty()
                && AttendanceState.parseTime(
                value.optString("captured_at")) > 0
                && !value.has("_receipt");
    }

    static boolean accepted(JSONObject value) {
        // Acceptance is decided by CaptureFeedback; a null record or an unrecognized type is never
        // accepted.
        return value != null
                && StrictFaceRules.attendanceType(value.optString("type"))
                && CaptureFeedback.forEvent(value, true)
                == CaptureFeedback.Outcome.ACCEPTED;
    }

}
