/*
 * Tests SetImageViewDrawableAsyncTask with a loader that misses the memory cache every time and
 * blocks on a latch. Every task therefore stays inside load until the test releases the latch.
 * Each drawable the loader creates is recorded by URL, so results can be compared by identity. The
 * views are attached to a set-up Activity.
 */
package net.norrorio.android.imagesetter;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.widget.ImageView;

import java.time.Duration;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SetImageViewDrawableAsyncTaskTest {
    /** Loads are held until this is released. */
    private final CountDownLatch mRelease = new CountDownLatch(1);
    /**
     * Concurrent because load runs off the test thread: the test goes on past exec while load is
     * still blocked.
     */
    private final ConcurrentHashMap<String, Drawable> mLoaded = new ConcurrentHashMap<String, Drawable>();

    private final SetImageViewDrawableAsyncTask.CachedDrawableLoader mLoader =
            new SetImageViewDrawableAsyncTask.CachedDrawableLoader() {
        @Override
        public Drawable load(String imageUrl, Object cookie) throws Exception {
            mRelease.await();
            Drawable image = new ShapeDrawable();
            mLoaded.put(imageUrl, image);
            return image;
        }

        @Override
        public Drawable getFromMemoryCache(String imageUrl, Object cookie) {
            // Returning null forces every request through load.
            return null;
        }
    };

    @After
    public void release() {
        // Released after every test as well, so loads from a test that never releases the latch
        // itself do not stay blocked.
        mRelease.countDown();
    }

    private ImageView shownImageView() {
        // The view is attached as the activity's content.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageView view = new ImageView(activity);
        activity.setContentView(view);
        return view;
    }

    @Test
    public void viewWithAlphaGetsTheLoadAndANewerLoadCancelsTheOlder() throws Exception {
        ImageView view = shownImageView();
        view.setImageAlpha(128);
        Drawable loading = new ColorDrawable(Color.GRAY);
        SetImageViewDrawableAsyncTask older =
                new SetImageViewDrawableAsyncTask(view, "a", mLoader, null, loading, null, null).exec();
        SetImageViewDrawableAsyncTask newer =
                new SetImageViewDrawableAsyncTask(view, "b", mLoader, null, loading, null, null).exec();
        // Starting a second task on the same view cancels the first while both are still blocked
        // in load.
        assertTrue(older.isCancelled());

        mRelease.countDown();
        // Waits up to 10 seconds for the background result; the following idle runs the
        // main-thread delivery to the view.
        newer.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        // The view holds exactly the drawable loaded for b, not the one for a.
        assertSame(mLoaded.get("b"), view.getDrawable());
    }

    @Test
    public void animatedLoadingDrawableAnimatesWhileLoading() {
        ImageView view = shownImageView();
        AnimationDrawable loading = new AnimationDrawable();
        Drawable second = new ColorDrawable(Color.BLUE);
        loading.addFrame(new ColorDrawable(Color.GRAY), 100);
        loading.addFrame(second, 100);
        // The latch is never released in this test, so the loading drawable stays in place
        // throughout.
        new SetImageViewDrawableAsyncTask(view, "a", mLoader, null, loading, null, null).exec();
        loading.start();
        // 150 ms is past the first frame's 100 ms, so the second frame is current.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertSame(second, loading.getCurrent());
    }
}
