package tech.evralia.timekeeping.pilot;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

/**
 * The 6-digit code field of account setup and password reset. It accepts digits only, at most six,
 * and its keyboard action is Done, which MainActivity turns into Verify code. The code is not
 * saved with the instance state.
 */
final class CodeInput extends EditText {
    CodeInput(Activity activity) {
        super(activity);
        MobileUi ui = new MobileUi(activity);
        setInputType(InputType.TYPE_CLASS_NUMBER);
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        setSingleLine(true);
        setImeOptions(EditorInfo.IME_ACTION_DONE);
        setSaveEnabled(false);
        setGravity(Gravity.CENTER);
        setTextSize(26);
        setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        setLetterSpacing(0.35f);
        setTextColor(MobileUi.NAVY);
        setHint("000000");
        setHintTextColor(MobileUi.LINE);
        setBackground(ui.border(Color.rgb(248, 250, 252), MobileUi.LINE, 10));
        setContentDescription("6-digit code");
    }
}
