/*
 * Activity whose whole content is one TextView showing the description of the location named by
 * the launch intent, looked up through cmApp's DataHelper under the app's profile.
 */
package com.pelnobex.campusm.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.pelnobex.campusm.cmApp;

/** Shows the location named by the extra "_launchLocref". */
public class FragmentHolder extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		String locRef = getIntent().getStringExtra("_launchLocref");
		if (locRef != null) {
			cmApp app = (cmApp) getApplication();
			// An unknown locRef gives an empty map, so desc is null and setText(null) leaves the
			// view blank; with no extra at all the view also stays blank.
			text.setText((String) app.dh.getLocationFromLocRef(app.profileId, locRef).get("desc"));
		}
		setContentView(text);
	}
}
