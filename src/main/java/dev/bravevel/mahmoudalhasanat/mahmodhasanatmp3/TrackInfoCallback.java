/*
 * Receives a track's tags as a TrackInfo once they are available.
 */
package dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3;

public interface TrackInfoCallback
{
    void onTrackInfo(TrackInfo trackInfo);
}
