package dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3;

/**
 * One track of a playlist. location is the track's URI.
 */
public class AudioItem
{
    public String title;
    public String location;
    public String description;
    public String type;

    public AudioItem(String title, String location, String description, String type)
    {
        this.title = title;
        this.location = location;
        this.description = description;
        this.type = type;
    }
}
