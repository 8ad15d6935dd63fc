/*
 * Displays one task or notification taken from intent extras. "taskType" sets the warning view
 * (visible when false), "simpleMsg" is rendered as HTML into the info text, and "theme" becomes
 * the title. Home closes the screen.
 */
package ru.rennezo.beat24;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class TaskActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_or_notif);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setIcon(R.color.trans);

        // All setup happens only when taskType is present; otherwise the layout keeps its defaults
        // and the title is left unset.
        if (getIntent().getExtras().containsKey("taskType")) {
            if (!getIntent().getExtras().getBoolean("taskType")) {
                findViewById(R.id.chat_task_warning).setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE hides the warning but keeps its space in the layout, so the rest of
                // the layout does not shift.
                findViewById(R.id.chat_task_warning).setVisibility(View.INVISIBLE);
            }

            ((TextView) (TaskActivity.this).findViewById(R.id.chat_task_info)).setText(Html.fromHtml(getIntent().getExtras().getString("simpleMsg")));
            actionBar.setTitle(getIntent().getExtras().getString("theme"));

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_task_or_notif, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) finish();

        // Returns true for every item, so all menu selections count as handled, not only home.
        return true;
    }
}
