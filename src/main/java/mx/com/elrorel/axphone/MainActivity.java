/*
 * Runs the main tabbed screen. Six tabs are added, each tagged with the class name of its
 * Fragment, and selecting a tab creates that fragment through reflection the first time, caches it
 * in mFragments and swaps it into the shared tab content area. The intent's MISSING_CALL extra
 * picks the call log tab over the dialer tab at start. Each onResume lists the lines still
 * registering in a dialog, replacing any dialog left from before. The options menu can exit the
 * app, show the event trail or crash the app on purpose.
 */
package mx.com.elrorel.axphone;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.HashMap;

import mx.com.elrorel.axphone.core.AxphoneManager;
import mx.com.elrorel.axphone.core.AxphoneService;
import mx.com.elrorel.axphone.data.types.ElrorelLineData;
import mx.com.elrorel.axphone.util.CrittercismHelper;

public class MainActivity extends BaseActivity {

    private TabHost mTabHost;
    /**
     * The line-in-progress dialog currently shown, or null when none is. onResume and the dialog's
     * own button clear it.
     */
    private AlertDialog mLineInProgressDialog;
    /**
     * Keyed by tab id, which is the fragment class name. The map grows past its starting capacity
     * of 5 when the sixth tab, favorites, is added.
     */
    private final HashMap<String, Fragment> mFragments = new HashMap<String, Fragment>(5);
    private final TabHost.OnTabChangeListener mOnTabChangeListener = new TabHost.OnTabChangeListener() {
        @Override
        public void onTabChanged(String tabId) {
            MainActivity.this.onTabChanged(tabId);
        }
    };
    private final MenuItem.OnMenuItemClickListener mOnExitMenuItemClick = new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            onExitMenuItemClick();

            return true;
        }
    };

    private final MenuItem.OnMenuItemClickListener mBreadcrumbsMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            onBreadcrumbsMenuItemClick();

            return true;
        }
    };
    /**
     * Throws from the menu callback, so picking this item crashes the app on purpose.
     */
    private final MenuItem.OnMenuItemClickListener mCrashMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            throw new RuntimeException("Intentional crash!");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Init the action bar
        initActionBar();

        // Get the extras from the intent
        Intent intent = getIntent();
        boolean missingCall = false;

        if (intent != null) {
            // Defaults to false when the extra is missing.
            missingCall = intent.getBooleanExtra("MISSING_CALL", false);
        }

        // Set the content layout
        setContentView(R.layout.activity_main);

        // Setup the tab host
        mTabHost = (TabHost) findViewById(android.R.id.tabhost);

        // Must run before any addTab call when the TabHost is found with findViewById.
        mTabHost.setup();

        // Setup the tab divider (transparent)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // On API levels before Ice Cream Sandwich, the default divider is kept.
            mTabHost.getTabWidget().setDividerDrawable(android.R.color.transparent);
        }

        // Inflate the tabs
        mTabHost.addTab(newTab(R.string.tab_label_elrorel_contacts, TabElrorelContactsFragment.class, R.drawable.ic_tab_elrorel_contacts_selector));

        mTabHost.addTab(newTab(R.string.tab_label_call_log, TabCallLogFragment.class, R.drawable.ic_tab_call_log_selector));

        mTabHost.addTab(newTab(R.string.tab_label_dialer, TabDialerFragment.class, R.drawable.ic_tab_dialer_selector));

        mTabHost.addTab(newTab(R.string.tab_label_contacts, TabContactsFragment.class, R.drawable.ic_tab_contacts_selector));

        mTabHost.addTab(newTab(R.string.tab_label_settings, TabSettingsFragment.class, R.drawable.ic_tab_settings_selector));

        mTabHost.addTab(newTab(R.string.tab_label_favorites, TabFavoritesFragment.class, R.drawable.ic_tab_favorites_selector));

        // Listen for selection changes
        mTabHost.setOnTabChangedListener(mOnTabChangeListener);

        // Select the call log tab for a missing call, otherwise the dialer tab
        if (missingCall) {
            // Indices follow the addTab order: 0 Elrorel contacts, 1 call log, 2 dialer, 3 contacts,
            // 4 settings, 5 favorites. The first addTab already selects tab 0 before the listener is set, and
            // TabHost skips the callback when the index does not change. So only 1 or 2 here
            // creates the first fragment.
            mTabHost.setCurrentTab(1);
        } else {
            mTabHost.setCurrentTab(2);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Check for any elrorel account in process
        if (mLineInProgressDialog != null) {
            mLineInProgressDialog.dismiss();
            mLineInProgressDialog = null;
        }

        String lineInProgressPhone = "";
        int lineInProgressCount = 0;
        // Not checked for null: the loop reads lines.length directly.
        ElrorelLineData[] lines = AxphoneManager.getInstance().getElrorelLines();

        for (int i = 0; i < lines.length; i++) {
            ElrorelLineData line = lines[i];

            if (line.getRegistrationState() == ElrorelLineData.RegistrationState.InProcess) {
                lineInProgressCount++;
               // Each number gets a trailing ", ", so lines "A" and "B" give "A, B, ", which is
               // trimmed to "A, B" below.
               lineInProgressPhone += line.getPhoneNumber() + ", ";
            }
        }

        if (lineInProgressCount > 0) {
            // Remove the last comma
            lineInProgressPhone = lineInProgressPhone.substring(0, lineInProgressPhone.length() - 2);

            // Build the dialog
            String message = getResources().getQuantityString(R.plurals.dialog_message_line_in_process,
                                                              lineInProgressCount, lineInProgressPhone);
            View view = View.inflate(this, R.layout.layout_line_in_progress_popup, null);
            TextView messageTextView = (TextView) view.findViewById(R.id_line_in_progress.message);
            Button neutralButton = (Button) view.findViewById(R.id_line_in_progress.button);

            messageTextView.setText(message);

            mLineInProgressDialog = new AlertDialog.Builder(this).create();

            // Zero spacing lets the custom layout fill the dialog with no padding.
            mLineInProgressDialog.setView(view, 0, 0, 0, 0);

            // Setup possible listeners
            neutralButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Closes the dialog from its own button and clears the field so the next
                    // onResume does not dismiss it again.
                    mLineInProgressDialog.dismiss();
                    mLineInProgressDialog = null;
                }
            });

            // Show the dialog
            mLineInProgressDialog.show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds three items with fixed Spanish titles for exit, event trail and crash, with no
        // resource ids.
        menu.add("Salir").setOnMenuItemClickListener(mOnExitMenuItemClick);
        menu.add("Rastro de eventos").setOnMenuItemClickListener(mBreadcrumbsMenuItemClickListener);
        menu.add("Provocar falla").setOnMenuItemClickListener(mCrashMenuItemClickListener);

        return true;
    }

    /**
     * The tab tag is the fragment's class name, which onTabChanged later passes to Class.forName.
     * Every tab shares android.R.id.tabcontent as its content, and the selected fragment replaces
     * whatever is in it.
     */
    private TabSpec newTab(int labelResId, Class<? extends Fragment> cls, int indicatorResource) {
        TabSpec tab = mTabHost.newTabSpec(cls.getName());
        View indicator = View.inflate(this, R.layout.layout_tab_indicator, null);
        ImageView iv = (ImageView) indicator.findViewById(R.id.imgTab);
        TextView tv = (TextView) indicator.findViewById(R.id.txtTab);

        iv.setImageResource(indicatorResource);
        tv.setText(labelResId);

        tab.setIndicator(indicator);
        tab.setContent(android.R.id.tabcontent);

        return tab;
    }

    private void onTabChanged(String tabId) {
        // A cached fragment is reused, so each tab's fragment is created at most once per activity
        // instance.
        Fragment fragment = mFragments.get(tabId);

        if (fragment == null) {
            try {
                // The tab id is the fragment class name
                Class<?> cls = Class.forName(tabId);

                // newInstance needs a public no-argument constructor in each tab fragment class.
                fragment = (Fragment) cls.newInstance();

                mFragments.put(tabId, fragment);
            } catch (Exception e) {
                // do nothing
            }
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // The replace runs on every tab change, including for cached fragments, so only the
        // selected tab's fragment is attached.
        transaction.replace(android.R.id.tabcontent, fragment).commit();
    }

    private void onExitMenuItemClick() {
        // Stop the service
        stopService(new Intent(this, AxphoneService.class));

        // Close the app
        finish();
    }

    protected void onBreadcrumbsMenuItemClick() {
        // Shows the JSON from CrittercismHelper.getJSON as plain text in a dialog.
        new AlertDialog.Builder(this).setMessage(CrittercismHelper.getJSON().toString())
                .create()
                .show();
    }
}
