/*
 * Hosts the favorites screen: it inflates the layout and sets the action bar title with an up
 * arrow.
 */
package org.galvovo.android.easybrowser.fav;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import org.galvovo.android.easybrowser.R;

public class FavoritesActivity extends AppCompatActivity {

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fav_activity);
        getSupportActionBar().setTitle("Favorites");
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rc = false;
		// The up button simply finishes this activity; every other item goes to the default
		// handling.
		if (item.getItemId() == android.R.id.home) {
			finish();
			rc = true;
		} else {
			rc = super.onOptionsItemSelected(item);
		}
		return rc;
	}
}
