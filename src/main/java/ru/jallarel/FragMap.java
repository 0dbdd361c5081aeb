/*
 * Shows the places of the current event either as a zoomable SVG map or as a plain list, under a
 * row of breadcrumbs for the places above it. A main loader uses the place and pin ids to work out
 * which place to show, its breadcrumbs, the places that may be pinned and the parsed SVG, and
 * renderData turns that result into views. Tapping a map element starts a second loader that looks
 * up what lies under that element. Its result either pushes a deeper FragMap, opens a company or
 * action page, or shows a picker dialog. Each pushed back stack entry is named after the id of the
 * place on screen when it was pushed, so a breadcrumb can pop back to it later.
 */
package ru.jallarel;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.larvalabs.svgandroid_fork.SVG;
import com.larvalabs.svgandroid_fork.SVGElement;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import ru.jallarel.data.Action;
import ru.jallarel.data.Company;
import ru.jallarel.data.Event;
import ru.jallarel.data.Place;
import ru.jallarel.data.PlaceBreadCrumb;
import ru.jallarel.data.Repository;
import ru.jallarel.util.Util;

@SuppressWarnings("deprecation")
public class FragMap extends DataStateVisualizingFragment {
	private static final String
		TAG = "EXPO-FragMap"
	;

	/**
	 * Handler on the thread that builds the fragment; used to run work after a loader callback has
	 * returned and to clear the selection after a delay.
	 */
	private final Handler mHandler = new Handler();

	/**
	 * Loader ids: one for the map content, one restarted for each element selection.
	 */
	private static final int
		MAIN_LOADER_ID = 1,
		PLACE_INFO_LOADER_ID = 2
	;

	/**
	 * The first two keys carry the place info loader's arguments; the last two save the ids across
	 * instance state.
	 */
	private static final String
		KEY_ANCESTOR_ID = "ancestorId",
		KEY_SVG_ID = "svgId",
		KEY_PLACE_ID = "placeId",
		KEY_PIN_ID = "pinId"
	;

	private LayoutInflater mInflater;
	private Repository mRepository;
	private ListView mList;
	private LinearLayout mBreadcrumbsPanel;
	private MapView mMapView;
	private Place mCurrentPlace;

	/**
	 * A null place id means the top level; a non-null pin id switches MainLoader into path mode.
	 */
	private Long mPlaceId = null;
	private Long mPinId = null;
	/**
	 * Set when ids change before the fragment is added; onActivityCreated then restarts the loader
	 * instead of reusing an old one.
	 */
	private boolean mNeedToRestart = false;
	private SimpleDateFormat mDateFormat;
	/**
	 * Together with mOnCreateViewCalled this feeds isRestoredFromBackStack.
	 */
	private boolean mOnCreateCalled = false;
	private boolean mOnCreateViewCalled = false;

	/**
	 * Must be called before or after attach; onCreateLoader reads mPlaceId and mPinId, so a live
	 * loader has to be restarted to see the new values.
	 */
	public void setPlaceAndPinId(Long placeId, Long pinId) {
		mPlaceId = placeId;
		mPinId = pinId;
		if (isAdded())
			getLoaderManager().restartLoader(MAIN_LOADER_ID, null, mMainLoaderCallbacks);
		else
			mNeedToRestart = true;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Log.d(TAG, "onActivityCreated");
		// Saved ids override any set earlier, and they must be in place before the loader below is
		// created, because onCreateLoader reads the fields.
		if (savedInstanceState != null) {
			mPlaceId = (Long)savedInstanceState.getSerializable(KEY_PLACE_ID);
			mPinId = (Long)savedInstanceState.getSerializable(KEY_PIN_ID);
		}

		final ActivityMain activity = (ActivityMain)getActivity();

		activity.getSupportActionBar().setTitle(R.string.title_map);
		activity.setMenuId(R.id.sideMenuItemMap);
		activity.setAllowFullScreenSidebarTouch(false);

		mDateFormat = Util.createDateFormat(activity, getString(R.string.map_action_date_fmt));
		// mRepository has to be assigned before initLoader or restartLoader, which may call
		// onCreateLoader right away and pass the repository on.
		mRepository = ((ExpoApplication)getActivity().getApplication()).getRepository();
		// initLoader would reuse an existing loader that was built with the old ids, so a pending
		// change forces a restart.
		if (mNeedToRestart) {
			getLoaderManager().restartLoader(MAIN_LOADER_ID, null, mMainLoaderCallbacks);
			mNeedToRestart = false;
		} else
			getLoaderManager().initLoader(MAIN_LOADER_ID, null, mMainLoaderCallbacks);

		activity.setApricotSection("Map");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mOnCreateCalled = true;
		Log.d(TAG, "onCreate");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(KEY_PLACE_ID, mPlaceId);
		outState.putSerializable(KEY_PIN_ID, mPinId);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mOnCreateViewCalled = true;
		Log.d(TAG, "onCreateView");

		mInflater = inflater;
		View res = inflater.inflate(R.layout.map, container, false);

		mBreadcrumbsPanel = (LinearLayout)res.findViewById(R.id.pnl_breadcrumbs);
		mList = (ListView)res.findViewById(R.id.list);
		mMapView = (MapView)res.findViewById(R.id.map);

		// The pin graphic is anchored at its bottom centre, so its tip sits on the pinned point.
		mMapView.setPinDrawable(getResources().getDrawable(R.drawable.pin), Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);

		// LAYER_TYPE_SOFTWARE and setLayerType exist only from API 11, hence the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			mMapView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		// Fill paint used to highlight the element the user has selected.
		Paint p = new Paint();
		p.setStyle(Paint.Style.FILL);
		p.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
		p.setColor(getResources().getColor(R.color.map_highlight_color));
		mMapView.setSelectedElementFillPaint(p);
		return res;
	}

	/**
	 * Clearing both flags here lets isRestoredFromBackStack tell a view rebuilt for a fragment
	 * instance that still exists apart from a brand-new fragment.
	 */
	@Override public void onDestroyView() {
		super.onDestroyView();
		mOnCreateViewCalled = false;
		mOnCreateCalled = false;
	}

	/**
	 * New fragment: onCreate and onCreateView both set their flags, so this returns false. Coming
	 * back from the back stack: onDestroyView cleared both, onCreate does not run again, only
	 * onCreateView does, so this returns true.
	 */
	private boolean isRestoredFromBackStack() {
		return !mOnCreateCalled && mOnCreateViewCalled;
	}

	private final LoaderManager.LoaderCallbacks<MainLoaderResult> mMainLoaderCallbacks = new LoaderManager.LoaderCallbacks<MainLoaderResult>() {
		@Override public Loader<MainLoaderResult> onCreateLoader(int id, Bundle args) {
			return new MainLoader(getActivity(), mRepository, mPlaceId, mPinId);
		}

		// A null result comes from MainLoader when there is no current event, no pin path, or the
		// SVG fails to load.
		@Override public void onLoadFinished(Loader<MainLoaderResult> loader, MainLoaderResult data) {
			if (data == null) {
				setDataState(false, DataLoadService.isUpdateRunning());
				renderNoData();
			} else {
				setDataState(DataState.HAS_DATA);
				renderData(data);
			}
		}

		@Override public void onLoaderReset(Loader<MainLoaderResult> loader) {
			setDataState(DataState.NO_DATA);
			renderNoData();
		}
	};

	private final LoaderManager.LoaderCallbacks<PlaceInfo> mPlaceInfoLoaderCallbacks = new LoaderManager.LoaderCallbacks<PlaceInfo>() {
		@Override public Loader<PlaceInfo> onCreateLoader(int id, Bundle args) {
			// args are never null here, because handleElementSelection always passes a filled
			// bundle.
			return new PlaceInfoLoader(getActivity(), mRepository, args.getLong(KEY_ANCESTOR_ID), args.getString(KEY_SVG_ID));
		}

		@Override public void onLoadFinished(Loader<PlaceInfo> loader, PlaceInfo placeInfo) {
			if (placeInfo == null)
				showNoInfoForPlace();
			else
				showPlaceInfo(placeInfo);
			// Destroying the loader stops it from delivering the same result again later, which
			// would reopen the dialog or push the page a second time.
			getLoaderManager().destroyLoader(PLACE_INFO_LOADER_ID);
		}

		@Override public void onLoaderReset(Loader<PlaceInfo> loader) {
			hidePlaceInfo();
		}
	};

	protected void renderData(final MainLoaderResult data) {
		mCurrentPlace = data.placeToShow;
		
		mBreadcrumbsPanel.removeAllViews();
		// Each crumb gets weight 1 against a sum equal to their count, so the crumbs share the
		// width equally.
		mBreadcrumbsPanel.setWeightSum(data.breadCrumbs.size());

		ListIterator<PlaceBreadCrumb> iter = data.breadCrumbs.listIterator();
		while (iter.hasNext()) {
			final PlaceBreadCrumb pbc = iter.next();

			View v = mInflater.inflate(R.layout.map_breadcrumb, mBreadcrumbsPanel, false);
			((TextView)v.findViewById(R.id.text)).setText(pbc.title);
			// Only crumbs with a later crumb are clickable; the last one is the place on screen
			// and has no background.
			if (iter.hasNext()) {
				v.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						// The current pin id is passed along, so a new map opened from a crumb
						// keeps the same pin.
						openMapInBackStackOrNew(pbc.placeId, mPinId);
					}
				});
				v.setBackgroundResource(R.drawable.bg_breadcrumbs);
			} else
				v.setBackgroundDrawable(null);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F);
			mBreadcrumbsPanel.addView(v, lp);
		}

		// With neither a place nor a list, only the breadcrumbs change and both views keep their
		// old state.
		if (data.placeToShow != null || data.placeList != null) {
			// No SVG means list mode. placeList may be null when a single place without a map was
			// chosen; the adapter then shows an empty list.
			if (data.svg == null) {
				mMapView.setVisibility(View.GONE);
				mList.setVisibility(View.VISIBLE);
				
				mList.setAdapter(new PlaceListAdapter(data.placeList));
				mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// The back stack entry is named after the current place id, or is unnamed
						// at the top level, so breadcrumbs can pop back to it.
						FragMap frag = new FragMap();
						frag.setPlaceAndPinId(data.placeList.get(position).id, null);
						((ActivityMain)getActivity()).pushFragment(frag, mCurrentPlace == null ? null : "" + mCurrentPlace.id);
					}
				});
			} else {
				mMapView.setVisibility(View.VISIBLE);
				mList.setVisibility(View.GONE);

				mMapView.setSvgMap(data.svg);
				// Posted so the view has been laid out and getWidth and getHeight are non-zero.
				// Example: a factor of 3.0, a 2000x1000 map in a 1000x1500 view gives min(3/2,
				// 3/0.667) = min(1.5, 4.5) = 1.5. The outer max keeps the zoom limit at 1.0 or
				// more.
				mMapView.post(new Runnable() {
					@Override public void run() {
						float maxScreens = getResources().getInteger(R.integer.maxScreensPerMapWidh_x10) / 10.0F;
						mMapView.setMaxScale(
								Math.max(
										1.0F,
										Math.min(
												maxScreens / (mMapView.getMapIntrinsicWidth() / (float)mMapView.getWidth()),
												maxScreens / (mMapView.getMapIntrinsicHeight() / (float)mMapView.getHeight())
										)
								)
						);
					}
				});
				// Walks the path backwards from its end and pins the first place whose svgId
				// exists as an element in this SVG.
				if (data.possiblePlacesToPin != null) {
					String pinned = null;
					ListIterator<Place> placeIter = data.possiblePlacesToPin.listIterator(data.possiblePlacesToPin.size());
					final Map<String, SVGElement> map = data.svg.getElementMap();
					while (placeIter.hasPrevious()) {
						Place p = placeIter.previous();
						if (p.svgId != null && map.containsKey(p.svgId)) {
							pinned = p.svgId;
							break;
						}
					}

					// The pin is set only for a fresh fragment, not when its view is rebuilt from
					// the back stack.
					if (pinned != null && !isRestoredFromBackStack())
						mMapView.setPinnedElement(pinned);
				}
				

				// The shown place's id becomes the ancestor, so the svg id is looked up only among
				// that place's descendants.
				mMapView.setOnElementSelectionChangedListener(new MapView.OnElementSelectionChangedListener() {
					@Override public void onElementSelectionChanged(SVGElement element) {
						handleElementSelection(data.placeToShow.id, element == null ? null : element.getId());
					}
				});
			}
		}
	}

	protected void renderNoData() {
		mCurrentPlace = null;
	}

	/**
	 * popBackStackImmediate with POP_BACK_STACK_INCLUSIVE removes the entry with that name and
	 * every entry above it, uncovering the map that pushed it. It returns false when no such entry
	 * exists, and then a new map is pushed. mCurrentPlace is non-null here, since crumbs exist
	 * only when a place is shown.
	 */
	private void openMapInBackStackOrNew(Long placeId, Long pinId) {
		FragmentManager fm = getActivity().getSupportFragmentManager();
		if (!fm.popBackStackImmediate("" + placeId, FragmentManager.POP_BACK_STACK_INCLUSIVE)) {
			FragMap frag = new FragMap();
			frag.setPlaceAndPinId(placeId, pinId);
			((ActivityMain)getActivity()).pushFragment(frag, "" + mCurrentPlace.id);
		}
	}

	/**
	 * A null svg id means the selection was cleared.
	 */
	private void handleElementSelection(long ancestorId, String svgId) {
		if (svgId == null)
			hidePlaceInfo();
		else {
			Bundle args = new Bundle();
			args.putLong(KEY_ANCESTOR_ID, ancestorId);
			args.putString(KEY_SVG_ID, svgId);
			// Restarting, not init, makes each new selection query again with its own arguments.
			getLoaderManager().restartLoader(PLACE_INFO_LOADER_ID, args, mPlaceInfoLoaderCallbacks);
		}
	}

	private void showPlaceInfo(final PlaceInfo pi) {
		mHandler.post(new Runnable() {
			@Override public void run() {
				// Nested maps win over actions and companies; a place that has both opens its
				// maps.
				if (pi.mapRoots.size() > 0)
					showPlaces(pi.mapRoots);
				else if (pi.actions.size() > 0 || pi.companies.size() > 0)
					showActionsAndCompanies(pi.companies, pi.actions);
				else
					showNoInfoForPlace();
			}
		});
	}

	/**
	 * Clears the selection after 200 ms, so the highlight is briefly visible before it goes.
	 */
	private void showNoInfoForPlace() {
		hidePlaceInfo();

		Toast.makeText(getActivity(), R.string.toast_no_info_for_place, Toast.LENGTH_SHORT).show();

		mHandler.postDelayed(new Runnable() {
			@Override public void run() {
				mMapView.setSelectedElement(null);
			}
		}, 200L);
	}

	private void hidePlaceInfo() {
	}
	
	/**
	 * A single place opens at once; several are offered in a cancelable picker dialog.
	 */
	private void showPlaces(final List<Place> places) {
		if (places.size() == 1)
			showPlace(places.get(0));
		else {
			new AlertDialog.Builder(getActivity())
				.setCancelable(true)
				.setAdapter(new PlaceListAdapter(places), new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int position) {
						dialog.dismiss();
						showPlace(places.get(position));
					}
				})
				.create()
				.show()
			;
		}
	}

	/**
	 * Relies on mCurrentPlace being set; this is reached only through map selection, where
	 * renderData stored a non-null place.
	 */
	private void showPlace(final Place place) {
		FragMap frag = new FragMap();
		frag.setPlaceAndPinId(place.id, null);
		((ActivityMain)getActivity()).pushFragment(frag, "" + mCurrentPlace.id);
	}

	private void showActionsAndCompanies(final List<Company> companies, final List<Action> actions) {
		// Exactly one action with no companies, or exactly one company with no actions, skips the
		// dialog.
		if (companies.size() == 0 && actions.size() == 1)
			openAction(actions.get(0).id);
		else if (companies.size() == 1 && actions.size() == 0)
			openCompany(companies.get(0).id);
		else {
			// Capacity leaves room for the two possible section headers.
			final List<Item> items = new ArrayList<Item>(companies.size() + actions.size() + 2);
			if (companies.size() > 0) {
				// Header ids 1 and 2 become item ids -1 and -2, apart from action ids and company
				// ids.
				items.add(new TitleItem(1L, getString(R.string.map_companies_title)));
				for (Company c : companies)
					items.add(new CompanyItem(c.id, c.name));
			}

			if (actions.size() > 0) {
				items.add(new TitleItem(2L, getString(R.string.map_actions_title)));
				for (Action a : actions)
					items.add(new ActionItem(a.id, a.title, a.dateStart, a.sectionName));
			}

			new AlertDialog.Builder(getActivity())
				.setCancelable(true)
				.setAdapter(new PopupListAdapter(items), new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int position) {
						Item item = items.get(position);
						
						// Header rows are disabled by the adapter, so the dialog stays open if one
						// is reached.
						if (item instanceof ActionItem) {
							dialog.dismiss();
							openAction(((ActionItem)item).id);
						} else if (item instanceof CompanyItem) {
							dialog.dismiss();
							openCompany(((CompanyItem)item).id);
						}
					}
				})
				.create()
				.show()
			;
		}
	}

	private void openAction(long actionId) {
		FragActionArticle frag = new FragActionArticle();
		frag.setActionId(actionId);
		((ActivityMain)getActivity()).pushFragment(frag);
	}

	private void openCompany(long companyId) {
		FragParticipantArticle frag = new FragParticipantArticle();
		frag.setCompanyId(companyId);
		((ActivityMain)getActivity()).pushFragment(frag);
	}

	/**
	 * Takes the ids at construction, so a change to them takes effect only through restartLoader.
	 */
	private static class MainLoader extends BroadcastDrivenDestroyingAsyncTaskLoader<MainLoaderResult> {
		private final Repository mRepository;
		private final Long mPlaceId;
		private final Long mPinId;

		public MainLoader(Context context, Repository repository, Long placeId, Long pinId) {
			super(context, "ACTION_PLACES_LOADED");
			mRepository = repository;
			mPlaceId = placeId;
			mPinId = pinId;
		}

		@Override
		public MainLoaderResult loadInBackground() {
			// The event is chosen by the current time; with no event the fragment shows the
			// no-data state.
			Event currentEvent = mRepository.getEvent(System.currentTimeMillis());
			if (currentEvent == null)
				return null;

			MainLoaderResult result = new MainLoaderResult();
			// Without a pin, the map roots under mPlaceId are listed; exactly one root is shown
			// directly instead. Otherwise mPlaceId itself is fetched to supply the breadcrumbs.
			if (mPinId == null) {
				List<Place> places = mRepository.getMapRoots(currentEvent.id, mPlaceId, false);
				if (places.size() == 1)
					result.placeToShow = places.get(0);
				else {
					result.placeList = places;
					result.placeToShow = mPlaceId == null ? null : mRepository.getPlace(mPlaceId);
				}
			} else {
				List<Place> path = mRepository.getPathFromTopmostPlaceWithMap(currentEvent.id, mPinId);
				if (path == null || path.size() == 0) {
					Log.e(TAG, "No path found for place " + mPinId);
					return null;
				}
				if (path.size() == 1)
					result.placeToShow = path.get(0);
				else {
					ListIterator<Place> iter = path.listIterator(path.size());
					// Walking up from the pin, only places at or above the selected place may be shown
					boolean afterSelectedPlace = mPlaceId == null;

					while (iter.hasPrevious()) {
						Place p = iter.previous();
						// The pin's own place is skipped, so the map shown is one of its
						// ancestors. Example: path [Hall(map), Floor(map), Booth] with Booth
						// pinned: if mPlaceId is null, Floor is chosen. If mPlaceId is Hall, Floor
						// is passed over and Hall is chosen. If nothing qualifies, placeToShow
						// stays null.
						if (mPinId.equals(p.id))
							continue;
						if (mPlaceId != null && mPlaceId.equals(p.id))
							afterSelectedPlace = true;
						if (afterSelectedPlace && p.mapUrl != null) {
							result.placeToShow = p;
							result.possiblePlacesToPin = path;
							break;
						}
					}
				}
			}

			// Breadcrumbs keep only the places on the path that have a map, plus the shown place
			// itself even without one.
			result.breadCrumbs = new ArrayList<PlaceBreadCrumb>();
			if (result.placeToShow != null) {
				List<Place> path = mRepository.getPathFromTopmostPlaceWithMap(currentEvent.id, result.placeToShow.id);
				for (Place p : path) {
					if (p.mapUrl != null || p.equals(result.placeToShow))
						result.breadCrumbs.add(new PlaceBreadCrumb(p));
				}
			}

			// A place without a map URL returns with no SVG, which makes renderData use list mode.
			if (result.placeToShow == null || result.placeToShow.mapUrl == null)
				return result;

			// Any exception while loading the SVG discards the whole result and gives the no-data
			// state.
			try {
				result.svg = mRepository.getSvgLoader().load(result.placeToShow.mapUrl, new String[]{"wifi", "cafe"});
			} catch (Exception ex) {
				Log.e(TAG, "Error loading svg", ex);
				return null;
			}
			
			return result;
		}

		@Override
		public void onDestroyData(MainLoaderResult data) {
		}
	}

	/**
	 * placeList is set only when there is no single root; possiblePlacesToPin only in pin mode;
	 * svg only when the shown place has a map.
	 */
	public static class MainLoaderResult {
		SVG svg;
		List<PlaceBreadCrumb> breadCrumbs;
        Place placeToShow;
        List<Place> placeList;
        List<Place> possiblePlacesToPin;
	}

	private static class PlaceInfoLoader extends DestroyingAsyncTaskLoader<PlaceInfo> {
		private final Repository mRepository;
		private final long mAncestorId;
		private final String mSvgId;

		public PlaceInfoLoader(Context context, Repository repository, long ancestorId, String svgId) {
			super(context);
			mRepository = repository;
			mAncestorId = ancestorId;
			mSvgId = svgId;
		}

		@Override
		public PlaceInfo loadInBackground() {
			Place ancestor = mRepository.getPlace(mAncestorId);
			if (ancestor == null) {
				Log.e(TAG, "Loading ancestor '" + mAncestorId + "' failed");
				return null;
			}
			// Several places can share one SVG element under the same ancestor.
			final List<Place> places = mRepository.getPlacesBySvgId(ancestor, mSvgId);
			if (places.size() == 0) {
				Log.e(TAG, "Loading place '" + mSvgId + "' failed for ancestor '" + mAncestorId);
				return null;
			}
			long eventId = ancestor.eventId;

			PlaceInfo res = new PlaceInfo();
			// One match yields its nested maps, actions and companies. Several matches merge only
			// their map roots and leave actions and companies empty, so showPlaceInfo either shows
			// the maps or reports no info.
			if (places.size() == 1) {
				res.place = places.get(0);
				res.mapRoots = mRepository.getMapRoots(eventId, places.get(0).id, false);
				res.actions = mRepository.readActionsFromCursorAndClose(mRepository.getActionsByPlace(eventId, res.place.id));
				res.companies = mRepository.readCompaniesFromCursorAndClose(mRepository.getCompaniesByPlace(eventId, res.place.id));
			} else {
				res.place = null;
				res.mapRoots = new ArrayList<Place>();
				for (Place p : places)
					res.mapRoots.addAll(mRepository.getMapRoots(eventId, p.id, false));

				res.actions = new ArrayList<Action>();
				res.companies = new ArrayList<Company>();
			}

			return res;
		}

		@Override
		public void onDestroyData(PlaceInfo data) {
		}
	}

	/**
	 * place stays null when the svg id matched more than one place.
	 */
	public static class PlaceInfo {
		Place place;
	    List<Place> mapRoots;
		List<Action> actions;
		List<Company> companies;
	}

	/**
	 * Equality and hash depend only on getItemId, so each subclass's id scheme must keep its ids
	 * apart from the others.
	 */
	private static abstract class Item {
		public abstract int getViewType();
		public abstract long getItemId();

		@Override public int hashCode() {
			return Long.valueOf(getItemId()).hashCode();
		}

		@Override public boolean equals(Object o) {
			return (o instanceof Item) && ((Item)o).getItemId() == getItemId();
		}
	}

	private static class ActionItem extends Item {
		public final long id, dateStart;
		public final String title;
		public final String sectionName;

		public ActionItem(long id, String title, long dateStart, String sectionName) {
			this.id = id;
			this.title = title;
			this.dateStart = dateStart;
			this.sectionName = sectionName;
		}

		@Override public int getViewType() {
			return 0;
		}

		@Override public long getItemId() {
			return id;
		}
	}

	private static class CompanyItem extends Item {
		public final long id;
		public final String name;

		public CompanyItem(long id, String name) {
			this.id = id;
			this.name = name;
		}

		@Override public int getViewType() {
			return 1;
		}

		// Offset keeps company ids apart from action ids
		@Override public long getItemId() {
			// Example: company 5 gets id 1125899906842624 + 5 = 1125899906842629.
			return (1L << 50) + id;
		}
	}

	private static class TitleItem extends Item {
		public final long id;
		public final String title;

		public TitleItem(long id, String title) {
			this.id = id;
			this.title = title;
		}

		@Override public int getViewType() {
			return 2;
		}

		@Override public long getItemId() {
			// Negation maps header 1 to -1 and header 2 to -2.
			return -id;
		}
	}

	private class PopupListAdapter extends BaseAdapter {
		private final List<Item> mItems;

		public PopupListAdapter(List<Item> items) {
			mItems = items;
		}

		@Override public int getCount() {
			return mItems == null ? 0 : mItems.size();
		}

		@Override public Object getItem(int position) {
			return mItems.get(position);
		}

		@Override public long getItemId(int position) {
			return mItems.get(position).getItemId();
		}

		/**
		 * Must match the three getViewType values 0, 1 and 2, so a recycled view is passed only to
		 * rows of its own type.
		 */
		@Override public int getViewTypeCount() {
			return 3;
		}

		@Override public int getItemViewType(int position) {
			return mItems.get(position).getViewType();
		}

		/**
		 * Section headers are not clickable.
		 */
		@Override public boolean isEnabled(int position) {
			return !(mItems.get(position) instanceof TitleItem);
		}

		@Override public View getView(int position, View convertView, ViewGroup parent) {
			final Item item = mItems.get(position);
			View res;
			if (item instanceof ActionItem)
				res = getView((ActionItem)item, convertView, parent);
			else if (item instanceof CompanyItem)
				res = getView((CompanyItem)item, convertView, parent);
			else if (item instanceof TitleItem)
				res = getView((TitleItem)item, convertView, parent);
			else
				throw new RuntimeException("Unknown item");
			// The tag lets code that holds only the row view get its item back.
			res.setTag(item);
			return res;
		}

		private View getView(final ActionItem action, View convertView, ViewGroup parent) {
			final View view = convertView != null ? convertView : mInflater.inflate(R.layout.map_list_item_action, parent, false);

			((TextView)view.findViewById(R.id.date)).setText(Util.formatDate(getActivity(), mDateFormat, action.dateStart));
			((TextView)view.findViewById(R.id.title)).setText(action.title);
			TextView sectionNameView = (TextView)view.findViewById(R.id.section_name);
			Util.setViewVisibilityOnText(sectionNameView, action.sectionName);
			sectionNameView.setText(action.sectionName);
			return view;
		}

		private View getView(final CompanyItem company, View convertView, ViewGroup parent) {
			final View view = convertView != null ? convertView : mInflater.inflate(R.layout.map_list_item_company, parent, false);

			((TextView)view.findViewById(R.id.name)).setText(company.name);
			return view;
		}

		private View getView(final TitleItem title, View convertView, ViewGroup parent) {
			final View view = convertView != null ? convertView : mInflater.inflate(R.layout.map_list_item_title, parent, false);
			((TextView)view.findViewById(R.id.title)).setText(title.title);
			return view;
		}
	}

	/**
	 * Serves both list mode and the multi-place picker dialog; a null list shows as empty.
	 */
	private class PlaceListAdapter extends BaseAdapter {
		private final List<Place> mItems;

		public PlaceListAdapter(List<Place> items) {
			mItems = items;
		}

		@Override public int getCount() {
			return mItems == null ? 0 : mItems.size();
		}

		@Override public Object getItem(int position) {
			return mItems.get(position);
		}

		/**
		 * The place id doubles as the row id.
		 */
		@Override public long getItemId(int position) {
			return mItems.get(position).id;
		}

		@Override public View getView(int position, View convertView, ViewGroup parent) {
			final View view = convertView != null ? convertView : mInflater.inflate(R.layout.map_list_item_place, parent, false);
			((TextView)view.findViewById(R.id.title)).setText(mItems.get(position).title);
			view.setTag(mItems.get(position));
			return view;
		}
	}
}
