/*
 * Lets the user pick one music track from MediaStore and returns its file path to the caller in
 * the selectedFile extra with RESULT_OK, or returns RESULT_CANCELED from the home button. Tracks
 * load through a CursorLoader only once storage permission is held. The SearchView text and the
 * chosen sort column feed onCreateLoader, and each change restarts the loader. Results are swapped
 * into a nested CursorAdapter that a swing-in animation adapter wraps, and an empty view appears
 * when no rows come back. The sort and query are saved and restored across recreation.
 */
package com.elberio.photoslide;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.elberio.photoslide.utils.MediaUtils;
import com.elberio.photoslide.utils.PermissionUtils;
import com.elberio.picextractor.R;
import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;

import java.util.Locale;

public class AudioPickerActivity extends AdBannerActivity implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

    private View emptyView;
    private ListView listView;

    /**
     * An empty string means no search filter. The SearchView updates it on each text change.
     */
    private String query = "";
    /**
     * Used directly as the ORDER BY clause. onCreateLoader may append " DESC" to this field
     * itself.
     */
    private String sortOrder = MediaStore.Audio.Media.DATE_ADDED;

    private AudioCursorAdapter adapter = null;

    /**
     * Restarts the loader so the new order applies at once.
     */
    private void setSortOrder(String orderBy) {
        sortOrder = orderBy;
        reloadAudios();
    }

    private void reloadAudios() {
        // restartLoader, unlike initLoader, discards the current loader so onCreateLoader reruns
        // with the current query and sort.
        getSupportLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Without permission, this requests it with code 1001, and onRequestPermissionsResult calls
     * back in here once it is granted. initLoader reuses a running loader, so repeated calls do
     * not query twice.
     */
    void loadAudios() {
        if(!PermissionUtils.hasStoragePermission(this)) {
            PermissionUtils.requestStoragePermission(this, 1001, getString(R.string.required_storage_permission_audios));
        } else {
            getSupportLoaderManager().initLoader(0, null, this);
        }
    }

    public void onAudiosLoaded(Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);

        // moveToFirst is false on an empty cursor, so the empty layout shows only when no track
        // matches.
        emptyView.setVisibility(data.moveToFirst() ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_picker);

        enableHomeUp();
        setActionBarTitle(getString(R.string.title_choose_music));

        listView = (ListView)findViewById(R.id.listAudio);
        emptyView = findViewById(R.id.emptyLayout);

        adapter = new AudioCursorAdapter(this, null);
        // The list holds the animation wrapper, while the adapter field keeps the inner
        // CursorAdapter, which the cursor swaps and path lookups go through.
        SwingBottomInAnimationAdapter animationAdapter = new SwingBottomInAnimationAdapter(adapter);
        animationAdapter.setAbsListView(listView);
        listView.setAdapter(animationAdapter);
        listView.setOnItemClickListener(this);

        // Restored before loadAudios so the first load already uses the saved sort and search text.
        if(savedInstanceState != null) {
            sortOrder = savedInstanceState.getString("sortOrder");
            query = savedInstanceState.getString("query");
        }

        loadAudios();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Blank titles are excluded, and IS_MUSIC=1 keeps only music rather than other audio.
        StringBuilder where = new StringBuilder();

        where.append(MediaStore.Audio.Media.TITLE + " != '' ");
        where.append(" AND " + MediaStore.Audio.Media.IS_MUSIC + "=1");

        String[] selectionArgs = null;
        if(!TextUtils.isEmpty(query)) {
            where.append(" AND ((");
            where.append(MediaStore.Audio.Media.TITLE + " LIKE ?)");
            where.append(" OR (");
            where.append(MediaStore.Audio.Media.ARTIST + " LIKE ?)");
            where.append(" OR (");
            where.append(MediaStore.Audio.Media.ALBUM + " LIKE ?))");

            // For example, the query "rain" becomes "%rain%" and is matched against the title,
            // artist and album. It is bound as three arguments instead of being joined into the
            // SQL.
            String pattern = "%" + query + "%";
            selectionArgs = new String[]{pattern, pattern, pattern};
        }

        String[] projection = {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.DURATION
        };

        // DATE_ADDED sorts newest first. The field itself is rewritten, so the saved state holds
        // the suffixed value, and later loads skip the append because equals no longer matches.
        // Every other column uses SQL's default ascending order.
        if(sortOrder != null && sortOrder.equals(MediaStore.Audio.Media.DATE_ADDED)) {
            sortOrder = sortOrder + " DESC";
        }

        return new CursorLoader(this, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, where.toString(), selectionArgs, sortOrder);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_audio_picker, menu);

        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        searchView.setQueryHint(getString(R.string.search_audio_file));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Skips the reload when the search was empty and stays empty, for example when the
                // search view opens. Returning false leaves the SearchView's default handling in
                // place.
                if(TextUtils.isEmpty(query) && TextUtils.isEmpty(newText)) {
                    return false;
                } else {
                    query = newText;
                    reloadAudios();
                    return false;
                }
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Nothing extra happens on submit, because each text change has already reloaded
                // the list.
                return false;
            }
        });

        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The path is null when there is no cursor or the row can't be read. The click is then
        // ignored and the activity stays open.
        String path = adapter.getAudioPath(position);
        if(path != null) {
            Intent data = new Intent();
            data.putExtra("selectedFile", path);

            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        onAudiosLoaded(loader, data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button counts as a cancel, with no file returned.
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.action_sort_title:
                setSortOrder(MediaStore.Audio.Media.TITLE);
                break;
            case R.id.action_sort_artist:
                setSortOrder(MediaStore.Audio.Media.ARTIST);
                break;
            case R.id.action_sort_album:
                setSortOrder(MediaStore.Audio.Media.ALBUM);
                break;
            case R.id.action_sort_duration:
                setSortOrder(MediaStore.Audio.Media.DURATION);
                break;
            case R.id.action_sort_date:
                setSortOrder(MediaStore.Audio.Media.DATE_ADDED);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request 1001 with a granted result starts the load; a denial starts none.
        if(requestCode == 1001 && PermissionUtils.isGranted(grantResults)) {
            loadAudios();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("sortOrder", sortOrder);
        outState.putString("query", query);

        super.onSaveInstanceState(outState);
    }

    /**
     * Flags 0 registers no content observer, so updates reach the list only through loader reloads
     * and cursor swaps.
     */
    private class AudioCursorAdapter extends CursorAdapter {

        private LayoutInflater inflater;

        public AudioCursorAdapter(Context ctx, Cursor c) {
            super(ctx, c, 0);
            inflater = LayoutInflater.from(ctx);
        }

        /**
         * moveToPosition returns false for an out-of-range index, and any exception during the
         * read is swallowed. Both cases give null.
         */
        public String getAudioPath(int position) {
            String path = null;

            try {
                Cursor cursor = getCursor();
                if(cursor != null && cursor.moveToPosition(position)) {
                    path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                }
            } catch (Exception ex) {

            }

            return path;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView txtTitle = (TextView)view.findViewById(R.id.txtTitle);
            TextView txtSize = (TextView)view.findViewById(R.id.txtSize);

            // For example, a path ending in ".mp3" shows "MP3 | " followed by the formatted
            // duration. The row is tagged with the track's media _ID.
            String path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
            Long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
            long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));

            txtTitle.setText(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)));
            txtSize.setText(
                    MediaUtils.getFileExtension(path).toUpperCase(Locale.getDefault())
                            + " | " + MediaUtils.formatDuration(duration));

            view.setTag(id);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Inflated without being attached, because the ListView adds the row itself.
            return inflater.inflate(R.layout.item_audio_picker, parent, false);
        }
    }
}
