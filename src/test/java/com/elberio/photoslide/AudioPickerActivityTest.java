/*
 * Robolectric test of the audio picker. It scans two music files into Robolectric's media store
 * and adds one non-music row. It then checks the list's default order and each sort menu item. It
 * also checks search across title, artist and album, the empty view, and the result returned for a
 * tapped row.
 */
package com.elberio.photoslide;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.provider.MediaStore;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elberio.photoslide.stubs.MediaScanner;
import com.elberio.picextractor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioPickerActivityTest {

    /** Waits for the loader's background query, then compares the rows' titles. */
    private static void assertRows(String expected, ListView list) throws Exception {
        String titles = null;
        // Runs up to 100 rounds of 20 ms, about two seconds in all, rebuilding the comma-joined
        // titles each round until they match.
        for (int i = 0; i < 100 && !expected.equals(titles); i++) {
            Thread.sleep(20);
            TestSupport.idle();
            titles = "";
            for (int row = 0; row < list.getChildCount(); row++) {
                titles += (row > 0 ? "," : "") + ((TextView) list.getChildAt(row).findViewById(R.id.txtTitle)).getText();
            }
        }
        assertEquals(expected, titles);
    }

    @Test
    public void listsMusicFiltersSortsAndHandsBackTheTappedFile() throws Exception {
        Application application = TestSupport.startDevice();
        File folder = TestSupport.folder("Music");
        File alpha = TestSupport.music(folder, "alpha.mp3", 4, "Alpha", "Zed", "Aqua");
        MediaScanner.scanFile(alpha.getPath());
        MediaScanner.scanFile(TestSupport.music(folder, "beta.mp3", 2, "Beta", "Amy", "Zinc").getPath());
        ContentValues values = new ContentValues();
        // Gives alpha the earlier date, so the expected default order starts with the newer beta.
        values.put(MediaStore.Audio.Media.DATE_ADDED, 1); // alpha was added first
        application.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, "_data=?", new String[]{alpha.getPath()});
        // values still holds DATE_ADDED 1. IS_MUSIC 0 marks this ring row as one the picker must
        // leave out.
        values.put(MediaStore.Audio.Media.DATA, new File(folder, "ring.ogg").getPath());
        values.put(MediaStore.Audio.Media.TITLE, "Ring");
        values.put(MediaStore.Audio.Media.IS_MUSIC, 0);
        application.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

        AudioPickerActivity picker = Robolectric.setupActivity(AudioPickerActivity.class);
        ListView list = (ListView) picker.findViewById(R.id.listAudio);
        assertRows("Beta,Alpha", list);
        // This is beta's row: its size line shows the MP3 type and its 2-second length.
        assertEquals("MP3 | 00:02", ((TextView) list.getChildAt(0).findViewById(R.id.txtSize)).getText().toString());

        // Each sort turns the order over.
        int[] sorts = {R.id.action_sort_title, R.id.action_sort_artist, R.id.action_sort_album, R.id.action_sort_duration,
                R.id.action_sort_title, R.id.action_sort_date};
        // The tags are chosen so each sort alternates the order. Title puts Alpha before Beta.
        // Artist puts Amy (beta) before Zed. Album puts Aqua (alpha) before Zinc. Duration puts 2
        // s (beta) before 4 s. Then title again, and date, which puts the newer beta first.
        for (int i = 0; i < sorts.length; i++) {
            assertTrue(shadowOf(picker).clickMenuItem(sorts[i]));
            assertRows(i % 2 == 0 ? "Alpha,Beta" : "Beta,Alpha", list);
        }

        SearchView search = (SearchView) MenuItemCompat.getActionView(
                ((Toolbar) picker.findViewById(R.id.action_bar)).getMenu().findItem(R.id.action_search));
        // Queries match part of the title, the artist, or the album regardless of case. Ring finds
        // nothing because the non-music row is never listed.
        String[][] searches = {{"alp", "Alpha"}, {"Amy", "Beta"}, {"aqua", "Alpha"}, {"Ring", ""}};
        for (String[] query : searches) {
            search.setQuery(query[0], false);
            assertRows(query[1], list);
        }
        assertEquals(View.VISIBLE, picker.findViewById(R.id.emptyLayout).getVisibility());

        search.setQuery("", false);
        assertRows("Beta,Alpha", list);
        assertEquals(View.GONE, picker.findViewById(R.id.emptyLayout).getVisibility());
        // Row 1 in the Beta,Alpha order is alpha, so alpha's path must come back in the
        // selectedFile extra.
        list.performItemClick(list.getChildAt(1), 1, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(alpha.getPath(), shadowOf(picker).getResultIntent().getStringExtra("selectedFile"));
        assertTrue(picker.isFinishing());
    }
}
