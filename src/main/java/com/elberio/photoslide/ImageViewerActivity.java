package com.elberio.photoslide;

import android.annotation.TargetApi;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.elberio.photoslide.adapter.CustomViewPager;
import com.elberio.photoslide.utils.BitmapLoader;
import com.elberio.photoslide.utils.MediaUtils;
import com.elberio.picextractor.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoView;

public class ImageViewerActivity extends AdBannerActivity {
    private CustomViewPager pager;
    private ArrayList<String> imagePaths = new ArrayList<>();
    private int currentPosition;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before content is set, so this comes ahead of
        // setContentView; the overlay lets the action bar sit over the image.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);
        enableHomeUp();

        // Saved state and the launch intent use the same keys; with no position extra the viewer
        // opens at the first image.
        if (savedInstanceState != null) {
            imagePaths = savedInstanceState.getStringArrayList("EXTRA_FILE_LIST");
            currentPosition = savedInstanceState.getInt("EXTRA_CURRENT_POS");
        } else {
            Intent intent = getIntent();
            imagePaths = intent.getStringArrayListExtra("EXTRA_FILE_LIST");
            currentPosition = intent.getIntExtra("EXTRA_CURRENT_POS", 0);
        }

        pager = (CustomViewPager) findViewById(R.id.viewPager);
        pager.setAdapter(new ImagePagerAdapter(imagePaths));
        pager.setCurrentItem(currentPosition);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_image_viewer, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.action_set_wallpaper) {
            WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
            Bitmap bitmap;
            try {
                // Decodes the shown page's file sized for the screen; an IOException from decoding
                // or from setting the wallpaper ends in the error toast.
                bitmap = BitmapLoader.decodeForScreen(this, imagePaths.get(pager.getCurrentItem()));
                wallpaperManager.setBitmap(bitmap);
                MediaUtils.showToast(this, getString(R.string.setted_wallpaper));
            } catch (IOException e) {
                MediaUtils.showToast(this, getString(R.string.error_set_wallpaper));
            }
        } else if (item.getItemId() == R.id.action_share){
            String imagePath = imagePaths.get(pager.getCurrentItem());
            // The file is sent as a file Uri and labelled image/jpeg whatever its real format.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/jpeg");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
            // Checking for a handler first avoids starting an intent that no installed app can
            // take.
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(Intent.createChooser(intent, getString(R.string.share_with)));
             }else{
                MediaUtils.showToast(this, "No app found to share");
            }
        }
        // Every item counts as handled, including ones matched by none of the branches above.
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // the pager preloads neighbouring pages, so the shown page is the one to keep
        currentPosition = pager.getCurrentItem();
        outState.putStringArrayList("EXTRA_FILE_LIST", imagePaths);
        outState.putInt("EXTRA_CURRENT_POS", currentPosition);
    }

    /**
     * Each page is a new PhotoView that the adapter adds to and removes from the pager itself, so
     * the page object handed to the pager is the view.
     */
    private class ImagePagerAdapter extends PagerAdapter {
        private List<String> paths;
        private LayoutInflater inflater;

        public ImagePagerAdapter(List<String> paths) {
            this.paths = paths;
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public void destroyItem(ViewGroup viewGroup, int position, Object object) {
            viewGroup.removeView((View) object);
        }

        @Override
        public int getCount() {
            return paths.size();
        }

        @Override
        public Object instantiateItem(ViewGroup viewGroup, int position) {
             PhotoView view = new PhotoView(viewGroup.getContext());
             currentPosition = position;
             MediaUtils.loadThumbnail(ImageViewerActivity.this, "file://" + paths.get(currentPosition),
                    R.drawable.ic_empty, view);
             viewGroup.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
             return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Matches by identity of the view returned from instantiateItem.
            return view.equals(object);
        }
    }

}
