import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Player character with weapons, shields, and special abilities
 */
public final class Player2 extends GameObject  {
    public byte lives;
    public short charge;
    public short chargeTimer = 0;
    public int frameCount;
    public boolean invincible = false;
    public byte weaponLevel = 0;
    public Animation normalSprite;
    public Animation shieldSprite;
    public short shieldHealth = 0;

    /**
     * Speeds are 4 pixels per frame in fixed point, and charge pays for the shield and the bomb.
     */
    public Player2() {
        velocity[0] = 262144; velocity[1] = 262144;
        health = 800;
        charge = 100;
        // Game over comes when lives drops below zero, so the player gets three deaths.
        lives = 2;
        position[0] = world.map.mapPixelSize[0]/2 << 16; position[1] = world.map.mapPixelSize[1] - FlyingGame.screenHeight/2 << 16;
    }

    private void respawn() {
        health = 800;
        charge = 100;
        velocity[0] = 262144; velocity[1] = 262144;
        invincible = false;
        weaponLevel = 0;

        // Switch back to normal sprite
        model = normalSprite;
        model.play(0, true);
        stateTimer = 0;
    }

    public final void update() {
        // States: 2 post-hit blink, 3 respawn fly-in, 100 dying, 101 game over.
        if (state == 101) {
            // Game over waits 41 frames before setting world.gameMode and world.modeTimer.
            if(stateTimer++ > 40){
                world.gameMode = 100;
                world.modeTimer = 0;
            }
            return;
        }

        // Handle death
        if (state == 100) {
            // Dying lasts four frames (5, 10, 15, 20), and the flash radius 15 - stateTimer shrinks
            // with it.
            stateTimer += 5;
            if (stateTimer > 15) {
                stateTimer = 0;
                lives--;

                if(lives < 0){
                    // Zero bounds keep anything from colliding with a game-over player.
                    bounds[0][0] = 0; bounds[0][1] = 0;
                    bounds[1][0] = 0; bounds[1][1] = 0;
                    state = 101;
                    return;
                }

                respawn();

                // Reset position below the bottom of the screen
                position[0] = ((FlyingGame.screenWidth / 2) - (model.sheet.frameWidth / 2)) << 16;
                // Respawn starts 60 pixels below the visible bottom and rises 4 pixels per frame.
                // takeDamage ignores damage in state 3.
                position[1] = (world.map.scrollOffset[1] + FlyingGame.screenHeight + 60) << 16;

                velocity[0] = 0; velocity[1] = -262144;
                state = 3;
            }
            return;
        }

        if (state == 3) {
            move();

            int[] screenPos = getScreenPos();
            // Control returns once the whole frame is on screen.
            if (screenPos[1] <= FlyingGame.screenHeight - model.sheet.frameHeight) {
                velocity[0] = 262144; velocity[1] = 262144;
                state = 1;
            }
            return;
        }
        
        // Update animation
        model.tick();

        // Handle input
        handleInput();

        // Shield and bomb
        useSpecialWeapons();

        // Fire weapons
        fireWeapons();

        // Update shield
        updateShield();

        // Charge logic
        if (charge < 100) {
            // Regains one point every 10 frames, so 0 to 100 takes 1000 frames. Negative charge
            // climbs back the same way.
            chargeTimer++;
            if (chargeTimer >= 10) {
                chargeTimer = 0;
                charge++;
            }
        }

        // Update invincibility
        if (state == 2) {
            // The blink state lasts 41 frames.
            stateTimer++;
            if (stateTimer > 40) {
                stateTimer = 0;
                state = 0;
            }
        }
    }

    private void handleInput() {
        // lastKey is a single key, so only one direction moves per frame.
        int playerKey = world.canvas.lastKey;

        // Key handling - idle animation otherwise
        if (playerKey == 0 && model.sequence != 0) {
            model.play(0, true);
        }

        if (playerKey == Canvas.UP) {
            // While invincible, the shield sprite keeps its current sequence.
            if (model.sequence != 0 && !invincible) {
                model.play(0, true);
            }
            position[1] -= velocity[1];
        }

        if (playerKey == Canvas.DOWN) {
            if (model.sequence != 0 && !invincible) {
                model.play(0, true);
            }
            position[1] += velocity[1];
        }

        if (playerKey == Canvas.LEFT) {
            if (model.sequence != 2 && !invincible) {
                model.play(2, true);
            }
            position[0] -= velocity[0];
        }

        if (playerKey == Canvas.RIGHT) {
            if (model.sequence != 1 && !invincible) {
                model.play(1, true);
            }
            position[0] += velocity[0];
        }

        // Adjust for scrolling
        position[1] -= world.scrollOffset;

        // Boundary checks
        int playerWidth = model.sheet.frameWidth;
        int playerHeight = model.sheet.frameHeight;
        int[] scroll = world.map.scrollOffset;

        // x is clamped in screen pixels and y within the visible map window starting at scroll[1].
        // The scroll subtraction above keeps the player fixed on screen.
        if (position[0] <= 0) position[0] = 0;
        if (position[0] >= ((FlyingGame.screenWidth - playerWidth) << 16)) {
            position[0] = (FlyingGame.screenWidth - playerWidth) << 16;
        }
        if (position[1] <= (scroll[1] << 16)) position[1] = scroll[1] << 16;
        if (position[1] >= ((scroll[1] + FlyingGame.screenHeight - playerHeight) << 16)) {
            position[1] = (scroll[1] + FlyingGame.screenHeight - playerHeight) << 16;
        }
    }

    public final void move() {
        position[0] += velocity[0];
        position[1] += velocity[1];
    }

    private void useSpecialWeapons() {
        int currentKey = world.canvas.keyAction;

        // Shield
        if (currentKey == Canvas.KEY_NUM3 && !invincible && charge >= 10) {
            // The check needs 10 but the cost is 50, so charge can reach -40.
            charge -= 50;
            invincible = true;
            model = shieldSprite;
            // shieldHealth is drained by damage in takeDamage, not per frame, so the shield absorbs
            // 500 damage.
            shieldHealth = 500;
            // The shield collides with its whole frame.
            bounds[0][0] = 0;
            bounds[0][1] = 0;
            bounds[1][0] = model.sheet.frameWidth;
            bounds[1][1] = model.sheet.frameHeight;
        }

        // Bomb attack
        if (currentKey == Canvas.KEY_NUM1 && charge > 50) {
            // Needs more than 50, so exactly 50 is not enough.
            charge -= 50;


            // Spawn 8 spinners from the player
            new Spinner(0, position[0] + ((model.sheet.frameWidth / 2) << 16), position[1]);
            // Spinners 0 to 4 start at the top centre, and 5 to 7 at the bottom centre.
            new Spinner(1, position[0] + ((model.sheet.frameWidth / 2) << 16), position[1]);
            new Spinner(2, position[0] + ((model.sheet.frameWidth / 2) << 16), position[1]);
            new Spinner(3, position[0] + ((model.sheet.frameWidth / 2) << 16), position[1]);
            new Spinner(4, position[0] + ((model.sheet.frameWidth / 2) << 16), position[1]);
            new Spinner(5, position[0] + ((model.sheet.frameWidth / 2) << 16), position[1] + (model.sheet.frameHeight << 16));
            new Spinner(6, position[0] + ((model.sheet.frameWidth / 2) << 16), position[1] + (model.sheet.frameHeight << 16));
            new Spinner(7, position[0] + ((model.sheet.frameWidth / 2) << 16), position[1] + (model.sheet.frameHeight << 16));

            // Bomb effect - clear bullets and destroy or damage enemies
            for (int bk = 0; bk < world.sprites.size(); bk++) {
                // Removes every bullet with kind above 0, which includes the player's own
                // snowballs.
                Bullet bullet = (Bullet) world.sprites.elementAt(bk);
                if (bullet.kind > 0) {
                    bullet.markDead();
                }
            }
            for (int ek = 0; ek < world.enemies.size(); ek++) {
                Enemy enemy = (Enemy) world.enemies.elementAt(ek);
                if (enemy.type < 9) {
                    // Regular enemies go straight to the dying state. Bosses lose 500 health
                    // directly, without takeDamage's hurt animation.
                    enemy.state = 100;
                }else{
                    enemy.health -= 500;
                }
            }
        }
    }

    private void updateShield() {
        // The shield ends only once absorbed damage empties shieldHealth.
        if (invincible && shieldHealth <= 0) {
            invincible = false;

            // Switch back to normal sprite
            model = normalSprite;
            // Normal hitbox: inset 10 pixels, reaching half the frame plus 4.
            bounds[0][0] = 10;
            bounds[0][1] = 10;
            bounds[1][0] = model.sheet.frameWidth / 2 + 4;
            bounds[1][1] = model.sheet.frameHeight / 2 + 4;
        }
    }

    private void fireWeapons() {
        frameCount++;
        // Weapons fire every fourth frame.
        if (frameCount % 4 != 0) return;

        // The single shot is 8 pixels right of the origin, and the double shots are at 4 and 12.
        if (weaponLevel == 0) {
            // Single shot
            Bullet.spawn(0, position[0] + 524288, position[1]);
        } else {
            // Double shot
            Bullet.spawn(0, position[0] + 262144, position[1]);
            Bullet.spawn(0, position[0] + 786432, position[1]);

            if (weaponLevel == 3) {
                // Diagonals at 120 and 60 degrees, with sine negated to go up, at 16 pixels per
                // frame. The product peaks at 2^30 and fits in an int.
                Bullet.spawnWithVelocity(0, position[0] - 589824,
                        position[1], 1048576*FlyingGame.cosLookup(120)>>10, -1048576*FlyingGame.sinLookup(120)>>10, 80);
                Bullet.spawnWithVelocity(0, position[0] + (model.sheet.frameWidth << 16),
                        position[1], 1048576*FlyingGame.cosLookup(60)>>10, -1048576*FlyingGame.sinLookup(60)>>10, 80);

            }

            // Any multiple of 32 also passes the fourth-frame gate, so a snowball goes every 32
            // frames at 8 pixels per frame upward.
            if (frameCount % 32 == 0 && weaponLevel >= 2) {
                Bullet.spawnWithVelocity(1, position[0] + 327680,
                        position[1], 0, -524288, 80);
            }
        }
    }

    public final void render(Graphics g) {
        if (state == 101) {
            return;
        }
        int[] screenPos = getScreenPos();

        if (state == 100) {
            drawFlash(g, screenPos[0], screenPos[1]);
        } else {
            // In state 2, only even stateTimer values draw, which makes the sprite blink.
            if (state != 2 || stateTimer % 2 == 0) {
                model.paint(g, screenPos[0], screenPos[1]);
            }
        }
    }

    private void drawFlash(Graphics g, int x, int y) {
        g.setColor(0xFFFFFF);
        // The clip is reset to the full screen before the flash.
        g.setClip(0, 0, FlyingGame.screenWidth, FlyingGame.screenHeight);
        FlyingGame.fillCircle(g, x + (model.sheet.frameWidth >> 1),
                y + (model.sheet.frameHeight >> 1), 15 - stateTimer);
    }


    public final void takeDamage(int damage) {
        // Damage is ignored while blinking, dying, respawning or after game over.
        if (state == 2 || state == 100 || state == 3 || state == 101) {
            return;
        }
        if(invincible){
            // The shield takes damage into shieldHealth instead of health.
            shieldHealth -= damage;
            return;
        }

        health -= damage;

        if (health <= 0) {
            // stateTimer restarts because update uses it as the dying timer.
            stateTimer = 0;
            state = 100;
            return;
        }
        state = 2;
    }

    public final void clearSprites() {
        model = null;
        normalSprite = null;
        shieldSprite = null;
    }

    /** Load the player sprites from canvas */
    public final void loadSprites() {
        normalSprite = world.canvas.getModel("aniPlayer");
        shieldSprite = world.canvas.getModel("aniPlayer_shield");
        // Reloading keeps the shield sprite if the shield is up.
        model = invincible ? shieldSprite : normalSprite;
        bounds[0][0] = 10;
        bounds[0][1] = 10;
        bounds[1][0] = model.sheet.frameWidth / 2 + 4;
        bounds[1][1] = model.sheet.frameHeight / 2 + 4;
    }
}
