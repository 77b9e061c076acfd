/*
 * A plain holder for tags read from a media file, filled field by field.
 */
package com.lantevel.sholawatsedih;

/**
 * A track's tags as the media file gives them; a missing tag is null.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
