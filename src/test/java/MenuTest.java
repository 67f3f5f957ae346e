/*
 * Drives the title's main menu through Phone with the canvas loop stopped, so each key press is
 * followed by exactly the updates the test asks for. Every test opens the menu from the title and
 * moves the selection with pressInMenu, which keeps stepping until menuState is back at 3 and the
 * sliding menu takes keys. It then opens an entry and checks fields of the shared FlyingGame. The
 * ranking tests also depend on the "flyingrank" record store, which one of them writes and then
 * deletes.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {
    /**
     * Number keys 2, 8 and 5 stand for up, down and fire, and -6 and -7 are the soft-key codes the
     * tests send.
     */
    private static final int UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8, FIRE = Canvas.KEY_NUM5;
    private static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

    @Test
    public void mainMenuWrapsRoundAtBothEnds() throws Exception {
        Phone phone = Phone.atTitle();
        phone.openMenu();
        FlyingGame game = phone.game();
        assertEquals(2, game.titleStep);
        // Selection starts at 0, so UP wraps round to the last entry, 4. The two DOWN presses then
        // go 4, 0, 1, and the three UP presses go 1, 0, 4, 3.
        phone.pressInMenu(UP);
        assertEquals(4, game.menuSelection);
        phone.pressInMenu(DOWN);
        phone.pressInMenu(DOWN);
        assertEquals(1, game.menuSelection);
        phone.pressInMenu(UP);
        phone.pressInMenu(UP);
        phone.pressInMenu(UP);
        assertEquals(3, game.menuSelection);
        // Once the menu has settled, menuY must sit one lineHeight above half the screen height
        // minus 24.
        assertEquals(FlyingGame.screenHeight / 2 - 24 - game.lineHeight, game.menuY);
    }

    @Test
    public void helpTurnsPagesAndReturnsToTheMenu() throws Exception {
        Phone phone = Phone.atTitle();
        phone.openMenu();
        FlyingGame game = phone.game();
        phone.pressInMenu(DOWN);
        phone.press(SOFT_LEFT);
        assertTrue(game.showHelp);
        // A small page, so that the help text spans several pages whatever the font.
        game.helpLinesPerPage = 6;
        // This is the index of the first line on the last page; with 20 lines, for example, (20 -
        // 1) / 6 * 6 = 18. Ten DOWN presses overshoot it, so the test also checks that scrolling
        // stops there.
        int lastPage = (FlyingGame.helpText.size() - 1) / 6 * 6;
        for (int i = 0; i < 10; i++) {
            phone.press(DOWN);
        }
        assertEquals(lastPage, game.helpScroll);
        phone.press(UP);
        assertEquals(lastPage - 6, game.helpScroll);
        // The help page is painted before it is closed, so its drawing code runs as well.
        phone.paint();
        phone.press(SOFT_RIGHT);
        assertFalse(game.showHelp);
        assertEquals(2, game.titleStep);
        assertEquals(3, game.menuState);
    }

    @Test
    public void aboutReturnsToTheMenu() throws Exception {
        Phone phone = Phone.atTitle();
        phone.openMenu();
        FlyingGame game = phone.game();
        phone.pressInMenu(DOWN);
        phone.pressInMenu(DOWN);
        phone.press(FIRE);
        assertTrue(game.showAbout);
        phone.paint();
        phone.press(SOFT_RIGHT);
        assertFalse(game.showAbout);
        assertEquals(3, game.menuState);
        assertEquals(2, game.menuSelection);
    }

    @Test
    public void rankingShowsTheDefaultsScrollsAndCloses() throws Exception {
        Phone phone = Phone.atTitle();
        phone.openMenu();
        FlyingGame game = phone.game();
        // UP twice from 0 goes 4, then 3, the ranking entry.
        phone.pressInMenu(UP);
        phone.pressInMenu(UP);
        phone.press(FIRE);
        // titleStep 50 is the ranking screen. rankLines holds the rows from index 2 on, so [2] is
        // first place and [11] is tenth, here with the default scores.
        phone.stepUntil(() -> game.titleStep == 50 && game.menuState == 3, 40);
        assertEquals("01    10000", game.rankLines[2]);
        assertEquals("10    01000", game.rankLines[11]);
        int top = game.menuY;
        phone.canvas.keyPressed(DOWN);
        // Five updates with DOWN held scroll the list by 20 pixels, 4 per update.
        phone.steps(5);
        phone.canvas.keyReleased(DOWN);
        assertEquals(top - 20, game.menuY);
        phone.paint();
        phone.press(SOFT_RIGHT);
        phone.stepUntil(() -> game.titleStep == 2 && game.menuState == 3, 40);
        // Closing the ranking returns to the main menu with the first entry selected.
        assertEquals(0, game.menuSelection);
    }

    @Test
    public void rankingReadsTheStoredScores() throws Exception {
        Phone phone = new Phone().stopLoop();
        RecordStore store = RecordStore.openRecordStore("flyingrank", true);
        byte[] scores = new byte[40];
        for (int i = 0; i < 10; i++) {
            // Each 4-byte entry is read as a big-endian int, so putting 10 - i in byte 2 gives 10
            // * 256 = 2560 for first place and 1 * 256 = 256 for tenth.
            scores[i * 4 + 2] = (byte) (10 - i);
        }
        store.addRecord(scores, 0, scores.length);
        store.closeRecordStore();
        // The store is written while the loop is stopped before the title, so the ranking built on
        // the way to titleStep 1 reads it.
        phone.stepUntil(() -> phone.game().titleStep == 1, 200);
        assertEquals("01    2560", phone.game().rankLines[2]);
        assertEquals("10    0256", phone.game().rankLines[11]);
        // Deleting the store lets later tests in the same run see the default ranking.
        RecordStore.deleteRecordStore("flyingrank");
    }

    @Test
    public void quitEndsTheMidlet() throws Exception {
        Phone phone = Phone.atTitle();
        phone.openMenu();
        // UP from 0 wraps round to entry 4, which quits.
        phone.pressInMenu(UP);
        phone.press(FIRE);
        assertTrue(phone.canvas.quitting);
        // The emulator drops a MIDlet's context once it has called notifyDestroyed.
        assertNull(MIDletBridge.getMIDletContext(phone.midlet));
        assertNull(phone.canvas.musicPlayer);
    }
}
