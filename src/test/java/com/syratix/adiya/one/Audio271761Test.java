/*
 * Drives the track list end to end. Three tracks served by a TestServer get their tags from
 * Robolectric's shadow retriever, and taps open the info dialog or a toast depending on what the
 * tag read yields. A long press caches the track through the Host's AudioCacheService. host.run()
 * after each step lets the tag read and any started services finish before the assertions.
 */
package com.syratix.adiya.one;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio271761Test {

    @Test
    public void tapShowsTrackInfoAndLongPressCachesTheTrack() throws Exception {
        try (TestServer server = new TestServer(); Host host = new Host()) {
            String tagged = server.url("/tagged.mp3"), unreadable = server.url("/unreadable.mp3"), untagged = server.url("/untagged.mp3");
            // Only the tagged URL gets shadow tags; the untagged one has none, so its read returns
            // null without an error.
            ShadowMediaMetadataRetriever.addMetadata(tagged, METADATA_KEY_TITLE, "Dawn");
            ShadowMediaMetadataRetriever.addMetadata(tagged, METADATA_KEY_ARTIST, "The Band");
            ShadowMediaMetadataRetriever.addMetadata(tagged, METADATA_KEY_ALBUM, "Days");
            // setDataSource throws for this URL, which the loader reports as an unreadable source.
            ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(unreadable), new IllegalArgumentException("unreadable"));
            String[] three = {"", "", ""};
            // The third array holds the descriptions, and each expected dialog message ends with
            // one.
            Audio271761_PlaylistManager.setCurrentPlaylist(new Playlist.Builder("test", "Test").addTracks(new String[] {tagged, unreadable, untagged},
                    three, new String[] {"Tagged", "Unreadable", "Untagged"}, three).build());
            Audio271761 activity = Robolectric.buildActivity(Audio271761.class).setup().get();
            RecyclerView list = activity.findViewById(R.id.audio_271761_tracks);
            host.run();

            track(list, 0).performClick();
            host.run();
            assertEquals("Title: Dawn\nArtist: The Band\nAlbum: Days\nTagged", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

            // With no tags, the dialog shows only the description.
            track(list, 2).performClick();
            host.run();
            assertEquals("Untagged", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

            // A failed read shows a toast instead of the dialog.
            track(list, 1).performClick();
            host.run();
            assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

            // The long press goes to the same AudioCacheService instance that host.cache holds, so
            // its map shows the result.
            track(list, 0).performLongClick();
            host.run();
            assertTrue(host.cache.isCached(tagged));
        }
    }

    private static View track(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
