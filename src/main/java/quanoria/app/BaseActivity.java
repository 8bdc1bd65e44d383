/*
 * Base for screens that use the support action bar: setUpActionBar sets its title and up arrow,
 * and selecting the home item finishes the screen instead of going to a parent.
 */
package quanoria.app;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * Base screen with a titled action bar; its up arrow finishes the screen.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Call once the theme gives the activity an action bar; otherwise getSupportActionBar returns
     * null.
     */
    protected void setUpActionBar(String title, boolean showBack) {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(title);
        actionBar.setDisplayHomeAsUpEnabled(showBack);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
