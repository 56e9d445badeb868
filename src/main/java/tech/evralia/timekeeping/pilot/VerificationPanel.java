/*
 * Builds the face enrollment and device cards of the employee profile screen and runs the actions
 * they offer. Consenting records the session scope and enrollment action. launchCamera re-checks
 * both before starting the live or selfie capture, and onActivityResult checks them again before a
 * selfie is read and confirmed for upload. mutate sends changes on one worker thread, then
 * refetches the profile and posts the result back to the main thread. The busy flag blocks
 * overlapping requests, and the closed flag plus scope checks drop results that arrive after
 * closing or an account change.
 */
package tech.evralia.timekeeping.pilot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class VerificationPanel {
  /**
   * The request codes onActivityResult claims: PHOTO for the selfie screen and LIVE_PHOTO for live
   * enrollment.
   */
  static final int PHOTO = 73;
  static final int CAMERA_PERMISSION = 74;
  static final int LIVE_PHOTO = 75;
  /**
   * 2 × 1024 × 1024 = 2,097,152 bytes; a larger or empty capture is refused before upload.
   */
  private static final int MAX_PHOTO_BYTES = 2 * 1024 * 1024;

  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * A single thread, so queued mutations run one after another.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final Activity activity;
  private final SecureStore store;
  private final Runnable redraw;
  private final Runnable camera;
  private final MobileUi ui;
  /**
   * True while a refresh or mutation is in flight. It disables the buttons and makes refresh and
   * mutate return early.
   */
  private boolean busy;
  private boolean closed;
  /**
   * Session scope at the time of consent; empty means no capture is pending. captureAction holds
   * the enrollment action chosen at the same moment.
   */
  private String captureScope = "";
  private String captureAction = "";

  VerificationPanel(Activity activity, SecureStore store, Runnable redraw, Runnable camera) {
    this.activity = activity;
    this.store = store;
    this.redraw = redraw;
    this.camera = camera;
    ui = new MobileUi(activity);
  }

  private JSONObject obj(JSONObject parent, String key) {
    JSONObject object = parent.optJSONObject(key);
    return object == null ? new JSONObject() : object;
  }

  /**
   * Fails once the panel is closed, the activity is finishing, or the session scope no longer
   * equals the one captured, such as after a sign-out or account switch.
   */
  private boolean valid(String scope) {
    return !closed && !activity.isFinishing() && scope.equals(store.session().optString("scope", ""));
  }

  /**
   * Combines the face fields through EnrollmentPolicy. The resulting action string selects the
   * guidance text, the buttons and the camera screen.
   */
  static String action(JSONObject face) {
    boolean live = EnrollmentPolicy.liveCapture(
        face.optString("enrollment_mode"),
        face.optBoolean("automatic_eligible"),
        face.optString("status", "not_enrolled"),
        face.optBoolean("pending_update"),
        face.optString("enrollment_protocol"));
    return EnrollmentPolicy.action(
        face.optString("enrollment_action"),
        face.optString("enrollment_mode"),
        live,
        face.optString("status", "not_enrolled"),
        face.optBoolean("pending_update"));
  }

  static String guidance(JSONObject face) {
    String server = face.optString("enrollment_message", "");
    // A server-supplied message wins unless it is empty or the text "null".
    if (!server.isEmpty() && !"null".equals(server)) return server;
    switch (action(face)) {
      case "automatic":
        return "Follow the live camera prompts. A valid first registration is approved automatically.";
      case "hr_review":
        return "Submit a clear face photo for HR review.";
      case "pending":
        return "Your face photo is awaiting HR review.";
      case "sync":
        return "Your approved face is shared across your assigned apps.";
      case "check_profile":
        return "Ask HR to check your face profile, then sync again.";
      default:
        return "Connect and refresh your registration status before capturing.";
    }
  }

  void launchCamera() {
    // Returns quietly when no capture is pending, the scope changed, or the app lock is not
    // cleared.
    if (captureScope.isEmpty() || !valid(captureScope) || !AppSecurity.ensureUnlocked(activity)) return;
    JSONObject profile = store.session().optJSONObject("profile");
    JSONObject face = profile == null ? new JSONObject() : obj(profile, "face");
    String action = action(face);
    // The profile may have changed since consent. If the action differs or an update is now
    // pending, the pending capture is cancelled and guidance is shown instead.
    if (!action.equals(captureAction) || face.optBoolean("pending_update")) {
      captureScope = "";
      captureAction = "";
      show("Face registration", guidance(face));
      redraw.run();
      return;
    }
    if ("automatic".equals(action)) {
      activity.startActivityForResult(
          new Intent(activity, EnrollmentCaptureActivity.class), LIVE_PHOTO);
    } else if ("hr_review".equals(action) || "sync".equals(action)) {
      activity.startActivityForResult(
          new Intent(activity, SelfieActivity.class).putExtra("enrollment", true), PHOTO);
    }
  }

  void render(LinearLayout root, JSONObject profile) {
    JSONObject face = obj(profile, "face");
    JSONObject device = obj(profile, "device");
    String status = face.optString("status", "not_enrolled");
    String action = action(face);
    boolean liveEnrollment = "automatic".equals(action);

    LinearLayout faceCard = ui.card(root);
    ui.title(faceCard, "Face photo", 22);
    ui.para(faceCard, "Your approved photo is the reference for face checks, online and offline.");
    // An approved status with approval_method "automatic" gives "Automatically approved", and any
    // other approval gives "Approved by HR". Other statuses are title-cased.
    String statusLabel = "approved".equals(status)
        ? ("automatic".equals(face.optString("approval_method"))
            ? "Automatically approved" : "Approved by HR")
        : EmployeePanels.titleCase(status);
    ui.title(faceCard, "Your face sample", 18);
    boolean approved = "approved".equals(status);
    faceCard.addView(ui.chip(statusLabel, approved));
    ui.para(faceCard, guidance(face));
    // Both a JSON null and an empty string skip the row.
    if (!face.isNull("submitted_at")
        && !face.optString("submitted_at", "").isEmpty()) {
      ui.detail(faceCard, "Submitted", face.optString("submitted_at"));
    }
    if (!face.isNull("note") && !face.optString("note", "").isEmpty()) {
      ui.detail(faceCard, "Enrollment note", face.optString("note"));
    }

    JSONObject cache = obj(face, "cache");
    String reference = cache.optString("reference_image", "");
    // Only data URLs are shown. The Base64 text after the first comma is decoded, and a decoding
    // error is caught below.
    if (reference.startsWith("data:image/")) {
      try {
        byte[] image = Base64.decode(reference.substring(reference.indexOf(',') + 1), Base64.DEFAULT);
        ImageView preview = new ImageView(activity);
        preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        preview.setImageBitmap(BitmapFactory.decodeByteArray(image, 0, image.length));
        faceCard.addView(preview, new LinearLayout.LayoutParams(-1, ui.dp(170)));
      } catch (Exception ignored) {
        // A corrupt optional preview is skipped.
      }
    }
    ui.para(faceCard, LocalFaceVerifier.ready(cache)
        ? "Offline face reference ready"
        : "Sync after approval to save your face reference on this phone.");
    if (face.optBoolean("pending_update")) {
      ui.para(faceCard, "New photo awaiting HR approval. Your previous approved photo is still active.");
    }
    // The capture button appears only for automatic, hr_review and sync actions, and never while
    // an update is pending.
    if ((liveEnrollment || "hr_review".equals(action) || "sync".equals(action))
        && !face.optBoolean("pending_update")) {
      ui.button(faceCard, "sync".equals(action) ? "Request a replacement photo" :
              (liveEnrollment ? "Start live face enrollment" : "Submit photo for HR review"),
              !"sync".equals(action), () -> new AlertDialog.Builder(activity)
          .setTitle("Face photo consent")
          .setMessage("I agree to use this camera selfie and its face template for attendance verification. "
              + (liveEnrollment
                  ? "A short live camera sequence will also be sent to the company server to check this first enrollment. The result may be automatic approval or HR review."
                  : "HR will review this photo. My existing approved photo stays active until its replacement is approved.")
              + " This does not record attendance.")
          .setPositiveButton("I agree · Open camera", (d, w) -> {
            // This scope and action are what launchCamera and onActivityResult later compare
            // against the current profile.
            captureScope = store.session().optString("scope", "");
            captureAction = action;
            camera.run();
          })
          .setNegativeButton("Cancel", null).show()).setEnabled(!busy);
    }
    // Removal is offered only for approved or pending samples.
    if ("approved".equals(status) || "pending".equals(status)) {
      ui.button(faceCard, "Remove enrollment", false, () -> new AlertDialog.Builder(activity)
          .setTitle("Remove your enrollment?")
          .setMessage("Your current face sample and template will be removed. You must enroll again and obtain HR approval before strict attendance can continue.")
          .setPositiveButton("Remove enrollment",
              (d, w) -> {
                try {
                  // Sends the revision from the face object captured when this card was rendered.
                  mutate("/mobile/v1/enrollment/remove",
                      new JSONObject().put("revision", face.optString("revision")),
                      "Enrollment removed");
                } catch (Exception e) {
                  show("Could not remove", e.getMessage());
                }
              })
          .setNegativeButton("Cancel", null).show()).setEnabled(!busy);
    }

    LinearLayout deviceCard = ui.card(root);
    ui.title(deviceCard, "This phone", 20);
    ui.detail(deviceCard, "Device name", device.optString("label"));
    deviceCard.addView(ui.chip(EmployeePanels.titleCase(device.optString("status", "pending")),
        "approved".equals(device.optString("status"))));
    if (!device.isNull("note") && !device.optString("note", "").isEmpty()) {
      ui.detail(deviceCard, "HR note", device.optString("note"));
    }
    ui.para(deviceCard, "This phone registered when you signed in. Face enrollment follows your company's approval policy. Contact your administrator if access to this phone is blocked.");
    ui.button(deviceCard, "Rename this phone", false, () -> {
      LinearLayout form = ui.col();
      form.setPadding(ui.dp(20), ui.dp(8), ui.dp(20), 0);
      EditText label = ui.field(form, "Device name", device.optString("label"), false);
      AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Device name")
          .setView(form).setPositiveButton("Save", null).setNegativeButton("Cancel", null).create();
      // Replacing the positive button's listener after showing keeps the dialog open when the
      // input is rejected.
      dialog.setOnShowListener(x -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
        String value = label.getText().toString().trim();
        // The trimmed name must be 1 to 120 characters.
        if (value.isEmpty() || value.length() > 120) { label.setError("Enter 1–120 characters."); return; }
        try {
          dialog.dismiss();
          mutate("/mobile/v1/device", new JSONObject().put("label", value), "Device name saved");
        } catch (Exception e) {
          show("Not saved", e.getMessage());
        }
      }));
      dialog.show();
    }).setEnabled(!busy);
    ui.button(deviceCard, busy ? "Updating…" : "Refresh approval status", false, this::refresh)
        .setEnabled(!busy);
  }

  private void refresh() {
    if (busy) return;
    busy = true;
    redraw.run();
    // Scope is read before syncing, so a callback from a different session only clears busy.
    String scope = store.session().optString("scope", "");
    SyncEngine.run(activity, false, (ok, message) -> {
      // busy is cleared before the validity check, so a stale callback cannot leave the panel
      // stuck.
      busy = false;
      if (!valid(scope)) return;
      redraw.run();
      if (!ok) show("Could not refresh", message);
    });
  }

  boolean onActivityResult(int request, int result, Intent data) {
    // Other request codes return false so the caller can route them elsewhere.
    if (request != LIVE_PHOTO && request != PHOTO) return false;
    if (request == LIVE_PHOTO) {
      String scope = captureScope;
      // Cleared before the validity check so one consent cannot serve two captures. A live result
      // only shows any enrollment_message it carries.
      captureScope = "";
      if (scope.isEmpty() || !valid(scope)) return true;
      redraw.run();
      String message = data == null ? null : data.getStringExtra("enrollment_message");
      if (message != null && !message.isEmpty()) {
        show(result == Activity.RESULT_OK ? "Face enrollment" : "Enrollment not confirmed",
            message);
      }
      return true;
    }
    // For a cancelled or stale capture, the captured file is deleted and nothing is sent.
    if (result != Activity.RESULT_OK || captureScope.isEmpty() || !valid(captureScope)) {
      CaptureProvider.file(activity).delete();
      captureScope = "";
      return true;
    }
    try {
      JSONObject profile = store.session().optJSONObject("profile");
      JSONObject face = profile == null ? new JSONObject() : obj(profile, "face");
      // Same re-check as in launchCamera, since the profile may change while the camera is open.
      if (!action(face).equals(captureAction) || face.optBoolean("pending_update")) {
        CaptureProvider.file(activity).delete();
        captureScope = "";
        show("Face registration", guidance(face));
        redraw.run();
        return true;
      }
      String scope = captureScope;
      captureScope = "";
      byte[] bytes = Files.readAllBytes(CaptureProvider.file(activity).toPath());
      // The file is deleted right after reading, so the image stays only in memory for the confirm
      // dialog.
      CaptureProvider.file(activity).delete();
      // Example: a 3,000,000 byte file exceeds 2,097,152 and throws; the catch below shows the
      // message.
      if (bytes.length == 0 || bytes.length > MAX_PHOTO_BYTES) {
        throw new IllegalArgumentException("Use an enrollment image up to 2 MB.");
      }
      LinearLayout sheet = ui.col();
      sheet.setPadding(ui.dp(20), ui.dp(8), ui.dp(20), ui.dp(8));
      ImageView preview = new ImageView(activity);
      preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
      preview.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
      sheet.addView(preview, new LinearLayout.LayoutParams(-1, ui.dp(230)));
      ui.para(sheet, "Submit this face sample for HR approval. This does not record attendance.");
      new AlertDialog.Builder(activity).setTitle("Confirm face enrollment").setView(sheet)
          .setPositiveButton("Submit to HR", (dialog, which) -> {
            // Checked again on confirm because the dialog can stay open across an account change.
            if (!valid(scope)) return;
            try {
              mutate("/mobile/v1/enrollment",
                  new JSONObject()
                      .put("consent", true)
                      .put("selfie", "data:image/jpeg;base64,"
                          + Base64.encodeToString(bytes, Base64.NO_WRAP)),
                  "Enrollment submitted");
            } catch (Exception e) {
              show("Enrollment not submitted", e.getMessage());
            }
          })
          .setNegativeButton("Cancel", null).show();
    } catch (Exception e) {
      show("Could not prepare enrollment", e.getMessage());
    }
    return true;
  }

  private void mutate(String endpoint, JSONObject payload, String success) {
    // A busy or locked panel drops the request without sending it.
    if (busy) return;
    if (!AppSecurity.ensureUnlocked(activity)) return;
    busy = true;
    redraw.run();
    // The session is read on the main thread. The worker uses this snapshot and passes it to
    // requireSession before any request.
    JSONObject session = store.session();
    String scope = session.optString("scope", "");
    worker.execute(() -> {
      String message;
      boolean done = false;
      try {
        store.requireSession(session);
        // The lock is checked again on the worker, since the app may lock between the tap and this
        // step.
        if (AppSecurity.locked(activity)) throw new IllegalStateException("Unlock the app and retry this action. Your enrollment was not submitted.");
        JSONObject response = ApiClient.request(session, endpoint, payload);
        // Success is fixed once the first request returns. A failed bootstrap only appends advice
        // to the message.
        done = true;
        message = response.optString("message", "Saved. Refresh to see your latest status.");
        try {
          JSONObject profile = ApiClient.request(session, "/mobile/v1/bootstrap", null);
          // The refreshed profile is stored only if the scope is unchanged.
          if (valid(scope)) store.updateProfile(profile.getJSONObject("profile"));
        } catch (Exception ignored) {
          // The enrollment/profile update already succeeded. Manual refresh remains available.
          message += " Refresh approval status when the company server is available.";
        }
      } catch (Exception e) {
        // ApiClient.Failure and IllegalStateException messages are shown as they are; any other
        // exception becomes the generic connection text.
        message = e instanceof ApiClient.Failure || e instanceof IllegalStateException
            ? e.getMessage()
            : "The company server could not be reached. Check your internet connection and refresh your approval status before retrying.";
      } finally {
        // The Base64 selfie is removed from the payload after every attempt, whether it succeeded
        // or failed.
        payload.remove("selfie");
      }
      boolean finalDone = done;
      String finalMessage = message;
      main.post(() -> {
        // busy is cleared even for a stale result; only the redraw and the dialog depend on scope.
        busy = false;
        if (!valid(scope)) return;
        redraw.run();
        show(finalDone ? success : "Update not confirmed", finalMessage);
      });
    });
  }

  private void show(String title, String message) {
    // No dialog is shown after close or while the activity is finishing.
    if (!closed && !activity.isFinishing()) {
      new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
          .setPositiveButton("OK", null).show();
    }
  }

  void close() {
    closed = true;
    // shutdownNow interrupts a running request. Results posted afterwards see closed and stop
    // after clearing busy.
    worker.shutdownNow();
  }
}
