/*
 * Opens e-mail addresses, phone numbers, web sites and map coordinates in other apps through
 * ACTION_VIEW intents, and splits or reformats strings that hold several contact entries. Such
 * strings go through splitContactFields. openContactFromList either opens a single value directly
 * or lets the user pick one from a dialog before calling openContact. When no activity handles the
 * URI, a dialog shows a message chosen for the contact kind.
 */
package ru.jallarel.util;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.Locale;

import ru.jallarel.R;
import ru.jallarel.data.GPSCoordinates;

public class OpenContactUtil {
	private static final String TAG = "EXPO-OpenContactUtil";

	public enum ContactType {EMAIL, SITE, PHONE};
	
	/**
	 * Splits string containing contacts into separate entries,
	 * trims leading and trailing spaces of each.
	 * @param contactStr source string with contacts separated by commas or semicolons
	 * @return array of clean up strings from the source ({@code null} if passed {@code null})
	 */
	public static String[] splitContactFields(String contactStr) {
		if (contactStr==null) return null;
		String[] res = contactStr.split("[,;]\\s*");
		for(int i = 0; i < res.length; i++){
			res[i] = res[i].trim();
		}
		return res;
	}
	
	/**
	 * Puts each split entry on its own line, separated by a comma and a newline.
	 */
	public static String formatContactFields(String contactStr) {
		if (contactStr==null) return null;
		return StringUtil.joinStrings(",\n", splitContactFields(contactStr));
	}

	/**
	 * An empty array does nothing. With several values, the dialog lists them and the tapped index
	 * picks the one to open.
	 */
	public static void openContactFromList(final Context context, final ContactType type, final String[] values) {
		if (values.length==1) {
			openContact(context, type, values[0]);
		} else if (values.length>1) {
				new AlertDialog.Builder(context)
				.setCancelable(true)
				.setItems(values, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int idx) {
						openContact(context, type, values[idx]);
						dialog.dismiss();
					}
				})
				.create().show();
		}
	}
	
	public static void openContact(Context context, ContactType type, String value) {
		String uri=null;
		// The generic URL message is the fallback, and each case below replaces it with a
		// type-specific one.
		int errorMessageResId=R.string.message_no_url_activity;
		switch(type){
			case EMAIL:
				uri=String.format(Locale.ENGLISH, "mailto:%s", value);
				errorMessageResId=R.string.message_no_mailto_activity;
				break;
			case PHONE:
				uri = String.format(Locale.ENGLISH, "tel:%s", value);
				errorMessageResId=R.string.message_no_tel_activity;
				break;
			case SITE:
				uri =!(value.startsWith("http://") || value.startsWith("https://") || value.startsWith("ftp://"))?
						"http://"+value:value;
				errorMessageResId=R.string.message_no_url_activity;
				break;
			default:
				Log.e(TAG, "Unknown contact type: '"+type+"'");
				break;
		}
		// uri stays null only when no case matched, and then nothing is started.
		if (uri!=null) {
			try{
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
			} catch(ActivityNotFoundException e){
    			new AlertDialog.Builder(context)
    			.setCancelable(true)
    			.setMessage(errorMessageResId)
    			.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialogInterface, int arg1) {
						dialogInterface.dismiss();
					}
				})
    			.create().show();
    		}
		}
	}
	
	public static void openMap(Context context, GPSCoordinates coordinates) {
		if (coordinates!=null) {
			// Locale.ENGLISH keeps a dot as the decimal separator, and %f writes six decimals, as
			// in geo:55.750000,37.620000.
			String uri = String.format(Locale.ENGLISH, "geo:%f,%f",
					coordinates.latitude, coordinates.longitude);
			try{
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
			} catch(ActivityNotFoundException e){
    			new AlertDialog.Builder(context)
    			.setCancelable(true)
    			.setMessage(R.string.message_no_geo_activity)
    			.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialogInterface, int arg1) {
						dialogInterface.dismiss();
					}
				})
    			.create().show();
    		}
		}
	}
}
