package com.st.registers;

/**
 * Finds the SVD files that describe a device series: the resource /svd/&lt;series&gt;.svd.
 */
public class SvdAdapter {

    /** The SVD files of the series (resource names), empty when none fits. */
    public static String[] getCompatibleSvdFiles(String series) {
        String name = "/svd/" + series.replace("\u0000", "").trim() + ".svd";
        return SvdAdapter.class.getResource(name) == null ? new String[0] : new String[] {name};
    }
}
