import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class PlayTest {
    private static final int UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8, LEFT = Canvas.KEY_NUM4;
    private static final int FIRE = Canvas.KEY_NUM5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** What the steps add to a list. */
    private static List<Object> addedOver(Phone phone, Vector list, int steps) {
        Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        seen.addAll(list);
        List<Object> added = new ArrayList<>();
        for (int i = 0; i < steps; i++) {
            phone.step();
            for (Object o : list) {
                if (seen.add(o)) {
                    added.add(o);
                }
            }
        }
        return added;
    }

    private static int countShots(List<Object> added, int kind) {
        int n = 0;
        for (Object o : added) {
            n += ((Bullet) o).kind == kind ? 1 : 0;
        }
        return n;
    }

    private static int pixel(int[] screen, int x, int y) {
        return screen[y * FlyingGame.screenWidth + x] & 0xFFFFFF;
    }

    @Test
    public void keysMoveThePlayerOnScreenOnly() throws Exception {
        Phone phone = Phone.inStage(0);
        Player2 player = phone.game().player;
        int[] start = player.getScreenPos();
        phone.canvas.keyPressed(LEFT);
        phone.steps(5);
        assertEquals(start[0] - 20, player.getScreenPos()[0]);
        assertEquals(start[1], player.getScreenPos()[1]);
        assertEquals(2, player.model.sequence);
        phone.steps(40);
        assertEquals(0, player.getScreenPos()[0]);
        phone.canvas.keyReleased(LEFT);
        phone.canvas.keyPressed(UP);
        phone.steps(60);
        assertEquals(0, player.getScreenPos()[1]);
        phone.canvas.keyReleased(UP);
        phone.canvas.keyPressed(DOWN);
        phone.steps(100);
        assertEquals(FlyingGame.screenHeight - player.model.sheet.frameHeight, player.getScreenPos()[1]);
    }

    @Test
    public void weaponLevelsFireTheirShots() throws Exception {
        Phone phone = Phone.inStage(0);
        FlyingGame game = phone.game();
        int[][] expected = {{8, 0}, {16, 0}, {16, 1}, {32, 1}};
        for (int level = 0; level <= 3; level++) {
            game.player.weaponLevel = (byte) level;
            game.player.lives = 9;
            List<Object> fired = addedOver(phone, game.sprites, 32);
            assertEquals("shots at level " + level, expected[level][0], countShots(fired, 0));
            assertEquals("snowballs at level " + level, expected[level][1], countShots(fired, 1));
        }
    }

    @Test
    public void enemiesAimAtThePlayerAndDieToItsShots() throws Exception {
        Phone phone = Phone.inStage(0);
        FlyingGame game = phone.game();
        game.player.lives = 99;
        assertEquals(3, game.killCounts[0]);
        // Each enemy fires every 15 updates; the bullet of the one still above the screen is
        // dropped at once. The others close in on the player.
        List<Object> fired = addedOver(phone, game.sprites, 15);
        assertEquals(2, countShots(fired, 2));
        Bullet aimed = null;
        for (Object o : fired) {
            aimed = ((Bullet) o).kind == 2 ? (Bullet) o : aimed;
        }
        int far = Math.abs(aimed.getX() - game.player.getX()) + Math.abs(aimed.getY() - game.player.getY());
        phone.steps(5);
        assertTrue(Math.abs(aimed.getX() - game.player.getX()) + Math.abs(aimed.getY() - game.player.getY()) < far - 10);
        Enemy target = (Enemy) game.enemies.elementAt(0);
        assertEquals(1, target.type);
        // The player lines up under the first enemy, and its shots hurt, then kill it.
        game.player.position[0] = target.position[0];
        game.player.position[1] = target.position[1] + (150 << 16);
        phone.stepUntil(() -> target.hurt, 30);
        assertEquals(1, target.model.sequence);
        phone.stepUntil(() -> game.killCounts[1] == 1, 30);
        assertEquals(Enemy.rewards[1], game.totalScore);
        assertFalse(game.enemies.contains(target));
    }

    @Test
    public void wavesComeEvery45UpdatesInEachPattern() throws Exception {
        Phone phone = Phone.inStage(0);
        FlyingGame game = phone.game();
        game.player.lives = 99;
        // The first wave came on the update that began play; the next is 45 updates on.
        phone.steps(44);
        // A wave every 45 updates; patterns 1 to 6 fly straight, bounce, dash left, dash right,
        // dash both ways and hover.
        int[][] flights = {{1}, {2}, {3}, {4}, {4, 3}, {5}};
        for (int pattern = 1; pattern <= 6; pattern++) {
            game.spawnPattern = pattern;
            game.enemyType = 1;
            List<Object> wave = addedOver(phone, game.enemies, 1);
            assertTrue(addedOver(phone, game.enemies, 44).isEmpty());
            Set<Integer> behaviours = new HashSet<>();
            for (Object o : wave) {
                behaviours.add((int) ((Enemy) o).behavior);
            }
            assertEquals(pattern + "", flights[pattern - 1].length, behaviours.size());
            for (int behaviour : flights[pattern - 1]) {
                assertTrue(pattern + "", behaviours.contains(behaviour));
            }
        }
    }
}
