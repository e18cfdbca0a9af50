/*
 * Creates the on-screen text field from the engine's settings and reports its text under the
 * destination id. The static msCurrent points at the live field, and a new field force-finishes
 * the previous one before taking its place. mFinished guards finishEditing, so the ended text is
 * sent once. It also stops text changes after finishing from being reported.
 */
package com.evriren;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

/**
 * The engine's text entry field, one at a time. Edits go to the engine as they happen; finishing
 * (the keyboard's done action, a touch outside, or removeForced) sends the text once as ended,
 * hides the keyboard and removes the field.
 *
 * keyboardType: 1 numbers, 2 e-mail address, anything else plain text. adjustSize lets the field
 * grow to more lines with its text; constrained keeps it to letters and digits.
 */
public class MyTextField extends EditText {
    private static final String TAG = "MyTextField";

    /**
     * finishEditing clears this only when it still points at the finishing field, so an older
     * field finishing late cannot clear a newer one.
     */
    private static MyTextField msCurrent = null;

    private final int mDestId;
    private boolean mFinished = false;

    public MyTextField(AMTActivity activity, Typeface font, int fontSize, int maxLen, String defStr, int fontColor,
                       int destId, int keyboardType, boolean adjustSize, boolean constrained, boolean capitalization) {
        super(activity);
        if (msCurrent != null) {
            // The old field sends its text as ended and leaves its parent before this one becomes
            // current.
            msCurrent.finishEditing(true);
        }
        msCurrent = this;
        mDestId = destId;

        if (font != null) {
            setTypeface(font);
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        // The alpha byte is forced to opaque, so a color given as 0x336699 becomes 0xFF336699.
        setTextColor(0xFF000000 | fontColor);

        int inputType;
        if (keyboardType == 1) {
            inputType = InputType.TYPE_CLASS_NUMBER;
        } else if (keyboardType == 2) {
            inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
        } else {
            inputType = InputType.TYPE_CLASS_TEXT;
        }
        if (capitalization) {
            inputType |= InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
        }
        if (adjustSize) {
            inputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        }
        setInputType(inputType);
        // The multi-line input flag and single-line mode both follow adjustSize.
        setSingleLine(!adjustSize);
        setImeOptions(EditorInfo.IME_ACTION_DONE);

        // A maxLen of 0 or less means no limit.
        InputFilter lengthFilter = new InputFilter.LengthFilter(maxLen > 0 ? maxLen : Integer.MAX_VALUE);
        if (constrained) {
            setFilters(new InputFilter[] { lengthFilter, new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, android.text.Spanned dest, int dstart, int dend) {
                    StringBuilder kept = new StringBuilder();
                    for (int i = start; i < end; i++) {
                        if (Character.isLetterOrDigit(source.charAt(i))) {
                            kept.append(source.charAt(i));
                        }
                    }
                    // Returning null keeps the input as typed; otherwise the kept characters
                    // replace it, so pasting "a-b 1" inserts "ab1".
                    return kept.length() == end - start ? null : kept;
                }
            } });
        } else {
            setFilters(new InputFilter[] { lengthFilter });
        }

        // Set before the watcher is added, so the default text is not reported as an edit.
        setText(defStr);

        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Changes after finishing are not reported, so the ended send stays the last one.
                if (!mFinished) {
                    sendText(false);
                }
            }
        });

        setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A hardware Enter key also finishes editing, even when actionId is not DONE.
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    finishEditing(false);
                    return true;
                }
                return false;
            }
        });

        requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    void sendText(final boolean ended) {
        // The text is read on the calling thread and captured by value, because the runnable runs
        // later on the game thread.
        final String text = getText().toString();
        AMTActivity activity = AMTActivity.get();
        if (activity != null) {
            activity.runInGameThread(new Runnable() {
                @Override
                public void run() {
                    AMTRoot.onTextEntered(text, mDestId, ended);
                }
            });
        }
    }

    /**
     * Ends editing once: the text goes to the engine as ended, the keyboard hides and the field
     * goes. forced says the field is removed without the user finishing it.
     */
    public void finishEditing(boolean forced) {
        if (mFinished) {
            return;
        }
        // Set first, so a re-entrant call returns at once and any text change during removal is
        // not reported.
        mFinished = true;
        AMTActivity.log(TAG, "finishEditing" + (forced ? " (forced)" : ""));
        sendText(true);

        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        if (msCurrent == this) {
            msCurrent = null;
        }
    }

    /**
     * Does nothing when no field is live.
     */
    public static void removeForced() {
        if (msCurrent != null) {
            msCurrent.finishEditing(true);
        }
    }
}
