package dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3;

/**
 * Status of the last playlist job, kept by the playlist managers under its name.
 */
public enum PlaylistStatus
{
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
