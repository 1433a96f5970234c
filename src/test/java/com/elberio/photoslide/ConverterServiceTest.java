/*
 * Feeds ConverterService's line parser some converter output text and reads the progress back
 * through its bound IConverter interface.
 */
package com.elberio.photoslide;

import android.content.Intent;

import com.elberio.photoslide.utils.IConverter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ConverterServiceTest {

    @Test
    public void progressIsReadFromDurationAndTime() throws Exception {
        ConverterService service = Robolectric.buildService(ConverterService.class).create().get();
        IConverter converter = IConverter.Stub.asInterface(service.onBind(new Intent()));
        service.readProgress("  Duration: 00:00:10.00, start: 0.000000, bitrate: 64 kb/s");
        service.readProgress("frame=   60 fps=0.0 q=28.0 size=  0kB time=00:00:05.92 bitrate=N/A speed=9x");
        // 5.92 s of 10 s is expected as 50, so the fraction of the current second is not counted:
        // 5 * 100 / 10 = 50.
        assertEquals(50, converter.getProgress());
        // The first length stands; a later input's "Duration:" is not read.
        service.readProgress("  Duration: 00:00:40.00, start: 0.000000");
        service.readProgress("size=  1kB time=00:00:10.00 bitrate=N/A");
        // With the first 10 s length kept, 10 s gives 100; the 40 s length would have given 25.
        assertEquals(100, converter.getProgress());
    }
}
