/*
 * Runs a drawer activity. Apricot starts before the layout is inflated. Every direct child of the
 * side menu swaps in a root fragment chosen by the child's id, and a rightward fling anywhere can
 * open the drawer. Root screens clear the back stack, while pushFragment stacks deeper screens on
 * top. Each onCreate starts DataLoadService, onDestroy finishes Apricot, and configuration changes
 * go to both the drawer toggle and Apricot.
 */
package ru.jallarel;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import net.norvetro.Apricot;

/**
 * Главная активность: боковое меню и область содержимого, в которой сменяются фрагменты
 */
public class ActivityMain extends AppCompatActivity {

	private DrawerLayout mDrawerLayout;
	private ViewGroup mSideMenu;
	private ActionBarDrawerToggle mDrawerToggle;

	/** Открывает ли жест в любом месте содержимого боковое меню */
	private boolean mAllowFullScreenSidebarTouch = true;

	private GestureDetector mSidebarSwipeDetector;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Comes before setContentView and before any fragment is shown. The test-mode flag comes
		// from a boolean resource.
		Apricot.init(this, getResources().getBoolean(R.bool.apricot_test_mode));

		setContentView(R.layout.activity_main);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mSideMenu = (ViewGroup) findViewById(R.id.side_menu);
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.app_name, R.string.app_name);
		mDrawerLayout.addDrawerListener(mDrawerToggle);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		View.OnClickListener menuClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Always builds a fresh root fragment, even when the tapped item's screen is
				// already shown.
				showRootFragment(createRootFragment(v.getId()));
			}
		};
		// Only direct children get the listener, so items nested deeper in the menu would not
		// react.
		for (int i = 0; i < mSideMenu.getChildCount(); i++) {
			mSideMenu.getChildAt(i).setOnClickListener(menuClickListener);
		}

		mSidebarSwipeDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// A fling from x 10 to x 200 with velocityX 800 and velocityY 300 opens the
				// drawer. With velocityY 900 it is mostly vertical and is ignored. A null first
				// event is also ignored.
				if (e1 != null && e2.getX() > e1.getX() && velocityX > Math.abs(velocityY)) {
					mDrawerLayout.openDrawer(GravityCompat.START);
					return true;
				}
				return false;
			}
		});

		// On recreation the fragment manager restores the shown fragment, so the event screen is
		// added only on the first creation.
		if (savedInstanceState == null) {
			showRootFragment(new FragEvent());
		}

		// Started on every onCreate, with the auto-restart flag set to true.
		startService(new Intent(this, DataLoadService.class)
				.putExtra(DataLoadService.EXTRA_AUTO_RESTART_WHEN_CONNECTED, true));
	}

	private Fragment createRootFragment(int menuId) {
		if (menuId == R.id.sideMenuItemNews)
			return new FragNewsList();
		if (menuId == R.id.sideMenuItemParticipants)
			return new FragParticipantsList();
		if (menuId == R.id.sideMenuItemActions)
			return new FragActionList();
		if (menuId == R.id.sideMenuItemMap)
			return new FragMap();
		// Any other id, including one matching no known item, falls back to the event screen.
		return new FragEvent();
	}

	/** Показывает корневой экран раздела, очищая стек возврата */
	private void showRootFragment(Fragment frag) {
		FragmentManager fm = getSupportFragmentManager();
		// A null name with POP_BACK_STACK_INCLUSIVE pops every entry. Doing it immediately means
		// the replace below runs on an empty back stack.
		fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		fm.beginTransaction().replace(R.id.content_frame, frag).commit();
		mDrawerLayout.closeDrawer(GravityCompat.START);
	}

	public void pushFragment(Fragment frag) {
		// The entry gets no name; showRootFragment's full pop removes it like any other.
		pushFragment(frag, null);
	}

	/** Заменяет содержимое фрагментом и кладёт его в стек возврата под именем name */
	public void pushFragment(Fragment frag, String name) {
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_frame, frag)
				.addToBackStack(name)
				.commit();
	}

	/** Отмечает пункт бокового меню показанного экрана */
	public void setMenuId(int menuId) {
		for (int i = 0; i < mSideMenu.getChildCount(); i++) {
			View item = mSideMenu.getChildAt(i);
			// Exactly the children whose id matches are selected and all others are cleared. An id
			// matching no child leaves the whole menu unselected.
			item.setSelected(item.getId() == menuId);
		}
	}

	public void setAllowFullScreenSidebarTouch(boolean allow) {
		mAllowFullScreenSidebarTouch = allow;
	}

	public void setApricotSection(String name, String... tags) {
		Apricot.activateSection(this, name, tags);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The detector only watches. The event always goes on to super, so fragments still receive
		// every touch. The detector is skipped while the drawer is open or when disabled.
		if (mAllowFullScreenSidebarTouch && !mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
			mSidebarSwipeDetector.onTouchEvent(ev);
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Runs after the restored drawer state is in place, so the toggle's indicator matches it.
		mDrawerToggle.syncState();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle gets the item first, so the home button opens or closes the drawer before any
		// other handling.
		return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
		Apricot.handleConfigurationChange();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Apricot ends after the activity's own teardown, which pairs with the init in onCreate.
		Apricot.finish();
	}
}
