/*
 * Plays each stage to its end by moving the camera to the top of the map with toMapTop, then
 * checks what closes the stage. On stage 0 the waves stop and the results screen follows. On stage
 * 1 a type 9 boss must be beaten. On stage 2 a type 10 boss is followed by a type 11 one, after
 * which play returns to stage 0. The results screen (gameMode 3) steps endStep up to 3, freeing
 * the map and stopping music, and FIRE then loads the next stage with the score carried over. A
 * last test checks that a new game after a lost or quit one still gets waves.
 */
import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StageEndTest {
    /** Moves the camera to one update below the map top, where the boss or the last waves come. */
    private static void toMapTop(FlyingGame game) {
        game.player.lives = 99;
        game.map.moveTo(new int[]{FlyingGame.screenWidth / 2, FlyingGame.screenHeight / 2 + 1});
    }

    private static int kinds(FlyingGame game, int kind) {
        int n = 0;
        for (Object o : game.sprites) {
            n += ((Bullet) o).kind == kind ? 1 : 0;
        }
        return n;
    }

    @Test
    public void firstStageEndsAtTheTopWithResultsAndFireLoadsTheNext() throws Exception {
        Phone phone = Phone.inStage(0);
        FlyingGame game = phone.game();
        toMapTop(game);
        // Reaching the top and clearing the last waves can take up to 3000 updates. By then the
        // results screen has emptied the enemy list and set playPhase 4.
        phone.stepUntil(() -> game.gameMode == 3, 3000);
        assertTrue(game.enemies.isEmpty());
        assertEquals(4, game.playPhase);
        phone.stepUntil(() -> game.endStep == 3, 200);
        // By endStep 3 the stage map is freed and no track is playing (currentTrack -1).
        assertNull(game.map);
        assertEquals(-1, phone.canvas.currentTrack);
        phone.paint();
        int score = game.totalScore;
        // FIRE loads stage 1, and the total score carries over unchanged.
        phone.press(Canvas.KEY_NUM5);
        phone.stepUntil(() -> game.gameMode == 2 && game.playPhase == 3, 400);
        assertEquals(1, game.stage);
        assertEquals(score, game.totalScore);
    }

    @Test
    public void blackDragonFightsAtTheTopAndItsDefeatEndsTheStage() throws Exception {
        Phone phone = Phone.inStage(1);
        FlyingGame game = phone.game();
        toMapTop(game);
        // At the top of stage 1, one update activates a type 9 boss with 10000 health.
        phone.step();
        assertTrue(game.bossActive);
        Boss boss = (Boss) game.boss;
        assertEquals(9, boss.type);
        assertEquals(10000, boss.health);
        Set<Integer> states = new HashSet<>();
        boolean splitters = false, aimed = false;
        // Over 600 updates the boss must pass through states 0 and 2 to 7. It must also add kind 3
        // shots while its face shows sequence 0 and kind 2 shots while it shows sequence 1.
        for (int i = 0; i < 600; i++) {
            int before2 = kinds(game, 2), before3 = kinds(game, 3);
            phone.step();
            states.add(boss.state);
            splitters |= kinds(game, 3) > before3 && boss.faceAnim.sequence == 0;
            aimed |= kinds(game, 2) > before2 && boss.faceAnim.sequence == 1;
        }
        assertEquals(new HashSet<>(java.util.Arrays.asList(0, 2, 3, 4, 5, 6, 7)), states);
        assertTrue(splitters && aimed);
        phone.paint();

        // Contact hurts the player, and the bomb takes 500.
        Player2 player = game.player;
        player.state = 0;
        player.health = 800;
        // Bounds are in pixels and positions are shifted left by 16, so this puts the player 10
        // pixels up and left of the corner of the boss's first bounds.
        player.position[0] = boss.position[0] + (boss.bounds[0][0] << 16) - (10 << 16);
        player.position[1] = boss.position[1] + (boss.bounds[0][1] << 16) - (10 << 16);
        // With the boss in state 1 and no shots on screen, the bomb press update changes health
        // through two things only: contact costs the player 800 - 450 = 350, and the bomb costs
        // the boss 500.
        boss.state = 1;
        boss.stateTimer = 0;
        game.sprites.removeAllElements();
        player.frameCount = 0;
        int health = boss.health;
        phone.press(Canvas.KEY_NUM1);
        assertEquals(450, player.health);
        assertEquals(health - 500, boss.health);

        int score = game.totalScore;
        // Killing the boss adds the type 9 reward and opens the results screen.
        boss.takeDamage(boss.health);
        phone.stepUntil(() -> game.gameMode == 3, 80);
        assertEquals(score + Enemy.rewards[9], game.totalScore);
        phone.stepUntil(() -> game.endStep == 3, 200);
        phone.paint();
    }

    @Test
    public void goldenDragonGivesWayToTheFinalBoss() throws Exception {
        Phone phone = Phone.inStage(2);
        FlyingGame game = phone.game();
        toMapTop(game);
        phone.step();
        Boss dragon = (Boss) game.boss;
        assertEquals(10, dragon.type);
        int score = game.totalScore;
        dragon.takeDamage(dragon.health);
        // The type 10 boss's death adds its reward and leaves game.boss holding a type 11 enemy
        // with behavior 11, while the dead boss is no longer in enemies.
        phone.stepUntil(() -> game.boss != dragon, 80);
        assertFalse(game.enemies.contains(dragon));
        Enemy last = (Enemy) game.boss;
        assertEquals(11, last.type);
        assertEquals(11, last.behavior);
        assertEquals(score + Enemy.rewards[10], game.totalScore);

        // The last boss settles at y 5 in state 1 with sequence 1 and fires kind 4 shots. In state
        // 2 it then moves right 2 pixels per update.
        phone.stepUntil(() -> last.state == 1, 100);
        assertEquals(5, last.getY());
        assertEquals(1, last.model.sequence);
        phone.stepUntil(() -> kinds(game, 4) > 0, 20);
        phone.stepUntil(() -> last.state == 2, 200);
        int x = last.getX();
        phone.steps(10);
        assertEquals(x + 20, last.getX());
        phone.paint();

        // Killing it adds the type 11 reward and ends the stage.
        last.takeDamage(last.health);
        phone.stepUntil(() -> game.gameMode == 3, 10);
        assertEquals(score + Enemy.rewards[10] + Enemy.rewards[11], game.totalScore);
        phone.stepUntil(() -> game.endStep == 3, 200);
        phone.paint();
        // After the last stage, play comes back to the first.
        phone.press(Canvas.KEY_NUM5);
        phone.stepUntil(() -> game.gameMode == 2 && game.playPhase == 3, 400);
        assertEquals(0, game.stage);
    }

    @Test
    public void aGameLostOrQuitPastTheTopStartsTheNextWithItsWaves() throws Exception {
        Phone phone = Phone.inStage(0);
        FlyingGame game = phone.game();
        for (int quit = 0; quit <= 1; quit++) {
            toMapTop(game);
            // The loop runs twice at the top once spawnBudget has grown past 20: first the last
            // life is lost, then the game is quit from the pause menu. Each time, a new game must
            // still be spawning enemies 50 updates into play.
            phone.stepUntil(() -> game.spawnBudget > 20, 1000);
            if (quit == 0) {
                game.player.lives = 0;
                phone.stepUntil(() -> game.player.state < 2 || game.player.state == 101, 100);
                game.player.takeDamage(10000);
            } else {
                // keyLeft, the canvas's own key code, opens the pause menu, and UP then wraps
                // round to the entry that ends the game.
                phone.pressInMenu(phone.canvas.keyLeft);
                phone.pressInMenu(Canvas.KEY_NUM2);
                phone.press(Canvas.KEY_NUM5);
            }
            phone.stepUntil(() -> game.gameMode == 0 && game.titleStep == 1, 200);
            phone.openMenu();
            phone.press(Canvas.KEY_NUM5);
            phone.stepUntil(() -> game.gameMode == 2 && game.playPhase == 3, 400);
            phone.steps(50);
            assertEquals(2, game.gameMode);
            assertFalse(game.enemies.isEmpty());
        }
    }
}
