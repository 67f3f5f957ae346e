/*
 * Checks which Player the canvas keeps in musicPlayer: the title track players[0] runs at the
 * title, hideNotify stops it and clears the field, and showNotify starts it again. Starting a game
 * from the menu stops the music and leaves currentTrack at -1.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;

public class MusicTest {
    @Test
    public void titleTrackPlaysStopsForTheGameAndFollowsTheCanvasBeingHidden() throws Exception {
        Phone phone = Phone.atTitle();
        GameCanvas canvas = phone.canvas;
        assertSame(canvas.players[0], canvas.musicPlayer);
        assertEquals(Player.STARTED, canvas.musicPlayer.getState());
        canvas.hideNotify();
        assertNull(canvas.musicPlayer);
        assertTrue(canvas.players[0].getState() < Player.STARTED);
        canvas.showNotify();
        assertSame(canvas.players[0], canvas.musicPlayer);
        assertEquals(Player.STARTED, canvas.musicPlayer.getState());
        phone.openMenu();
        phone.press(Canvas.KEY_NUM5);
        assertNull(canvas.musicPlayer);
        assertEquals(-1, canvas.currentTrack);
    }
}
