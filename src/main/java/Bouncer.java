/*
 * A pickup that drifts diagonally and rebounds off the edges of the visible screen, then applies
 * its effect to the player on contact and removes itself. It is registered in the world's bullets
 * list, and its kind picks both the itemAnim sequence (kind - 1) and the effect.
 */
import javax.microedition.lcdui.Graphics;

public final class Bouncer extends GameObject {

    public byte kind;

    private Bouncer(int k, int x, int y) {
        kind = (byte) k;
        model = GameObject.world.itemAnim.copy();
        model.play(k - 1, false);
        this.position[0] = x;
        this.position[1] = y;
        this.velocity[0] = 131072; // +2px 逻辑速度
        this.velocity[1] = 131072;
        this.bounds[0][0] = 0;
        this.bounds[0][1] = 0;
        this.bounds[1][0] = model.sheet.frameWidth;
        this.bounds[1][1] = model.sheet.frameHeight;
    }

    public static Bouncer spawn(int k, int x, int y) {
        Bouncer b = new Bouncer(k, x, y);
        GameObject.world.bullets.addElement(b);
        return b;
    }

    private void move() {
        this.position[0] += this.velocity[0];
        this.position[1] += this.velocity[1];
    }

    public final void update() {
        int iw = model.sheet.frameWidth;
        int ih = model.sheet.frameHeight;
        int[] scroll = GameObject.world.map.scrollOffset;
        move();
        // At each edge, the 16.16 position is clamped onto the edge before velocity reverses, so
        // the item cannot stay outside and flip back on the next update. The vertical limits
        // follow the map's scroll offset, so the item stays within the visible screen as the view
        // moves.
        if (this.position[0] <= 0) {
            this.position[0] = 0;
            this.velocity[0] = -this.velocity[0];
        }
        if (this.position[0] >= FlyingGame.screenWidth - iw << 16) {
            this.position[0] = (FlyingGame.screenWidth - iw) << 16;
            this.velocity[0] = -this.velocity[0];
        }
        if (this.position[1] <= scroll[1] << 16) {
            this.position[1] = scroll[1] << 16;
            this.velocity[1] = -this.velocity[1];
        }
        if (this.position[1] >= scroll[1] + FlyingGame.screenHeight - ih << 16) {
            this.position[1] = (scroll[1] + FlyingGame.screenHeight - ih) << 16;
            this.velocity[1] = -this.velocity[1];
        }
        if (this.collidesWith(GameObject.world.player)) {
            // Kind 1 raises weaponLevel to at most 3. Kind 2 restores 100 health, capped at 800.
            if (this.kind == 1) {
                GameObject.world.player.weaponLevel += GameObject.world.player.weaponLevel >= 3 ? 0 : 1;
            } else if (this.kind == 2) {
                // For example, health 750 becomes 850 and is then set back to 800; kinds other
                // than 1 and 2 vanish with no effect.
                GameObject.world.player.health += 100;
                if (GameObject.world.player.health >= 800) {
                    GameObject.world.player.health = 800;
                }
            }
            this.markDead();
        }
    }

    public final void render(Graphics gx) {
        int[] screenPos = this.getScreenPos();
        this.model.paint(gx, screenPos[0], screenPos[1]);
    }
}
