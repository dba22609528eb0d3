/*
 * Grows or shrinks a view by rewriting its LayoutParams height on every animation frame, for a
 * fixed time.
 */
package gr.tallevex.eyc2014.utils;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates a view's layout height from startHeight to finalHeight.
 */
public class ExpandAnimation extends Animation {
	
	private View view;
	private int startHeight, finalHeight;
	
	public ExpandAnimation(View view, int startHeight, int finalHeight) {
		this.view = view;
		this.startHeight = startHeight;
		this.finalHeight = finalHeight;
		// Every instance lasts 300 ms, whatever the distance.
		setDuration(300);
	}
	
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// Linear blend of the two heights. For example, from 100 to 400 at interpolatedTime 0.5
		// gives 100 + 300 * 0.5 = 250.
		view.getLayoutParams().height = (int)(startHeight + (finalHeight - startHeight) * interpolatedTime);
		// Changing the params alone does not re-measure the view, so the new height only shows
		// after a layout pass.
		view.requestLayout();
	}
	
	@Override
	public boolean willChangeBounds() {
		return true;
	}
}
