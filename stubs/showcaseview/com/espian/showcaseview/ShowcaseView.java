/*
 * Stand-in for the ShowcaseView library (package com.espian.showcaseview), which no registry
 * serves. It is the plain overlay that the app's res/layout/showcase.xml inflates: a title, a
 * message and an OK button, found by their tags.
 */
package com.espian.showcaseview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ShowcaseView extends LinearLayout {

	public ShowcaseView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	void setContent(int titleResId, int messageResId, OnClickListener onOk) {
		((TextView) findViewWithTag("title")).setText(titleResId);
		((TextView) findViewWithTag("message")).setText(messageResId);
		findViewWithTag("ok").setOnClickListener(onOk);
	}
}
