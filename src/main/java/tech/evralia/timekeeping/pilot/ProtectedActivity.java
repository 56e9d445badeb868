/*
 * Base activity that covers its window with a full-screen shield while the app is locked, and on
 * pause when app security or private screen is on. onStart and onStop report to AppSecurity.state,
 * with the stop time taken from elapsedRealtime. onResume removes the shield only when the app is
 * no longer locked.
 */
package tech.evralia.timekeeping.pilot;

import android.app.Activity;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

public class ProtectedActivity extends Activity {
    private TextView shield;

    @Override protected void onStart() {
        super.onStart();
        AppSecurity.state.started();
        AppSecurity.applyScreen(this);
        if (AppSecurity.locked(this)) cover();
    }

    @Override protected void onResume() {
        super.onResume();
        if (!AppSecurity.locked(this)) uncover();
    }

    @Override protected void onPause() {
        if (AppSecurity.enabled(this) || AppSecurity.privateScreen(this)) cover();
        super.onPause();
    }

    @Override protected void onStop() {
        AppSecurity.state.stopped(SystemClock.elapsedRealtime());
        super.onStop();
    }

    protected final void cover() {
        // A shield that is still attached is reused, so repeated calls never stack views.
        if (shield != null && shield.getParent() != null) return;
        shield = new TextView(this);
        shield.setText("InNOutCam\nProtected view");
        shield.setGravity(Gravity.CENTER);
        shield.setTextColor(Color.WHITE);
        shield.setTextSize(22);
        shield.setBackgroundColor(MobileUi.NAVY);
        // Clickable and focusable, so touches and focus stop at the shield instead of reaching the
        // views beneath.
        shield.setClickable(true);
        shield.setFocusable(true);
        ((ViewGroup) getWindow().getDecorView()).addView(shield, new ViewGroup.LayoutParams(-1, -1));
    }

    private void uncover() {
        if (shield != null && shield.getParent() != null) ((ViewGroup) shield.getParent()).removeView(shield);
        shield = null;
    }
}
