package ru.jallarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import expostub.ExpoServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Every screen opens from the side menu or from the screen that leads to it, with its title, mark and data state */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private ActivityController<ActivityMain> mController;
	private ActivityMain mActivity;

	@Before
	public void setUp() {
		mController = Robolectric.buildActivity(ActivityMain.class).setup();
		mActivity = mController.get();
	}

	@After
	public void tearDown() {
		mController.pause().stop().destroy();
	}

	@Test
	public void rootScreensOpenFromSideMenuWithNoData() {
		assertScreen(FragEvent.class, "О выставке", R.id.sideMenuItemEvent, R.id.nodata);
		openFromMenu(R.id.sideMenuItemNews);
		assertScreen(FragNewsList.class, "Новости", R.id.sideMenuItemNews, R.id.nodata);
		openFromMenu(R.id.sideMenuItemParticipants);
		assertScreen(FragParticipantsList.class, "Участники", R.id.sideMenuItemParticipants, R.id.nodata);
		Menu menu = optionsMenu(current());
		assertTrue(menu.findItem(R.id.action_search).getActionView() instanceof MySearchActionView);
		// a query typed just before leaving runs no search on the screen left
		((FragParticipantsList) current()).onSearchTextChange("alpha");
		openFromMenu(R.id.sideMenuItemActions);
		assertScreen(FragActionList.class, "Деловая программа", R.id.sideMenuItemActions, R.id.nodata);
		openFromMenu(R.id.sideMenuItemMap);
		assertScreen(FragMap.class, "Карта", R.id.sideMenuItemMap, R.id.nodata);
		openFromMenu(R.id.sideMenuItemEvent);
		assertScreen(FragEvent.class, "О выставке", R.id.sideMenuItemEvent, R.id.nodata);
	}

	@Test
	public void innerScreensOpenWithNoData() {
		assertScreen(FragEvent.class, "О выставке", R.id.sideMenuItemEvent, R.id.nodata);
		current().onOptionsItemSelected(optionsMenu(current()).findItem(R.id.action_about));
		assertScreen(FragAbout.class, "О приложении", R.id.sideMenuItemEvent, R.id.text);

		FragRegister register = new FragRegister();
		mActivity.pushFragment(register);
		assertScreen(FragRegister.class, "Регистрация", R.id.sideMenuItemEvent, R.id.send_data);
		assertEquals("password2", register.getView().findViewById(R.id.password2).getTag());

		FragNewsArticle news = new FragNewsArticle();
		news.setNewsArticleId(1);
		mActivity.pushFragment(news);
		assertScreen(FragNewsArticle.class, "Новости", R.id.sideMenuItemNews, R.id.nodata);

		FragParticipantArticle company = new FragParticipantArticle();
		company.setCompanyId(1);
		mActivity.pushFragment(company);
		assertScreen(FragParticipantArticle.class, "Участники", R.id.sideMenuItemParticipants, R.id.nodata);

		FragPerson person = new FragPerson();
		person.setPersonIdAndRole(1, FragPerson.PersonRole.MODERATOR);
		mActivity.pushFragment(person);
		assertScreen(FragPerson.class, "Модератор", R.id.sideMenuItemActions, R.id.nodata);

		FragActionArticle action = new FragActionArticle();
		action.setActionId(1);
		mActivity.pushFragment(action);
		assertScreen(FragActionArticle.class, "Деловая программа", R.id.sideMenuItemActions, R.id.nodata);
		assertTrue(optionsMenu(current()).findItem(R.id.action_notify) != null);
	}

	@Test
	public void screensShowDataAfterSyncFromTheScreensThatLeadToThem() throws Exception {
		ExpoServerStub.ensureRunning();
		assertScreen(FragEvent.class, "О выставке", R.id.sideMenuItemEvent, R.id.nodata);
		assertEquals(DataLoadService.RESULT_SUCCESS, DataSyncTest.sync(DataSyncTest.startedLoad()));
		assertScreen(FragEvent.class, "О выставке", R.id.sideMenuItemEvent, R.id.content);
		assertTrue(text(R.id.name).endsWith(" 2027"));
		mActivity.findViewById(R.id.register).performClick();
		assertScreen(FragRegister.class, "Регистрация", R.id.sideMenuItemEvent, R.id.send_data);

		openFromMenu(R.id.sideMenuItemNews);
		assertScreen(FragNewsList.class, "Новости", R.id.sideMenuItemNews, R.id.content);
		clickListItemOpening(FragNewsArticle.class);
		assertScreen(FragNewsArticle.class, "Новости", R.id.sideMenuItemNews, R.id.content);
		restoreAfterProcessDeath();
		assertScreen(FragNewsArticle.class, "Новости", R.id.sideMenuItemNews, R.id.content);

		openFromMenu(R.id.sideMenuItemParticipants);
		assertScreen(FragParticipantsList.class, "Участники", R.id.sideMenuItemParticipants, R.id.content);
		clickListItemOpening(FragParticipantArticle.class);
		assertScreen(FragParticipantArticle.class, "Участники", R.id.sideMenuItemParticipants, R.id.content);
		restoreAfterProcessDeath();
		assertScreen(FragParticipantArticle.class, "Участники", R.id.sideMenuItemParticipants, R.id.content);

		openFromMenu(R.id.sideMenuItemActions);
		assertScreen(FragActionList.class, "Деловая программа", R.id.sideMenuItemActions, R.id.content);
		clickListItemOpening(FragActionArticle.class);
		assertScreen(FragActionArticle.class, "Деловая программа", R.id.sideMenuItemActions, R.id.content);
		((ViewGroup) mActivity.findViewById(R.id.speeches)).getChildAt(0).performClick();
		assertScreen(FragPerson.class, "Докладчик", R.id.sideMenuItemActions, R.id.content);

		// both screens come back after the process is killed in the background
		restoreAfterProcessDeath();
		assertScreen(FragPerson.class, "Докладчик", R.id.sideMenuItemActions, R.id.content);
		mActivity.getSupportFragmentManager().popBackStackImmediate();
		assertScreen(FragActionArticle.class, "Деловая программа", R.id.sideMenuItemActions, R.id.content);
	}

	private void restoreAfterProcessDeath() {
		mController = DataSyncTest.restore(mController);
		mActivity = mController.get();
	}

	private String text(int id) {
		return ((TextView) mActivity.findViewById(id)).getText().toString();
	}

	/** Clicks the rows of the screen's list, as a user would, until one opens the given screen */
	private void clickListItemOpening(Class<?> screen) {
		ListView list = (ListView) current().getView().findViewById(R.id.list);
		for (int i = list.getHeaderViewsCount(); i < list.getCount() && !screen.isInstance(current()); i++) {
			list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void openFromMenu(int menuItemId) {
		mActivity.findViewById(menuItemId).performClick();
	}

	private Fragment current() {
		return mActivity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	private Menu optionsMenu(Fragment fragment) {
		Menu menu = new MenuBuilder(mActivity);
		fragment.onCreateOptionsMenu(menu, mActivity.getMenuInflater());
		return menu;
	}

	/** Waits for the screen's loads to end, then checks its title, side-menu mark and shown data-state view */
	private void assertScreen(Class<?> screen, String title, int menuItemId, int shownViewId) {
		View shown = null;
		for (int i = 0; i < 100 && (shown == null || shown.getVisibility() != View.VISIBLE); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
			shown = current() != null && current().getView() != null ? current().getView().findViewById(shownViewId) : null;
			if (shown == null || shown.getVisibility() != View.VISIBLE) {
				try { Thread.sleep(50); } catch (InterruptedException ignored) { }
			}
		}
		assertEquals(screen, current().getClass());
		assertTrue("view shown", shown != null && shown.getVisibility() == View.VISIBLE);
		assertEquals(title, String.valueOf(mActivity.getSupportActionBar().getTitle()));
		for (int id : new int[] {R.id.sideMenuItemEvent, R.id.sideMenuItemNews, R.id.sideMenuItemParticipants,
				R.id.sideMenuItemActions, R.id.sideMenuItemMap}) {
			assertEquals(id == menuItemId, mActivity.findViewById(id).isSelected());
		}
	}
}
