/*
 * Base for game objects: position holds 16.16 fixed-point coordinates, read as whole pixels by
 * getX and getY, which collidesWith, getScreenPos and isOffScreen build on. update, render and
 * takeDamage are empty hooks a subclass can override; markDead queues the object in the shared
 * world's deadSprites.
 */
import javax.microedition.lcdui.Graphics;

public class GameObject
{
	public Animation model;
	public int[] position;
	public int[] velocity;
	public int health;
	/**
	 * bounds[0] and bounds[1] are the min and max corner offsets from the position, each as [x,
	 * y].
	 */
	public int[][] bounds;
	public int state;
	public int stateTimer;
	public short damage;
	/**
	 * Must be set before getScreenPos, isOffScreen or markDead are used.
	 */
	public static FlyingGame world;

	public GameObject()
	{
		position = new int[2];
		velocity = new int[2];
		this.bounds = new int[2][2];
	}

	public void update()
	{
	}

	public void render(Graphics g)
	{
	}

	public final void setPosition(int x, int y)
	{
		position[0] = x;
		position[1] = y;
	}

	public final boolean collidesWith(GameObject other)
	{
		short x1 = getX();
		short y1 = getY();
		short x2 = other.getX();
		short y2 = other.getY();
		// Touching edges count as a hit, since only strict gaps return false.
		if (x1 + this.bounds[0][0] > x2 + other.bounds[1][0])
		{
			return false;
		}
		if (x1 + this.bounds[1][0] < x2 + other.bounds[0][0])
		{
			return false;
		}
		if (y1 + this.bounds[0][1] > y2 + other.bounds[1][1])
		{
			return false;
		}
		if (y1 + this.bounds[1][1] < y2 + other.bounds[0][1])
		{
			return false;
		}
		return true;
	}

	public void takeDamage(int damage)
	{
	}

	public final short getX()
	{
		return (short) (position[0] >> 16);
	}

	public final short getY()
	{
		return (short) (position[1] >> 16);
	}

	public final int[] getScreenPos()
	{
		int[] converted = new int[] { getX(), getY() };
		return world.map.toScreen(converted);
	}

	public final boolean isOffScreen()
	{
		int[] screen = getScreenPos();
		// A frame 16 wide stays on screen at x = -16 and is off at -17.
		if (screen[0] < -model.sheet.frameWidth || screen[0] > FlyingGame.screenWidth || screen[1] < -model.sheet.frameHeight || screen[1] > FlyingGame.screenHeight)
		{
			return true;
		}
		return false;
	}

	public final void markDead()
	{
		world.deadSprites.addElement(this);
	}
}
