package dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3;

/**
 * The tags MetadataReader read from a local file.
 */
public class Metadata extends TrackInfo
{
}
