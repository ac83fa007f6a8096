/*
 * Round-trips a PlaybackState through a Parcel and checks that each field it sets, and the volume
 * it leaves unset, come back unchanged.
 */
package zendatix.android.dunemediacontroller.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlaybackStateTest {

    @Test
    public void parcelCarriesEveryFieldInOrder() {
        PlaybackState state = new PlaybackState();
        state.setTitle("http://host/movie.mkv");
        state.setDuration(5400);
        state.setPosition(60);
        state.setMuted(true);
        state.setSubtitles(new String[]{"OFF", "eng"});
        // The last PlayState constant is used, whatever the enum holds.
        state.setPlayState(PlaybackState.PlayState.values()[PlaybackState.PlayState.values().length - 1]);

        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        // Rewinding makes createFromParcel read from where writing began; without it, reading
        // would start past the written data.
        parcel.setDataPosition(0);
        PlaybackState copy = PlaybackState.CREATOR.createFromParcel(parcel);

        assertEquals("http://host/movie.mkv", copy.getTitle());
        assertEquals(5400, copy.getDuration());
        assertEquals(60, copy.getPosition());
        // The volume was never set, and it comes through the parcel as -1.
        assertEquals(-1, copy.getVolume());
        assertTrue(copy.isMuted());
        assertArrayEquals(new String[]{"OFF", "eng"}, copy.getSubtitles());
        assertEquals(state.getPlayState(), copy.getPlayState());
    }
}
