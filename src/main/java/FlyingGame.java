/*
 * Runs a vertically scrolling shooter on a GameCanvas. update() advances a state machine keyed by
 * the inherited gameMode: titleStep drives the splash screens, title, main menu and ranking;
 * loadStep drives staged loading; playPhase drives stage intro, play and ending; endStep drives
 * the stage result. render() reads the same fields, so update must have built map, player and HUD
 * frames before render reaches a phase that draws them. During play, objects live in the bullets,
 * enemies and sprites Vectors; removeDeadSprites drops whatever deadSprites lists after each
 * update pass. Ten ranking scores are stored as ints in a record store and turned into display
 * lines on each title load.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class FlyingGame extends GameState {

	/**
	 * Enemy type used by the next wave. Loading step 70 resets it per stage to 1, 4 or 7, and
	 * spawnEnemyWave rerolls it after every wave.
	 */
	public int enemyType=1;
	/**
	 * Behaviour code for the next wave, cycling 1 to 6. Patterns 5 and 6 are laid out specially in
	 * spawnEnemyWave.
	 */
	public int spawnPattern=1;
	/**
	 * A wave can start only when this is a multiple of 45 before its increment, so on the first
	 * update of play and every 45th after.
	 */
	public int spawnTimer;
	public Random random;
	/**
	 * Holds two things: the step of updateLoading (0, 5, 10, 15, 20, 50, 70, 100) and the
	 * percentage drawLoading shows while loading is true. Each step therefore also moves the
	 * progress bar.
	 */
	public int loadStep=0;
	/**
	 * Starts at 200 so the first updates show the splash images. 0 loads the title, 1 waits for
	 * any key, 2 runs the main menu, 50 the ranking and 100 hands over to updateLoading.
	 */
	public int titleStep=200;
	/**
	 * 0 shows the stage name, 1 opens the black curtain, 2 flies the player in, 3 is active play
	 * and 4 runs updateEnding.
	 */
	public int playPhase=0;
	public boolean loading=false;
	public boolean showAbout;
	public boolean showHelp;
	/**
	 * The menuY at which a slide animation (menu states 4 and 5) ends.
	 */
	public int menuSlideTarget;
	public int menuX;
	public int menuY;
	public int lineHeight;
	public int menuSelection;
	public int menuPanelHeight;
	/**
	 * Menu panel state: 2 opening, 3 taking input, 4 and 5 sliding the wheel, 6 closing. Any other
	 * value leaves updateMenu idle.
	 */
	public int menuState;
	/**
	 * Counts updates within play phases 0 and 1. In phase 1 it also sets how far the curtain has
	 * opened.
	 */
	public int phaseTimer;
	/**
	 * Grows only while scrollOffset is 0, that is once the map top is reached. Stage 0 ends when
	 * it reaches 20 with no enemies left.
	 */
	public int spawnBudget;
	/**
	 * Stage-ending step 0 to 4, reset to 0 by loading step 100.
	 */
	public int endStep;
	public int endTimer;
	public GameObject boss;
	public boolean bossActive=false;
	public int totalScore = 0;
	public Animation[] enemyAnims;
	public Animation bulletAnim;
	public Animation[] bulletAnims;
	public Font font;
	/**
	 * Frame counter for each splash image in title steps 201 to 203.
	 */
	public int imageTimer;
	public Image titleImage;
	/**
	 * Ten scores kept in descending order by insertRanking.
	 */
	public int[] rankScores;
	/**
	 * A title line, a blank line, then one line per rankScores entry.
	 */
	public String[] rankLines;
	/**
	 * Index in rankScores of the score just inserted, or -1. drawMenu adds 2 to skip the two
	 * header lines.
	 */
	public int highlightRow = -1;
	/**
	 * True while the boss warning panel is open. It shares menuState and menuPanelHeight with the
	 * pause menu, so the pause key is ignored meanwhile.
	 */
	public boolean bossWarning=false;

	/**
	 * When set, the next render sleeps 500 ms, opens the pause menu if play is active and clears
	 * the flag.
	 */
	public static boolean pauseAfterLoad;
	public static int screenWidth = 240;
	public static int screenHeight = 320;
	/**
	 * Quarter-wave table indexed by whole degrees 0 to 90. sinLookup mirrors it for the other
	 * three quadrants.
	 */
	public static short[] sinTable = new short[]{
			0, 18, 36, 54, 71, 89, 107, 125, 143, 160, 178, 195, 213, 230, 248, 265,
			282, 299, 316, 333, 350, 367, 384, 400, 416, 433, 449, 465, 481, 496,
			512, 527, 543, 558, 573, 587, 602, 616, 630, 644, 658, 672, 685, 698,
			711, 724, 737, 749, 761, 773, 784, 796, 807, 818, 828, 839, 849, 859,
			868, 878, 887, 896, 904, 912, 920, 928, 935, 943, 949, 956, 962, 968,
			974, 979, 984, 989, 994, 998, 1002, 1005, 1008, 1011, 1014, 1016, 1018, 1020,
			1022, 1023, 1023, 1024, 1024};

	/**
	 * Indexed by stage and drawn centred during play phase 0.
	 */
	public static String[] mapNames = new String[]{"云之界郊外", "彩虹通道", "云彩之塔"};
	/**
	 * Rows are chosen by loadAnimation's dataIndex and passed unchanged to
	 * GameCanvas.loadPatchedImage.
	 */
	public static final byte[][] palettePatches = {
			new byte[]{0, 0, 0, 30, 30, 30, 14, 52, 25, 54, 54, 54, -88, 0, 68, 60, 60, 60, 28, 106, 50, -6, 0, 72, 39, 123, 43, 89, 89, 89, -3, 0, -117, 108, 108, 108, 59, -62, 64, 78, -12, 86, -78, -78, -78, -73, -73, -73, -112, -24, 117, 118, -3, -128, -30, -30, -30, -35, -4, -47, -3, -3, -22, -1, -1, -1},
			new byte[]{0, 0, 0, 72, 11, 3, 109, 0, 30, 0, 77, 63, -111, 22, 7, -91, 24, 71, -37, 0, 60, 0, -101, 127, -2, 48, -112, -12, 71, 119, 0, -67, -88, 32, -37, -35, 0, -2, -1, -10, -112, -66, 23, -3, -20, -2, -114, -17, 46, -2, -1, 64, -2, -1, 120, -14, -8, -3, -59, -16, -16, -2, -2, -1, -1, -1},
			new byte[]{0, 0, 0, 0, 3, 37, 0, 8, 75, 13, 38, -105, 26, 77, -2, 12, 117, -16, 84, -89, -3, 26, -21, -1, 123, -20, -1, -88, -2, -1, -39, -13, -1, -10, -2, -1, -1, -1, -1},
			new byte[]{0, 0, 0, 54, 37, 17, 108, 0, -124, -109, 0, -57, 108, 77, 32, -51, 0, -1, -38, 0, -3, -3, 0, -2, -25, -110, -4, -4, -14, -7, -1, -1, -1, 78, -67, -10, -78, -78, -78},
			new byte[]{0, 0, 0, 32, 35, 0, 55, 55, 56, 65, 71, 0, 0, 116, 20, 116, 87, 0, 110, 111, 112, 113, 115, 113, 118, 118, 118, 0, -23, 40, 63, -46, 93, -53, -92, 1, -84, -84, -84, -22, -81, 1, -80, -80, -80, -76, -76, -76, -52, -52, -52, 126, -2, -70, -1, -45, 73, -88, -3, -88, -37, -37, -37, -2, -2, 2, -26, -26, -26, -28, -24, -28, -20, -20, -20, -1, -2, -110, -3, -3, -86, -1, -1, -1},
			new byte[]{0, 0, 0, 32, 35, 0, 65, 71, 0, 116, 87, 0, -53, -92, 1, -22, -81, 1, -1, -45, 73, -2, -2, 2, -1, -2, -110, -3, -3, -86, -1, -1, -1}
	};
	/**
	 * Replaced in the static initializer by wrapped lines from wrapText.
	 */
	public static Vector helpText = new Vector();
	public static Vector aboutText;
	/**
	 * handleMenuAction compares entries by reference, so items passed to it must be these same
	 * String objects.
	 */
	public static String[] mainMenu = new String[]{"开始游戏", "游戏帮助", "关     于", "排  行  榜", "退出游戏"};
	public static String[] pauseMenu = new String[]{"返回游戏", "游戏帮助", "结束游戏"};
	/**
	 * Single line shown in the boss warning panel.
	 */
	public static String[] dangerText = new String[]{"危险！！！！"};

	public Vector bullets;
	public TileMap map;
	/**
	 * 16.16 fixed-point scroll speed. It is 65536 (one pixel per update) while the camera climbs
	 * and 0 once the map top is reached. Boss spawning and spawnBudget test that 0.
	 */
	public int scrollOffset;
	public Vector sprites;
	public Vector enemies;
	/**
	 * Objects listed here are removed from the other three lists by removeDeadSprites after each
	 * update pass.
	 */
	public Vector deadSprites;
	public Player2 player;

	/**
	 * Current stage 0 to 2. It indexes mapNames, map files, music and enemy tables.
	 */
	public byte stage;
	/**
	 * Twelve entries. Index 0 counts spawned enemies for item drops; higher indices are read per
	 * enemy type as kill counts by drawStageResult.
	 */
	public int[] killCounts;

	public Animation itemAnim;
	public Image hudIcon;
	public SpriteFrame hudLeft;
	public SpriteFrame hudRight;
	/**
	 * Splash images shown in title steps 201 to 203, then released in step 204.
	 */
	public Image[] screenImages;

	public Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Index of the first visible line in the help or about view. It moves by whole pages.
	 */
	public int helpScroll;
	//每页显示的行数
	public int helpLinesPerPage = screenHeight / smallFont.getHeight() - 2;

	public void onPauseToggle() {
		// Acts only during active play (playPhase 3). On the title screen, the game-over screen
		// and during stage intros nothing changes.
		if (gameMode != 0 && gameMode != 100 && playPhase == 3) {
			// Centres the wheel on the first pause entry. drawMenu draws the selected entry third,
			// so it lands at screenHeight / 2 - 24 + lineHeight.
			menuX = (screenWidth - font.stringWidth(pauseMenu[0])) / 2;
			menuY = screenHeight / 2 - 24 - lineHeight;
			menuState = 2;
			menuPanelHeight = 0;
			menuSelection = 0;
			gameMode = 50;
		}
	}

	/**
	 * Returns null when createImage throws IOException. The leading slash resolves the name from
	 * the root of the application's resources.
	 */
	private static Image loadImage(String assetName) {
		Image img = null;
		try {
			img = Image.createImage("/" + assetName);
		} catch (IOException ignored) {
		}
		return img;
	}

	public FlyingGame(GameCanvas gc) {
		super(gc);
		// The statics are reset here because other code reads them as class-wide screen bounds.
		screenWidth = 240;
		screenHeight = 320;
		random = new Random();
		GameObject.world = this;
		initLists();
		gc.setMusicFiles(new String[]{"/title.mid", "/stage1.mid", "/stage2.mid", "/stage3.mid"});
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		// Menu row spacing: the font baseline plus 14 pixels.
		lineHeight = font.getBaselinePosition() + 14;
		gameMode = 0;
		stage = 0;
	}

	/**
	 * Called once per frame. Mode 0 is the title, 100 is game over; every other mode goes through
	 * updatePlay, with modes 2 (play) and 50 (pause) getting extra handling.
	 */
	public final void update() {
		if (gameMode == 0) {
			updateTitle();
		} else if (gameMode == 100) {
			// This cleanup repeats on every game-over update. releaseStage and the null check on
			// map let it run on already released state.
			releaseStage();
			player = null;
			if (map != null) {
				map.release();
			}

			map = null;
			boss = null;
			canvas.clearCaches();

			// The post-increment test passes on the 52nd game-over update. The score then enters
			// the ranking and the title restarts at step 0. updateLoading reuses modeTimer for its
			// waits.
			if (modeTimer++ > 50) {
				// Uses the rankScores loaded when the title last ran. Setting titleStep to 0 makes
				// the title rebuild rankLines, so the new score appears.
				highlightRow = insertRanking(totalScore);
				modeTimer = 0;
				gameMode = 0;
				stage = 0;
				bossActive = false;
				killCounts = null;
				spawnPattern = 0;
				spawnTimer = 0;
				spawnBudget = 0;
				enemyType = 0;
				totalScore = 0;
				menuSelection = 0;
				titleStep = 0;
			}
		} else {
			// Runs for every game mode except 0 and 100, including the pause menu (50) and stage end
			// (3).
			updatePlay();
			if (gameMode == 2) {
				// The camera moves before spawning because spawnEnemies places enemies relative to
				// the updated map.scrollOffset[1]. Objects update next, and only then does the
				// boss warning check run.
				updateCamera();
				spawnEnemyWave();
				updateSprites();
				// The warning opens while the view's top is between screenHeight / 8 and
				// screenHeight / 4, that is 40 to 80 pixels with a 320-pixel screen. Once at or
				// below 40 the panel switches to closing, and updateMenu returns true after it
				// shuts.
				if (!bossWarning && map.scrollOffset[1] < screenHeight / 4 && map.scrollOffset[1] > screenHeight / 8) {
					bossWarning = true;
					menuState = 2;
					menuPanelHeight = 0;
					menuSelection = 0;
				}
				if (bossWarning) {
					if (map.scrollOffset[1] <= screenHeight / 8) {
						menuState = 6;
					}
					// Mode 2 takes no input in state 3, so only the scroll check above can close
					// this panel.
					if (updateMenu(dangerText, 2, 10)) {
						bossWarning = false;
					}
				}
				if ((canvas.keyAction == canvas.keyLeft || canvas.keyAction == 22) && !bossWarning) {
					menuX = (screenWidth - font.stringWidth(pauseMenu[0])) / 2;
					menuY = screenHeight / 2 - 24 - lineHeight;
					menuState = 2;
					menuPanelHeight = 0;
					menuSelection = 0;
					gameMode = 50;
				}
			} else if (gameMode == 50 && updateMenu(pauseMenu, 0, 30)) {
				// Selection -1 comes from the back key in updateMenu and resumes like entry 0.
				// Selection 1 (help) arrives here on every update while help is shown, because
				// updateMenu then returns true, and falls through so the pause menu stays.
				if (menuSelection <= 0) {
					gameMode = 2;
				} else if (menuSelection == 2) {
					// Ending from the pause menu goes straight to the title without entering
					// totalScore in the ranking.
					releaseStage();
					player = null;
					boss = null;
					map.release();
					map = null;
					gameMode = 0;
					titleStep = 0;
					stage = 0;
					bossActive = false;
					killCounts = null;
					spawnPattern = 0;
					spawnBudget = 0;
					enemyType = 0;
					totalScore = 0;
					menuSelection = 0;
				}
			}
		}
	}

	/**
	 * Each list's size is re-read on every pass, so objects appended during an update, for example
	 * through addSprite, are updated in the same frame. Removal waits until all updates finish,
	 * which keeps the indices stable.
	 */
	private void updateSprites() {
		player.update();

		//子弹
		for (int i = 0; i < bullets.size(); i++) {
			GameObject obj = (GameObject) bullets.elementAt(i);
			obj.update();
		}
		//敌人
		for (int i = 0; i < enemies.size(); i++) {
			GameObject obj = (GameObject) enemies.elementAt(i);
			obj.update();
		}
		//其他精灵
		for (int i = 0; i < sprites.size(); i++) {
			GameObject obj = (GameObject) sprites.elementAt(i);
			obj.update();
		}
		removeDeadSprites();
	}

	public final void render(Graphics g) {
		// Blocks the painting thread for half a second before opening the pause menu.
		if (pauseAfterLoad) {
			try {
				Thread.sleep(500L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (gameMode != 0 && playPhase == 3) {
				menuX = (screenWidth - font.stringWidth(pauseMenu[0])) / 2;
				menuY = screenHeight / 2 - 24 - lineHeight;
				menuState = 2;
				menuPanelHeight = 0;
				menuSelection = 0;
				gameMode = 50;
			}
			pauseAfterLoad = false;
		}
		g.setColor(0);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setFont(this.font);
		// The loading, about and help views cover everything else, so they are drawn alone and
		// return early.
		if (loading) {
			drawLoading(g);
			return;
		}
		if (showAbout) {
			drawScrollText(g, aboutText);
			return;
		}
		if (showHelp) {
			drawScrollText(g, helpText);
			return;
		}
		if (gameMode == 0) {
			drawTitleScreen(g);
			return;
		}
		if (gameMode == 100) {
			g.setColor(0xFF0000);
			drawCenteredText(g, "游戏结束", 0, 0, screenWidth, screenHeight);
			return;
		}
		// Draws the intro and ending scenes. In phase 3 it draws nothing, leaving the play drawing
		// below to do the work.
		drawPhaseScene(g);
		if (gameMode == 2 || gameMode == 50) {
			// Later draws cover earlier ones: map, sprites, enemies, bullets, player, HUD, then
			// the pause panel and the warning on top.
			if (map != null) {
				map.paint(g);
			}

			if (sprites != null) {
				for (int i = 0; i < sprites.size(); i++) {
					GameObject gobj;
					if ((gobj = (GameObject) sprites.elementAt(i)) != null) {
						gobj.render(g);
					}
				}
			}

			if (enemies != null) {
				for (int i = 0; i < enemies.size(); i++) {
					GameObject gobj;
					if ((gobj = (GameObject) enemies.elementAt(i)) != null) {
						gobj.render(g);
					}
				}
			}

			if (bullets != null) {
				for (int i = 0; i < bullets.size(); i++) {
					GameObject gobj;
					if ((gobj = (GameObject) bullets.elementAt(i)) != null) {
						gobj.render(g);
					}
				}
			}

			if (player != null) {
				player.render(g);
				drawTopHud(g);
				drawBottomHud(g);
			}
			if (gameMode == 50) {
				drawMenuWithCurtain(g, pauseMenu, menuX, menuY, menuState == 3, 0);
			}
			if (bossWarning) {
				drawDangerWarning(g);
			}
		}
	}

	/**
	 * Sets red itself, so the text is red whatever colour the caller set before.
	 */
	private void drawCenteredText(Graphics g, String text, int x, int y, int w, int h) {
		int tw = font.stringWidth(text);
		int th = font.getHeight();
		int ix = x + (w - tw) / 2;
		int iy = y + (h - th) / 2;
		g.setColor(0xFF0000);
		g.drawString(text, ix, iy, Graphics.TOP | Graphics.LEFT);
	}

	private void drawLoading(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(0xFFFFFF);
		g.drawString("读取中", screenWidth / 2, screenHeight / 2 - 1, Graphics.BOTTOM | Graphics.HCENTER);
		// Bar height is a eighteenth of the screen but at least 12, which gives 17 at a height of
		// 320.
		int h = screenHeight / 18;
		if (h < 12) {
			h = 12;
		}
		int y = screenHeight / 2 + 1;
		g.setColor(0x242A45);
		fillRoundedRect(g, 1, y, screenWidth - 2, h);
		g.setColor(0xCECECE);
		// Fill width is proportional to loadStep. For example, 60 gives 60 * 234 / 100 = 140
		// pixels.
		fillRoundedRect(g, 2, y + 2, loadStep * (screenWidth - 6) / 100, h - 4);
	}

	/**
	 * Two overlapping rectangles leave the four corner pixels unpainted, giving a slightly rounded
	 * bar. Heights of 2 or less are filled plainly.
	 */
	private static void fillRoundedRect(Graphics g, int x, int y, int w, int h) {
		if (h <= 2) {
			g.fillRect(x, y, w, h);
			return;
		}
		g.fillRect(x, y + 1, w, h - 2);
		g.fillRect(x + 1, y, w - 2, h);
	}

	public static final void fillCircle(Graphics myGraphics, int centerX, int centerY, int radius) {
		fillCircle(myGraphics, centerX, centerY, radius, 0xFFFFFF);
	}

	/**
	 * Resets the clip to the whole screen first, so any earlier clip cannot cut the circle.
	 */
	public static final void fillCircle(Graphics myGraphics, int centerX, int centerY, int radius, int color) {
		myGraphics.setColor(color);
		myGraphics.setClip(0, 0, screenWidth, screenHeight);
		myGraphics.fillArc(centerX - radius, centerY - radius, radius << 1, radius << 1, 0, 360);
	}

	private void drawTitleScreen(Graphics g) {
		// Step 0 loads the title within a single update, so nothing is drawn. During steps 100 and
		// 200 render shows the loading view instead of calling this.
		if (titleStep == 0) {
			return;
		}
		if (titleStep >= 200) {
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, screenWidth, screenHeight);
			// Steps 200 and 204 leave only the white background.
			if (titleStep == 201) {
				// With a TOP | LEFT anchor the centring offset is computed by hand, while
				// HCENTER | VCENTER below centres on the point.
				g.drawImage(this.screenImages[0], (screenWidth - this.screenImages[0].getWidth()) / 2, (screenHeight - this.screenImages[0].getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
			} else if (titleStep == 202) {
				g.drawImage(this.screenImages[1], (screenWidth - this.screenImages[1].getWidth()) / 2, (screenHeight - this.screenImages[1].getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
			} else if (titleStep == 203) {
				g.drawImage(this.screenImages[2], screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
			}
			return;
		}
		g.drawImage(this.titleImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
		// The title image is drawn behind every other title step.
		if (titleStep == 1) {
			g.setColor(0xFF0000);
			String text = "按任意键进入";
			g.drawString(text, (screenWidth - font.stringWidth(text)) / 2, screenHeight - (font.getBaselinePosition() + 10), Graphics.TOP | Graphics.LEFT);
		} else if (titleStep == 2) {
			drawMenuWithCurtain(g, mainMenu, menuX, menuY, menuState == 3, 0);
			g.setColor(0xFF0000);
			g.setClip(0, 0, screenWidth, screenHeight);
			String text = "按确认键确定";
			g.drawString(text, (screenWidth - font.stringWidth(text)) / 2, screenHeight - (font.getBaselinePosition() + 10), Graphics.TOP | Graphics.LEFT);
		} else if (titleStep == 50) {
			drawMenuWithCurtain(g, rankLines, menuX, menuY, menuState == 3, 1);
			g.setColor(0xFF0000);
			g.setClip(0, 0, screenWidth, screenHeight);
			String text = "按确认键确定";
			g.drawString(text, (screenWidth - font.stringWidth(text)) / 2, screenHeight - (font.getBaselinePosition() + 10), Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Draws two 2-pixel white bars at menuPanelHeight + 2 above and below the screen centre, then
	 * a black band between them. It leaves the clip set to that band, so the menu text drawn next
	 * is cut to it; callers reset the clip afterwards.
	 */
	private void drawCurtain(Graphics g) {
		g.setColor(0xFFFFFF);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.fillRect(0, screenHeight / 2 - menuPanelHeight - 2, screenWidth, 2);
		g.fillRect(0, screenHeight / 2 + menuPanelHeight + 2, screenWidth, 2);
		g.setClip(0, screenHeight / 2 - menuPanelHeight, screenWidth, menuPanelHeight * 2 + 2);
		g.setColor(0);
		g.fillRect(0, screenHeight / 2 - menuPanelHeight, screenWidth, menuPanelHeight * 2 + 2);
	}

	/**
	 * Type 0 draws a five-row wheel from menuSelection - 2 to + 2, wrapping through (i + length) %
	 * length. With the three-entry pause menu and selection 0 the rows are entries 1, 2, 0, 1, 2.
	 * Type 1 is the ranking list and type 2 plain centred lines. The x argument is used only by
	 * type 0.
	 */
	private void drawMenu(Graphics g, String[] items, int x, int y, boolean selectedOpen, int listType) {
		int visible = 0;
		if (listType == 0) {
			for (int i = menuSelection - 2; i < menuSelection + 3; i++) {
				int index = (i + items.length) % items.length;
				// selectedOpen is true only in menu state 3, so the selection stays grey while the
				// panel opens, slides or closes.
				if (index == menuSelection && selectedOpen) {
					g.setColor(0xFFFFFF);
				} else {
					g.setColor(0x808080);
				}
				g.drawString(items[index], x, y + lineHeight * visible, Graphics.TOP | Graphics.LEFT);
				visible++;
			}
		} else if (listType == 1) {
			g.setColor(0xffffff);
			for (int i = 0; i < items.length; i++) {
				int textX = (screenWidth - font.stringWidth(items[i])) / 2;
				// Rows 0 and 1 are the header, so rank index r sits in row r + 2.
				if (highlightRow + 2 == i) {
					g.setColor(0xFF0000);
				} else {
					g.setColor(0xffffff);
				}
				g.drawString(items[i], textX, y + (font.getBaselinePosition() + 5) * i, Graphics.TOP | Graphics.LEFT);
			}

			// An up arrow shows while the list top is above the band, and a down arrow while its
			// bottom is below it. These are the same limits updateMenu clamps menuY to.
			if (menuState == 3) {
				if (this.menuY < screenHeight / 2 - menuPanelHeight + 2) {
					drawArrow(g, screenWidth / 2, screenHeight / 2 - menuPanelHeight - 15, 2, 0xffffff);
				}
				int listHeight = items.length * (font.getBaselinePosition() + 5);
				if (this.menuY > screenHeight / 2 + menuPanelHeight - listHeight) {
					drawArrow(g, screenWidth / 2, screenHeight / 2 + menuPanelHeight + 15, 3, 0xffffff);
				}
			}
		} else if (listType == 2) {
			g.setColor(0xffffff);
			for (int i = 0; i < items.length; i++) {
				int textX = (screenWidth - font.stringWidth(items[i])) / 2;
				g.drawString(items[i], textX, y + (font.getBaselinePosition() + 5) * i, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	private void drawMenuWithCurtain(Graphics g, String[] items, int x, int y, boolean selectedOpen, int listType) {
		drawCurtain(g);
		drawMenu(g, items, x, y, selectedOpen, listType);
	}

	/**
	 * Fills a 60-degree wedge of a 50-pixel circle and clips it to a 9-pixel strip next to the
	 * centre, leaving a small triangle whose tip is the centre. Direction 2 keeps the strip below
	 * the centre of a downward wedge, so it points up; direction 3 keeps the strip above an upward
	 * wedge and points down. Other values only set the colour.
	 */
	private static void drawArrow(Graphics g, int cx, int cy, int direction, int color) {
		g.setColor(color);

		switch (direction) {
			case 0:
			case 1:
				g.setClip(cx - 25 + (direction == 0 ? 25 : 18), cy - 25, 9, 50);
				g.fillArc(cx - 25, cy - 25, 50, 50, direction == 0 ? -30 : 150, 60);
				break;
			case 2:
			case 3:
				g.setClip(cx - 25, cy - 25 + (direction == 2 ? 25 : 18), 50, 9);
				g.fillArc(cx - 25, cy - 25, 50, 50, direction == 2 ? -120 : 60, 60);
				break;
		}
	}

	private void drawDangerWarning(Graphics g) {
		g.setColor(0x0FFFFF);
		int x = (screenWidth - font.stringWidth(dangerText[0])) / 2;
		int y = screenHeight / 2 - 5;
		drawMenuWithCurtain(g, dangerText, x, y, true, 2);
	}

	/**
	 * Phase 0 draws only the stage name, and phases 1, 2 and 4 draw the map. Phase 3 is drawn by
	 * render itself.
	 */
	private void drawPhaseScene(Graphics g) {
		switch (playPhase) {
			case 0:
				g.setColor(0x0FFFFF);
				drawCenteredText(g, mapNames[stage], 0, 0, screenWidth, screenHeight);
				break;
			case 1:
				map.paint(g);
				g.setColor(0);
				// The black bars shrink by 4 pixels per side on each update, opening from the
				// screen centre outward.
				g.fillRect(0, 0, screenWidth / 2 - phaseTimer * 4, screenHeight);
				g.fillRect(screenWidth / 2 + phaseTimer * 4, 0, screenWidth, screenHeight);
				break;
			case 2:
				map.paint(g);
				player.render(g);
				drawTopHud(g);
				drawBottomHud(g);
				break;
			case 4:
				if (map != null) {
					map.paint(g);
					player.render(g);
					drawTopHud(g);
					drawBottomHud(g);
				}
				drawStageResult(g);
				break;
		}
	}

	private void drawStageResult(Graphics g) {
		// endStep 2 closes black bars from both edges by 4 pixels per update. endStep 3 draws the
		// result table.
		if (endStep == 2) {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0);
			g.fillRect(0, 0, endTimer * 4, screenHeight);
			g.fillRect(screenWidth - endTimer * 4, 0, endTimer * 4, screenHeight);
			return;
		} else if (endStep == 3) {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			int n = 0;
			for (int j = 1; j <= 3; j++) {
				// Stage s lists enemy types 3s + 1 to 3s + 3, for example 4, 5 and 6 for stage 1.
				// The bound check stops at the end of Enemy.enemyNames.
				int index = stage * 3 + j;
				if (index >= Enemy.enemyNames.length) {
					break;
				}
				n++;
				String name = Enemy.enemyNames[index];
				int count = killCounts[index];
				int score = count * Enemy.rewards[index];
				String s = name + "x" + count;
				g.setColor(0xFFFFFF);
				g.drawString(s, 2, (j - 1) * (font.getBaselinePosition() + 10) + 5, Graphics.TOP | Graphics.LEFT);
				s = score + "";
				g.drawString(s, screenWidth - 2 - font.stringWidth(s), (j - 1) * (font.getBaselinePosition() + 10) + 5, Graphics.TOP | Graphics.LEFT);
			}
			// The boss rows are always shown with a count of 1: type 9 after stage 1, types 10 and
			// 11 after stage 2. n keeps counting rows so the total comes last.
			if (stage == 1) {
				String s = Enemy.enemyNames[9] + "x1";
				g.drawString(s, 2, n * (font.getBaselinePosition() + 10) + 5, Graphics.TOP | Graphics.LEFT);
				s = Enemy.rewards[9] + "";
				g.drawString(s, screenWidth - 2 - font.stringWidth(s), n * (font.getBaselinePosition() + 10) + 5, Graphics.TOP | Graphics.LEFT);
				n++;
			}
			if (stage == 2) {
				String s = Enemy.enemyNames[10] + "x1";
				g.drawString(s, 2, n * (font.getBaselinePosition() + 10) + 5, Graphics.TOP | Graphics.LEFT);
				s = Enemy.rewards[10] + "";
				g.drawString(s, screenWidth - 2 - font.stringWidth(s), n * (font.getBaselinePosition() + 10) + 5, Graphics.TOP | Graphics.LEFT);
				n++;
				s = Enemy.enemyNames[11] + "x1";
				g.drawString(s, 2, n * (font.getBaselinePosition() + 10) + 5, Graphics.TOP | Graphics.LEFT);
				s = Enemy.rewards[11] + "";
				g.drawString(s, screenWidth - 2 - font.stringWidth(s), n * (font.getBaselinePosition() + 10) + 5, Graphics.TOP | Graphics.LEFT);
				n++;
			}
			String text = "总计";
			g.drawString(text, 2, n * (font.getBaselinePosition() + 10) + 5, Graphics.TOP | Graphics.LEFT);
			text = "" + totalScore;
			g.drawString(text, screenWidth - 2 - font.stringWidth(text), n * (font.getBaselinePosition() + 10) + 5, Graphics.TOP | Graphics.LEFT);
			text = "按确认键继续";
			g.drawString(text, (screenWidth - font.stringWidth(text)) / 2, screenHeight - font.getBaselinePosition() - 5, Graphics.TOP | Graphics.LEFT);
		}
	}

	private void drawTopHud(Graphics g) {
		// The bar width is scaled against 800 health: 400 health fills half the frame width.
		int barWidth = hudRight.frameWidth * player.health / 800;
		hudLeft.drawFrameSimple(g, 0, 2, 2, false, false);
		hudRight.drawFrameClipped(g, 0, 8, 5, false, false, 8, 5, barWidth, 3);
		g.setClip(0, 0, screenWidth, screenHeight);
		for (int i = 0; i < player.lives; i++) {
			// Life icons are 13 pixels apart in a row under the health bar.
			int x = 2 + i * 13;
			int y = 15;
			g.drawImage(this.hudIcon, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	private void drawBottomHud(Graphics g) {
		int barWidth = hudRight.frameWidth * player.charge / 100;
		// The charge bar is scaled against 100. Shifting its start right by the missing width
		// makes it shrink toward the right edge.
		int barGap = hudRight.frameWidth - barWidth;
		int x = screenWidth - 2 - hudLeft.frameWidth + 6 + barGap;
		hudLeft.drawFrameSimple(g, 1, screenWidth - 2 - hudLeft.frameWidth, 2, false, false);
		hudRight.drawFrameClipped(g, 1, screenWidth - 2 - hudLeft.frameWidth + 6, 5, false, false, x, 5, barWidth, 3);
	}

	/**
	 * Forces an immediate paint from inside update, so the loading bar can advance several times
	 * within one long update step.
	 */
	private void flushScreen() {
		canvas.repaint();
		canvas.serviceRepaints();
	}

	private Animation loadAnimation(String id, String imageName, int dataIndex) {
		System.out.println("oldani=" + id);
		Animation ani = canvas.getModel(id);
		// The PNG bytes are read from the /anims/ folder, and dataIndex picks the palettePatches
		// row applied to them.
		byte[] png = canvas.readResource("/anims/" + imageName);
		// The sheet is copied before its image is replaced, so the original SpriteFrame keeps its
		// image. The new image is built from the PNG bytes and the palettePatches row.
		SpriteFrame frame = ani.sheet.copy();
		System.out.println("in the getExtraAnimation =" + imageName);
		frame.setImage(GameCanvas.loadPatchedImage(png, 0, palettePatches[dataIndex]));
		ani.sheet = frame;
		return ani;
	}

	/**
	 * Drops the sheet images of the enemy and bullet animations. bulletAnim and itemAnim are only
	 * dereferenced, not cleared.
	 */
	private void releaseAnimations() {
		int i;
		if (enemyAnims != null) {
			for (i = 0; i < enemyAnims.length; i++) {
				if (enemyAnims[i] != null) {
					enemyAnims[i].sheet.image = null;
					enemyAnims[i] = null;
				}
			}
		}
		bulletAnim = null;
		itemAnim = null;
		if (bulletAnims != null) {
			for (i = 0; i < bulletAnims.length; i++) {
				if (bulletAnims[i] != null) {
					bulletAnims[i].sheet.image = null;
					bulletAnims[i] = null;
				}
			}
		}
	}

	/**
	 * Slots are indexed by enemy type, and the unused ones stay null. Stage 1 recolours stage 0
	 * sheets for types 4 to 6; stage 2 fills types 7 to 12, three of them recoloured.
	 */
	private void loadStageAnimations() {
		enemyAnims = new Animation[13];
		if (stage == 0) {
			enemyAnims[1] = canvas.getModel("aniEnemy_1");
			enemyAnims[2] = canvas.getModel("aniEnemy_2");
			enemyAnims[3] = canvas.getModel("aniEnemy_3");
		} else if (stage == 1) {
			enemyAnims[4] = loadAnimation("aniEnemy_1", "obj_e001.png", 0);
			enemyAnims[5] = loadAnimation("aniEnemy_3", "obj_e003.png", 1);
			enemyAnims[6] = loadAnimation("aniEnemy_4", "obj_e004.png", 2);

			enemyAnims[9] = canvas.getModel("aniEnemy_6");
			enemyAnims[12] = canvas.getModel("aniEnemy_7");
		} else if (stage == 2) {
			enemyAnims[7] = canvas.getModel("aniEnemy_4");
			enemyAnims[8] = loadAnimation("aniEnemy_4", "obj_e004.png", 3);
			enemyAnims[10] = loadAnimation("aniEnemy_6", "obj_e006.png", 4);
			enemyAnims[11] = canvas.getModel("aniEnemy_5");
			enemyAnims[12] = loadAnimation("aniEnemy_7", "obj_e007.png", 5);
		}

		bulletAnim = canvas.getModel("ani_bullet_2");
		this.itemAnim = canvas.getModel("aniItem_1");
		bulletAnims = new Animation[3];
		bulletAnims[0] = canvas.getModel("ani_bullet_0");
		bulletAnims[1] = canvas.getModel("ani_bullet_1");
		bulletAnims[2] = canvas.getModel("aniRock");
	}

	/**
	 * Each step returns after one unit of work, so render can draw the bar between steps. Steps 5
	 * and 15 wait 12 updates each: the post-increment test first passes at 11.
	 */
	private void updateLoading() {
		switch (loadStep) {
			case 0:
				releaseStage();
				initLists();

				if (map != null) {
					map.release();
				}

				map = null;
				canvas.clearCaches();
				loadStep = 5;
				modeTimer = 0;
				return;
			case 5:
				if (modeTimer++ > 10) {
					modeTimer = 0;
					loadStep = 10;
				}
				break;
			case 10:
				// The map file name and key both use the stage number, for example /m1.bin and
				// map1.
				map = canvas.findMap("/m" + stage + ".bin", "map" + stage);
				map.wrapping = false;
				canvas.loadBackground(stage);
				canvas.loadData("/m" + stage + ".bin");
				map.setup(canvas.getFrame(map.name), null, 0, 0, screenWidth, screenHeight);
				// Starts the view at the bottom of the map, horizontally centred, so play scrolls
				// upward.
				map.moveTo(new int[]{screenWidth / 2, map.mapPixelSize[1] - screenHeight / 2});
				canvas.clearCaches();
				loadStep = 15;
				return;
			case 15:
				if (modeTimer++ > 10) {
					modeTimer = 0;
					loadStep = 20;
				}
				break;
			case 20:
				canvas.loadAnimations();
				canvas.loadData("/1.bin");
				loadStep = 50;
				return;
			case 50:
				loadStageAnimations();
				this.hudIcon = canvas.getImage("obj_f006.png");
				this.hudLeft = canvas.getFrame("tile_slot_0");
				this.hudRight = canvas.getFrame("tile_slot_1");
				// The player object is kept between stages and only its state is reset. It is
				// created fresh after the title because game over sets it to null.
				if (player == null) {
					player = new Player2();
				} else {
					player.stateTimer = 0;
					player.state = 1;
				}
				player.loadSprites();
				canvas.clearCaches();
				loadStep = 70;
				return;
			case 70:
				enemyType = stage == 0 ? 1 : stage == 1 ? 4 : 7;
				spawnPattern = 1;
				spawnTimer = 0;
				bossActive = false;
				boss = null;
				killCounts = new int[12];
				loadStep = 100;
				return;
			case 100:
				loadStep = 0;
				playPhase = 0;
				endStep = 0;
				phaseTimer = 0;
				endTimer = 0;
				// Game mode 1 hands over to updatePlay, starting at phase 0.
				gameMode = 1;
				loading = false;
		}
	}

	/**
	 * Empties and drops the object lists, HUD frames and stage animations. Callers then run
	 * initLists before play resumes.
	 */
	private void releaseStage() {
		canvas.clearCaches();
		if (sprites != null) {
			sprites.removeAllElements();
		}

		sprites = null;
		if (enemies != null) {
			enemies.removeAllElements();
		}
		sprites = null;
		if (deadSprites != null) {
			deadSprites.removeAllElements();
		}
		deadSprites = null;
		if (player != null) {
			player.clearSprites();
		}
		if (hudLeft != null) {
			hudLeft.image = null;
			hudLeft = null;
		}
		if (hudRight != null) {
			hudRight.image = null;
			hudRight = null;
		}

		hudIcon = null;
		releaseAnimations();
	}

	private void startMusic() {
		// Resets the canvas and then gives it the music list again, keeping track numbers 0 to 3
		// valid for playTrack.
		canvas.reset();
		String[] musicPaths = new String[]{"/title.mid", "/stage1.mid", "/stage2.mid", "/stage3.mid"};
		canvas.setMusicFiles(musicPaths);
	}

	private void showLoadProgress(int value) {
		loadStep = value;
		flushScreen();
	}

	/**
	 * Start, ranking and the pause entries only start closing the panel. The caller decides by
	 * menuSelection once updateMenu reports it closed. Help and about set flags that updateMenu
	 * handles from the next update on.
	 */
	private void handleMenuAction(String option) {
		if (option == mainMenu[0]) {
			canvas.playTrack(-1, false);
			menuState = 6;
		} else if (option == mainMenu[1]) {
			// 游戏帮助
			showHelp = true;
			return;
		} else if (option == mainMenu[2]) {
			// 关于
			showAbout = true;
			return;
		} else if (option == mainMenu[3]) {
			// 排行榜
			menuState = 6;
		} else if (option == mainMenu[4]) {
			//退出游戏
			canvas.playTrack(-1, false);
			canvas.quit();
		} else if (option == pauseMenu[0]) {
			menuState = 6;
		} else if (option == pauseMenu[2]) {
			menuState = 6;
		}
	}

	/**
	 * Returns true while about or help is shown, after handling their keys; otherwise it returns
	 * true only when a closing panel falls below 0. The panel opens 4 pixels per update: with
	 * panelHeight 30 it goes 4, 8 … 32, is clamped to 30 and takes input from the next update.
	 * Closing from 30 reaches -2 after 8 updates.
	 */
	private boolean updateMenu(String[] items, int mode, int panelHeight) {
		if (showAbout) {
			if (canvas.lastKey == canvas.keyRight || canvas.lastKey == -7) {
				showAbout = false;
			}
			return true;
		} else if (showHelp) {
			if (canvas.lastKey == canvas.keyRight || canvas.lastKey == -7) {
				showHelp = false;
				helpScroll = 0;
			} else if (canvas.lastKey == Canvas.UP) {
				// Pages back only when not already at the top.
				if (helpScroll != 0)
					helpScroll -= helpLinesPerPage;
				// Clearing lastKey makes one press turn one page.
				canvas.lastKey = 0;
			} else if (canvas.lastKey == Canvas.DOWN) {
				// Pages forward only while a further line exists.
				if (helpScroll + helpLinesPerPage < helpText.size())
					helpScroll += helpLinesPerPage;
				canvas.lastKey = 0;
			}
			return true;
		}
		boolean menuClosed = false;
		switch (menuState) {
			case 2:
				menuPanelHeight += 4;
				if (menuPanelHeight > panelHeight) {
					menuPanelHeight = panelHeight;
					menuState = 3;
				}
				break;
			case 3:
				if (mode == 0) {
					if (canvas.keyAction == Canvas.UP) {
						menuState = 4;
						// Up slides the wheel down by one row and down slides it up. States 4 and
						// 5 then change the selection when the slide ends.
						menuSlideTarget = menuY + lineHeight;
					}

					if (canvas.keyAction == Canvas.DOWN) {
						menuState = 5;
						menuSlideTarget = menuY - lineHeight;
					}

					if (canvas.keyAction == Canvas.FIRE || canvas.keyAction == canvas.keyLeft || canvas.keyAction == 21) {
						handleMenuAction(items[menuSelection]);
					}

					if (gameMode == 50 && (canvas.keyAction == canvas.keyRight || canvas.keyAction == 22)) {
						menuState = 6;
						// The back key works only in the pause menu (mode 50). The -1 selection
						// makes update resume play.
						menuSelection = -1;
					}

				} else if (mode == 1) {
					if (canvas.lastKey == Canvas.UP) {
						menuY += 4;
						// Clamps so the list top cannot move below the band's top edge.
						if (menuY > screenHeight / 2 - menuPanelHeight + 2) {
							menuY = screenHeight / 2 - menuPanelHeight + 2;
						}
					}
					if (canvas.lastKey == Canvas.DOWN) {
						menuY -= 4;
						int listHeight = rankLines.length * (font.getBaselinePosition() + 5);
						// Clamps so the list bottom stays at or below the band's bottom edge. For
						// example, 12 lines of 17 pixels in a 30-pixel band give a limit of 160 +
						// 30 - 204 = -14.
						if (menuY <= screenHeight / 2 + menuPanelHeight - listHeight) {
							menuY = screenHeight / 2 + menuPanelHeight - listHeight;
						}
					}
					if (canvas.keyAction == Canvas.FIRE || canvas.keyAction == canvas.keyRight) {
						menuState = 6;
					}
				}
				break;
			case 4:
				menuY += 4;
				if (menuY >= menuSlideTarget) {
					// menuY snaps back to its rest position as the selection changes, so the wheel
					// appears to turn one row.
					menuY = screenHeight / 2 - 24 - lineHeight;
					menuState = 3;
					menuSelection--;
					if (menuSelection < 0) {
						menuSelection = items.length - 1;
					}
				}
				break;
			case 5:
				menuY -= 4;
				if (menuY <= menuSlideTarget) {
					menuY = screenHeight / 2 - 24 - lineHeight;
					menuState = 3;
					menuSelection++;
					if (menuSelection >= items.length) {
						menuSelection = 0;
					}
				}
				break;
			case 6:
				menuPanelHeight -= 4;
				if (menuPanelHeight < 0) {
					menuClosed = true;
				}
				break;
		}
		return menuClosed;
	}

	/**
	 * Runs one title step per update.
	 */
	private void updateTitle() {
		switch (titleStep) {
			case 0:
				// Loads the title resources, rebuilds rankLines from the record store and starts
				// track 0 looping.
				startMusic();
				canvas.loadTitle();
				canvas.loadData("/t.bin");
				titleImage = loadImage("title.png");
				canvas.clearCaches();
				rankLines = buildRankingLines();
				canvas.playTrack(0, true);

				titleStep = 1;
				return;
			case 1:
				if (canvas.keyAction != 0) {
					titleStep = 2;
					menuX = (screenWidth - font.stringWidth(mainMenu[0])) / 2;
					menuY = screenHeight / 2 - 24 - lineHeight;
					menuState = 2;
					menuSelection = 0;
				}
				break;
			case 2:
				// Selection 4 quits inside handleMenuAction, and selections 1 and 2 show help or
				// about. Only 0 and 3 move to another step here.
				if (updateMenu(mainMenu, 0, 30)) {
					//开始游戏
					if (menuSelection == 0) {
						menuPanelHeight = 0;
						loading = true;
						titleImage = null;
						titleStep = 100;
						return;
					} else if (menuSelection == 3) {
						menuPanelHeight = 0;
						menuState = 2;
						menuX = (screenWidth - this.font.stringWidth(mainMenu[0])) / 2;
						// The ranking list starts just inside the top of its 30-pixel band.
						menuY = screenHeight / 2 - 28 + 2;
						titleStep = 50;
						return;
					}
				}
				break;
			case 50:
				if (updateMenu(rankLines, 1, 30)) {
					titleStep = 2;
					menuX = (screenWidth - this.font.stringWidth(mainMenu[0])) / 2;
					menuY = screenHeight / 2 - 24 - lineHeight;
					menuState = 2;
					menuSelection = 0;
				}
				break;
			case 100:
				updateLoading();
				break;
			case 200:
				// Loads the splash images within one update. showLoadProgress paints at 20, 60 and
				// 100 percent on the way.
				loading = true;
				screenImages = new Image[3];
				showLoadProgress(20);
				try {
					screenImages[0] = Image.createImage("/001-ui60-01.png");
					showLoadProgress(60);
					screenImages[1] = Image.createImage("/001-ui60-02.png");
					screenImages[2] = Image.createImage("/legame.png");
					showLoadProgress(100);
				} catch (Exception e) {
				}

				loading = false;
				titleStep += 1;
				return;
			case 201:
			case 202:
			case 203:
				// Each image stays for 22 updates, since the test first passes when imageTimer
				// reaches 21.
				if (imageTimer++ > 20) {
					imageTimer = 0;
					titleStep++;
				}
				break;
			case 204:
				for (int i = 0; i < screenImages.length; i++) {
					screenImages[i] = null;
				}
				screenImages = null;
				loadStep = 0;
				titleStep = 0;
				break;
		}
	}

	/**
	 * Phases 0 and 1 each last 21 updates (phaseTimer 21 ends them).
	 */
	private void updatePlay() {
		switch (playPhase) {
			case 0:
				phaseTimer++;
				if (phaseTimer > 20) {
					phaseTimer = 0;
					playPhase = 1;
				}
				break;
			case 1:
				phaseTimer++;
				if (phaseTimer > 20) {
					phaseTimer = 0;
					playPhase = 2;
					// A shift binds more loosely than + and -, so the whole sum is converted to
					// 16.16. The player starts horizontally centred, 1.5 screen heights below the
					// view's top and so below the screen.
					player.position[0] = screenWidth / 2 - player.model.sheet.frameWidth / 2 << 16;
					player.position[1] = map.scrollOffset[1] + 3 * screenHeight / 2 << 16;
					// Stage s plays track s + 1, matching the order of the music file list.
					canvas.playTrack(stage + 1, true);
				}
				break;
			case 2:
				player.velocity[0] = 0;
				// -262144 is -4 in 16.16 fixed point, so the player rises 4 pixels per update
				// until it reaches mid-screen.
				player.velocity[1] = -262144;
				player.move();
				int[] pos = player.getScreenPos();
				if (pos[1] <= screenHeight / 2) {
					// Starts the camera climbing at one pixel per update and hands control to the
					// mode-2 branch in update.
					scrollOffset = 65536;
					player.velocity[0] = 262144;
					player.velocity[1] = 262144;
					gameMode = 2;
					playPhase = 3;
				}
				break;
			case 3:
				switch (stage) {
					case 0:
						// Stage 0 ends when the budget is spent and no enemy remains. Every entry
						// in sprites is cast to Bullet and marked dead first.
						if (spawnBudget >= 20 && enemies.size() <= 0) {
							for (int i = 0; i < sprites.size(); i++) {
								Bullet obj = (Bullet) sprites.elementAt(i);
								obj.markDead();
							}
							gameMode = 3;
							playPhase = 4;
							spawnBudget = 0;
						}
						break;
					case 1:
						// Stages 1 and 2 end once a boss has been spawned and boss is set back to
						// null.
						if (bossActive && boss == null) {
							gameMode = 3;
							playPhase = 4;
						}
						break;
					case 2:
						if (bossActive && boss == null) {
							gameMode = 3;
							playPhase = 4;
						}
						break;
				}
				break;
			case 4:
				updateEnding();
		}
	}

	/**
	 * Flies the player off the top, closes the curtain, frees the stage, waits for FIRE, then
	 * loads the next stage.
	 */
	private void updateEnding() {
		switch (endStep) {
			case 0:
				player.velocity[0] = 0;
				player.velocity[1] = -262144;
				player.stateTimer = 0;
				endStep = 1;
				return;
			case 1:
				player.move();
				int[] pos = player.getScreenPos();
				// The player must be 50 pixels above the screen before the curtain starts.
				if (pos[1] < -50) {
					endStep = 2;
				}
				break;
			case 2:
				if (endTimer++ > 20) {
					endTimer = 0;
					endStep = 3;
					canvas.clearCaches();
					// drawPhaseScene checks map for null in phase 4, because the map is gone from
					// here on.
					map.release();
					map = null;
					canvas.playTrack(-1, true);
					releaseStage();
				}
				break;
			case 3:
				// % 3 makes play return to the first stage after the third.
				if (canvas.keyAction == Canvas.FIRE) {
					stage = (byte) ((stage + 1) % 3);
					loading = true;
					endStep = 4;
					return;
				}
				break;
			case 4:
				// Loading step 100 sets endStep and playPhase back to 0 and gameMode to 1.
				updateLoading();
		}
	}

	private void initLists() {
		bullets = new Vector();
		enemies = new Vector();
		sprites = new Vector();
		deadSprites = new Vector();
	}

	/**
	 * Places count enemies in one column at startX, the first 10 pixels above the view's top and
	 * each next one 40 pixels higher; startY is not read. Every 15th enemy counted in
	 * killCounts[0] gets a drop: type 1 on 60 of 100 draws, otherwise type 2.
	 */
	private void spawnEnemies(int type, int behavior, int count, int startX, int startY) {
		for (int i = 0; i < count; i++) {
			Enemy enemy = Enemy.spawn(type, behavior);
			enemy.setPosition(startX << 16, map.scrollOffset[1] - i * 40 - 10 << 16);
			killCounts[0]++;
			if (killCounts[0] % 15 == 0) {
				enemy.dropType = (Math.abs(random.nextInt()) % 100 < 60) ? (byte) 1 : (byte) 2;
			}
		}
	}

	/**
	 * No new wave starts while any enemy with behaviour 5 is still in the list.
	 */
	private boolean hasHoveringEnemy() {
		for (int i = 0; i < enemies.size(); i++) {
			if (((Enemy) enemies.elementAt(i)).behavior == 5) {
				return true;
			}
		}
		return false;
	}

	private void spawnEnemyWave() {
		// Stage 0 stops spawning once the budget passes 20, so the stage can end when its enemies
		// are gone.
		if (stage == 0 && spawnBudget > 20) {
			return;
		}

		if (stage >= 1) {
			// For stages 1 and 2, reaching the map top spawns the boss (type 9 or 10). Ordinary
			// waves stop from then on.
			if (scrollOffset == 0 && boss == null) {
				boss = new Boss(stage == 1 ? 9 : 10);
				boss.setPosition(screenWidth / 2 - 8 << 16, 0);
				bossActive = true;
			}
			if (bossActive) {
				return;
			}
		}
		if (spawnTimer++ % 45 != 0) {
			return;
		}
		if (hasHoveringEnemy()) {
			return;
		}
		int[] pos = new int[2];
		// With a 240-pixel screen, x is drawn from 20 to 199.
		int range = screenWidth - 60;
		pos[0] = Math.abs(random.nextInt()) % range;
		pos[0] += 20;

		int originalPattern = spawnPattern;
		// Strong types (starting health 400 or more) use pattern 6 for this wave on 61 of 100 draws.
		// The pattern is restored below so the cycle is unaffected.
		if (Enemy.healthTable[enemyType] >= 400) {
			int i = Math.abs(random.nextInt()) % 100;
			if (i <= 60) {
				spawnPattern = 6;
			}
		}
		// Pattern 5 sends two columns of three from the left and right sides with behaviours 4 and
		// 3. Pattern 6 sends one behaviour-5 enemy from each side.
		if (spawnPattern == 5) {
			pos[0] = 20;
			spawnEnemies(enemyType, 4, 3, pos[0], pos[1]);
			pos[0] = screenWidth - 60;
			spawnEnemies(enemyType, 3, 3, pos[0], pos[1]);
			if (scrollOffset == 0) {
				spawnBudget += 6;
			}
		} else if (spawnPattern == 6) {
			pos[0] = 20;
			spawnEnemies(enemyType, 5, 1, pos[0], pos[1]);
			pos[0] = screenWidth - 60;
			spawnEnemies(enemyType, 5, 1, pos[0], pos[1]);
			if (scrollOffset == 0) {
				spawnBudget += 2;
			}
		} else {
			spawnEnemies(enemyType, spawnPattern, 3, pos[0], pos[1]);
			if (scrollOffset == 0) {
				spawnBudget += 3;
			}
		}
		spawnPattern = originalPattern;

		// The cycle runs 1 to 6. At the map top it is overridden: 91 of 100 draws choose pattern
		// 5, the rest 0 to 4.
		spawnPattern++;
		int num = Math.abs(random.nextInt()) % 100;
		if (spawnPattern > 6) {
			spawnPattern = 1;
		}
		if (scrollOffset == 0) {
			if (num <= 90) {
				spawnPattern = 5;
			} else {
				spawnPattern = Math.abs(random.nextInt()) % 5;
			}
		}
		// Type odds out of 100: stage 0 gives 71, 20 and 9 for types 1 to 3; stage 1 gives 41, 30
		// and 29 for types 4 to 6; stage 2 gives 51 and 49 for types 7 and 8.
		num = Math.abs(random.nextInt()) % 100;
		switch (stage) {
			case 0:
				if (num <= 70) {
					enemyType = 1;
				} else if (num <= 90) {
					enemyType = 2;
				} else {
					enemyType = 3;
				}
				break;
			case 1:
				if (num <= 40) {
					enemyType = 4;
				} else if (num <= 70) {
					enemyType = 5;
				} else {
					enemyType = 6;
				}
				break;
			case 2:
				if (num <= 50) {
					enemyType = 7;
				} else {
					enemyType = 8;
				}
				break;
		}
	}

	/**
	 * Asks the map for a focus getScrollY pixels above its current one. At screenHeight / 2 the
	 * focus is clamped and scrollOffset drops to 0, which stops the climb and signals that the map
	 * top has been reached.
	 */
	private void updateCamera() {
		int[] cameraFocus = new int[]{map.focusPoint[0], map.focusPoint[1] - this.getScrollY()};
		if (cameraFocus[1] <= screenHeight / 2) {
			scrollOffset = 0;
			cameraFocus[1] = screenHeight / 2;
		} else {
			scrollOffset = 65536;
		}
		map.updateView(cameraFocus);
	}

	/**
	 * When called during updateSprites, the new object is still updated in the same pass, because
	 * that loop re-reads the size.
	 */
	public final void addSprite(GameObject obj) {
		sprites.addElement(obj);
	}

	private short getScrollY() {
		// Integer part of the 16.16 value: 65536 gives 1.
		return (short) (scrollOffset >> 16);
	}

	/**
	 * An object can be in several lists, so each list is checked separately.
	 */
	private void removeDeadSprites() {
		GameObject obj;
		for (int i = 0; i < this.deadSprites.size(); i++) {
			obj = (GameObject) deadSprites.elementAt(i);
			if (bullets.contains(obj)) {
				bullets.removeElement(obj);
			}
			if (enemies.contains(obj)) {
				enemies.removeElement(obj);
			}
			if (sprites.contains(obj)) {
				sprites.removeElement(obj);
			}
		}
		deadSprites.removeAllElements();
		deadSprites = new Vector();
	}

	/**
	 * Keeps a single record. A store that does not hold exactly one record gets the data added;
	 * otherwise record 1 is overwritten.
	 */
	private static void saveRecord(String recordName, byte[] data) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(recordName, true);
		if (rs.getNumRecords() != 1) {
			rs.addRecord(data, 0, data.length);
		} else {
			rs.setRecord(1, data, 0, data.length);
		}
		rs.closeRecordStore();
	}

	private static byte[] loadRecord(String recordName) throws Exception {
		// Opening with false throws when the store does not exist yet. loadRankings then keeps its
		// defaults.
		RecordStore rs = RecordStore.openRecordStore(recordName, false);
		byte[] data = rs.getRecord(1);
		rs.closeRecordStore();
		return data;
	}

	private void loadRankings() {
		// Defaults are 10000, 9000 … 1000. If reading fails partway, the scores read so far stay
		// and the rest keep their defaults.
		rankScores = new int[10];
		for (int i = 0; i < rankScores.length; i++) {
			rankScores[i] = (rankScores.length - i) * 1000;
		}
		try {
			byte[] data = loadRecord("flyingrank");
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);
			for (int i = 0; i < rankScores.length; i++) {
				rankScores[i] = dis.readInt();
			}
			dis.close();
			bais.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Prefixes length copies of padding and keeps the last length characters: padLeft("7", 2, "0")
	 * gives "07", and padLeft("123", 2, "0") gives "23".
	 */
	private static String padLeft(String s, int length, String padding) {
		String fill = "";
		for (int i = 0; i < length; i++) {
			fill += padding;
		}
		fill = fill + s;
		int start = fill.length() - length;
		return fill.substring(start, fill.length());
	}

	private String[] buildRankingLines() {
		loadRankings();
		String[] lines = new String[rankScores.length + 2];
		lines[0] = "排行榜";
		lines[1] = "";
		for (int i = 2; i < lines.length; i++) {
			String no = (i - 1) + "";
			no = padLeft(no, 2, "0");
			String score = rankScores[i - 2] + "";
			String max = rankScores[0] + "";
			// Every score is padded to the digit count of the top score, so with a top of 10000
			// the score 1000 shows as 01000 and the columns line up.
			score = padLeft(score, max.length(), "0");
			lines[i] = no + "    " + score;
		}
		return lines;
	}

	/**
	 * Inserts at the first rank whose score is not above the new one, so ties go above older
	 * entries. Lower entries shift down and the last is dropped. With the defaults, 5500 lands at
	 * index 5. Returns -1 and saves nothing when the score is below all ten.
	 */
	private int insertRanking(int score) {
		int pos = 0;
		boolean inserted = false;
		for (int i = 0; i < rankScores.length; i++) {
			if (score >= rankScores[i]) { // 第一个不大于score的名次
				pos = i;
				inserted = true;
				break;
			}
		}
		if (inserted) {
			for (int i = rankScores.length - 1; i >= pos + 1; i--) {
				rankScores[i] = rankScores[i - 1];
			}
			rankScores[pos] = score;
			saveRankings();
			return pos;
		} else {
			return -1;
		}
	}

	/**
	 * Writes the ten scores as consecutive 4-byte big-endian ints, the layout loadRankings reads
	 * back.
	 */
	private void saveRankings() {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			for (int i = 0; i < rankScores.length; i++) {
				dos.writeInt(rankScores[i]);
			}
			saveRecord("flyingrank", baos.toByteArray());
			dos.close();
			baos.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Newton iteration for the integer square root, started at max(n, 100) and stopped when the
	 * estimate no longer falls. For n = 50: 100, 50, 25, 13, 8, 7, 7, which returns 7. Zero and
	 * negative inputs give 0.
	 */
	public static final int isqrt(int n) {
		if (n <= 0) {
			return 0;
		}
		int num;
		num = n > 100 ? n : 100;
		int prev;
		do {
			prev = num;
			// Parsed as (n / num + num) >> 1, the average of num and n / num.
			num = n / num + num >> 1;
		} while (num < prev);
		return prev;
	}

	/**
	 * Normalises the angle to 0 to 359, then mirrors the quarter table. For example, 120 reads
	 * index 60, 200 gives -sinTable[20], and 300 gives -sinTable[60].
	 */
	public static short sinLookup(int angle) {
		angle %= 360;
		if (angle < 0) {
			angle += 360;
		}
		if (angle <= 180) {
			if (angle > 90) {
				return sinTable[180 - angle];
			}
			return sinTable[angle];
		}
		angle -= 180;
		if (angle > 90) {
			return (short) -sinTable[180 - angle];
		}
		return (short) -sinTable[angle];
	}

	public static short cosLookup(int angle) {
		// Shifting the angle by 90 degrees turns the sine lookup into cosine.
		return FlyingGame.sinLookup(angle + 90);
	}

	static {
		aboutText = new Vector(6);
		aboutText.addElement("公司名称：示例游戏工作室");
		aboutText.addElement("客服电话: 4001234567");
		aboutText.addElement("客服mail：");
		aboutText.addElement("service@gamestudio.example");
		aboutText.addElement("详情访问：");
		aboutText.addElement("http://www.gamestudio.example");

		String helpString = "游戏说明：\n" +
				"这是一个俯视的射击游戏。在游戏中，玩家需要操控机关鸟打败源源不断出现的敌人，" +
				"击败最终的boss救出自己的发明人公输般。\n内容说明：\n" +
				"1．特殊武器飞弹轰炸：释放后会产生对整个画面内的敌人进行摧毁性的打击。\n" +
				"2．特殊武器能量护盾：释放后会有一段时间不让机关鸟受到伤害。\n" +
				"游戏操作说明：\n" +
				"左功能键可以开启主菜单和确定，右功能键返回。\n" +
				"方向键，可以控制左右上下移动。\n" +
				"数字键[1]，飞弹轰炸\n" +
				"数字键[2]，控制向上移动"+"数字键[3]，能量护盾\n" +
				"数字键[4]，控制向左移动"+"数字键[5]，确定键\n" +"数字键[6]，控制向右移动"+"数字键[8]，控制向下移动\n";
		// Runs during class initialisation, so the wrap width is the initial screenWidth of 240.
		helpText = wrapText(helpString, screenWidth);
	}

	private static Vector wrapText(String text, int lineWidth) {
		// Characters per line are the width divided by one full-width CJK glyph, for example 240 /
		// 12 = 20 when that glyph is 12 pixels wide.
		int charsPerLine = lineWidth / Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).charWidth('哈');
		Vector lines = new Vector(10);
		int charCount = 0;
		StringBuffer newLine = new StringBuffer(charsPerLine);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			boolean appendLine = false;
			if (c == '\n') {
				appendLine = true;
			} else {
				newLine.append(c);
				charCount++;
			}
			// A line ends at a newline or when full. A newline right after a full line therefore
			// adds an empty line, and characters after the last line end are not added.
			if (charCount == charsPerLine) {
				appendLine = true;
			}
			if (appendLine) {
				lines.addElement(newLine.toString().trim());
				charCount = 0;
				newLine = new StringBuffer(charsPerLine);
			}
		}
		return lines;
	}

	private void drawScrollText(Graphics g, Vector lines) {
		g.setColor(0x000000);
		g.fillRect(0, 0, screenWidth, screenHeight);

		g.setColor(0xffffff);
		g.setFont(this.smallFont);

		// Draws at most one page from helpScroll. The about view uses the same helpScroll, which
		// is reset only when help closes.
		for (int i = helpScroll; i < helpScroll + helpLinesPerPage && i < lines.size(); i++) {
			String item = (String) lines.elementAt(i);
			g.setColor(0xffffff);
			// In MIDP an anchor of 0 is treated as TOP | LEFT. Rows are one font height plus a
			// pixel apart.
			g.drawString(item, 0, (i - helpScroll) * (g.getFont().getHeight() + 1), 0);
		}
		g.drawString("返回", screenWidth - 10 - g.getFont().stringWidth("返回"), screenHeight - g.getFont().getHeight() - 2, 0);
	}
}
