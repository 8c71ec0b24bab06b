/*
 * This subclass adds plainer names over the VideoInfo members. Each method forwards to the
 * matching inherited getter or setter, so both name sets read and write the same fields. mimeType
 * is its only own field. It starts as an empty string and has no getter here.
 */
package com.pelnemex.screenrecord.model;

import com.pelnemex.screenrecord.bean.VideoInfo;

/**
 * One video of the lists: path, name, size, resolution, date and duration, plus whether it is
 * selected. It keeps the fields and the formatting of its older form VideoInfo under the names the
 * lists use; two items are equal only when they are the same object.
 */
public class VideoItem extends VideoInfo {

    private String mimeType = "";

    public void setId(int id) {
        // The id goes into the inherited iID, so the VideoInfo accessors see it too.
        setiID(id);
    }

    public String getPath() {
        return getStrPath();
    }

    public void setPath(String path) {
        setStrPath(path);
    }

    public String getName() {
        return getStrName();
    }

    public void setName(String name) {
        setStrName(name);
    }

    public String getResolution() {
        // The resolution is kept in the inherited strRotate field, so setResolution and
        // setStrRotate overwrite each other.
        return getStrRotate();
    }

    public void setResolution(String resolution) {
        setStrRotate(resolution);
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public boolean isSelected() {
        return isbSelect();
    }

    public void setSelected(boolean selected) {
        setbSelect(selected);
    }

    /**
     * Duration in milliseconds.
     */
    public void setDuration(long duration) {
        setiDuration(duration);
    }

    /**
     * Duration as "HH:mm:ss".
     */
    public String getDuration() {
        return getstrDuration();
    }

    public void setSize(long size) {
        setlSize(size);
    }

    /**
     * Size as whole B/KB/MB/GB.
     */
    public String getSize() {
        return getstrSize();
    }

    /**
     * Modification time in seconds, as the media store keeps it.
     */
    public void setDateModified(long seconds) {
        // The caller passes media store seconds, not milliseconds, and getDate formats from this
        // value.
        setlTime(seconds);
    }

    /**
     * Modification date as "yyyy/MM/dd".
     */
    public String getDate() {
        return getStrTime();
    }
}
