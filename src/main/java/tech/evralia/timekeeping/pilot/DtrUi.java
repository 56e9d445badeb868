package tech.evralia.timekeeping.pilot;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Builds the DTR and employee pages: the navy header with the connection and GPS badges, the
 * bottom navigation, white bordered cards, and a bottom sheet that holds one open dialog. Sizes
 * are read from the configuration once, so callers make a new instance when it changes.
 */
class DtrUi {
    final Activity activity;
    final MobileUi ui;
    private final AccessUi access;
    /** Heights under 640 dp tighten vertical spacing. */
    final boolean shortScreen;
    /** Under 360 dp wide is narrow, under 400 dp small; both shrink fonts and tiles. */
    final boolean narrow, small;
    /** Font scales above 1.15, as in AccessUi.stacked(), stack rows vertically. */
    final boolean largeType;
    /** dp values: space between cards, padding inside them, their corner radius and a day header's vertical padding. */
    final int gap, inner, radius, rowSpace;
    private GpsSignalView gps;
    private TextView connection;
    private Dialog open;

    DtrUi(Activity activity) {
        this.activity = activity;
        ui = new MobileUi(activity);
        access = new AccessUi(activity);
        Configuration c = activity.getResources().getConfiguration();
        shortScreen = c.screenHeightDp < 640;
        narrow = c.screenWidthDp < 360;
        small = c.screenWidthDp < 400;
        largeType = c.fontScale > 1.15f;
        gap = shortScreen || narrow ? 11 : 14;
        inner = narrow ? 12 : small ? 14 : 16;
        radius = narrow ? 14 : 16;
        rowSpace = shortScreen ? 10 : 13;
    }

    int dp(float value) { return ui.dp(value); }

    /**
     * Weights 0 to 3 are regular, medium, semibold and bold. Before API 28 only regular and bold
     * exist, so semibold falls to bold and medium to regular.
     */
    Typeface font(int weight) {
        return Build.VERSION.SDK_INT >= 28 ? Typeface.create(Typeface.SANS_SERIF, 400 + 100 * weight, false)
            : Typeface.create(Typeface.SANS_SERIF, weight >= 2 ? Typeface.BOLD : Typeface.NORMAL);
    }

    /** The view is returned unattached; the value may carry spans. */
    TextView text(CharSequence value, float size, int color, int weight) {
        TextView view = ui.text("", 0, color);
        view.setText(value);
        view.setTextSize(size);
        view.setTypeface(font(weight));
        return view;
    }

    /** A secondary grey line, returned unattached. */
    TextView sub(String value) { return text(value, narrow ? 12 : 13, 0xFF607187, 0); }

    TextView para(LinearLayout parent, String value, int top) {
        TextView view = text(value, narrow ? 13 : 14, 0xFF485E75, 0);
        block(parent, view, top);
        return view;
    }

    /** Adds a full-width child with a top margin in dp. */
    void block(LinearLayout parent, View child, int top) { access.add(parent, child, -1, -2, top, 0); }

    /** Adds a child to a row after a left margin in dp. */
    void append(LinearLayout row, View child, int left) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
        params.leftMargin = dp(left);
        row.addView(child, params);
    }

    void pad(View view, int left, int top, int right, int bottom) {
        view.setPadding(dp(left), dp(top), dp(right), dp(bottom));
    }

    LinearLayout.LayoutParams size(int width, int height) { return new LinearLayout.LayoutParams(dp(width), dp(height)); }

    /** Width 0 with weight 1: the child takes the space its siblings leave. */
    LinearLayout.LayoutParams weight() { return new LinearLayout.LayoutParams(0, -2, 1f); }

    LinearLayout.LayoutParams fill() { return new LinearLayout.LayoutParams(-1, -2); }

    /**
     * A white card with a 1 dp border. Its content brings its own vertical padding, and it has no
     * bottom margin: the next card's top margin spaces them.
     */
    LinearLayout card(LinearLayout parent, int top) {
        LinearLayout card = ui.card(parent);
        pad(card, inner, 0, inner, 0);
        card.setBackground(ui.border(0xFFFFFFFF, 0xFFE3E9F1, radius));
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) card.getLayoutParams();
        params.topMargin = dp(top);
        params.bottomMargin = 0;
        return card;
    }

    void chip(LinearLayout parent, String label, boolean good) { parent.addView(ui.chip(label, good)); }

    /** A 1 dp separator with no margins, for rows that bring their own padding. */
    void line(LinearLayout parent) {
        View view = new View(activity);
        view.setBackgroundColor(0xFFE4EAF1);
        access.add(parent, view, -1, dp(1), 0, 0);
    }

    /** A vertical 1 dp divider between the cells of a row, with margin dp on both sides. */
    void divider(LinearLayout row, int height, int margin, int color) {
        View view = new View(activity);
        view.setBackgroundColor(color);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(1), dp(height));
        params.leftMargin = params.rightMargin = dp(margin);
        row.addView(view, params);
    }

    /** A tinted drawable icon, hidden from accessibility, sized size by size dp. */
    ImageView icon(int drawable, int color, int size) {
        ImageView view = new ImageView(activity);
        view.setImageResource(drawable);
        view.setImageTintList(ColorStateList.valueOf(color));
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        view.setLayoutParams(size(size, size));
        return view;
    }

    void icon(LinearLayout parent, int drawable, int color, int size, int left) {
        LinearLayout.LayoutParams params = size(size, size);
        params.leftMargin = dp(left);
        parent.addView(icon(drawable, color, size), params);
    }

    /**
     * Makes a view a described, focusable tap target. The ripple goes in the foreground, so the
     * background the caller set stays.
     */
    void action(View view, String description, Runnable action) {
        view.setFocusable(true);
        view.setClickable(true);
        view.setContentDescription(description);
        view.setForeground(new RippleDrawable(ColorStateList.valueOf(0x1A071A33), null, ui.background(Color.WHITE, 12)));
        view.setOnClickListener(ignored -> action.run());
    }

    /** The look of AutomaticTime's dialog buttons: orange when primary, plain text otherwise. */
    void button(LinearLayout parent, String label, boolean primary, Runnable action) {
        Button button = new Button(activity);
        button.setAllCaps(false);
        button.setText(label);
        button.setIncludeFontPadding(false);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(dp(48));
        button.setMinimumHeight(dp(48));
        button.setTypeface(font(primary ? 3 : 2));
        button.setTextSize(primary ? 14.5f : 14);
        button.setLetterSpacing(-.01f);
        button.setTextColor(primary ? 0xFF071E35 : 0xFF526982);
        button.setBackground(ui.background(primary ? 0xFFFF7029 : Color.TRANSPARENT, 12));
        pad(button, 9, 12, 9, 12);
        action(button, label, action);
        block(parent, button, 12);
    }

    /**
     * Opens a bottom sheet titled title, whose body content fills. Any sheet already open is
     * closed first, so at most one is kept.
     */
    void sheet(String title, Consumer<LinearLayout> content) {
        dismiss();
        if (activity.isFinishing() || activity.isDestroyed()) return;
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setTitle(title);
        ScrollView scroll = new ScrollView(activity);
        GradientDrawable background = ui.background(Color.WHITE, 0);
        float corner = dp(21);
        // Only the top corners are rounded, as the sheet rests on the bottom edge.
        background.setCornerRadii(new float[] {corner, corner, corner, corner, 0, 0, 0, 0});
        scroll.setBackground(background);
        LinearLayout body = ui.col();
        pad(body, inner + 4, 20, inner + 4, 16);
        scroll.addView(body, new FrameLayout.LayoutParams(-1, -2));
        block(body, text(title, narrow ? 17 : 18, 0xFF071E35, 3), 0);
        content.accept(body);
        dialog.setContentView(scroll);
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setGravity(Gravity.BOTTOM);
        // Mirrors the host's FLAG_SECURE, as AutomaticTime does, so a sheet is no easier to capture
        // than the page behind it.
        if ((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        // A late dismiss of an older sheet leaves a newer one in the field.
        dialog.setOnDismissListener(ignored -> { if (open == dialog) open = null; });
        open = dialog;
        dialog.show();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /** Closes the open sheet; safe with none open. */
    void dismiss() {
        Dialog dialog = open;
        open = null;
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }

    /**
     * Fills root with the navy header, scroll (holding content) and the bottom navigation, and
     * returns content for the sections. The header holds the GPS badge (tap: openLocation), the
     * tab title, Refresh (busy while loading), the company line and the connection badge.
     */
    LinearLayout page(LinearLayout root, ScrollView scroll, LinearLayout content, String tab,
                      JSONObject company, boolean syncing, boolean connected, boolean loading,
                      Runnable openLocation, Runnable refresh, Consumer<String> navigate) {
        LinearLayout header = ui.col();
        pad(header, small ? 14 : 16, shortScreen ? 4 : 8, small ? 14 : 16, shortScreen ? 10 : 13);
        header.setBackgroundColor(MobileUi.NAVY);
        LinearLayout top = ui.row();
        LinearLayout brand = ui.col();
        ui.brandLogo(brand, true, true);
        top.addView(brand, weight());
        gps = new GpsSignalView(activity);
        gps.setOnClickListener(ignored -> openLocation.run());
        top.addView(gps, size(70, 48));
        header.addView(top);
        LinearLayout titleRow = ui.row();
        titleRow.addView(text(tab, narrow ? 20 : 22, Color.WHITE, 3), weight());
        TextView reload = text(loading ? "Refreshing…" : "Refresh", 12.5f, Color.WHITE, 2);
        reload.setBackground(ui.border(0x1AFFFFFF, 0x47FFFFFF, 16));
        pad(reload, 12, 7, 12, 7);
        action(reload, "Refresh", refresh);
        reload.setEnabled(!loading);
        titleRow.addView(reload);
        header.addView(titleRow);
        LinearLayout status = ui.row();
        String companyName = company.optString("name");
        status.addView(text(companyName.isEmpty() ? "" : companyName + " · " + company.optString("code"),
            11.5f, 0xFFBECFE1, 0), weight());
        connection = text("", 11, MobileUi.MUTED, 3);
        pad(connection, 8, 4, 8, 4);
        append(status, connection, 6);
        block(header, status, 6);
        setConnection(syncing, connected);
        root.addView(header);

        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        pad(content, small ? 12 : 16, shortScreen ? 10 : 14, small ? 12 : 16, 8);
        scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        LinearLayout nav = ui.row();
        pad(nav, 3, 6, 3, 4);
        nav.setBackgroundColor(Color.WHITE);
        nav.setElevation(dp(5));
        for (String label : new String[] {"Request", "DTR Record", "Home", "Profile", "Settings"}) {
            boolean selected = tab.equals(label);
            LinearLayout item = ui.col();
            item.setGravity(Gravity.CENTER);
            LinearLayout holder = ui.col();
            holder.setGravity(Gravity.CENTER);
            holder.setBackground(ui.background(selected ? MobileUi.ORANGE : Color.WHITE, 11));
            holder.addView(new MobileUi.Icon(activity, label, selected ? MobileUi.NAVY : MobileUi.MUTED), size(26, 26));
            item.addView(holder, size(40, 36));
            TextView caption = text(label, 10, selected ? MobileUi.NAVY : MobileUi.MUTED, selected ? 3 : 0);
            caption.setGravity(Gravity.CENTER);
            item.addView(caption, fill());
            action(item, label, () -> navigate.accept(label));
            item.setSelected(selected);
            nav.addView(item, new LinearLayout.LayoutParams(0, dp(58), 1));
        }
        root.addView(nav);
        return content;
    }

    void footer(LinearLayout parent) { ui.brandFooter(parent); }

    /** Shows the connection state in the page badge, as OfflineActivity's own badge does. */
    void setConnection(boolean syncing, boolean connected) {
        if (connection == null) return;
        connection.setText(syncing ? "Checking…" : connected ? "● Online" : "● Offline");
        connection.setTextColor(syncing ? MobileUi.AMBER : connected ? MobileUi.SUCCESS : MobileUi.MUTED);
        connection.setBackground(ui.background(syncing ? 0xFFFFF3DE : connected ? 0xFFE5F9EB : 0xFFEBEFF4, 24));
    }

    void setGps(GpsSignalQuality.Grade grade) { if (gps != null) gps.setGrade(grade); }

    /** The selector row of the pay period shown: a calendar, the range and a chevron. */
    void cutoff(LinearLayout parent, String range, Runnable onTap) {
        LinearLayout row = ui.row();
        row.setMinimumHeight(dp(52));
        row.setBackground(ui.border(0xFFFFFFFF, 0xFFDCE4ED, 12));
        pad(row, 12, 7, 10, 7);
        icon(row, R.drawable.dtr_calendar_days, 0xFF5B748E, 18, 0);
        LinearLayout copy = ui.col();
        pad(copy, 10, 0, 6, 0);
        copy.addView(text("Cutoff", 11.5f, 0xFF607187, 1));
        copy.addView(text(range, narrow ? 14 : 15, 0xFF071E35, 3));
        row.addView(copy, weight());
        icon(row, R.drawable.dtr_chevron_down, 0xFF66819B, 16, 0);
        action(row, "Cutoff, " + range + ". Change", onTap);
        block(parent, row, 0);
    }

    /**
     * Worked, Late and Undertime cells with dividers between them. The summary gets a grey strip
     * and larger numbers; lateAlert colours the late value.
     */
    void metrics(LinearLayout parent, boolean summary, String worked, String late, String undertime,
                 boolean lateAlert) {
        LinearLayout strip = ui.row();
        if (summary) strip.setBackground(ui.background(0xFFF3F6FA, 12));
        pad(strip, 0, 10, 0, summary ? 10 : 12);
        String[] labels = {"Worked", "Late", "Undertime"}, values = {worked, late, undertime};
        for (int i = 0; i < 3; i++) {
            if (i > 0) divider(strip, 31, 0, 0xFFDCE4EC);
            LinearLayout cell = ui.col();
            cell.setGravity(Gravity.CENTER);
            TextView number = text(values[i], summary ? 19 : 15, i == 1 && lateAlert ? 0xFFCE6713 : 0xFF071E35, 3);
            TextView caption = text(labels[i], narrow ? 11 : 11.7f, 0xFF536980, 1);
            number.setGravity(Gravity.CENTER);
            caption.setGravity(Gravity.CENTER);
            block(cell, number, 0);
            block(cell, caption, 1);
            cell.setContentDescription(labels[i] + ", " + values[i]);
            strip.addView(cell, weight());
        }
        block(parent, strip, 0);
    }

    /** A pair of times side by side, each under its label, for example Time in 08:01 AM and Time out —. */
    void times(LinearLayout parent, String first, String second, String firstLabel, String secondLabel) {
        LinearLayout row = ui.row();
        row.setBackground(ui.background(0xFFF5F8FB, 10));
        pad(row, 12, 8, 12, 8);
        String[] labels = {firstLabel, secondLabel}, values = {first, second};
        for (int i = 0; i < 2; i++) {
            LinearLayout cell = ui.col();
            cell.addView(text(labels[i], 11.5f, 0xFF607187, 1));
            cell.addView(text(values[i], narrow ? 14 : 15, 0xFF071E35, 3));
            cell.setContentDescription(labels[i] + " " + values[i]);
            row.addView(cell, weight());
        }
        access.add(parent, row, -1, -2, 0, 10);
    }

    /** A tinted box led by an icon; returns the column beside the icon for its text. */
    LinearLayout callout(LinearLayout parent, int icon) {
        LinearLayout box = ui.row();
        box.setGravity(Gravity.TOP);
        box.setBackground(ui.background(0xFFFFF4EA, 12));
        pad(box, 12, 11, 12, 11);
        icon(box, icon, 0xFFDF721B, 18, 0);
        LinearLayout column = ui.col();
        pad(column, 9, 0, 0, 0);
        box.addView(column, weight());
        block(parent, box, 10);
        return column;
    }

    /** An option row in a sheet; the selected one is tinted and checked. */
    void choice(LinearLayout parent, String label, boolean selected, Runnable onTap) {
        LinearLayout row = ui.row();
        row.setMinimumHeight(dp(48));
        pad(row, 12, 6, 12, 6);
        if (selected) row.setBackground(ui.background(0xFFFFF0E5, 11));
        row.addView(text(label, 14, 0xFF071E35, selected ? 3 : 1), weight());
        if (selected) icon(row, R.drawable.dtr_check, 0xFFE55E16, 18, 6);
        action(row, label + (selected ? ", selected" : ""), onTap);
        row.setSelected(selected);
        block(parent, row, 4);
    }
}
