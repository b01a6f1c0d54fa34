package dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3;

/**
 * The tags of one track shown in the track info dialog; a missing tag is null.
 */
public class TrackInfo
{
    public String artist;
    public String album;
    public String genre;
}
