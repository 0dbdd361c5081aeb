/*
 * Shows the about screen: a static HTML text with working links, plus site and email rows whose
 * values come from string resources and open the matching contact on tap. onActivityCreated sets
 * the host's title, side menu item and sidebar touch behavior, and casts the activity, so the
 * fragment must be hosted by ActivityMain.
 */
package ru.jallarel;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.jallarel.util.OpenContactUtil;

public class FragAbout extends Fragment {
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		ActivityMain activity = (ActivityMain) getActivity();
		activity.getSupportActionBar().setTitle(R.string.title_about);
		activity.setMenuId(R.id.sideMenuItemEvent);
		activity.setAllowFullScreenSidebarTouch(true);
		activity.setApricotSection("about");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		final View res = inflater.inflate(R.layout.about, container, false);
		TextView textView = (TextView) res.findViewById(R.id.text);
		textView.setText(Html.fromHtml(getString(R.string.about_text)));
		// LinkMovementMethod makes the links in the HTML text respond to taps; without it they are
		// drawn but do nothing.
		textView.setMovementMethod(LinkMovementMethod.getInstance());

		((TextView) res.findViewById(R.id.site)).setText(
				OpenContactUtil.formatContactFields(getString(R.string.about_site_value)));
		// The row shows the formatted resource value, while the click handler splits the same raw
		// value into a list and passes it to openContactFromList with the SITE type.
		res.findViewById(R.id.pnl_site).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OpenContactUtil.openContactFromList(getActivity(),
						OpenContactUtil.ContactType.SITE,
						OpenContactUtil.splitContactFields(getString(R.string.about_site_value)));
			}
		});

		((TextView) res.findViewById(R.id.email)).setText(
				OpenContactUtil.formatContactFields(getString(R.string.about_email_value)));
		res.findViewById(R.id.pnl_email).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OpenContactUtil.openContactFromList(getActivity(),
						OpenContactUtil.ContactType.EMAIL,
						OpenContactUtil.splitContactFields(getString(R.string.about_email_value)));
			}
		});

		return res;
	}
}
