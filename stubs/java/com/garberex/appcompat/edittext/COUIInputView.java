// Stand-in for the COUI input view (com.garberex.appcompat.edittext.COUIInputView): a vertical layout
// that inflates getLayoutResId(), puts the edit text made by instanceCOUIEditText into the
// edittext_container view of that layout (or at its top when there is none), keeps the count view
// (input_count) at "length/max" when a maximum (attribute couiInputMaxCount) is set, and reports
// every text change to its listener.
package com.garberex.appcompat.edittext;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.support.appcompat.R;

public class COUIInputView extends LinearLayout {
    public interface OnEditTextChangeListener {
        void onEditTextChange(Editable s);
    }

    protected TextView mCountTextView;
    private final COUIEditText editText;
    private final int maxCount;
    private OnEditTextChangeListener editTextChangeListener;

    public COUIInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.COUIInputView);
        maxCount = a.getInt(R.styleable.COUIInputView_couiInputMaxCount, 0);
        a.recycle();
        LayoutInflater.from(context).inflate(getLayoutResId(), this, true);
        editText = instanceCOUIEditText(context, attrs);
        // The edit text is built from this view's attributes; it must not repeat this view's id.
        editText.setId(View.generateViewId());
        editText.setPadding(editText.getPaddingLeft(), getEdittextPaddingTop(),
                editText.getPaddingRight(), getEdittextPaddingBottom());
        View container = findViewById(R.id.edittext_container);
        if (container instanceof ViewGroup) {
            ((ViewGroup) container).addView(editText, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            addView(editText, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        mCountTextView = findViewById(R.id.input_count);
        if (mCountTextView == null) {
            mCountTextView = new TextView(context);
            addView(mCountTextView);
        }
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (maxCount > 0) {
                    mCountTextView.setText(s.length() + "/" + maxCount);
                }
                if (editTextChangeListener != null) {
                    editTextChangeListener.onEditTextChange(s);
                }
            }
        });
    }

    protected int getLayoutResId() {
        return R.layout.coui_input_view;
    }

    protected int getEdittextPaddingTop() {
        return 0;
    }

    protected int getEdittextPaddingBottom() {
        return 0;
    }

    protected COUIEditText instanceCOUIEditText(Context context, AttributeSet attrs) {
        return new COUIEditText(context, attrs, android.R.attr.editTextStyle);
    }

    public COUIEditText getEditText() {
        return editText;
    }

    public TextView getCountTextView() {
        return mCountTextView;
    }

    public int getMaxCount() {
        return maxCount;
    }

    public void setHint(CharSequence hint) {
        editText.setHint(hint);
    }

    public void setOnEditTextChangeListener(OnEditTextChangeListener listener) {
        editTextChangeListener = listener;
    }
}
