package dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3;

final class AudioplayerActivity$17 implements TrackInfoCallback {

    final AudioplayerActivity outer;
    final AudioItem item;

    AudioplayerActivity$17(AudioplayerActivity audioplayerActivity, AudioItem audioitem) {
        outer = audioplayerActivity;
        item = audioitem;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is closed before dialog 2 is shown.
        outer.removeDialog(3);
        AudioplayerActivity.access$5300(outer);
        outer.trackTitle = item.title;
        // A null trackInfo still opens the dialog, with artist, album and genre blank.
        if (trackInfo != null) {
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;
            outer.trackGenre = trackInfo.genre;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
        }
        outer.trackComment = "";
        outer.trackLocation = item.location;
        AudioplayerActivity.access$5100(outer);
        // Set before showDialog(2) is called.
        outer.showingTrackInfo = true;
        AudioplayerActivity.access$5500(outer);
        outer.showDialog(2);
    }
}
