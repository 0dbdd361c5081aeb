/*
 * Shows the event current at load time: name, logo, dates, description, phone and email panels,
 * and sponsor and partner logos, with buttons for the map and for registration. EventLoader builds
 * a LoaderResult in the background and keeps it in a static cache. The cache is reused while the
 * same event is current and no event or company data has changed. onLoadFinished passes the result
 * to renderData, which fills the views bound in onCreateView and wires click listeners to the
 * loaded event. The ScrollView offset is saved on pause and in instance state, and applied through
 * a posted Runnable on resume.
 */
package ru.jallarel;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.List;

import net.norrorio.android.imagesetter.SetImageViewDrawableAsyncTask;

import org.apmem.tools.layouts.FlowLayout;

import ru.jallarel.data.Company;
import ru.jallarel.data.Event;
import ru.jallarel.data.ImageLoader;
import ru.jallarel.data.Repository;
import ru.jallarel.util.OpenContactUtil;
import ru.jallarel.util.Util;

public class FragEvent extends DataStateVisualizingFragment implements
		LoaderManager.LoaderCallbacks<FragEvent.LoaderResult> {

	private static final String KEY_SCROLL_POS = "scrollPos";

	private static final int LOADER_ID = 1;

	/**
	 * Used to post the scroll restore so it runs after onResume returns rather than inside it.
	 */
	private final Handler mHandler = new Handler();

	private Repository mRepository;

	private ScrollView mContentView;
	private ImageView mLogoImageView;
	private TextView mNameTextView;
	private TextView mDatesTextView;
	private Button mOpenMapButton;
	private Button mRegisterButton;

	private TextView mInfoTextView;
	private ViewGroup mPhonePanel;
	private TextView mPhoneView;
	private ViewGroup mEmailPanel;
	private TextView mEmailView;
	private ViewGroup mSponsorsPanel;
	private FlowLayout mSponsorsView;
	private ViewGroup mPartnersPanel;
	private FlowLayout mPartnersView;
	/**
	 * Vertical offset applied on every resume; 0 is the top. It is never cleared, so each resume
	 * reuses the last saved or paused offset.
	 */
	private int mScrollToRestore = 0;

	private LayoutInflater mInflater;

	public FragEvent() {
		// Needed for onCreateOptionsMenu to be called, so the about item can appear.
		setHasOptionsMenu(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ActivityMain activity = (ActivityMain) getActivity();
		activity.getSupportActionBar().setTitle(R.string.title_event);
		activity.setMenuId(R.id.sideMenuItemEvent);
		activity.setAllowFullScreenSidebarTouch(true);
		mRepository = ((ExpoApplication) getActivity().getApplication())
				.getRepository();
		// mRepository is set first because initLoader can call onCreateLoader right away.
		getLoaderManager().initLoader(LOADER_ID, null, this);

		activity.setApricotSection("texts_AboutExhibition", "texts",
				"AboutExhibition");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mInflater = inflater;
		View res = inflater.inflate(R.layout.event, container, false);
		mNameTextView = (TextView) res.findViewById(R.id.name);
		mLogoImageView = (ImageView) res.findViewById(R.id.logo);
		mDatesTextView = (TextView) res.findViewById(R.id.dates);
		mOpenMapButton = (Button) res.findViewById(R.id.open_map);
		mRegisterButton = (Button) res.findViewById(R.id.register);
		mInfoTextView = (TextView) res.findViewById(R.id.info);
		mPhonePanel = (ViewGroup) res.findViewById(R.id.pnl_phone);
		mPhoneView = (TextView) res.findViewById(R.id.phone);
		mEmailPanel = (ViewGroup) res.findViewById(R.id.pnl_email);
		mEmailView = (TextView) res.findViewById(R.id.email);
		mSponsorsPanel = (ViewGroup) res.findViewById(R.id.pnl_sponsors);
		mSponsorsView = (FlowLayout) res.findViewById(R.id.sponsors);
		mPartnersPanel = (ViewGroup) res.findViewById(R.id.pnl_partners);
		mPartnersView = (FlowLayout) res.findViewById(R.id.partners);
		mContentView = (ScrollView) res.findViewById(R.id.content);
		if (savedInstanceState != null) {
			int storedScrollPos = savedInstanceState.getInt(KEY_SCROLL_POS);
			// getInt returns 0 for a missing key, so only a nonzero stored offset replaces the
			// default.
			if (storedScrollPos != 0) {
				mScrollToRestore = storedScrollPos;
			}
		}
		return res;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(KEY_SCROLL_POS, mContentView.getScrollY());
	}

	@Override
	public void onPause() {
		super.onPause();
		// Remembered so the next onResume scrolls back to it.
		mScrollToRestore = mContentView.getScrollY();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Posted rather than called directly, which defers the scroll until the message queue
		// reaches it. An offset of 0 just keeps the view at the top.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mContentView.scrollTo(0, mScrollToRestore);
			}
		});
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.event, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		// Only the about item is handled here; other items go to the superclass.
		if (item.getItemId() == R.id.action_about) {
			((ActivityMain) getActivity()).pushFragment(new FragAbout());
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public Loader<LoaderResult> onCreateLoader(int loaderId, Bundle args) {
		return new EventLoader(getActivity(), mRepository);
	}

	@Override
	public void onLoadFinished(Loader<LoaderResult> loader, LoaderResult result) {
		// A null result means the Repository had no event for the current time.
		if (result == null) {
			setDataState(false, DataLoadService.isUpdateRunning());
			renderNoData();
		} else {
			setDataState(DataState.HAS_DATA);
			renderData(result);
		}
	}

	@Override
	public void onLoaderReset(Loader<LoaderResult> loader) {
		setDataState(DataState.NO_DATA);
		renderNoData();
	}

	/**
	 * Does nothing, so after a reset or a missing event the views keep whatever was last rendered.
	 */
	protected void renderNoData() {

	}

	protected void renderData(LoaderResult data) {
		final Event event = data.event;
		final ImageLoader imageLoader = mRepository.getImageLoader();

		mNameTextView.setText(event.name);
		// The logo loads asynchronously into the view through the Repository's ImageLoader.
		new SetImageViewDrawableAsyncTask(mLogoImageView, event.logoUrl,
				imageLoader, null, null, null, null).exec();
		// A new format is built from the resource pattern on every render, and both the start and
		// the end time go through it into the dates string.
		SimpleDateFormat fmt = new SimpleDateFormat(
				getString(R.string.event_date_fmt));
		mDatesTextView.setText(getString(R.string.event_dates_fmt, Util
				.formatDate(getActivity(), fmt, event.timeStart), Util
				.formatDate(getActivity(), fmt, event.timeEnd)));

		// The listeners capture this render's event, so clicks act on the event last shown.
		mOpenMapButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				OpenContactUtil.openMap(getActivity(), event.coordinates);
			}
		});
		mRegisterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				FragRegister frag = new FragRegister();
				frag.setEventId(event.id);
				((ActivityMain) getActivity()).pushFragment(frag);
			}
		});

		Util.setViewVisibilityOnText(mInfoTextView, event.info);
		mInfoTextView.setText(event.info);

		Util.setViewVisibilityOnText(mPhonePanel, event.phone);
		// The click handler splits the same phone text into separate fields and lets
		// OpenContactUtil choose among them.
		mPhoneView.setText(OpenContactUtil.formatContactFields(event.phone));
		mPhonePanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				OpenContactUtil.openContactFromList(getActivity(),
						OpenContactUtil.ContactType.PHONE, OpenContactUtil
								.splitContactFields(event.phone));
			}
		});

		Util.setViewVisibilityOnText(mEmailPanel, event.email);
		mEmailView.setText(OpenContactUtil.formatContactFields(event.email));
		mEmailPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				OpenContactUtil.openContactFromList(getActivity(),
						OpenContactUtil.ContactType.EMAIL, OpenContactUtil
								.splitContactFields(event.email));
			}
		});

		// Each company panel is hidden when its list is empty, though its container is still
		// refilled.
		mSponsorsPanel.setVisibility(data.sponsors.size() > 0 ? View.VISIBLE:View.GONE);
		renderCompanyLogoList(data.sponsors, mSponsorsView);
		
		mPartnersPanel.setVisibility(data.partners.size() > 0 ? View.VISIBLE:View.GONE);
		renderCompanyLogoList(data.partners, mPartnersView);
		

	}

	private void renderCompanyLogoList(List<Company> companies,
			FlowLayout targetView) {
		// Cleared first so that a repeated render does not add a second copy of the companies.
		targetView.removeAllViews();
		for (Company company: companies) {
			// Companies with a logo URL show the image; those without one fall back to their name
			// as text.
			if (company.logoUrl != null) {
				// Inflated with the target as parent but not attached, so the layout's parameters
				// suit the FlowLayout before addView.
				ImageView logoView = (ImageView) mInflater.inflate(
						R.layout.company_logo, targetView, false);
				targetView.addView(logoView);
				new SetImageViewDrawableAsyncTask(logoView, company.logoUrl,
						mRepository.getImageLoader(), null, null, null, null)
						.exec();
			} else {
				TextView nameView = (TextView) mInflater.inflate(
						R.layout.company_name, targetView, false);
				nameView.setText(company.name);
				targetView.addView(nameView);
			}
		}
	}

	public static class LoaderResult {
		public Event event;
		public List<Company> sponsors;
		public List<Company> partners;
	}

	private static class EventLoader extends
			BroadcastDrivenDestroyingAsyncTaskLoader<LoaderResult> {

		private final Repository mRepository;

		public EventLoader(Context context, Repository repository) {
			super(context, "ACTION_EVENTS_LOADED",
					"ACTION_COMPANIES_LOADED");
			mRepository = repository;
		}

		@Override
		public LoaderResult loadInBackground() {
			Event event = mRepository.getEvent(System.currentTimeMillis());
			final LoaderResult res;
			// With no current event the result is null, and the cache is left as it is.
			if (event == null) {
				res = null;
			} else if (sCacheResult != null && sCacheResult.event.id == event.id
					&& !mRepository.isUpdatedSince(sCacheTime,
							"event", "company")) {
				// Cache hit: the event id is the same and no event or company data has changed
				// since sCacheTime. The cached object itself is returned.
				res = sCacheResult;
			} else {
				// Stamped before the reads, so a change made during them counts as newer on the
				// next load.
				sCacheTime = System.currentTimeMillis();
				res = new LoaderResult();
				res.event = event;
				res.sponsors = mRepository.readCompaniesFromCursorAndClose(mRepository
						.getSponsors(res.event.id));
				res.partners = mRepository.readCompaniesFromCursorAndClose(mRepository
						.getPartners(res.event.id));
				sCacheResult = res;
			}
			return res;
		}

		@Override
		public void onDestroyData(LoaderResult data) {
		}
	}

	/**
	 * Static cache shared by every EventLoader for the life of the process; sCacheTime marks when
	 * its read began.
	 */
	private static LoaderResult sCacheResult = null;
	private static long sCacheTime = 0;
}
