/*
 * Builds the view animations for one activity. The main one slides the input field container up by
 * a third of the screen height. When the slide ends, a listener fixes the container in place with
 * a top margin and fades it in. The other methods return simple fades that start fully
 * transparent. The single shared instance holds no state, so each call builds fresh animations.
 */
package com.talvovo;

import android.app.Activity;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

public class Animations {

	private static Animations instance = null;
	/**
	 * Start alpha for every fade made by prepareAlphaAnimation, so each one begins fully
	 * transparent.
	 */
	private final static float FROMALPHA = 0.0f;

	public static Animations getInstance() {
		if (instance == null) {
			instance = new Animations();
		}
		return instance;
	}

	private Animations() {
	}

	public Animation startingAnimation(Activity activity) {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		Point size = new Point();
		Display display = activity.getWindowManager().getDefaultDisplay();
		display.getMetrics(displaymetrics);
		float density = displaymetrics.density;
		display.getSize(size);
		// Upward shift is a third of the display height in pixels; for example, a 1920 px tall
		// screen gives -640.
		int yTranslation = -size.y / 3;
		final View inputFieldContainer = activity.findViewById(R.id.inputFieldContainer);
		// The container is hidden and any running animation on it is cleared before the slide is
		// built.
		inputFieldContainer.setVisibility(View.INVISIBLE);
		inputFieldContainer.clearAnimation();
		// All values are absolute pixels. Only Y changes, from 0 to yTranslation.
		TranslateAnimation translateAnimation = new TranslateAnimation(Animation.ABSOLUTE,
				0.0f, Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE,
				yTranslation);
		translateAnimation.setFillAfter(true);
		translateAnimation.setDuration(600);
		translateAnimation.setStartOffset(250);
		// The slide waits 250 ms, then moves at constant speed for 600 ms; fillAfter keeps the end
		// position until another animation replaces it.
		translateAnimation.setInterpolator(activity,
				android.R.anim.linear_interpolator);
		// Fade for the container, from 0 to full opacity over 1000 ms after a 100 ms offset, held
		// at the end.
		final Animation fadeIn = prepareAlphaAnimation(1.0f, 1000, 100, true);
		translateAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The cast needs the container's parent to be a RelativeLayout; any other parent
				// type makes it fail with a ClassCastException.
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) inputFieldContainer.getLayoutParams();

				// Sets the margin rather than adding to it; with yTranslation -640 and density 3
				// it is -round(640 - 150) = -490 px, so the container rests 50dp below the point
				// the slide reached.
				layoutParams.topMargin = -Math.round((-yTranslation - 50 * density));
				inputFieldContainer.setLayoutParams(layoutParams);
				// Starting the fade replaces the finished slide on the view, so the new margin
				// alone now sets the position.
				inputFieldContainer.startAnimation(fadeIn);
			}
		});

		return translateAnimation;
	}

	/**
	 * Returns a fade from FROMALPHA to alpha; with fillAfter false, the view returns to its own
	 * alpha when the fade ends.
	 */
	private Animation prepareAlphaAnimation(float alpha, long duration, long startOffset, boolean fillAfter) {
		AlphaAnimation alphaAnimation = new AlphaAnimation(FROMALPHA, alpha);
		alphaAnimation.setDuration(duration);
		alphaAnimation.setStartOffset(startOffset);
		alphaAnimation.setFillAfter(fillAfter);
		return alphaAnimation;
	}

	public Animation scrollViewAnimation() {
		return prepareAlphaAnimation(1.0f, 700, 200, false);
	}

	public Animation actionbarAnimation() {
		// Fades only up to half opacity and holds it there.
		return prepareAlphaAnimation(0.5f, 700, 200, true);
	}

	public Animation reasonFormAnimation() {
		return prepareAlphaAnimation(1.0f, 600, 0, true);
	}

	/**
	 * Bundles four int values as public fields, in the order enter, exit, popEnter, popExit, so
	 * they can travel together.
	 */
	public static class FragmentTransitionAnimation {

		public int enter, exit, popEnter, popExit;

		public FragmentTransitionAnimation(int enter, int exit, int popEnter, int popExit) {
			this.enter = enter;
			this.exit = exit;
			this.popEnter = popEnter;
			this.popExit = popExit;
		}
	}
}
