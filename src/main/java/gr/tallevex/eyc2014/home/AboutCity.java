/*
 * Shows six text sections about the city that expand or collapse when tapped, plus three logo
 * layouts that open web pages. On the first tap, onClick records the collapsed height from the
 * first section. It then passes the tapped section to expandOrCollapse, which measures the
 * section's full height by reflection and animates between the two heights. A read flag per
 * section decides which arrow icon to show.
 */
package gr.tallevex.eyc2014.home;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

import gr.tallevex.eyc2014.R;
import gr.tallevex.eyc2014.utils.ExpandAnimation;

import java.lang.reflect.Method;

public class AboutCity extends ActionBarActivity implements OnClickListener{
	
	/**
	 * Tappable containers for the six sections and the three logos; all nine use this activity as
	 * their click listener.
	 */
	private LinearLayout lProlusion, lHistory, lCityOfYouth, lYouthStructures, lSE, lCultureAndNightlife;
	private LinearLayout lDimosThess, lEyc, lEyc2014;
	private TextView tvProlusion, tvHistory, tvCityOfYouth, tvYouthStructures, tvSE, tvCultureAndNightlife;
	/**
	 * setFlag stays true until the collapsed height is captured; each read flag is true while its
	 * section shows the up arrow.
	 */
	private boolean setFlag, readProlusion, readHistory, readCityOfYouth,
			readYouthStructures, readSE, readCultureAndNightlife;
	/**
	 * The first tap replaces this with a measured height before onClick uses it, since setFlag
	 * starts true.
	 */
	private int collapsedHeight = 80;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aboutcity);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		init();
	}
	
	private void init()
	{		
		// Layout (where each description is placed)
		lProlusion = (LinearLayout) findViewById(R.id.layout_prolusion);
		lHistory = (LinearLayout) findViewById(R.id.layout_history);
		lCityOfYouth = (LinearLayout) findViewById(R.id.layout_cityofyouth);
		lYouthStructures = (LinearLayout) findViewById(R.id.layout_youthstructures);
		lSE = (LinearLayout) findViewById(R.id.layout_SE);
		lCultureAndNightlife = (LinearLayout) findViewById(R.id.layout_cultureandnightlife);

		// Description views
		tvProlusion = (TextView) findViewById(R.id.about_city_prolusion);
		tvHistory = (TextView) findViewById(R.id.about_city_history);
		tvCityOfYouth = (TextView) findViewById(R.id.about_city_cityofyouth);
		tvYouthStructures = (TextView) findViewById(R.id.about_city_youthstructures);
		tvSE = (TextView) findViewById(R.id.about_city_SE);
		tvCultureAndNightlife = (TextView) findViewById(R.id.about_city_cultureandnightlife);

		// Flags
		setFlag = true;
		readProlusion = readHistory = readCityOfYouth = readYouthStructures = 
		readSE = readCultureAndNightlife = false;
		
		// Click listeners
		lProlusion.setOnClickListener(this);
		lHistory.setOnClickListener(this);
		lCityOfYouth.setOnClickListener(this);
		lYouthStructures.setOnClickListener(this);
		lSE.setOnClickListener(this);
		lCultureAndNightlife.setOnClickListener(this);
		
		// Images
		lDimosThess = (LinearLayout) findViewById(R.id.dimos_thess);
		lEyc = (LinearLayout) findViewById(R.id.eyc);
		lEyc2014 = (LinearLayout) findViewById(R.id.eyc2014);
		lDimosThess.setOnClickListener(this);
		lEyc.setOnClickListener(this);
		lEyc2014.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Initialize height values
		if (setFlag) {
			// Assumes every section is still collapsed at the first tap and has the first
			// section's height; all later taps reuse this one value for all six sections.
			collapsedHeight = tvProlusion.getHeight();
			setFlag = false;
		}
		switch (v.getId()) {
		case R.id.layout_prolusion: 
			// The read flag and arrow flip on every tap, whether or not expandOrCollapse actually
			// starts an animation.
			expandOrCollapse(tvProlusion, tvProlusion, collapsedHeight);
			if(!readProlusion) {
				readProlusion = true;
				tvProlusion.setCompoundDrawablesWithIntrinsicBounds(null, null, null, getResources().getDrawable(R.drawable.arrow_up));
			} else {
				readProlusion = false;
				tvProlusion.setCompoundDrawablesWithIntrinsicBounds(null, null, null, getResources().getDrawable(R.drawable.arrow_down));
			}
			break;
		case R.id.layout_history:
			expandOrCollapse(tvHistory, tvHistory, collapsedHeight);
			if(!readHistory) {
				readHistory = true;
				tvHistory.setCompoundDrawablesWithIntrinsicBounds(null, null, null, getResources().getDrawable(R.drawable.arrow_up));
			} else {
				readHistory = false;
				tvHistory.setCompoundDrawablesWithIntrinsicBounds(null, null, null, getResources().getDrawable(R.drawable.arrow_down));
			}
			break;
		case R.id.layout_cityofyouth:
			expandOrCollapse(tvCityOfYouth, tvCityOfYouth, collapsedHeight);
			if(!readCityOfYouth) {
				readCityOfYouth = true;
				tvCityOfYouth.setCompoundDrawablesWithIntrinsicBounds(null, null, null, getResources().getDrawable(R.drawable.arrow_up));
			} else {
				readCityOfYouth = false;
				tvCityOfYouth.setCompoundDrawablesWithIntrinsicBounds(null, null, null, getResources().getDrawable(R.drawable.arrow_down));
			}
			break;
		case R.id.layout_youthstructures:
			expandOrCollapse(tvYouthStructures, tvYouthStructures, collapsedHeight);
			if(!readYouthStructures) {
				readYouthStructures = true;
				tvYouthStructures.setCompoundDrawablesWithIntrinsicBounds(null, null, null, getResources().getDrawable(R.drawable.arrow_up));
			} else {
				readYouthStructures = false;
				tvYouthStructures.setCompoundDrawablesWithIntrinsicBounds(null, null, null, getResources().getDrawable(R.drawable.arrow_down));
			}
			break;
		case R.id.layout_SE:
			expandOrCollapse(tvSE, tvSE, collapsedHeight);
			if(!readSE) {
				readSE = true;
				tvSE.setCompoundDrawablesWithIntrinsicBounds(null, null, null, getResources().getDrawable(R.drawable.arrow_up));
			} else {
				readSE = false;
				tvSE.setCompoundDrawablesWithIntrinsicBounds(null, null, null, getResources().getDrawable(R.drawable.arrow_down));
			}
			break;
		case R.id.layout_cultureandnightlife:
			expandOrCollapse(tvCultureAndNightlife, tvCultureAndNightlife, collapsedHeight);
			if(!readCultureAndNightlife) {
				readCultureAndNightlife = true;
				tvCultureAndNightlife.setCompoundDrawablesWithIntrinsicBounds(null, null, null, getResources().getDrawable(R.drawable.arrow_up));
			} else {
				readCultureAndNightlife = false;
				tvCultureAndNightlife.setCompoundDrawablesWithIntrinsicBounds(null, null, null, getResources().getDrawable(R.drawable.arrow_down));
			}
			break;
		case R.id.dimos_thess:
			// Each logo opens its page with ACTION_VIEW, which leaves the choice of app to the
			// system.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.tallevex.gr/")));
			break;
		case R.id.eyc:
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://europeanyouthcapital.org/")));
			break;
		case R.id.eyc2014:
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.thessaloniki2014.gr/")));
			break;
		default:
			break;
		}

	}

	// Measurements
	private static int measureViewHeight(View view2Expand, View view2Measure) {
		// Calls the view's own onMeasure through reflection, with the current width as an upper
		// bound and no height limit, so the measured height is what the full text needs.
		// getDeclaredMethod looks only at the view's exact class, so a subclass that does not
		// declare onMeasure, or any other failure, gives -1.
		int desiredHeight = -1;

		try {
			Method m = view2Measure.getClass().getDeclaredMethod("onMeasure", int.class, int.class);
			m.setAccessible(true);
			m.invoke(view2Measure, MeasureSpec.makeMeasureSpec(view2Expand.getWidth(), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			desiredHeight = view2Measure.getMeasuredHeight();
		} catch (Exception e) {
			return desiredHeight;
		}
		return desiredHeight;
	}

	/**
	 * Does nothing while the view is shorter than collapsedHeight. At or under collapsedHeight the
	 * view expands to its measured height; above it, the view collapses. For example, with
	 * collapsedHeight 80 and full text of 300, a view at 80 animates to 300, and a view at 300
	 * animates back to 80.
	 */
	public static void expandOrCollapse(final View view2Expand, final View view2Measure, final int collapsedHeight) {
		if (view2Expand.getHeight() >= collapsedHeight) {
			int measuredHeight = measureViewHeight(view2Expand, view2Measure);
			
			// A failed measurement of -1 is raised to collapsedHeight, so an expand keeps the same
			// height instead of shrinking the view.
			if (measuredHeight < collapsedHeight)
				measuredHeight = collapsedHeight;
			
			int startHeight = view2Expand.getHeight();
			int finalHeight;
			
			if (startHeight <= collapsedHeight)
				finalHeight = measuredHeight; // expand
			else
				finalHeight = collapsedHeight; // collapse
			
			Animation a = new ExpandAnimation(view2Expand, startHeight, finalHeight);
			view2Expand.startAnimation(a);
		}
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home: // Action Bar -> Back button
        	finish();
        	break;
        }
        
        return true;
    }
}
