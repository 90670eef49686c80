/*
 * Pins dataSizeString output: plain bytes below 1024, then one decimal in the largest binary unit.
 */
package com.drarovex.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UtilsTest {
    @Test
    public void dataSizesReadAsBytesThenTheLargestWholeUnit() {
        assertEquals("0 bytes", Utils.dataSizeString(0));
        assertEquals("1023 bytes", Utils.dataSizeString(1023));
        assertEquals("1.0 KB", Utils.dataSizeString(1024));
        assertEquals("1.5 MB", Utils.dataSizeString(1024 * 1024 * 3 / 2));
        assertEquals("2.0 GB", Utils.dataSizeString(2L << 30));
        // 2^51 bytes is 2^11 TB, so sizes past TB stay in TB.
        assertEquals("2048.0 TB", Utils.dataSizeString(1L << 51));
    }
}
