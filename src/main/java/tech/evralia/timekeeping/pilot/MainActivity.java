/*
 * Signs an employee in, or takes them through email-code account setup or password reset, then
 * hands off to the native screens. Sign-in runs showLogin, login, resolveCompany, performLogin,
 * and finally openNative once the session is saved. Setup and reset move through flowStep 1
 * (identity and, for activation, the privacy notice), 2 (code entry) and 3 (new credentials), each
 * calling the server through callCode. Network work runs on one background executor and every
 * result is posted back to the main handler. The shared busy flag blocks a second action while one
 * is in flight, and closed makes posted results do nothing after destroy.
 */
package tech.evralia.timekeeping.pilot;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class MainActivity extends ProtectedActivity {
    private MobileUi ui; private AccessUi access; private SecureStore store;
    /**
     * Started in onResume only when the app is unlocked, and stopped in onPause.
     */
    private final AutomaticTime phoneTime = new AutomaticTime(this);
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so lookups and requests run one at a time in submission order; every
     * callback on it posts its result to main before touching views or fields.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private LinearLayout body, progress; private EditText companyInput, usernameInput, passwordInput, emailInput, newUsername, newPassword, confirmPassword; private CodeInput codeInput; private TextView message, expiryText, resendText; private Button actionButton;
    /**
     * approvedConnection holds the "scope|origin|company" key the user last confirmed, so the
     * change dialog is not shown again for the same connection; idleButtonText is the label
     * setBusy restores when busy clears.
     */
    private String server = "", username = "", companyCode = "", codeEmail = "", codePurpose = "activate", setupToken = "", verifiedUsername = "", privacyVersion = "", privacyCompany = "", privacyEmail = "", approvedConnection = "", idleButtonText = "";
    /**
     * The three deadlines are SystemClock.elapsedRealtime milliseconds, so wall-clock changes do
     * not move them; codeDeadline 0 means the expiry is unknown. flowStep is 0 for sign-in, 1
     * identity, 2 code entry, 3 credentials.
     */
    private long codeDeadline, resendDeadline, setupDeadline; private boolean settings, busy, settingPrivacy, recovery, closed, awaitingQuickUnlock; private int flowStep; private CheckBox privacyCheck;
    /**
     * Reschedules itself every second only while the code page (step 2) is showing; entry()
     * removes it whenever another page is built.
     */
    private final Runnable countdown = new Runnable() { public void run() { if (closed || flowStep != 2) return; updateCountdown(); main.postDelayed(this, 1000); } };
    /**
     * The UI helpers and the store are created before any branch below reads them; a failing store
     * lands in the catch, which shows a non-cancelable dialog whose only button finishes the
     * activity.
     */
    @Override public void onCreate(Bundle saved) { super.onCreate(saved); setTheme(R.style.AppTheme); ui = new MobileUi(this); access = new AccessUi(this); store = SecureStore.get(this);
        getWindow().setStatusBarColor(MobileUi.NAVY); getWindow().setNavigationBarColor(Color.WHITE); getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        // An existing session skips this screen unless the intent asks for "sign_in" or
        // "force_web"; the return stops the login page from being built behind the native screen.
        try { if (store.session().length() > 0 && !getIntent().getBooleanExtra("sign_in", false) && !getIntent().getBooleanExtra("force_web", false)) { openNative(); return; }
            // With no saved server, a built-in default origin is used until resolveCompany
            // replaces it.
            JSONObject savedSession = store.savedSession(); server = savedSession.optString("server", "https://web.company.example:443");
            JSONObject profile = savedSession.optJSONObject("profile"); JSONObject company = profile == null ? null : profile.optJSONObject("company"); companyCode = company == null ? "" : company.optString("code", "");
            // After recreation the company code typed before overrides the one from the stored
            // profile; username comes only from saved state.
            if (saved != null) { companyCode = saved.getString("company_code", companyCode); username = saved.getString("username", ""); } showLogin();
        } catch (Exception e) { new AlertDialog.Builder(this).setTitle("Protected storage needs attention").setMessage("Do not clear app data. " + e.getMessage()).setPositiveButton("Close", (d,w) -> finish()).setCancelable(false).show(); } }
    /**
     * Skipped while a quick-unlock result is pending, so ensureUnlocked does not run against the
     * unlock activity this screen launched.
     */
    @Override protected void onResume() { super.onResume(); if (!isFinishing() && !awaitingQuickUnlock && AppSecurity.ensureUnlocked(this)) phoneTime.start(phoneTime::show, null); }
    @Override protected void onPause() { phoneTime.stop(); super.onPause(); }
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 9450 matches the request code quickUnlock uses. The pending flag clears for any result,
        // but the native screens open only on RESULT_OK with a session still stored and the app no
        // longer locked.
        if (requestCode == 9450) { awaitingQuickUnlock = false; if (resultCode == RESULT_OK && store.session().length() > 0 && !AppSecurity.locked(this)) openNative(); }
    }

    /**
     * The title argument is not used; the password is wiped before the page content is replaced.
     */
    private void page(String title) { if (passwordInput != null) passwordInput.setText(""); body = access.page().content; }
    /**
     * Nulls progress, the action button and the countdown views so setBusy and updateCountdown
     * never touch views from the previous page; the new page must create its own.
     */
    private void entry(String title, int step, Runnable back) { main.removeCallbacks(countdown); clearFields(); flowStep = step; body = access.entryPage(title, step, back).content; progress = null; actionButton = null; expiryText = null; resendText = null; }
    /**
     * Text is cleared before the references are dropped, and later code treats null fields as "not
     * on this page".
     */
    private void clearFields() { for (EditText field : new EditText[]{passwordInput, newPassword, confirmPassword}) if (field != null) field.setText(""); if (codeInput != null) codeInput.setText(""); passwordInput = newPassword = confirmPassword = null; codeInput = null; }
    /**
     * Empties the verification result; setupToken empty makes completeCode send the user back to
     * request a new code.
     */
    private void clearTicket() { setupToken = ""; setupDeadline = 0; verifiedUsername = ""; }

    /**
     * Sign-in page (step 0): leaves recovery and settings mode and discards any verification
     * result from an unfinished setup.
     */
    private void showLogin() { settings = false; recovery = false; clearTicket(); entry("Welcome back", 0, null); LinearLayout card = ui.card(body);
        ui.title(card, "Employee sign in", 21);
        companyInput = access.field(card, "Company code", companyCode, "Company", false); companyInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS); companyInput.setHint("COMPANY1"); companyInput.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        usernameInput = access.field(card, "Username", username, "User", false); usernameInput.setHint("Enter username"); usernameInput.setAutofillHints(View.AUTOFILL_HINT_USERNAME);
        // setSaveEnabled(false) keeps the password out of saved view state; the keyboard Done
        // action submits exactly as the Sign in button does.
        passwordInput = access.field(card, "Password", "", "Lock", true); passwordInput.setSaveEnabled(false); passwordInput.setAutofillHints(View.AUTOFILL_HINT_PASSWORD); passwordInput.setImeOptions(EditorInfo.IME_ACTION_DONE); passwordInput.setOnEditorActionListener((v, action, event) -> { if (action == EditorInfo.IME_ACTION_DONE) { login(companyInput, usernameInput, passwordInput); return true; } return false; });
        // In stacked layout the hint and the link each take the full width; otherwise the hint
        // takes the remaining width beside the link. Tapping the link copies the typed company
        // code and username into fields before leaving, so they are back when the user returns.
        LinearLayout links = access.stacked() ? ui.col() : ui.row(); String phoneSecurity = AppSecurity.secureDevice(this) ? "Stay signed in with your phone PIN or biometric." : "Set a phone screen lock to stay signed in."; links.addView(ui.text(phoneSecurity, 12, MobileUi.MUTED), access.stacked() ? new LinearLayout.LayoutParams(-1, -2) : new LinearLayout.LayoutParams(0, -2, 1)); TextView forgot = access.link("Forgot password?", MobileUi.ORANGE, () -> { if (busy) return; readAccount(); showIdentity("reset"); }); forgot.setGravity(access.stacked() ? Gravity.START | Gravity.CENTER_VERTICAL : Gravity.END | Gravity.CENTER_VERTICAL); links.addView(forgot, new LinearLayout.LayoutParams(access.stacked() ? -1 : -2, -2)); access.add(card, links, -1, -2, 0, 0);
        message = access.message(card); access.button(card, "Sign in  →", null, true, () -> login(companyInput, usernameInput, passwordInput));
        LinearLayout setup = ui.row(); setup.setGravity(Gravity.CENTER); setup.addView(ui.text("New employee?", 12, MobileUi.MUTED)); setup.addView(access.link("Set up account", MobileUi.ORANGE, () -> { if (busy) return; readAccount(); showIdentity("activate"); })); access.add(card, setup, -1, -2, 0, 0);
        // Offered only when a session is stored and the phone has a screen lock.
        if (store.session().length() > 0 && AppSecurity.secureDevice(this)) { LinearLayout quick = ui.card(body); ui.title(quick, "Quick unlock", 13); LinearLayout actions = ui.row(); TextView pin = access.link("Phone PIN", "Lock", MobileUi.NAVY, () -> quickUnlock("pin")); TextView biometric = access.link("Biometric", "Fingerprint", MobileUi.NAVY, () -> quickUnlock("biometric")); actions.addView(pin, new LinearLayout.LayoutParams(0, -2, 1)); actions.addView(biometric, new LinearLayout.LayoutParams(0, -2, 1)); quick.addView(actions); access.centered(quick, "For your saved account", 11, MobileUi.MUTED, 0); }
        access.centered(body, "Your company connects automatically using its company code.", 12, MobileUi.MUTED, 6); AppRelease.add(this, body); }
    /**
     * Locks the app state first so the unlock activity has something to unlock, and sets
     * awaitingQuickUnlock so onResume does not start its own unlock check meanwhile.
     */
    private void quickUnlock(String method) { if (busy || store.session().length() == 0) return; awaitingQuickUnlock = true; AppSecurity.state.lock(); startActivityForResult(new Intent(this, AppUnlockActivity.class).putExtra("preferred", method), 9450); }
    private void readAccount() { companyCode = companyInput.getText().toString().trim(); username = usernameInput.getText().toString().trim(); }
    /**
     * Errors are shown in the error colour and notices in navy; passing "" is used elsewhere to
     * clear the message.
     */
    private void error(String value) { if (message != null) message.setTextColor(MobileUi.ERROR); AccessUi.message(message, value); }
    private void notice(String value) { if (message != null) message.setTextColor(MobileUi.NAVY); AccessUi.message(message, value); }
    /**
     * Replaces the whole page with a waiting view, so no input remains to edit during sign-in.
     */
    private void showSigningIn() { settings = false; recovery = false; page(""); access.waiting(body); }
    /**
     * Receives the origin resolveCompany approved, which is also stored in server before the call.
     */
    private interface RoutedAction { void run(String connectedServer); }
    /**
     * The lookup runs on the worker; directory, state and argument failures keep their own
     * message, and any other exception becomes a generic offline message.
     */
    private void resolveCompany(String code, RoutedAction next, Runnable cancelled) { worker.execute(() -> { CompanyDirectory.Route route = null; String problem = ""; try { route = CompanyDirectory.resolve(code); } catch (Exception e) { problem = e instanceof ApiClient.Failure || e instanceof IllegalStateException || e instanceof IllegalArgumentException ? e.getMessage() : "Your company connection is unavailable. Try again when connected."; }
        // Back on the main thread, a null route runs cancelled and shows the problem. Otherwise
        // the saved session's company code and server, plus the pending record count, go to
        // ConnectionPolicy. The approval key joins the saved scope, the decided origin and the
        // company name. proceed passes decision.origin, not the directory's origin, to next.
        CompanyDirectory.Route resolved = route; String resolveProblem = problem; main.post(() -> { if (closed || isFinishing()) return; if (resolved == null) { cancelled.run(); error(resolveProblem); return; } JSONObject savedSession = store.savedSession(); JSONObject profile = savedSession.optJSONObject("profile"); JSONObject existing = profile == null ? null : profile.optJSONObject("company"); String oldCode = existing == null ? "" : existing.optString("code", ""); String oldServer = savedSession.optString("server", ""); ConnectionPolicy.Decision decision; try { decision = ConnectionPolicy.decide(oldServer, oldCode, resolved.company, resolved.origin, store.countPending(null)); } catch (Exception e) { cancelled.run(); error(e.getMessage()); return; } String approval = savedSession.optString("scope", "") + "|" + decision.origin + "|" + resolved.company; Runnable proceed = () -> { approvedConnection = approval; server = decision.origin; next.run(decision.origin); };
            // A changed company server is only used once the user has approved it for this scope
            if (decision.confirmation && !approval.equals(approvedConnection)) new AlertDialog.Builder(this).setTitle("Connect to " + resolved.company + "?").setMessage("Your company connection has changed. Continue to sign in on the approved company server. Existing records on this phone keep their original account and server.").setPositiveButton("Continue", (d, w) -> proceed.run()).setNegativeButton("Cancel", (d, w) -> cancelled.run()).setOnCancelListener(d -> cancelled.run()).show(); else proceed.run(); }); }); }

    /**
     * The username is trimmed but the password is used exactly as typed; both must be non-empty
     * before anything else runs.
     */
    private void login(EditText companyField, EditText usernameField, EditText passwordField) { if (busy) return; username = usernameField.getText().toString().trim(); String password = passwordField.getText().toString(); if (username.isEmpty() || password.isEmpty()) { error("Enter your employee username and password."); return; }
        // The normalized code is written back to the field. stay is read before the call so it
        // reflects the phone at submit time. The password field is cleared and the keyboard hidden
        // before the waiting page appears. Cancelling the lookup strips the password from the
        // payload and rebuilds the login page.
        try { companyCode = TenantIdentity.normalizeCode(companyField.getText().toString()); companyField.setText(companyCode); boolean stay = AppSecurity.secureDevice(this); JSONObject req = loginPayload(companyCode, username, password); busy = true; ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(passwordField.getWindowToken(), 0); passwordField.setText(""); showSigningIn(); resolveCompany(companyCode, origin -> performLogin(origin, req, stay, false), () -> { req.remove("password"); busy = false; showLogin(); }); } catch (Exception e) { busy = false; showLogin(); error(e.getMessage()); } }
    /**
     * Carries the password; performLogin removes it in its finally block whether the request
     * succeeds or fails.
     */
    private JSONObject loginPayload(String code, String user, String password) throws Exception { return new JSONObject().put("app_version_code", AppVersion.code(this)).put("protected_personal_phone", AppSecurity.secureDevice(this)).put("company_code", code).put("username", user).put("password", password).put("installation_id", store.installationId()).put("device_label", Build.MANUFACTURER + " " + Build.MODEL); }
    /**
     * previous_token is sent only when this origin matches the saved server and a saved token
     * exists; a WebView cookie for the origin is attached to the route when present. On the main
     * thread the returned company code must normalize to the one the user entered, or nothing is
     * saved. After saving, pending sync is revoked, alarms are told the session changed, and the
     * sync job is scheduled.
     */
    private void performLogin(String origin, JSONObject req, boolean stay, boolean created) { worker.execute(() -> { JSONObject result = null; String problem = ""; try { JSONObject route = new JSONObject().put("server", origin); JSONObject current = store.savedSession(); String legacy = CookieManager.getInstance().getCookie(origin); if (legacy != null) route.put("legacy_cookie", legacy); if (origin.equals(current.optString("server")) && !current.optString("token", "").isEmpty()) req.put("previous_token", current.getString("token")); result = ApiClient.request(route, "/mobile/v1/login", req); } catch (Exception e) { problem = e instanceof ApiClient.Failure ? e.getMessage() : "The company server cannot be reached. Try again when connected. Your saved records remain on this phone."; } finally { req.remove("password"); req.remove("previous_token"); } JSONObject response = result; String error = problem; main.post(() -> { if (closed || isFinishing()) return; busy = false; if (response == null) { showLogin(); error((created ? "Your account was created. Sign in to finish setup.\n" : "") + error); return; } try { if (!companyCode.equals(TenantIdentity.normalizeCode(response.getJSONObject("profile").getJSONObject("company").getString("code")))) throw new IllegalStateException("The server returned another company. Sign-in was not saved."); store.saveSession(origin, response.getString("token"), response.getJSONObject("profile"), stay, response.optString("refresh_token", ""), response.optString("refresh_expires_at", ""), response.optBoolean("persistent_personal", false)); SyncEngine.revokePending(this); AlarmStore.onSessionChanged(this); SyncJobService.schedule(this);
                // created is true only on the activation path from completeCode, so only new
                // accounts are sent to onboarding.
                if (created) OnboardingActivity.markRequired(this);
                openNative(); } catch (Exception e) { showLogin(); error(e.getMessage()); } }); }); }

    /**
     * Identity page (step 1). Any earlier privacy acknowledgement and verification result are
     * discarded, so neither carries over from a previous attempt or purpose.
     */
    private void showIdentity(String purpose) { clearTicket(); clearPrivacy(); codePurpose = purpose; settings = false; recovery = true; String title = "reset".equals(purpose) ? "Reset password" : "Set up account"; entry(title, 1, () -> { if (!busy) showLogin(); }); access.centered(body, "Use the email registered by HR.", 14, MobileUi.MUTED, 14); LinearLayout card = ui.card(body); companyInput = access.field(card, "Company code", companyCode, "Company", false); companyInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS); companyInput.setHint("COMPANY1"); emailInput = access.field(card, "Registered email", codeEmail, "Email", false); emailInput.setSaveEnabled(false); emailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS); emailInput.setHint("name@company.com"); emailInput.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        access.centered(card, "For registered employee accounts only.", 12, MobileUi.MUTED, 7); message = access.message(card);
        // The box is only ticked after the notice has been read; settingPrivacy guards programmatic changes
        if ("activate".equals(codePurpose)) { privacyCheck = new CheckBox(this); privacyCheck.setText("Read and acknowledge the Employee Privacy Notice"); privacyCheck.setTextSize(12); privacyCheck.setTextColor(MobileUi.NAVY); privacyCheck.setButtonTintList(ColorStateList.valueOf(MobileUi.ORANGE)); card.addView(privacyCheck); privacyCheck.setOnCheckedChangeListener((button, checked) -> { if (settingPrivacy) return; if (checked) { settingPrivacy = true; privacyCheck.setChecked(false); settingPrivacy = false; readPrivacy(); } else clearPrivacy(); }); TextWatcher invalidatePrivacy = new TextWatcher() { public void beforeTextChanged(CharSequence s, int start, int count, int after) {} public void onTextChanged(CharSequence s, int start, int before, int count) { clearPrivacy(); } public void afterTextChanged(Editable s) {} }; companyInput.addTextChangedListener(invalidatePrivacy); emailInput.addTextChangedListener(invalidatePrivacy); } else privacyCheck = null;
        // For activation the send button starts disabled until the notice is acknowledged. The
        // "Enter code" link still resolves the company so server is set for callCode, then opens
        // step 2 with codeDeadline 0, which shows the generic prompt instead of an expiry.
        addProgress(card, "Sending your code…"); actionButton = access.button(card, "Send verification code", null, true, () -> requestCode(false)); idleButtonText = "Send verification code"; actionButton.setEnabled(!"activate".equals(codePurpose)); TextView enterCodeLink = access.link("Already have a code? Enter code", MobileUi.ORANGE, () -> { if (busy || !readIdentity() || !requirePrivacy()) return; busy = true; setBusy(true); resolveCompany(companyCode, origin -> { busy = false; setBusy(false); codeDeadline = 0; showVerify(); }, () -> { busy = false; setBusy(false); }); }); access.add(card, enterCodeLink, -1, -2, 0, 0); TextView back = access.link("‹  Back to sign in", MobileUi.ORANGE, () -> { if (!busy) showLogin(); }); access.add(body, back, -1, -2, 0, 0); }
    /**
     * Normalizes the company code and checks the email pattern; on any failure the message is
     * shown and false returned, leaving earlier valid values overwritten only as far as they were
     * read.
     */
    private boolean readIdentity() { try { companyCode = TenantIdentity.normalizeCode(companyInput.getText().toString()); codeEmail = emailInput.getText().toString().trim(); if (!Patterns.EMAIL_ADDRESS.matcher(codeEmail).matches()) throw new IllegalArgumentException("Enter your registered email address."); return true; } catch (Exception e) { error(e.getMessage()); return false; } }
    /**
     * Valid only for the exact company code and email (email case-insensitive) it was given for;
     * acknowledging for "ACME1" and then typing "ACME2" makes this false.
     */
    private boolean hasPrivacy() { return !privacyVersion.isEmpty() && privacyCompany.equals(companyCode) && privacyEmail.equalsIgnoreCase(codeEmail); }
    /**
     * settingPrivacy stops the checkbox listener from reopening the notice when the box is
     * unticked here; the button is disabled only on step 1 during activation.
     */
    private void clearPrivacy() { privacyVersion = ""; privacyCompany = ""; privacyEmail = ""; if (privacyCheck != null) { settingPrivacy = true; privacyCheck.setChecked(false); settingPrivacy = false; } if (actionButton != null && flowStep == 1 && "activate".equals(codePurpose)) actionButton.setEnabled(false); }
    /**
     * Reset requests never need the acknowledgement; activation needs a current one for every
     * request, verify and complete call.
     */
    private boolean requirePrivacy() { if ("activate".equals(codePurpose) && !hasPrivacy()) { error("Read and acknowledge the Employee Privacy Notice before requesting or entering a verification code."); return false; } return true; }
    /**
     * Company and email are captured when the notice is opened; a response without both a version
     * and notice text counts as unavailable.
     */
    private void readPrivacy() { if (busy || !readIdentity()) return; String company = companyCode, email = codeEmail; busy = true; setBusy(true); resolveCompany(company, origin -> worker.execute(() -> { JSONObject result = null; String problem = ""; try { result = ApiClient.request(new JSONObject().put("server", origin), "/mobile/v1/privacy-notice?company_code=" + URLEncoder.encode(company, "UTF-8"), null); if (result.optString("version", "").isEmpty() || result.optString("notice", "").isEmpty()) throw new IllegalStateException("The Employee Privacy Notice is unavailable. Contact HR."); } catch (Exception e) { problem = e instanceof ApiClient.Failure || e instanceof IllegalStateException ? e.getMessage() : "The Employee Privacy Notice could not be loaded. Check your connection and retry."; }
        // Identity is re-read after loading and again on acknowledge; a change in between clears
        // the acknowledgement. On success error("") clears the message, and setBusy(false)
        // re-enables the button now that hasPrivacy is true. The dialog is 85% of the screen
        // height, e.g. 1700 px on a 2000 px display.
        JSONObject notice = result; String error = problem; main.post(() -> { if (closed || isFinishing()) return; busy = false; setBusy(false); if (notice == null || !error.isEmpty()) { error(error); return; } if (!readIdentity() || !company.equals(companyCode) || !email.equalsIgnoreCase(codeEmail)) { clearPrivacy(); error("Your registration details changed. Open the notice again."); return; } ScrollView scroll = new ScrollView(this); LinearLayout box = ui.col(); box.setPadding(ui.dp(20), ui.dp(12), ui.dp(20), ui.dp(16)); TextView text = ui.para(box, notice.optString("company_name", company) + "\n\n" + notice.optString("notice")); text.setTextIsSelectable(true); scroll.addView(box); AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Employee Privacy Notice").setView(scroll).setPositiveButton("I acknowledge", (d, w) -> { String stale = ""; if (readIdentity() && company.equals(companyCode) && email.equalsIgnoreCase(codeEmail)) { privacyVersion = notice.optString("version"); privacyCompany = company; privacyEmail = email; settingPrivacy = true; privacyCheck.setChecked(true); settingPrivacy = false; setBusy(false); } else { clearPrivacy(); stale = "Your registration details changed. Open the notice again."; } error(stale); }).setNegativeButton("Cancel", (d, w) -> clearPrivacy()).setOnCancelListener(d -> clearPrivacy()).create(); dialog.show(); dialog.getWindow().setLayout(-1, (int) (getResources().getDisplayMetrics().heightPixels * 0.85)); }); }), () -> { busy = false; setBusy(false); }); }
    /**
     * Shared body for the request and verify calls; callCode later strips the code from it.
     */
    private JSONObject identity() throws Exception {
        JSONObject body = new JSONObject().put("company_code", companyCode).put("email", codeEmail).put("purpose", codePurpose).put("app_version_code", AppVersion.code(this));
        // Only activation sends the acknowledged notice version.
        if ("activate".equals(codePurpose)) body.put("privacy_version", privacyVersion).put("privacy_acknowledged", "yes");
        return body;
    }
    /**
     * repeat skips readIdentity because step 2 has no identity fields, reusing the stored company
     * and email. busy is reset before callCode because callCode returns at once while busy, then
     * sets it again. Both durations are at least one second; with expires_in 300 and resend_after
     * 30 the code expires 300000 ms and resend unlocks 30000 ms after the response.
     */
    private void requestCode(boolean repeat) { if (busy || (!repeat && !readIdentity()) || !requirePrivacy()) return; if (repeat && SystemClock.elapsedRealtime() < resendDeadline) { error("Wait for the resend countdown, then try again."); return; } try { JSONObject req = identity(); busy = true; setBusy(true); resolveCompany(companyCode, origin -> { busy = false; callCode("request", req, result -> { long now = SystemClock.elapsedRealtime(); codeDeadline = now + Math.max(1, result.optInt("expires_in", 600)) * 1000L; resendDeadline = now + Math.max(1, result.optInt("resend_after", 60)) * 1000L; showVerify(); notice(result.optString("message", "If this account is eligible, check your email for a code.")); }); }, () -> { busy = false; setBusy(false); }); } catch (Exception e) { busy = false; setBusy(false); error(e.getMessage()); } }
    /**
     * Code page (step 2). The old setup token is dropped, and the countdown is drawn immediately
     * and then every second.
     */
    private void showVerify() { clearTicket(); recovery = true; settings = false; entry("Verify your email", 2, () -> { if (!busy) showIdentity(codePurpose); }); LinearLayout card = ui.card(body); LinearLayout iconWrap = ui.col(); iconWrap.setGravity(Gravity.CENTER); AccessUi.Symbol mail = new AccessUi.Symbol(this, "Email", AccessUi.GREEN); mail.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); access.add(iconWrap, mail, ui.dp(46), ui.dp(46), 0, 4); access.add(card, iconWrap, -1, -2, 0, 4); TextView title = access.centered(card, "Enter the 6-digit code", 20, MobileUi.NAVY, 8); title.setTypeface(null, Typeface.BOLD); access.centered(card, "Check " + maskedEmail(codeEmail), 13, MobileUi.MUTED, 10); codeInput = new CodeInput(this); access.add(card, codeInput, -1, ui.dp(62), 0, 0); codeInput.setOnEditorActionListener((v, action, event) -> { if (action == EditorInfo.IME_ACTION_DONE) { verifyCode(); return true; } return false; }); access.add(card, access.link("Paste code", MobileUi.ORANGE, this::pasteCode), -1, -2, 0, 0); expiryText = access.centered(card, "", 13, AccessUi.GREEN, 0); resendText = access.link("", MobileUi.MUTED, () -> requestCode(true)); access.add(card, resendText, -1, -2, 0, 0); message = access.message(card); addProgress(card, "Verifying your code…"); actionButton = access.button(card, "Verify code", null, true, this::verifyCode); idleButtonText = "Verify code"; access.add(card, access.link("Change email", MobileUi.ORANGE, () -> { if (!busy) showIdentity(codePurpose); }), -1, -2, 0, 0); access.centered(card, "Use the latest code. Do not share it.", 12, MobileUi.MUTED, 0); updateCountdown(); main.postDelayed(countdown, 1000); }
    private static String maskedEmail(String value) { int at = value.indexOf('@'); return at <= 0 ? "your registered email" : value.substring(0, 1) + "***" + value.substring(at); }
    /**
     * Whitespace is removed so "123 456" is accepted; the result must be exactly six digits, and
     * the cursor is placed after them.
     */
    private void pasteCode() { if (busy) return; try { ClipboardManager manager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE); ClipData clip = manager.getPrimaryClip(); String value = clip == null || clip.getItemCount() == 0 ? "" : clip.getItemAt(0).coerceToText(this).toString().replaceAll("\\s", ""); if (!value.matches("[0-9]{6}")) { error("Copy the six digits from your email, then tap Paste code."); return; } codeInput.setText(value); codeInput.setSelection(6); error(""); } catch (Exception e) { error("Paste the six digits using your keyboard."); } }
    /**
     * Resend is enabled only after resendDeadline and while nothing is in flight; codeDeadline 0
     * shows a prompt instead of a countdown.
     */
    private void updateCountdown() { if (expiryText == null || resendText == null) return; long now = SystemClock.elapsedRealtime(); expiryText.setText(codeDeadline == 0 ? "Enter the latest code from your email." : codeDeadline <= now ? "Code expired. Request a new code." : "Expires in " + clock(codeDeadline - now)); boolean ready = now >= resendDeadline; resendText.setText(ready ? "Resend code" : "Resend code in " + clock(resendDeadline - now)); resendText.setTextColor(ready ? MobileUi.ORANGE : MobileUi.MUTED); resendText.setEnabled(ready && !busy); }
    /**
     * Rounds up to whole seconds: 61001 ms gives 62 s, shown as "01:02"; negative input is clamped
     * to "00:00".
     */
    private static String clock(long millis) { long seconds = Math.max(0, (millis + 999) / 1000); return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60); }
    private interface CodeResult { void receive(JSONObject body); }
    /**
     * The local expiry check applies only when a deadline is known.
     */
    private void verifyCode() { if (busy || !requirePrivacy()) return; String code = codeInput.getText().toString(); if (!code.matches("[0-9]{6}")) { error("Enter all six digits from your email."); return; } if (codeDeadline > 0 && SystemClock.elapsedRealtime() >= codeDeadline) { error("This code has expired. Request a new code."); return; }
        // The setup token must be 64 lowercase hex characters, and the returned company and
        // purpose must match the request; the token then stays valid locally for expires_in
        // seconds (default 300, minimum 1).
        try { JSONObject req = identity(); callCode("verify", req.put("code", code), result -> { try { String token = result.getString("setup_token"); String verified = TenantIdentity.normalizeCode(result.getString("company_code")); if (!token.matches("[a-f0-9]{64}") || !companyCode.equals(verified) || !codePurpose.equals(result.getString("purpose"))) throw new IllegalStateException("The server returned an invalid verification result. Request a new code."); setupToken = token; setupDeadline = SystemClock.elapsedRealtime() + Math.max(1, result.optInt("expires_in", 300)) * 1000L; verifiedUsername = result.optString("username", ""); showCredentials(); } catch (Exception e) { clearTicket(); error(e.getMessage()); } }); } catch (Exception e) { error(e.getMessage()); } }
    /**
     * Credentials page (step 3). Activation lets the user choose a username; reset shows the one
     * the server verified. Back returns to step 1 with a prompt to verify again.
     */
    private void showCredentials() { recovery = true; entry("reset".equals(codePurpose) ? "Choose a new password" : "Create your account", 3, () -> { if (!busy) { showIdentity(codePurpose); error("Request a new code to verify again."); } }); LinearLayout card = ui.card(body); TextView verified = ui.chip("✓  Email verified", true); verified.setGravity(Gravity.CENTER); access.add(card, verified, -1, -2, 0, 14); if ("activate".equals(codePurpose)) { newUsername = access.field(card, "Username", "", "User", false); newUsername.setHint("Choose username"); newUsername.setAutofillHints("newUsername"); } else { newUsername = null; access.centered(card, "Username: " + verifiedUsername, 14, MobileUi.NAVY, 12); }
        newPassword = access.field(card, "Password", "", "Lock", true); confirmPassword = access.field(card, "Confirm password", "", "Lock", true); newPassword.setAutofillHints("newPassword"); confirmPassword.setAutofillHints("newPassword"); newPassword.setSaveEnabled(false); confirmPassword.setSaveEnabled(false); confirmPassword.setImeOptions(EditorInfo.IME_ACTION_DONE); confirmPassword.setOnEditorActionListener((v, action, event) -> { if (action == EditorInfo.IME_ACTION_DONE) { completeCode(); return true; } return false; }); access.centered(card, "Use a passphrase of at least 15 characters.", 12, MobileUi.MUTED, 9); message = access.message(card); addProgress(card, "Saving your account…"); actionButton = access.button(card, "Save & continue", null, true, this::completeCode); idleButtonText = "Save & continue"; access.centered(card, "activate".equals(codePurpose) ? "Next: secure your phone and submit your face photo" : "Next: sign in to your account", 12, MobileUi.MUTED, 2); }
    /**
     * Checks run before any network call: an unexpired token, a username of 3 to 100 allowed
     * characters, the password rules, then that both passwords match.
     */
    private void completeCode() { if (busy || !requirePrivacy()) return; if (setupToken.isEmpty() || SystemClock.elapsedRealtime() >= setupDeadline) { showIdentity(codePurpose); error("Verification expired. Request a new code."); return; } String name = newUsername == null ? verifiedUsername : newUsername.getText().toString().trim(); String password = newPassword.getText().toString(), confirm = confirmPassword.getText().toString(); if (!name.matches("[A-Za-z0-9._@-]{3,100}")) { error("Use 3–100 letters, numbers, dots, underscores, @ or hyphens for username."); return; } if (!PasswordRules.validNew(password)) { error(PasswordRules.HELP); return; } if (!password.equals(confirm)) { error("The passwords do not match."); return; }
        // password stays in a local so the activation sign-in can use it after callCode strips it
        // from req. Activation signs in on server, the origin set during resolveCompany. Reset
        // locks any stored session, notifies alarms, and returns to sign-in.
        try { boolean activation = "activate".equals(codePurpose); JSONObject req = new JSONObject().put("setup_token", setupToken).put("username", name).put("password", password).put("password_confirmation", confirm); if (activation) req.put("privacy_version", privacyVersion).put("privacy_acknowledged", "yes"); callCode("complete", req, result -> { try { if (!companyCode.equals(TenantIdentity.normalizeCode(result.getString("company_code")))) throw new IllegalStateException("The account result did not match your company."); username = result.getString("username"); clearTicket(); if (activation) { JSONObject login = loginPayload(companyCode, username, password); busy = true; showSigningIn(); performLogin(server, login, AppSecurity.secureDevice(this), true); } else { if (store.session().length() > 0) { store.lockSession(); AlarmStore.onSessionChanged(this); } showLogin(); notice("Account saved. Sign in using your username and new password."); } } catch (Exception e) { clearTicket(); showLogin(); error(e.getMessage()); } }); } catch (Exception e) { error(e.getMessage()); } }

    /**
     * setBusy shows and hides this view through the progress field.
     */
    private void addProgress(LinearLayout parent, String value) { progress = ui.col(); parent.addView(progress, new LinearLayout.LayoutParams(-1, -2)); access.busy(progress, value); }
    /**
     * The button is enabled only when idle and, for activation on step 1, with a current
     * acknowledgement. Step 1 inputs are locked while busy so the identity cannot change
     * mid-request.
     */
    private void setBusy(boolean value) { busy = value; if (progress != null) progress.setVisibility(value ? View.VISIBLE : View.GONE); if (actionButton != null) { actionButton.setEnabled(!value && (flowStep != 1 || !"activate".equals(codePurpose) || hasPrivacy())); actionButton.setText(value ? "Please wait…" : idleButtonText); } if (resendText != null) updateCountdown(); if (flowStep == 1) { if (companyInput != null) companyInput.setEnabled(!value); if (emailInput != null) emailInput.setEnabled(!value); if (privacyCheck != null) privacyCheck.setEnabled(!value); } }
    // Secrets are removed from the request body once the call has finished, whatever its outcome
    private void callCode(String action, JSONObject body, CodeResult success) { if (busy) return; JSONObject route; try { route = new JSONObject().put("server", ServerAddress.parse(server).base); } catch (Exception e) { setBusy(false); error("The company connection could not be verified. Restart account setup."); return; } error(""); setBusy(true); worker.execute(() -> { JSONObject result = null; String problem = ""; int retry = 0; try { result = ApiClient.request(route, "/mobile/v1/account/code/" + action, body); } catch (Exception e) { if (e instanceof ApiClient.Failure) { ApiClient.Failure failure = (ApiClient.Failure) e; retry = failure.retryAfter; problem = failure.status == 404 ? "The company server needs the latest account setup update. Contact HR." : e.getMessage(); } else problem = "The company server could not be reached. Check your internet connection and retry."; } finally { for (String secret : new String[]{"password", "password_confirmation", "code", "setup_token"}) body.remove(secret); } JSONObject response = result; int cooldown = retry; String error = problem; main.post(() -> { if (closed || isFinishing()) return; setBusy(false); if (response == null) { if (cooldown > 0) resendDeadline = SystemClock.elapsedRealtime() + cooldown * 1000L; updateCountdown(); error(error); if (newPassword != null) newPassword.setText(""); if (confirmPassword != null) confirmPassword.setText(""); return; } success.receive(response); }); }); }

    /**
     * Onboarding takes precedence over the offline screen; CLEAR_TOP with SINGLE_TOP reuses an
     * existing instance, and this activity finishes.
     */
    private void openNative() { Class<?> next = OnboardingActivity.required(this) ? OnboardingActivity.class : OfflineActivity.class; startActivity(new Intent(this, next).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)); finish(); }
    /**
     * Fields are read only on the sign-in page while idle; otherwise the last stored company code
     * and username are saved.
     */
    @Override protected void onSaveInstanceState(Bundle outState) { if (!busy && !settings && !recovery && companyInput != null && usernameInput != null) readAccount(); outState.putString("company_code", companyCode); outState.putString("username", username); super.onSaveInstanceState(outState); }
    /**
     * Ignored while busy. In recovery, step 3 and step 2 go back to identity and step 1 goes to
     * sign-in; a stored session reopens the native screens before the default back action.
     */
    @Override public void onBackPressed() { if (busy) return; if (recovery) { if (flowStep == 3) { showIdentity(codePurpose); error("Request a new code to verify again."); } else if (flowStep == 2) showIdentity(codePurpose); else showLogin(); return; } if (settings && !server.isEmpty()) { showLogin(); return; } if (store != null && store.session().length() > 0) { openNative(); return; } super.onBackPressed(); }
    /**
     * closed is set first so callbacks already posted return early; shutdownNow interrupts any
     * running request.
     */
    @Override protected void onDestroy() { closed = true; main.removeCallbacksAndMessages(null); clearFields(); clearTicket(); worker.shutdownNow(); super.onDestroy(); }
}
