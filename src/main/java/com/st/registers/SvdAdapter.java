package com.st.registers;

/**
 * Finds the SVD files that describe a device series.
 */
public class SvdAdapter {

    /** The SVD files of the series, empty when none fits. */
    public static String[] getCompatibleSvdFiles(String series) {
        return new String[0];
    }
}
