/*
 * Follows a new game from the menu through loading, the stage name, the opening curtain and the
 * change of music into play, checking painted pixels at each phase. It then checks the recoloured
 * enemy sheets of stages 1 and 2, and finding a map inside maps.bin.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StageTest {
    @Test
    public void startGameLoadsTheFirstStageAndFliesThePlayerIn() throws Exception {
        Phone phone = Phone.atTitle();
        FlyingGame game = phone.game();
        phone.openMenu();
        phone.press(Canvas.KEY_NUM5);
        phone.stepUntil(() -> game.loading, 20);
        phone.steps(15);
        // The loading bar's light fill has grown from the left.
        assertEquals(0xCECECE, Phone.pixel(phone.paint(), 10, FlyingGame.screenHeight / 2 + 5));
        phone.stepUntil(() -> game.gameMode == 1, 100);
        assertFalse(game.loading);
        // The stage's name, in red.
        assertTrue(Phone.redPixels(phone.paint()) > 0);
        phone.stepUntil(() -> game.playPhase == 1, 30);
        phone.steps(5);
        // The curtain is still closed at the screen's sides.
        assertEquals(0, Phone.pixel(phone.paint(), 2, 100));
        phone.stepUntil(() -> game.playPhase == 2, 30);
        // By playPhase 2 the stage track, players[1], has replaced the title music.
        assertSame(phone.canvas.players[1], phone.canvas.musicPlayer);
        phone.paint();
        phone.stepUntil(() -> game.gameMode == 2 && game.playPhase == 3, 200);
        int[] screen = phone.paint();
        int[] at = game.player.getScreenPos();
        // In play the player sits within 4 pixels of the vertical centre. A pixel 16 pixels into
        // its sprite is yellow, and two HUD pixels show grey and the health bar's red.
        assertEquals(FlyingGame.screenHeight / 2, at[1], 4);
        assertEquals(0xF0F050, Phone.pixel(screen, at[0] + 16, at[1] + 16));
        assertEquals(0xC8C8C8, Phone.pixel(screen, 4, 12));
        assertEquals(0xDC2828, Phone.pixel(screen, 10, 6));
        int mapTop = game.map.scrollOffset[1];
        phone.steps(20);
        // The map scrolls by one pixel per update, so its offset drops by 20 over 20 updates.
        assertEquals(mapTop - 20, game.map.scrollOffset[1]);
    }

    @Test
    public void laterStagesLoadWithRecolouredEnemies() throws Exception {
        // Each row gives an enemy animation index and the colour its sheet's top-left pixel takes
        // on that stage. The image file itself must show a different colour there, so the change
        // is made when the stage loads.
        int[][] recoloured = {{4, 0x1E1E1E}, {8, 0x362511}};
        for (int stage = 1; stage <= 2; stage++) {
            Phone phone = Phone.inStage(stage);
            FlyingGame game = phone.game();
            // Stage n plays players[n + 1].
            assertSame(phone.canvas.players[stage + 1], phone.canvas.musicPlayer);
            Animation enemy = game.enemyAnims[recoloured[stage - 1][0]];
            int[] rgb = new int[1];
            enemy.sheet.image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
            assertEquals(recoloured[stage - 1][1], rgb[0] & 0xFFFFFF);
            Image original = Image.createImage("/anims/" + enemy.sheet.imageName);
            original.getRGB(rgb, 0, 1, 0, 0, 1, 1);
            assertNotEquals(recoloured[stage - 1][1], rgb[0] & 0xFFFFFF);
            phone.steps(50);
            phone.paint();
        }
    }

    @Test
    public void aMapIsFoundPastOtherEntriesAndChunks() throws Exception {
        // maps.bin holds a chunk with map0, then one with map1 and map2.
        GameCanvas canvas = new Phone().stopLoop().canvas;
        // findMap has to pass the chunk holding map0, then map1 inside the second chunk, to reach
        // map2.
        TileMap map = canvas.findMap("/maps.bin", "map2");
        assertEquals("bg_003", map.name);
        assertEquals(0x102040, map.backColor);
        // The name, the background colour and the length of one block list all come from map2's
        // own data.
        assertEquals(5, map.blocks[2][11].length);
    }
}
