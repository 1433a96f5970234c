/*
 * Home screen with four tiles: creating a slideshow, extracting photos from a video, and opening
 * the two output galleries, plus a settings entry in the menu. The two creation tiles need storage
 * permission; when it is missing they request it with their own code, and the grant callback calls
 * the same opener again. If external storage is not mounted at startup, a dialog explains this and
 * closes the screen on OK.
 */
package com.elberio.photoslide;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.elberio.photoslide.adapter.ImageModel;
import com.elberio.photoslide.utils.MediaUtils;
import com.elberio.photoslide.utils.PermissionUtils;
import com.elberio.picextractor.R;

import java.util.ArrayList;

public class MenuActivity extends AdBannerActivity implements View.OnClickListener {

    /**
     * Pressing OK dismisses the dialog and also finishes this activity.
     */
    private void showNoMediaDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.error_title_no_media)
                .setMessage(R.string.error_no_media)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        finish();
                    }
                })
                .create().show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);

        findViewById(R.id.imgCreateVideo).setOnClickListener(this);
        findViewById(R.id.imgExtractPhoto).setOnClickListener(this);
        findViewById(R.id.imgVideoOutput).setOnClickListener(this);
        findViewById(R.id.imgPhotoOutput).setOnClickListener(this);

        if (!MediaUtils.isExternalStorageMounted()) {
            showNoMediaDialog();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_setting, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_setting) {
            startActivity(new Intent(this, SettingActivity.class));
            return true;
        } else return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgCreateVideo:
                openSlideshow();
                break;
            case R.id.imgExtractPhoto:
                openExtractor();
                break;
            case R.id.imgVideoOutput:
                startActivity(new Intent(this, SlideShowOutputActivity.class));
                break;
            case R.id.imgPhotoOutput:
                startActivity(new Intent(this, ExtractedOutputActivity.class));
                break;
        }
    }

    /**
     * Without storage permission this only requests it under code 2016; the grant callback then
     * opens the extractor.
     */
    void openExtractor(){
        if(!PermissionUtils.hasStoragePermission(this)){
            PermissionUtils.requestStoragePermission(this, 2016,
                    getString(R.string.required_storage_permission_videos));
        }else {
            startActivity(new Intent(this, ExtractorActivity.class));
        }
    }

    /**
     * Without storage permission this only requests it under code 1001; the grant callback then
     * calls this method again.
     */
    void openSlideshow() {
        if(!PermissionUtils.hasStoragePermission(this)){
            PermissionUtils.requestStoragePermission(this, 1001,
                    getString(R.string.required_storage_permission_images));
        }else {
            // The shared static selection is replaced with an empty list before launching, so each
            // new slideshow starts with no images picked from an earlier one.
            SlideshowActivity.selectedImages = new ArrayList<ImageModel>();
            startActivity(new Intent(this, SlideshowActivity.class));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each request code replays the tile that was waiting for permission; a denial leaves the
        // user on this screen.
        if(PermissionUtils.isGranted(grantResults)){
            if(requestCode == 1001){
                openSlideshow();
            }else if(requestCode == 2016){
                openExtractor();
            }
        }
    }
}
