/*
 * Builds the widgets for an employee time-keeping form and its settings screens on top of the
 * inherited DtrUi helpers: rows, icon tiles, captions, detail lines, notes, buttons, a reason text
 * box, pickers, two-column field grids, a checkbox, collapsible cards and preference rows. Sizes
 * and fonts vary with the inherited shortScreen, narrow, small and gap values. Callers pass
 * Runnable or Consumer callbacks, and user changes reach them through those callbacks. The views
 * themselves hold the only state. Most builders add their result to the given parent, but picker
 * and fieldName return an unattached view for the caller to place.
 */
package tech.evralia.timekeeping.pilot;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.drawable.StateListDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.Consumer;

final class EmployeeUi extends DtrUi {

    /**
     * Packed ARGB colours, each with a fully opaque 0xFF alpha byte.
     */
    static final int PANEL = 0xFFFBFCFE, ICE = 0xFFEAF2FC, FIRE = 0xFFE55E16,
            OUTLINE = 0xFFDCE4ED, FAINT = 0xFF78889B, ARROW = 0xFF72859B,
            MINT = 0xFFE2F7F0, BLUE = 0xFF345E8C, TEAL = 0xFF0B826B,
            PEACH = 0xFFFFF0E5, ORANGE = 0xFFFF7029;
    /**
     * Spacing above the reason box when it is not compact: 11 on short screens, otherwise 13 when
     * the inherited gap is 11, and 15 for any other gap.
     */
    final int formGap = shortScreen
            ? 11
            : gap == 11 ? 13 : 15;

    EmployeeUi(Activity activity) { super(activity); }

    /**
     * Ties the enabled flag to opacity, so a disabled view shows at 55% and enabling it again
     * restores full opacity.
     */
    void enable(View view, boolean enabled) {
        view.setEnabled(enabled);
        view.setAlpha(enabled ? 1f : .55f);
    }

    /**
     * Makes a size-by-size square with a rounded background and a centred glyph, so rows show
     * icons of the same footprint.
     */
    void tile(LinearLayout parent, int icon, int foreground, int background,
              int size, int glyph) {
        LinearLayout tile = ui.row();
        tile.setGravity(Gravity.CENTER);
        tile.setBackground(ui.background(background, 10));
        icon(tile, icon, foreground, glyph, 0);
        parent.addView(tile, size(size, size));
    }

    void arrow(LinearLayout parent) {
        icon(parent, R.drawable.dtr_chevron_right, ARROW, 17, 5);
    }

    /**
     * Adds the help line only when help is non-null and non-empty, and gives the column layout
     * weight so it fills the width the row leaves over.
     */
    LinearLayout caption(LinearLayout parent, String label, String help,
                         int left, float size) {
        LinearLayout copy = ui.col();
        pad(copy, left, 0, 3, 0);
        TextView heading = text(label, size, 0xFF071E35, 2);
        block(copy, heading, 0);
        if (help != null && !help.isEmpty()) {
            TextView detail = text(help, narrow ? 11.5f : 12f, 0xFF607187, 0);
            block(copy, detail, 2);
        }
        parent.addView(copy, weight());
        return copy;
    }

    TextView title(LinearLayout parent, String label, float size) {
        TextView view = text(label, size, 0xFF071E35, 3);
        parent.addView(view, weight());
        return view;
    }

    LinearLayout heading(LinearLayout parent, String label, int below) {
        LinearLayout row = ui.row();
        title(row, label, narrow ? 16.5f : 18f);
        block(parent, row, below);
        return row;
    }

    /**
     * The row is a 44 by 44 dp touch target. Its negative margins of 10 dp above and below and 11
     * dp on the right pull it into the surrounding padding, so the large hit area does not push
     * the layout outward.
     */
    void info(LinearLayout layout, String label, Runnable action) {
        LinearLayout row = ui.row();
        row.setGravity(Gravity.CENTER);
        icon(row, R.drawable.dtr_info, 0xFF687E94, 18, 0);
        action(row, label, action);
        LinearLayout.LayoutParams size = size(44, 44);
        // These margins are the reason the touch target can exceed the icon's 18 dp without
        // changing the line height.
        size.setMargins(0, -dp(10), -dp(11), -dp(10));
        layout.addView(row, size);
    }

    void explain(String title, String body) {
        sheet(title, sheet -> {
            para(sheet, body, 2);
            button(sheet, "Got it", true, this::dismiss);
        });
    }

    /**
     * Label and value split the row in a 0.87 to 1.4 weight ratio, so the value gets about 62% of
     * the width (1.4 / 2.27). Rows with a divider use 4 dp of vertical padding; the others use 5
     * on short screens and 6 elsewhere.
     */
    void detail(LinearLayout parent, String label, String value, boolean divider) {
        LinearLayout row = ui.row();
        int vertical = divider ? 4 : shortScreen ? 5 : 6;
        pad(row, 0, vertical, 0, vertical);
        float font = narrow ? 12f : 13f;
        row.addView(text(label, font, 0xFF607187, 0),
                new LinearLayout.LayoutParams(0, -2, .87f));
        String safeValue = MobileUi.empty(value);
        // If the normalised value equals the "Not provided" placeholder, it is drawn in FAINT at
        // style 0 so it reads as absent rather than as real data.
        boolean missing = "Not provided".equals(safeValue);
        TextView display = text(safeValue, font,
                missing ? FAINT : 0xFF10253C,
                missing ? 0 : 2);
        display.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        pad(display, narrow ? 5 : 8, 0, 0, 0);
        row.addView(display, new LinearLayout.LayoutParams(0, -2, 1.4f));
        block(parent, row, 0);
    }

    /**
     * Setting warning switches both icon and text to warm tones. Setting centered shrinks the icon
     * from 15 to 13 and centres the row and text.
     */
    TextView note(LinearLayout parent, int icon, String message, int below,
                  boolean centered, boolean warning) {
        LinearLayout row = ui.row();
        if (centered)
            row.setGravity(Gravity.CENTER);
        icon(row, icon, warning ? 0xFFCE6713 : 0xFF607187,
                centered ? 13 : 15, 0);
        TextView view = text(message, narrow ? 11f : 12f,
                warning ? 0xFF805120 : 0xFF607187, 0);
        pad(view, 6, 0, 0, 0);
        if (centered)
            view.setGravity(Gravity.CENTER);
        row.addView(view, new LinearLayout.LayoutParams(
                -2, -2));
        block(parent, row, below);
        return view;
    }

    LinearLayout control(LinearLayout parent, String label, int icon,
                         boolean primary, int below, Runnable action) {
        LinearLayout row = ui.row();
        row.setGravity(Gravity.CENTER);
        pad(row, 9, 8, 9, 8);
        // Minimum height is 43 dp on short screens, otherwise 46 for primary and 45 for secondary
        // controls.
        row.setMinimumHeight(dp(shortScreen ? 43 : primary ? 46 : 45));
        row.setBackground(primary
                ? ui.background(ORANGE, 12)
                : ui.border(0xFFFFF8F3, 0xFFFFAD7A, 12));
        int foreground = primary ? 0xFF071E35 : 0xFFB9470A;
        // An icon id of 0 means no icon, and the label then gets no leading spacing instead of 8.
        if (icon != 0)
            icon(row, icon, foreground, 17, 0);
        TextView view = text(label, primary ? 14.5f : 14f, foreground,
                primary ? 3 : 2);
        view.setGravity(Gravity.CENTER);
        append(row, view, icon == 0 ? 0 : 8);
        action(row, label, action);
        block(parent, row, below);
        return row;
    }

    LinearLayout iconAction(LinearLayout parent, int icon, int foreground,
                            String label, Runnable action) {
        LinearLayout button = ui.row();
        button.setGravity(Gravity.CENTER);
        icon(button, icon, foreground, 17, 0);
        action(button, label, action);
        parent.addView(button, size(narrow ? 34 : 39, 42));
        return button;
    }

    /**
     * StateListDrawable uses the first entry whose states match. The focused border must therefore
     * come before the empty state set, which matches every state, or the focus outline would never
     * show.
     */
    private StateListDrawable inputBackground() {
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_focused},
                ui.border(PANEL, 0xFFEE8037, 10));
        background.addState(new int[0], ui.border(PANEL, OUTLINE, 10));
        return background;
    }

    /**
     * The value must not be null, because its length seeds the counter before any edit.
     */
    EditText reason(LinearLayout parent, String value, boolean compact,
                    Consumer<String> changed) {
        LinearLayout head = ui.row();
        TextView label = text("Reason", 13f, 0xFF10253C, 2);
        head.addView(label, weight());
        TextView count = text(value.length() + " / 1,000", 11.5f, 0xFF607187, 0);
        head.addView(count);
        block(parent, head, compact ? 5 : formGap);
        EditText view = new EditText(activity);
        view.setId(View.generateViewId());
        // The generated id lets the "Reason" label act as the field's accessibility label.
        label.setLabelFor(view.getId());
        view.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        view.setText(value);
        view.setHint("Describe your request");
        view.setTextSize(14);
        view.setTypeface(font(0));
        view.setTextColor(0xFF10253C);
        view.setHintTextColor(FAINT);
        view.setIncludeFontPadding(false);
        view.setGravity(Gravity.TOP | Gravity.START);
        view.setMaxLines(8);
        view.setBackground(inputBackground());
        pad(view, 12, compact ? 8 : 10, 12, 8);
        view.setMinimumHeight(dp(compact ? shortScreen ? 49 : 54 : shortScreen ? 55 : 67));
        // Caps the text at 1000 characters, which matches the counter's "/ 1,000" denominator.
        view.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1000)});
        // The watcher is registered after setText, so the initial value does not invoke changed.
        // Only later edits do.
        view.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int removed, int added) { }
            public void onTextChanged(CharSequence s, int start, int before, int added) {
                // Updates the counter and reports the full text on each change, so the caller
                // always holds the current reason.
                count.setText(s.length() + " / 1,000");
                changed.accept(s.toString());
            }
            public void afterTextChanged(Editable s) { }
        });
        block(parent, view, 6);
        return view;
    }

    /**
     * The icon id alone picks the layout: the calendar icon sits before the value with wider
     * padding, and any other icon trails it at 13 dp. The accessibility label reads "label,
     * value".
     */
    LinearLayout picker(String label, String value, int icon, boolean enabled,
                        Runnable action) {
        boolean calendar = icon == R.drawable.dtr_calendar_days;
        LinearLayout button = ui.row();
        button.setMinimumHeight(dp(42));
        button.setBackground(inputBackground());
        pad(button, small ? 7 : 9, 4, calendar ? small ? 6 : 8 : 5, 4);
        if (calendar)
            icon(button, icon, 0xFF5B748E, 16, 0);
        TextView field = text(value, calendar
                ? narrow ? 12 : 13 : 12,
                0xFF132D45, 2);
        field.setLetterSpacing(calendar ? -.015f : -.023f);
        pad(field, calendar ? narrow ? 5 : 7 : 0, 0,
                calendar ? 0 : 2, 0);
        button.addView(field, weight());
        if (!calendar)
            icon(button, icon, 0xFF66819B, 13, 0);
        action(button, label + ", " + value, action);
        enable(button, enabled);
        return button;
    }

    TextView fieldName(String label) {
        return text(label, 12.5f, 0xFF213850, 2);
    }

    void field(LinearLayout layout, String label, View view, int below) {
        block(layout, fieldName(label), below);
        block(layout, view, 5);
    }

    /**
     * Both cells get equal weight and a height of -1 (MATCH_PARENT), so they stretch to the row's
     * height; the right cell is offset by 8 or 10 dp.
     */
    private LinearLayout pair(View first, View second) {
        LinearLayout row = ui.row();
        LinearLayout.LayoutParams left = weight();
        LinearLayout.LayoutParams right = weight();
        left.height = -1;
        right.height = -1;
        right.leftMargin = dp(small ? 8 : 10);
        row.addView(first, left);
        row.addView(second, right);
        return row;
    }

    /**
     * Adds a label row and then an input row, so each call contributes two rows to the layout.
     */
    void twoFields(LinearLayout layout, String labelOne, String labelTwo,
                   View left, View right, int below) {
        block(layout, pair(fieldName(labelOne), fieldName(labelTwo)), below);
        block(layout, pair(left, right), 5);
    }

    void leaveFields(LinearLayout parent, View from, View to,
                     View leaveType, View duration) {
        // The two twoFields calls give the grid four rows: labels, From/To inputs, labels, then
        // leave type/duration inputs. That is why indexes 1 and 3 are the input rows.
        LinearLayout grid = new LinearLayout(activity) {
            // Gives both rows of input fields the height of the taller one
            protected void onMeasure(int width, int height) {
                View typeRow = getChildAt(1);
                View durationRow = getChildAt(3);
                ViewGroup.LayoutParams typeSize = typeRow.getLayoutParams();
                ViewGroup.LayoutParams durationSize = durationRow.getLayoutParams();
                // Both heights go back to -2 (WRAP_CONTENT) before the first pass, so a height
                // forced in an earlier pass cannot stop a row from shrinking.
                durationSize.height = -2;
                typeSize.height = -2;
                super.onMeasure(width, height);
                int typeHeight = typeRow.getMeasuredHeight();
                int durationHeight = durationRow.getMeasuredHeight();
                if (typeHeight == durationHeight)
                    return;
                // Example: if the type row measures 48 and the duration row 60, both are set to 60
                // and measured again. Equal heights skip the second pass.
                int common = Math.max(typeHeight, durationHeight);
                typeSize.height = common;
                durationSize.height = common;
                super.onMeasure(width, height);
            }
        };
        grid.setOrientation(LinearLayout.VERTICAL);
        twoFields(grid, "From", "To", from, to, 0);
        twoFields(grid, "Leave type", "Duration", leaveType, duration,
                shortScreen ? 8 : 11);
        block(parent, grid, shortScreen ? 9 : 12);
    }

    CheckBox check(LinearLayout parent, String label, boolean checked,
                   boolean enabled, Consumer<Boolean> changed) {
        CheckBox box = new CheckBox(activity);
        box.setText(label);
        box.setTextColor(0xFF10253C);
        box.setTextSize(narrow ? 11.5f : 12.5f);
        box.setTypeface(font(2));
        box.setChecked(checked);
        // Tints the box ORANGE when checked and grey in any other state, since the empty state
        // array matches everything.
        box.setButtonTintList(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[0]},
                new int[]{ORANGE, 0xFF607187}));
        box.setMinHeight(dp(38));
        box.setMinimumHeight(dp(38));
        box.setEnabled(enabled);
        // The listener is attached after setChecked, so the initial state is not reported to
        // changed.
        box.setOnCheckedChangeListener((button, value) -> changed.accept(value));
        parent.addView(box);
        return box;
    }

    /**
     * The body content is built once, up front, by content. Expanding or collapsing only toggles
     * its visibility, rotates the chevron 180 degrees and updates the header's spoken state.
     */
    void disclosure(LinearLayout parent, int icon, int iconColor,
                    int iconBackground, String label, boolean expanded,
                    Consumer<Boolean> changed, Consumer<LinearLayout> content) {
        LinearLayout card = card(parent, gap);
        LinearLayout header = ui.row();
        header.setMinimumHeight(dp(shortScreen ? 51 : gap == 11 ? 54 : 58));
        tile(header, icon, iconColor, iconBackground, 32, 18);
        TextView name = title(header, label, narrow ? 15f : 16f);
        pad(name, 10, 0, 3, 0);
        ImageView chevron = icon(R.drawable.dtr_chevron_down, ARROW, 17);
        header.addView(chevron);
        block(card, header, 0);
        LinearLayout body = ui.col();
        line(body);
        LinearLayout inner = ui.col();
        pad(inner, 0, shortScreen ? 6 : 8, 0, shortScreen ? 9 : 12);
        content.accept(inner);
        block(body, inner, 0);
        block(card, body, 0);
        Consumer<Boolean> apply = value -> {
            body.setVisibility(value ? View.VISIBLE : View.GONE);
            chevron.setRotation(value ? 180f : 0f);
            header.setContentDescription(label + (value ? ", expanded" : ", collapsed"));
        };
        action(header, label, () -> {
            // The new state is the opposite of the body's current visibility, and changed hears
            // about it before the views update.
            boolean value = body.getVisibility() != View.VISIBLE;
            changed.accept(value);
            apply.accept(value);
            if (value) {
                // Posted so the scroll request runs after the newly visible body has been laid out
                // and has a real size. The attachment check skips it if the card has been removed
                // by then.
                body.post(() -> {
                    if (!body.isAttachedToWindow()) {
                        return;
                    }
                    // The rectangle extends 6 dp past the body's bottom so a margin below the
                    // expanded content also scrolls into view.
                    Rect visible = new Rect(0, 0, body.getWidth(),
                            body.getHeight() + dp(6));
                    body.requestRectangleOnScreen(visible, false);
                });
            }
        });
        // Applies the starting state without calling changed, since nothing was toggled.
        apply.accept(expanded);
    }

    TextView preference(LinearLayout parent, int icon, int iconColor, int iconBackground,
                        String label, String value, Runnable action) {
        // Inserts a separator before every row except the first. The 43 dp indent equals the 32 dp
        // tile plus the name's 11 dp left padding, so off narrow screens the line starts under the
        // label.
        if (parent.getChildCount() > 0) {
            View separator = new View(activity);
            separator.setBackgroundColor(0xFFE4EAF1);
            LinearLayout.LayoutParams lineSize = new LinearLayout.LayoutParams(
                    -1, dp(1));
            lineSize.leftMargin = dp(43);
            parent.addView(separator, lineSize);
        }
        LinearLayout row = ui.row();
        row.setMinimumHeight(dp(shortScreen ? 51 : 56));
        pad(row, 0, 7, 0, 7);
        tile(row, icon, iconColor, iconBackground, 32, 18);
        TextView name = text(label, narrow ? 13f : 14f, 0xFF071E35, 2);
        pad(name, narrow ? 8 : 11, 0, 5, 0);
        row.addView(name, weight());
        // value must be non-null; an empty string hides the value text and leaves it out of the
        // accessibility label.
        if (!value.isEmpty())
            append(row, text(value, 12f, 0xFF607187, 1), 3);
        arrow(row);
        // When no action is given, a row tap is forwarded to the returned name view, but only
        // while that view is enabled. This lets the caller attach the click handler to the name.
        if (action != null)
            action(row, label + (value.isEmpty() ? "" : ", " + value), action);
        else {
            row.setFocusable(true);
            row.setOnClickListener(ignored -> {
                if (name.isEnabled())
                    name.performClick();
            });
        }
        block(parent, row, 0);
        return name;
    }
}
