package com.elberio.photoslide;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.elberio.photoslide.utils.AppPreferences;
import com.elberio.picextractor.R;

/**
 * Shows the project folder and lets the user pick another one through FolderChooser.
 */
public class SettingActivity extends AdBannerActivity implements View.OnClickListener {
    private static final int REQUEST_PROJECT_FOLDER = 1001;

    private TextView txtProjectFolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        enableHomeUp();
        setActionBarTitle(getString(R.string.title_setting));
        txtProjectFolder = (TextView) findViewById(R.id.txtProjectFolder);
        txtProjectFolder.setText(AppPreferences.getInstance(this).getProjectFolder());
        findViewById(R.id.layoutProjectFolder).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        startActivityForResult(new Intent(this, FolderChooser.class), REQUEST_PROJECT_FOLDER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an applied folder is saved; a cancelled chooser keeps the old one.
        if (requestCode == REQUEST_PROJECT_FOLDER && resultCode == Activity.RESULT_OK) {
            String folder = data.getStringExtra("Path");
            AppPreferences.getInstance(this).setProjectFolder(folder);
            txtProjectFolder.setText(folder);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
