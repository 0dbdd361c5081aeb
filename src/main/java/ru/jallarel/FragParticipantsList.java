/*
 * Lists the companies taking part in the event the repository returns for the current time,
 * narrowed by a search text from the action bar. Each search change is debounced for 300 ms on
 * mHandler and then restarts the loader. The loader reuses a static cache or the previous result's
 * full list, then filters by name or place titles without regard to case. onLoadFinished hands the
 * result to an adapter shown inside the ListView's header and footer wrapper and sets the title.
 * The scroll position is captured on pause or in saved state and reapplied once in onResume.
 */
package ru.jallarel;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.norvetro.views.ApricotListFooterView;
import net.norvetro.views.ApricotListHeaderView;
import net.norrorio.android.imagesetter.SetImageViewDrawableAsyncTask;

import ru.jallarel.data.Company;
import ru.jallarel.data.Event;
import ru.jallarel.data.Repository;
import ru.jallarel.util.Util;

public class FragParticipantsList extends DataStateVisualizingFragment
        implements LoaderManager.LoaderCallbacks<FragParticipantsList.LoaderResult>,
        MySearchActionView.OnSearchTextChangeListener {

    /**
     * Bundle key under which the list's ScrollInfo is saved and read back in onCreateView.
     */
    private static final String KEY_SCROLL_INFO = "scrollInfo";

    /**
     * The single loader id; restartLoader with this id replaces the running loader instead of
     * adding a second one.
     */
    private static final int LOADER_ID = 1;

    /**
     * Shared across all fragment instances and loader runs; reused until the repository reports a
     * change to "company" or "place" data after sCacheTime, or another event becomes current.
     */
    private static List<Company> sCacheResult = null;
    /** The event sCacheResult was read for */
    private static long sCacheEventId = 0;
    /**
     * Wall-clock time taken just before the last cache read, passed to isUpdatedSince on later
     * runs to decide whether sCacheResult is stale.
     */
    private static long sCacheTime = 0;

    private LayoutInflater mInflater;
    private ListView mList;
    /**
     * Created with the fragment, so posted runnables run on that thread; used only to debounce
     * requeries.
     */
    private final Handler mHandler = new Handler();

    private Repository mRepository;
    /**
     * Raw search text as typed; the loader trims and lowercases it, and turns blank text into
     * null.
     */
    private String mFilterText;
    /**
     * Last delivered result, handed to each new loader so a changed filter can reuse its
     * fullCompanyList.
     */
    private LoaderResult mCurrentData;
    private ParticipantListAdapter mAdapter;
    /**
     * Pending scroll position from saved state or onPause; applied once in onResume and then
     * cleared.
     */
    private ScrollInfo mScrollToRestore = null;

    public FragParticipantsList() {
        // Without this, onCreateOptionsMenu is never called, so the search view would get no
        // listener.
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ActivityMain act = (ActivityMain) getActivity();
        act.getSupportActionBar().setTitle(R.string.title_participants);
        act.setMenuId(R.id.sideMenuItemParticipants);
        act.setAllowFullScreenSidebarTouch(true);
        mRepository = ((ExpoApplication) getActivity().getApplication()).getRepository();
        // mRepository must already be set here, because onCreateLoader passes it to the loader;
        // initLoader keeps an existing loader rather than starting a new one.
        getLoaderManager().initLoader(LOADER_ID, null, this);
        act.setApricotSection("titles_Participants", "titles", "Participants");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        View res = inflater.inflate(R.layout.participant_list, container, false);
        mList = (ListView) res.findViewById(R.id.list);
        // Header and footer are added before any setAdapter call, so getAdapter later returns a
        // HeaderViewListAdapter, which renderData relies on.
        mList.addHeaderView(new ApricotListHeaderView(getActivity()));
        mList.addFooterView(new ApricotListFooterView(getActivity()));
        // The adapter outlives the view, so a recreated view gets the current data back without a
        // reload.
        if (mAdapter != null) {
            mList.setAdapter(mAdapter);
        }

        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                // The id comes from the adapter's getItemId, which is the company id.
                openParticipant(id);
            }
        });
        if (savedInstanceState != null) {
            ScrollInfo si = savedInstanceState.getParcelable(KEY_SCROLL_INFO);
            if (si != null) {
                mScrollToRestore = si;
            }
        }
        return res;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so renderNoData does not touch a detached list.
        mList = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops a debounced requery still waiting, so it cannot restart the loader after the
        // fragment is gone.
        mHandler.removeCallbacks(mRequeryRunnable);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(KEY_SCROLL_INFO, ScrollInfo.getScrollInfo(mList));
    }

    @Override
    public void onPause() {
        // Captured before pausing so that onResume can put the list back where it was.
        mScrollToRestore = ScrollInfo.getScrollInfo(mList);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mScrollToRestore != null) {
            mScrollToRestore.restoreScrollTo(mList);
            mScrollToRestore = null;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.participant_list, menu);
        MenuItem menuItemSearch = menu.findItem(R.id.action_search);
        MySearchActionView searchActionView =
                (MySearchActionView) MenuItemCompat.getActionView(menuItemSearch);
        searchActionView.setOnSearchTextChangeListener(this);
    }

    // ********** Search filter

    @Override
    public void onSearchTextChange(String text) {
        mFilterText = text;
        // Debounce: typing "a" at 0 ms and "b" at 100 ms cancels the first post, so the loader
        // restarts only once, at 400 ms, with "ab".
        mHandler.removeCallbacks(mRequeryRunnable);
        mHandler.postDelayed(mRequeryRunnable, 300);
    }

    // ********** Loader

    private final Runnable mRequeryRunnable = new Runnable() {
        @Override
        public void run() {
            // Restarting calls onCreateLoader again, which picks up the current mFilterText and
            // mCurrentData.
            getLoaderManager().restartLoader(LOADER_ID, null, FragParticipantsList.this);
        }
    };

    @Override
    public Loader<LoaderResult> onCreateLoader(int id, Bundle args) {
        return new ParticipantListLoader(getActivity(), mRepository, mFilterText, mCurrentData);
    }

    @Override
    public void onLoadFinished(Loader<LoaderResult> loader, LoaderResult data) {
        mCurrentData = data;
        // A null result means there is no current event; isNoData is true only with no filter, so
        // a filter that matches nothing still counts as HAS_DATA with an empty list.
        if (data == null || data.isNoData()) {
            setDataState(false, DataLoadService.isUpdateRunning());
            renderNoData();
        } else {
            setDataState(DataState.HAS_DATA);
            renderData(data);
        }
        // The title shows the raw search text whenever it is non-empty; otherwise the plain title
        // is shown.
        if (mFilterText != null && !"".equals(mFilterText)) {
            ((ActivityMain) getActivity()).getSupportActionBar()
                    .setTitle(getString(R.string.title_participants_search, mFilterText));
        } else {
            ((ActivityMain) getActivity()).getSupportActionBar()
                    .setTitle(R.string.title_participants);
        }
    }

    @Override
    public void onLoaderReset(Loader<LoaderResult> loader) {
        mCurrentData = null;
        setDataState(DataState.NO_DATA);
        renderNoData();
    }

    protected void renderData(LoaderResult data) {
        if (mAdapter == null) {
            mAdapter = new ParticipantListAdapter(data.companies);
        } else {
            // Identity check: with no filter and a cache hit, companies is the same list object,
            // so the notifyDataSetChanged inside setData is skipped.
            if (mAdapter.mItems != data.companies) {
                mAdapter.setData(data.companies);
            }
        }
        // The list's adapter is the header and footer wrapper, so the wrapped adapter is compared;
        // the adapter is set only when the list has none or holds a different one.
        if (mList.getAdapter() == null || ((HeaderViewListAdapter) mList.getAdapter()).getWrappedAdapter() != mAdapter) {
            mList.setAdapter(mAdapter);
        }
    }

    protected void renderNoData() {
        if (mList != null) {
            // Detaching the adapter empties the list while leaving the header and footer in place.
            mList.setAdapter(null);
        }
        if (mAdapter != null) {
            mAdapter.setData(null);
        }
    }

    void openParticipant(long companyId) {
        FragParticipantArticle frag = new FragParticipantArticle();
        frag.setCompanyId(companyId);
        ((ActivityMain)getActivity()).pushFragment(frag);
    }

    // ********** Data and loader

    public static class LoaderResult {
        /**
         * Normalised filter, either lowercased and trimmed or null when blank.
         */
        public String filterText;
        /**
         * Unfiltered companies of the event, kept so that a later filter change can filter again
         * without a query.
         */
        public List<Company> fullCompanyList;
        /**
         * Companies actually shown; this is the same object as fullCompanyList when there is no
         * filter.
         */
        public List<Company> companies;
        public boolean isNoData() {
            // True only when there is no filter and no companies.
            return (this.filterText == null || this.filterText.trim().equals("")) &&
                    (this.companies == null || this.companies.size() == 0);
        }
    }

    private static class ParticipantListLoader extends BroadcastDrivenDestroyingAsyncTaskLoader<LoaderResult> {

        private final Repository mRepository;
        private final String mFilterText;
        private final LoaderResult mOldResult;

        public ParticipantListLoader(Context context, Repository repository, String filterText,
                                  LoaderResult oldResult) {
            super(context, "ACTION_COMPANIES_LOADED",
                    "ACTION_PLACES_LOADED");
            mRepository = repository;
            // Example: "  Hall B " becomes "hall b", while "   " or null becomes null, which means
            // no filtering.
            mFilterText = (filterText == null || filterText.trim().equals("")) ?
                    null : filterText.toLowerCase().trim();
            mOldResult = oldResult;
        }

        @Override
        public LoaderResult loadInBackground() {
            // The event for the current time; when there is none, the null result shows the
            // no-data state.
            Event actualEvent = mRepository.getEvent(System.currentTimeMillis());
            if (actualEvent == null) {
                return null;
            }
            LoaderResult res = new LoaderResult();
            res.filterText = mFilterText;
            // Narrowing or changing a non-empty filter reuses the previous full list instead of
            // querying again while the cache is still current; otherwise, or when the filter is
            // cleared, the static cache check below runs.
            boolean cacheCurrent = sCacheEventId == actualEvent.id
                    && !mRepository.isUpdatedSince(sCacheTime, "company", "place");
            if ((mOldResult != null)
                    && (mFilterText != null)
                    && cacheCurrent) {
                // fast search change
                res.fullCompanyList = mOldResult.fullCompanyList;
            } else {
                // The database is read only when nothing is cached, the cached list belongs to
                // another event, or companies or places have changed since sCacheTime.
                if (sCacheResult == null || !cacheCurrent) {
                    // Set before the query, so a change recorded while the query runs is seen as
                    // newer on the next check.
                    sCacheTime = System.currentTimeMillis();

                    Cursor list = mRepository.getParticipatingCompanies(actualEvent.id);
                    res.fullCompanyList = mRepository.readCompaniesFromCursorAndClose(list);
                    sCacheResult = res.fullCompanyList;
                    sCacheEventId = actualEvent.id;
                } else {
                    // use cached result
                    res.fullCompanyList = sCacheResult;
                }
            }
            if (mFilterText == null) {
                // Without a filter the full list is passed through unchanged, with no copy made.
                res.companies = res.fullCompanyList;
            } else {
                res.companies = new ArrayList<Company>(res.fullCompanyList.size());
                for (Company c: res.fullCompanyList) {
                    // The company name is matched first and place titles second; else-if adds a
                    // company that matches both only once. For example, "hall" matches a company
                    // whose places are "Hall B".
                    if (c.name.toLowerCase().contains(mFilterText)) {
                        res.companies.add(c);
                    } else if (c.cachedPlaceTitles != null
                            && c.cachedPlaceTitles.toLowerCase().contains(mFilterText)) {
                        res.companies.add(c);
                    }
                }
            }
            return res;
        }

        @Override
        public void onDestroyData(LoaderResult data) {
        }
    }

    // ********** List adapter

    private class ParticipantListAdapter extends BaseAdapter {

        /**
         * A null value stands for an empty list; getCount then returns 0.
         */
        private List<Company> mItems;

        public ParticipantListAdapter(List<Company> mItems) {
            this.mItems = mItems;
        }

        public void setData(List<Company> data) {
            mItems = data;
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
            return mItems.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Company c = mItems.get(position);
            // inflate view
            View view;
            if (convertView != null) {
                // Recycled rows are rebound in full, since the name, logo and places are set on
                // every call.
                view = convertView;
            } else {
                view = mInflater.inflate(R.layout.participant_list_item, parent, false);
            }
            // name
            ((TextView) view.findViewById(R.id.name)).setText(c.name);
            // logo
            Util.setViewVisibilityOnText(view.findViewById(R.id.logo), c.logoUrl);
            // A new image task starts on every bind, including for a recycled row.
            new SetImageViewDrawableAsyncTask((ImageView) view.findViewById(R.id.logo),
                    c.logoUrl, mRepository.getImageLoader(), null, null, null, null).exec();
            // cached places
            TextView placesView = (TextView) view.findViewById(R.id.places);
            // The places line is shown or hidden according to the text, before the text is set.
            Util.setViewVisibilityOnText(placesView, c.cachedPlaceTitles);
            placesView.setText(c.cachedPlaceTitles);
            // done
            return view;
        }
    }
}
