package net.norvetro.ads;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.concurrent.Callable;

import net.norvetro.Apricot;
import net.norvetro.views.ApricotListFooterView;
import net.norvetro.views.ApricotListHeaderView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.jallarel.ActivityMain;
import ru.jallarel.R;

@RunWith(RobolectricTestRunner.class)
public class BannerShowTest {

	private ActivityMain activity;

	@After
	public void tearDown() {
		Apricot.finish();
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 300 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
		assertTrue("condition not reached", condition.call());
	}

	private void startApp() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view) && view.isAttachedToWindow()) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private boolean shows(Class<? extends ViewGroup> type) {
		ViewGroup host = find(activity.getWindow().getDecorView(), type);
		System.out.println("shows " + type.getSimpleName() + " " + host + " " + (host == null ? -1 : host.getChildCount()));
		return host != null && host.getChildCount() > 0;
	}

	@Test
	public void listsShowStickyBanner() throws Exception {
		startApp();
		for (int item : new int[] {R.id.sideMenuItemNews, R.id.sideMenuItemParticipants, R.id.sideMenuItemActions}) {
			activity.findViewById(item).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			waitFor(() -> shows(ApricotListHeaderView.class) || shows(ApricotListFooterView.class));
		}
	}
}
