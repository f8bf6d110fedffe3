/*
 * Builds the home screen: analytics, the coloured action bar, a drawer whose rows come from Utils
 * and whose taps Utils handles, and a list of category titles. Unless the launching Intent asks
 * for the prizes section, it fetches the categories from the service when the network is
 * available. Row i of the title adapter always matches index i of categories, and that is how a
 * tap finds the category to hand to SelectedCathegory. The drawer toggle also gets first claim on
 * the action bar's item selections.
 */
package com.torrerex.quizmix;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The home: the categories to play, or the prizes when started with SECTION 2, and the menu in a
 * drawer that the action bar's menu button opens.
 */
public class IndexActivity extends AppCompatActivity {

    /**
     * Value of the SECTION extra that swaps the category list for the prizes text; any other
     * value, or no extra (read as 0), shows the categories.
     */
    public static final int SECTION_PRIZES = 2;

    DrawerLayout drawer;
    ActionBarDrawerToggle toggle;
    ListView lvCategories;
    /**
     * Kept parallel to the adapter's strings: entry i is the category whose title is row i of
     * lvCategories.
     */
    ArrayList<Cathegory> categories = new ArrayList<>();
    ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FlurryAgent.setLogEnabled(false);
        FlurryAgent.init(this, getResources().getString(R.string.flurry_api_key));
        setContentView(R.layout.activity_index);

        final Utils u = new Utils(IndexActivity.this);
        ActionBar bar = getSupportActionBar();
        u.ChangeBarColor(bar);
        bar.setDisplayHomeAsUpEnabled(true);

        drawer = (DrawerLayout) findViewById(R.id.drawerLayout);
        toggle = new ActionBarDrawerToggle(this, drawer, R.string.menu_open, R.string.menu_close);
        drawer.addDrawerListener(toggle);
        // Aligns the toggle's icon with the drawer's current open or closed state once the
        // listener is attached.
        toggle.syncState();
        ListView lvMenu = (ListView) findViewById(R.id.lvMenu);
        lvMenu.setAdapter(new MenuList(this, u.getMenuLabels(), u.getMenuImages()));
        lvMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The drawer closes first, then Utils acts on the position of the tapped row.
                drawer.closeDrawers();
                u.ManageMenuAction(position);
            }
        });

        lvCategories = (ListView) findViewById(R.id.lvCategories);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        lvCategories.setAdapter(adapter);
        lvCategories.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent(IndexActivity.this, SelectedCathegory.class);
                // Position indexes categories directly, which works only because categories and
                // the adapter are filled in the same order.
                i.putExtra("ITEM", categories.get(position));
                startActivity(i);
            }
        });

        // Three outcomes: the prizes section shows the HTML prizes text and hides the list;
        // otherwise the categories load if the network is up; with no network a message shows and
        // the list stays empty.
        if (getIntent().getIntExtra("SECTION", 0) == SECTION_PRIZES) {
            TextView txtPrizes = (TextView) findViewById(R.id.txtPrizes);
            txtPrizes.setText(Html.fromHtml(getString(R.string.prizes_string)));
            u.SetRegularTypeface(new TextView[]{txtPrizes});
            txtPrizes.setVisibility(View.VISIBLE);
            lvCategories.setVisibility(View.GONE);
        } else if (u.isNetworkAvailable()) {
            GetCategories();
        } else {
            u.ShowMessage(Utils.NO_CONNECTION);
        }
    }

    private void GetCategories() {
        ServicesRestClient.get("Quizz.svc/GetCategories", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // A reply without Success set to true, or without a Categories array, leaves the
                // list empty and shows nothing.
                JSONArray items = response.optJSONArray("Categories");
                if (!response.optBoolean("Success", false) || items == null)
                    return;
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.optJSONObject(i);
                    // Missing fields fall back to the org.json defaults: 0 for CategoryId and an
                    // empty string for the text fields.
                    categories.add(new Cathegory(item.optInt("CategoryId"), item.optString("Title"),
                            item.optString("Description"), item.optString("ImageUrl")));
                    // Added in the same step as the Cathegory above, which keeps the two lists
                    // aligned; ArrayAdapter.add refreshes the list, so titles appear as they
                    // arrive.
                    adapter.add(item.optString("Title"));
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle takes the home button tap to open or close the drawer; any other item goes to
        // the default handling.
        return toggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }
}
