/*
 * Carries a device id and its file items; the list starts empty and the id null.
 */
package com.example.valtalia.entity;

import java.util.ArrayList;
import java.util.List;

public class SearchResult {
    public String strDeviceID = null;
    public List<FileItem> fileItem = new ArrayList<FileItem>();
}
