package com.st.controllers;

import java.util.ArrayList;
import java.util.List;

/**
 * State of the memory view shared with the main window: the recent addresses, and the address and
 * data width (in bits) of the last read.
 */
public class EditionController {

    public static List<String> addresses = new ArrayList<String>();
    public static String selectedAddress = "0x08000000";
    public static int selectedDataWidth = 32;
}
