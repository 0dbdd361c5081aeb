/*
 * Shows the details of one action: title, section, date and times, place, speeches with their
 * speakers, and organizers, and lets the user open each of them or add the action to a calendar.
 * ActionLoader gathers an Action, an open speeches cursor, an organizer list and a per-speech
 * speaker map in the background, and onLoadFinished hands the result to renderData or
 * renderNoData. setActionId may be called before the fragment is attached, so mNeedToRestart
 * defers the loader restart to onActivityCreated. The scroll offset is cached in onPause and
 * onSaveInstanceState, then reapplied from a posted runnable in onResume.
 */
package ru.jallarel;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.norrorio.android.imagesetter.SetImageViewDrawableAsyncTask;

import ru.jallarel.data.Action;
import ru.jallarel.data.Company;
import ru.jallarel.data.Repository;
import ru.jallarel.util.DbUtil;
import ru.jallarel.util.StringUtil;
import ru.jallarel.util.Util;

/**
 * The LoaderManager drives loading through the three callbacks below, and mAction holds the last
 * rendered action so the options menu can use it.
 */
public class FragActionArticle extends DataStateVisualizingFragment implements LoaderManager.LoaderCallbacks<FragActionArticle.LoaderResult> {
    private static final String TAG = "EXPO-FragActionArticle";
    /**
     * The same id is used by initLoader and restartLoader, so a restart replaces the earlier load
     * for this fragment.
     */
    private static final int LOADER_ID = 1;

    /**
     * Bundle keys written in onSaveInstanceState; the scroll key is read in onCreateView and the
     * action key in onActivityCreated.
     */
    private static final String KEY_SCROLL_POS = "scrollPos";
    private static final String KEY_ACTION_ID = "actionId";

    /**
     * Everything one render needs. speeches is an open cursor that ActionLoader closes in
     * onDestroyData, and speakerNamesMap is keyed by the speech cursor's _id values.
     */
    public static class LoaderResult {
        public Action action;
        public Cursor speeches;
        public List<Company> organizers;
        public Map<Long, List<SpeakerInfo>> speakerNamesMap;
    }

    /**
     * toString returns the name, so StringUtil.joinStrings can render an array of these directly.
     */
    public static class SpeakerInfo {
        public long id;
        public String name;

		public SpeakerInfo(long id, String name) {
			this.id = id;
			this.name = name;
		}

		@Override public String toString() {
			return name;
		}
    }
    
    /**
     * Handler() binds to the looper of the constructing thread; onResume uses it to run the scroll
     * restore as a later message instead of inline.
     */
    private final Handler mHandler = new Handler();

    private TextView mTitleView;

    private TextView mSectionNameView;

    private TextView mDateView;
    private TextView mTimesView;

    private ViewGroup mPlacePanel;

    private ViewGroup mSpeechesPanel;

    private ViewGroup mOrganizersPanel;

    private TextView mPlaceTitleView;

    private LinearLayout mSpeechesView;

    private LinearLayout mOrganizersView;

    private ScrollView mContentView;

    private LayoutInflater mInflater;
    private Repository mRepository;
    private SimpleDateFormat mDateFormat;
    private SimpleDateFormat mTimeFormat;
    private SimpleDateFormat mSpeechTimeFormat;
    /**
     * Set by renderData and cleared by renderNoData; while it is null the notify menu item does
     * nothing.
     */
    private Action mAction;

    private boolean mNeedToRestart = false;
    /**
     * Stays -1 until setActionId or a saved Bundle supplies an id; onCreateLoader passes whatever
     * value it holds at that moment.
     */
    private long mActionId = -1;

    /**
     * Filled from the saved Bundle or from onPause, and consumed by the runnable posted in
     * onResume.
     */
    private int mScrollToRestore = 0;

    public FragActionArticle() {
        // Without this call onCreateOptionsMenu would not be invoked and the notify item would not
        // appear.
        setHasOptionsMenu(true);
    }

    /**
     * When attached, restartLoader discards the running loader and onCreateLoader builds a new
     * ActionLoader that reads the updated mActionId.
     */
    public void setActionId(long actionId) {
        mActionId = actionId;
        if (isAdded()) {
            getLoaderManager().restartLoader(LOADER_ID, null, this);
        } else {
            // Not attached yet, so the loader is restarted later in onActivityCreated().
            mNeedToRestart = true;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The saved id replaces the -1 default before any loader is created below.
        if (savedInstanceState != null) {
            mActionId = savedInstanceState.getLong(KEY_ACTION_ID);
        }

        final ActivityMain activity = (ActivityMain) getActivity();

        activity.getSupportActionBar().setTitle(R.string.title_actions);
        activity.setMenuId(R.id.sideMenuItemActions);
        activity.setAllowFullScreenSidebarTouch(true);

        // The formats and mRepository are assigned before the loader starts, because
        // onCreateLoader passes mRepository and renderData formats with these fields.
        mDateFormat = Util.createDateFormat(activity, getString(R.string.action_article_date_fmt));
        mTimeFormat = Util.createDateFormat(activity, getString(R.string.action_article_time_fmt));
        mSpeechTimeFormat = Util.createDateFormat(activity, getString(R.string.action_article_speech_time_fmt));

        mRepository = ((ExpoApplication) getActivity().getApplication()).getRepository();

        // A deferred setActionId needs restartLoader so the new id is used; otherwise initLoader
        // reuses an existing loader with LOADER_ID if there is one.
        if (mNeedToRestart) {
            getLoaderManager().restartLoader(LOADER_ID, null, this);
            mNeedToRestart = false;
        } else {
            getLoaderManager().initLoader(LOADER_ID, null, this);
        }

        activity.setApricotSection("texts_BusinessProgram", "texts", "BusinessProgram");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for fillSpeeches and fillOrganizers, which inflate rows after loading.
        mInflater = inflater;

        // TODO Extract onCreateView() code into a dedicated method of DataStateVisualizingFragment.
        final View res = inflater.inflate(R.layout.action_article, container, false);

        mTitleView = (TextView)res.findViewById(R.id.title);
        mSectionNameView = (TextView)res.findViewById(R.id.section_name);

        mDateView = (TextView)res.findViewById(R.id.date);
        mTimesView = (TextView)res.findViewById(R.id.times);

        mPlacePanel = (ViewGroup)res.findViewById(R.id.pnl_place);
        mPlaceTitleView = (TextView)res.findViewById(R.id.place_title);

        mSpeechesPanel = (ViewGroup)res.findViewById(R.id.pnl_speeches);
        mSpeechesView = (LinearLayout)res.findViewById(R.id.speeches);

        mOrganizersPanel = (ViewGroup)res.findViewById(R.id.pnl_organizers);
        mOrganizersView = (LinearLayout)res.findViewById(R.id.organizers);
        
        mContentView = (ScrollView)res.findViewById(R.id.content);

        if (savedInstanceState != null) {
            final int storedScrollPos = savedInstanceState.getInt(KEY_SCROLL_POS);
            // A stored zero leaves mScrollToRestore unchanged.
            if (storedScrollPos != 0) {
				mScrollToRestore = storedScrollPos;
            }
        }

        return res;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
        // Both the current scroll offset and the action id go into the Bundle, so a recreated
        // fragment reloads the same action at the same position.
        outState.putInt(KEY_SCROLL_POS, mContentView.getScrollY());
        outState.putLong(KEY_ACTION_ID, mActionId);
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	
    	// Cache the scroll position here to restore it in onResume().
        mScrollToRestore = mContentView.getScrollY();
    }

    @Override
    public void onResume() {
        super.onResume();
        
        // Scroll in a posted runnable rather than directly.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
				// The value is read when the runnable runs, not when it is posted.
				mContentView.scrollTo(0, mScrollToRestore);
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.action_article, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The event is handled only when the notify item is chosen and an action is loaded;
        // otherwise false or the superclass result is returned.
        boolean res = false;

        if (item.getItemId() == R.id.action_notify) {
            if (mAction != null) {
                Intent intent;
                // The CalendarContract names are compile-time String constants, so their values
                // are inlined and the older branch can use them too. From ICE_CREAM_SANDWICH on,
                // an ACTION_INSERT on the events URI is used; older versions get ACTION_EDIT with
                // the event MIME type, a not-all-day flag and a yearly rrule.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    intent = new Intent(Intent.ACTION_INSERT)
                            .setData(CalendarContract.Events.CONTENT_URI)
                            .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, mAction.dateStart)
                            .putExtra(CalendarContract.Events.TITLE, mAction.title);
                    // The end time is added only when present; otherwise the intent carries just
                    // the start and the title.
                    if (mAction.dateEnd != null) {
                        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, mAction.dateEnd);
                    }
                } else {
                    intent = new Intent(Intent.ACTION_EDIT);
                    intent.setType("vnd.android.cursor.item/event");
                    intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, mAction.dateStart);
                    intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false);
                    intent.putExtra("rrule", "FREQ=YEARLY");
                    if (mAction.dateEnd != null) {
                        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, mAction.dateEnd);
                    }
                    intent.putExtra(CalendarContract.Events.TITLE, mAction.title);
                }

                startActivity(intent);
                res = true;
            }
        } else {
            // Other items, such as ones the activity adds, are passed to the superclass.
            res = super.onOptionsItemSelected(item);
        }

        return res;
    }

    @Override
    public Loader<LoaderResult> onCreateLoader(int i, Bundle bundle) {
        // The id and bundle arguments are ignored; the loader takes the fragment's current
        // mActionId and mRepository.
        return new ActionLoader(getActivity(), mRepository, mActionId);
    }

    @Override
    public void onLoadFinished(Loader<LoaderResult> loader, LoaderResult data) {
        // A null result means the repository found no action for mActionId; the state shown then
        // depends on whether DataLoadService reports an update running.
        if (data == null) {
            setDataState(false, DataLoadService.isUpdateRunning());
            renderNoData();
        } else {
            setDataState(DataState.HAS_DATA);
            renderData(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<LoaderResult> loader) {
        // renderNoData clears mAction so the notify item stops working on released data.
        setDataState(DataState.NO_DATA);
        renderNoData();
    }
    
    /**
     * Each section is shown or hidden from the data. For example, with dateEnd null the times view
     * shows only the formatted start; with both dates it shows action_article_times_fmt filled
     * with start and end.
     */
    protected void renderData(final LoaderResult data) {
        mAction = data.action;
        mTitleView.setText(data.action.title);
        Util.setViewVisibilityOnText(mSectionNameView, data.action.sectionName);
        mSectionNameView.setText(data.action.sectionName);
        mDateView.setText(Util.formatDate(getActivity(), mDateFormat, data.action.dateStart));
        String timeStart = Util.formatDate(getActivity(), mTimeFormat, data.action.dateStart);
        String timeEnd = data.action.dateEnd == null ? null : Util.formatDate(getActivity(), mTimeFormat, data.action.dateEnd);
        if (timeEnd == null) {
            mTimesView.setText(timeStart);
        } else {
            mTimesView.setText(getString(R.string.action_article_times_fmt, timeStart, timeEnd));
        }
        // A null placeId hides the place panel; otherwise tapping the panel pushes a FragMap built
        // with a null first argument and this placeId.
        if (data.action.placeId == null) {
            mPlacePanel.setVisibility(View.GONE);
        } else {
            mPlacePanel.setVisibility(View.VISIBLE);
            mPlaceTitleView.setText(data.action.placeTitle);
            mPlacePanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FragMap frag = new FragMap();
                    frag.setPlaceAndPinId(null, data.action.placeId);
                    ((ActivityMain)getActivity()).pushFragment(frag);
                }
            });
        }

        // The speeches panel is shown only for a non-empty cursor; fillSpeeches moves to the first
        // row itself, so the position left by the loader does not matter.
        if (data.speeches.getCount() > 0) {
            mSpeechesPanel.setVisibility(View.VISIBLE);
            fillSpeeches(data.speeches, data.speakerNamesMap);
        } else {
            mSpeechesPanel.setVisibility(View.GONE);
        }

        if (data.organizers.size() > 0) {
            mOrganizersPanel.setVisibility(View.VISIBLE);
            fillOrganizers(data.organizers);
        } else {
            mOrganizersPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Only mAction is cleared; the views keep whatever was last rendered.
     */
    protected void renderNoData() {
        mAction = null;
    }

    private void openCompany(long id) {
        FragParticipantArticle frag = new FragParticipantArticle();
        frag.setCompanyId(id);
        ((ActivityMain) getActivity()).pushFragment(frag);
    }

    /**
     * With no speakers the tap does nothing, with one it opens that speaker, and with more it
     * lists their names. For example, with two speakers, picking list index 1 opens
     * speakers.get(1), since names[] keeps the list order.
     */
    private void openSpeech(long id, final List<SpeakerInfo> speakers) {
        if (speakers.size() > 0) {
            if (speakers.size() == 1) {
                openSpeaker(speakers.get(0).id);
            } else {
                String names[] = new String[speakers.size()];
                for (int i = 0; i < speakers.size(); ++i) {
                    names[i] = speakers.get(i).name;
                }

                // TODO This dialog disappears on screen rotation
                final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setCancelable(true)
                        .setItems(names, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                openSpeaker(speakers.get(i).id);
                                // The dialog is closed after the speaker fragment has been pushed.
                                dialog.dismiss();
                            }
                        })
                        .create();
                dialog.show();
            }
        }
    }

    private void openSpeaker(long id) {
        // TODO Open FragParticipantArticle if person is participant
        FragPerson frag = new FragPerson();
        // Speakers are always opened as FragPerson with the SPEAKER role.
        frag.setPersonIdAndRole(id, FragPerson.PersonRole.SPEAKER);
        ((ActivityMain)getActivity()).pushFragment(frag);
    }

    private void fillSpeeches(Cursor c, final Map<Long, List<SpeakerInfo>> speakerMap) {
        // Removing old rows first keeps a second render from adding duplicates below the earlier
        // ones.
        mSpeechesView.removeAllViews();

        if (c.moveToFirst()) {
            do {
                View v = mInflater.inflate(R.layout.action_list_item_speech, mSpeechesView, false);
                // The speech id is read by column name and serves as the key into speakerMap,
                // which the loader built from this same cursor's _id column.
                final long speechId = DbUtil.getLong(c, "_id");
                ((TextView)v.findViewById(R.id.title)).setText(DbUtil.getString(c, "title"));
                ((TextView)v.findViewById(R.id.time)).setText(Util.formatDate(getActivity(), mSpeechTimeFormat, DbUtil.getLong(c, "dateStart")));
                
                final List<SpeakerInfo> speakers = speakerMap.get(speechId);
                // The list is copied into an array so it can be passed to StringUtil.joinStrings.
                SpeakerInfo[] arr = new SpeakerInfo[speakers.size()];
                speakers.toArray(arr);
                // Blank names are left out; each SpeakerInfo is rendered through toString(), which
                // returns its name.
                final String speakerNames = StringUtil.joinStrings(StringUtil.SKIP_WHITE_SPACE, ", ", arr);
                TextView speakersView = (TextView)v.findViewById(R.id.speakers);
                // The speakers line's visibility follows the joined text before the text is set.
                Util.setViewVisibilityOnText(speakersView, speakerNames);
                speakersView.setText(speakerNames);
                
                // Each row is tagged with its id, and the click listener captures the same id and
                // the speaker list.
                v.setTag(speechId);
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openSpeech(speechId, speakers);
                    }
                });
                mSpeechesView.addView(v);
            } while (c.moveToNext());
        }
    }

    public void fillOrganizers(List<Company> companies) {
        // Old rows are cleared for the same reason as in fillSpeeches.
        mOrganizersView.removeAllViews();

        for (final Company c : companies) {
           View v = mInflater.inflate(R.layout.action_list_item_organizer, mOrganizersView, false);
            // The logo view's visibility follows logoUrl, and its image is then loaded
            // asynchronously through the repository's image loader.
            Util.setViewVisibilityOnText(v.findViewById(R.id.logo), c.logoUrl);
            new SetImageViewDrawableAsyncTask((ImageView) v.findViewById(R.id.logo), c.logoUrl, mRepository.getImageLoader(),
                    null, null, null, null).exec();
           v.setTag(c.id);
           v.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View view) {
                   openCompany(c.id);
               }
           });
           mOrganizersView.addView(v);
        }
    }

    /**
     * A static nested class holds no reference to the fragment, only the repository and the id it
     * was built with. The five action names are passed to the superclass constructor.
     */
    private static class ActionLoader extends BroadcastDrivenDestroyingAsyncTaskLoader<LoaderResult> {
        private final Repository mRepository;
        private final long mActionId;

        public ActionLoader(Context context, Repository repository, long actionId) {
            super(context, "ACTION_ACTIONS_LOADED", "ACTION_PLACES_LOADED",
                    "ACTION_SECTIONS_LOADED", "ACTION_SPEECHES_LOADED",
                    "ACTION_PEOPLE_LOADED");
            mRepository = repository;
            mActionId = actionId;
        }

        @Override
        public LoaderResult loadInBackground() {
            // A missing action makes the whole result null, which onLoadFinished treats as no
            // data.
            final Action action = mRepository.getAction(mActionId);
            final LoaderResult res;
            if (action == null) {
                res = null;
            } else {
                res = new LoaderResult();
                res.action = action;
                // This cursor stays open in the result so fillSpeeches can read it later; it is
                // closed in onDestroyData.
                res.speeches = mRepository.getSpeeches(action.eventId, action.id);
                res.organizers = mRepository.readCompaniesFromCursorAndClose(mRepository.getOrganizers(action.eventId, action.id));

                // The map is sized to the number of speeches, since at most one entry is stored
                // per speech id.
                res.speakerNamesMap = new HashMap<Long, List<SpeakerInfo>>(res.speeches.getCount());
                int colSpeechId = res.speeches.getColumnIndex("_id");
                // Walking the speeches here moves the shared cursor; fillSpeeches later rewinds it
                // with moveToFirst.
                if (res.speeches.moveToFirst()) {
                    do {
                        final long id = res.speeches.getLong(colSpeechId);
                        final Cursor speakers = mRepository.getSpeakerNamesBySpeech(id);
                        // The finally block closes each per-speech speaker cursor even when
                        // reading a row throws.
                        try {
                            int colId = speakers.getColumnIndex("_id");
                            int colName = speakers.getColumnIndex("name");
                            List<SpeakerInfo> speakerInfos = new ArrayList<SpeakerInfo>(speakers.getCount());
                            // A new cursor starts before its first row, so moveToNext visits every
                            // row, and an empty cursor stores an empty list.
                            while (speakers.moveToNext()) {
                                speakerInfos.add(new SpeakerInfo(speakers.getLong(colId), speakers.getString(colName)));
                            }
                            res.speakerNamesMap.put(id, speakerInfos);
                        } finally {
                            speakers.close();
                        }
                    } while (res.speeches.moveToNext());
                }
            }
            return res;
        }

        @Override public void onDestroyData(LoaderResult data) {
            // Only the speeches cursor is closed here; it is skipped if it is null or already
            // closed.
            if (data.speeches != null && !data.speeches.isClosed()) {
                data.speeches.close();
            }
        }
    }
}
