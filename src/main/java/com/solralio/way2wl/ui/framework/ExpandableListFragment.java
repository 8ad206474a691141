package com.solralio.way2wl.ui.framework;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.solralio.way2wl.R;

/**
 * A fragment showing an ExpandableListView (android.R.id.list) or, while its data is being
 * prepared, a progress view (android.R.id.progress), both from R.layout.fragment_reservations_main.
 * Group and child clicks go to onGroupClick and onChildClick.
 */
public class ExpandableListFragment extends BaseFragment implements ExpandableListView.OnChildClickListener,
        ExpandableListView.OnGroupClickListener {

    /**
     * Null until onCreateView; setListShown and setListAdapter must not be called before it.
     */
    private ExpandableListView mList;
    private View mProgress;
    /**
     * Kept in the fragment, which outlives its views, so a rebuilt list gets it back.
     */
    private ExpandableListAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_reservations_main, container, false);
        mList = (ExpandableListView) root.findViewById(android.R.id.list);
        mProgress = root.findViewById(android.R.id.progress);
        mList.setOnChildClickListener(this);
        mList.setOnGroupClickListener(this);
        // A view made again (back from a pushed screen) shows the adapter already set
        if (mAdapter != null)
            mList.setAdapter(mAdapter);
        return root;
    }

    /**
     * Shows the list (true) or the progress view in its place (false).
     */
    public void setListShown(boolean shown) {
        // GONE frees the space so the other view fills the same place.
        mList.setVisibility(shown ? View.VISIBLE : View.GONE);
        mProgress.setVisibility(shown ? View.GONE : View.VISIBLE);
    }

    public void setListAdapter(ExpandableListAdapter adapter) {
        // Stored before use, so onCreateView can set it again on a later view.
        mAdapter = adapter;
        mList.setAdapter(adapter);
    }

    public ExpandableListAdapter getExpandableListAdapter() {
        return mAdapter;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // False leaves the click unhandled; subclasses override this to act on a child.
        return false;
    }

    /**
     * Returning false lets the list expand or collapse the group.
     */
    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        return false;
    }
}
