/*
 * Builds the shared assets used by banner views when the module registers. These are a default
 * text and a Russian text for each BannerMessage, one Android animation for each AnimationType,
 * and the close icon read from the classpath. Every animation uses the platform's short animation
 * time. Appear and grow kinds fade in, while disappear and shrink kinds fade out. The grow and
 * shrink sets scale between 30% and full size around a pivot on one edge of the view. getIcon and
 * getAnimation return null until onRegister has run.
 */
package net.norvetro.ads;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.norvetro.Apricot;
import net.norvetro.Module;

public class BannerResources extends Module {

	/**
	 * Apricot's package name with dots turned into slashes and a trailing slash, e.g. package a.b
	 * gives "a/b/", so resources are looked up in that package's folder on the classpath.
	 */
	private final static String basePath = Apricot.class.getPackage().getName().replace('.', '/') + "/";
	private final static String resPath = basePath + "res/";

	private final static String testPath = basePath + "test/";
	/**
	 * Resolves the path under the test folder through the class loader; it returns null when no
	 * such resource exists, and the caller owns and must close the stream.
	 */
	public static InputStream openTestResource(String path) {
		return BannerResources.class.getClassLoader().getResourceAsStream(testPath + path);
	}

	private final Map messages = new HashMap();
	/**
	 * For each message key, maps a language code to its translated text; the default text lives in
	 * messages under the same key.
	 */
	private final Map localizedMessages = new HashMap();
	/**
	 * Presized to the number of enum constants; onRegister puts an entry for each of the ten
	 * animation kinds.
	 */
	private final Map animations = new HashMap(AnimationType.copyValues().length);
	private final Map icons = new HashMap(ButtonIcon.copyValues().length);

	public final Drawable getIcon(ButtonIcon type) {
		return (Drawable) icons.get(type);
	}

	public final Animation getAnimation(AnimationType type) {
		// Every caller gets the same Animation object, so any change to it is seen by all users.
		return (Animation) animations.get(type);
	}

	@Override
	protected final void onRegister() {
		// Each BannerMessage gets its default text here and, in localizedMessages, its own map
		// holding the Russian text under the language code ru.
		messages.put(BannerMessage.LOADING_BANNER, "Loading…");
		Map ru = new HashMap();
		ru.put("ru", "Загрузка…");
		localizedMessages.put(BannerMessage.LOADING_BANNER, ru);

		messages.put(BannerMessage.ERROR_LOADING_BANNER, "Error loading banner");
		ru = new HashMap();
		ru.put("ru", "Ошибка загрузки баннера");
		localizedMessages.put(BannerMessage.ERROR_LOADING_BANNER, ru);

		Context ctx = getEngine().getAppContext();
		Resources resources = ctx.getResources();

		Animation anim;
		AnimationSet set;

		anim = new AlphaAnimation(0, 1);
		// config_shortAnimTime is a platform duration in milliseconds, read from the app context's
		// resources.
		anim.setDuration(resources.getInteger(android.R.integer.config_shortAnimTime));
		anim.setInterpolator(ctx, android.R.anim.decelerate_interpolator);
		animations.put(AnimationType.APPEAR, anim);

		anim = new AlphaAnimation(1, 0);
		anim.setDuration(resources.getInteger(android.R.integer.config_shortAnimTime));
		anim.setInterpolator(ctx, android.R.anim.decelerate_interpolator);
		animations.put(AnimationType.DISAPPEAR, anim);


		set = new AnimationSet(true);
			anim = new AlphaAnimation(0, 1);
			anim.setDuration(resources.getInteger(android.R.integer.config_shortAnimTime));
			anim.setInterpolator(ctx, android.R.anim.decelerate_interpolator);
			set.addAnimation(anim);

			// Scales from 0.3 to 1 on both axes around a pivot at the horizontal center of the
			// view's bottom edge, so the view grows upward from there while fading in.
			anim = new ScaleAnimation(0.3f, 1, 0.3f, 1,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1);
			anim.setDuration(resources.getInteger(android.R.integer.config_shortAnimTime));
			anim.setInterpolator(ctx, android.R.anim.decelerate_interpolator);
			set.addAnimation(anim);
		animations.put(AnimationType.GROW_FROM_BOTTOM, set);

		set = new AnimationSet(true);
			anim = new AlphaAnimation(0, 1);
			anim.setDuration(resources.getInteger(android.R.integer.config_shortAnimTime));
			anim.setInterpolator(ctx, android.R.anim.decelerate_interpolator);
			set.addAnimation(anim);

			anim = new ScaleAnimation(0.3f, 1, 0.3f, 1,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f);
			anim.setDuration(resources.getInteger(android.R.integer.config_shortAnimTime));
			anim.setInterpolator(ctx, android.R.anim.decelerate_interpolator);
			set.addAnimation(anim);
		animations.put(AnimationType.GROW_FROM_LEFT, set);

		set = new AnimationSet(true);
			anim = new AlphaAnimation(0, 1);
			anim.setDuration(resources.getInteger(android.R.integer.config_shortAnimTime));
			anim.setInterpolator(ctx, android.R.anim.decelerate_interpolator);
			set.addAnimation(anim);

			anim = new ScaleAnimation(0.3f, 1, 0.3f, 1,
				Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f);
			anim.setDuration(resources.getInteger(android.R.integer.config_shortAnimTime));
			anim.setInterpolator(ctx, android.R.anim.decelerate_interpolator);
			set.addAnimation(anim);
		animations.put(AnimationType.GROW_FROM_RIGHT, set);

		set = new AnimationSet(true);
			anim = new AlphaAnimation(0, 1);
			anim.setDuration(resources.getInteger(android.R.integer.config_shortAnimTime));
			anim.setInterpolator(ctx, android.R.anim.decelerate_interpolator);
			set.addAnimation(anim);

			anim = new ScaleAnimation(0.3f, 1, 0.3f, 1,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.0f);
			anim.setDuration(resources.getInteger(android.R.integer.config_shortAnimTime));
			anim.setInterpolator(ctx, android.R.anim.decelerate_interpolator);
			set.addAnimation(anim);
		animations.put(AnimationType.GROW_FROM_TOP, set);

		set = new AnimationSet(true);
			anim = new AlphaAnimation(1, 0);
			anim.setDuration(resources.getInteger(android.R.integer.config_shortAnimTime));
			anim.setInterpolator(ctx, android.R.anim.decelerate_interpolator);
			set.addAnimation(anim);

			// Scales from full size down to 0.3 around the horizontal center of the top edge, so
			// the bottom edge moves up while the view fades out.
			anim = new ScaleAnimation(1, 0.3f, 1, 0.3f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.0f);
			anim.setDuration(resources.getInteger(android.R.integer.config_shortAnimTime));
			anim.setInterpolator(ctx, android.R.anim.decelerate_interpolator);
			set.addAnimation(anim);
		animations.put(AnimationType.SHRINK_FROM_BOTTOM, set);

		set = new AnimationSet(true);
			anim = new AlphaAnimation(1, 0);
			anim.setDuration(resources.getInteger(android.R.integer.config_shortAnimTime));
			anim.setInterpolator(ctx, android.R.anim.decelerate_interpolator);
			set.addAnimation(anim);

			anim = new ScaleAnimation(1, 0.3f, 1, 0.3f,
				Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f);
			anim.setDuration(resources.getInteger(android.R.integer.config_shortAnimTime));
			anim.setInterpolator(ctx, android.R.anim.decelerate_interpolator);
			set.addAnimation(anim);
		animations.put(AnimationType.SHRINK_FROM_LEFT, set);

		set = new AnimationSet(true);
			anim = new AlphaAnimation(1, 0);
			anim.setDuration(resources.getInteger(android.R.integer.config_shortAnimTime));
			anim.setInterpolator(ctx, android.R.anim.decelerate_interpolator);
			set.addAnimation(anim);

			anim = new ScaleAnimation(1, 0.3f, 1, 0.3f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f);
			anim.setDuration(resources.getInteger(android.R.integer.config_shortAnimTime));
			anim.setInterpolator(ctx, android.R.anim.decelerate_interpolator);
			set.addAnimation(anim);
		animations.put(AnimationType.SHRINK_FROM_RIGHT, set);

		set = new AnimationSet(true);
			anim = new AlphaAnimation(1, 0);
			anim.setDuration(resources.getInteger(android.R.integer.config_shortAnimTime));
			anim.setInterpolator(ctx, android.R.anim.decelerate_interpolator);
			set.addAnimation(anim);

			anim = new ScaleAnimation(1, 0.3f, 1, 0.3f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1.0f);
			anim.setDuration(resources.getInteger(android.R.integer.config_shortAnimTime));
			anim.setInterpolator(ctx, android.R.anim.decelerate_interpolator);
			set.addAnimation(anim);
		animations.put(AnimationType.SHRINK_FROM_TOP, set);


		String path;
		Drawable icon;

		path = resPath + "close.png";
		InputStream iconStream = BannerResources.class.getClassLoader().getResourceAsStream(path);
		icon = Drawable.createFromStream(iconStream, path);
		// getResourceAsStream returns null when close.png is not on the classpath, so the stream
		// is closed only when one was opened.
		if (iconStream != null) {
			try {
				iconStream.close();
			} catch (IOException e) {
				// the icon is already read
			}
		}
		// Only the close icon is loaded, so getIcon returns null for any other ButtonIcon.
		icons.put(ButtonIcon.CLOSE_BUTTON, icon);
	}

	@Override
	public final void update() {
		getEngine().getModule(StateInfoCollectorModule.class);
	}
}
