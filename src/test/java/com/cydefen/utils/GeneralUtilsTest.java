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
    }
}
