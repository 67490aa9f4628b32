/*
 * An EditText that shows a clear icon in its end drawable slot only while it has focus and
 * contains text, and that empties itself when that icon is tapped. It listens to its own focus and
 * text changes, and both paths go through setClearIconVisible, which puts the icon into that slot
 * or removes it.
 */
package ai.ixtetix.hyk.ui.widget;

import ai.ixtetix.hyk.R;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

public class EditTextEx extends EditText implements
    View.OnFocusChangeListener, TextWatcher {

    /**
     * Kept separately because the slot is set to null while hidden, and the icon must be available
     * to put back.
     */
    private Drawable mClearDrawable;
    private boolean mHasFocus = false;

    public EditTextEx(Context context) {
        this(context, null);
    }

    public EditTextEx(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public EditTextEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Index 2 is the end slot; an end drawable from the layout is used as the icon, with
        // R.drawable.clear only as the fallback.
        mClearDrawable = getCompoundDrawablesRelative()[2];
        if (mClearDrawable == null) {
            mClearDrawable = getResources().getDrawable(R.drawable.clear);
        }
        setClearIconVisible(false);
        setOnFocusChangeListener(this);
        addTextChangedListener(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Clear the text when the clear icon on the right is tapped
        if (event.getAction() == MotionEvent.ACTION_UP) {
            boolean touched = false;
            // The hit area is the strip between the text area's right edge and the inner right
            // padding, so with width 300, total right padding 60 and padding 10, a tap counts for
            // x between 240 and 290.
            if (getCompoundDrawables()[2] != null) {
                touched = (event.getX() > (getWidth() - getTotalPaddingRight()) &&
                    (event.getX() < (getWidth() - getPaddingRight())));
            }
            if (touched) {
                this.setText("");
            }
        }
        // The event still goes to EditText, so normal cursor and focus handling happens even after
        // clearing.
        return super.onTouchEvent(event);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Saved so that text changes show the icon only while the field is focused.
        mHasFocus = hasFocus;
        if (hasFocus) {
            setClearIconVisible(getText().length() > 0);
        } else {
            setClearIconVisible(false);
        }
    }

    protected void setClearIconVisible(boolean visible) {
        if (visible) {
            // The icon is sized to a square the height of the content area, so a height of 48 with
            // padding 8 at top and bottom gives 32 by 32.
            int offset = getHeight() - getPaddingTop() - getPaddingBottom();
            mClearDrawable.setBounds(0, 0, offset, offset);
        }

        Drawable clearPics = visible ? mClearDrawable : null;
        // The other three drawables are passed back unchanged so that only the end slot changes.
        setCompoundDrawables(getCompoundDrawables()[0],
            getCompoundDrawables()[1], clearPics, getCompoundDrawables()[3]);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (mHasFocus) {
            setClearIconVisible(s.length() > 0);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
