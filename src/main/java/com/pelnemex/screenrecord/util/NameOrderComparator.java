/*
 * Compares FileEntry items by getName(), ignoring case, for alphabetical app lists; "Camera" and
 * "camera" tie.
 */
package com.pelnemex.screenrecord.util;

import com.pelnemex.screenrecord.model.FileEntry;

import java.util.Comparator;

/**
 * Orders app entries by their display name, ignoring case.
 */
public class NameOrderComparator implements Comparator<FileEntry> {
    @Override
    public int compare(FileEntry a, FileEntry b) {
        return a.getName().compareToIgnoreCase(b.getName());
    }
}
