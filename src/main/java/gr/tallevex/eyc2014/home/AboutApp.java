/*
 * Shows the about-app screen with an Up button. When the "animation" preference is on (true by
 * default), it puts an animated Board behind the layout content, starts it in onResume and stops
 * it in onPause.
 */
package gr.tallevex.eyc2014.home;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.widget.FrameLayout;

import gr.tallevex.eyc2014.R;

/**
 * Class which displays information about the app itself.
 *
 */
public class AboutApp extends ActionBarActivity {
	
	Board mBoard;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aboutapp);
		
		this.setTitle(R.string.about_app);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		
		if(PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("animation", true)) {
			// Index 0 puts the Board first in the FrameLayout, so it is drawn under the other
			// children.
			mBoard = new Board(this, null, 1);
			((FrameLayout)findViewById(R.id.aboutapp)).addView(mBoard, 0);
		} else
			mBoard = null;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if(mBoard != null) mBoard.stopAnimation();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(mBoard != null) mBoard.startAnimation();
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
