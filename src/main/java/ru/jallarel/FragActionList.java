/*
 * Shows the program of actions for the event current at load time as a list split by date headers.
 * ActionListLoader runs off the main thread and asks the Repository for the event matching the
 * current time. It turns that event's action cursor into a flat list of DateItem and ActionItem
 * entries, and reuses a static cache while the event and its action, section and place data are
 * unchanged. onLoadFinished hands the list to ActionListAdapter, which inflates one of two row
 * layouts per entry. The scroll position is captured on pause and in saved state and reapplied on
 * the next resume, and tapping an action row opens its article.
 */
package ru.jallarel;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import net.norvetro.views.ApricotListFooterView;
import net.norvetro.views.ApricotListHeaderView;

import ru.jallarel.data.Event;
import ru.jallarel.data.Repository;
import ru.jallarel.util.StringUtil;
import ru.jallarel.util.Util;

public class FragActionList extends DataStateVisualizingFragment implements
		LoaderManager.LoaderCallbacks<FragActionList.LoaderResult>, AdapterView.OnItemClickListener {

	private static final String KEY_SCROLL_INFO = "scrollInfo";

	private static final int LOADER_ID = 1;

	private ListView mList;
	private ActionListAdapter mAdapter;

	/**
	 * Scroll position waiting to be applied at the next onResume; null means nothing to restore.
	 * It is filled from saved state in onCreateView and from the live list in onPause.
	 */
	private ScrollInfo mScrollToRestore = null;

	private Repository mRepository;

	private SimpleDateFormat mDateFormat;

	private SimpleDateFormat mTimeFormat;

	/**
	 * Kept from onCreateView because the adapter inflates its rows with it.
	 */
	private LayoutInflater mInflater;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ActivityMain activity = (ActivityMain) getActivity();
		activity.getSupportActionBar().setTitle(R.string.title_actions);
		activity.setMenuId(R.id.sideMenuItemActions);
		activity.setAllowFullScreenSidebarTouch(true);
		mDateFormat = Util.createDateFormat(activity,
				getString(R.string.action_list_date_fmt));
		mTimeFormat = Util.createDateFormat(activity,
				getString(R.string.action_list_time_fmt));
		mRepository = ((ExpoApplication) getActivity().getApplication())
				.getRepository();
		// mRepository must be set before this call, because initLoader can call onCreateLoader
		// right away.
		getLoaderManager().initLoader(LOADER_ID, null, this);

		
		activity.setApricotSection("titles_BusinessProgram", "titles", "BusinessProgram");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mInflater = inflater;
		View res = inflater.inflate(R.layout.action_list, container, false);
		mList = (ListView) res.findViewById(R.id.list);
		// Because a header and a footer are added, ListView wraps the adapter in a
		// HeaderViewListAdapter, and renderData relies on that wrapping.
		mList.addHeaderView(new ApricotListHeaderView(getActivity()));
        mList.addFooterView(new ApricotListFooterView(getActivity()));

		// The adapter is a fragment field and outlives the view, so a recreated list gets the
		// already loaded data back at once.
		if (mAdapter != null) {
			mList.setAdapter(mAdapter);
		}
		mList.setOnItemClickListener(this);
		if (savedInstanceState != null) {
			ScrollInfo storedScrollInfo = savedInstanceState
					.getParcelable(KEY_SCROLL_INFO);
			// Only a stored value replaces the pending one; it is applied at the next onResume.
			if (storedScrollInfo != null) {
				mScrollToRestore = storedScrollInfo;
			}
		}
		return res;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The list goes away with the view hierarchy; renderNoData checks it for null.
		mList = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(KEY_SCROLL_INFO,
				ScrollInfo.getScrollInfo(mList));
	}

	@Override
	public void onPause() {
		// Captured before the superclass pause so the next onResume can return the list to the
		// same spot.
		mScrollToRestore = ScrollInfo.getScrollInfo(mList);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mScrollToRestore != null) {
			mScrollToRestore.restoreScrollTo(mList);
			// Cleared once applied so the same position is not applied twice.
			mScrollToRestore = null;
		}
	}

	@Override
	public Loader<LoaderResult> onCreateLoader(int loaderId, Bundle args) {
		return new ActionListLoader(getActivity(), mRepository);
	}

	@Override
	public void onLoadFinished(Loader<LoaderResult> loader, LoaderResult data) {
		// An empty list is treated like a missing event: the no-data state is shown, along with
		// whether DataLoadService is still updating.
		if (data == null || data.items.size() == 0) {
			setDataState(false, DataLoadService.isUpdateRunning());
			renderNoData();
		} else {
			setDataState(DataState.HAS_DATA);
			renderData(data);
		}
	}

	@Override
	public void onLoaderReset(Loader<LoaderResult> loader) {
		setDataState(DataState.NO_DATA);
		renderNoData();
	}

	protected void renderData(LoaderResult data) {
		if (mAdapter == null) {
			mAdapter = new ActionListAdapter(data.items);
		} else {
			mAdapter.setData(data.items);
		}
		// setData has already notified the adapter, so setAdapter is called only when the list has
		// no adapter or wraps a different one. The cast holds because a header and a footer were
		// added in onCreateView.
		if (mList.getAdapter() == null || ((HeaderViewListAdapter) mList.getAdapter()).getWrappedAdapter() != mAdapter) {
			mList.setAdapter(mAdapter);
		}
	}

	/**
	 * Detaches and empties the adapter; either one may be null when no data has arrived yet or the
	 * view is gone.
	 */
	protected void renderNoData() {
		if (mList != null) {
			mList.setAdapter(null);
		}
		if (mAdapter != null) {
			mAdapter.setData(null);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> list, View item, int pos, long id) {
		// Rows are tagged with their Item in getView, so any row whose tag is not an ActionItem,
		// such as a date header, is ignored.
		if (item.getTag() instanceof ActionItem) {
			openAction(((ActionItem) item.getTag()).id);
		}
	}

	void openAction(long id) {
		FragActionArticle frag = new FragActionArticle();
		frag.setActionId(id);
		((ActivityMain) getActivity()).pushFragment(frag);
	}

	private static class ActionListLoader extends
			BroadcastDrivenDestroyingAsyncTaskLoader<LoaderResult> {

		private final Repository mRepository;

		public ActionListLoader(Context context, Repository repository) {
			super(context, "ACTION_ACTIONS_LOADED",
					"ACTION_SECTIONS_LOADED",
					"ACTION_PLACES_LOADED");
			mRepository = repository;
		}

		@Override
		public LoaderResult loadInBackground() {
			// The event is the one the Repository matches to the current time; with no event there
			// is no list.
			Event event = mRepository.getEvent(System.currentTimeMillis());
			if (event == null) {
				// The static cache is shared by every loader instance. It is dropped when there is
				// no current event, and kept only for the event it was read for.
				sCacheResult = null;
				return null;
			} else if (sCacheResult != null && sCacheEventId == event.id
					&& !mRepository.isUpdatedSince(sCacheTime,
							"action", "section",
							"place")) {
				// Cache hit: the event is the same and no action, section or place data has
				// changed since sCacheTime. The cached list itself is wrapped in a new result, not
				// copied.
				LoaderResult cached = new LoaderResult();
				cached.items = sCacheResult;
				return cached;
			} else {
				sCacheResult = null;
				// The timestamp is taken before the query, so a change written while the cursor is
				// being read still counts as newer than the cache on the next load.
				sCacheTime = System.currentTimeMillis();
			}
			Cursor cursor = mRepository.getActions(event.id);
			try {
				LoaderResult res = new LoaderResult();
				int colId = cursor.getColumnIndex("_id");
				int colTitle = cursor.getColumnIndex("title");
				int colDateStart = cursor.getColumnIndex("dateStart");
				int colSectionName = cursor
						.getColumnIndex(Repository.G_ACTION_SECTION_NAME);
				int colPlaceTitle = cursor
						.getColumnIndex(Repository.G_ACTION_PLACE_TITLE);
				// Starting at 0 makes the first action open a date header unless its date is 0. A
				// header is added each time the date differs from the previous row's, so actions
				// on day A, day A and day B become A, action, action, B, action. Rows with the
				// same date that are not adjacent in the cursor get separate headers.
				long curDate = 0;
				if (cursor.moveToFirst()) {
					do {
						ActionItem actionItem = new ActionItem(cursor
								.getLong(colId), cursor.getString(colTitle),
								cursor.getLong(colDateStart), cursor
										.getString(colSectionName), cursor
										.getString(colPlaceTitle));
						long date = Util.getDate(getContext(),
								actionItem.dateStart);
						if (date != curDate) {
							res.items.add(new DateItem(date));
							curDate = date;
						}
						res.items.add(actionItem);
					} while (cursor.moveToNext());
				}
				// The cache holds the same list instance that is returned and later shown by the
				// adapter.
				sCacheResult = res.items;
				sCacheEventId = event.id;
				return res;
			} finally {
				// Closed even if reading a row throws.
				cursor.close();
			}
		}

		@Override
		public void onDestroyData(LoaderResult data) {

		}
	}

	/**
	 * List entries compare and hash by getItemId alone, and getViewType picks the row layout in
	 * the adapter.
	 */
	private abstract static class Item {
		public abstract int getViewType();

		public abstract long getItemId();

		@Override
		public int hashCode() {
			return Long.valueOf(getItemId()).hashCode();
		}

		@Override
		public boolean equals(Object o) {
			return (o instanceof Item) && ((Item) o).getItemId() == getItemId();
		}
	}

	private static class ActionItem extends Item {
		public final long id;

		public final String title;

		public final long dateStart;

		public final String sectionName;

		public final String placeTitle;

		public ActionItem(long id, String title, long dateStart,
				String sectionName, String placeTitle) {
			super();
			this.id = id;
			this.title = title;
			this.dateStart = dateStart;
			this.sectionName = sectionName;
			this.placeTitle = placeTitle;
		}

		@Override
		public int getViewType() {
			return 0;
		}

		@Override
		public long getItemId() {
			return id;
		}
	}

	private static class DateItem extends Item {
		public final long date;

		public DateItem(long date) {
			super();
			this.date = date;
		}

		@Override
		public int getViewType() {
			return 1;
		}

		@Override
		public long getItemId() {
			// Negated so a date header's id stays apart from action ids while both dates and ids
			// are positive; a date of 86400000 gives -86400000.
			return -date;
		}
	}

	public static class LoaderResult {
		public List<Item> items = new ArrayList<Item>();
	}

	/**
	 * Static cache shared by every loader instance for the life of the process. sCacheTime is when
	 * its read began, and sCacheEventId is the event it belongs to.
	 */
	private static List<Item> sCacheResult = null;
	private static long sCacheTime = 0;
	private static long sCacheEventId = 0;

	private class ActionListAdapter extends BaseAdapter {
		private List<Item> mItems;

		public ActionListAdapter(List<Item> items) {
			mItems = items;
		}

		public void setData(List<Item> items) {
			mItems = items;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mItems == null ? 0 : mItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return mItems.get(position).getItemId();
		}

		@Override
		public int getViewTypeCount() {
			// Two types, matching getViewType 0 for actions and 1 for dates. ListView hands each
			// getView overload only a recycled view of its own layout, so reuse is safe.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return mItems.get(position).getViewType();
		}

		@Override
		public View getView(int pos, View reuse, ViewGroup container) {
			Item item = mItems.get(pos);
			View res;
			if (item instanceof ActionItem) {
				res = getView((ActionItem) item, reuse, container);
			} else if (item instanceof DateItem) {
				res = getView((DateItem) item, reuse, container);
			} else {
				throw new RuntimeException("Unknown item");
			}
			// The tag is what onItemClick reads to find the tapped action.
			res.setTag(item);
			return res;
		}

		private View getView(ActionItem item, View reuse, ViewGroup container) {
			View view;
			if (reuse != null) {
				view = reuse;
			} else {
				view = mInflater.inflate(
						R.layout.action_list_item_action, container, false);
			}
			((TextView) view.findViewById(R.id.time)).setText(Util.formatDate(
					getActivity(), mTimeFormat, item.dateStart));			
			((TextView) view.findViewById(R.id.title)).setText(item.title);
			TextView sectAndPlaceView = (TextView) view.findViewById(R.id.section_and_place);
			// The view is hidden when both the section and the place are empty. Blank parts are
			// left out of the join.
			Util.setViewVisibilityOnText(sectAndPlaceView, item.sectionName, item.placeTitle);
			sectAndPlaceView.setText(StringUtil.joinStrings(
					StringUtil.SKIP_WHITE_SPACE, "; ", item.sectionName, item.placeTitle));
			return view;
		}

		private View getView(DateItem item, View reuse, ViewGroup container) {
			View view;
			if (reuse != null) {
				view = reuse;
			} else {
				view = mInflater.inflate(
						R.layout.action_list_item_date, container, false);
			}
			((TextView) view.findViewById(R.id.date)).setText(Util.formatDate(
					getActivity(), mDateFormat, item.date));
			return view;
		}
	}
}
