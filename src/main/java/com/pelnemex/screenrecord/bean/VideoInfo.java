/*
 * Plain holder for one video file's listing data: path, name, suffix, size in bytes, a file time
 * in seconds, a duration in milliseconds, an id, a rotation string and a selection flag. Setters
 * store values unchanged. Three getters derive display text: the size scaled to B, KB, MB or GB,
 * the time as a local yyyy/MM/dd date, and the duration as HH:mm:ss.
 */
package com.pelnemex.screenrecord.bean;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class VideoInfo {

    private String strPath;
    private boolean bSelect;
    private String strName;
    private long lSize;
    private String strRotate;
    private long lTime;     //文件时间（秒）
    private long iDuration;   //时长（毫秒）
    private int iID;
    private String strSuffix;   //文件后缀名

    public String getStrSuffix() {
        return strSuffix;
    }

    public void setStrSuffix(String strSuffix) {
        this.strSuffix = strSuffix;
    }

    public int getiID() {
        return iID;
    }

    public void setiID(int iID) {
        this.iID = iID;
    }

    /**
     * Strings start as "" and numbers at 0, so a fresh object gives empty text rather than null,
     * its size prints as "0B" and its duration as "00:00:00".
     */
    public VideoInfo() {
        strPath = "";
        bSelect = false;
        strName = "";
        lSize = 0;
        strRotate = "";
        lTime = 0;
        iDuration = 0;
        iID = 0;
        strSuffix = "";
    }

    public String getStrPath() {
        return strPath;
    }

    public void setStrPath(String strPath) {
        this.strPath = strPath;
    }

    public boolean isbSelect() {
        return bSelect;
    }

    public void setbSelect(boolean bSelect) {
        this.bSelect = bSelect;
    }

    public String getStrName() {
        return strName;
    }

    public void setStrName(String strName) {
        this.strName = strName;
    }

    public long getlSize() {
        return lSize;
    }

    /**
     * Picks the largest unit the size strictly exceeds and divides with integer truncation. For
     * example, 1536 gives "1KB", 5,000,000 gives "4MB", and exactly 1024 stays "1024B".
     */
    public String getstrSize() {
        String result;
        if (lSize > (1024 * 1024 * 1024)) {
            long lresult = lSize / (1024 * 1024 * 1024);
            result = lresult + "GB";
        } else if (lSize > (1024 * 1024)) {
            result = (lSize / (1024 * 1024)) + "MB";
        } else if (lSize > 1024) {
            result = (lSize / 1024) + "KB";
        } else {
            result = lSize + "B";
        }
        return result;
    }

    public void setlSize(long lSize) {
        this.lSize = lSize;
    }

    public String getStrRotate() {
        return strRotate;
    }

    public void setStrRotate(String strRotate) {
        this.strRotate = strRotate;
    }

    public long getlTime() {
        return lTime;
    }

    public String getStrTime() {
        // lTime is in seconds, so it is scaled by 1000 to the milliseconds Date expects; the
        // pattern formats in the device's default time zone.
        SimpleDateFormat dateformat = new SimpleDateFormat("yyyy/MM/dd");
        return dateformat.format(new Date(lTime * 1000));
    }

    public void setlTime(long lTime) {
        this.lTime = lTime;
    }

    public long getiDuration() {
        return iDuration;
    }

    public String getstrDuration() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
        // Fixing the zone at GMT makes the millisecond count read as elapsed time with no zone
        // offset, so 3,725,000 ms gives 01:02:05. HH is an hour of day, so a duration of 24 hours
        // or more wraps back to 00.
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
        return dateFormat.format(new Date(iDuration));

    }

    public void setiDuration(long iDuration) {
        this.iDuration = iDuration;
    }

}
