/*
 * Enemies, from regular foes to bosses. Static tables give each type its starting health, name,
 * kill reward and contact damage, and the behavior code selects one movement state machine. Each
 * frame, update advances the animation and hurt timer, moves the enemy and calls shoot. It then
 * either counts down the death effect, once takeDamage or the player's bomb has set state 100, or
 * deals contact damage to world.player. Types 9 and up skip shoot and fire only through fire,
 * which bossBehavior calls, and both share shootTimer.
 */
import javax.microedition.lcdui.Graphics;

public class Enemy extends GameObject  {
    public byte type;  // below 9: regular enemies, 9: Black Dragon, 10: Illusion Golden Dragon, 11: Qin Shi Huang
    public byte behavior;  // 1 = Straight, 2 = BounceDown, 3 = DashLeft, 4 = DashRight
                           // 5 = BounceDownWithReturn, 11 = BossBehavior
    public int deathTimer;
    public short deathDuration = 15;
    /**
     * Counts frames for both shoot and fire, but shoot returns before touching it for types 9 and
     * up.
     */
    public int shootTimer;
    /**
     * A positive value spawns a Bouncer of that kind where the enemy dies.
     */
    public byte dropType = 0;
    public boolean hurt = false;
    /**
     * takeDamage resets this to 0, and the hurt state ends on the 21st update afterwards.
     */
    public int hurtTimer;
    public static int[] healthTable;
    public static String[] enemyNames;
    public static short[] rewards;
    public static short[] attackPowers;
    static {
        // Starting health by type. Index 0 stays 0.
        healthTable = new int[9];
        healthTable[1] = 100; healthTable[2] = 100; healthTable[3] = 500; healthTable[4] = 200;
        healthTable[5] = 400; healthTable[6] = 400; healthTable[7] = 500; healthTable[8] = 500;

        enemyNames = new String[]{
                "", "\u4e91\u751f\u517d", "\u98de\u5934\u86ee", "\u673a\u5173\u9c7c\u5c06\u519b",
                "\u9b54\u4e91\u751f\u517d", "\u673a\u5173\u72ee\u5c06\u519b", "\u673a\u5173\u9634\u706b\u9b54",
                "\u673a\u5173\u9b54\u706b\u5996", "\u673a\u5173\u9ed1\u706b\u5996", "\u9ed1\u9f99\u738b", "\u5e7b\u5f71\u91d1\u9f99\u738b", "\u79e6\u59cb\u7687"
        };

        // rewards and attackPowers are indexed by type 1 to 11, and index 0 holds -1.
        rewards = new short[]{
                -1, 100, 200, 300, 350, 400, 500, 1000, 1500, 2000, 10000, 12000
        };

        attackPowers = new short[]{
                -1, 30, 50, 100, 100, 120, 120, 200, 250, 350, 450, 500
        };

    }
    
    public Enemy() {}
    
    public Enemy(int enemyType, int enemyBehavior) {
        type = (byte) enemyType;
        behavior = (byte) enemyBehavior;
        model = world.enemyAnims[enemyType].copy();
        damage = attackPowers[enemyType]; // Contact damage
        
        if (behavior < 10) {
            // healthTable has only 9 entries, so a behavior below 10 needs a type under 9.
            health = healthTable[enemyType];
            velocity[0] = 0;
            // 196608 is 3 pixels per frame in 16.16 fixed point.
            velocity[1] = 196608;   // Downward speed
            
            // Set collision bounds
            bounds[0][0] = 8;
            bounds[0][1] = 8;
            bounds[1][0] = model.sheet.frameWidth / 2 + 8;
            bounds[1][1] = model.sheet.frameHeight / 2 + 8;
        }
        
        // Boss
        if (behavior == 11) {
            velocity[0] = 0;
            // 65536 is 1 pixel per frame. Boss health is set directly to 50000 because healthTable
            // has no entries for boss types.
            velocity[1] = 65536;   // Downward speed

            health = 50000;
            bounds[0][0] = 10;
            bounds[0][1] = 10;
            bounds[1][0] = model.sheet.frameWidth / 2 + 10;
            bounds[1][1] = model.sheet.frameHeight / 2 + 10;
        }
    }
    
    public static Enemy spawn(int enemyType, int enemyBehavior) {
        Enemy enemy = new Enemy(enemyType, enemyBehavior);
        world.enemies.addElement(enemy);
        return enemy;
    }
    
    public void update() {
        // Update animation
        model.tick();

        // Handle hurt state
        if (hurt) {
            hurtTimer++;
            if (hurtTimer > 20) {
                hurt = false;

                // Handle end of hurt animation
                if (type == 11) {
                    // Type 11 pairs hurt frames with its base sequences: takeDamage plays 2 over 0
                    // and 3 over 1. This step returns sequence 2 to 0 and any other sequence to 1.
                    model.play(model.sequence == 2 ? 0 : 1, true);
                }else{
                    model.play(0, true);
                }
            }
        }
        
        // Handle behaviors
        switch (behavior) {
            case 1:
                flyStraight();
                break;
            case 2:
            case 5:
                bounceDown();
                break;
            case 3:
            case 4:
                dashAcross();
                break;
            case 11:
                bossBehavior();
                break;
        }

        // Shooting
        shoot();
        
        // Handle death
        if (state == 100) {
            // Dying advances in steps of 5 against deathDuration 15, so removal comes on the
            // fourth dying frame (5, 10, 15, 20).
            deathTimer += 5;
            if (deathTimer > deathDuration) {
                if (dropType > 0) {
                    Bouncer.spawn(dropType, position[0], position[1]);
                }
                markDead();
                // For regular types, the kill count and reward are added once, on the frame the
                // enemy is removed.
                if (type < 9) {
                    world.killCounts[type]++;
                    world.totalScore += rewards[type];
                }
            }
            // This sits outside the removal check, so it runs on each dying frame of a boss.
            if (type >= 9) {
                world.boss = null;
                world.totalScore += rewards[type];
            }
            // Returning here keeps a dying enemy from dealing contact damage.
            return;
        }
        
        // Check collision with player
        if (collidesWith(world.player)) {
            // No contact damage while the player is in its post-hit blink (state 2).
            if (world.player.state != 2) {
                world.player.takeDamage(damage);
            }
        }
    }
    
    public final void fire(int pattern) {
        shootTimer++;
        // Only every tenth call fires, and the counter then resets.
        if (shootTimer < 10) return;
        shootTimer = 0;
        // Shots leave from the horizontal centre of the frame, 10 pixels above its bottom, in
        // 16.16 fixed point.
        int posX = position[0] + ((model.sheet.frameWidth / 2) << 16);
        int posY = position[1] + ((model.sheet.frameHeight - 10) << 16);


        switch (pattern) {
            // Pattern 0 fans 3 shots at 30, 90 and 150 degrees, and pattern 1 fans 5 shots at
            // 30-degree steps. All move at 2 pixels per frame, and 90 degrees points down the
            // screen.
            case 0:
                for (int angle = 30; angle <= 150; angle += 60) {
                    int[] vel = new int[2];
                    vel[0] = (FlyingGame.cosLookup(angle) * 131072) >> 10;
                    vel[1] = (FlyingGame.sinLookup(angle) * 131072) >> 10;
                    Bullet.spawnWithVelocity(4, posX, posY, vel[0], vel[1], damage);
                }
                break;
            case 1:
                for (int angle = 30; angle <= 150; angle += 30) {
                    int[] vel = new int[2];
                    vel[0] = (FlyingGame.cosLookup(angle) * 131072) >> 10;
                    vel[1] = (FlyingGame.sinLookup(angle) * 131072) >> 10;
                    Bullet.spawnWithVelocity(4, posX, posY, vel[0], vel[1], damage);
                }
                break;
            case 2:
                shootTimer = 0;
                // A splitter that falls 1 pixel per frame and later bursts into eight kind 4
                // shots.
                Bullet.spawnWithVelocity(3, posX, posY, 0, 65536, damage);
                break;
            case 3:
                shootTimer = 0;
                // A single shot straight down at 1 pixel per frame.
                Bullet.spawnWithVelocity(4, posX, posY, 0, 65536, damage);
                break;
        }
    }
    
    public final void shoot() {
        if (type >= 9) return;  // Bosses don't shoot this way
        shootTimer++;
        if (shootTimer < 15) return;
        shootTimer = 0;
        
        // Every 15th frame, one aimed, slowing bullet (kind 2) is launched from 10 pixels right of
        // and 10 pixels below the enemy's position.
        Bullet.spawnAimed(2, position[0] + 655360, position[1] + 655360, damage);
    }
    
    public final void takeDamage(int damage) {
        // Health at zero or less starts the dying state.
        health -= damage;
        if (health <= 0) {
            state = 100;
            return;
        }
        
        // A hit during the hurt state still costs health, but it restarts neither hurtTimer nor
        // the animation.
        if (!hurt) {
            hurt = true;
            hurtTimer = 0;
            if (type == 11) {
                model.play(model.sequence == 0 ? 2 : 3, true);
                return;
            }
            model.play(1, true);
        }
    }
    
    public final void applyVelocity() {
        position[0] += velocity[0];
        position[1] += velocity[1];
    }
    
    /**
     * State 0 moves without an edge check, so an enemy still above the top edge survives. Once its
     * screen y passes 10 it switches to state 1, which removes it when it reaches any screen edge.
     */
    public final void flyStraight() {
        switch (state) {
            case 0:
                applyVelocity();
                int[] screenPos = getScreenPos();
                if (screenPos[1] > 10) {
                    state = 1;
                }
                break;
                
            case 1:
                applyVelocity();
                screenPos = getScreenPos();
                if (screenPos[0] <= 0 || screenPos[0] >= FlyingGame.screenWidth || 
                    screenPos[1] <= 0 || screenPos[1] >= FlyingGame.screenHeight) {
                    markDead();
                }
                break;
        }
    }
    
    public final void bounceDown() {
        // Velocity is applied in every state, including the hovering state 10.
        applyVelocity();
        
        switch (state) {
            case 0:
                int[] screenPos = getScreenPos();
                // The turning point is half the screen height less one frame height. Behavior 2
                // reverses and climbs away in state 1. Behavior 5 instead takes
                // -world.scrollOffset as its vertical step and waits in state 10.
                if (screenPos[1] >= (FlyingGame.screenHeight / 2) - model.sheet.frameHeight) {
                    velocity[1] = -velocity[1];
                    
                    if (behavior == 2) {
                        state = 1;
                        return;
                    }
                    
                    if (behavior == 5) {
                        velocity[1] = -world.scrollOffset;
                        state = 10;
                        return;
                    }
                }
                break;
                
            case 1:
                screenPos = getScreenPos();
                if (screenPos[0] <= 0 || screenPos[0] >= FlyingGame.screenWidth || 
                    screenPos[1] <= 0 || screenPos[1] >= FlyingGame.screenHeight) {
                    markDead();
                }
                break;
                
            case 2:
                // Do nothing
                break;
                
            case 10:
                // After about 100 frames of hovering, the enemy climbs at 2 pixels per frame and
                // is removed at an edge in state 1.
                if (stateTimer++ > 100) {
                    stateTimer = 0;
                    velocity[1] = -131072;
                    state = 1;
                }
                break;
        }
    }
    
    public final void dashAcross() {
        switch (state) {
            case 0:
                applyVelocity();
                int[] screenPos = getScreenPos();
                int height1 = model.sheet.frameHeight;

                // The enemy descends to the turning height and then dashes 4 pixels per frame,
                // left for behavior 3 and right otherwise. It keeps its downward speed, so the
                // path is diagonal.
                if (screenPos[1] > (FlyingGame.screenHeight / 2) - height1) {
                    velocity[0] = (behavior == 3) ? -262144 : 262144;
                    state = 1;
                }
                break;
                
            case 1:
                applyVelocity();
                screenPos = getScreenPos();
                int width2 = model.sheet.frameWidth;
                height1 = model.sheet.frameHeight;

                // The enemy is removed only once it is a whole frame width or height beyond the
                // screen, so it slides fully out of view first.
                if (screenPos[0] < -width2 || screenPos[0] >= width2 + FlyingGame.screenWidth || 
                    screenPos[1] < -height1 || screenPos[1] >= height1 + FlyingGame.screenHeight) {
                    markDead();
                }
                break;
        }
    }
    
    public final void bossBehavior() {
        // State 1 holds still, while states 0 and 2 move.
        if (state != 1) {
            applyVelocity();
        }
        
        switch (state) {
            case 0:
                // Drop to position
                if (position[1] > 327680) {
                    position[1] = 327680;
                    velocity[1] = 0;
                    velocity[0] = 0;

                    model.play(1, true);

                    velocity[0] = 131072;
                    velocity[1] = 0;
                    state = 1;
                }
                break;
                
            case 1:
                // Hold position and shoot
                if (stateTimer <= 50) {
                    fire(1);
                } else if (stateTimer <= 120 && stateTimer >= 110) {
                    fire(2);
                }
                
                if (stateTimer++ >= 120) {
                    stateTimer = 0;
                    state = 2;
                }
                break;
                
            case 2:
                // Move side to side with random shooting
                int[] screenPos = getScreenPos();
                // The boss bounces between the left edge and the screen width less one frame
                // width, and position is snapped back to the edge it crossed.
                if (screenPos[0] > FlyingGame.screenWidth - model.sheet.frameWidth) {
                    velocity[0] = -131072;
                    position[0] = (FlyingGame.screenWidth - model.sheet.frameWidth) << 16;
                }
                if (screenPos[0] <= 0) {
                    velocity[0] = 131072;
                    position[0] = 0;
                }

                // Math.abs of Integer.MIN_VALUE stays negative, but its remainder by 2 is 0, so
                // the pattern is always 2 or 3.
                fire(Math.abs(world.random.nextInt()) % 2 + 2);

                // The boss returns to holding after 202 frames of sweeping.
                if (stateTimer++ > 200) {
                    stateTimer = 0;
                    state = 1;
                }
                break;
        }
    }
    
    public void render(Graphics g) {
        int[] screenPos = getScreenPos();
        
        // While dying, the circle's radius deathDuration - deathTimer shrinks from 10 to 5 to 0 as
        // the countdown runs.
        if (state == 100) {
            // Death effect
            FlyingGame.fillCircle(g, screenPos[0] + (model.sheet.frameWidth >> 1),
                         screenPos[1] + (model.sheet.frameHeight >> 1), deathDuration - deathTimer);
        } else {
            model.paint(g, screenPos[0], screenPos[1]);
        }
    }
    
}
