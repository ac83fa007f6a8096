/*
 * Shows SettingsFragment full-screen, with the home button closing the activity.
 */
package zendatix.android.dunemediacontroller.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import zendatix.android.dunemediacontroller.fragments.SettingsFragment;

public class SettingsActivity extends AppCompatActivity {

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The fragment is added only on first creation, because the FragmentManager restores it
		// after recreation.
		if(savedInstanceState == null) {
			final SettingsFragment fragment = new SettingsFragment();
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		}

		final android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		boolean result = true;

		switch(item.getItemId()) {
			case android.R.id.home: {
				finish();
				break;
			}

			default: {
				result = super.onOptionsItemSelected(item);
			}
		}

		return result;
	}
}
