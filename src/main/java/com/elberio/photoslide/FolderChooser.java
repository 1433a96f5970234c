/*
 * Lets the user browse folders, starting at the app's external storage directory, and hands the
 * chosen folder's absolute path back to the calling activity. currentFolder is the shared state:
 * tapping a row, the up button and creating a folder each replace it and then call loadFolders,
 * which rebuilds the list of its visible subfolders. Listing and creating folders both need
 * storage permission; when it is missing they request it with their own request code, and
 * onRequestPermissionsResult reruns the waiting action once the permission is granted. The current
 * path is saved across recreation under "EXTRA_PATH", and the apply action returns it under
 * "Path".
 */
package com.elberio.photoslide;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elberio.photoslide.utils.AppPreferences;
import com.elberio.photoslide.utils.MediaUtils;
import com.elberio.photoslide.utils.PermissionUtils;
import com.elberio.picextractor.R;
import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FolderChooser extends AdBannerActivity implements
        AdapterView.OnItemClickListener {
    private ListView homeList;

    /**
     * Every navigation step reassigns this and then reloads the list, so the list and the action
     * bar title always describe this folder.
     */
    private File currentFolder = new File(AppPreferences.externalStorageDir);
    private List<File> folders;
    private Typeface typeface;

    /**
     * Without storage permission this only requests it under code 2016, and the grant callback
     * calls this method again, so the name dialog opens only once writing is allowed.
     */
    private void createFolder() {
        if(!PermissionUtils.hasStoragePermission(this)){
            PermissionUtils.requestStoragePermission(this, 2016,
                    getString(R.string.required_storage_permission_create_folder));
        }else {
            LayoutInflater factory = LayoutInflater.from(this);
            final View textEntryView = factory.inflate(
                    R.layout.item_editbox, null);
            final EditText editText = (EditText) textEntryView
                    .findViewById(R.id.editText);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.title_create_new_folder)
                    .setView(textEntryView)
                    .setCancelable(true)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Trimming rejects a name of only spaces as empty, while "  Trips "
                            // becomes "Trips" before sanitizing.
                            String newName = editText.getText().toString().trim();
                            if (newName.equals("")) {
                                MediaUtils.showToast(FolderChooser.this, getResources()
                                        .getString(R.string.error_empty_folder_name));
                            } else {
                                String sanitized = MediaUtils.sanitizeFileName(newName);
                                // The new folder is made inside the folder being browsed, not at
                                // the storage root.
                                File newFolder = new File(currentFolder, sanitized);
                                if (!newFolder.exists()) {
                                    // mkdirs also creates any missing parents and reports failure
                                    // by returning false, which leads to the error toast rather
                                    // than an exception.
                                    boolean result = newFolder.mkdirs();
                                    if (result) {
                                        // On success the chooser moves into the new folder, so
                                        // pressing apply right away returns its path.
                                        currentFolder = newFolder;
                                        loadFolders();
                                        MediaUtils.showToast(FolderChooser.this, getResources().getString(R.string.success_create_folder));
                                    } else {
                                        MediaUtils.showToast(FolderChooser.this, getResources().getString(R.string.error_create_folder));
                                    }
                                } else {
                                    MediaUtils.showToast(FolderChooser.this, getResources()
                                            .getString(R.string.error_exist_folder));
                                }
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    }).create().show();
        }

    }

    /**
     * The caller reads the chosen folder from the "Path" extra; the cancelled branch sends no
     * data.
     */
    private void finishWithResult(boolean apply) {
        if (apply) {
            Intent intent = new Intent();
            intent.putExtra("Path", currentFolder.getAbsolutePath());
            setResult(Activity.RESULT_OK, intent);
        } else {
            setResult(Activity.RESULT_CANCELED);
        }
        finish();
    }

    /**
     * Builds a fresh list and adapter for currentFolder on every call; it needs homeList already
     * assigned, which is why onCreate looks up the list view first. Without permission it requests
     * it under code 1001 instead.
     */
    private void loadFolders() {
        if(!PermissionUtils.hasStoragePermission(this)){
            PermissionUtils.requestStoragePermission(this, 1001,
                    getString(R.string.required_storage_permission_folders));
        }else {
            folders = new ArrayList<File>();
            FileFilter fileFilter = new FileFilter() {
                @Override
                public boolean accept(File file) {
                    // Hidden entries and plain files are dropped, so only visible subfolders
                    // appear and can be chosen.
                    return !file.isHidden() && file.isDirectory();
                }
            };
            // listFiles returns null when the path cannot be listed as a directory; the list then
            // stays empty and the screen shows no rows.
            File[] files = currentFolder.listFiles(fileFilter);
            if (files != null) {
                // File ordering compares pathnames; since all entries share one parent this sorts
                // by name, case-sensitively on Unix-like systems, e.g. "DCIM", "Download",
                // "pictures".
                Arrays.sort(files);
                for (File file : files) folders.add(file);
            }
            getSupportActionBar().setTitle(currentFolder.getName());
            // The adapter wraps the same folders list that was just filled, and the swing
            // animation adapter wraps that for the list view.
            FileListAdapter adapter = new FileListAdapter(FolderChooser.this, folders);
            SwingBottomInAnimationAdapter swingBottomInAnimationAdapter = new SwingBottomInAnimationAdapter(adapter);
            swingBottomInAnimationAdapter.setAbsListView(homeList);
            homeList.setAdapter(swingBottomInAnimationAdapter);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chooser);
        enableHomeUp();
        homeList = (ListView) findViewById(R.id.home_list);
        homeList.setOnItemClickListener(this);

        // A saved path wins over the default start folder, so recreating the activity keeps the
        // user in the folder they were in.
        if (savedInstanceState != null) {
            currentFolder = new File(savedInstanceState.getString("EXTRA_PATH"));
        }
        loadFolders();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_folder_chooser, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Each row's item is a File, so a tap descends into that subfolder.
        currentFolder = (File) adapterView.getItemAtPosition(position);
        loadFolders();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_add_folder:
                createFolder();
                break;
            case R.id.action_apply:
                finishWithResult(true);
                break;
            case android.R.id.home:
                // At the start folder the up button leaves instead of climbing higher; finish
                // without setResult gives the caller the default cancelled result.
                if (!currentFolder.getAbsolutePath().equals(AppPreferences.externalStorageDir)) {
                    File newFile = currentFolder.getParentFile();
                    // getParentFile returns null at the filesystem root, and then nothing changes.
                    if (newFile != null) {
                        currentFolder = newFile;
                        loadFolders();
                    }
                } else {
                    finish();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each request code replays the action that was waiting for permission; a denial does
        // nothing further.
        if(PermissionUtils.isGranted(grantResults)){
            if(requestCode == 1001){
                loadFolders();
            }else if(requestCode == 2016){
                createFolder();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("EXTRA_PATH", currentFolder.getAbsolutePath());
        super.onSaveInstanceState(outState);
    }

    /**
     * Holds a row's views in the row's tag so a recycled row can be filled without looking its
     * views up again.
     */
    static class ViewHolder {
        public TextView label;
        public ImageView icon;
    }

    class FileListAdapter extends ArrayAdapter<File> {
        private Activity activity;
        private List<File> folders;

        public FileListAdapter(Activity activity, List<File> folders) {
            super(activity, R.layout.item_chooser, folders);
            this.activity = activity;
            this.folders = folders;
        }

        public void bind(File file, ViewHolder holder) {
            String name = file.getName();
            holder.icon.setImageResource(R.drawable.ic_folder);
            holder.label.setText(name);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            // A new row is inflated only when there is no recycled one; the typeface is applied at
            // that point and stays on the row when it is reused.
            if (convertView == null) {
                LayoutInflater inflater = activity.getLayoutInflater();
                view = inflater.inflate(R.layout.item_chooser, null);
                final ViewHolder viewHolder = new ViewHolder();
                viewHolder.label = (TextView) view.findViewById(R.id.home_text);
                viewHolder.label.setTypeface(typeface);
                viewHolder.icon = (ImageView) view.findViewById(R.id.home_image);
                view.setTag(viewHolder);
            } else {
                view = convertView;
            }

            ViewHolder holder = (ViewHolder) view.getTag();
            // The row is filled from the adapter's own copy of the list reference, which is the
            // same list loadFolders built.
            bind(folders.get(position), holder);
            return view;
        }
    }
}
