/*
 * Shows one person's name, info, company, position, phones, emails and photo, read by id through a
 * loader. The caller sets the id and role with setPersonIdAndRole; if the fragment is not added
 * yet, the loader restart is put off until onActivityCreated through mNeedToRestart. The role
 * decides the action bar title, and the id and role are kept in saved state. Each section is shown
 * or hidden according to its text, and the company, phone and email panels open a company article
 * or a contact action when tapped.
 */
package ru.jallarel;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.norrorio.android.imagesetter.SetImageViewDrawableAsyncTask;

import ru.jallarel.data.Person;
import ru.jallarel.data.Repository;
import ru.jallarel.util.OpenContactUtil;
import ru.jallarel.util.Util;

public class FragPerson extends DataStateVisualizingFragment
        implements LoaderManager.LoaderCallbacks<FragPerson.LoaderResult> {

    private static final int LOADER_ID = 1;

    /**
     * Bundle keys that keep the id and role across recreation.
     */
    private static final String KEY_PERSON_ID = "personId";
    private static final String KEY_PERSON_ROLE = "personRole";

    private TextView mNameView;
    private RoundedImageView mPhotoView;
    private TextView mInfoView;
    private TextView mCompanyView;
    private ViewGroup mCompanyPanel;
    private TextView mCompanyPositionView;
    private ViewGroup mCompanyPositionPanel;
    private TextView mPhoneView;
    private ViewGroup mPhonePanel;
    private TextView mEmailView;
    private ViewGroup mEmailPanel;

    /**
     * Only the action bar title depends on the role.
     */
    public enum PersonRole {
        MODERATOR,
        SPEAKER,
    }

    private long mPersonId;
    private PersonRole mPersonRole;

    private Repository mRepository;

    /**
     * Set when the id changes before the fragment is added, so onActivityCreated restarts the
     * loader instead of reusing one built for an older id.
     */
    private boolean mNeedToRestart = false;

    public void setPersonIdAndRole(long personId, PersonRole role) {
        mPersonId = personId;
        // A null role falls back to SPEAKER.
        mPersonRole = (role == null) ? PersonRole.SPEAKER : role;
        // Once the fragment is added, the loader manager and activity are usable, so the title and
        // loader are updated at once.
        if (isAdded()) {
            updateTitleAndMenuSection();
            getLoaderManager().restartLoader(LOADER_ID, null, this);
        } else {
            mNeedToRestart = true;
        }
    }

    private void updateTitleAndMenuSection() {
        ActivityMain act = (ActivityMain) getActivity();
        String title;
        int menuId;
        // Every branch selects the same side menu item; only the title differs.
        switch (mPersonRole) {
            case MODERATOR:
                title = getString(R.string.person_role_moderator);
                menuId = R.id.sideMenuItemActions;
                break;
            case SPEAKER:
                title = getString(R.string.person_role_speaker);
                menuId = R.id.sideMenuItemActions;
                break;
            default:
                title = "";
                menuId = R.id.sideMenuItemActions;
                break;
        }
        act.getSupportActionBar().setTitle(title);
        act.setMenuId(menuId);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Saved values replace the fields, so after recreation the earlier person is shown again.
        if (savedInstanceState != null) {
            mPersonId = savedInstanceState.getLong(KEY_PERSON_ID);
            mPersonRole = (PersonRole) savedInstanceState.getSerializable(KEY_PERSON_ROLE);
        }
        ActivityMain act = (ActivityMain) getActivity();
        updateTitleAndMenuSection();
        act.setAllowFullScreenSidebarTouch(true);
        mRepository = ((ExpoApplication) getActivity().getApplication()).getRepository();
        // restartLoader is used because initLoader would keep an existing loader still tied to the
        // old person id.
        if (mNeedToRestart) {
            getLoaderManager().restartLoader(LOADER_ID, null, this);
            mNeedToRestart = false;
        } else {
            getLoaderManager().initLoader(LOADER_ID, null, this);
        }
        act.setApricotSection("texts_Person", "texts", "Person");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(KEY_PERSON_ID, mPersonId);
        outState.putSerializable(KEY_PERSON_ROLE, mPersonRole);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View res = inflater.inflate(R.layout.person_article, container, false);
        mPhotoView = (RoundedImageView) res.findViewById(R.id.photo);
        mNameView = (TextView) res.findViewById(R.id.name);
        mInfoView = (TextView) res.findViewById(R.id.info);
        mCompanyView = (TextView) res.findViewById(R.id.company);
        mCompanyPanel = (ViewGroup) res.findViewById(R.id.pnl_company);
        mCompanyPositionView = (TextView) res.findViewById(R.id.company_position);
        mCompanyPositionPanel = (ViewGroup) res.findViewById(R.id.pnl_company_position);
        mPhoneView = (TextView) res.findViewById(R.id.phone);
        mPhonePanel = (ViewGroup) res.findViewById(R.id.pnl_phone);
        mEmailView = (TextView) res.findViewById(R.id.email);
        mEmailPanel = (ViewGroup) res.findViewById(R.id.pnl_email);
        return res;
    }

    @Override
    public Loader<LoaderResult> onCreateLoader(int id, Bundle args) {
        // The id is fixed when the loader is built, so showing another person needs restartLoader.
        return new PersonLoader(getActivity(), mRepository, mPersonId);
    }

    @Override
    public void onLoadFinished(Loader<LoaderResult> loader, LoaderResult data) {
        // A null result means no person with that id was found.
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
        setDataState(DataState.NO_DATA);
        renderNoData();
    }

    private void renderData(final LoaderResult data) {
        // info
        mNameView.setText(data.person.name);
        mInfoView.setText(data.person.info);
        Util.setViewVisibilityOnText(mInfoView, data.person.info);

        // company
        mCompanyView.setText(data.person.companyName);
        // The panel is hidden when the company name has no text, but its click listener is set in
        // every case.
        Util.setViewVisibilityOnText(mCompanyPanel, data.person.companyName);
        mCompanyPanel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FragParticipantArticle frag = new FragParticipantArticle();
                // The company id is read when the panel is tapped, from the result captured at
                // render time.
                frag.setCompanyId(data.person.companyId);
                ((ActivityMain)getActivity()).pushFragment(frag);
            }
        });
        mCompanyPositionView.setText(data.person.companyPosition);
        Util.setViewVisibilityOnText(mCompanyPositionPanel, data.person.companyPosition);

        // phone
        mPhoneView.setText(OpenContactUtil.formatContactFields(data.person.phone));
        Util.setViewVisibilityOnText(mPhonePanel, data.person.phone);
        mPhonePanel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                OpenContactUtil.openContactFromList(getActivity(), OpenContactUtil.ContactType.PHONE,
                        OpenContactUtil.splitContactFields(data.person.phone));
            }
        });

        // email
        mEmailView.setText(OpenContactUtil.formatContactFields(data.person.email));
        Util.setViewVisibilityOnText(mEmailPanel, data.person.email);
        mEmailPanel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                OpenContactUtil.openContactFromList(getActivity(), OpenContactUtil.ContactType.EMAIL,
                        OpenContactUtil.splitContactFields(data.person.email));
            }
        });

        // photo
        new SetImageViewDrawableAsyncTask(mPhotoView, data.person.photoUrl,
                mRepository.getImageLoader(), null, null, null, null).exec();
        // The photo view is shown or hidden according to whether a photo URL has text.
        Util.setViewVisibilityOnText(mPhotoView, data.person.photoUrl);
    }

    /**
     * Leaves the views as they are; setDataState alone reflects the missing data.
     */
    private void renderNoData() {
    }


    // ********** Data

    public static class LoaderResult {
        /**
         * Never null in a delivered result; the loader returns null instead.
         */
        public Person person;
    }

    private static class PersonLoader extends BroadcastDrivenDestroyingAsyncTaskLoader<LoaderResult> {

        private final long mPersonId;
        private final Repository mRepository;

        public PersonLoader(Context context, Repository repository, long personId) {
            // Passes the people and company action names to the superclass.
            super(context, "ACTION_PEOPLE_LOADED",
                    "ACTION_COMPANIES_LOADED");
            mRepository = repository;
            mPersonId = personId;
        }

        @Override
        public LoaderResult loadInBackground() {
            // Returns null when there is no such person, which the fragment shows as the no-data
            // state.
            Person p = mRepository.getPerson(mPersonId);
            if (p == null) {
                return null;
            }
            LoaderResult res = new LoaderResult();
            res.person = p;
            return res;
        }

        @Override
        public void onDestroyData(LoaderResult data) {
            // nothing to recycle
        }
    }
}
