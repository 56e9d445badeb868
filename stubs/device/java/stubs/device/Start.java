/*
 * Plays the Android system for the start command and the app's tests: every activity of the app
 * lives on one Deque of Screen records, which open, close, comeBack and the lifecycle helpers keep
 * in step with each ActivityController. Each command ends with step(), which idles the main looper
 * up to wall-clock time and then acts on what the app asked for: started activities, finished
 * ones, due jobs and alarms, and new toasts. Unlike a phone, only one task and one stack exist.
 */
package stubs.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.biometrics.BiometricPrompt;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import stubs.server.CompanyServer;

/**
 * Stands in for the phone's screen, touch, keyboard and task switcher for the start command (README
 * "Start"): it starts the company server stand-in, launches the app's launcher Activity on a
 * 360x640 dp phone and reads one command a line from stdin, printing one result line each. Like
 * the phone's system it shows the activities the app starts (results go back to the caller),
 * takes finished ones off the screen, reports intents for other apps, answers permission requests
 * with what the user granted, fires due alarms, runs due scheduled jobs, shows toasts and
 * notifications, and lets time run as on a wall clock.
 */
@RunWith(DeviceRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
  public static void main(String[] args) {
    for (Failure failure : JUnitCore.runClasses(Start.class).getFailures()) System.err.println(failure.getTrace());
    System.exit(0);
  }

  /** An activity on the task stack, its lifecycle state and the request its caller waits on. */
  private static final class Screen {
    final ActivityController<? extends Activity> controller;
    final Activity activity;
    final int request;
    boolean resumed = true, stopped;

    Screen(ActivityController<? extends Activity> controller, int request) {
      this.controller = controller;
      this.activity = controller.get();
      this.request = request;
    }
  }

  private final Application app = RuntimeEnvironment.getApplication();
  private final Deque<Screen> stack = new ArrayDeque<>();
  private final StringBuilder events = new StringBuilder();
  private ShadowActivity.IntentForResult away;
  private Toast toast;
  private long toastUntil;
  private long clock = System.nanoTime();
  private CompanyServer server;
  private Map<JobInfo, Long> jobsDue = new IdentityHashMap<>();
  private JobService running;
  private JobInfo runningJob;

  @Test public void run() throws Exception {
    BlockingQueue<String> input = new LinkedBlockingQueue<>();
    Thread reader = new Thread(() -> {
      try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
        for (String line; (line = in.readLine()) != null; ) input.add(line.trim());
      } catch (Exception ignored) {
        // stdin closed
      }
      input.add("quit");
    });
    reader.setDaemon(true);
    reader.start();
    System.out.println(launch(CompanyServer.start(Path.of("target/server"))));
    for (String line; !(line = next(input)).equals("quit"); ) System.out.println(command(line));
    server.close();
    System.out.println("quit");
  }

  /** Launches the app as its launcher icon does; the app's job tests drive the phone from here too. */
  public String launch(CompanyServer server) {
    this.server = server;
    launch();
    return "started" + events();
  }

  /** Runs one start command line, lets the phone catch up, and tells what happened. */
  public String command(String line) {
    String result;
    try {
      result = command(line, server);
    } catch (Exception e) {
      result = "error: " + e;
    }
    step();
    return result + events();
  }

  private String command(String line, CompanyServer server) throws Exception {
    String[] words = line.split("\\s+", 2);
    String rest = words.length > 1 ? words[1] : "";
    switch (words[0]) {
      case "tap": return tap(rest);
      case "drag": return drag(rest);
      case "type": return type(rest, false);
      case "clear": return type(rest, true);
      case "back": return back();
      case "biometric": return biometric(rest.equals("ok"));
      case "wait":
        long until = System.nanoTime() + (long) (Double.parseDouble(rest) * 1e9);
        while (System.nanoTime() < until) { Thread.sleep(16); step(); }
        return "waited " + rest + " s";
      case "shot": return shot(rest);
      case "texts": return "texts: " + String.join(" | ", texts()).replace('\n', ' ');
      case "camera":
        Phone.photo(Path.of(rest));
        return "camera: " + rest;
      case "server": return "server: " + server.command(rest).replace('\n', ' ');
      case "time":
        Phone.autoTime(rest.equals("auto on"));
        return "automatic date and time " + (rest.equals("auto on") ? "on" : "off");
      case "network":
        Phone.network(rest.equals("on"));
        return "network " + (rest.equals("on") ? "on: validated Wi-Fi" : "off: no network");
      case "location":
        String[] at = rest.split("\\s+");
        Phone.location(Double.parseDouble(at[0]), Double.parseDouble(at[1]));
        return "location: " + rest;
      case "clipboard":
        app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("copied", rest));
        return "clipboard: " + rest;
      case "home":
        if (!stack.isEmpty()) stop(stack.peek());
        return "home: the app is in the background";
      case "pick":
        pause(300);
        if (away == null || !Intent.ACTION_OPEN_DOCUMENT.equals(away.intent.getAction())) return "error: no file picker is showing";
        if (!Files.isRegularFile(Path.of(rest))) return "error: no file " + rest;
        comeBack(Activity.RESULT_OK, new Intent().setData(Documents.pick(Path.of(rest))));
        return "picked " + rest;
      case "resume":
        if (away != null) comeBack(Activity.RESULT_CANCELED, null);
        else if (stack.isEmpty()) launch();
        else resume(stack.peek());
        return "resumed " + (stack.isEmpty() ? "nothing" : stack.peek().activity.getClass().getSimpleName());
      default: return "error: unknown command " + words[0];
    }
  }

  // Waits for the next line while the phone's time runs.
  private String next(BlockingQueue<String> input) throws InterruptedException {
    for (String line; ; step()) if ((line = input.poll(16, TimeUnit.MILLISECONDS)) != null && !line.isEmpty()) return line;
  }

  /** Lets the main looper catch up with real time, then does what the phone's system would. */
  private void step() {
    long ms = (System.nanoTime() - clock) / 1_000_000;
    clock += ms * 1_000_000;
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    ShadowInstrumentation instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
    for (ShadowActivity.IntentForResult started; (started = ReflectionHelpers.callInstanceMethod(instrumentation, "getNextStartedActivityForResult")) != null; ) {
      open(started);
    }
    for (Screen screen : new ArrayList<>(stack)) if (screen.activity.isFinishing()) close(screen);
    runDueJobs();
    AlarmManager alarms = app.getSystemService(AlarmManager.class);
    for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
      long now = alarm.type <= AlarmManager.RTC ? System.currentTimeMillis() : SystemClock.elapsedRealtime();
      if (alarm.triggerAtTime <= now) {
        shadowOf(alarms).fireAlarm(alarm);
        event("alarm fired");
      }
    }
    if (ShadowToast.getLatestToast() != toast) {
      toast = ShadowToast.getLatestToast();
      toastUntil = SystemClock.uptimeMillis() + (toast.getDuration() == Toast.LENGTH_LONG ? 3500 : 2000);
      event("toast: " + ShadowToast.getTextOfLatestToast());
    }
  }

  /**
   * Runs the app's scheduled jobs as the job scheduler does: once the minimum latency has passed
   * and a network is connected, the job leaves the pending list and its service's onStartJob runs;
   * a job that finishes asking to be rescheduled runs again after its initial backoff.
   */
  private void runDueJobs() {
    JobScheduler scheduler = app.getSystemService(JobScheduler.class);
    // The phone's clock: Robolectric's elapsed time can jump ahead of it.
    long now = System.currentTimeMillis();
    if (running != null && shadowOf(running).getIsJobFinished()) {
      if (shadowOf(running).getIsRescheduleNeeded()) {
        scheduler.schedule(runningJob);
        // A rescheduled job waits its initial backoff on every retry, whereas Android's scheduler
        // lengthens the wait with each retry by the job's linear or exponential backoff policy.
        jobsDue.put(runningJob, now + runningJob.getInitialBackoffMillis());
      }
      running = null;
    }
    Map<JobInfo, Long> due = new IdentityHashMap<>();
    for (JobInfo job : scheduler.getAllPendingJobs()) due.put(job, jobsDue.getOrDefault(job, now + job.getMinLatencyMillis()));
    jobsDue = due;
    // Every pending job waits here for an active network, and only one job runs at a time, whereas
    // Android's scheduler waits for a network only when the job asks for one and can run several
    // jobs at once.
    if (running != null || app.getSystemService(ConnectivityManager.class).getActiveNetwork() == null) return;
    for (Map.Entry<JobInfo, Long> job : due.entrySet()) {
      if (job.getValue() > now) continue;
      scheduler.cancel(job.getKey().getId());
      try {
        running = Robolectric.buildService(Class.forName(job.getKey().getService().getClassName()).asSubclass(JobService.class)).create().get();
      } catch (ClassNotFoundException e) {
        throw new IllegalStateException(e);
      }
      runningJob = job.getKey();
      event("job started: " + job.getKey().getService().getShortClassName());
      if (!running.onStartJob(new JobParameters(null, null, runningJob.getId(), runningJob.getExtras(), null, null, 0, false, false, false, null, null, null))) running = null;
      return;
    }
  }

  private void launch() {
    open(new ShadowActivity.IntentForResult(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1, null));
  }

  /** Shows a started activity the way its flags and launch mode ask, or reports another app's. */
  private void open(ShadowActivity.IntentForResult started) {
    Intent intent = started.intent;
    Screen top = stack.peek();
    // No permission dialog is shown: the answer is whatever checkSelfPermission already says,
    // whereas Android shows the user a dialog and reports what they chose.
    if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction()) && top != null) {
      // The permissions the user grants are granted already, so the answer comes at once.
      String[] asked = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
      int[] grants = new int[asked.length];
      for (int i = 0; i < asked.length; i++) grants[i] = top.activity.checkSelfPermission(asked[i]);
      top.activity.onRequestPermissionsResult(started.requestCode, asked, grants);
      return;
    }
    ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
    if (target == null || !target.activityInfo.packageName.equals(app.getPackageName())) {
      // The other app is never run; its intent is only kept in away until back, pick, resume or
      // biometric answers for it, whereas Android would start the activity that resolves the
      // intent.
      away = started;
      if (!stack.isEmpty()) stop(stack.peek());
      event("opened another app: " + intent + (KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL.equals(intent.getAction()) ? " (answer with biometric ok|fail)" : " (back returns)"));
      return;
    }
    Class<? extends Activity> type;
    try {
      type = Class.forName(target.activityInfo.name).asSubclass(Activity.class);
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
    int flags = intent.getFlags();
    // Of the launch modes only singleTop is honoured, and every activity goes on the one stack,
    // whereas Android reuses a singleTask or singleInstance activity already running and can place
    // it in another task.
    boolean singleTop = (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 || target.activityInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
    if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
      while (!stack.isEmpty()) destroy(stack.pop());
    } else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && stack.stream().anyMatch(s -> s.activity.getClass() == type)) {
      while (stack.peek().activity.getClass() != type) destroy(stack.pop());
      if (!singleTop) destroy(stack.pop());
    }
    top = stack.peek();
    if (top != null && top.activity.getClass() == type && singleTop) {
      top.controller.newIntent(intent);
      resume(top);
      event("new intent for " + type.getSimpleName());
      return;
    }
    if (top != null) pause(top);
    // An activity started in a new task sends its caller no result.
    int request = (flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0 ? -1 : started.requestCode;
    stack.push(new Screen(Robolectric.buildActivity(type, intent).setup(), request));
    if (top != null) stop(top);
    event("opened " + type.getSimpleName());
  }

  /** Takes a finished activity off the stack; the one below it gets its result and comes back. */
  private void close(Screen screen) {
    boolean top = screen == stack.peek();
    pause(screen);
    stack.remove(screen);
    Screen caller = stack.peek();
    if (top && caller != null) {
      if (screen.request >= 0) {
        shadowOf(caller.activity).callOnActivityResult(screen.request, shadowOf(screen.activity).getResultCode(), shadowOf(screen.activity).getResultIntent());
      }
      resume(caller);
    }
    destroy(screen);
    event("closed " + screen.activity.getClass().getSimpleName() + (stack.isEmpty() ? " (the app has no screen; resume relaunches it)" : ""));
  }

  // The other app returns to the caller with this result.
  private void comeBack(int result, Intent data) {
    ShadowActivity.IntentForResult left = away;
    away = null;
    Screen top = stack.peek();
    if (top == null) return;
    if (left.requestCode >= 0) shadowOf(top.activity).callOnActivityResult(left.requestCode, result, data);
    resume(top);
  }

  private void pause(Screen s) {
    if (s.resumed) s.controller.pause();
    s.resumed = false;
  }

  private void stop(Screen s) {
    pause(s);
    if (!s.stopped) {
      s.controller.stop();
      s.activity.getWindow().getDecorView().setVisibility(View.INVISIBLE);
    }
    s.stopped = true;
  }

  private void resume(Screen s) {
    if (s.stopped) {
      s.controller.restart();
      s.activity.getWindow().getDecorView().setVisibility(View.VISIBLE);
    }
    if (!s.resumed) s.controller.resume().postResume();
    s.stopped = false;
    s.resumed = true;
  }

  private void destroy(Screen s) {
    stop(s);
    s.controller.destroy();
  }

  // A person's pause before the finger lands: the phone's time runs on meanwhile, so a scroll the
  // app started has settled (a moving list takes the first touch as a stop, not a tap).
  private void pause(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    step();
  }

  private String tap(String text) {
    pause(300);
    List<View> windows = windows();
    View view = windows.isEmpty() ? null : find(windows.get(windows.size() - 1), text);
    return view == null ? tapNotification(text) : touch(view);
  }

  // A finger on the view's centre, scrolled into sight first.
  private String touch(View view) {
    Rect box = new Rect();
    if (!view.getGlobalVisibleRect(box) || box.height() < view.getHeight()) {
      view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
      shadowOf(Looper.getMainLooper()).idle();
      view.getGlobalVisibleRect(box);
    }
    String tapped = "tapped " + describe(view) + (view.isEnabled() ? "" : " (disabled)");
    View root = view.getRootView();
    long now = SystemClock.uptimeMillis();
    root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, box.exactCenterX(), box.exactCenterY(), 0));
    root.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, box.exactCenterX(), box.exactCenterY(), 0));
    shadowOf(Looper.getMainLooper()).idle();
    return tapped;
  }

  // A finger pressed at one point of the top window, moved to another and lifted (pixels, as in a shot).
  private String drag(String points) {
    List<View> windows = windows();
    if (windows.isEmpty()) return "error: nothing on screen";
    View root = windows.get(windows.size() - 1);
    float[] p = new float[4];
    for (int i = 0; i < 4; i++) p[i] = Float.parseFloat(points.split("\\s+")[i]);
    long now = SystemClock.uptimeMillis();
    root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
    for (int i = 1; i <= 10; i++) {
      root.dispatchTouchEvent(MotionEvent.obtain(now, now + 20 * i, MotionEvent.ACTION_MOVE, p[0] + (p[2] - p[0]) * i / 10, p[1] + (p[3] - p[1]) * i / 10, 0));
    }
    root.dispatchTouchEvent(MotionEvent.obtain(now, now + 220, MotionEvent.ACTION_UP, p[2], p[3], 0));
    shadowOf(Looper.getMainLooper()).idle();
    return "dragged from " + p[0] + "," + p[1] + " to " + p[2] + "," + p[3];
  }

  // A notification, or one of its buttons, in the notification shade.
  private String tapNotification(String text) {
    for (StatusBarNotification posted : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
      Notification n = posted.getNotification();
      PendingIntent action = matches(n.extras.getCharSequence(Notification.EXTRA_TITLE), text) ? n.contentIntent : null;
      for (int i = 0; n.actions != null && i < n.actions.length; i++) if (matches(n.actions[i].title, text)) action = n.actions[i].actionIntent;
      if (action == null) continue;
      try {
        action.send();
      } catch (PendingIntent.CanceledException e) {
        return "error: the notification's action was cancelled";
      }
      if (action == n.contentIntent && (n.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
        app.getSystemService(NotificationManager.class).cancel(posted.getTag(), posted.getId());
      }
      return "tapped notification '" + text + "'";
    }
    return "error: nothing to tap matches '" + text + "'";
  }

  /**
   * Types TEXT into the field named HINT (the start of the line), a key at a time as an IME does, or
   * with clear empties it as select-all and delete would.
   */
  private String type(String nameAndText, boolean clear) {
    if (clear) nameAndText += " ";
    pause(300);
    EditText field = null;
    String name = "";
    List<View> windows = windows();
    String label = "";
    for (View v : windows.isEmpty() ? List.<View>of() : all(windows.get(windows.size() - 1))) {
      if (!v.isShown() || !(v instanceof TextView)) continue;
      if (!(v instanceof EditText)) {
        label = ((TextView) v).getText().toString();
        continue;
      }
      for (CharSequence n : new CharSequence[] {((EditText) v).getHint(), v.getContentDescription(), label}) {
        if (n != null && n.length() > name.length() && nameAndText.toLowerCase().startsWith(n.toString().toLowerCase() + " ")) {
          field = (EditText) v;
          name = n.toString();
        }
      }
    }
    if (field == null) return "error: no field (by hint, description or the label before it) starts '" + nameAndText + "'";
    touch(field);
    field.requestFocus();
    if (clear) {
      field.getText().clear();
      shadowOf(Looper.getMainLooper()).idle();
      return "cleared '" + name + "'";
    }
    for (char c : nameAndText.substring(name.length() + 1).toCharArray()) {
      View focused = field.getRootView().findFocus();
      EditText into = focused instanceof EditText ? (EditText) focused : field;
      into.onCreateInputConnection(new EditorInfo()).commitText(String.valueOf(c), 1);
      shadowOf(Looper.getMainLooper()).idle();
    }
    return "typed into '" + name + "'";
  }

  private String back() {
    if (Phone.cancelBiometric()) return "back: biometric prompt cancelled";
    if (away != null) {
      comeBack(Activity.RESULT_CANCELED, null);
      return "back: returned to the app";
    }
    List<View> windows = windows();
    if (windows.isEmpty()) return "error: no screen";
    View root = windows.get(windows.size() - 1);
    root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    return "back";
  }

  private String biometric(boolean ok) {
    if (Phone.biometric(ok)) return "biometric " + (ok ? "recognised" : "not recognised");
    // The device-credential check is answered by the biometric command, with no PIN, pattern or
    // password entered, whereas Android shows the lock screen and asks for the credential.
    if (away != null && KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL.equals(away.intent.getAction())) {
      comeBack(ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
      return "screen lock " + (ok ? "confirmed" : "not confirmed");
    }
    return "error: no biometric prompt or screen-lock check is showing";
  }

  /** The top activity's windows, bottom first: the activity, then its dialogs and pop-ups. */
  private List<View> windows() {
    List<View> windows = new ArrayList<>();
    Screen top = stack.peek();
    if (top == null || away != null || top.stopped) return windows;
    // A pop-up belongs to the window it was opened from, which may be one of the activity's dialogs.
    List<Object> tokens = new ArrayList<>(List.of(top.activity.getWindow().getAttributes().token, top.activity.getWindow().getDecorView().getWindowToken()));
    for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
      Object owner = ((WindowManager.LayoutParams) root.getLayoutParams()).token;
      if (root.getVisibility() == View.VISIBLE && tokens.contains(owner)) {
        windows.add(root);
        tokens.add(root.getWindowToken());
      }
    }
    return windows;
  }

  /** The visible texts, as the `texts` command lists them. */
  public List<String> texts() {
    List<String> texts = new ArrayList<>();
    List<View> windows = windows();
    for (int w = 0; w < windows.size(); w++) {
      if (w > 0) texts.add("[window]");
      for (View v : all(windows.get(w))) {
        if (!v.isShown()) continue;
        CharSequence text = v instanceof TextView ? ((TextView) v).getText() : null;
        if (v instanceof EditText) {
          boolean secret = ((EditText) v).getTransformationMethod() instanceof PasswordTransformationMethod;
          texts.add("[" + (((EditText) v).getHint() == null ? "" : ((EditText) v).getHint()) + ": " + (secret ? "*".repeat(text.length()) : text) + "]");
        }
        else if (text != null && text.length() > 0) texts.add(text + (v.isEnabled() ? "" : " (disabled)"));
        else if (v.getContentDescription() != null) texts.add("(" + v.getContentDescription() + ")");
      }
    }
    for (String overlay : overlays()) texts.add(overlay);
    for (StatusBarNotification posted : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
      Notification n = posted.getNotification();
      StringBuilder line = new StringBuilder("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
      for (int i = 0; n.actions != null && i < n.actions.length; i++) line.append(" [").append(n.actions[i].title).append(']');
      texts.add(line.toString());
    }
    if (stack.isEmpty() || stack.peek().stopped) texts.add(away != null ? "another app: " + away.intent : "home screen");
    return texts;
  }

  // What the system draws over the app: a toast, a biometric prompt.
  private List<String> overlays() {
    List<String> overlays = new ArrayList<>();
    if (toast != null && SystemClock.uptimeMillis() < toastUntil) overlays.add("toast: " + ShadowToast.getTextOfLatestToast());
    BiometricPrompt prompt = ShadowBiometricPrompt.getCurrentPrompt();
    if (prompt != null) overlays.add("biometric prompt: " + prompt.getTitle() + " / " + prompt.getSubtitle());
    return overlays;
  }

  private String shot(String file) throws Exception {
    DisplayMetrics screen = app.getResources().getDisplayMetrics();
    Bitmap shot = Bitmap.createBitmap(screen.widthPixels, screen.heightPixels, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(shot);
    canvas.drawColor(Color.BLACK);
    List<View> windows = windows();
    for (int w = 0; w < windows.size(); w++) {
      View root = windows.get(w);
      WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
      if (w > 0 && (params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) canvas.drawColor(Color.argb((int) (params.dimAmount * 255), 0, 0, 0));
      Rect frame = new Rect();
      Gravity.apply(params.gravity, root.getWidth(), root.getHeight(), new Rect(0, 0, shot.getWidth(), shot.getHeight()), params.x, params.y, frame);
      canvas.save();
      canvas.translate(frame.left, frame.top);
      root.draw(canvas);
      canvas.restore();
    }
    float dp = screen.density, y = screen.heightPixels - 64 * dp;
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setTextSize(14 * dp);
    for (String overlay : overlays()) {
      float width = paint.measureText(overlay), x = (screen.widthPixels - width) / 2;
      paint.setColor(0xE0303030);
      canvas.drawRoundRect(new RectF(x - 16 * dp, y - 24 * dp, x + width + 16 * dp, y + 12 * dp), 18 * dp, 18 * dp, paint);
      paint.setColor(Color.WHITE);
      canvas.drawText(overlay, x, y, paint);
      y -= 48 * dp;
    }
    // Posted notifications drop down from the top as heads-up cards: title, text, then actions.
    float top = 8 * dp;
    for (StatusBarNotification posted : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
      Notification n = posted.getNotification();
      String[] lines = {String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)), String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)), ""};
      for (int i = 0; n.actions != null && i < n.actions.length; i++) lines[2] += n.actions[i].title + "     ";
      paint.setColor(Color.WHITE);
      canvas.drawRoundRect(new RectF(8 * dp, top, screen.widthPixels - 8 * dp, top + 84 * dp), 16 * dp, 16 * dp, paint);
      for (int i = 0; i < 3; i++) {
        paint.setColor(i == 2 ? 0xFF00696B : i == 0 ? Color.BLACK : Color.DKGRAY);
        canvas.drawText(android.text.TextUtils.ellipsize(lines[i], new android.text.TextPaint(paint), screen.widthPixels - 48 * dp, android.text.TextUtils.TruncateAt.END).toString(), 24 * dp, top + (24 + 24 * i) * dp, paint);
      }
      top += 92 * dp;
    }
    try (OutputStream out = new FileOutputStream(file)) {
      shot.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return "shot " + file + " " + shot.getWidth() + "x" + shot.getHeight();
  }

  // The first view whose label is the text, else starts with it, else contains it.
  private static View find(View root, String text) {
    View found = null;
    int best = 0;
    String wanted = text.trim().toLowerCase();
    for (View v : all(root)) {
      CharSequence label = v instanceof TextView ? ((TextView) v).getText() : null;
      if (label == null || label.length() == 0) label = v.getContentDescription();
      if (!v.isShown() || label == null) continue;
      String l = label.toString().trim().toLowerCase();
      int score = l.equals(wanted) ? 3 : l.startsWith(wanted) ? 2 : l.contains(wanted) ? 1 : 0;
      // Of two labels alike, the finger goes to the one that answers a tap (a button, not its heading).
      if (score > best || score == best && score > 0 && v.isClickable() && !found.isClickable()) {
        found = v;
        best = score;
      }
    }
    return found;
  }

  private static boolean matches(CharSequence label, String text) {
    return label != null && label.toString().trim().equalsIgnoreCase(text.trim());
  }

  // The view and everything in it, in reading order.
  private static List<View> all(View view) {
    List<View> views = new ArrayList<>(List.of(view));
    if (view instanceof ViewGroup) {
      for (int c = 0; c < ((ViewGroup) view).getChildCount(); c++) views.addAll(all(((ViewGroup) view).getChildAt(c)));
    }
    return views;
  }

  private static String describe(View view) {
    CharSequence label = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
    return "'" + label + "' (" + view.getClass().getSimpleName() + ")";
  }

  private void event(String text) {
    events.append(events.length() == 0 ? "" : "; ").append(text);
  }

  private String events() {
    String text = events.length() == 0 ? "" : " | events: " + events;
    events.setLength(0);
    return text;
  }
}
