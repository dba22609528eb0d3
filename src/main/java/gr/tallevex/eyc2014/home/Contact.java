/*
 * Displays the contact layout under the contact title string; it does nothing more than inflate
 * it.
 */
package gr.tallevex.eyc2014.home;

import android.app.Activity;
import android.os.Bundle;

import gr.tallevex.eyc2014.R;

/**
 * Contact details, shown in a dialog-style window over Home.
 */
public class Contact extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.contact);
		setContentView(R.layout.contact);
	}
}
