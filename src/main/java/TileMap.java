/*
 * Draws a scrolling tile map through a cached off-screen buffer that is one tile larger than the
 * view on each axis. The map is blocks[blockX][blockY][tileX][tileY], so blocks, blockSize and
 * seamless must be set before setup, which sizes the buffers. moveTo then centres the view and
 * fills the whole buffer. updateView keeps the buffer in step as the focus moves, by shifting
 * cached pixels whole tiles and redrawing only the exposed rows and columns. paint blits the
 * buffer into the view with the sub-tile remainder.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//起点横 纵     //窗口大小 横 纵    //缓冲区大小 横 纵
//视口偏移量     //焦点横 纵             //左上角 x y
//贴图集名称 //贴图集对象   //地图总像素大小 横纵  // 地图总格子数 横纵 //块大小（格子数） 横纵//格子 ： 第一级块id //第二级格子id //第三级
//背景颜色 //缓冲区绘制格子   //存放上次的绘制界面（为了加快渲染）//  边界绘制
public final class TileMap {
    /**
     * viewOrigin is the view's place on screen in screen pixels. scrollOffset is the world pixel
     * at the view's top-left, and tileOrigin is that pixel rounded down to a tile edge, which the
     * buffer's top-left tile shows.
     */
    public int[] viewOrigin = new int[2];
    public int[] viewSize = new int[2];
    public int[] bufferSize = new int[2];
    /**
     * When wrapping is true, the scroll is never clamped and tile lookups repeat the map in both
     * directions.
     */
    public boolean wrapping = false;
    public int[] scrollOffset = new int[2];
    public int[] focusPoint = new int[2];
    public int[] tileOrigin = new int[2];
    public String name = "";
    public SpriteFrame tileset = null;
    public int[] mapPixelSize = new int[2];
    public int[] mapTileCount = new int[2];
    public int[] blockSize = new int[2];
    public byte[][][][] blocks = null;
    public int backColor = 0;
    public Image buffer = null;
    public Image backBuffer = null;
    /**
     * When seamless is true, the buffer is shifted onto itself one tile strip at a time, so no
     * backBuffer is allocated.
     */
    public boolean seamless = false;

    /**
     * After release, paint draws nothing because tileset is null.
     */
    public final void release() {
        buffer = null;
        backBuffer = null;
        blocks = null;
        blockSize = null;
        tileOrigin = null;
        focusPoint = null;
        tileset = null;
    }

    public final void setup(SpriteFrame tiles, SpriteFrame extraTiles, int x, int y, int width, int height) {
        this.tileset = tiles;
        this.viewOrigin[0] = x;
        this.viewOrigin[1] = y;
        this.viewSize[0] = width;
        this.viewSize[1] = height;
        // The buffer covers the view rounded up to whole tiles plus one tile, so any sub-tile
        // offset still fills the view: a 176 px view of 16 px tiles gives 11 + 1 = 12 tiles, and a
        // 170 px view gives 10 + 2 = 12, both 192 px.
        this.bufferSize[0] = (((width / this.tileset.frameWidth) + (width % this.tileset.frameWidth == 0 ? 1 : 2)) * this.tileset.frameWidth);
        this.bufferSize[1] = (((height / this.tileset.frameHeight) + (height % this.tileset.frameHeight == 0 ? 1 : 2)) * this.tileset.frameHeight);
        this.buffer = Image.createImage(this.bufferSize[0], this.bufferSize[1]);
        this.tileOrigin = new int[2];
        // blocks[0] is read here, so at least one block column must exist; 4 blocks of 8 tiles
        // each, with 16 px tiles, give 32 tiles and 512 px.
        this.mapTileCount[0] = this.blocks.length * this.blockSize[0];
        this.mapTileCount[1] = this.blocks[0].length * this.blockSize[1];
        this.mapPixelSize[0] = this.mapTileCount[0] * this.tileset.frameWidth;
        this.mapPixelSize[1] = this.mapTileCount[1] * this.tileset.frameHeight;
        if (this.seamless) {
            return;
        }
        this.backBuffer = Image.createImage(this.bufferSize[0], this.bufferSize[1]);
    }

    public final void paint(Graphics g) {
        if (this.tileset == null) {
            return;
        }
        g.setClip(this.viewOrigin[0], this.viewOrigin[1], this.viewSize[0], this.viewSize[1]);
        // tileOrigin is scrollOffset rounded down to a tile, so the buffer lands 0 to frameWidth -
        // 1 pixels left of and above the viewport.
        g.drawImage(this.buffer, ((this.tileOrigin[0] - this.scrollOffset[0]) + this.viewOrigin[0]), ((this.tileOrigin[1] - this.scrollOffset[1]) + this.viewOrigin[1]), Graphics.TOP | Graphics.LEFT);
    }

    private void centerOn(int[] pos) {
        this.focusPoint[0] = pos[0];
        this.focusPoint[1] = pos[1];
        // The focus is placed at the view centre and then clamped so the view stays on the map:
        // with a 176 px view and a 512 px map, x = 500 gives 412, which is clamped to 336. On a
        // map narrower than the view, the offset becomes 0.
        this.scrollOffset[0] = pos[0] - (this.viewSize[0] / 2);
        this.scrollOffset[1] = pos[1] - (this.viewSize[1] / 2);
        if (this.wrapping) {
            return;
        }
        this.scrollOffset[0] = clamp(this.scrollOffset[0], 0, this.mapPixelSize[0] - this.viewSize[0]);
        this.scrollOffset[1] = clamp(this.scrollOffset[1], 0, this.mapPixelSize[1] - this.viewSize[1]);
    }

    public final void moveTo(int[] pos) {
        centerOn(pos);
        alignTiles();
        Graphics bg = this.buffer.getGraphics();
        bg.setColor(this.backColor);
        bg.fillRect(0, 0, this.buffer.getWidth(), this.buffer.getHeight());
        // Every buffer tile is redrawn here, whereas updateView redraws all of them only after a
        // move larger than the buffer.
        redrawRegion(0, 0, this.bufferSize[0] / this.tileset.frameWidth, this.bufferSize[1] / this.tileset.frameHeight);
    }

    public final int[] toScreen(int[] worldPos) {
        int[] screen = new int[2];
        // Converts world pixels to screen pixels with the same offset that paint applies to the
        // buffer.
        screen[0] = (worldPos[0] - this.scrollOffset[0]) + this.viewOrigin[0];
        screen[1] = (worldPos[1] - this.scrollOffset[1]) + this.viewOrigin[1];
        return screen;
    }

    public final void updateView(int[] pos) {
        int bufferTiles;
        int shiftTiles;
        boolean fullRedraw = false;
        // An unchanged focus needs no work; focusPoint is written only by centerOn.
        if (this.focusPoint[0] == pos[0] && this.focusPoint[1] == pos[1]) {
            return;
        }
        centerOn(pos);
        int newTileX = this.scrollOffset[0] / this.tileset.frameWidth;
        // Java division truncates toward zero, so a negative offset is stepped down one tile: -5 /
        // 16 gives 0, which becomes -1.
        if (this.scrollOffset[0] < 0) {
            newTileX--;
        }
        int newTileY = this.scrollOffset[1] / this.tileset.frameHeight;
        if (this.scrollOffset[1] < 0) {
            newTileY--;
        }
        int oldTileX = this.tileOrigin[0] / this.tileset.frameWidth;
        int oldTileY = this.tileOrigin[1] / this.tileset.frameHeight;
        // dx and dy count the whole tiles the buffer must scroll. Motion within one tile leaves
        // both at 0 and the buffer untouched, and paint's offset covers it.
        int dx = newTileX - oldTileX;
        int dy = newTileY - oldTileY;
        // tileOrigin[0] is set before the horizontal redraw because redrawRegion reads it.
        // tileOrigin[1] waits until afterwards, since the rows still hold the old vertical
        // position during that pass.
        this.tileOrigin[0] = newTileX * this.tileset.frameWidth;
        if (dx != 0) {
            if (Math.abs(dx * this.tileset.frameWidth) > this.buffer.getWidth()) {
                fullRedraw = true;
            } else {
                if (this.seamless) {
                    bufferTiles = this.bufferSize[0] / this.tileset.frameWidth;
                    shiftTiles = Math.abs(dx);
                    Graphics bg = this.buffer.getGraphics();
                    // Columns are copied one tile wide, in an order that reads each source column
                    // before it is overwritten: for dx = 2 and 12 buffer tiles, destination
                    // columns 0 to 9 receive columns 2 to 11, working left to right. For dx < 0,
                    // the copy runs from the right end leftward.
                    int draw_x = dx < 0 ? this.bufferSize[0] - this.tileset.frameWidth : 0;
                    int offset_x = dx < 0 ? -this.tileset.frameWidth : this.tileset.frameWidth;
                    int src_x = (-dx) * this.tileset.frameWidth;
                    for (int i = 0; i < bufferTiles - shiftTiles; i++) {
                        bg.setClip(draw_x, 0, this.tileset.frameWidth, this.bufferSize[1]);
                        bg.drawImage(this.buffer, src_x, 0, Graphics.TOP | Graphics.LEFT);
                        draw_x += offset_x;
                    }
                } else {
                    // The buffer is first copied into backBuffer, so the shifted draw reads an
                    // unchanged copy.
                    this.backBuffer.getGraphics().drawImage(this.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                    Graphics bg = this.buffer.getGraphics();
                    bg.setClip(0, 0, this.bufferSize[0], this.bufferSize[1]);
                    bg.drawImage(this.backBuffer, (-dx) * this.tileset.frameWidth, 0, Graphics.TOP | Graphics.LEFT);
                }
                // Moving left exposes the first -dx columns, and moving right exposes the last dx:
                // with 12 tiles and dx = 2, these are columns 10 and 11.
                if (dx < 0) {
                    redrawRegion(0, 0, -dx, this.bufferSize[1] / this.tileset.frameHeight);
                } else {
                    redrawRegion((this.bufferSize[0] / this.tileset.frameWidth) - dx, 0, dx, this.bufferSize[1] / this.tileset.frameHeight);
                }
            }
        }
        this.tileOrigin[1] = newTileY * this.tileset.frameHeight;
        // The vertical pass repeats the horizontal one by rows, with both origins now updated.
        if (dy != 0) {
            if (Math.abs(dy * this.tileset.frameHeight) > this.buffer.getHeight()) {
                fullRedraw = true;
            } else {
                if (this.seamless) {
                    Graphics bg = this.buffer.getGraphics();
                    bufferTiles = this.bufferSize[1] / this.tileset.frameHeight;
                    shiftTiles = Math.abs(dy);
                    int draw_y = dy < 0 ? this.bufferSize[1] - this.tileset.frameHeight : 0;
                    int offset_y = dy < 0 ? -this.tileset.frameHeight : this.tileset.frameHeight;
                    int src_y = (-dy) * this.tileset.frameHeight;
                    for (int i = 0; i < bufferTiles - shiftTiles; i++) {
                        bg.setClip(0, draw_y, this.bufferSize[0], this.tileset.frameHeight);
                        bg.drawImage(this.buffer, 0, src_y, Graphics.TOP | Graphics.LEFT);
                        draw_y += offset_y;
                    }
                } else {
                    this.backBuffer.getGraphics().drawImage(this.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                    Graphics bg = this.buffer.getGraphics();
                    bg.setClip(0, 0, this.bufferSize[0], this.bufferSize[1]);
                    bg.drawImage(this.backBuffer, 0, (-dy) * this.tileset.frameHeight, Graphics.TOP | Graphics.LEFT);
                }
                if (dy < 0) {
                    redrawRegion(0, 0, this.bufferSize[0] / this.tileset.frameWidth, -dy);
                } else {
                    redrawRegion(0, (this.bufferSize[1] / this.tileset.frameHeight) - dy, this.bufferSize[0] / this.tileset.frameWidth, dy);
                }
            }
        }
        if (fullRedraw) {
            // The full redraw runs last, once both origins are final.
            redrawRegion(0, 0, this.bufferSize[0] / this.tileset.frameWidth, this.bufferSize[1] / this.tileset.frameHeight);
        }
    }

    private int tileAt(int worldTileX, int worldTileY) {
        // Outside the map, a non-wrapping lookup is empty (-1). With wrapping, the double modulo
        // keeps indexes non-negative: tile -1 on a 32-tile axis gives (-1 + 32) % 32 = 31.
        if (!this.wrapping && (worldTileX < 0 || worldTileY < 0 || worldTileX >= this.mapTileCount[0] || worldTileY >= this.mapTileCount[1])) {
            return -1;
        }
        int rawX = worldTileX % this.mapTileCount[0];
        int rawY = worldTileY % this.mapTileCount[1];
        int wrappedX = ((rawX + this.mapTileCount[0]) % this.mapTileCount[0]);
        int bX = wrappedX / this.blockSize[0];
        int bY = (((rawY + this.mapTileCount[1]) % this.mapTileCount[1]) / this.blockSize[1]);
        int tX = wrappedX % this.blockSize[0];
        int tY = (((rawY + this.mapTileCount[1]) % this.mapTileCount[1]) % this.blockSize[1]);
        // A null block draws no tiles over its whole area.
        if (this.blocks[bX][bY] == null) {
            return -1;
        }
        return this.blocks[bX][bY][tX][tY];
    }

    private void alignTiles() {
        // Rounds scrollOffset down to a tile edge the same way updateView does, without touching
        // the buffer.
        int newX = this.scrollOffset[0] / this.tileset.frameWidth;
        if (this.scrollOffset[0] < 0) {
            newX--;
        }
        this.tileOrigin[0] = this.tileset.frameWidth * newX;
        int newY = this.scrollOffset[1] / this.tileset.frameHeight;
        if (this.scrollOffset[1] < 0) {
            newY--;
        }
        this.tileOrigin[1] = this.tileset.frameHeight * newY;
    }

    private static int clamp(int v, int lo, int hi) {
        // When hi is below lo, the map is smaller than the view, and the result is then always lo.
        if (hi < lo) {
            hi = lo;
        }
        return v < lo ? lo : v > hi ? hi : v;
    }

    private void redrawRegion(int tstartx, int tstarty, int twidth, int theight) {
        Graphics bg = this.buffer.getGraphics();
        bg.setColor(this.backColor);
        // Arguments are in buffer tiles. The clip and fill erase just that rectangle to backColor,
        // and region tile (i, j) shows world tile tileOrigin / tile size + start + (i, j).
        bg.setClip(this.tileset.frameWidth * tstartx, this.tileset.frameHeight * tstarty, this.tileset.frameWidth * twidth, this.tileset.frameHeight * theight);
        bg.fillRect(this.tileset.frameWidth * tstartx, this.tileset.frameHeight * tstarty, this.tileset.frameWidth * twidth, this.tileset.frameHeight * theight);
        int originTileX = this.tileOrigin[0] / this.tileset.frameWidth;
        int originTileY = this.tileOrigin[1] / this.tileset.frameHeight;
        for (int i = 0; i < twidth; i++) {
            for (int j = 0; j < theight; j++) {
                int f = tileAt(originTileX + tstartx + i, originTileY + tstarty + j);
                if (f != -1) {
                    this.tileset.drawFrame(bg, f, (tstartx + i) * this.tileset.frameWidth, (tstarty + j) * this.tileset.frameHeight, false, false, true);
                }
            }
        }
    }
}
