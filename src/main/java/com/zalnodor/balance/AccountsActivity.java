/*
 * Shows the account groups as pages of a ViewPager, each page an AccountsListFragment built from a
 * group id. loadGroups rebuilds the pages only when the ids or names of the groups change, and
 * both onCreate and the local broadcast receiver call it. Each attached list fragment gets this
 * activity as its listener, so its at-top reports enable or disable the pull, and a pull updates
 * every account of the page shown. onCreate also starts AccountsService and runs the repository
 * download on TaskRunner's executor.
 */
package com.zalnodor.balance;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;

import com.zalnodor.balance.core.content.accounts.GroupDao;
import com.zalnodor.balance.core.model.Group;
import com.zalnodor.balance.core.repository.RepositoryUpdater;
import com.zalnodor.balance.core.repository.UpdateListener;
import com.zalnodor.balance.labels.AppUtils;
import com.zalnodor.balance.notify.NotificationHelper;
import com.zalnodor.balance.tasks.TaskRunner;
import com.zalnodor.balance.view.AccountsListFragment;
import com.zalnodor.balance.view.AccountsListListener;
import com.zalnodor.balance.view.ThemedActionBarActivity;
import com.zalnodor.balancepro.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher screen: the accounts, one page per group. A pull down on a list scrolled to its
 * top updates that group. Starts the update service and, in the background, the repository
 * download.
 */
public class AccountsActivity extends ThemedActionBarActivity implements AccountsListListener.ListenerCallback {

    /**
     * The adapter reads this list on every call, so it is only ever replaced together with
     * notifyDataSetChanged.
     */
    private List<Group> groups = new ArrayList<>();
    /**
     * Every group's id and name joined as "id:name\n" lines; it is null until the first load, so
     * the first loadGroups always fills the pager.
     */
    private String groupsKey;
    private ViewPager pager;
    private SwipeRefreshLayout swipe;

    // a group made or left empty by a move or a delete adds or removes its page
    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadGroups();
        }
    };

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, AccountsActivity.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.accounts_activity);
        swipe = findViewById(R.id.swipe_refresh);
        pager = findViewById(R.id.pager);
        pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return groups.size();
            }

            @Override
            public Fragment getItem(int position) {
                return AccountsListFragment.newInstance(groups.get(position).getId());
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return groups.get(position).getName();
            }

            // POSITION_NONE tells the pager that every page is gone, so a changed group list
            // rebuilds all pages through getItem instead of keeping fragments of removed groups at
            // shifted places.
            @Override
            public int getItemPosition(Object object) {
                return PagerAdapter.POSITION_NONE;
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // A page reached by a swipe starts with the pull enabled only if its list is
                // already at the top; later changes arrive through onAtTopChanged.
                swipe.setEnabled(currentList().isAtTop());
            }
        });
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                currentList().updateAllAccounts();
                // The indicator is turned off as soon as the update is asked for, without waiting
                // for its result.
                swipe.setRefreshing(false);
            }
        });
        loadGroups();
        // Registered after the first load, so only later events reach it; it listens on the same
        // action that NewAccountActivity sends for a first account.
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver,
                new IntentFilter("com.zalnodor.balancepro.service.UpdateEvent"));

        AccountsService.start(this);
        final Context app = getApplicationContext();
        TaskRunner.executor.execute(new Runnable() {
            @Override
            public void run() {
                new RepositoryUpdater().downloadRepo(app, new UpdateListener() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onFinished(int resultsCount) {
                    }

                    @Override
                    public void onResults(List<String> addedList, List<String> updatedList) {
                        // Runs on the executor thread; with 2 added and 3 updated providers, the
                        // text gets the count 5.
                        AppUtils.setProviderLists(app, addedList, updatedList);
                        String title = app.getString(R.string.repository_updated_title);
                        NotificationHelper.showRepoNotification(app, title, title,
                                app.getString(R.string.repository_updated_text, addedList.size() + updatedList.size()));
                    }

                    @Override
                    public void onError() {
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Paired with the registration in onCreate; without it the broadcast manager would keep
        // calling a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
        super.onDestroy();
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // The fragment manager also restores fragments after the activity is recreated, so the
        // listener is set here rather than in getItem.
        if (fragment instanceof AccountsListListener) {
            ((AccountsListListener) fragment).setListener(this);
        }
    }

    @Override
    public void onAtTopChanged(boolean atTop) {
        swipe.setEnabled(atTop);
    }

    private AccountsListListener currentList() {
        // instantiateItem returns the fragment already made for the current position, or asks
        // getItem for it; the cast takes every page to be an AccountsListListener.
        return (AccountsListListener) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
    }

    private void loadGroups() {
        GroupDao.ensureDefaultGroup(this);
        List<Group> current = GroupDao.getGroups(this);
        // Example: groups 1 "Main" and 4 "Work" give "1:Main\n4:Work\n"; a rename or a reorder
        // changes the key, while an event that left the groups as they were gives the same key and
        // the pages stay.
        StringBuilder key = new StringBuilder();
        for (Group group : current) {
            key.append(group.getId()).append(':').append(group.getName()).append('\n');
        }
        if (!key.toString().equals(groupsKey)) {
            groupsKey = key.toString();
            groups = current;
            pager.getAdapter().notifyDataSetChanged();
        }
    }
}
