/*
 * Runs a two-part boss in which faceAnim drives a timed attack cycle and bodyAnim is drawn over it
 * at the position of the face frame's last part. Each update steps the state machine through idle,
 * a left-right sweep, a blink, two runs of the attack sequence and back to idle. It then ticks
 * both animations, refits the hitbox to the current face frame, hurts the player on contact, and
 * fires on every tenth update. State 100 replaces all of this with a 65-tick defeat burst.
 */
import javax.microedition.lcdui.Graphics;

public final class Boss extends Enemy {
   
    public Animation bodyAnim;
    public Animation faceAnim;
    
    public int deathTick = 0;
    public int waitTime = 0;
    public int fireTimer;

    public Boss() {
    }

    /**
     * Type 9 takes body animation 9 and every other type takes animation 10; both share face
     * animation 12. model is the face, so the sheet size used for bounds comes from it, and these
     * bounds last only until alignHitbox rewrites them on the first update.
     */
    public Boss(int t) {
        this.position = new int[2];
        this.velocity = new int[2];
        this.bounds = new int[2][2];
        this.type = (byte) t;
        if (t == 9) {
            this.bodyAnim = world.enemyAnims[9].copy();
            this.bodyAnim.play(1, true);
            this.faceAnim = world.enemyAnims[12].copy();
        } else {
            this.bodyAnim = world.enemyAnims[10].copy();
            this.bodyAnim.play(1, true);
            this.faceAnim = world.enemyAnims[12].copy();
        }
        this.model = this.faceAnim;
        GameObject.world.enemies.addElement(this);
        this.bounds[0][0] = -4;
        this.bounds[0][1] = 3 * this.model.sheet.frameHeight;
        this.bounds[1][0] = this.model.sheet.frameWidth + 4;
        this.bounds[1][1] = 3 * this.model.sheet.frameHeight + 40;
        this.health = t == 9 ? 10000 : 15000;
        this.damage = (short) (t == 9 ? 350 : 450);
    }

    public final void update() {
        // state 100 is the defeat sequence. After 65 ticks the boss is removed: type 9 ends the
        // fight, and other types hand over to a new boss of type 11.
        if (this.state == 100) {
            this.deathTick++;
            if (this.deathTick > 65) {
                this.markDead();
                if (this.type == 9) {
                    GameObject.world.boss = null;
                    GameObject.world.totalScore += Enemy.rewards[9];
                } else {
                    // x = screenWidth / 2 - 8 px, and y = -240 << 14 equals -60 << 16, which is
                    // -60 px in the 16.16 fixed point used for positions.
                    GameObject.world.boss = Enemy.spawn(11, 11);
                    GameObject.world.boss.setPosition(((FlyingGame.screenWidth / 2) - 8) << 16, -240 << 14);
                    GameObject.world.totalScore += Enemy.rewards[10];
                }
            }
            return;
        }
        // stateTimer counts ticks within a state. States 3 and 4 also increment it in their checks, so
        // there it advances by 2 per update.
        ++this.stateTimer;
        switch (this.state) {
            case 0: {
                // After 61 updates of idling, the face switches to sequence 1, and the sweep setup
                // in state 2 runs on the next update.
                if (this.stateTimer > 60) {
                    this.stateTimer = 0;
                    this.faceAnim.play(1, true);
                    this.state = 2;
                }
                break;
            }
            case 1: {
                if (this.stateTimer > 60) {
                    this.stateTimer = 0;
                    this.faceAnim.play(0, true);
                    this.state = 0;
                }
                break;
            }
            case 2: {
                this.faceAnim.play(1, true);
                // 524288 is 8 << 16, a sweep of 8 px per update; waitTime adds 20 to a random
                // remainder below 80.
                this.velocity[0] = 524288;
                this.velocity[1] = 0;
                this.stateTimer = 0;
                this.waitTime = Math.abs(GameObject.world.random.nextInt()) % 80 + 20;
                this.state = 3;
                break;
            }
            case 3: {
                this.position[0] += this.velocity[0];
                this.position[1] += this.velocity[1];
                int[] screenPos = this.getScreenPos();
                // The sweep bounces between screen x 38 and screenWidth - 38, resetting position
                // onto the edge so the boss does not flip again on the next update.
                if (screenPos[0] > FlyingGame.screenWidth - 38) {
                    this.velocity[0] = -this.velocity[0];
                    this.position[0] = FlyingGame.screenWidth - 38 << 16;
                }
                if (screenPos[0] < 38) {
                    this.velocity[0] = -this.velocity[0];
                    this.position[0] = 38 << 16;
                }
                // Because the counter also rises in this check, it is tested at 1, 3, 5 and so on:
                // with waitTime 20 it first exceeds 20 at 21, on the 11th update, so the sweep
                // lasts about waitTime / 2 updates.
                if (this.stateTimer++ <= this.waitTime) break;
                this.waitTime = 0;
                // Sequence 2 is started but held on its first frame while the body blinks.
                this.faceAnim.play(2, false);
                this.faceAnim.paused = true;
                this.stateTimer = 0;
                this.state = 4;
                break;
            }
            case 4: {
                // The tested value runs 1, 3, 5, and so on, so the body is hidden on every third
                // update (at 3, 9, 15, ...) and the blink ends on the 26th update, when 51 exceeds
                // 50.
                this.bodyAnim.visible = this.stateTimer % 3 != 0;
                if (this.stateTimer++ <= 50) break;
                this.bodyAnim.visible = true;
                this.faceAnim.paused = false;
                this.stateTimer = 0;
                this.state = 5;
                break;
            }
            case 5: 
            case 6: {
                // State 5 waits for the released sequence 2 to finish and restarts it. State 6
                // waits for that second run and restarts it again, and state 7 switches the face
                // back to idle sequence 0 on the next update.
                if (!this.faceAnim.finished) break;
                this.faceAnim.play(2, false);
                ++this.state;
                break;
            }
            case 7: {
                this.stateTimer = 0;
                this.faceAnim.play(0, true);
                this.state = 0;
                break;
            }
        }
        this.bodyAnim.tick();
        this.faceAnim.tick();
        // The hitbox is refit after tick and before the contact test, so the test uses the frame
        // that is now showing.
        this.alignHitbox();
        if (this.collidesWith(GameObject.world.player)) {
            GameObject.world.player.takeDamage(this.damage);
        }
        this.fire();
    }

    public final void render(Graphics gx) {
        int[] center = this.getScreenPos();
        this.faceAnim.paint(gx, center[0], center[1]);
        int[] head = this.headPosition(center);
        this.bodyAnim.paint(gx, head[0], head[1]);
        // deathTick is the radius base for both ring sets; the second call's shifts of -30 to -50
        // make its rings start after the first set.
        if (this.state == 100) {
            Spinner.paintRing(gx, new int[][]{{10, 10}, {28, 14}, {20, 30}}, new int[]{0, -10, -20}, head, this.deathTick);
            Spinner.paintRing(gx, new int[][]{{10, 20}, {28, 24}, {20, 40}}, new int[]{-30, -40, -50}, head, this.deathTick);
        }
    }

    private void alignHitbox() {
        // n is the index of the frame's last part: a frame of 1 + 4k bytes gives length / 4 = k,
        // so n = k - 1, and bytes n*4+2 and n*4+3 are that part's x and y. The box spans from 2 px
        // left of and 8 px below the point headPosition computes, out to frameWidth + 14 px right
        // and 40 px below it.
        int n = this.faceAnim.frames[this.faceAnim.sequence][this.faceAnim.frameIndex].length / 4 - 1;
        this.bounds[0][0] = -2 + (this.faceAnim.frames[this.faceAnim.sequence][this.faceAnim.frameIndex][n * 4 + 2] - 11);
        this.bounds[0][1] = (this.faceAnim.frames[this.faceAnim.sequence][this.faceAnim.frameIndex][n * 4 + 3] + 4) + 8;
        this.bounds[1][0] = 14 + this.model.sheet.frameWidth + (this.faceAnim.frames[this.faceAnim.sequence][this.faceAnim.frameIndex][n * 4 + 2] - 11);
        this.bounds[1][1] = this.faceAnim.frames[this.faceAnim.sequence][this.faceAnim.frameIndex][n * 4 + 3] + 4 + 40;
    }

    private int[] headPosition(int[] center) {
        int[] pt = new int[2];
        pt[0] = center[0];
        pt[1] = center[1];
        int n = this.faceAnim.frames[this.faceAnim.sequence][this.faceAnim.frameIndex].length / 4 - 1;
        // The body is anchored at the last part's offset, moved 11 px left and 4 px down.
        pt[0] = pt[0] + (this.faceAnim.frames[this.faceAnim.sequence][this.faceAnim.frameIndex][n * 4 + 2] - 11);
        pt[1] = pt[1] + (this.faceAnim.frames[this.faceAnim.sequence][this.faceAnim.frameIndex][n * 4 + 3] + 4);
        return pt;
    }

    private void fire() {
        this.fireTimer++;
        if (this.fireTimer < 10) {
            return;
        }
        this.fireTimer = 0;
        // Bytes 10 and 11 are the x and y of the frame's third part. (value - 11) << 16 converts
        // the pixel offset to 16.16 before it is added to position.
        int ex = this.position[0] + (this.faceAnim.frames[this.faceAnim.sequence][this.faceAnim.frameIndex][10] - 11 << 16);
        int ey = this.position[1] + (this.faceAnim.frames[this.faceAnim.sequence][this.faceAnim.frameIndex][11] + 40 << 16);
        // Idle sequence 0 drops bullets straight down at 65536, 1 px per update; sequence 1 fires
        // aimed shots; sequence 2 fires nothing.
        if (this.faceAnim.sequence == 0) {
            Bullet.spawnWithVelocity(3, ex, ey, 0, 65536, this.damage);
        }
        if (this.faceAnim.sequence == 1) {
            Bullet.spawnAimed(2, ex, ey, this.damage);
        }
    }
}
