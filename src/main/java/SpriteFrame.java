/*
 * Wraps a sheet image cut into frameWidth by frameHeight frames in a Sprite: setImage must run
 * before drawing, after which each draw sets transform, position and frame on that Sprite, clips
 * g, and paints one frame. copy shares image and sprite, so copies draw through the same Sprite.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteFrame
{
	public int cols;
	public int rows;
	public String name;
	public String imageName;
	public Image image;
	public Sprite sprite;
	public int frameWidth;
	public int frameHeight;

	public SpriteFrame()
	{
		cols = -1;
		rows = -1;
		name = "";
		imageName = "";
		image = null;
		sprite = null;
		frameWidth = 0;
		frameHeight = 0;
	}

	public final void drawFrame(Graphics g, int frameIdx, int x, int y, boolean flip, boolean mirror, boolean unused)
	{
		renderFrame(g, frameIdx, x, y, flip, mirror, x, y, frameWidth, frameHeight);
	}

	public final void drawFrameClipped(Graphics g, int frameIdx, int x, int y, boolean flip, boolean mirror, int clipX, int clipY, int clipW, int clipH)
	{
		renderFrame(g, frameIdx, x, y, flip, mirror, clipX, clipY, clipW, clipH);
	}

	private void renderFrame(Graphics g, int frameIdx, int x, int y, boolean flip, boolean mirror, int clipX, int clipY, int clipW, int clipH)
	{
		if (image == null)
		{
			return;
		}
		if (cols == -1)
		{
			// Computed once on first draw: a 64x32 image with 16x16 frames gives 4 columns and 2
			// rows.
			cols = image.getWidth() / frameWidth;
			rows = image.getHeight() / frameHeight;
		}
		int transform = 0;
		if (flip)
		{
			transform = Sprite.TRANS_MIRROR;
		}
		if (mirror)
		{
			// With both flags set, TRANS_MIRROR (2) | TRANS_MIRROR_ROT180 (1) gives 3, which is
			// TRANS_ROT180.
			transform |= Sprite.TRANS_MIRROR_ROT180;
		}
		// The clip stays set on g after painting.
		g.setClip(clipX, clipY, clipW, clipH);
		sprite.setTransform(transform);
		sprite.setPosition(x, y);
		sprite.setFrame(frameIdx);
		sprite.paint(g);
	}

	public final void drawFrameSimple(Graphics g, int frameIdx, int x, int y, boolean flip, boolean mirror)
	{
		renderFrame(g, frameIdx, x, y, flip, mirror, x, y, frameWidth, frameHeight);
	}

	public final SpriteFrame copy()
	{
		SpriteFrame copy = new SpriteFrame();
		copy.frameHeight = frameHeight;
		copy.image = image;
		copy.imageName = imageName;
		copy.name = name;
		copy.rows = rows;
		copy.cols = cols;
		copy.frameWidth = frameWidth;
		copy.sprite = sprite;
		return copy;
	}

	public final void setImage(Image img)
	{
		image = img;
		sprite = new Sprite(img, frameWidth, frameHeight);
	}
}
