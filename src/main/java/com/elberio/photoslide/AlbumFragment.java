/*
 * Shows the device's image albums in a navigation drawer list and reports the chosen album to the
 * host activity. A CursorLoader queries MediaStore images grouped by bucket, with an image count
 * for each bucket, ordered by the sort saved in AppPreferences. Each finished load is swapped into
 * an AlbumAdapter and the stored position is selected again, which fires onAlbumSelected. The host
 * must implement NavigationDrawerCallbacks and call setUp once the views exist, because setUp
 * creates the drawer toggle that the menu and configuration handlers use. The selected index
 * survives recreation through the saved instance state.
 */
package com.elberio.photoslide;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elberio.photoslide.adapter.AlbumAdapter;
import com.elberio.photoslide.utils.AppPreferences;
import com.elberio.picextractor.R;

public class AlbumFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Remember the position of the selected item.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    /**
     * Set in onAttach and cleared in onDetach, so selections made while detached are not reported.
     */
    private NavigationDrawerCallbacks callbacks;
    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private ListView albumList;
    private View drawerView;
    /**
     * This is a row index into the adapter, not a bucket id. After a re-sort, the same index can
     * point to a different album.
     */
    private int selectedPosition = 0;
    private AlbumAdapter adapter = null;
    /**
     * False until the first selectItem finishes. The automatic selection after the first load
     * therefore leaves open the drawer that setUp opened.
     */
    private boolean closeDrawerOnSelect = false;

    /**
     * Called for every finished load as well as for taps. It highlights the row, closes the drawer
     * if allowed, and reports the bucket only when the adapter returns both an id and a name.
     */
    private void selectItem(int position) {
        selectedPosition = position;

        if(albumList != null) {
            albumList.setItemChecked(position, true);
        }

        if(drawerLayout != null && closeDrawerOnSelect) {
            drawerLayout.closeDrawer(drawerView);
        }

        if(callbacks != null && adapter != null) {

            String bucketId = adapter.getBucketId(position);
            String bucketName = adapter.getBucketName(position);
            Log.e("AlbumFragment", "ID Bucket : " + bucketId);
            if(bucketId != null && bucketName != null) {
                callbacks.onAlbumSelected(bucketId, bucketName);
            }
        }

        // Set last, so only the call that runs while the flag is false keeps the drawer open, and
        // every later tap closes it.
        closeDrawerOnSelect = true;
    }

    private void setActionBarTitle() {
        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(R.string.choose_album);
    }

    /**
     * Assumes the host is an AppCompatActivity; any other host throws ClassCastException here.
     */
    private ActionBar getActionBar() {
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    public AlbumFragment() {
    }

    public boolean isDrawerOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(drawerView);
    }

    /**
     * Must run after onActivityCreated so getActivity and the drawer view exist. fragmentId
     * locates the drawer view in the activity layout. The drawer is opened at the end so the album
     * list is the first thing shown.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        drawerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;

        this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the navigation drawer and the action bar app icon.
        drawerToggle = new ActionBarDrawerToggle(
                getActivity(),                    /* host Activity */
                this.drawerLayout,                    /* DrawerLayout object */
                R.string.navigation_drawer_open,  /* "open drawer" description for accessibility */
                R.string.navigation_drawer_close  /* "close drawer" description for accessibility */
        ) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // The drawer can change state after the fragment is removed, and then there is no
                // activity to invalidate. Invalidating on each open or close reruns
                // onCreateOptionsMenu, so the album menu follows the drawer state.
                if (!isAdded()) {
                    return;
                }

                getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }

                getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }
        };

        // Posted so syncState runs after the current layout pass. This lets the toggle indicator
        // match a drawer state that was already restored.
        this.drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });

        this.drawerLayout.setDrawerListener(drawerToggle);
        this.drawerLayout.openDrawer(drawerView);
    }

    public void onAlbumsLoaded(Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);

        selectItem(selectedPosition);

        getActionBar().setTitle(R.string.choose_album);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);
        // Loader id 0 reconnects to an existing loader after recreation instead of querying again.
        // The sort handler restarts the same id.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            callbacks = (NavigationDrawerCallbacks) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Forward the new configuration the drawer toggle component.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on recreation; on first creation the position stays 0, the first album.
        if (savedInstanceState != null) {
            selectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // With "ImageCount", the order becomes "ImageCount DESC", so the largest albums come
        // first. With the bucket display name, the order is "... ASC", which is alphabetical.
        String orderBy = AppPreferences.getInstance(getActivity()).getSortOrder();
        String sort = null;
        if(orderBy.equals("ImageCount")) {
            sort = orderBy + " DESC";
        } else {
            sort = orderBy + " ASC";
        }
        // List of columns.
        String[] projection = {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                "COUNT(*) AS " + "ImageCount",
                MediaStore.Images.Media.DATA
        };

        // The selection relies on the provider wrapping it in parentheses, which yields WHERE (1)
        // GROUP BY (2). Rows are grouped by the second projected column, BUCKET_ID, so each album
        // gives one row and COUNT(*) aliased as ImageCount is its size, which the sort can refer
        // to.
        return new CursorLoader(
                getActivity(),
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                "1) GROUP BY (2",
                null,
                sort
        );
    }
    
    /**
     * Adds the sort menu and album title only while the drawer is open. Because the drawer toggle
     * invalidates the menu on each open and close, this reruns on every change.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // If the drawer is open, show the global app actions in the action bar.
        if (drawerLayout != null && isDrawerOpen()) {
            inflater.inflate(R.menu.menu_album, menu);
            setActionBarTitle();
        }

        super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_album, container, false);

        albumList = (ListView) view.findViewById(R.id.listAlbum);
        // Single-choice mode lets setItemChecked highlight exactly one album row.
        albumList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        albumList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.e("AlbumFragment", "ID : " + id);
                selectItem(position);
            }
        });

        // Starts with no cursor; rows appear once onAlbumsLoaded swaps in the query result.
        adapter = new AlbumAdapter(
                getActivity(),
                null
        );

        albumList.setAdapter(adapter);
        // Restores the saved highlight before any data arrives.
        albumList.setItemChecked(selectedPosition, true);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        onAlbumsLoaded(loader, data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor when the loader is about to close it, so the list never reads
        // a closed cursor.
        adapter.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle gets the home and drawer icon first.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        boolean handled = false;

        int id = item.getItemId();
        if(id == R.id.action_sort || id == R.id.action_sort_count || id == R.id.action_sort_name) {

            // Keeps the drawer open through the automatic reselection that the reload triggers,
            // while the user is still choosing a sort.
            closeDrawerOnSelect = false;

            String orderBy = null;
            switch (id) {
                case R.id.action_sort_count:
                    orderBy = "ImageCount";
                    break;
                case R.id.action_sort_name:
                    orderBy = MediaStore.Images.Media.BUCKET_DISPLAY_NAME;
                    break;
            }

            // The parent action_sort item leaves orderBy null, so nothing is saved or reloaded,
            // but the item still counts as handled.
            if (orderBy != null) {
                AppPreferences.getInstance(getActivity()).setSortOrder(orderBy);
                // Restarting drops the old query, so onCreateLoader reads the newly saved order.
                getLoaderManager().restartLoader(0, null, this);
            }
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_POSITION, selectedPosition);
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onAlbumSelected(String id, String name);
    }
}
