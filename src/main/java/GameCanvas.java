/*
 * Runs a MIDP game on a full-screen canvas: a thread started by start() paces frames, calling the
 * current GameState's update and then repainting, while key events are mapped into keyAction and
 * lastKey for the state to read. Loader methods parse packed resource files into image, string,
 * sprite-frame and animation tables, and findMap reads one tile map by key; getImage, getFrame and
 * getModel need a matching load to have run first. setMusicFiles builds one MIDI player per track,
 * and playTrack, pause changes and end-of-media events share currentTrack, trackLoop and loopCount
 * to decide what plays.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, CommandListener, PlayerListener
{
	/**
	 * Counts updated frames; it does not advance while paused.
	 */
	public int 			frameCount;
	public boolean 		showFps;
	public boolean 		quitting;
	public boolean 		paused;
	/**
	 * When set, the run loop calls System.gc after every frame's sleep.
	 */
	public boolean 		gcRequested;
	/**
	 * keyAction holds the mapped key for one update only, since run clears it after each update;
	 * lastKey keeps the mapped key until the key is released.
	 */
	public int 			keyAction;
	public int 			lastKey;
	public GameState 	state;
	/**
	 * Target milliseconds per frame; the constructor derives it from the requested rate.
	 */
	public int 		frameDelay;
	public boolean 		musicEnabled;
	public boolean 		keyMapEnabled;
	public MIDlet 		midlet;
	/**
	 * Copied into every TileMap that findMap returns.
	 */
	public boolean 		seamlessMaps;
	public String 		version;
	/**
	 * Loop passes counted in the last full second, drawn when showFps is set.
	 */
	public int 				fps;
	/**
	 * Key codes that mapKey passes through unmapped, -6 and -7 by default.
	 */
	public int 				keyLeft;
	public int 				keyRight;
	/**
	 * Command whose action returns the display to this canvas in full-screen mode; cleared once
	 * handled.
	 */
	public Command 			pendingCommand;
	public String[] 		strings;
	public Image[] 			images;
	public Hashtable 		imageCache;
	public SpriteFrame[] 	frames;
	public Hashtable 		frameTable;
	public Animation[] 		models;
	public Hashtable 		modelTable;
	public Player[] 		players;
	public Player 			musicPlayer;
	/**
	 * -1 makes playerUpdate restart the track at its end, 0 makes it release the player, and a
	 * positive count is decremented at each end.
	 */
	public int 			loopCount;
	public String[] 		musicFiles;
	/**
	 * Index into players and musicFiles of the track in use, or negative for none.
	 */
	public int 			currentTrack;
	/**
	 * When set, end of media releases the track, and pausing or resuming leaves music alone.
	 */
	public boolean 		musicMuted;
	public boolean 		trackLoop;

	public GameCanvas(MIDlet mid, int fps)
	{
		showFps = false;
		quitting = false;
		paused = false;
		gcRequested = false;
		keyAction = 0;
		lastKey = 0;
		state = null;
		frameDelay = 33;
		musicEnabled = true;
		keyMapEnabled = true;
		midlet = null;
		seamlessMaps = false;
		version = "1.00";
		// Measured rate, separate from the fps parameter; it stays zero until a full second has
		// been measured.
		this.fps = 0;
		keyLeft = -6;
		keyRight = -7;
		pendingCommand = null;
		strings = null;
		images = null;
		imageCache = null;
		frames = null;
		frameTable = null;
		models = null;
		modelTable = null;
		loopCount = 0;
		currentTrack = -1;
		musicMuted = false;
		trackLoop = false;
		setFullScreenMode(true);
		frameCount = 0;
		// fps must be positive, as zero throws ArithmeticException; 30 gives 33 ms and 25 gives 40
		// ms, replacing the 33 set above.
		frameDelay = 1000 / fps;
		midlet = mid;
	}

	public final void paint(Graphics g)
	{
		if (state != null)
		{
			state.render(g);
		}
		// A fixed clip is set because state.render may leave a smaller one.
		if (showFps)
		{
			g.setClip(0, 0, 400, 400);
			g.setColor(255, 0, 0);
			g.drawString("V" + version + " FPS:" + fps, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}

	public final void commandAction(Command c, Displayable d)
	{
		// Only the command stored in pendingCommand is acted on; any other is ignored.
		if (c == pendingCommand)
		{
			setFullScreenMode(true);
			Display.getDisplay(midlet).setCurrent(this);
			pendingCommand = null;
		}
	}

	private boolean isCurrent()
	{
		return Display.getDisplay(midlet).getCurrent() == this;
	}

	public final void run()
	{
		long startTime;
		int fps;
		try
		{
			// The local fps shadows the field and counts loop passes; it is published to this.fps
			// once at least 1000 ms have passed.
			startTime = System.currentTimeMillis();
			fps = 0;
			while (!quitting)
			{
				long frameStart = System.currentTimeMillis();
				if (!paused)
				{
					frameCount += 1;
					if (state != null)
					{
						state.update();
					}
					// A state may call quit during update; returning here ends the thread before
					// another repaint.
					if (!quitting)
					{
						// Cleared after update so a single press acts once, while lastKey stays
						// set until release.
						keyAction = 0;
						// Painting is skipped while another Displayable is shown.
						if (isCurrent())
						{
							repaint();
							// serviceRepaints blocks until paint has run, so drawing is included
							// in the frame time measured below.
							serviceRepaints();
						}
					}
					else
					{
						return;
					}
				}
				// Sleeps only the part of frameDelay the frame did not use: with 33 ms and a 20 ms
				// frame it sleeps 13 ms; a frame of 33 ms or more only yields.
				long elapsed = System.currentTimeMillis() - frameStart;
				if (elapsed < frameDelay)
				{
					Thread.sleep(frameDelay - elapsed);
				}
				else
				{
					Thread.yield();
				}
				if (gcRequested)
				{
					System.gc();
				}
				if (showFps)
				{
					// Every loop pass is counted, paused ones included.
					fps += 1;
					if (System.currentTimeMillis() - startTime >= 1000)
					{
						this.fps = fps;
						startTime = System.currentTimeMillis();
						fps = 0;
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any exception, including an interrupted sleep, ends the loop and the thread.
			e.printStackTrace();
		}
	}

	public final void keyPressed(int key)
	{
		keyAction = mapKey(key);
		lastKey = keyAction;
	}

	public final void keyReleased(int key)
	{
		lastKey = 0;
		keyAction = 0;
	}

	/**
	 * Checks run in order: zero stays zero, raw codes pass when mapping is off, the two soft keys
	 * pass before the number pad is tested, 2/8/4/6/5 become UP/DOWN/LEFT/RIGHT/FIRE, 1 and 3 keep
	 * their key codes, and anything else becomes its game action or, if it has none, its raw code.
	 */
	private int mapKey(int key)
	{
		if (key == 0)
		{
			return 0;
		}
		if (!keyMapEnabled)
		{
			return key;
		}
		if (key == keyLeft || key == keyRight)
		{
			return key;
		}
		if (key == KEY_NUM2)
		{
			return UP;
		}
		if (key == KEY_NUM8)
		{
			return DOWN;
		}
		if (key == KEY_NUM4)
		{
			return LEFT;
		}
		if (key == KEY_NUM6)
		{
			return RIGHT;
		}
		if (key == KEY_NUM5)
		{
			return FIRE;
		}
		if (key == KEY_NUM1)
		{
			return KEY_NUM1;
		}
		if (key == KEY_NUM3)
		{
			return KEY_NUM3;
		}
		int result = getGameAction(key);
		if (result == 0)
		{
			return key;
		}
		return result;
	}

	public final void start()
	{
		new Thread(this).start();
	}

	public final void hideNotify()
	{
		setPaused(true);
	}

	public final void showNotify()
	{
		setPaused(false);
	}

	private void setPaused(boolean p)
	{
		// Repeated calls with the same value return here, so music and onPauseToggle react only to
		// a real change; music is touched only when musicEnabled is set.
		if (paused == p)
		{
			return;
		}
		paused = p;
		if (musicEnabled)
		{
			pauseTrack(paused);
		}
		if (state != null)
		{
			state.onPauseToggle();
		}
	}

	public final void setState(GameState s)
	{
		state = s;
		// Key values are cleared so a key held during the previous state does not act in the new
		// one.
		lastKey = 0;
		keyAction = 0;
	}

	public final void quit()
	{
		// Set before notifyDestroyed so run stops at its next check.
		quitting = true;
		midlet.notifyDestroyed();
	}

	private static byte[] readByteArray(DataInputStream in)
	{
		try
		{
			// Reads a signed 2-byte length then exactly that many bytes; any failure, including a
			// negative length or a short stream, yields null.
			byte[] result = new byte[in.readShort()];
			in.readFully(result);
			return result;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public final void loadAnimations()
	{
		String[] imageNames = new String[] { "obj_f001.png", "obj_p001.png", "obj_f002.png", "obj_e001.png", "obj_e002.png", "obj_e003.png", "obj_e004.png", "obj_e005.png", "obj_e006.png", "obj_e007.png", "obj_f005.png", "obj_f004.png", "obj_f007.png", "obj_f006.png", "obj_p002.png", "obj_f009.png", "obj_f008.png" };
		// Replaces both tables; a failed load stops the loop, leaving later images null and out of
		// the cache.
		imageCache = new Hashtable();
		images = new Image[17];
		try
		{
			for (int i = 0; i < 17; i++)
			{
				images[i] = Image.createImage("/anims/" + imageNames[i]);
				imageCache.put(imageNames[i], images[i]);
			}
		}
		catch (Exception e)
		{
		}
	}

	public final void loadTitle()
	{
		String name = "title.png";
		try
		{
			// A fresh table holds only this image, so images loaded earlier are no longer found by
			// getImage.
			imageCache = new Hashtable();
			Image img = Image.createImage("/" + name);
			imageCache.put(name, img);
		}
		catch (IOException e)
		{
		}
	}

	public final void loadBackground(byte bgIndex)
	{
		// Index 0 gives bg_001.png and index 2 gives bg_003.png; as in loadTitle, the new cache
		// holds only this image.
		String name = "bg_00" + (bgIndex + 1) + ".png";
		try
		{
			imageCache = new Hashtable();
			Image img = Image.createImage("/bg/" + name);
			imageCache.put(name, img);
		}
		catch (IOException e)
		{
		}
	}

	public final void loadData(String path)
	{
		System.out.println("begin attach " + path);
		try
		{
			// Chunks are a type byte and a 2-byte length; types 0, 1, 2 and 5 are parsed from
			// their contents and the length only skips other types. A type byte of -1 ends the
			// file; running out of bytes instead throws and is printed.
			InputStream is = getClass().getResourceAsStream(path);
			DataInputStream dis = new DataInputStream(is);
			byte chunkType;
			while ((chunkType = dis.readByte()) != -1)
			{
				short length = dis.readShort();
				if (chunkType == 0)
				{
					// Image chunk: a count byte, then per image a UTF name and a length-prefixed
					// PNG; a count of zero or less leaves the previous tables in place.
					byte count = dis.readByte();
					System.out.println("length =" + count);
					if (count <= 0)
					{
						continue;
					}
					imageCache = new Hashtable();
					images = new Image[count];
					for (int i = 0; i < count; i++)
					{
						String name = dis.readUTF();
						System.out.println("s1 =" + name);
						byte[] imgData = readByteArray(dis);
						images[i] = Image.createImage(imgData, 0, imgData.length);
						imageCache.put(name, images[i]);
					}
					continue;
				}
				if (chunkType == 5)
				{
					// String chunk: a 2-byte count, then that many UTF strings, replacing strings
					// by position.
					short n = dis.readShort();
					strings = new String[n];
					for (int i = 0; i < n; i++)
					{
						strings[i] = dis.readUTF();
					}
					continue;
				}
				if (chunkType == 1)
				{
					// Sprite-frame chunk: name, image name, frame width and frame height for each,
					// keyed by name.
					byte n = dis.readByte();
					if (n <= 0)
					{
						continue;
					}
					frameTable = new Hashtable();
					frames = new SpriteFrame[n];
					for (int i = 0; i < n; i++)
					{
						frames[i] = new SpriteFrame();
						frames[i].name = dis.readUTF();
						frames[i].imageName = dis.readUTF();
						frames[i].frameWidth = dis.readShort();
						frames[i].frameHeight = dis.readShort();
						frameTable.put(frames[i].name, frames[i]);
					}
					continue;
				}
				if (chunkType == 2)
				{
					// Animation chunk: title, tag and sequences for each model; models are keyed
					// by title.
					byte n = dis.readByte();
					if (n <= 0)
					{
						continue;
					}
					models = new Animation[n];
					modelTable = new Hashtable();
					for (int i = 0; i < n; i++)
					{
						models[i] = new Animation();
						models[i].title = dis.readUTF();
						models[i].tag = dis.readUTF();
						byte sequenceCount = dis.readByte();
						// A model with no sequences is left out of modelTable, though it still
						// fills its slot in models.
						if (sequenceCount != 0)
						{
							// Layout: frames[sequence][frame] = {hold time, then 4 bytes per part},
							// so 3 parts give 13 bytes. A sequence with no frames stays null.
							models[i].frames = new byte[sequenceCount][][];
							for (int j = 0; j < sequenceCount; j++)
							{
								byte frameCount = dis.readByte();
								if (frameCount != 0)
								{
									models[i].frames[j] = new byte[frameCount][];
									for (int k = 0; k < frameCount; k++)
									{
										byte holdTime = dis.readByte();
										byte partCount = dis.readByte();
										models[i].frames[j][k] = new byte[partCount * 4 + 1];
										models[i].frames[j][k][0] = holdTime;
										for (int p = 0; p < partCount; p++)
										{
											models[i].frames[j][k][p * 4 + 1] = dis.readByte();
											models[i].frames[j][k][p * 4 + 2] = dis.readByte();
											models[i].frames[j][k][p * 4 + 3] = dis.readByte();
											models[i].frames[j][k][p * 4 + 4] = dis.readByte();
										}
									}
								}
							}
							modelTable.put(models[i].title, models[i]);
						}
					}
				}
				else
				{
					dis.skip(length);
				}
			}
			is.close();
		}
		catch (Exception er)
		{
			er.printStackTrace();
		}
	}

	public final TileMap findMap(String path, String key)
	{
		System.out.println("s =" + path + " s1 =" + key);
		InputStream input = getClass().getResourceAsStream(path);
		DataInputStream dis = new DataInputStream(input);
		try
		{
			byte chunkType;
			while ((chunkType = dis.readByte()) != -1)
			{
				System.out.println("byte0 =" + chunkType);
				// Read unsigned, so skips of up to 65535 bytes work.
				int length = dis.readUnsignedShort();
				if (chunkType == 3)
				{
					// Map-index chunk: each entry is a UTF key, a UTF name and a 2-byte size,
					// followed by that entry's map data.
					byte n = dis.readByte();
					for (int i = 0; i < n; i++)
					{
						System.out.println("before readUTF");
						String entryKey = dis.readUTF();
						System.out.println("s2 =" + entryKey);
						String entryName = dis.readUTF();
						System.out.println("s3 =" + entryName);
						short k = dis.readShort();
						System.out.println("k =" + k);
						if (key.equals(entryKey))
						{
							TileMap map = new TileMap();
							map.name = entryName;
							byte flag;
							// A flag of 1 is followed by a UTF string that is read and discarded.
							if ((flag = dis.readByte()) == 1)
							{
								dis.readUTF();
							}
							map.backColor = dis.readInt();
							byte width = dis.readByte();
							byte height = dis.readByte();
							// blocks is indexed [column][row], and each present block [dx][dy];
							// data comes row by row, and inside a block tile row by tile row.
							map.blocks = new byte[width][height][][];
							byte blockWidth = dis.readByte();
							byte blockHeight = dis.readByte();
							map.blockSize[0] = blockWidth;
							map.blockSize[1] = blockHeight;
							for (int y = 0; y < height; y++)
							{
								for (int x = 0; x < width; x++)
								{
									// A zero flag marks an empty block with no tile bytes after
									// it, so its slot stays null; a 2x1 map of 2x2 blocks, both
									// present, reads flag, 4 tiles, flag, 4 tiles.
									if ((flag = dis.readByte()) != 0)
									{
										map.blocks[x][y] = new byte[blockWidth][blockHeight];
										for (int dy = 0; dy < blockHeight; dy++)
										{
											for (int dx = 0; dx < blockWidth; dx++)
											{
												map.blocks[x][y][dx][dy] = dis.readByte();
											}
										}
									}
								}
							}
							input.close();
							map.seamless = seamlessMaps;
							return map;
						}
						// k is the byte length of the entry's map, which another key skips.
						dis.skip(k);
					}
					continue;
				}
				dis.skip(length);
			}
			input.close();
		}
		catch (Exception er)
		{
			er.printStackTrace();
		}
		// Reached when no chunk holds the key or reading fails.
		return null;
	}

	public final Image getImage(String key)
	{
		// imageCache must already exist, created by one of the load methods.
		if (imageCache.containsKey(key))
		{
			return (Image) imageCache.get(key);
		}
		return null;
	}

	public final SpriteFrame getFrame(String key)
	{
		if (frameTable.containsKey(key))
		{
			SpriteFrame frame = (SpriteFrame) frameTable.get(key);
			// The sheet image is looked up by imageName on each call and setImage builds a new
			// Sprite for it; the shared frame, not a copy, is returned.
			Image img = getImage(frame.imageName);
			if (img == null)
			{
				return null;
			}
			frame.setImage(img);
			return frame;
		}
		return null;
	}

	public final Animation getModel(String key)
	{
		if (modelTable.containsKey(key))
		{
			Animation model = (Animation) modelTable.get(key);
			// The stored model's sheet is replaced before copying, so the copy gets the current
			// frame, or null if the tag or its image is missing.
			model.sheet = getFrame(model.tag);
			return model.copy();
		}
		return null;
	}

	// One byte step of the CRC-32 used by PNG chunks
	private static int crcUpdate(byte b, int crc)
	{
		// Each of the eight steps shifts out one bit, low bit first, folding in the reflected
		// polynomial 0xEDB88320 when that bit is set.
		crc ^= b & 255;
		for (int i = 0; i < 8; i++)
		{
			if ((crc & 0x00000001) != 0)
			{
				crc = crc >>> 1 ^ 0xedb88320;
			}
			else
			{
				crc >>>= 1;
			}
		}
		return crc;
	}

	// Overwrites palette entries from the given entry offset on and recomputes the PLTE chunk CRC
	public static Image loadPatchedImage(byte[] data, int offset, byte[] patch)
	{
		byte[] plteType = new byte[] { 0x50, 0x4C, 0x54, 0x45 };
		int idx = 0;
		int matchCount = 0;
		// Finds the first PLTE byte run; idx then points just past it, at the palette data.
		while (idx < data.length)
		{
			if (data[idx] == plteType[matchCount])
			{
				matchCount++;
			}
			else
			{
				matchCount = 0;
			}
			idx++;
			if (matchCount >= 4)
			{
				break;
			}
		}
		// Data without a PLTE run returns null and builds no image.
		if (matchCount != 4)
		{
			return null;
		}
		int paletteStart = idx;
		int patchIdx = 0;
		// The big-endian chunk length sits 8 bytes before the data, ahead of the 4 type bytes; a
		// length of 48 means 16 palette entries.
		int paletteSize = ((data[paletteStart - 4 - 4] & 255) << 24 | (data[paletteStart - 4 - 4 + 1] & 255) << 16 | (data[paletteStart - 4 - 4 + 2] & 255) << 8 | (data[paletteStart - 4 - 4 + 3] & 255));
		// The PNG CRC starts at all ones, covers the type bytes then the data, and is inverted at
		// the end.
		int crc = -1;
		for (int i = 0; i < 4; i++)
		{
			crc = crcUpdate(data[paletteStart + i - 4], crc);
		}
		for (idx = paletteStart; idx < paletteStart + paletteSize; idx += 3)
		{
			// Entries from index offset on are overwritten three bytes at a time until patch runs
			// out: offset 2 with a 6-byte patch replaces entries 2 and 3, and the rest keep their
			// colours; data is changed in place.
			if (idx >= paletteStart + 3 * offset && patchIdx < patch.length)
			{
				data[idx] = patch[patchIdx];
				data[idx + 1] = patch[patchIdx + 1];
				data[idx + 2] = patch[patchIdx + 2];
				patchIdx += 3;
			}
			crc = crcUpdate(data[idx], crc);
			crc = crcUpdate(data[idx + 1], crc);
			crc = crcUpdate(data[idx + 2], crc);
		}
		crc = ~crc;
		// Stored big-endian right after the palette data, where the PNG chunk CRC goes.
		data[paletteStart + paletteSize] = (byte)(crc >> 24);
		data[paletteStart + paletteSize + 1] = (byte)(crc >> 16);
		data[paletteStart + paletteSize + 2] = (byte)(crc >> 8);
		data[paletteStart + paletteSize + 3] = (byte) crc;
		return Image.createImage(data, 0, data.length);
	}

	public final byte[] readResource(String path)
	{
		InputStream input = getClass().getResourceAsStream(path);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[128];
		try
		{
			int bytesRead;
			// Copies in 128-byte pieces; a failure returns whatever was read so far, possibly an
			// empty array.
			while ((bytesRead = input.read(buffer)) != -1)
			{
				baos.write(buffer, 0, bytesRead);
			}
			input.close();
		}
		catch (Exception e)
		{
		}
		return baos.toByteArray();
	}

	public final void clearCaches()
	{
		// Tables are emptied rather than dropped, so later lookups return null instead of failing;
		// music players are left alone.
		if (modelTable != null)
		{
			modelTable.clear();
		}
		if (imageCache != null)
		{
			imageCache.clear();
		}
		if (frameTable != null)
		{
			frameTable.clear();
		}
		models = null;
		images = null;
		strings = null;
		frames = null;
	}

	private void startPlayer(int index)
	{
		try
		{
			// Cleared first so a failed load leaves null at this index rather than an older
			// player.
			players[index] = null;
			String path = musicFiles[index];
			InputStream is = getClass().getResourceAsStream(path);
			players[index] = Manager.createPlayer(is, "audio/midi");
			players[index].realize();
			players[index].prefetch();
			players[index].addPlayerListener(this);
			VolumeControl vc = (VolumeControl) players[index].getControl("VolumeControl");
			if (vc != null)
			{
				// Level is on the 0 to 100 scale of VolumeControl.
				vc.setLevel(90);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void createPlayers()
	{
		players = new Player[musicFiles.length];
		for (int i = 0; i < musicFiles.length; i++)
		{
			startPlayer(i);
		}
	}

	private void stopMusic()
	{
		try
		{
			if (musicPlayer != null)
			{
				musicPlayer.stop();
				// deallocate keeps the player in players, so startTrack can start it again; only
				// musicPlayer is cleared.
				musicPlayer.deallocate();
				musicPlayer = null;
			}
		}
		catch (Exception er)
		{
		}
	}

	private void closePlayer(int index)
	{
		try
		{
			if (players[index] != null)
			{
				players[index].close();
				players[index] = null;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void closeAllPlayers()
	{
		for (int i = 0; i < players.length; i++)
		{
			closePlayer(i);
		}
	}

	public final void playerUpdate(Player player, String event, Object data)
	{
		try
		{
			if (event != PlayerListener.END_OF_MEDIA)
			{
				return;
			}
			// loopCount 0 or muted releases the current player; -1 starts the finished player
			// again; a positive count is only decremented.
			if (loopCount == 0 || musicMuted)
			{
				if (musicPlayer != null)
				{
					musicPlayer.stop();
					musicPlayer.deallocate();
					musicPlayer = null;
				}
			}
			else if (loopCount == -1)
			{
				player.start();
			}
			else if (loopCount > 0)
			{
				loopCount -= 1;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public final void setMusicFiles(String[] fms)
	{
		musicFiles = fms;
		// One player per file is built here, in file order, so players indexes match musicFiles.
		createPlayers();
		currentTrack = -1;
	}

	/**
	 * Records the track and the loop flag and starts that track's player. Any negative index
	 * clears trackLoop.
	 */
	public final void playTrack(int idx, boolean loop)
	{
		currentTrack = idx;
		// -1 stops the music; other negative values skip that and only record the index.
		if (idx == -1)
		{
			stopMusic();
		}
		trackLoop = loop;
		if (currentTrack < 0)
		{
			trackLoop = false;
		}
		else
		{
			startTrack();
		}
	}

	/**
	 * Stops the music and starts the current track's player; loopCount -1 has playerUpdate
	 * restart it at its end.
	 */
	private void startTrack()
	{
		stopMusic();
		try
		{
			// playTrack(2, true) sets loopCount to -1 and plays players[2] with an endless player
			// loop; with false, loopCount is 0 so playerUpdate releases it at its end.
			loopCount = trackLoop ? -1 : 0;
			// players[currentTrack] must exist and be non-null; otherwise the error is printed and
			// nothing plays.
			musicPlayer = players[currentTrack];
			if (trackLoop)
			{
				// A player that closes itself at its end cannot be restarted from playerUpdate,
				// so a looping track also loops inside the player.
				musicPlayer.setLoopCount(-1);
			}
			musicPlayer.start();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public final void reset()
	{
		stopMusic();
		// Closed players cannot be reused and are nulled, so setMusicFiles must run again before
		// any track can play.
		closeAllPlayers();
		currentTrack = -1;
		trackLoop = false;
	}

	/**
	 * Pausing stops the music; resuming starts the current track again.
	 */
	private void pauseTrack(boolean pause)
	{
		// Nothing happens with no current track or when muted.
		if (currentTrack < 0 || musicMuted)
		{
			return;
		}
		if (pause)
		{
			stopMusic();
		}
		else
		{
			startTrack();
		}
	}
}
