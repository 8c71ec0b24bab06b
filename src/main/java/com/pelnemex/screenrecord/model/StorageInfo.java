/*
 * This mutable bean is filled through setters. The name, sizeText and selected fields have setters
 * only here, while path and both sizes can be read back.
 */
package com.pelnemex.screenrecord.model;

/**
 * One storage volume offered as output location: its root path, display name, sizes in bytes,
 * size label and whether it holds the current output folder.
 */
public class StorageInfo {
    private String path;
    private String name;
    private String sizeText;
    /**
     * Sizes are doubles, so byte counts of large volumes fit without int overflow.
     */
    private double totalSize;
    private double availableSize;
    private boolean selected;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSizeText(String sizeText) {
        this.sizeText = sizeText;
    }

    public double getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(double totalSize) {
        this.totalSize = totalSize;
    }

    public double getAvailableSize() {
        return availableSize;
    }

    public void setAvailableSize(double availableSize) {
        this.availableSize = availableSize;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
