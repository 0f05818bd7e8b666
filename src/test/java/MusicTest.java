import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * Music on: the menu's track, newGame's stop, play's track, pause and resume, and the menu's track
 * again under the exit prompt from play; a stopped track asked for again.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(InMidlet.class)
public class MusicTest {

    /** The run loop has started the track, read from the tracks file, to loop forever. */
    static void started(final int track) throws Exception {
        final MusicPlayer music = Phone.canvas.music;
        Phone.until("track " + track + " started", new Phone.Check() {
            public boolean holds() {
                // pending -1 means no track is still waiting to start.
                return music.currentId == track && music.pending == -1 && music.player != null
                        && music.player.getState() == Player.STARTED;
            }
        });
        // A loop count of -1 repeats the track without end.
        assertEquals(-1, music.loops);
    }

    @Test
    public void a_yesAtThePromptPlaysTheMenuTrack() throws Exception {
        GameCanvas canvas = Phone.start();
        Phone.waitState(1);
        // -6 at the music prompt turns music on, where toMenu's -7 leaves it off.
        Phone.key(-6);
        assertTrue(canvas.musicOn);
        // 30 is the volume music starts with.
        assertEquals(30, canvas.music.volume);
        Phone.waitState(60);
        started(0);
    }

    @Test
    public void b_newGameStopsTheMenuTrackAndPlayStartsItsOwn() throws Exception {
        // Lets the menu finish appearing before new game is pressed.
        Thread.sleep(1500);
        Phone.key(-6);
        // The menu's player is closed, not just stopped, before play's track starts.
        assertEquals(Player.CLOSED, Phone.canvas.music.player.getState());
        Phone.waitState(30);
        started(1);
    }

    @Test
    public void c_pauseStopsTheTrackAndResumeRestartsIt() throws Exception {
        Phone.hide();
        // hideNotify closes the player, and showNotify starts play's track 1 again.
        assertEquals(Player.CLOSED, Phone.canvas.music.player.getState());
        Phone.show();
        started(1);
    }

    @Test
    public void d_theExitPromptFromPlayHasTheMenuTrack() throws Exception {
        Phone.key(-6);
        Phone.key(-1);
        Phone.key(-6);
        assertEquals(101, Phone.canvas.state);
        // The exit prompt from play switches back to the menu's track 0.
        started(0);
    }

    @Test
    public void e_aStoppedTrackAskedForAgainIsReloaded() throws Exception {
        // After stopMusic the player must be built again even for the same track.
        Phone.canvas.stopMusic();
        Phone.canvas.playTrack(0, false);
        started(0);
    }
}
