/*
 * Plays MIDI tracks from the "music/music.d" resource through the canvas's engine, holding one
 * Player at a time. It also offers two static helpers that measure and draw wrapped text with a
 * Font. play closes the old player and loads a prefetched track with its volume set; start must
 * follow to make sound. stop closes the player, which makes the next play reload it.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class MusicPlayer {
	private GameCanvas game;
	javax.microedition.media.Player player;

	private VolumeControl volumeControl;

	byte currentId;
	byte loops;
	/**
	 * Passed to VolumeControl.setLevel, whose scale runs from 0 to 100.
	 */
	byte volume;
	byte pending;
	private int requestedId;
	byte trackIds[];

	public MusicPlayer(GameCanvas game) {
		currentId = -1;
		volume = 30;
		trackIds = new byte[] {
			-1, -1, -1, -1, -1, -1,
			-1, -1, -1, -1, -1, -1
		};
		requestedId = 0;
		this.game = game;
	}

	/**
	 * Always creates a MIDI player; the second parameter is unused. Any failure is only printed, so
	 * player can be null afterwards.
	 */
	private Player loadTrack(int index, int unused) {
		String types[] = { "audio/midi", "audio/x-wav", "audio/mpeg", "audio/amr" };
		try {
			if (player != null) {
				player.close();
			}
			player = null;
			InputStream stream = new ByteArrayInputStream(game.engine.readResource("music/music.d",index, false));
			player = Manager.createPlayer(stream, types[0] );
			player.prefetch();
			volumeControl = null;
			int level = volume;
			if (volumeControl == null) {
				// If the player has no VolumeControl, the cast yields null and setLevel throws.
				// The catch then leaves the player prefetched but at its default volume.
				Control control = player.getControl("VolumeControl");
				volumeControl = (VolumeControl) control;
			}
			volumeControl.setLevel(level);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return player;
	}

	/**
	 * Reloads only when the track changes, bPlay is set or stop() has closed the player; it does not
	 * start playback. Loading errors are swallowed, so this still returns true.
	 */
	final boolean play(int index, int mode, boolean bPlay) {
		requestedId = index;
		try {
			// The comparison is done on bytes, so only the low eight bits of index matter.
			if (currentId != (byte) index || bPlay || (player != null && player.getState() == Player.CLOSED)) {
				loops = (byte) mode;
				pending = (byte) index;
				currentId = (byte) requestedId;
				if (player != null) {
					player.close();
				}
				player = null;
				loadTrack(pending, 0);
			}
			return true;
		} catch (Exception exception) {
			return false;
		}
	}

	/**
	 * Needs a loaded player; on null the exception is only printed.
	 */
	final void start() {
		try {
			player.start();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Returns false in every case. The closed player is kept, so play's CLOSED check reloads it.
	 */
	final boolean stop() {
		boolean result = false;
		try {
			if (player != null) {
				player.close();
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return result;
	}

    /**
     * Leaves game null and volume at 0, so only the static helpers work; loadTrack would hit the
     * null game and just print the exception.
     */
    public MusicPlayer(){

    }

    /**
     * Sums the width of each character one by one.
     */
    public static int stringWidth(String s, Font font) {
        int strlen = 0;
        for(int i = 0; i < s.length(); i++){
            strlen += font.charWidth(s.charAt(i));
        }
        return strlen;
    }

    // Draws s line by line from line firstLine on while y stays above bottom; returns the final y and the number of lines past bottom
    public static int[] wrapText(Graphics g, String s, Font font, int width, int bottom, int firstLine, int unusedA, int py, int unusedB) {
        int lineNo = 0, count = 0;
        while(true) {
            int lineWidth = 0;
            int index = 0;
            // Finds the cut point: just after a newline, or just before the first character that
            // pushes the line past width.
            for(int j = 0; j < s.length(); j++) {
                char c = s.charAt(j);
                if(c == '\n') {
                    index = j + 1;
                    break;
                }
                lineWidth += font.charWidth(c);
                if(lineWidth > width) {
                    index = j;
                    break;
                }
            }
            // Zero means the rest fits with no newline, or that the first character alone is wider
            // than width. It is drawn as the last line without moving py.
            if(index == 0) {
                if(lineNo >= firstLine && py < bottom)
                    g.drawString(s, 5, py, 0);
                if(py >= bottom)
                    count++;
                return new int[] { py, count };
            }
            // The newline itself is not drawn.
            String sub = s.charAt(index - 1) != '\n' ? s.substring(0, index) : s.substring(0, index - 1);
            if(lineNo >= firstLine && py < bottom) {
                g.drawString(sub, 5, py, 0);
                // Only drawn lines move py, by the font height plus 5, so lines before firstLine
                // take no space.
                py = py + font.getHeight() + 5;
            }
            // Counts each line reached once py is at or past bottom.
            if(py >= bottom) {
                count++;
            }
            lineNo++;
            s = s.substring(index, s.length());
        }
    }
}
