/*
 * Plays stage 0 from Phone.inStage and checks the rules of flight and combat: movement limits,
 * weapon levels, enemy fire, wave patterns, item drops, damage and lives, the bomb, the shield,
 * the pause menu and the danger warning. Tests reach each situation quickly by writing game fields
 * directly, then step the update loop. They watch the Vectors that gain new objects: sprites for
 * Bullet shots, enemies for spawned Enemy objects, and bullets for dropped items and the bomb's
 * spinners. addedOver reports what a run of updates adds to one of these lists.
 */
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
        // Elements are tracked by identity, so each object is reported once however long it stays
        // in the list. Objects present before the first step are never reported.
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
            // Every element is cast to Bullet, so this serves only lists of shots such as sprites.
            n += ((Bullet) o).kind == kind ? 1 : 0;
        }
        return n;
    }

    @Test
    public void keysMoveThePlayerOnScreenOnly() throws Exception {
        Phone phone = Phone.inStage(0);
        Player2 player = phone.game().player;
        int[] start = player.getScreenPos();
        phone.canvas.keyPressed(LEFT);
        // Five updates holding LEFT move the player 20 pixels, 4 per update, and switch it to
        // animation sequence 2. Forty more updates reach the left edge and stop at x 0.
        phone.steps(5);
        assertEquals(start[0] - 20, player.getScreenPos()[0]);
        assertEquals(start[1], player.getScreenPos()[1]);
        assertEquals(2, player.model.sequence);
        phone.steps(40);
        assertEquals(0, player.getScreenPos()[0]);
        phone.canvas.keyReleased(LEFT);
        phone.canvas.keyPressed(UP);
        // UP stops at the top edge. DOWN stops where the sprite's bottom meets the screen's
        // bottom, at screenHeight minus the frame height.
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
        // These are the shots and snowballs fired over 32 updates at levels 0 to 3. Level 1
        // doubles the 8 shots of level 0, level 2 adds one snowball, and level 3 doubles the shots
        // again.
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
        // killCounts[0] is already 3, one for each enemy of the first wave.
        assertEquals(3, game.killCounts[0]);
        // Each enemy fires every 15 updates; the bullet of the one still above the screen is
        // dropped at once. The others close in on the player.
        List<Object> fired = addedOver(phone, game.sprites, 15);
        // Kind 2 is an enemy's aimed shot. Two are fired, and the last one found is the one
        // followed.
        assertEquals(2, countShots(fired, 2));
        Bullet aimed = null;
        for (Object o : fired) {
            aimed = ((Bullet) o).kind == 2 ? (Bullet) o : aimed;
        }
        // This is the distance along both axes. After 5 more updates it must have shrunk by more
        // than 10 pixels, so the bullet is heading at the player.
        int far = Math.abs(aimed.getX() - game.player.getX()) + Math.abs(aimed.getY() - game.player.getY());
        phone.steps(5);
        assertTrue(Math.abs(aimed.getX() - game.player.getX()) + Math.abs(aimed.getY() - game.player.getY()) < far - 10);
        Enemy target = (Enemy) game.enemies.elementAt(0);
        assertEquals(1, target.type);
        // The player lines up under the first enemy, and its shots hurt, then kill it.
        game.player.position[0] = target.position[0];
        // Positions hold pixels shifted left by 16, so this sets the player 150 pixels straight
        // below the enemy.
        game.player.position[1] = target.position[1] + (150 << 16);
        phone.stepUntil(() -> target.hurt, 30);
        // Once hurt, the enemy shows animation sequence 1.
        assertEquals(1, target.model.sequence);
        phone.stepUntil(() -> game.killCounts[1] == 1, 30);
        // After this single kill, the score equals the reward for type 1.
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
            // Setting spawnPattern and enemyType just before the 45th update makes that update's
            // wave use them. The next 44 updates must add no enemies.
            List<Object> wave = addedOver(phone, game.enemies, 1);
            assertTrue(addedOver(phone, game.enemies, 44).isEmpty());
            Set<Integer> behaviours = new HashSet<>();
            for (Object o : wave) {
                behaviours.add((int) ((Enemy) o).behavior);
            }
            // Pattern 5 is the only one whose wave mixes two behaviours, 4 and 3.
            assertEquals(pattern + "", flights[pattern - 1].length, behaviours.size());
            for (int behaviour : flights[pattern - 1]) {
                assertTrue(pattern + "", behaviours.contains(behaviour));
            }
        }
    }

    @Test
    public void every15thEnemyDropsAnItemThatArmsOrHeals() throws Exception {
        Phone phone = Phone.inStage(0);
        FlyingGame game = phone.game();
        Player2 player = game.player;
        player.lives = 99;
        // With 14 already counted, the next wave's first enemy is the 15th and carries a drop,
        // while the rest of that wave have dropType 0.
        game.killCounts[0] = 14;
        List<Object> wave = addedOver(phone, game.enemies, 45);
        Enemy carrier = (Enemy) wave.get(0);
        assertTrue(carrier.dropType > 0);
        for (int i = 1; i < wave.size(); i++) {
            assertEquals(0, ((Enemy) wave.get(i)).dropType);
        }
        // 1000 damage kills the carrier. Within 5 updates its item appears in bullets as a Bouncer
        // whose kind equals the carrier's dropType.
        carrier.takeDamage(1000);
        List<Object> items = addedOver(phone, game.bullets, 5);
        assertEquals(1, items.size());
        assertEquals(carrier.dropType, ((Bouncer) items.get(0)).kind);

        // Kind 1 arms up to level 3, kind 2 heals 100 up to 800.
        int[][] pickups = {{1, 2, 800, 3, 800}, {1, 3, 800, 3, 800}, {2, 0, 650, 0, 750}, {2, 0, 750, 0, 800}};
        // Clearing enemies and shots leaves only the item to act on the player in each update.
        game.enemies.removeAllElements();
        game.sprites.removeAllElements();
        // Each row gives the kind, then weapon level and health before the pickup, then weapon
        // level and health after it. For example, 650 + 100 = 750, while 750 + 100 is capped at
        // 800.
        for (int[] pickup : pickups) {
            player.weaponLevel = (byte) pickup[1];
            player.health = pickup[2];
            // The item is spawned on the player, so the next update collects it and removes it
            // from bullets.
            Bouncer item = Bouncer.spawn(pickup[0], player.position[0], player.position[1]);
            phone.step();
            assertFalse(game.bullets.contains(item));
            assertEquals(pickup[3], player.weaponLevel);
            assertEquals(pickup[4], player.health);
        }
    }

    @Test
    public void hitsDrainHealthUntilTheLastLifeEndsInTheRanking() throws Exception {
        Phone phone = Phone.inStage(0);
        FlyingGame game = phone.game();
        Player2 player = game.player;
        game.enemies.removeAllElements();
        game.spawnTimer = 1;
        // A kind 4 bullet worth 400 is placed 12 pixels into the player and hits on the next
        // update: health falls from 800 to 400 and the player enters state 2.
        Bullet.spawnWithVelocity(4, player.position[0] + (12 << 16), player.position[1] + (12 << 16), 0, 0, 400);
        phone.step();
        assertEquals(400, player.health);
        assertEquals(2, player.state);
        // The health bar is clipped to half its width.
        int[] screen = phone.paint();
        // The bar starts at x = 8. With 400 of 800 left, its red fill covers 8 + 33 but not 8 +
        // 35.
        assertEquals(0xDC2828, Phone.pixel(screen, 8 + 33, 6));
        assertNotEquals(0xDC2828, Phone.pixel(screen, 8 + 35, 6));
        // In state 2 the player ignores damage, and 41 updates later it is back in state 0.
        player.takeDamage(400);
        assertEquals(400, player.health);
        phone.steps(41);
        assertEquals(0, player.state);

        // This hit empties the remaining 400, which costs a life. Lives drop to 1, health refills
        // to 800, and the player restarts below the screen, flying in through state 3 to state 1.
        player.takeDamage(400);
        phone.stepUntil(() -> player.state == 3, 10);
        assertEquals(1, player.lives);
        assertEquals(800, player.health);
        assertTrue(player.getScreenPos()[1] > FlyingGame.screenHeight);
        phone.stepUntil(() -> player.state == 1, 40);

        // With no lives left, losing the last health gives state 101 and lives -1. gameMode 100
        // then shows the game-over text in red.
        player.lives = 0;
        game.totalScore = 5500;
        player.takeDamage(800);
        phone.stepUntil(() -> player.state == 101, 10);
        // A hit on the game-over player changes nothing.
        player.takeDamage(100);
        assertEquals(101, player.state);
        assertEquals(-1, player.lives);
        phone.stepUntil(() -> game.gameMode == 100, 60);
        assertTrue(Phone.redPixels(phone.paint()) > 0);
        // Hiding the game-over screen opens no pause menu.
        phone.canvas.hideNotify();
        phone.canvas.showNotify();
        assertEquals(100, game.gameMode);
        phone.stepUntil(() -> game.gameMode == 0 && game.titleStep == 1, 60);
        // 5500 ranks below five default scores, so it takes row 5, shown at rankLines[7] because
        // the rows begin at index 2.
        assertEquals(5, game.highlightRow);
        assertEquals("06    05500", game.rankLines[7]);
        RecordStore store = RecordStore.openRecordStore("flyingrank", false);
        assertEquals(1, store.getNumRecords());
        // Row 5 is bytes 20 to 23 of the record, so its low two bytes, 22 and 23, hold 0x157C,
        // which is 5500.
        assertEquals(0x157C, (store.getRecord(1)[22] & 0xFF) << 8 | store.getRecord(1)[23] & 0xFF);
        store.closeRecordStore();
    }

    @Test
    public void bombClearsEnemiesAndTheirBulletsForHalfTheCharge() throws Exception {
        Phone phone = Phone.inStage(0);
        FlyingGame game = phone.game();
        phone.steps(20);
        assertFalse(game.enemies.isEmpty());
        // Holding key 1 for one update fires the bomb: 8 spinners appear, charge stands at 50,
        // every enemy enters state 100, and only the player's kind 0 shots remain in sprites.
        phone.canvas.keyPressed(Canvas.KEY_NUM1);
        List<Object> spinners = addedOver(phone, game.bullets, 1);
        phone.canvas.keyReleased(Canvas.KEY_NUM1);
        assertEquals(8, spinners.size());
        assertEquals(50, game.player.charge);
        for (Object o : game.enemies) {
            assertEquals(100, ((Enemy) o).state);
        }
        for (Object o : game.sprites) {
            assertEquals(0, ((Bullet) o).kind);
        }
        // Exactly 50 is not enough for another.
        phone.press(Canvas.KEY_NUM1);
        assertEquals(50, game.player.charge);
    }

    @Test
    public void shieldAbsorbs500DamageAndChargeComesBack() throws Exception {
        Phone phone = Phone.inStage(0);
        Player2 player = phone.game().player;
        // At charge 9, key 3 does nothing. At 10 it raises the shield for a cost of 50, leaving
        // -40.
        player.charge = 9;
        phone.press(Canvas.KEY_NUM3);
        assertFalse(player.invincible);
        player.charge = 10;
        phone.press(Canvas.KEY_NUM3);
        assertTrue(player.invincible);
        assertSame(player.shieldSprite, player.model);
        assertEquals(-40, player.charge);
        // 300 + 150 = 450 damage leaves the shield up and health untouched. The next 100 brings
        // the total to 550, which drops the shield and restores the normal sprite.
        player.takeDamage(300);
        player.takeDamage(150);
        phone.step();
        assertSame(player.shieldSprite, player.model);
        assertEquals(800, player.health);
        player.takeDamage(100);
        phone.step();
        assertFalse(player.invincible);
        assertSame(player.normalSprite, player.model);
        // Charge then climbs back slowly, from -40 to -38 over 18 updates.
        phone.steps(18);
        assertEquals(-38, player.charge);
    }

    @Test
    public void pauseMenuResumesHelpsAndEndsTheGame() throws Exception {
        Phone phone = Phone.inStage(0);
        FlyingGame game = phone.game();
        // The left soft key pauses the game (gameMode 50), and FIRE on the first pause entry
        // resumes play.
        phone.press(SOFT_LEFT);
        assertEquals(50, game.gameMode);
        phone.stepUntil(() -> game.menuState == 3, 20);
        phone.paint();
        phone.press(FIRE);
        phone.stepUntil(() -> game.gameMode == 2, 20);

        // hideNotify pauses the game by itself. The second pause entry opens help, the right soft
        // key returns from help to the pause menu, and a second right soft key resumes play.
        phone.canvas.hideNotify();
        assertEquals(50, game.gameMode);
        phone.canvas.showNotify();
        phone.stepUntil(() -> game.menuState == 3, 20);
        phone.pressInMenu(DOWN);
        phone.press(FIRE);
        assertTrue(game.showHelp);
        phone.press(SOFT_RIGHT);
        assertFalse(game.showHelp);
        assertEquals(50, game.gameMode);
        phone.press(SOFT_RIGHT);
        phone.stepUntil(() -> game.gameMode == 2, 20);

        // UP wraps round to the last pause entry, which ends the game. The map is freed and the
        // 20000 score is not ranked, since first place still reads the default 10000.
        game.totalScore = 20000;
        phone.pressInMenu(SOFT_LEFT);
        phone.pressInMenu(UP);
        phone.press(FIRE);
        phone.stepUntil(() -> game.gameMode == 0 && game.titleStep == 1, 20);
        assertNull(game.map);
        assertEquals("01    10000", game.rankLines[2]);
    }

    @Test
    public void dangerWarningOpensAbove80AndClosesAt40() throws Exception {
        Phone phone = Phone.inStage(0);
        FlyingGame game = phone.game();
        game.player.lives = 99;
        // The warning opens once scrollOffset[1] falls below 80, here at 79.
        game.map.moveTo(new int[]{FlyingGame.screenWidth / 2, FlyingGame.screenHeight / 2 + 100});
        phone.stepUntil(() -> game.bossWarning, 30);
        assertEquals(79, game.map.scrollOffset[1]);
        phone.steps(10);
        phone.paint();
        // While the warning shows, the left soft key does not pause. The warning closes once the
        // offset is 40 or less.
        phone.press(SOFT_LEFT);
        assertEquals(2, game.gameMode);
        phone.stepUntil(() -> !game.bossWarning, 60);
        assertTrue(game.map.scrollOffset[1] <= 40);
    }
}
