/*
 * Shows one news article chosen by id. The caller sets the id, the saved state keeps it across
 * recreation, and a NewsArticleLoader reads that article from the application's Repository off the
 * main thread. When the load finishes, the fragment sets its data state and fills the date, title,
 * text and image views created in onCreateView. An id set before the fragment is added only
 * records a pending restart, which onActivityCreated then performs once the repository is
 * available.
 */
package ru.jallarel;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;

import net.norrorio.android.imagesetter.SetImageViewDrawableAsyncTask;

import ru.jallarel.data.NewsArticle;
import ru.jallarel.data.Repository;
import ru.jallarel.util.Util;

/**
 * A fragment that shows a news article.
 */
public class FragNewsArticle extends DataStateVisualizingFragment implements LoaderManager.LoaderCallbacks<NewsArticle> {
    /**
     * Loader ids are scoped to this fragment's own LoaderManager, so the value only has to be
     * unique within this fragment.
     */
    private static final int LOADER_ID = 1;

    private static final String KEY_NEWS_ARTICLE_ID = "newsArticleId";

    private SimpleDateFormat mDateFormat;
    private ImageView mImageView;
    private TextView mTitleView;
    private TextView mTextView;
    private TextView mDateView;

    /**
     * Set when the id changes while the fragment is not added; onActivityCreated reads it to
     * choose restartLoader over initLoader and then clears it.
     */
    private boolean mNeedToRestart = false;

    /** Id of the news article to show */
    private long mNewsArticleId = -1;

    private Repository mRepository;

    /**
     * Sets ID of the news article to show and reloads news article info if necessary.
     */
    public void setNewsArticleId(long newsArticleId) {
        mNewsArticleId = newsArticleId;
        // Example: FragNewsList.openArticle creates a new fragment and calls this with 42 before
        // pushing it. isAdded is false, so only the flag is set, and the loader for 42 starts in
        // onActivityCreated after mRepository exists.
        if (isAdded()) {
            // We are shown, have to restart the loader right now
            getLoaderManager().restartLoader(LOADER_ID, null, this);
        } else {
            // We are not shown, have to restart the loader later - when we are shown
            mNeedToRestart = true;
        }
    }

    /**
     * @return ID of the news article being shown
     */
    public long getNewsArticleId() {
        return mNewsArticleId;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A recreated fragment takes its id from the saved state, replacing the default of -1.
        if (savedInstanceState != null) {
            mNewsArticleId = savedInstanceState.getLong(KEY_NEWS_ARTICLE_ID);
        }

        ActivityMain activity = (ActivityMain) getActivity();

        activity.getSupportActionBar().setTitle(R.string.title_news);
        activity.setMenuId(R.id.sideMenuItemNews);
        activity.setAllowFullScreenSidebarTouch(true);

        mRepository = ((ExpoApplication) getActivity().getApplication()).getRepository();

        // restartLoader discards a loader kept under LOADER_ID that may still hold an older id;
        // initLoader reuses an existing loader and its last result, as after a configuration
        // change.
        if (mNeedToRestart) {
            getLoaderManager().restartLoader(LOADER_ID, null, this);
            mNeedToRestart = false;
        } else {
            getLoaderManager().initLoader(LOADER_ID, null, this);
        }

        activity.setApricotSection("texts_News", "texts", "News");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(KEY_NEWS_ARTICLE_ID, mNewsArticleId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The date pattern comes from a string resource, so each locale can supply its own format.
        mDateFormat = new SimpleDateFormat(getString(R.string.news_article_date_fmt));

        View res = inflater.inflate(R.layout.news_article, container, false);
        mImageView = (ImageView) res.findViewById(R.id.image);
        mDateView = (TextView) res.findViewById(R.id.date);
        mTitleView = (TextView) res.findViewById(R.id.title);
        mTextView = (TextView) res.findViewById(R.id.text);

        return res;
    }

    @Override
    public Loader<NewsArticle> onCreateLoader(int id, Bundle args) {
        // The id is copied into the loader at creation, so a later id change only takes effect
        // through restartLoader.
        return new NewsArticleLoader(getActivity(), mRepository, mNewsArticleId);
    }

    @Override
    public void onLoadFinished(Loader<NewsArticle> newsArticleLoader, NewsArticle newsArticle) {
        // A null article means the repository returned nothing for this id; the data state then
        // also reflects whether DataLoadService reports an update running.
        if (newsArticle == null) {
            // Do we have an update pending?
            setDataState(false, DataLoadService.isUpdateRunning());
            renderNoData();
        } else {
            setDataState(DataState.HAS_DATA);
            renderData(newsArticle);
        }
    }

    @Override
    public void onLoaderReset(Loader<NewsArticle> newsArticleLoader) {
        setDataState(DataState.NO_DATA);
        renderNoData();
    }

    protected void renderData(NewsArticle data) {
        mDateView.setText(Util.formatDate(getActivity(), mDateFormat, data.date));
        mTitleView.setText(data.title);
        mTextView.setText(data.text);

        // The image is fetched asynchronously through the repository's image loader. The view is
        // set to GONE when the article has no image URL, so the layout collapses around it.
        new SetImageViewDrawableAsyncTask(
                mImageView, data.imageUrl, mRepository.getImageLoader(), null, null, null, null
        ).exec();
        mImageView.setVisibility(data.imageUrl == null ? View.GONE : View.VISIBLE);
    }

    protected void renderNoData() {
        // Do nothing
    }


    /**
     * A loader that retrieves NewsArticle object.
     */
    private static class NewsArticleLoader extends DestroyingAsyncTaskLoader<NewsArticle> {
        private final Repository mRepository;

        /** Id of the article to load */
        private final long mNewsArticleId;

        public NewsArticleLoader(Context context, Repository repository, long newsArticleId) {
            super(context);
            mRepository = repository;
            mNewsArticleId = newsArticleId;
        }

        @Override
        public NewsArticle loadInBackground() {
            return mRepository.getNewsArticle(mNewsArticleId);
        }

        /**
         * The article is a plain object with nothing to release, so destroying old data needs no
         * work.
         */
        @Override
        public void onDestroyData(NewsArticle data) {
            // Do nothing
        }
    }
}
