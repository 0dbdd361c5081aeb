/*
 * Shows one participant company and the places linked to it. The caller sets the company id, the
 * saved state keeps it across recreation, and a CompanyLoader reads the company and then its
 * places from the Repository, returning both in a LoaderResult. Rendering fills the name, info,
 * details and logo. It also shows site, email and phone panels, and a click on one hands that
 * field's split values to OpenContactUtil. One clickable row is built per place, and tapping it
 * opens FragMap on that place. An id set before the fragment is added takes effect through
 * restartLoader in onActivityCreated.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import net.norrorio.android.imagesetter.SetImageViewDrawableAsyncTask;

import ru.jallarel.data.Company;
import ru.jallarel.data.Place;
import ru.jallarel.data.Repository;
import ru.jallarel.util.OpenContactUtil;
import ru.jallarel.util.Util;

/**
 * A fragment that shows an participant article.
 */
public class FragParticipantArticle extends DataStateVisualizingFragment
        implements LoaderManager.LoaderCallbacks<FragParticipantArticle.LoaderResult>
{
    private static final int LOADER_ID = 1;

    private static final String KEY_COMPANY_ID = "companyId";

    /**
     * A class that holds result that loader returns
     */
    public static class LoaderResult {
        /**
         * A null result from the loader means no company was found. A non-null result has the
         * company set and places read from the repository.
         */
        public Company company;
        public List<Place> places;
    }

    private TextView mNameView;
    private TextView mInfoView;
    private TextView mDetailsView;
    private ImageView mLogoView;
    private TextView mSiteView;
    private ViewGroup mSitePanel;
    private TextView mEmailView;
    private ViewGroup mEmailPanel;
    private TextView mPhoneView;
    private ViewGroup mPhonePanel;
    private LinearLayout mPlacesView;

    private LayoutInflater mInflater;

    /**
     * Set when setCompanyId runs before the fragment is added; onActivityCreated then restarts the
     * loader instead of reusing one, and clears the flag.
     */
    private boolean mNeedToRestart = false;

    /** Id of company to show */
    private long mCompanyId = -1;

    private Repository mRepository;

    /**
     * Sets ID of the company to show and reloads it if necessary.
     */
    public void setCompanyId(long companyId) {
        // Example: setCompanyId(7) on a detached fragment only stores 7 and sets the flag. The
        // loader for 7 starts once onActivityCreated has fetched mRepository.
        mCompanyId = companyId;
        if (isAdded()) {
            // We are shown, have to restart the loader right now
            getLoaderManager().restartLoader(LOADER_ID, null, this);
        } else {
            // We are not shown, have to restart the loader later - when we are shown
            mNeedToRestart = true;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The saved id replaces the default of -1 when the fragment is recreated.
        if (savedInstanceState != null) {
            mCompanyId = savedInstanceState.getLong(KEY_COMPANY_ID);
        }

        ActivityMain activity = (ActivityMain) getActivity();

        activity.getSupportActionBar().setTitle(R.string.title_participants);
        activity.setMenuId(R.id.sideMenuItemParticipants);
        activity.setAllowFullScreenSidebarTouch(true);

        mRepository = ((ExpoApplication) getActivity().getApplication()).getRepository();

        // restartLoader drops a loader bound to an older id, while initLoader keeps an existing
        // loader and its last result across recreation.
        if (mNeedToRestart) {
            getLoaderManager().restartLoader(LOADER_ID, null, this);
            mNeedToRestart = false;
        } else {
            getLoaderManager().initLoader(LOADER_ID, null, this);
        }

        activity.setApricotSection("texts_Participants", "texts", "Participants");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(KEY_COMPANY_ID, mCompanyId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;

        View res = inflater.inflate(R.layout.participant_article, container, false);

        mLogoView = (ImageView) res.findViewById(R.id.logo);
        mNameView = (TextView) res.findViewById(R.id.name);
        mInfoView = (TextView) res.findViewById(R.id.info);
        mDetailsView = (TextView) res.findViewById(R.id.details);
        mSitePanel = (ViewGroup) res.findViewById(R.id.pnl_site);
        mSiteView = (TextView) res.findViewById(R.id.site);
        mPhonePanel = (ViewGroup) res.findViewById(R.id.pnl_phone);
        mPhoneView = (TextView) res.findViewById(R.id.phone);
        mEmailPanel = (ViewGroup) res.findViewById(R.id.pnl_email);
        mEmailView = (TextView) res.findViewById(R.id.email);
        mPlacesView = (LinearLayout) res.findViewById(R.id.places);

        return res;
    }

    @Override
    public Loader<LoaderResult> onCreateLoader(int id, Bundle args) {
        // The id is fixed in the loader at creation, so changing it later takes effect only
        // through restartLoader.
        return new CompanyLoader(getActivity(), mRepository, mCompanyId);
    }

    @Override
    public void onLoadFinished(Loader<LoaderResult> companyLoader, LoaderResult result) {
        // A null result comes only from a missing company. The data state then also reflects
        // whether DataLoadService reports an update running.
        if (result == null) {
            // Do we have an update pending?
            setDataState(false, DataLoadService.isUpdateRunning());
            renderNoData();
        } else {
            setDataState(DataState.HAS_DATA);
            renderData(result);
        }
    }

    @Override
    public void onLoaderReset(Loader<LoaderResult> companyLoader) {
        setDataState(DataState.NO_DATA);
        renderNoData();
    }

    /**
     * data is final because the click listeners read its contact fields when tapped. Each render
     * installs new listeners, so a tap uses the latest result.
     */
    protected void renderData(final LoaderResult data) {
        mNameView.setText(data.company.name);
        mInfoView.setText(data.company.info);
        // Optional fields are shown or hidden through Util.setViewVisibilityOnText, using the same
        // string that was set as the text.
        Util.setViewVisibilityOnText(mInfoView, data.company.info);

        mDetailsView.setText(data.company.details);
        Util.setViewVisibilityOnText(mDetailsView, data.company.details);

        // The logo loads asynchronously through the repository's image loader, while its view's
        // visibility is set from the logo URL.
        new SetImageViewDrawableAsyncTask(
                mLogoView, data.company.logoUrl, mRepository.getImageLoader(), null, null, null, null
        ).exec();
        Util.setViewVisibilityOnText(mLogoView, data.company.logoUrl);

        // Each contact field is stored as one string. formatContactFields turns it into display
        // text, and on click splitContactFields turns it into the list passed to OpenContactUtil
        // with the matching contact type. The whole panel, not just the text view, is shown or
        // hidden and receives the click.
        mSiteView.setText(OpenContactUtil.formatContactFields(data.company.site));
        Util.setViewVisibilityOnText(mSitePanel, data.company.site);
        mSitePanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OpenContactUtil.openContactFromList(
                        getActivity(), OpenContactUtil.ContactType.SITE,
                        OpenContactUtil.splitContactFields(data.company.site)
                );
            }
        });

        mEmailView.setText(OpenContactUtil.formatContactFields(data.company.email));
        Util.setViewVisibilityOnText(mEmailPanel, data.company.email);
        mEmailPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OpenContactUtil.openContactFromList(
                        getActivity(), OpenContactUtil.ContactType.EMAIL,
                        OpenContactUtil.splitContactFields(data.company.email)
                );
            }
        });

        mPhoneView.setText(OpenContactUtil.formatContactFields(data.company.phone));
        Util.setViewVisibilityOnText(mPhonePanel, data.company.phone);
        mPhonePanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OpenContactUtil.openContactFromList(
                        getActivity(), OpenContactUtil.ContactType.PHONE,
                        OpenContactUtil.splitContactFields(data.company.phone)
                );
            }
        });

        // Places are rebuilt on every render, after the company fields.
        fillPlaces(data.places);
    }

    protected void renderNoData() {
        // Do nothing
    }

    private void fillPlaces(List<Place> places) {
        // Rows from a previous render are removed first, so a reload does not append duplicates.
        mPlacesView.removeAllViews();
        for (final Place place : places) {
            // The row is inflated against mPlacesView to get its layout parameters but is not
            // attached yet; addView below adds it.
            View v = mInflater.inflate(R.layout.participant_place_list_item, mPlacesView, false);

            ((TextView) v.findViewById(R.id.title)).setText(place.title);

            // The Place is stored as the row's tag and is also captured by the click listener.
            v.setTag(place);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openPlace(place.id);
                }
            });

            mPlacesView.addView(v);
        }
    }

    private void openPlace(long placeId) {
        FragMap frag = new FragMap();
        // The first argument is passed as null, so the map fragment receives only the place id.
        frag.setPlaceAndPinId(null, placeId);
        ((ActivityMain) getActivity()).pushFragment(frag);
    }


    /**
     * A loader that retrieves Company object.
     */
    private static class CompanyLoader extends BroadcastDrivenDestroyingAsyncTaskLoader<LoaderResult> {
        private final Repository mRepository;

        /** Id of the company to load */
        private final long mCompanyId;

        public CompanyLoader(Context context, Repository repository, long companyId) {
            super(context, "ACTION_COMPANIES_LOADED", "ACTION_PLACES_LOADED");
            mRepository = repository;
            mCompanyId = companyId;
        }

        @Override
        public LoaderResult loadInBackground() {
            // Get company
            Company company = mRepository.getCompany(mCompanyId);
            // Places are queried only when the company exists; a missing company yields a null
            // result.
            if (company == null) return null;
            // Create result
            LoaderResult res = new LoaderResult();
            res.company = company;
            // The cursor from getPlacesByCompany goes straight into readPlacesFromCursorAndClose,
            // so the result holds a List of places and this loader keeps no cursor reference.
            res.places = mRepository.readPlacesFromCursorAndClose(mRepository.getPlacesByCompany(mCompanyId));
            // Return created result
            return res;
        }

        /**
         * The result holds a company and a list, not a cursor, so there is nothing to release.
         */
        @Override
        public void onDestroyData(LoaderResult data) {
            // Do nothing
        }
    }
}
