package dev.bravevel.mahmoudalhasanat.mahmodhasanatmp3;

/**
 * Metadata callback bound to one item. The result is passed back to the activity together with
 * that item.
 */
final class AudioplayerActivity$16 implements MetadataReader.Callback {

    final AudioplayerActivity outer;
    final AudioItem item;

    AudioplayerActivity$16(AudioplayerActivity audioplayerActivity, AudioItem audioitem)
    {
        outer = audioplayerActivity;
        item = audioitem;
    }

    @Override
    public void onResult(Metadata metadata)
    {
        AudioplayerActivity.access$3300(outer, item, metadata);
    }

    // Keeps the message only for codes -3 and -1
    @Override
    public void onMessage(String s, int i)
    {
        if (i == -3 || i == -1)
            outer.errorMessage = s;
    }
}
