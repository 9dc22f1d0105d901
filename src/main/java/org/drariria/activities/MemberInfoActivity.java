/*
 * Shows one member, named by the launching intent, in four swipeable tabs: alarm groups, rights,
 * function groups and an account editor, and hands each tab fragment the member id. The toolbar's
 * edit item toggles a lock flag that other code can read through areButtonsEditable, then rebinds
 * the three list fragments' RecyclerViews. Tab icons are dimmed except for the selected one, and a
 * page-change listener keeps this in step with swiping. showDialog_ConnectionFailure reports a
 * WebException in a dialog, with a flag that keeps a single failure dialog open at a time.
 */
package org.drariria.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.drariria.R;
import org.drariria.fragments.AlarmGroupListFragment;
import org.drariria.fragments.FunctionGroupListFragment;
import org.drariria.fragments.ProfileEditFragment;
import org.drariria.fragments.RightsListFragment;
import org.drariria.util.LogEx;
import org.drariria.web.WebException;

public class MemberInfoActivity extends AppCompatActivity {

    /**
     * Read from the intent extras before setupViewPager runs, which passes it to every tab
     * fragment.
     */
    private String member_id;
    private String member_name;

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private Toolbar toolbar;

    /**
     * Kept so onOptionsItemSelected can reach the three list fragments' adapters and
     * RecyclerViews; the account fragment is not kept as a field because it is never rebound.
     */
    private AlarmGroupListFragment alarmGroupListFragment;
    private FunctionGroupListFragment functionGroupListFragment;
    private RightsListFragment rightsListFragment;
    /**
     * True while a connection-failure dialog is open; set false in onCreate and cleared by the
     * dialog's button handlers.
     */
    private Boolean dialog_isShown;

    /**
     * Lock state toggled by the edit menu item; it starts false, meaning locked, on each creation.
     */
    private Boolean buttons_editable;


    public Boolean areButtonsEditable() {
       return buttons_editable;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The tab fragments are not restored after a recreate: setupViewPager builds them anew, so
        // the fields below reach the attached fragments and each one gets the member id again.
        super.onCreate(null);

        setContentView(R.layout.member_info_activity);

        // getExtras returns null when the intent has no extras, so this activity must be started
        // with member_id and member_name set.
        Bundle extras = getIntent().getExtras();
        this.member_id = extras.getString("member_id");
        this.member_name = extras.getString("member_name");

        this.toolbar = (Toolbar)findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        LogEx.info("Editing Member " + this.member_name);
        toolbar.setTitle(this.member_name);
        setTitle(this.member_name);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setElevation( 0 );
        }

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // Setting the adapter first lets setupWithViewPager create the four tabs that
        // setupTabIcons then looks up by index.
        setupViewPager(viewPager);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        setupTabIcons();

        this.dialog_isShown = false;
        this.buttons_editable = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_menu, menu);
        // Forces the menu's first item visible, whatever the menu resource sets.
        menu.getItem(0).setVisible(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any other item, including the home/up arrow enabled in onCreate, closes the activity
        // through the else branch.
        if (item.getItemId() == R.id.edit_button) {
            // Flip the lock flag and swap the icon: the open padlock means editable.
            if (this.buttons_editable) {
                item.setIcon(R.drawable.ic_lock_white_48dp);
                this.buttons_editable = false;
            }
            else {
                item.setIcon(R.drawable.ic_lock_open_white_48dp);
                this.buttons_editable = true;
            }

            // Detaching the adapter and layout manager, then attaching them again with a fresh
            // LinearLayoutManager, discards the views RecyclerView had cached, so every row is
            // bound again under the new lock state. This relies on all three fragments' views
            // existing, which the offscreen page limit set in setupViewPager maintains once they
            // are created.
            RecyclerView.Adapter alarmGroupAdapter = this.alarmGroupListFragment.getAdapter();
            RecyclerView alarmGroupRecyclerView = this.alarmGroupListFragment.getRecyclerView();
            alarmGroupRecyclerView.setAdapter(null);
            alarmGroupRecyclerView.setLayoutManager(null);
            alarmGroupRecyclerView.setAdapter(alarmGroupAdapter);
            alarmGroupRecyclerView.setLayoutManager(new LinearLayoutManager(this));
            alarmGroupAdapter.notifyDataSetChanged();

            RecyclerView.Adapter functionGroupAdapter = this.functionGroupListFragment.getAdapter();
            RecyclerView functionGroupRecyclerView = this.functionGroupListFragment.getRecyclerView();
            functionGroupRecyclerView.setAdapter(null);
            functionGroupRecyclerView.setLayoutManager(null);
            functionGroupRecyclerView.setAdapter(functionGroupAdapter);
            functionGroupRecyclerView.setLayoutManager(new LinearLayoutManager(this));
            functionGroupAdapter.notifyDataSetChanged();

            RecyclerView.Adapter rightsAdapter = this.rightsListFragment.getAdapter();
            RecyclerView rightsRecyclerView = this.rightsListFragment.getRecyclerView();
            rightsRecyclerView.setAdapter(null);
            rightsRecyclerView.setLayoutManager(null);
            rightsRecyclerView.setAdapter(rightsAdapter);
            rightsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
            rightsAdapter.notifyDataSetChanged();
        }
        else {
            finish();
        }
        return true;
    }

    /**
     * Dims every tab icon to alpha 66 of 255, then restores the chosen one to full opacity; for
     * example position 2 leaves tabs 0, 1 and 3 at 66 and tab 2 at 255. Position must be a valid
     * tab index.
     */
    private void setActiveTab(int position) {
        for(int i = 0; i < tabLayout.getTabCount(); i++) {
            tabLayout.getTabAt(i).getIcon().setAlpha(66);
        }

        tabLayout.getTabAt(position).getIcon().setAlpha(255);
    }

    private void setupTabIcons() {
        // Indices 0 to 3 match the order in which setupViewPager adds fragments: alarm groups,
        // rights, function groups, account.
        TabLayout.Tab tabOne = tabLayout.getTabAt(0);
        TabLayout.Tab tabTwo = tabLayout.getTabAt(1);
        TabLayout.Tab tabThree = tabLayout.getTabAt(2);
        TabLayout.Tab tabFour = tabLayout.getTabAt(3);
        tabOne.setIcon(R.drawable.ic_supervisor_account_white_48dp);
        tabTwo.setIcon(R.drawable.ic_verified_user_white_48dp);
        tabThree.setIcon(R.drawable.ic_view_list_white_48dp);
        tabFour.setIcon(R.drawable.ic_person_white_48dp);

        // The pager starts on page 0, so the first icon is highlighted before any page change
        // fires.
        setActiveTab(0);

        // The TabLayout listener moves the tab indicator along with swipes; the second listener
        // repeats the icon dimming on each page selection.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {}

            @Override
            public void onPageSelected(int i) {
                setActiveTab(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {}
        });
    }


    /**
     * Shows at most one failure dialog at a time. The flag is reset by the dialog's buttons.
     */
    public void showDialog_ConnectionFailure(WebException e){
        // A call made while a dialog is open is dropped, and the exception passed in is not shown.
        if(this.dialog_isShown == false) {
            this.dialog_isShown = true;

            // Mobile data state is read by reflection on the manager's runtime class; if the
            // lookup or the invocation throws, the value stays false and the dialog offers the
            // settings screen.
            boolean mobileDataEnabled = false; // Assume disabled
            ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
            try {
                Class cmClass = Class.forName(cm.getClass().getName());
                Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
                method.setAccessible(true); // Make the method callable
                // get the setting for "mobile data"
                mobileDataEnabled = (Boolean)method.invoke(cm);
            } catch (Exception e1) {
                // Some problem accessible private API
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Fehler!");

            String exceptionMessage;
            // With mobile data on, only the exception message and an OK button appear; otherwise
            // the message gains a hint and yes/no buttons, and yes opens the system settings.
            if(mobileDataEnabled) {
                exceptionMessage = e.getMessage();
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog_isShown = false;
                    }
                });
            } else {
                exceptionMessage = e.getMessage() + "\nMobile Daten oder Wlan sind möglicherweise ausgeschaltet! Diese einschalten?";

                builder.setPositiveButton("yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(Settings.ACTION_SETTINGS));
                        dialog_isShown = false;
                    }
                });
                builder.setNegativeButton("no", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        dialog_isShown = false;
                    }
                });
            }

            builder.setMessage(exceptionMessage);

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());

        // A limit of 3 with four pages keeps every page's fragment alive beside the current one,
        // so the RecyclerViews touched in onOptionsItemSelected are not torn down while their tab
        // is off screen.
        viewPager.setOffscreenPageLimit(3);

        // The order of the addFragment calls fixes the page positions and titles, and must stay in
        // step with the icons set in setupTabIcons.
        this.alarmGroupListFragment = new AlarmGroupListFragment();
        adapter.addFragment(this.alarmGroupListFragment, "Alarmgruppen");
        this.alarmGroupListFragment.setMember_id(this.member_id);

        this.rightsListFragment = new RightsListFragment();
        adapter.addFragment(this.rightsListFragment, "Rechte");
        this.rightsListFragment.setMember_id(this.member_id);

        this.functionGroupListFragment = new FunctionGroupListFragment();
        adapter.addFragment(this.functionGroupListFragment, "Funktionsgruppen");
        this.functionGroupListFragment.setMember_id(this.member_id);

        ProfileEditFragment accountEditFragment = new ProfileEditFragment();
        adapter.addFragment(accountEditFragment, "Account");
        accountEditFragment.setMember_id(this.member_id);

        viewPager.setAdapter(adapter);
    }

    /**
     * Serves a fixed list of fragments built up front; addFragment fills the two lists together,
     * so index i holds both the fragment and the title of page i.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the prebuilt instance instead of creating one; FragmentPagerAdapter calls
            // this only when its manager holds no fragment for the position.
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }
}
