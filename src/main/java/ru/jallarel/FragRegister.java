/*
 * A registration form screen that sends the user's entries for one event to the server and shows
 * what the server replies. onCreateView builds the labelled inputs, and the send button starts a
 * loader whose onCreateLoader captures the form through collectData. RegistrationLoader posts that
 * JSON in the background and wraps either the parsed reply or the exception in a LoaderResult.
 * onLoadFinished closes the progress dialog, destroys the loader and passes the reply to
 * handleResponse. handleResponse shows a success or error dialog, or puts each field error on the
 * input whose tag matches it. setEventId must be called before sending, and the id is kept across
 * recreation through the saved state.
 */
package ru.jallarel;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.jallarel.util.HttpUtil;

public class FragRegister extends Fragment implements LoaderManager.LoaderCallbacks<FragRegister.LoaderResult> {
	private ProgressDialog mProgressDialog;
	/**
	 * The id picks the server endpoint that RegistrationLoader posts to; onActivityCreated
	 * replaces it with the saved value when the fragment is recreated.
	 */
	public void setEventId(long mEventId) {
		this.mEventId = mEventId;
	}
	private long mEventId;
	/**
	 * The click handler, the cancel listener and onLoadFinished all use this one id, so they all
	 * act on the same loader.
	 */
	private final int LOADER_ID = 1;
	private static final String TAG = "EXPO-" + FragRegister.class.getSimpleName();
	private static final String KEY_EVENT_ID = "eventId";

	private InputView mEmailInput;
	private InputView mPasswordInput;
	private InputView mPassword2Input;
	private InputView mFirstNameInput;
	private InputView mLastNameInput;
	private InputView mCountryInput;
	private InputView mIndexInput;
	private InputView mCityInput;
	private InputView mAreaInput;
	private InputView mPhoneInput;
	private InputView mAddressInput;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The saved id takes precedence over any value set earlier, so a recreated fragment still
		// posts to the same event.
		if (savedInstanceState != null)
			mEventId = savedInstanceState.getLong(KEY_EVENT_ID);
		
		// The cast assumes the host is ActivityMain; any other host throws ClassCastException
		// here.
		ActivityMain activity = (ActivityMain) getActivity();
		activity.getSupportActionBar().setTitle(R.string.title_register);
		activity.setMenuId(R.id.sideMenuItemEvent);
		activity.setAllowFullScreenSidebarTouch(true);
		activity.setApricotSection("Register");
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong(KEY_EVENT_ID, mEventId);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.register, container, false);
		
		mEmailInput = (InputView)v.findViewById(R.id.email);
		mEmailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		mEmailInput.setLabel(R.string.register_email);

		mPasswordInput = (InputView)v.findViewById(R.id.password);
		// setPassword masks the characters and sets a password input type; it is applied to both
		// password fields.
		mPasswordInput.setPassword();
		mPasswordInput.setLabel(R.string.register_password);

		mPassword2Input = (InputView)v.findViewById(R.id.password2);
		mPassword2Input.setPassword();
		mPassword2Input.setLabel(R.string.register_password2);

		mFirstNameInput = (InputView)v.findViewById(R.id.firstname);
		mFirstNameInput.setLabel(R.string.register_firstname);

		mLastNameInput = (InputView)v.findViewById(R.id.lastname);
		mLastNameInput.setLabel(R.string.register_lastname);

		mCountryInput = (InputView)v.findViewById(R.id.country);
		mCountryInput.setLabel(R.string.register_country);

		mIndexInput = (InputView)v.findViewById(R.id.index);
		mIndexInput.setLabel(R.string.register_index);

		mCityInput = (InputView)v.findViewById(R.id.city);
		mCityInput.setLabel(R.string.register_city);

		mAreaInput = (InputView)v.findViewById(R.id.area);
		mAreaInput.setLabel(R.string.register_area);

		mPhoneInput = (InputView)v.findViewById(R.id.phone);
		mPhoneInput.setInputType(InputType.TYPE_CLASS_PHONE);
		mPhoneInput.setLabel(R.string.register_phone);

		mAddressInput = (InputView)v.findViewById(R.id.address);
		mAddressInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
		mAddressInput.setLabel(R.string.register_address);
		
		v.findViewById(R.id.send_data).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// initLoader calls onCreateLoader only when no loader with LOADER_ID exists. A
				// second tap while a request is running reuses that loader and does not capture
				// the form again.
				getLoaderManager().initLoader(LOADER_ID, null, FragRegister.this);

				mProgressDialog = new ProgressDialog(getActivity());
				mProgressDialog.setMessage(getString(R.string.register_progress_text));
				mProgressDialog.setIndeterminate(true);
				mProgressDialog.setCancelable(true);
				// Destroying the loader on cancel means onLoadFinished is not called for that
				// request, so no result dialog appears after the user backs out.
				mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						getLoaderManager().destroyLoader(LOADER_ID);
					}
				});
				mProgressDialog.show();
			}
		});
		
		return v;
	}

	/**
	 * Each key is the input's tag and each value is its current text, so the server field names
	 * come from the layout tags. Both password fields are included. An input without a tag makes
	 * getTag().toString() throw, and that field is logged and skipped instead of failing the whole
	 * form.
	 */
	private JSONObject collectData() {
		JSONObject res = new JSONObject();
		
		for (InputView v : new InputView[] {
				mEmailInput,
				mPasswordInput,
				mPassword2Input,
				mFirstNameInput,
				mLastNameInput,
				mCountryInput,
				mIndexInput,
				mCityInput,
				mAreaInput,
				mAddressInput,
				mPhoneInput,
		}) {
			try {
				res.put(v.getTag().toString(), v.getText().toString());
			} catch (Exception ex) { Log.e(TAG, "Error putting value to JSONObject", ex); }
		}
		return res;
	}
	
	/**
	 * A missing "success" makes getBoolean throw JSONException, which onLoadFinished turns into
	 * the generic error dialog. "errors" is read in two forms: optJSONArray returns null when it
	 * is an object, and optJSONObject returns null when it is an array. As a result, at most one
	 * of errors and error is non-null.
	 */
	private void handleResponse(JSONObject response) throws JSONException {
		boolean success = response.getBoolean("success");
		JSONArray errors = response.optJSONArray("errors");
		JSONObject error = response.optJSONObject("errors");
		
		if (success) {
			// A server-supplied "alert" replaces the built-in success text; either way the dialog
			// closes the form when it is dismissed.
			JSONObject alert = response.optJSONObject("alert");
			if (alert == null) {
				showMessage(R.string.register_success_title, R.string.register_success_text, true);
			} else {
				showMessage(alert.getString("title"), alert.getString("message"), true);
			}
		} else {
			if (errors != null) {
				for (int i=0; i<errors.length(); i++) {
					JSONObject fieldError = errors.getJSONObject(i);
					// A location is matched against the view tags, the same tags used as keys in
					// collectData, so each error appears under the field that sent the value.
					// Locations that match no InputView are ignored.
					View v = getView().findViewWithTag(fieldError.getString("location"));
					if (v != null && v instanceof InputView) {
						((InputView)v).showError(fieldError.getString("message"));
					}
				}
			} else {
				if (error != null) {
					// A single error object shows the server's message under the local error
					// title.
					showMessage(getString(R.string.register_error_title), error.getString("message"), false);
				} else {
					showMessage(R.string.register_error_title, R.string.register_error_text, false);
				}
			}
		}
	}
	
	/**
	 * Resolves the resource ids and delegates to the String overload.
	 */
	private void showMessage(int titleResId, int textResId, final boolean closeOnDismiss) {
		showMessage(getString(titleResId), getString(textResId), closeOnDismiss);
	}

	/**
	 * With closeOnDismiss set, both the OK button and cancelling the dialog pop the back stack, so
	 * the form closes however the dialog ends. Without it, the dialog just closes and the form
	 * stays open for corrections.
	 */
	private void showMessage(String title, String text, final boolean closeOnDismiss) {
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity())
			.setCancelable(true)
			.setTitle(title)
			.setMessage(text)
			.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					if (closeOnDismiss) {
						getActivity().getSupportFragmentManager().popBackStack();
					}
				}
			});
		if (closeOnDismiss) {
			b.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					getActivity().getSupportFragmentManager().popBackStack();
				}
			});
		}
		b.create().show();

	}

	@Override
	public Loader<LoaderResult> onCreateLoader(int i, Bundle bundle) {
		// The form is captured when the loader is created, so the request carries the values
		// present at the moment the button was tapped.
		return new RegistrationLoader(getActivity(), mEventId, collectData());
	}

	@Override
	public void onLoadFinished(Loader<LoaderResult> loader, LoaderResult response) {
		// mProgressDialog can be null when the result reaches a fragment instance that never
		// showed the dialog, so it is checked before dismissing.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		
		// Destroying the finished loader lets the next tap create a new loader with fresh form
		// data. Otherwise initLoader would reuse this one and deliver its old result again.
		getLoaderManager().destroyLoader(LOADER_ID);
		
		// Network, HTTP and parse failures all arrive as response.ex, and they show the same
		// generic error as a malformed reply.
		if (response.ex != null) {
			showMessage(R.string.register_error_title, R.string.register_error_text, false);
		} else {
			try {
				handleResponse(response.res);
			} catch (JSONException e) {
				showMessage(R.string.register_error_title, R.string.register_error_text, false);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<LoaderResult> loader) {

	}
	
	/**
	 * loadInBackground sets exactly one of the two fields: res when the reply parsed as JSON, ex
	 * otherwise.
	 */
	public static class LoaderResult {
		public JSONObject res;
		public Exception ex;
	}
	
	private static class RegistrationLoader extends BroadcastDrivenDestroyingAsyncTaskLoader<LoaderResult> {
		private final JSONObject mData;
		private final long mEventId;

		public RegistrationLoader(Context context, long eventId, JSONObject data) {
			super(context);
			mEventId = eventId;
			mData = data;
		}

		@Override
		public LoaderResult loadInBackground() {
			// The URL is the api_url_base resource plus the event path; for example, an event id
			// of 42 gives base + "/events/42/registration".
			HttpPost post = new HttpPost(getContext().getString(R.string.api_url_base) +
				"/events/" + mEventId + "/registration");
			post.addHeader("Content-type", "application/json");
			post.addHeader("Accept", "application/json");
			// Sends the device locale's language code so the server can localise the messages that
			// handleResponse displays.
			post.addHeader("Accept-Language", getContext().getResources().getConfiguration().locale.getLanguage());
			
			LoaderResult result = new LoaderResult();
			
			try {
				// Every failure in this block is caught and stored in result.ex: building the
				// UTF-8 body, the HTTP call, or a reply that is not a JSON object.
				post.setEntity(new StringEntity(mData.toString(), "utf-8"));
				
				String response = HttpUtil.readHttpResponseAsString(post);
				result.res = new JSONObject(response);
			} catch (Exception ex) {
				result.ex = ex;
				Log.e(TAG, "Error sending request or parsing response", ex);
			}
			
			return result;
		}

		@Override
		public void onDestroyData(LoaderResult data) {

		}
	}
}
