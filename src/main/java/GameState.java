import javax.microedition.lcdui.Graphics;

/**
 * Base state with no-op hooks that the canvas calls each frame.
 */
public class GameState
{
	public int 		counter;
	public int 		stateId;
	public GameCanvas 	canvas;

	public GameState(GameCanvas canvas)
	{
		counter = 0;
		stateId = 0;
		this.canvas = null;
		this.canvas = canvas;
	}

	public void render(Graphics g)
	{
	}

	public void onPauseToggle()
	{
	}

	public void update()
	{
	}
}
