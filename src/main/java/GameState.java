/*
 * Base state driven by the canvas: update and render each frame, onPauseToggle on pause changes.
 */
import javax.microedition.lcdui.Graphics;

public class GameState
{
	public int 		gameMode;
	public int 		modeTimer;
	public GameCanvas 	canvas;

	public GameState(GameCanvas canvas)
	{
		gameMode = 0;
		modeTimer = 0;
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
