/*
 * Lists the news of the current event. A NewsListLoader first asks the Repository for the event at
 * the present time and then queries that event's news as a Cursor, which NewsListAdapter binds
 * into rows showing a date, a title, an optional subtitle and a thumbnail. The list carries header
 * and footer views, so the list reaches the adapter only through a wrapping adapter. The scroll
 * position is captured on pause and in the saved state and reapplied on the next resume. Tapping a
 * row pushes a FragNewsArticle for that row's id.
 */
package ru.jallarel;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;

import net.norvetro.views.ApricotListFooterView;
import net.norvetro.views.ApricotListHeaderView;
import net.norrorio.android.imagesetter.SetImageViewDrawableAsyncTask;

import ru.jallarel.data.Event;
import ru.jallarel.data.Repository;
import ru.jallarel.util.DbUtil;
import ru.jallarel.util.Util;

/**
 * A fragment that shows a list of news.
 */
public class FragNewsList extends DataStateVisualizingFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final int LOADER_ID = 1;
    private static final String KEY_SCROLL_INFO = "scrollInfo";

    private LayoutInflater mInflater;
    private SimpleDateFormat mDateFormat;
    private ListView mList;
    private CursorAdapter mAdapter;

    private Repository mRepository;

    /**
     * Pending scroll position: set from the saved state in onCreateView or captured in onPause,
     * then applied and cleared in onResume.
     */
    private ScrollInfo mScrollToRestore = null;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ActivityMain activity = (ActivityMain) getActivity();

        activity.getSupportActionBar().setTitle(R.string.title_news);
        activity.setMenuId(R.id.sideMenuItemNews);
        activity.setAllowFullScreenSidebarTouch(true);

        mRepository = ((ExpoApplication) getActivity().getApplication()).getRepository();

        getLoaderManager().initLoader(LOADER_ID, null, this);

        activity.setApricotSection("titles_News", "titles", "News");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for NewsListAdapter.newView, which inflates rows with it.
        mInflater = inflater;
        mDateFormat = new SimpleDateFormat(getString(R.string.news_list_date_fmt));

        View res = inflater.inflate(R.layout.news_list, container, false);

        mList = (ListView) res.findViewById(R.id.list);
        // Because header and footer views are added, ListView wraps whatever adapter is set in a
        // HeaderViewListAdapter. An adapter surviving from an earlier view is attached at once, so
        // the recreated list shows the current cursor without waiting for a new load.
        mList.addHeaderView(new ApricotListHeaderView(getActivity()));
        mList.addFooterView(new ApricotListFooterView(getActivity()));
        if (mAdapter != null) {
            mList.setAdapter(mAdapter);
        }

        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> list, View item, int idx, long id) {
                // The id is the row id that CursorAdapter reports, taken from the cursor's _id
                // column.
                openArticle(id);
            }
        });

        // Only a non-null stored position replaces the pending one.
        if (savedInstanceState != null) {
            ScrollInfo storedScrollInfo = savedInstanceState.getParcelable(KEY_SCROLL_INFO);
            if (storedScrollInfo != null) {
                mScrollToRestore = storedScrollInfo;
            }
        }

        return res;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the reference lets renderNoData tell that no view exists.
        mList = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(KEY_SCROLL_INFO, ScrollInfo.getScrollInfo(mList));
    }

    @Override
    public void onPause() {
        // Captured before the base class pauses, so onResume can put the list back at the same
        // position.
        mScrollToRestore = ScrollInfo.getScrollInfo(mList);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Applied once and then cleared, so later resumes do not jump back to an old position.
        if (mScrollToRestore != null) {
            mScrollToRestore.restoreScrollTo(mList);
            mScrollToRestore = null;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new NewsListLoader(getActivity(), mRepository);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor newsList) {
        // An empty cursor is treated like a missing one. The loader also yields null when there is
        // no event for the current time.
        if ((newsList == null) || (newsList.getCount() == 0)) {
            // Do we have an update pending?
            setDataState(false, DataLoadService.isUpdateRunning());
            renderNoData();
        } else {
            setDataState(DataState.HAS_DATA);
            renderData(newsList);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        setDataState(DataState.NO_DATA);
        renderNoData();
    }

    protected void renderData(Cursor data) {
        // The first result creates the adapter, and later results swap in the new cursor.
        // swapCursor hands back the old cursor without closing it, which leaves closing to the
        // loader's onDestroyData.
        if (mAdapter == null) {
            mAdapter = new NewsListAdapter(getActivity(), data);
        } else if (mAdapter.getCursor() != data) {
            mAdapter.swapCursor(data);
        }
        // The list holds the HeaderViewListAdapter wrapper, so the check compares its wrapped
        // adapter. setAdapter runs only when the list has no adapter or a different one.
        if (mList.getAdapter() == null || ((HeaderViewListAdapter) mList.getAdapter()).getWrappedAdapter() != mAdapter) {
            mList.setAdapter(mAdapter);
        }
    }

    /**
     * The list is detached before the cursor is removed, and swapCursor(null) again leaves closing
     * the cursor to the loader.
     */
    protected void renderNoData() {
        if (mList != null) {
            mList.setAdapter(null);
        }
        if (mAdapter != null) {
            mAdapter.swapCursor(null);
        }
    }

    /**
     * The article fragment is not yet added here, so setNewsArticleId only marks its loader for a
     * restart in that fragment's onActivityCreated.
     */
    private void openArticle(long articleId) {
        FragNewsArticle frag = new FragNewsArticle();
        frag.setNewsArticleId(articleId);
        ((ActivityMain) getActivity()).pushFragment(frag);
    }


    /**
     * Loader that retrieves a list of news.
     */
    private static class NewsListLoader extends BroadcastDrivenDestroyingAsyncTaskLoader<Cursor> {
        private final Repository mRepository;

        public NewsListLoader(Context context, Repository repository) {
            super(context, "ACTION_NEWS_LOADED");
            mRepository = repository;
        }

        /**
         * Runs two queries in sequence: first the event the repository returns for the current
         * time, then that event's news. With no current event the result is null, which
         * onLoadFinished shows as no data.
         */
        @Override
        public Cursor loadInBackground() {
            // First, find current event
            Event curEvent = mRepository.getEvent(System.currentTimeMillis());
            // Second, find news for that event
            return curEvent == null ? null : mRepository.getNews(curEvent.id);
        }

        @Override
        public void onDestroyData(Cursor data) {
            // Cursors that are already closed are skipped. The others are closed here because the
            // adapter's swapCursor never closes them.
            if (!data.isClosed()) {
                data.close();
            }
        }
    }

    /**
     * An adapter that displays news articles of an event.
     */
    private class NewsListAdapter extends CursorAdapter {
        public NewsListAdapter(Context context, Cursor c) {
            // Flags of 0 mean the adapter neither requeries nor registers a content observer; new
            // data arrives only through swapCursor.
            super(context, c, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            return mInflater.inflate(R.layout.news_list_item, viewGroup, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ((TextView) view.findViewById(R.id.date)).setText(
                    Util.formatDate(context, mDateFormat, DbUtil.getLong(cursor, "date"))
            );
            ((TextView) view.findViewById(R.id.title)).setText(DbUtil.getString(cursor, "title"));

            // The subtitle view's visibility is set from its string through
            // Util.setViewVisibilityOnText before its text is set. The thumbnail view uses the
            // same helper with its URL.
            String subtitle = DbUtil.getString(cursor, "subtitle");
            TextView subtitleView = (TextView) view.findViewById(R.id.subtitle);
            Util.setViewVisibilityOnText(subtitleView, subtitle);
            subtitleView.setText(subtitle);

            String thumbUrl = DbUtil.getString(cursor, "thumbUrl");
            Util.setViewVisibilityOnText(view.findViewById(R.id.thumb), thumbUrl);

            // Each bind starts a new image task for the row's thumbnail, including when the row
            // view was recycled from another position.
            new SetImageViewDrawableAsyncTask(
                    (ImageView) view.findViewById(R.id.thumb),
                    thumbUrl,
                    mRepository.getImageLoader(),
                    null, null, null, null
            ).exec();
        }
    }
}
