/*
 * Moves a spinning projectile kept in the world's bullets list, with positions and velocities in
 * 16.16 fixed point. Types 0 to 4 fly straight for a short time. Types 5, 6 and 7 turn one of
 * eight directions at a time until they reach a random target. Every type then accelerates until
 * it leaves the screen or touches an enemy, which turns it into a ring burst drawn by paintRing.
 * The direction index also selects the animation sequence and the trail dot offsets.
 */
import javax.microedition.lcdui.Graphics;

public final class Spinner extends GameObject {

    public byte type;
    public short dir;
    public int speed;
    public int age;
    public byte targetDir = 0;
    public int timer = 0;
    public static int[][] ringOffsets = new int[][]{{10, 10}, {28, 14}, {20, 30}};
    public static int[] ringShifts = new int[]{0, -10, -20};
    public static int[][] dirVelocities;
    public static byte[][] offsetsNear;
    public static byte[][] offsetsFar;

    public Spinner(int t, int x, int y) {
        this.model = GameObject.world.bulletAnims[2].copy();
        this.type = (byte) t;
        this.position[0] = x;
        this.position[1] = y;
        // Indexing dirVelocities[t] requires t in 0..7. Types 0 to 4 then replace it with 57344,
        // 0.875 px per axis. Type 5 aims for direction 1 or 2, and types 6 and 7 aim for 2 or 3.
        this.velocity[0] = dirVelocities[t][0];
        this.velocity[1] = dirVelocities[t][1];
        this.model.play(this.type, false);
        this.dir = this.type;
        if (t >= 0 && t <= 4) {
            switch (t) {
                case 0:
                    this.velocity[0] = 57344;
                    this.velocity[1] = 0;
                    break;
                case 1:
                    this.velocity[0] = 57344;
                    this.velocity[1] = -57344;
                    break;
                case 2:
                    this.velocity[0] = 0;
                    this.velocity[1] = -57344;
                    break;
                case 3:
                    this.velocity[0] = -57344;
                    this.velocity[1] = -57344;
                    break;
                case 4:
                    this.velocity[0] = -57344;
                    this.velocity[1] = 0;
                    break;
            }
        }
        if (t == 5) {
            this.targetDir = (byte) (Math.abs(GameObject.world.random.nextInt()) % 2 + 1);
        }
        if (t == 6 || t == 7) {
            this.targetDir = (byte) (Math.abs(GameObject.world.random.nextInt()) % 2 + 2);
        }
        GameObject.world.bullets.addElement(this);
    }

    private void advance() {
        this.position[0] += this.velocity[0];
        this.position[1] += this.velocity[1];
    }

    /**
     * The inherited state holds the phase (0 launch, 1 accelerate, 2 burst), and stateTimer
     * counts ticks within phase 0.
     */
    public final void update() {
        ++this.age;
        switch (this.state) {
            case 0: {
                this.advance();
                if (this.type >= 0 && this.type <= 4) {
                    // Types 0 to 4 stay in phase 0 while the counter reads 0 to 10, so they enter
                    // phase 1 on the 12th update.
                    if (this.stateTimer++ <= 10) break;
                    this.state = 1;
                    break;
                }
                // Types 5 to 7 turn once every fourth update: counter values 0, 1 and 2 wait, and
                // 3 resets it. Type 6 turns 6, 7, 0, 1, 2 and type 5 turns 5, 4, 3, 2, each
                // stopping when it reaches its target.
                if (this.stateTimer++ <= 2) break;
                this.stateTimer = 0;
                if (this.type == 6 || this.type == 7) {
                    this.dir = (short) (this.dir + 1);
                    this.dir = (short) (this.dir % 8);
                    this.model.play(this.dir, false);
                    if (this.dir == this.targetDir) {
                        this.speed = 0;
                        this.state = 1;
                    }
                    this.velocity[0] = dirVelocities[this.dir][0];
                    this.velocity[1] = dirVelocities[this.dir][1];
                }
                if (this.type != 5) break;
                this.dir = (short) (this.dir - 1);
                this.dir = (short) ((this.dir + 8) % 8);
                this.model.play(this.dir, false);
                if (this.dir == this.targetDir) {
                    this.speed = 0;
                    this.state = 1;
                }
                this.velocity[0] = dirVelocities[this.dir][0];
                this.velocity[1] = dirVelocities[this.dir][1];
                break;
            }
            case 1: {
                // speed grows by 20480 each update and is added to the size of each nonzero
                // component, so the gain itself rises: a vy of -57344 becomes -77824, then
                // -118784. Zero components stay zero, which keeps the direction.
                this.speed += 20480;
                this.velocity[0] += this.velocity[0] > 0 ? this.speed : (this.velocity[0] == 0 ? 0 : -this.speed);
                this.velocity[1] += this.velocity[1] > 0 ? this.speed : (this.velocity[1] == 0 ? 0 : -this.speed);
                this.advance();
                if (this.isOffScreen()) {
                    this.markDead();
                }
                // Touching any enemy switches the spinner to the burst phase; this loop only
                // changes state.
                for (int i = 0; i < GameObject.world.enemies.size(); ++i) {
                    if (!this.collidesWith((GameObject) GameObject.world.enemies.elementAt(i))) continue;
                    this.state = 2;
                    break;
                }
                break;
            }
            case 2: {
                // The burst lasts 13 updates, until timer reaches 65.
                this.timer += 5;
                if (this.timer <= 60) break;
                this.timer = 0;
                this.markDead();
                break;
            }
        }
    }

    public final void render(Graphics gx) {
        if (this.state == 2) {
            Spinner.paintRing(gx, ringOffsets, ringShifts, this.getScreenPos(), this.timer);
        } else {
            int[] screenPos = this.getScreenPos();
            this.paintSpikes(gx);
            this.model.paint(gx, screenPos[0], screenPos[1]);
        }
    }

    private void paintSpikes(Graphics gx) {
        int[] screenPos = this.getScreenPos();
        // Trail dots sit behind the direction of travel (direction 0 moves +x and its near dot is
        // at -16, 4). Their radius alternates with age parity, and phase 1 adds a smaller, farther
        // dot.
        if (this.state == 0) {
            FlyingGame.fillCircle(gx, screenPos[0] + offsetsNear[this.dir][0], screenPos[1] + offsetsNear[this.dir][1], 5 - this.age % 2);
        } else if (this.state == 1) {
            FlyingGame.fillCircle(gx, screenPos[0] + offsetsNear[this.dir][0], screenPos[1] + offsetsNear[this.dir][1], 5 - this.age % 2);
            FlyingGame.fillCircle(gx, screenPos[0] + offsetsFar[this.dir][0], screenPos[1] + offsetsFar[this.dir][1], 2 - this.age % 2);
        }
    }

    public static void paintRing(Graphics gx, int[][] anchors, int[] phaseOffsets, int[] origin, int t) {
        // The clip is reset to the whole screen so a clip left on gx by an earlier draw cannot cut
        // the circles.
        gx.setClip(0, 0, FlyingGame.screenWidth, FlyingGame.screenHeight);
        for (int i = 0; i < 3; ++i) {
            // Each ring has an outer radius of t + 4 + its shift and an inner circle 4 px smaller,
            // and it is skipped once the radius passes 15. With shifts 0 and -10, ring 0 stops
            // drawing after t = 11 and ring 1 after t = 21.
            int r = t + 4 + phaseOffsets[i];
            if (r > 15) continue;
            FlyingGame.fillCircle(gx, origin[0] + anchors[i][0], origin[1] + anchors[i][1], r, 16724480);
            FlyingGame.fillCircle(gx, origin[0] + anchors[i][0], origin[1] + anchors[i][1], r - 4, 16762880);
        }
    }

    static {
        // Each direction is a 1 px step per axis: 0 is +x, 1 is +x -y, 2 is -y, 3 is -x -y, 4 is
        // -x, 5 is -x +y, 6 is +y and 7 is +x +y. Both offset tables follow the same order.
        Spinner.dirVelocities = new int[][]{{65536, 0}, {65536, -65536}, {0, -65536}, {-65536, -65536}, {-65536, 0}, {-65536, 65536}, {0, 65536}, {65536, 65536}};
        Spinner.offsetsNear = new byte[][]{{-16, 4}, {-8, 16}, {4, 16}, {16, 16}, {16, 4}, {16, -8}, {4, -16}, {-8, -8}};
        Spinner.offsetsFar = new byte[][]{{-24, 4}, {-16, 24}, {4, 24}, {24, 24}, {24, 4}, {24, -16}, {4, -24}, {-16, -16}};
    }
}
