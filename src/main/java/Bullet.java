/*
 * Projectiles for both sides. The static spawn methods build a bullet, set its damage and add it
 * to world.sprites. Each frame, update moves the bullet, removes it once it leaves the screen and
 * resolves hits. Player shots and snowballs hit world.enemies, and snowballs also clear enemy
 * bullets, while every other kind hits world.player. Aimed bullets steer by an angle from
 * angleTowards and slow down in decelerate, and splitters burst into eight enemy shots.
 */
import javax.microedition.lcdui.Graphics;

public final class Bullet extends GameObject {
    public byte kind;   // 0 = player shot, 1 = snowball, 2 = aimed enemy bullet, 3 = splitter, 4 = enemy shot
    /**
     * The bullet's own per-frame step in 16.16 fixed point, as the >> 16 conversions show (65536
     * is one pixel). The inherited velocity array is not used for bullets.
     */
    public int[] velocity2;
    public int angle;  // 发射角度（用于减速子弹）
    public int speedPercent = 100;  // 速度百分比（100 = 正常，用于减速子弹）
    
    private Bullet(int kindCode, int posX, int posY, int vx, int vy) {
        kind = (byte) kindCode;
        position[0] = posX;
        position[1] = posY;
        
        // Get sprite model
        if (kindCode <= 1) {
            // Kinds 0 and 1 index world.bulletAnims directly, and all higher kinds share
            // world.bulletAnim.
            model = world.bulletAnims[kindCode].copy();
        } else {
            model = world.bulletAnim.copy();
        }

        // 玩家子弹方向从图片中自动选择
        if (kind == 0) {
            // The sequence follows the sign of vx: straight up plays 1, rightward plays 2 and
            // leftward plays 0, so Player2's angled side shots get their own frames.
            if (vx == 0) {model.play(1, false);}
            if (vx > 0) {model.play(2, false);}
            if (vx < 0) {model.play(0, false);}
        }
        
        // Velocity
        velocity2 = new int[2];
        velocity2[0] = vx;
        velocity2[1] = vy;
        
        // Collision bounds
        if (kindCode == 1) {  // Snowball
            // The snowball uses fixed horizontal bounds of 10 and 15 with the full frame height,
            // and every other kind uses the whole frame.
            bounds[0][0] = 10;
            bounds[0][1] = 0;
            bounds[1][0] = 15;
            bounds[1][1] = model.sheet.frameHeight;
        } else {
            bounds[0][0] = 0;
            bounds[0][1] = 0;
            bounds[1][0] = model.sheet.frameWidth;
            bounds[1][1] = model.sheet.frameHeight;
        }
    }
    
    public static Bullet spawn(int kindCode, int posX, int posY) {
        // -1048576 is 16 pixels per frame straight up, and damage defaults to 80.
        Bullet bullet = new Bullet(kindCode, posX, posY, 0, -1048576);
        bullet.damage = 80;  // Default bullet damage
        world.addSprite(bullet);
        return bullet;
    }
    
    public static Bullet spawnWithVelocity(int kindCode, int posX, int posY,
                                           int vx, int vy, int damage) {
        Bullet bullet = new Bullet(kindCode, posX, posY, vx, vy);
        bullet.damage = (short) damage;
        world.addSprite(bullet);
        return bullet;
    }
    
    public static Bullet spawnAimed(int kindCode, int posX, int posY, int damage) {
        // The bullet starts with zero velocity and moves only through decelerate, which rebuilds
        // velocity2 from angle every frame and runs only for kind 2.
        Bullet bullet = new Bullet(kindCode, posX, posY, 0, 0);
        bullet.damage = (short) damage;

        GameObject target = world.player;
        // The subtraction binds before the shift, so whole-pixel offsets to the player are passed.
        bullet.angle = angleTowards(target.position[0] - posX >> 16, target.position[1] - posY >> 16);

        world.addSprite(bullet);
        return bullet;
    }
    
    public final void update() {
        // Move
        if (kind == 2) {
            decelerate();
        } else {
            position[0] += velocity2[0];
            position[1] += velocity2[1];
            // stateTimer doubles as the bullet's age, and the snowball is removed once it passes five.
            if (stateTimer++ > 5) {
                if (kind == 1) {
                    markDead();   // 雪球飞一小段时间就消失
                }
            }
        }
        
        // Check if out of bounds
        int[] screenPos = getScreenPos();
        // The bullet is removed once its screen position falls outside 0..screenWidth or
        // 0..screenHeight.
        if (screenPos[0] < 0 || screenPos[0] > FlyingGame.screenWidth || 
            screenPos[1] < 0 || screenPos[1] > FlyingGame.screenHeight) {
            markDead();
        }
        
        // Check collisions with enemies for player bullets
        if (kind == 0 || kind == 1) {  // Player bullets
            // The loop does not stop at the first hit, so a shot overlapping several enemies
            // damages each of them in this frame.
            for (int i = 0; i < world.enemies.size(); i++) {
                GameObject enemy = (GameObject) world.enemies.elementAt(i);
                if (collidesWith(enemy)) {
                    enemy.takeDamage(damage);
                    markDead();
                }
            }
            
            // Snowball can destroy enemy bullets
            if (kind == 1) {
                // Every element of world.sprites is cast to Bullet, so that list must hold only
                // bullets. The snowball also meets itself here, but its kind is 1, so it is left
                // alone.
                for (int i = 0; i < world.sprites.size(); i++) {
                    Bullet otherBullet = (Bullet) world.sprites.elementAt(i);
                    if (collidesWith(otherBullet)) {
                        if (otherBullet.kind >= 2) {  // Enemy bullet
                            otherBullet.markDead();
                        }
                    }
                }
            }
            // Player-side bullets return here, so they never reach the player check below.
            return;
        } else if (kind == 3 && stateTimer++ > 20) {  // Splitter
            stateTimer = 0;
            // Split into 8 bullets
            for (int i = 0; i < 8; i++) {
                int[] vel = new int[2];
                // Eight shots go out at 45-degree steps from 0 to 315. 131072 is 2 pixels per
                // frame at the lookup's peak, which the >> 10 treats as 1024.
                vel[0] = (FlyingGame.cosLookup(i * 45) * 131072) >> 10;
                vel[1] = (FlyingGame.sinLookup(i * 45) * 131072) >> 10;
                spawnWithVelocity(4, position[0], position[1], vel[0], vel[1], damage);
            }
            markDead();
        }
        
        // Check collision with player
        if (collidesWith(world.player)) {
            world.player.takeDamage(damage);
            markDead();
        }
    }
    
    private void decelerate() {
        // The percentage drops by 6 each frame while above 50: 100, 94, …, 52, then 46, where it
        // stays. The floor is therefore 46, not 50.
        speedPercent -= (speedPercent > 50) ? 6 : 0;

        // 262144 is a base speed of 4 pixels per frame, and at 46 percent this scales to about 1.8
        // pixels per frame.
        velocity2[0] = (FlyingGame.cosLookup(angle) * 262144) >> 10;
        velocity2[1] = (FlyingGame.sinLookup(angle) * 262144) >> 10;
        velocity2[0] = velocity2[0] * speedPercent / 100;
        velocity2[1] = velocity2[1] * speedPercent / 100;
        position[0] += velocity2[0];
        // Only this kind subtracts world.scrollOffset, the same per-frame shift that
        // Player2.handleInput applies to itself.
        position[1] += velocity2[1] - world.scrollOffset;
    }
    
    public final void render(Graphics g) {
        int[] screenPos = getScreenPos();
        model.paint(g, screenPos[0], screenPos[1]);
    }
    
    /**
     * Finds the whole-degree angle whose sinLookup best matches the target's y divided by its
     * distance, scaled by 1024. The signs of x and y pick which 90-degree range is searched. For a
     * target 3 right and 4 down, isqrt(25) is 5 and targetNorm is 4096 / 5 = 819, so degrees 0 to
     * 89 are searched for the value nearest 819.
     */
    private static int angleTowards(int targetX, int targetY) {
        int precision = 10;
        int targetNorm = (targetY << precision) / FlyingGame.isqrt(targetX * targetX + targetY * targetY);

        // bestErr starts at a full unit of 1024, and an exact match returns at once. On an axis,
        // such as x = 0 with y > 0, the first branch that fits is used.
        int bestAngle = 0, bestErr = 1 << precision;

        if(targetX >= 0 && targetY >= 0){
            for (int i = 0; i < 90; i++) {
                int errVal = Math.abs(FlyingGame.sinLookup(i) - targetNorm);
                if (errVal < bestErr) {
                    bestErr = errVal;
                    bestAngle = i;
                    if(bestErr == 0) return bestAngle;
                }
            }
        }else if(targetX >= 0 && targetY <= 0){
            for (int i = 270; i < 360; i++) {
                int errVal = Math.abs(FlyingGame.sinLookup(i) - targetNorm);
                if (errVal < bestErr) {
                    bestErr = errVal;
                    bestAngle = i;
                    if(bestErr == 0) return bestAngle;
                }
            }
        }else if(targetX <= 0 && targetY <= 0){
            for (int i = 180; i < 270; i++) {
                int errVal = Math.abs(FlyingGame.sinLookup(i) - targetNorm);
                if (errVal < bestErr) {
                    bestErr = errVal;
                    bestAngle = i;
                    if(bestErr == 0) return bestAngle;
                }
            }
        }else if(targetX <= 0 && targetY >= 0){
            for (int i = 90; i < 180; i++) {
                int errVal = Math.abs(FlyingGame.sinLookup(i) - targetNorm);
                if (errVal < bestErr) {
                    bestErr = errVal;
                    bestAngle = i;
                    if(bestErr == 0) return bestAngle;
                }
            }
        }

        return bestAngle;
    }
    
}
