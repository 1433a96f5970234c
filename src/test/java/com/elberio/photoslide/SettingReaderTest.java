/*
 * Asserts that oa.a, given a key and 7, returns an object whose a() yields Integer 7, with no
 * device set up.
 */
package com.elberio.photoslide;

import com.google.android.gms.b.oa;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class SettingReaderTest {

    @Test
    public void aSettingWithNoReaderGivesItsFallback() {
        assertEquals(Integer.valueOf(7), oa.a("key", 7).a());
    }
}
