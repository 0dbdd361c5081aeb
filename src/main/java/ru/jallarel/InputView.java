/*
 * A compound form field that inflates an edit box, a label and an error line into one view. Clicks
 * on the label or on the whole view, and focus requests to the wrapper, are forwarded to the edit
 * box, so callers can treat the wrapper as the field. showError makes the message visible, and it
 * stays until the next touch inside the field hides it.
 */
package ru.jallarel;

import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class InputView extends RelativeLayout {
	private EditText mInputView;
	private TextView mLabelView;
	private TextView mErrorView;

	public InputView(Context context) {
		super(context);
		initLayout();
	}

	public InputView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public InputView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initLayout();
	}
	
	/**
	 * Both constructor paths call this, because the two-argument constructor delegates to the
	 * three-argument one. The child views are therefore always present before any setter runs.
	 */
	private void initLayout() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.input, this, true);

		mInputView = (EditText)findViewById(R.id.input);
		mLabelView = (TextView)findViewById(R.id.label);
		mErrorView = (TextView)findViewById(R.id.error);
		mLabelView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				mInputView.requestFocus();
			}
		});
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				mInputView.requestFocus();
			}
		});
	}
	
	public void setInputType(int type) {
		mInputView.setInputType(type);
	}
	
	/**
	 * setPassword sets both the masking transformation and the password input type, so the text is
	 * hidden and the keyboard is suited to password entry.
	 */
	public void setPassword() {
		mInputView.setTransformationMethod(new PasswordTransformationMethod());
		mInputView.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
	}
	
	public void setLabel(CharSequence label) {
		mLabelView.setText(label);
	}

	public void setLabel(int resId) {
		mLabelView.setText(resId);
	}
	
	/**
	 * The error stays visible until onInterceptTouchEvent hides it on the next touch.
	 */
	public void showError(CharSequence error) {
		mErrorView.setText(error);
		mErrorView.setVisibility(View.VISIBLE);
	}

	public Editable getText() {
		return mInputView.getText();
	}

	/**
	 * This runs for touches aimed at the children before they receive them, so any touch on the
	 * field clears its error. Returning the superclass result keeps normal touch delivery to the
	 * edit box.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		mErrorView.setVisibility(View.GONE);
		return super.onInterceptTouchEvent(ev);
	}

	/**
	 * Redirects focus so that focusing the wrapper, including through a click, places the cursor
	 * in the edit box.
	 */
	@Override
	public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
		return mInputView.requestFocus(direction, previouslyFocusedRect);
	}

}
