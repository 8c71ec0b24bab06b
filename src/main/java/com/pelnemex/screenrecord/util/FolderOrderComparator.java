/*
 * Compares files by name alone, ignoring case, so "Movies" and "movies" compare as equal.
 */
package com.pelnemex.screenrecord.util;

import java.io.File;
import java.util.Comparator;

/**
 * Orders folders by name, ignoring case.
 */
public class FolderOrderComparator implements Comparator<File> {
    @Override
    public int compare(File a, File b) {
        return a.getName().compareToIgnoreCase(b.getName());
    }
}
