/*
 * Shows the help screen as an expandable list in which each group header is a localized question
 * and its children are the answer lines. onCreate sets the title and layout, installs the toolbar
 * with an up arrow that closes the activity, and then runs InitData before InitControls. InitData
 * builds the header list and a map from header text to child lines. InitControls then passes both
 * to the adapter, so the data must exist before it runs. HelperLocale.updateConfig is called from
 * the constructor, so it runs before onCreate reads any string resources.
 */
package rms.printdaily.com.recipeapp.activity.help;

import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import rms.printdaily.com.recipeapp.R;
import rms.printdaily.com.recipeapp.adapter.ExpandableListAdapter;
import rms.printdaily.com.recipeapp.helper.HelperLocale;

public class ActivityHelp extends AppCompatActivity {

    ExpandableListView expListView;
    ExpandableListAdapter listAdapter;
    List<String> listDataHeader;
    /**
     * Keyed by the header text itself, so if two headers had identical text in some locale they
     * would share one entry and the later put would replace the earlier list.
     */
    HashMap<String, List<String>> listDataChild;

    public ActivityHelp() {
        HelperLocale.updateConfig(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.title_activity_help);
        setContentView(R.layout.activity_help);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        // setSupportActionBar must come before getSupportActionBar, which returns the bar
        // installed here; the cast above assumes the layout holds a Toolbar with this id.
        setSupportActionBar(myToolbar);
        // Get a support ActionBar corresponding to this Toolbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The navigation arrow is handled directly by finishing the activity instead of going
        // through onOptionsItemSelected.
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoBack();
            }
        });

        // Preparing list data
        InitData();
        InitControls();

    }

    private void InitControls() {
        expListView = (ExpandableListView) findViewById(R.id.list_help);
        // The adapter is built from the fields as they stand now, so calling this before InitData
        // would pass null lists.
        listAdapter = new ExpandableListAdapter(this, listDataHeader, listDataChild);

        // Setting list adapter
        expListView.setAdapter(listAdapter);
    }

    private void InitData() {
        listDataHeader = new ArrayList<String>();
        listDataChild = new HashMap<String, List<String>>();
        // Adding header data
        listDataHeader.add(getString(R.string.about_recipe_app));
        listDataHeader.add(getString(R.string.how_to_create_new_category));
        listDataHeader.add(getString(R.string.how_to_edit_category));
        listDataHeader.add(getString(R.string.how_to_create_new_recipe));
        listDataHeader.add(getString(R.string.how_to_edit_recipe));
        listDataHeader.add(getString(R.string.other_question_feedback));

        // Adding child data
        List<String> child11 = new ArrayList<String>();
        child11.add(getString(R.string.about_recipe_app_desc));

        List<String> child21 = new ArrayList<String>();
        // Step numbers are added in code rather than stored in the strings, so inserting a step
        // means renumbering the later literals by hand.
        child21.add("1) " + getString(R.string.go_to_menu_manage_categories));
        child21.add("2) " + getString(R.string.tap_on_the_add_new));
        child21.add("3) " + getString(R.string.fill_in_the_details));
        child21.add("4) " + getString(R.string.save_the_changes));

        List<String> child22 = new ArrayList<String>();
        child22.add("1) " + getString(R.string.go_to_menu_manage_categories));
        child22.add("2) " + getString(R.string.tap_on_category));
        child22.add("3) " + getString(R.string.make_changes_to_details));
        child22.add("4) " + getString(R.string.save_the_changes));

        List<String> child31 = new ArrayList<String>();
        child31.add("1) " + getString(R.string.go_to_menu_manage_recipes));
        child31.add("2) " + getString(R.string.tap_on_the_category));
        child31.add("3) " + getString(R.string.tap_on_the_add_new_recipe));
        child31.add("4) " + getString(R.string.fill_in_the_details_recipe));
        child31.add("5) " + getString(R.string.save_the_changes));
        child31.add("6) " + getString(R.string.now_you_add_new_ingredients));
        child31.add("7) " + getString(R.string.tap_the_ingredients_icon));
        child31.add("8) " + getString(R.string.to_add_new_ingredient));
        child31.add("9) " + getString(R.string.to_edit_ingredient));
        child31.add("10) " + getString(R.string.tap_the_steps_icon));
        child31.add("11) " + getString(R.string.to_add_new_step));
        child31.add("12) " + getString(R.string.to_edit_step));
        // The note is marked "**" and is not counted, so numbering resumes at 13 after step 12.
        child31.add("** " + getString(R.string.note_video_recording));
        child31.add("13) " + getString(R.string.tap_the_categories));
        child31.add("14) " + getString(R.string.you_may_select_more_category));

        List<String> child32 = new ArrayList<String>();
        child32.add("1) " + getString(R.string.go_to_menu_manage_recipes));
        child32.add("2) " + getString(R.string.tap_on_the_category));
        child32.add("3) " + getString(R.string.tap_on_the_recipe));
        child32.add("4) " + getString(R.string.make_changes_to_details_recipe));
        child32.add("5) " + getString(R.string.save_the_changes));
        child32.add("6) " + getString(R.string.the_steps_to_manage));

        List<String> child41 = new ArrayList<String>();
        child41.add(getString(R.string.feedback_to));

        // Children are paired with headers by index 0 to 5, so the order of the header adds above
        // must match this order; child41 belongs to the sixth header.
        listDataChild.put(listDataHeader.get(0), child11); // Header, Child data
        listDataChild.put(listDataHeader.get(1), child21);
        listDataChild.put(listDataHeader.get(2), child22);
        listDataChild.put(listDataHeader.get(3), child31);
        listDataChild.put(listDataHeader.get(4), child32);
        listDataChild.put(listDataHeader.get(5), child41);
    }

    private void GoBack() {
        finish();
    }
}
