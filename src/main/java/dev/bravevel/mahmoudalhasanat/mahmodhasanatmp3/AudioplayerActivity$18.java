package dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3;

/**
 * Shows the same dialog without fetched info. Only title and location come from the item; the
 * other fields are blank.
 */
final class AudioplayerActivity$18 implements Runnable {

    final AudioplayerActivity outer;
    final AudioItem item;

    AudioplayerActivity$18(AudioplayerActivity audioplayerActivity, AudioItem audioitem)
    {
        outer = audioplayerActivity;
        item = audioitem;
    }

    @Override
    public void run()
    {
        outer.removeDialog(3);
        AudioplayerActivity.access$5300(outer);
        AudioplayerActivity.access$5500(outer);
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackGenre = "";
        outer.trackComment = "";
        outer.trackLocation = item.location;
        AudioplayerActivity.access$5100(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
