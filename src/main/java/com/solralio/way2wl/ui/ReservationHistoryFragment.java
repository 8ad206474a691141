/*
 * Lists the user's reservations in an expandable list grouped by month, with Upcoming and Recent
 * tabs on the activity's action bar. Choosing a tab, rebuilding the view or receiving the sync
 * broadcast calls setDataType, which posts a message to dbHandler. The handler builds month groups
 * from the local database, caches them per tab, and points parents, the list the adapter reads, at
 * the selected tab's groups. Each group owns a cursor whose observers recount it and notify the
 * adapter when its data changes. Those cursors are closed when groups are rebuilt and in
 * onDestroy.
 */
package com.solralio.way2wl.ui;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.solralio.way2wl.R;
import com.solralio.way2wl.WLApplication;
import com.solralio.way2wl.ui.framework.ExpandableListFragment;
import com.solralio.way2wl.ui.reservation.ReservationFragment;
import com.solralio.way2wl.util.VLog;
import com.solralio.way2wl.way2.sqlite.ReservationDataSource;
import com.solralio.way2wl.way2.sqlite.ReservationListAsyncRequest;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class ReservationHistoryFragment extends ExpandableListFragment implements ActionBar.TabListener
{
    /**
     * Holds the last refresh request started from the menu; each tap replaces it with a new one.
     */
    ReservationListAsyncRequest reservationListAsyncRequest = null;
    private ActionBar actionBar;

    /**
     * Picks which tab's groups dbHandler loads; it is read when the message is handled, not when
     * it is sent.
     */
    boolean bUpcoming = true;
    /**
     * Registered in onCreate for the reservations sync broadcast action.
     */
    SyncEventsReceiver receiver = new SyncEventsReceiver();
    @Override
    public String getTitle() {
        return this.getString(R.string.title_activity_receipts);
    }

    /**
     * Records the tab and passes false to setListShown until showGroups passes true. It then posts
     * message 1 to force a rebuild of that tab's groups, or 0 to reuse the cached groups if there
     * are any. The work runs later on dbHandler's looper, not inside this call.
     */
    public void setDataType(boolean be_upcoming, boolean bForce) {
        this.bUpcoming = be_upcoming;
        setListShown(false);
        dbHandler.sendEmptyMessage(bForce ?1:0);

    }
    /**
     * The receiver is registered with the activity, not the fragment, so it stays registered until
     * onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        IntentFilter iFilterPIM = new IntentFilter();
        iFilterPIM.addAction("com.solralio.way2wl.way2.api.reservations.sync");
        getActivity().registerReceiver(receiver, iFilterPIM);

    }
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Undoes the registration made in onCreate.
        getActivity().unregisterReceiver(receiver);
        // Closing both caches releases every cursor still held by a group; close accepts null for
        // a tab that was never loaded.
        close(parentsUpcoming);
        close(parentsRecent);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        Resources.Theme th = getActivity().getTheme();
        TypedValue value = new TypedValue();
        // The root takes the theme's app_background color only when the attribute resolves;
        // otherwise its default background stays.
        if (th.resolveAttribute(R.attr.app_background, value, true))
            root.setBackgroundColor(value.data);

        // Tabs are added to the activity's action bar. onBackPressed returns it to standard mode
        // and removes them, so they do not stay after leaving this screen.
        // The view is made again when a pushed screen (the details) is popped: the tabs are still
        // there, so only the selected tab's list is built again.
        actionBar = getActivity().getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        // Adding the first tab to an action bar in tab mode selects it, which calls onTabSelected
        // and loads the upcoming list. The tags 0 and 1 are what onTabSelected reads.
        if (actionBar.getTabCount() == 0) {
            actionBar.addTab(actionBar.newTab().setText(R.string.reservations_list_tab_upcoming).setTabListener(this).setTag(0));
            actionBar.addTab(actionBar.newTab().setText(R.string.reservations_list_tab_recent).setTabListener(this).setTag(1));
        } else {
            // Index 0 is Upcoming; the forced reload rebuilds that tab's groups for the new view.
            setDataType(actionBar.getSelectedNavigationIndex() == 0, true);
        }

        return root;
    }
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
    }
    @Override
    public boolean onBackPressed() {
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.removeAllTabs();
        return false;
    }
    public synchronized void showProgress(boolean shown)
    {
    }

    /**
     * Asks for the options menu again; the list itself is refreshed only through setDataType.
     */
    @Override
    public void updateViews() {
        setHasOptionsMenu(true);
    }


    /**
     * Clearing first keeps a rebuilt menu, such as after invalidateOptionsMenu, from stacking
     * duplicate items. It also brings the refresh item back without its progress view.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        menu.clear();
        inflater.inflate(R.menu.reservations_activity_menu, menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean ret_val = true;
        switch (item.getItemId())
        {
            case R.id.action_refresh_list:
                // Starts a sync of the next 10 reservations and swaps the item's icon for a
                // progress view. The view stays until the menu is rebuilt, which
                // SyncEventsReceiver triggers with invalidateOptionsMenu.
                reservationListAsyncRequest = new ReservationListAsyncRequest(this.getActivity(), ReservationListAsyncRequest.Operation.SYNC_NEXT_10);
                reservationListAsyncRequest.execute();
                LayoutInflater inflator = (LayoutInflater) getActivity().getSystemService (Context.LAYOUT_INFLATER_SERVICE);
                View abProgress = inflator.inflate(R.layout.progress_menu, null);
                item.setActionView(abProgress);
                break;
            default:
                ret_val = super.onOptionsItemSelected(item);
                break;
        }
        return ret_val;
    }

    /**
     * Returning false lets the list expand or collapse the group in its usual way.
     */
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)
    {
        return false;
    }
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
    {

        // getChild moves the group's shared cursor to this row, so the id is read at once. parents
        // is the list of the tab now shown. The details screen then replaces this one and goes on
        // the back stack.
        Cursor cursor = parents.get(groupPosition).getChild(childPosition);
        int res_id = cursor.getInt(cursor.getColumnIndex("m_ID"));
        // Start reservation screen
	    fragmentManager()
			    .beginTransaction()
			    .replace(R.id.fragment_main, new ReservationFragment(res_id), getString(R.string.title_taxi_reservation))
			    .addToBackStack (getString(R.string.title_taxi_reservation))
			    .commit ();
        return true;
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {

        // Tag 0 means Upcoming and any other tag means Recent. Every selection forces a rebuild,
        // so switching tabs always reads fresh data.
        int position = (Integer)tab.getTag();
        if (position == 0)
        {
            // Data for upcoming
            setDataType(true, true);
        }
        else{
            // Data for recent
            setDataType(false, true);
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft)
    {
    }

    /**
     * Reselecting the current tab does not reload it.
     */
    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft)
    {
    }
    /**
     * Per-tab caches built by dbHandler, where null means not loaded yet. parents points at one of
     * them and is what the adapter and onChildClick read.
     */
    private ArrayList<Parent>parentsUpcoming;
    private  ArrayList<Parent> parentsRecent;
    private ArrayList<Parent> parents;


    /**
     * Builds one group per month, newest first. If the first reservation date falls in month M,
     * recent becomes the start of M+1 and endTime the start of M. Both step back a month while
     * recent is still after the last reservation date, so months M back to that date's month are
     * queried. Either date being null gives an empty list. Months with rows keep their cursor and
     * are labeled with endTime; empty cursors are closed and skipped.
     */
    private ArrayList<Parent> buildDataRecent() {
        ArrayList<Parent> result = new ArrayList<>();
        ReservationDataSource db = WLApplication.dataSource();
        DateTime latest = db.getLastReservationDate();

        DateTime recent = db.getFirstReservationDate();
        if (latest ==null || recent == null)
            return result;
        recent = new DateTime(recent.getYear(), recent.getMonthOfYear(), 1, 0 , 0).plusMonths(1);
        DateTime endTime = recent.minusMonths(1);
        while (recent.isAfter(latest)) {
            Cursor all = db.getReservationListByDate(recent, endTime);
            if (all != null && all.getCount() > 0) {
                Parent actualParent = new Parent();
                actualParent.setCursor(all);
                actualParent.setDate(endTime);result.add(actualParent);
            } else if (all != null) {
                all.close();
            }

        recent = recent.minusMonths(1);
            endTime = endTime.minusMonths(1);
        }
        return  result;
    }


    /**
     * The first window runs from midnight yesterday to the start of the month after yesterday's
     * month, and later windows are whole months. The loop goes on while a window's start is not
     * after the first reservation date, so a date before yesterday's midnight gives an empty list.
     * On the 1st of a month, for example, the first window is just the previous month's last day.
     * Each group is labeled with its window start.
     */
    private ArrayList<Parent> buildDataUpcoming() {
        ArrayList<Parent> result = new ArrayList<Parent>();

        ReservationDataSource db = WLApplication.dataSource();
        DateTime larger = db.getFirstReservationDate();
        if (larger ==null)
            return result;
        // Check reservations in future;
        DateTime now = DateTime.now();
        now = new DateTime(now.getYear(), now.getMonthOfYear(), now.getDayOfMonth(), 0 , 0);
        now = now.minusDays(1);
        DateTime nextMonth = now.plusMonths(1);
        nextMonth = new DateTime(nextMonth.getYear(), nextMonth.getMonthOfYear(), 1, 0, 0);
        while ( !now.isAfter(larger)) {
            Cursor all = db.getReservationListByConfirmedStatusDate(nextMonth,now );
            if (all != null && all.getCount() > 0) {
                Parent actualParent = new Parent();
                actualParent.setCursor(all);
                actualParent.setDate(now);
                result.add(actualParent);
            } else if (all != null) {
                all.close();
            }
            now = nextMonth;
            nextMonth = nextMonth.plusMonths(1);
        }


        return result;
    }
    private void showGroups() {
        MyExpandableListAdapter mAdapter = (MyExpandableListAdapter) getExpandableListAdapter();

        // The first load creates and sets the adapter. Later loads keep it and notify it, since
        // parents may now point at the other tab's list.
        if (mAdapter == null)
        {// There are some expandables
            mAdapter = new MyExpandableListAdapter();
            setListAdapter(mAdapter);
        }
        else
            mAdapter.notifyDataSetChanged();

        setListShown(true);
    }


    /**
     * Closes the groups' cursors, after taking their observers off so that no late callback runs.
     */
    private static void close(ArrayList<Parent> groups) {
        for (int i = 0; groups != null && i < groups.size(); i++) {
            Parent group = groups.get(i);
            group.mCursor.unregisterContentObserver(group.mChangeObserver);
            group.mCursor.unregisterDataSetObserver(group.mDataSetObserver);
            group.mCursor.close();
        }
    }

    /**
     * One month group. It holds the cursor of that month's reservations and the date used for the
     * header. The child count is taken in setCursor and again when the cursor's data changes.
     */
    public class Parent {
        private DateTime date;
        private Cursor mCursor;
        protected boolean mDataValid;
        protected ChangeObserver mChangeObserver = new ChangeObserver();
        protected DataSetObserver mDataSetObserver = new MyDataSetObserver();

        /**
         * Cached row count that the adapter reads; it is set in setCursor and again in
         * MyDataSetObserver.onChanged.
         */
        private int count;
        /**
         * Prints the full month name and the year of the stored date in the default time zone.
         */
        public synchronized String getDate() {
            org.joda.time.format.DateTimeFormatter isoFormatter = ISODateTimeFormat.dateTimeNoMillis();
            DateTimeFormatter dtfOut = org.joda.time.format.DateTimeFormat.forPattern("MMMM Y").withZone(DateTimeZone.getDefault());
            return dtfOut.print(date);
        }

        public void setDate(DateTime date) {
            this.date = date;
        }
        /**
         * Moves the single shared cursor and returns it, so a caller must read the row before
         * another getChild on this group moves it again.
         */
        public synchronized Cursor getChild(int i)
        {   mCursor.moveToPosition(i);
            return mCursor;
        }

        /**
         * c must not be null, since it is dereferenced below. The observers stay registered until
         * close removes them and closes the cursor.
         */
        public void setCursor(Cursor c)
        {
            mCursor = c;
            mDataValid = c != null;
            mCursor.registerContentObserver(this.mChangeObserver);
            mCursor.registerDataSetObserver(this.mDataSetObserver);
            count = c.getCount();
        }

        public int getChildrenCount() {
            return count;
        }

        /**
         * Called by ChangeObserver. requery re-runs the query on the calling thread, and a
         * successful requery fires the data-set observer, which recounts. A missing or closed
         * cursor is left alone.
         */
        protected void onContentChanged() {
            if (mCursor != null && !mCursor.isClosed()) {
                VLog.info("Cursor", "Auto requerying " + mCursor + " due to updateReservation");

                mDataValid = mCursor.requery();
            }
        }

        /**
         * The Handler is made on the thread that builds the group, so onChange runs on that
         * thread's looper; self notifications are delivered too.
         */
        private class ChangeObserver extends ContentObserver {
            public ChangeObserver() {
                super(new Handler());
            }

            @Override
            public boolean deliverSelfNotifications() {
                return true;
            }

            @Override
            public void onChange(boolean selfChange) {
                onContentChanged();
            }
        }
        /**
         * onChanged recounts the rows and posts notifyDataSetChanged to the UI thread;
         * onInvalidated marks the data invalid and posts notifyDataSetInvalidated. Both need
         * getActivity() to be non-null when they run.
         */
        private class MyDataSetObserver extends DataSetObserver {
            @Override
            public void onChanged() {
                mDataValid = true;
                count = mCursor.getCount();
                // notify the observers about the new mCursor
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((MyExpandableListAdapter) getExpandableListAdapter()).notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onInvalidated() {
                mDataValid = false;
                // notify the observers about the lack of a mCursor
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((MyExpandableListAdapter) getExpandableListAdapter()).notifyDataSetInvalidated();
                    }
                });
            }
        }
    }

    private boolean bProgressShowing = true;
    /**
     * What value 1 means is a forced rebuild; any other value reuses the tab's cached groups and
     * builds them only when absent. Old cursors are closed before their list is replaced, and
     * parents is switched before showGroups.
     */
    private final Handler dbHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (bUpcoming)
            {
                if (msg.what == 1 || parentsUpcoming == null) {
                    // The groups built before are dropped, with their cursors.
                    close(parentsUpcoming);
                    parentsUpcoming = buildDataUpcoming();
                }
                parents = parentsUpcoming;
            }
            else
            {
                if (msg.what ==1 || parentsRecent == null) {
                    close(parentsRecent);
                    parentsRecent = buildDataRecent();
                }
                parents = parentsRecent;
            }
            showGroups();
        }
    };




            //--------------------------------------------------------------------------
    private class MyExpandableListAdapter extends BaseExpandableListAdapter {
        private LayoutInflater inflater;

        public MyExpandableListAdapter() {
            // Create inflater
            inflater = LayoutInflater.from(getActivity());

        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // Parent View
            Parent curParent = parents.get(groupPosition);
            // A recycled view is reused only when its root id marks it as a header; otherwise a
            // new header is inflated.
            if (convertView == null || convertView.getId() != R.id.title_layout)
                convertView = inflater.inflate(R.layout.reservations_list_header, parent, false);

            TextView text = (TextView) convertView.findViewById(R.id.title);
            text.setText(curParent.getDate());
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

            // Get the data item for this position
            Parent curParent = parents.get(groupPosition);
            // Puts the group's shared cursor on this row before any column is read.
            Cursor curCursor = curParent.getChild(childPosition);

            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null || convertView.getId() != R.id.reservation_tem)  {
                convertView = inflater.inflate(R.layout.reservations_list_item, parent, false);
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.date = (TextView) convertView.findViewById(R.id.date);
                viewHolder.location = (TextView) convertView.findViewById(R.id.location);
                convertView.setTag(viewHolder);

            }

            ViewHolder holder = (ViewHolder) convertView.getTag();

            // Only when the column exists is the date shown. The value is parsed as ISO 8601
            // without milliseconds and moved to the default zone. It is printed as short weekday,
            // short month, day and 12-hour time with AM/PM.
            if (curCursor.getColumnIndex("mRequestedDate") >=0)
            {
                String sDate = curCursor.getString(curCursor.getColumnIndex("mRequestedDate"));
                org.joda.time.format.DateTimeFormatter isoFormatter = ISODateTimeFormat.dateTimeNoMillis();
                DateTime date_time = isoFormatter.parseDateTime(sDate);
                DateTimeFormatter dtfOut = org.joda.time.format.DateTimeFormat.forPattern("E MMM d h:mm a");
                DateTime date_time1 = date_time.withZone(DateTimeZone.getDefault());
                String str = dtfOut.print(date_time1);

                holder.date.setText(str);
            }
            String address = null;
            // City and state are appended when not empty: address A, city C and state S give "A,
            // C, S", and an empty city gives "A, S". Without the address column, the text is set
            // to null.
            if (curCursor.getColumnIndex("mDropOffAddress") >= 0) {
                address = curCursor.getString(curCursor.getColumnIndex("mDropOffAddress"));
                if (curCursor.getColumnIndex("mDropOffAddressCity") >= 0)
                {
                    String temp = curCursor.getString(curCursor.getColumnIndex("mDropOffAddressCity"));
                    if (temp != null && temp.length() > 0) address += ", " + temp;
                }
                if (curCursor.getColumnIndex("mDropOffAddressState") >= 0)
                {
                    String temp = curCursor.getString(curCursor.getColumnIndex("mDropOffAddressState"));
                    if (temp != null && temp.length() > 0) address += ", " + temp;
                }
            }
            holder.location.setText(address);

            return convertView;
        }



        @Override
        public Object getChild(int groupPosition, int childPosition) {
            VLog.info("Childs", groupPosition + "=  getChild ==" + childPosition);
            return parents.get(groupPosition).getChild(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return parents.get(groupPosition).getChildrenCount();
        }

        @Override
        public Object getGroup(int groupPosition) {
            VLog.info("Parent", groupPosition + "=  getGroup ");
            return parents.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return parents.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }


        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEmpty() {
            return ((parents == null) || parents.isEmpty());
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }


        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        class ViewHolder {
            protected TextView date;
            protected TextView location;
        }
    }

    /**
     * Runs for each sync broadcast. It rebuilds the menu, so the refresh item loses its progress
     * view, then forces a reload of the selected tab, where index 0 is Upcoming.
     */
    private class SyncEventsReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getActivity().invalidateOptionsMenu();
                    setDataType(actionBar.getSelectedNavigationIndex() == 0, true);

                }
            });
        }
    }
}
