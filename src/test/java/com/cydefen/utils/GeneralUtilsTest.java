/*
 * Plain JUnit tests, with no Android runner, for GeneralUtils.compareRelease and MwConst's
 * conversions between classified-by constants and their names.
 */
package com.cydefen.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GeneralUtilsTest {

    @Test
    public void compareReleaseOrdersDottedVersions() {
        assertEquals(0, GeneralUtils.compareRelease("8.2.0.1", "8.2.0.1"));
        assertEquals(-1, GeneralUtils.compareRelease("7.2", "8.0"));
        assertEquals(1, GeneralUtils.compareRelease("9.3.0.0", "8.2.0.1"));
        // a missing part counts as zero
        assertEquals(-1, GeneralUtils.compareRelease("8.2", "8.2.0.1"));
        assertEquals(0, GeneralUtils.compareRelease("8.2", "8.2.0.0"));
        // a part with a suffix is no number, and the same on both sides
        assertEquals(0, GeneralUtils.compareRelease("4.5.0 beta", "4.5.0 beta"));
    }

    @Test
    public void classifiedByConstantsReadAsTheirNamesAndBack() {
        // Constants map to lower-case names, and the reverse lookup turns a name back into its
        // constant.
        assertEquals("server", MwConst.getClassifiedByString(MwConst.CLASSIFIED_BY_SERVER));
        assertEquals("unknown", MwConst.getClassifiedByString(MwConst.CLASSIFIED_BY_UNKNOWN));
        assertEquals(MwConst.CLASSIFIED_BY_USER, MwConst.getClassifiedByFromString("user"));
    }
}
