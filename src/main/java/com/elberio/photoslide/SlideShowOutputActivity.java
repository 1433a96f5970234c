/*
 * Shows the video rows the MediaStore holds whose file path starts with the configured project
 * folder, newest first, and offers play, share, rename and delete on each one. onCreate attaches
 * an empty adapter and calls loadVideos, which either asks for storage permission or starts loader
 * 0. onCreateLoader builds the query, and onLoadFinished hands the cursor to the adapter and
 * toggles the empty view. A tap resolves the row's path through the adapter and opens an options
 * dialog whose positions map to the action methods. Rename and delete change files on disk, update
 * the MediaStore and call reloadVideos so the list is queried again.
 */
package com.elberio.photoslide;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.elberio.photoslide.adapter.AudioOptionAdapter;
import com.elberio.photoslide.adapter.VideoListAdapter;
import com.elberio.photoslide.utils.AppPreferences;
import com.elberio.photoslide.utils.MediaUtils;
import com.elberio.photoslide.utils.PermissionUtils;
import com.elberio.picextractor.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the videos the MediaStore knows under the project folder and lets the user play, share,
 * rename or delete each one.
 */
public class SlideShowOutputActivity extends AdBannerActivity implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {
    /**
     * Created in onCreate before loadVideos runs, so the loader callbacks always find it set.
     */
    private VideoListAdapter adapter;
    private ListView videoList;
    /**
     * Shown only when the adapter has no rows after a cursor swap, and hidden otherwise.
     */
    private View emptyView;

    /**
     * Builds a file Uri from the raw path and asks any app that handles ACTION_VIEW for a video
     * type. If no app is installed, the ActivityNotFoundException becomes a toast instead of a
     * crash. It is static and takes a Context, so it needs no instance of this activity.
     */
    public static void playVideo(Context context, String videoPath){
        try {
            Uri uri = Uri.fromFile(new File(videoPath));
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "video/*");
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            MediaUtils.showToast(context, context.getString(R.string.error_no_video_player));
        }
    }

    public static void shareVideo(Context context, String videoPath){
        try {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(videoPath)));
            shareIntent.setType("application/*");
            context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share_with)));
        } catch (ActivityNotFoundException e) {
            MediaUtils.showToast(context, context.getString(R.string.error_no_share_app));
        }
    }

    /**
     * The icon order here must line up with the entries of R.array.video_options and with the
     * which values 0 to 3 handled below.
     */
    private void showOptionsDialog(final String path){
        final List<Integer> icons = new ArrayList<>();
        icons.add(R.drawable.ic_play_arrow_black_output);
        icons.add(R.drawable.ic_share_black_output);
        icons.add(R.drawable.ic_edit_black);
        icons.add(R.drawable.ic_delete_black_option);

        // This local adapter shadows the list adapter field and only feeds the dialog rows.
        final AudioOptionAdapter adapter = new AudioOptionAdapter(this, Arrays.asList(getResources().getStringArray(R.array.video_options)), icons);
        AlertDialog dialog = new AlertDialog.Builder(this).setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the tapped row's position: 0 plays, 1 shares, 2 renames and 3 deletes.
                // Any other position does nothing.
                switch (which) {
                    case 0:
                        playVideo(SlideShowOutputActivity.this, path);
                        break;
                    case 1:
                        shareVideo(SlideShowOutputActivity.this, path);
                        break;
                    case 2:
                        showRenameDialog(path);
                        break;
                    case 3:
                        confirmDelete(path);
                        break;
                }
            }
        }).create();

        dialog.show();
    }

    private void reloadVideos(){
        // restartLoader drops the current loader's data and runs the query again, so rename and
        // delete results show up; initLoader would keep the old cursor.
        getSupportLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Acts only after the positive button is pressed; the negative button just closes the dialog.
     */
    private void confirmDelete(final String videoPath){
        new AlertDialog.Builder(this).setTitle(R.string.lbl_confirm).setMessage(R.string.confirm_delete_video)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        File videoFile = new File(videoPath);
                        // An already missing file gets no toast; only an existing file reports
                        // whether its deletion worked, and one that stays keeps its row.
                        if (videoFile.exists()){
                            if (videoFile.delete()){
                                MediaUtils.showToast(SlideShowOutputActivity.this, getString(R.string.deleted_video));
                            } else {
                                MediaUtils.showToast(SlideShowOutputActivity.this, getString(R.string.delete_failed_video));
                                return;
                            }
                        }

                        // The MediaStore row is removed even when the file was already gone, so a
                        // stale entry also leaves the list.
                        MediaUtils.deleteVideoFromMediaStore(SlideShowOutputActivity.this, videoPath);
                        reloadVideos();
                    }
                }).setNegativeButton(android.R.string.no, null).create().show();
    }


    /**
     * The positive button is given a null listener here and replaced in onShow, because the
     * builder's listener would always dismiss the dialog.
     */
    private void showRenameDialog(final String path){
        View view  = LayoutInflater.from(this).inflate(R.layout.layout_editbox, null);
        final EditText editText = (EditText) view.findViewById(R.id.editText);
        AlertDialog.Builder builder =new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_rename_dialog);
        builder.setView(view);
        builder.setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });


        // The dialog has to exist before the show listener is set, and getButton only returns a
        // button once the dialog is showing.
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface di) {

                    // Own click handler so the dialog stays open when the new name is already taken
                    Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    b.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            File original = new File(path);
                            // If the file vanished after the list loaded, the dialog closes with a
                            // toast and no reload.
                            if (!original.exists()){
                                MediaUtils.showToast(SlideShowOutputActivity.this, getString(R.string.rename_file_not_found));
                                di.dismiss();
                                return;
                            }
                            String name = editText.getText().toString().trim();
                            // A name that is empty after trimming does nothing, and the dialog
                            // stays open.
                            if (!name.isEmpty()){
                                // The typed name keeps the old extension. For example, typing "
                                // holiday " gives "holiday." plus the extension taken from the old
                                // file name, placed in the same folder.
                                String newName = name + "." + MediaUtils.getFileExtension(original.getName());
                                File newFile = new File(original.getParentFile(), newName);
                                // An existing target only shows a toast and leaves the dialog
                                // open, so another name can be tried.
                                if (newFile.exists()){
                                    MediaUtils.showToast(SlideShowOutputActivity.this, getString(R.string.rename_file_exist));
                                } else {
                                    // On success, the new path is handed to the media scanner,
                                    // which works asynchronously here with no callback, and the
                                    // old path's row is deleted.
                                    if (original.renameTo(newFile)){
                                        MediaUtils.showToast(SlideShowOutputActivity.this, getString(R.string.rename_success));
                                        MediaScannerConnection.scanFile(SlideShowOutputActivity.this, new String[]{newFile.getAbsolutePath()}, new String[]{"video/*"}, null);
                                        MediaUtils.deleteVideoFromMediaStore(SlideShowOutputActivity.this, original.getAbsolutePath());
                                    } else {
                                        MediaUtils.showToast(SlideShowOutputActivity.this, getString(R.string.rename_fail));
                                    }
                                    // Both a successful and a failed rename reload the list and
                                    // close the dialog.
                                    reloadVideos();
                                    di.dismiss();
                                }

                            }
                        }
                    });
            }
        });

        dialog.show();
    }

    /**
     * Package-private. The request code 1001 is checked again in onRequestPermissionsResult.
     */
    void loadVideos() {
        if (!PermissionUtils.hasStoragePermission(this)){
            PermissionUtils.requestStoragePermission(this, 1001, getString(R.string.required_storage_permission_videos));
        } else {
            // initLoader reuses an existing loader 0, for example after a configuration change,
            // instead of querying again.
            getSupportLoaderManager().initLoader(0, null, this);
        }
    }

    public void swapVideoCursor(Loader<Cursor> loader, Cursor data){
        // The support CursorAdapter's swapCursor does not close the old cursor; the loader owns
        // and closes it.
        adapter.swapCursor(data);
        emptyView.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_slideshow_output);
        enableHomeUp();
        videoList = (ListView) findViewById(R.id.videoList);
        emptyView = findViewById(R.id.emptyLayout);
        // Starts with a null cursor until the loader delivers its first result.
        adapter = new VideoListAdapter(this, null);
        videoList.setAdapter(adapter);
        videoList.setOnItemClickListener(this);
        // Called last, because the loader callbacks need the adapter and emptyView set above.
        loadVideos();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String projectFolder = AppPreferences.getInstance(this).getProjectFolder();
        // The LIKE argument is the folder plus %, so every path starting with the folder text
        // matches. Rows are sorted by DATE_ADDED descending, so the newest video is first.
        return new CursorLoader(this,MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DURATION},
                MediaStore.Video.Media.DATA + " LIKE ?", new String[]{projectFolder + "%"}, MediaStore.Video.Media.DATE_ADDED +" DESC");
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (adapter != null){
            String videoPath = adapter.getVideoPath(position);
            // Rows for which the adapter returns no path are ignored.
            if (videoPath != null){
                showOptionsDialog(videoPath);
            }
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        swapVideoCursor(loader, data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes the cursor. The empty view is
        // left as it was.
        adapter.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home){
            // The home-up arrow simply finishes this screen.
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 1001 must stay equal to the request code passed in loadVideos.
        if (requestCode == 1001 && PermissionUtils.isGranted(grantResults)){
            // Once permission is granted, loadVideos passes its check and starts the loader. A
            // denial does nothing, so the list stays empty.
            loadVideos();
        }
    }
}
