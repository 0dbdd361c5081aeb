/*
 * A collapsible search field for the action bar, made of an edit box and a clear button that is
 * shown only while there is text. Every text change, and each expansion, reports the current text
 * to the listener. Expanding focuses the field and forces the keyboard open, and collapsing hides
 * the keyboard. clearFocus sets a flag that stops requestFocus from moving focus back into the
 * edit box while focus is being cleared.
 */
package ru.jallarel;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.view.CollapsibleActionView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class MySearchActionView extends LinearLayout implements CollapsibleActionView, TextWatcher {

	public static interface OnSearchTextChangeListener {
		void onSearchTextChange(String text);
	}

	private final ImageView mClear;
	private final EditText mText;
	/**
	 * This is true only inside clearFocus, and while it is set requestFocus refuses.
	 */
	private boolean mClearingFocus = false;
	private OnSearchTextChangeListener mListener;

	public MySearchActionView(Context context) {
		this(context, null);
	}

	public MySearchActionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.ab_search_view, this, true);
		mText = (EditText)findViewById(R.id.text);
		mClear = (ImageView)findViewById(R.id.clear);
		mText.addTextChangedListener(this);
		mClear.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Setting empty text triggers afterTextChanged, which hides this button and
				// reports an empty string to the listener.
				mText.setText("");
			}
		});
	}

	public void setOnSearchTextChangeListener(OnSearchTextChangeListener listener) {
		mListener = listener;
	}

	/**
	 * Called after every text change and on expansion, so the clear button appears only when there
	 * is something to clear.
	 */
	void updateViewsVisibility() {
		mClear.setVisibility(mText.getText().length() == 0 ? GONE : VISIBLE);
	}

	@Override
	public void onActionViewExpanded() {
		// Focus the text field and show the keyboard once the view is laid out.
		post(new Runnable() {
			@Override
			public void run() {
				mText.requestFocus();
				updateViewsVisibility();
				if (mListener != null) {
					// Reporting on expansion lets the listener react to text left over from an
					// earlier search, even though that text did not change.
					mListener.onSearchTextChange(mText.getText().toString());
				}
				InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
				}
			}
		});
	}

	@Override
	public void onActionViewCollapsed() {

		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			// Uses this view's window token so the keyboard opened on expansion is closed.
			imm.hideSoftInputFromWindow(getWindowToken(), 0);
		}
	}

	@Override
	public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
		// While clearFocus is running this returns false, so a focus request made during the clear
		// cannot put focus back into the text.
		return mClearingFocus ? false : mText.requestFocus(direction, previouslyFocusedRect);
	}

	@Override
	public void clearFocus() {
		// The flag is set before clearing and reset afterwards, so it only covers this call.
		mClearingFocus = true;
		super.clearFocus();
		mText.clearFocus();
		mClearingFocus = false;
	}

	@Override
	public void beforeTextChanged(CharSequence text, int i, int i1, int i2) {

	}

	@Override
	public void onTextChanged(CharSequence text, int i, int i1, int i2) {

	}

	@Override
	public void afterTextChanged(Editable editable) {
		// The clear button is updated first, then the listener receives the full current text, not
		// just the changed part.
		updateViewsVisibility();
		if (mListener != null) {
			mListener.onSearchTextChange(mText.getText().toString());
		}

	}
}
