/*
 * Runs a menu system driven by a binary resource picked by game mode, whose header holds
 * little-endian 16-bit offsets to a menu table, a template table, an element block and a font
 * table. The caller must call initialize first, then loadStep with commands 1 to 16 in rising
 * order, then runScript and draw each frame, and finally unloadAll. setMenu picks a menu record
 * and seeds its variables. draw walks the record's node tree to paint elements from a patched copy
 * of the element block, and also records which item's key script runScript should interpret next.
 * The methods share state through static fields: the two read cursors dataPos and bytePos, the
 * per-menu scriptVars and varFlags, and persistentSlots, which holds settings and both high-score
 * tables.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

final class MenuScreen
{
	/**
	 * Number of upcoming draw calls that will repaint; draw decrements it, and setting it to at
	 * least 1 requests a repaint.
	 */
	public static int redrawTicks;
	/**
	 * Selects both the resource name built in loadStep and the mode-specific branches; only modes
	 * 1, 2 and 3 have their own behaviour here.
	 */
	private static int gameMode;
	/**
	 * Scratch buffer reused first for the menu resource path and then for each sprite, palette and
	 * trailing name read from the sprite list.
	 */
	private static StringBuffer resourceName;
	private static StringBuffer paletteName;
	/**
	 * Raw bytes of the loaded menu resource; every 16-bit field read from it directly is
	 * little-endian.
	 */
	private static byte[] menuData;
	/**
	 * Read cursor for readDataByte, used while parsing the sprite list, walking the node tree in
	 * draw and reading patch lists.
	 */
	private static int dataPos;
	/**
	 * Second read cursor for readByte and readInt, used by setMenu, runScript and
	 * syncPersistentSlots; syncPersistentSlots saves and restores it because runScript calls it in
	 * the middle of parsing.
	 */
	private static int bytePos;
	private static int templateTableOffset;
	private static int elementBlockOffset;
	private static int fontTableOffset;
	/**
	 * Offset of the current menu record in menuData, or -1 when the menu id lies beyond the menu
	 * table; draw and syncPersistentSlots do nothing while it is negative.
	 */
	private static int recordOffset;
	/**
	 * Working copy of the element block, sized in loadStep command 16; drawNode patches it per
	 * node and resetElements restores it from menuData.
	 */
	private static byte[] elementData;
	/**
	 * Text ids of the left and right soft-key labels; setSoftKeys keeps only the low 8 bits, so
	 * readers mask with 0xFF.
	 */
	private static byte[] softKeys;
	private static TextBuffer tempText;
	private static TextBuffer textBuffer;
	private static char[] charBuf;
	private static Painter graphics;
	private static Sprite[] sprites;
	private static Sprite buttonSprite;
	private static Sprite scrollLrSprite;
	private static Sprite scrollUdSprite;
	private static boolean canScrollUp;
	private static boolean canScrollDown;
	private static Sprite enemySprite;
	private static Sprite enemyQSprite;
	private static Animation pickupSprites;
	private static Animation pickupQSprites;
	/**
	 * Line-break table filled by CharCodec.buildText; entry 0 holds the line count, which
	 * layoutText copies into scrollMax.
	 */
	private static short[] lineBreaks;
	/**
	 * Index of the first visible text line; it moves by whole pages of scrollStep lines and stays
	 * below scrollMax.
	 */
	private static int scrollPos;
	private static int scrollMax;
	private static int scrollStep;
	/**
	 * Identifies the text last laid out by layoutText; a mismatch forces a new layout, and -1
	 * forces one on the next draw.
	 */
	private static int cacheKey;
	/**
	 * 256 ints that outlive menu changes: slots 10 to 14 hold the normal high scores, slots 15 to
	 * 19 the arena ones, and low slots receive menu variables flagged persistent.
	 */
	private static int[] persistentSlots;
	/**
	 * Per-menu variables; setMenu zeroes all 256, then seeds some and loads the persistent ones
	 * from persistentSlots.
	 */
	private static int[] scriptVars;
	/**
	 * Per-variable flags loaded by syncPersistentSlots: the low 6 bits give the value count, bit 6
	 * marks the variable persistent and bit 7 makes steps wrap instead of clamp.
	 */
	private static byte[] varFlags;
	private static int selectedItem;
	private static int itemCount;
	private static boolean inSelectedItem;
	/**
	 * menuData offset of the selected item's key script, captured by drawNode during draw; setMenu
	 * sets it to -1, so runScript ignores bindings until a draw has run.
	 */
	private static int selectedScript;
	private static int previousMenu;
	private static int menuId;
	/**
	 * Two groups of five ints, at 0 and 5, one per scroll sequence: current index, current table
	 * value, highest index (-1 when absent), a 16-bit parameter and the table's menuData offset.
	 * Group 0 shifts nodes horizontally; group 1 shifts them vertically, and its parameter at
	 * index 8 is the visible window height.
	 */
	private static int[] sequenceState;
	/**
	 * Holds a node's x, y, width and height in slots 0 to 3 while drawNode runs; slots 4 to 7
	 * receive a copy of them.
	 */
	private static int[] tempCoords;
	private static Sprite titleImage;
	private static Painter titlePainter;
	/**
	 * Stays 0 until drawTitle has rendered the title image; drawLoadingScreen shows the image only
	 * once it is nonzero.
	 */
	private static int titleHeight;
	/**
	 * Font table entry whose sprite getFontImages uses for its second and third values.
	 */
	private static int smallFontIndex;
	/**
	 * -1 until loadSettings reads a stored language or mode 2 menu 1 sets one from slot 0.
	 */
	private static int language;
	public static int controlMode;
	/**
	 * High-score names indexed by table then row; table 1 serves arena mode and table 0 every
	 * other mode, matching score slots 15 and 10.
	 */
	private static TextBuffer[][] scoreNames;
	/**
	 * Row of the score most recently placed by insertScore, or -1 when it placed none; name entry
	 * and labels 67 and 68 read it.
	 */
	private static int newScoreRow;
	/**
	 * Argument array handed to TextBuffer.format; its entries point into tempLabels, labelCache or
	 * scoreNames and are not cleared between calls.
	 */
	private static TextBuffer[] activeLabels;
	/**
	 * Only the first 8 of the 10 entries receive buffers, and buildLabel clears exactly those 8 on
	 * every call.
	 */
	private static TextBuffer[] tempLabels;
	private static TextBuffer[] labelCache;
	/**
	 * Counts calls to runScript.
	 */
	private static int tickCount;
	private static Sprite characterSprite;
	private static Sprite characterQSprite;
	
	/**
	 * Picks the arena table in arena mode and the normal table otherwise, the same choice
	 * insertScore makes between slots 15 and 10.
	 */
	private static TextBuffer[] getScoreNames()
	{
		if (Level.isArenaMode())
		{
			return scoreNames[1];
		}
		
		return scoreNames[0];
	}
	
	static
	{
		// Fixed-size scratch arrays allocated once for the class lifetime; language -1 means no
		// language chosen yet.
		MenuScreen.sequenceState = new int[10];
		MenuScreen.tempCoords = new int[8];
		MenuScreen.softKeys = new byte[2];
		MenuScreen.smallFontIndex = 1;
		MenuScreen.language = -1;
	}
	
	/**
	 * Places a score into the five-row table of the current mode and returns whether it qualified.
	 * Scores 5000, 4000, 3000, 2000, 1000 with a new 3000 give row 3, because only a strictly
	 * lower stored score yields its row, so ties rank below the earlier entry. Rows below shift
	 * down and the last row is dropped. A score equal to or below the lowest stored one leaves the
	 * table unchanged and returns false.
	 */
	public static boolean insertScore(final int score)
	{
		MenuScreen.newScoreRow = -1;
		int startIndex = 10;
		if (Level.isArenaMode())
		{
			startIndex = 15;
		}
		for (int i = 0; i < 5; ++i)
		{
			if (MenuScreen.persistentSlots[startIndex + i] < score)
			{
				MenuScreen.newScoreRow = i;
				break;
			}
		}
		if (MenuScreen.newScoreRow != -1)
		{
			// Shifts from the bottom upward so each row is copied before it is overwritten; the
			// name moves with its score.
			for (int i = 4; i > MenuScreen.newScoreRow; --i)
			{
				MenuScreen.persistentSlots[startIndex + i] = MenuScreen.persistentSlots[startIndex + i - 1];
				getScoreNames()[i].setLength(0);
				getScoreNames()[i].append(getScoreNames()[i - 1]);
			}
			// Resets the new row's name to three 'A' characters, which name entry at opcode 40
			// then edits letter by letter.
			for (int i = 0; i < 3; ++i)
			{
				getScoreNames()[MenuScreen.newScoreRow].setChar(i, 'A');
			}
			MenuScreen.persistentSlots[startIndex + MenuScreen.newScoreRow] = score;
		}
		if (MenuScreen.newScoreRow != -1)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Must run before any loadStep call, because loadStep writes into resourceName and setMenu
	 * uses persistentSlots. It sets default names and scores first so that loadSettings can
	 * overwrite them with the stored record.
	 */
	public static void initialize()
	{
		MenuScreen.resourceName = new StringBuffer(32);
		MenuScreen.paletteName = new StringBuffer(32);
		MenuScreen.titleImage = Sprite.createPlaceholder();
		MenuScreen.titlePainter = MenuScreen.titleImage.getGraphics();
		MenuScreen.persistentSlots = new int[256];
		for (int i = 0; i < 256; ++i)
		{
			MenuScreen.persistentSlots[i] = 0;
		}
		MenuScreen.scoreNames = new TextBuffer[2][5];
		for (int j = 0; j < 2; ++j)
		{
			for (int k = 0; k < 5; ++k)
			{
				MenuScreen.scoreNames[j][k] = new TextBuffer(3);
			}
		}
		// Default names for the normal table; lines further down fill the arena table with the
		// same five.
		MenuScreen.scoreNames[0][0].append("ABC");
		MenuScreen.scoreNames[0][1].append("D E");
		MenuScreen.scoreNames[0][2].append("FGH");
		MenuScreen.scoreNames[0][3].append("I J");
		MenuScreen.scoreNames[0][4].append("K L");
		// Default scores of 5000 down to 1000 for both the normal slots 10 to 14 and the arena
		// slots 15 to 19.
		MenuScreen.persistentSlots[10] = 5000;
		MenuScreen.persistentSlots[11] = 4000;
		MenuScreen.persistentSlots[12] = 3000;
		MenuScreen.persistentSlots[13] = 2000;
		MenuScreen.persistentSlots[14] = 1000;
		MenuScreen.persistentSlots[15] = 5000;
		MenuScreen.persistentSlots[16] = 4000;
		MenuScreen.persistentSlots[17] = 3000;
		MenuScreen.persistentSlots[18] = 2000;
		MenuScreen.persistentSlots[19] = 1000;
		MenuScreen.scoreNames[1][0].append("ABC");
		MenuScreen.scoreNames[1][1].append("D E");
		MenuScreen.scoreNames[1][2].append("FGH");
		MenuScreen.scoreNames[1][3].append("I J");
		MenuScreen.scoreNames[1][4].append("K L");
		// When no stored record loads, -1 is passed so CharCodec.validLanguage picks the language.
		initText(loadSettings() ? MenuScreen.language : -1);
		MenuScreen.textBuffer = new TextBuffer(256);
		MenuScreen.activeLabels = new TextBuffer[10];
		MenuScreen.tempLabels = new TextBuffer[10];
		// Only 8 of the 10 slots get buffers, matching the range buildLabel clears.
		for (int k = 0; k < 8; ++k)
		{
			MenuScreen.tempLabels[k] = new TextBuffer(128);
		}
		MenuScreen.labelCache = new TextBuffer[10];
		for (int k = 0; k < 8; ++k)
		{
			MenuScreen.labelCache[k] = new TextBuffer();
		}
		MenuScreen.scrollLrSprite = Sprite.load("/scroll_lr.png");
		MenuScreen.scrollUdSprite = Sprite.load("/scroll_ud.png");
		MenuScreen.buttonSprite = Sprite.load("/menu_button.spr");
	}
	
	/**
	 * Drops the references set up by initialize; each loop checks its array for null, so a second
	 * call or a call before initialize does not throw.
	 */
	public static void release()
	{
		MenuScreen.buttonSprite = null;
		MenuScreen.scrollLrSprite = null;
		MenuScreen.scrollUdSprite = null;
		for (int i = 0; MenuScreen.tempLabels != null && i < 8; ++i)
		{
			MenuScreen.tempLabels[i] = null;
		}
		MenuScreen.tempLabels = null;
		for (int i = 0; MenuScreen.labelCache != null && i < 8; ++i)
		{
			MenuScreen.labelCache[i] = null;
		}
		MenuScreen.labelCache = null;
		MenuScreen.activeLabels = null;
		for (int i = 0; MenuScreen.scoreNames != null && i < 2; ++i)
		{
			for (int j = 0; MenuScreen.scoreNames[i] != null && j < 5; ++j)
			{
				MenuScreen.scoreNames[i][j] = null;
			}
			MenuScreen.scoreNames[i] = null;
		}
		MenuScreen.scoreNames = null;
		MenuScreen.textBuffer = null;
		MenuScreen.persistentSlots = null;
		MenuScreen.titleImage = null;
		MenuScreen.paletteName = null;
		MenuScreen.resourceName = null;
	}
	
	/**
	 * Loads the mode's extra text set: set 5 in mode 1 and set 7 in mode 3; other modes load
	 * nothing here.
	 */
	private static void loadModeText()
	{
		if (MenuScreen.gameMode == 1)
		{
			CharCodec.loadTexts(5);
			return;
		}
		if (MenuScreen.gameMode == 3)
		{
			CharCodec.loadTexts(7);
		}
	}
	
	/**
	 * Performs one stage of menu loading per call. Stages must come in rising command order with
	 * the same mode: 1 builds names and buffers, 2 reads the resource, 3 loads texts, 4 loads
	 * sprites, 13 to 15 load mode 1 art and 16 opens the start menu. Any exception or error sets
	 * GameEngine.retryLoading to 1 and abandons the stage.
	 */
	public static void loadStep(final int mode, final int command, final int value)
	{
		try
		{
			switch (command)
			{
			case 1:
				MenuScreen.gameMode = mode;
				MenuScreen.charBuf = new char[128];
				MenuScreen.scriptVars = new int[256];
				MenuScreen.varFlags = new byte[256];
				MenuScreen.lineBreaks = new short[128];
				MenuScreen.tempText = new TextBuffer();
				MenuScreen.resourceName.setLength(0);
				// The two zeros at indices 5 and 6 are replaced by the two-digit mode, so mode 3
				// gives "/menu03.bin".
				MenuScreen.resourceName.insert(0, "/menu00.bin");
				MenuScreen.resourceName.setCharAt(5, (char)(48 + MenuScreen.gameMode / 10));
				MenuScreen.resourceName.setCharAt(6, (char)(48 + MenuScreen.gameMode % 10));
				return;
				
			case 2:
				MenuScreen.menuData = ByteReader.readResource(MenuScreen.resourceName.toString());
				return;
				
			case 3:
				loadModeText();
				return;
				
			case 4:
			{
				// Header bytes 12 and 13 give the offset of the sprite list: a count byte, then
				// per sprite three zero-terminated strings for the image, the palette and a third
				// name.
				MenuScreen.dataPos = (MenuScreen.menuData[12] & 255) | (MenuScreen.menuData[13] & 255) << 8;
				final int spriteCount = readDataByte();
				MenuScreen.sprites = new Sprite[spriteCount];
				for (int i = 0; i < spriteCount; ++i)
				{
					readString(MenuScreen.resourceName);
					readString(MenuScreen.paletteName);
					// An empty image name leaves that sprite slot null.
					if (MenuScreen.resourceName.length() > 0)
					{
						if (MenuScreen.paletteName.length() > 0)
						{
							final byte[] bs;
							// The palette resource stores a 16-bit frame size at bytes 4 and 5
							// after an 8-byte header. A 208-byte file with frame size 100 gives
							// (208 - 8) / 100 = 2 frames, and the count passed is (100 - 4) / 3 =
							// 32.
							final int frameSize = (bs = ByteReader.readResource(MenuScreen.paletteName.toString()))[4] & 255 | (bs[5] & 255) << 8;
							final int frames = (bs.length - 8) / frameSize;
							MenuScreen.sprites[i] = Sprite.loadWithPalette(MenuScreen.resourceName.toString(), bs, frameSize, (frameSize - 4) / 3, frames);
						}
						else
						{
							MenuScreen.sprites[i] = Sprite.load(MenuScreen.resourceName.toString());
						}
					}
					// Reads the third name of the entry into resourceName, where the next entry's
					// read overwrites it.
					readString(MenuScreen.resourceName);
				}
				// Mode 1 also initialises the more-games link here; returning or breaking ends the
				// stage the same way.
				if (MenuScreen.gameMode == 1)
				{
					GameEngine.initMoreGames();
					return;
				}
				break;
			}
			
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
				// Commands 5 to 15 do nothing except that, in mode 1, commands 13, 14 and 15 load
				// the character, enemy and pickup art used by custom boxes and overlays.
				switch (MenuScreen.gameMode)
				{
					case 1:
						if (command == 13)
						{
							MenuScreen.characterSprite = Sprite.load("/menu_characters.spr");
							MenuScreen.characterQSprite = Sprite.load("/menu_qcharacters.spr");
						}
						if (command == 14)
						{
							MenuScreen.enemySprite = Sprite.load("/menu_enemies.spr");
							MenuScreen.enemyQSprite = Sprite.load("/menu_qenemies.spr");
						}
						if (command == 15)
						{
							MenuScreen.pickupSprites = Animation.load("pickups");
							MenuScreen.pickupQSprites = Animation.load("qpickups");
						}
						break;
						
					default:
						break;
				}
				return;
				
			case 16:
			{
				// Sizes the working copy as the distance from the element block to the font table,
				// the exact length resetElements copies into it.
				MenuScreen.elementData = new byte[(MenuScreen.menuData[8] & 255 | (MenuScreen.menuData[9] & 255) << 8) - (MenuScreen.menuData[6] & 255 | (MenuScreen.menuData[7] & 255) << 8)];
				int startMenu = value;
				switch (MenuScreen.gameMode)
				{
					// Mode 2 always opens menu 2, whatever value was passed.
					case 2:
						startMenu = 2;
						break;
					default:
						break;
				}
				// A value of 0 or less falls back to the default start menu stored in header byte
				// 16.
				if (startMenu <= 0)
				{
					startMenu = (MenuScreen.menuData[16] & 0xFF);
				}
				setMenu(startMenu);
				// Overrides the single repaint requested by setMenu with ten.
				MenuScreen.redrawTicks = 10;
				break;
			}
			
			default:
				break;
			}
		}
		catch (Exception ex)
		{
			GameEngine.retryLoading = 1;
		}
		catch (OutOfMemoryError oome)
		{
			GameEngine.retryLoading = 1;
		}
		catch (Error err)
		{
			GameEngine.retryLoading = 1;
		}
	}
	
	/**
	 * Renders the title image while menuData and the sprites still exist, so drawLoadingScreen can
	 * show it after they are freed; drawTitle does this only once. Then it frees the sprites and
	 * per-menu buffers; loadStep must run again from command 1 before the menu is used.
	 */
	public static void unloadAll()
	{
		if (MenuScreen.menuData != null)
		{
			switch (MenuScreen.gameMode)
			{
				case 1:
					drawTitle();
					break;
				
				case 2:
					drawTitle();
					break;
				
				case 3:
					drawTitle();
					break;
			}
		}
		if (MenuScreen.sprites != null)
		{
			for (int i = 0; i < MenuScreen.sprites.length; ++i)
			{
				if (MenuScreen.sprites[i] != null)
				{
					// Each loaded sprite is released before its slot is cleared.
					MenuScreen.sprites[i].release();
					MenuScreen.sprites[i] = null;
				}
			}
		}
		MenuScreen.sprites = null;
		MenuScreen.menuData = null;
		MenuScreen.tempText = null;
		MenuScreen.elementData = null;
		MenuScreen.charBuf = null;
		MenuScreen.lineBreaks = null;
		MenuScreen.scriptVars = null;
		MenuScreen.varFlags = null;
		if (MenuScreen.characterSprite != null)
		{
			MenuScreen.characterSprite.release();
			MenuScreen.characterSprite = null;
		}
		if (MenuScreen.characterQSprite != null)
		{
			MenuScreen.characterQSprite.release();
			MenuScreen.characterQSprite = null;
		}
		MenuScreen.enemySprite = null;
		MenuScreen.pickupSprites = null;
		MenuScreen.enemyQSprite = null;
		MenuScreen.pickupQSprites = null;
	}
	
	/**
	 * Interprets one frame of input, a bitmask with one bit per key, for the current menu. It
	 * reads the selected item's script at selectedScript: a 32-bit word whose top byte is an
	 * opcode and whose lower 24 bits pack four signed 6-bit steps, then a byte count of key
	 * bindings. Bindings can jump menus, step variables, write persistent slots or fire an action.
	 * Mode-specific opcodes, selection movement, text scrolling and sequence stepping follow, and
	 * keys claimed by a binding are removed before those later steps.
	 */
	public static void runScript(int input)
	{
		++MenuScreen.tickCount;
		// Input bit 16 also sets bit 64, so checks and bindings on bit 64 fire for it as well.
		if ((input & 16) != 0)
		{
			input |= 64;
		}
		// Keeps the full key set for the final redraw decision, since activeKeys loses consumed or
		// swallowed keys on the way.
		final int redrawKeys = input;
		int activeKeys = input;
		process:
		{
			// Non-positive while no draw has run since the last setMenu, and then the bindings,
			// opcode and selection steps are skipped.
			if (MenuScreen.selectedScript > 0)
			{
				MenuScreen.bytePos = MenuScreen.selectedScript;
				boolean runAction = false;
				int action = 0;
				int jumpTarget = -1;
				int consumedKeys = 0;
				final int v = readInt();
				final int opcode = v >>> 24;
				// key bindings of the current menu
				for (int remaining = readByte(); remaining > 0; remaining -= 2)
				{
					// Each binding is an op byte and a value byte; op bit 7 adds a variable index
					// and an alternate value used when that variable is 0, and commands 7 to 9 add
					// a slot byte. remaining counts bytes, so each part subtracts what it read.
					final int op = readByte();
					int extra = readByte();
					int extra2 = 0;
					if ((op & 128) != 0)
					{
						final int index = readByte();
						extra2 = readByte();
						remaining -= 2;
						if (MenuScreen.scriptVars[index] == 0)
						{
							extra = extra2;
						}
					}
					// The low nibble is the command and bits 4 to 6 name the key bit: op 0x31 is
					// command 1 on bit 3, input value 8.
					final int cmd = op & 15;
					final int key = op >> 4 & 7;
					if (cmd == 7 || cmd == 9 || cmd == 8)
					{
						extra2 = readByte();
						--remaining;
					}
					if ((activeKeys & 1 << key) != 0)
					{
						switch (cmd)
						{
							// Command 0 saves persistent variables and then jumps like command 1,
							// which records the current menu for a later return.
							case 0:
								syncPersistentSlots(true);
							//$FALL-THROUGH$
							case 1:
								MenuScreen.previousMenu = MenuScreen.menuId;
								jumpTarget = extra;
								break;
								
							// Commands 2 and 3 return to previousMenu without updating it, so only
							// one level of return is kept.
							case 2:
								syncPersistentSlots(true);
							//$FALL-THROUGH$
							case 3:
								jumpTarget = MenuScreen.previousMenu;
								break;
								
							// Steps a variable up within its count from varFlags: with count 3 and
							// value 2, it clamps back to 2 when bit 7 is clear and wraps to 0 when
							// bit 7 is set.
							case 4:
								++MenuScreen.scriptVars[extra];
								if (MenuScreen.scriptVars[extra] >= (MenuScreen.varFlags[extra] & 63))
								{
									if ((MenuScreen.varFlags[extra] & 128) == 0)
									{
										MenuScreen.scriptVars[extra] = (MenuScreen.varFlags[extra] & 63) - 1;
										break;
									}
									MenuScreen.scriptVars[extra] -= (MenuScreen.varFlags[extra] & 63);
								}
								break;
								
							// Steps down: below 0 it clamps to 0, or wraps to count - 1 when bit 7
							// is set.
							case 5:
								--MenuScreen.scriptVars[extra];
								if (MenuScreen.scriptVars[extra] < 0)
								{
									if ((MenuScreen.varFlags[extra] & 128) == 0)
									{
										MenuScreen.scriptVars[extra] = 0;
										break;
									}
									MenuScreen.scriptVars[extra] = (MenuScreen.varFlags[extra] & 63) - 1;
								}
								break;
								
							// Records the action for after the bindings and the optional menu
							// jump, saving persistent variables first.
							case 6:
								runAction = true;
								action = extra;
								syncPersistentSlots(true);
								break;
								
							// Commands 7 to 9 store the binding's value directly into the slot
							// named by the extra byte.
							case 7:
							case 8:
							case 9:
								MenuScreen.persistentSlots[extra2] = extra;
								break;
								
							default:
								break;
						}
						// Marks the key as used so the selection, scrolling and sequence steps
						// below ignore it.
						consumedKeys |= 1 << key;
					}
				}
				// Opcode 255 means the item has no mode-specific handling.
				if (opcode != 255)
				{
					int keys = activeKeys;
					boolean showIcon = false;
					switch (MenuScreen.gameMode)
					{
						case 1:
							switch (opcode)
							{
								// On opcodes 10 and 11, keys 4 and 8 force a text relayout, and
								// keys 1 and 2 reset the scroll and are swallowed when variable 0
								// or its count is nonzero.
								case 10:
								case 11:
									if ((keys & 12) != 0)
									{
										MenuScreen.cacheKey = -1;
									}
									if ((keys & 3) != 0
											&& (MenuScreen.scriptVars[0] > 0 || (MenuScreen.varFlags[0] & 63) > 0))
									{
										MenuScreen.scrollPos = 0;
										keys = 0;
									}
									break;
									
								case 40:
									// high score name entry
									if ((keys & 64) == 0 && ((keys & 16) == 0 || MenuScreen.scriptVars[0] != 2))
									{
										// Keys 4 and 8 write letter index variable 1 at position
										// variable 0: 0 to 25 give 'A' to 'Z' and 26 or more a
										// space.
										if ((keys & 12) != 0)
										{
											char letter = ' ';
											if (MenuScreen.scriptVars[1] < 26)
											{
												letter = (char)(65 + MenuScreen.scriptVars[1]);
											}
											getScoreNames()[MenuScreen.newScoreRow].setChar(MenuScreen.scriptVars[0], letter);
											break;
										}
										// Keys 1, 2 and 16 move the cursor, so the letter index is
										// reloaded from the character at the new position: 'C'
										// gives 2 and a space gives 26.
										if ((keys & 19) != 0)
										{
											final char ch = getScoreNames()[MenuScreen.newScoreRow].charAt(MenuScreen.scriptVars[0]);
											int letterIndex = 26;
											if (ch != ' ')
											{
												letterIndex = ch - 65;
											}
											MenuScreen.scriptVars[1] = letterIndex;
											break;
										}
										// Bit 2048 blanks the character at the cursor.
										if ((keys & 2048) != 0)
										{
											getScoreNames()[MenuScreen.newScoreRow].setChar(MenuScreen.scriptVars[0], ' ');
										}
										break;
									}
									if (Level.isArenaMode())
									{
										setMenu(34);
										break;
									}
									setMenu(15);
									break;
									
								default:
									switch (opcode)
									{
										// Opcodes 1, 3, 4 and 5 apply the sound, vibration,
										// control and auto-fire choices held in variables 0, 2, 3
										// and 4 when key 1 or 2 changes them.
										case 1:
											if ((keys & 3) != 0)
											{
												GameEngine.setSoundOn(MenuScreen.scriptVars[0] == 1, true);
											}
											break;
											
										case 3:
											if ((keys & 3) != 0)
											{
												GameEngine.setVibrateOn(MenuScreen.scriptVars[2] == 1);
											}
											break;
											
										case 4:
											if ((keys & 3) != 0)
											{
												controlMode = MenuScreen.scriptVars[3];
											}
											break;
											
										case 5:
											if ((keys & 3) != 0)
											{
												Level.setAutoFire(MenuScreen.scriptVars[4] == 1);
											}
											break;
											
										case 6:
											showIcon = true;
											break;
											
										default:
											break;
									}
									// Opcode 6 shows soft-key text 13 on the left instead of 14;
									// the right label is 16 in mode 1 and 14 in mode 3.
									if (showIcon)
									{
										setSoftKeys(13, 16);
									}
									else
									{
										setSoftKeys(14, 16);
									}
									// Raises the repaint count to at least one without lowering a
									// larger pending count.
									MenuScreen.redrawTicks = MathUtil.max(MenuScreen.redrawTicks, 1);
									break;
							}
							break;
							
						// Mode 3 applies the same settings opcodes as mode 1, without the scroll
						// and name-entry opcodes.
						case 3:
							switch (opcode)
							{
								case 1:
									if ((keys & 3) != 0)
									{
										GameEngine.setSoundOn(MenuScreen.scriptVars[0] == 1, true);
									}
									break;
									
								case 3:
									if ((keys & 3) != 0)
									{
										GameEngine.setVibrateOn(MenuScreen.scriptVars[2] == 1);
									}
									break;
									
								case 4:
									if ((keys & 3) != 0)
									{
										controlMode = MenuScreen.scriptVars[3];
									}
									break;
									
								case 5:
									if ((keys & 3) != 0)
									{
										Level.setAutoFire(MenuScreen.scriptVars[4] == 1);
									}
									break;
									
								case 6:
									showIcon = true;
									break;
									
								default:
									break;
							}
							if (showIcon)
							{
								setSoftKeys(13, 14);
							}
							else
							{
								setSoftKeys(14, 14);
							}
							MenuScreen.redrawTicks = MathUtil.max(MenuScreen.redrawTicks, 1);
							break;
							
						default:
							break;
					}
					// Carries forward any keys that opcodes 10 and 11 swallowed.
					activeKeys = keys;
				}
				activeKeys &= ~consumedKeys;
				// The jump runs before the action, so an action sees the new menu's state.
				if (jumpTarget >= 0)
				{
					setMenu(jumpTarget);
				}
				// After any action, break process skips selection, scrolling and sequence steps;
				// the redraw check at the end still runs.
				if (runAction)
				{
					switch (MenuScreen.gameMode)
					{
						case 1:
							switch (action)
							{
								// Mode 1 actions 0 to 6 start or resume play and switch to state
								// 5; actions 1 and 2 pass slot 0 and whether the action was 1.
								case 0:
									Level.loadGame();
									GameEngine.setState(5);
									break;
									
								case 1:
								case 2:
									Level.startGame(MenuScreen.persistentSlots[0], action == 1);
									GameEngine.setState(5);
									break;
									
								case 3:
									Level.loadProgress();
									GameEngine.setState(5);
									break;
									
								case 4:
									Level.startQuest();
									GameEngine.setState(5);
									break;
									
								case 5:
									Level.startTutorial();
									GameEngine.setState(5);
									break;
									
								case 6:
									Level.startArena(MenuScreen.scriptVars[0]);
									GameEngine.setState(5);
									break;
									
								case 7:
									SDKMIDlet.c();
									break;
									
								case 8:
									GameEngine.setState(8);
									break;
									
								default:
									break;
							}
							break;
							
						// Mode 2 action 0 turns sound on only when slot 1 is 0, saves settings and
						// switches to state 2.
						case 2:
							switch (action)
							{
								case 0:
									GameEngine.setSoundOn(MenuScreen.persistentSlots[1] == 0, true);
									saveSettings();
									GameEngine.setState(2);
									break;
									
								default:
									break;
							}
							break;
							
						case 3:
							switch (action)
							{
								// Saves settings and restarts music, playing sound 15 when it is
								// loaded and the level is in squad or arena mode or sound 6 is
								// missing, otherwise sound 6.
								case 0:
									saveSettings();
									GameEngine.stopSound();
									if (GameEngine.isSoundLoaded(15) && (Level.isSquadMode() || Level.isArenaMode() || !GameEngine.isSoundLoaded(6)))
									{
										GameEngine.playSound(15);
										break;
									}
									GameEngine.playSound(6);
									break;
									
								case 1:
								case 3:
									break;
									
								case 2:
									GameEngine.setState(3);
									break process;
									
								case 4:
									GameEngine.setState(5);
									break process;
									
								// Action 5 clears the save slot and then continues as action 10.
								case 5:
									Level.clearSaveSlot();
								//$FALL-THROUGH$
								case 10:
									GameEngine.setState(12);
									break process;
									
								case 6:
									Level.useContinue();
									GameEngine.setState(5);
									break process;
									
								case 7:
									GameEngine.setState(3);
									break process;
									
								case 8:
									if (Level.hasSavedProgress())
									{
										Level.loadProgress();
									}
									else
									{
										Level.startQuest();
									}
									GameEngine.setState(5);
									break process;
									
								case 9:
									Level.clearProgress();
									GameEngine.setState(3);
									break process;
									
								// Unknown actions leave without the redraw request and state
								// change below.
								default:
									break process;
							}
							// Only actions 0, 1 and 3 reach here.
							LevelView.requestRedraw();
							GameEngine.setState(6);
							break;
							
						default:
							break;
					}
					break process;
				}
				if (MenuScreen.itemCount != 0)
				{
					// the four direction keys take their step from the packed opcode word
					if (activeKeys == 1)
					{
						// Only a single direction bit moves the selection. Key 1 uses bits 12 to
						// 17, key 2 bits 18 to 23, key 4 bits 0 to 5 and key 8 bits 6 to 11, each
						// sign-extended by the shift pair, so a field of 0x3F steps by -1.
						MenuScreen.selectedItem += v << 14 >> 26;
					}
					if (activeKeys == 2)
					{
						MenuScreen.selectedItem += v << 8 >> 26;
					}
					if (activeKeys == 4)
					{
						MenuScreen.selectedItem += v << 26 >> 26;
					}
					if (activeKeys == 8)
					{
						MenuScreen.selectedItem += v << 20 >> 26;
					}
					// Keeps the selection in 0 to itemCount - 1; with one item every step is
					// undone.
					MenuScreen.selectedItem = MathUtil.clamp(MenuScreen.selectedItem, 0, MenuScreen.itemCount - 1);
					if (MenuScreen.sequenceState[7] > 0)
					{
						// With a vertical sequence, the same table gives item i's position and
						// scroll index i's offset, and the window moves until the selected item
						// lies within the offset plus the window height. Positions 0, 20, 40, 60
						// with window 40 and item 3 selected move the index from 0 to 1, offset
						// 20.
						int pos = (MenuScreen.menuData[MenuScreen.sequenceState[9] + (MenuScreen.selectedItem << 1)] & 0xFF)
								| (MenuScreen.menuData[MenuScreen.sequenceState[9] + (MenuScreen.selectedItem << 1) + 1] & 0xFF) << 8;
						while (pos < MenuScreen.sequenceState[6] && MenuScreen.sequenceState[5] > 0)
						{
							MenuScreen.sequenceState[5]--;
							MenuScreen.sequenceState[6] = (MenuScreen.menuData[MenuScreen.sequenceState[9] + (MenuScreen.sequenceState[5] << 1)] & 0xFF)
									| (MenuScreen.menuData[MenuScreen.sequenceState[9] + (MenuScreen.sequenceState[5] << 1) + 1] & 0xFF) << 8;
						}
						while (pos > MenuScreen.sequenceState[6] + MenuScreen.sequenceState[8] && MenuScreen.sequenceState[5] < MenuScreen.sequenceState[7])
						{
							MenuScreen.sequenceState[5]++;
							MenuScreen.sequenceState[6] = (MenuScreen.menuData[MenuScreen.sequenceState[9] + (MenuScreen.sequenceState[5] << 1)] & 0xFF)
									| (MenuScreen.menuData[MenuScreen.sequenceState[9] + (MenuScreen.sequenceState[5] << 1) + 1] & 0xFF) << 8;
						}
					}
				}
			}
			// Without a vertical sequence, keys 4 and 8 scroll wrapped text by a page.
			if (MenuScreen.sequenceState[7] < 0)
			{
				if ((activeKeys & 0x4) != 0)
				{
					MenuScreen.scrollPos -= MenuScreen.scrollStep;
					if (MenuScreen.scrollPos < 0)
					{
						MenuScreen.scrollPos = 0;
					}
				}
				if ((activeKeys & 0x8) != 0)
				{
					// A page is added only when it starts before scrollMax: with 10 lines and 4
					// per page, positions go 0, 4, 8 and stop.
					if (MenuScreen.scrollPos + MenuScreen.scrollStep < MenuScreen.scrollMax)
					{
						MenuScreen.scrollPos += MenuScreen.scrollStep;
					}
				}
			}
			// Keys 1 and 2 step the horizontal sequence; keys 4 and 8 step the vertical one only
			// when the menu has no items, since selection moves it otherwise.
			stepSequence(activeKeys, 1, 0);
			if (MenuScreen.itemCount == 0)
			{
				stepSequence(activeKeys, 4, 5);
			}
		}
		// Any key, even one consumed or swallowed, requests a repaint.
		if (redrawKeys != 0)
		{
			MenuScreen.redrawTicks = 1;
		}
	}
	
	/**
	 * Repaints only while redrawTicks is positive, on a 176 by 220 area. It clears the background
	 * except on mode 3 menus 2 and 3, then skips the record header to its node tree and draws that
	 * tree. Drawing the tree also sets selectedScript for runScript. The backdrop element and the
	 * two soft-key buttons are drawn over the tree.
	 */
	public static void draw(final Painter painter)
	{
		// Runs even when nothing is repainted, so the arrow flags follow the latest scroll state.
		updateScrollArrows();
		MenuScreen.graphics = painter;
		if (MenuScreen.redrawTicks > 0)
		{
			--MenuScreen.redrawTicks;
			painter.setClip(0, 0, 176, 220);
			if (MenuScreen.gameMode != 3 || (MenuScreen.menuId != 3 && MenuScreen.menuId != 2))
			{
				painter.setColor(16114576);
				painter.fillRect(0, 0, 176, 220);
			}
			if (MenuScreen.recordOffset >= 0)
			{
				MenuScreen.dataPos = MenuScreen.recordOffset;
				// Record layout: soft-key font, soft-key palette, four soft-key id bytes already
				// read by setMenu, backdrop element, two skipped bytes, the variable table length
				// and its table, two more bytes, then two length-prefixed sequence blocks before
				// the node tree.
				final int softKeyFont = readDataByte();
				final int softKeyPalette = readDataByte();
				readDataByte();
				readDataByte();
				readDataByte();
				readDataByte();
				final int backdrop = readDataByte();
				readDataByte();
				readDataByte();
				final int varTableLength = readDataByte();
				MenuScreen.dataPos += varTableLength;
				MenuScreen.dataPos += 2;
				final int seq0Length = readDataByte();
				MenuScreen.dataPos += seq0Length;
				final int seq1Length = readDataByte();
				MenuScreen.dataPos += seq1Length;
				resetElements();
				// The tree must be drawn after resetElements, since its nodes patch the working
				// element copy.
				drawNode(0, 0, 0, 0);
				// Backdrop index 255 means none; otherwise its element is drawn full width against
				// the bottom edge at its measured height.
				if (backdrop != 255)
				{
					resetElements();
					final int backOffset = MenuScreen.elementData[backdrop << 1] & 0xFF | (MenuScreen.elementData[(backdrop << 1) + 1] & 0xFF) << 8;
					final int backHeight = measureHeight(backOffset);
					drawElement(backOffset, true, 0, 220 - backHeight, 176, backHeight, 0, 0);
				}
				// Centres one line in the 18-pixel soft-key buttons: a line height of 12 gives 202
				// + 3 + 1 = 206.
				final int textY = 202 + (18 - getLineHeight(softKeyFont)) / 2 + 1;
				MenuScreen.graphics.setClip(0, 0, 176, 220);
				TextBuffer leftLabel;
				// A label is drawn only when its text is non-empty; 29 and 147 are the centres of
				// the 58-pixel left and right buttons.
				if ((leftLabel = buildLabel(MenuScreen.tempText, MenuScreen.softKeys[0] & 0xFF, 0)).length() > 0)
				{
					drawButton(0, 202, 58, 18);
					drawSpriteText(29, textY, softKeyFont, leftLabel, leftLabel.length(), softKeyPalette, 17);
				}
				TextBuffer rightLabel;
				if ((rightLabel = buildLabel(MenuScreen.tempText, MenuScreen.softKeys[1] & 0xFF, 0)).length() > 0)
				{
					drawButton(118, 202, 58, 18);
					drawSpriteText(147, textY, softKeyFont, rightLabel, rightLabel.length(), softKeyPalette, 17);
				}
			}
		}
	}
	
	/**
	 * Draws text id plus arg through buildLabel with font 1 and palette 0, and leaves graphics set
	 * to the given painter for later drawing calls.
	 */
	public static void drawLabel(final Painter painter, final int x, final int y, final int id, final int arg, final int anchor)
	{
		MenuScreen.graphics = painter;
		final TextBuffer label = buildLabel(MenuScreen.tempText, id, arg);
		drawSpriteText(x, y, 1, label, label.length(), 0, anchor);
	}
	
	/**
	 * Reads zero-terminated bytes from dataPos, each byte becoming one char from 0 to 255;
	 * inserting at i appends, since i always equals the current length.
	 */
	private static String readString(final StringBuffer out)
	{
		out.setLength(0);
		int i = 0;
		char ch;
		while ((ch = (char)readDataByte()) != '\0')
		{
			out.insert(i, ch);
			++i;
		}
		return out.toString();
	}
	
	private static int readByte()
	{
		final int value = MenuScreen.menuData[MenuScreen.bytePos] & 255;
		++MenuScreen.bytePos;
		return value;
	}
	
	/**
	 * Little-endian: bytes 01 02 03 04 read as 0x04030201.
	 */
	private static int readInt()
	{
		final int value = (MenuScreen.menuData[MenuScreen.bytePos] & 255) | (MenuScreen.menuData[MenuScreen.bytePos + 1] & 255) << 8
				| (MenuScreen.menuData[MenuScreen.bytePos + 2] & 255) << 16 | (MenuScreen.menuData[MenuScreen.bytePos + 3] & 255) << 24;
		MenuScreen.bytePos += 4;
		return value;
	}
	
	private static int readDataByte()
	{
		final int value = MenuScreen.menuData[MenuScreen.dataPos] & 255;
		++MenuScreen.dataPos;
		return value;
	}
	
	/**
	 * Loads text id plus sub into label, then, per mode and id, fills activeLabels with the values
	 * the text's placeholders take and returns the formatted result. In mode 1, and in modes other
	 * than 1 and 3, it formats for every id, using whatever activeLabels already holds for ids not
	 * listed. In mode 3, unlisted ids return the plain text.
	 */
	private static TextBuffer buildLabel(TextBuffer label, final int id, final int sub)
	{
		CharCodec.getText(id + sub, label);
		for (int i = 0; i < 8; ++i)
		{
			MenuScreen.tempLabels[i].setLength(0);
		}
		boolean useLabel = true;
		switch (MenuScreen.gameMode)
		{
			case 1:
				switch (id)
				{
					case -23:
					case -22:
					case -14:
					case 80:
						// These ids use texts 32, 33, 34, 78 and 79 as the five format arguments.
						CharCodec.getText(32, MenuScreen.labelCache[0]);
						CharCodec.getText(33, MenuScreen.labelCache[1]);
						CharCodec.getText(34, MenuScreen.labelCache[2]);
						CharCodec.getText(78, MenuScreen.labelCache[3]);
						CharCodec.getText(79, MenuScreen.labelCache[4]);
						MenuScreen.activeLabels[0] = MenuScreen.labelCache[0];
						MenuScreen.activeLabels[1] = MenuScreen.labelCache[1];
						MenuScreen.activeLabels[2] = MenuScreen.labelCache[2];
						MenuScreen.activeLabels[3] = MenuScreen.labelCache[3];
						MenuScreen.activeLabels[4] = MenuScreen.labelCache[4];
						break;
						
					case 39:
						MenuScreen.tempLabels[0].append(SDKMIDlet.a("MIDlet-Version"));
						MenuScreen.activeLabels[0] = MenuScreen.tempLabels[0];
						break;
						
					case 56:
					{
						final TextBuffer[] labels = getScoreNames();
						for (int i = 0; i < labels.length; ++i)
						{
							MenuScreen.activeLabels[i] = labels[i];
						}
						break;
					}
					
					// sub selects the row: sub 2 shows slot 12 normally or slot 17 in arena mode.
					case 61:
						if (Level.isArenaMode())
						{
							MenuScreen.tempLabels[0].append(MenuScreen.persistentSlots[sub + 15]);
						}
						else
						{
							MenuScreen.tempLabels[0].append(MenuScreen.persistentSlots[sub + 10]);
						}
						MenuScreen.activeLabels[0] = MenuScreen.tempLabels[0];
						break;
						
					// Shows the score just inserted, or leaves the argument empty when no row was
					// placed.
					case 67:
						if (MenuScreen.newScoreRow != -1)
						{
							if (Level.isArenaMode())
							{
								MenuScreen.tempLabels[0].append(MenuScreen.persistentSlots[15 + MenuScreen.newScoreRow]);
							}
							else
							{
								MenuScreen.tempLabels[0].append(MenuScreen.persistentSlots[10 + MenuScreen.newScoreRow]);
							}
						}
						MenuScreen.activeLabels[0] = MenuScreen.tempLabels[0];
						break;
						
					// Shows one character, at position sub, of the new score's name; the max
					// guards the row index -1.
					case 68:
						MenuScreen.tempLabels[0].setLength(1);
						MenuScreen.tempLabels[0].setChar(0, getScoreNames()[MathUtil.max(MenuScreen.newScoreRow, 0)].charAt(sub));
						MenuScreen.activeLabels[0] = MenuScreen.tempLabels[0];
						break;
						
					// On menu 38 with sub 2, text 127 replaces the loaded text.
					case 110:
						if (MenuScreen.menuId == 38 && sub == 2)
						{
							CharCodec.getText(127, label);
						}
						break;
						
					default:
						break;
				}
				break;
				
			case 3:
				switch (id)
				{
					case -18:
					case 217:
						// Only subs 2, 5 and 8 get the five shared arguments; other subs return
						// the plain text.
						switch (sub)
						{
							case 2:
							case 5:
							case 8:
								CharCodec.getText(32, MenuScreen.labelCache[0]);
								CharCodec.getText(33, MenuScreen.labelCache[1]);
								CharCodec.getText(34, MenuScreen.labelCache[2]);
								CharCodec.getText(78, MenuScreen.labelCache[3]);
								CharCodec.getText(79, MenuScreen.labelCache[4]);
								MenuScreen.activeLabels[0] = MenuScreen.labelCache[0];
								MenuScreen.activeLabels[1] = MenuScreen.labelCache[1];
								MenuScreen.activeLabels[2] = MenuScreen.labelCache[2];
								MenuScreen.activeLabels[3] = MenuScreen.labelCache[3];
								MenuScreen.activeLabels[4] = MenuScreen.labelCache[4];
								break;
								
							default:
								useLabel = false;
								break;
						}
						break;
						
					case -10:
					case 205:
						MenuScreen.tempLabels[0].append(Level.getKeyCount());
						MenuScreen.activeLabels[0] = MenuScreen.tempLabels[0];
						break;
						
					case -9:
					case 203:
					case 244:
						MenuScreen.tempLabels[0].append(Level.getScore());
						MenuScreen.activeLabels[0] = MenuScreen.tempLabels[0];
						break;
						
					case 151:
						MenuScreen.tempLabels[0].append(Level.getLevel() + 1);
						MenuScreen.activeLabels[0] = MenuScreen.tempLabels[0];
						break;
						
					case 152:
						MenuScreen.tempLabels[0].append(Level.getBonusValue());
						MenuScreen.activeLabels[0] = MenuScreen.tempLabels[0];
						break;
						
					case 157:
						// Subs 0, 1 and 11 to 16 show the level's message value; subs 4 to 10 show
						// text 153 plus the type of unit 0.
						switch (sub)
						{
							case 0:
							case 1:
							case 11:
							case 12:
							case 13:
							case 14:
							case 15:
							case 16:
								MenuScreen.tempLabels[0].append(Level.getMessageValue());
								MenuScreen.activeLabels[0] = MenuScreen.tempLabels[0];
								break;
								
							case 4:
							case 5:
							case 6:
							case 7:
							case 8:
							case 9:
							case 10:
								CharCodec.getText(153 + GameLogic.getUnitType(0), MenuScreen.labelCache[0]);
								MenuScreen.activeLabels[0] = MenuScreen.labelCache[0];
								break;
								
							default:
								useLabel = false;
								break;
						}
						break;
						
					case 201:
						MenuScreen.tempLabels[0].append(Level.getContinues());
						MenuScreen.activeLabels[0] = MenuScreen.tempLabels[0];
						break;
						
					case 207:
					{
						int stage;
						// Stage numbering skips values: stages 0, 1, 2, 3, 4 show 1, 1, 2, 2, 3,
						// because 1 is subtracted once at 4 or more and again at 2 or more.
						if ((stage = Level.getStage() + 1) >= 4)
						{
							--stage;
						}
						if (stage >= 2)
						{
							--stage;
						}
						MenuScreen.tempLabels[0].append(stage);
						MenuScreen.activeLabels[0] = MenuScreen.tempLabels[0];
						break;
					}
					
					case 210:
						MenuScreen.tempLabels[0].append(Level.getSelected() + 1);
						MenuScreen.activeLabels[0] = MenuScreen.tempLabels[0];
						break;
						
					case 211:
						MenuScreen.tempLabels[0].append(Level.getLevel() + 1);
						MenuScreen.activeLabels[0] = MenuScreen.tempLabels[0];
						break;
						
					case 245:
						MenuScreen.tempLabels[0].append(Level.getWave() + 1);
						MenuScreen.activeLabels[0] = MenuScreen.tempLabels[0];
						break;
						
					default:
						useLabel = false;
						break;
				}
				break;
				
			default:
				break;
		}
		if (useLabel)
		{
			// Formatting returns the buffer that replaces label as the result.
			label = label.format(MenuScreen.activeLabels);
		}
		return label;
	}
	
	private static void drawSpriteText(final int x, final int y, final int fontIndex, final TextBuffer text, final int length, final int palette, final int anchor)
	{
		getFont(fontIndex).drawText(text, length, MenuScreen.graphics, x, y, palette, anchor);
	}
	
	/**
	 * Wraps text to width with the font's sprite selected, takes the line count from entry 0 of
	 * the break table and fits scrollStep whole lines in height: 60 pixels at 12 per line gives 5.
	 */
	private static void layoutText(final int font, final TextBuffer text, final int length, final int width, final int height)
	{
		sprites[MenuScreen.menuData[MenuScreen.fontTableOffset + font * 6] & 255].selectFont(0);
		MenuScreen.scrollMax = (MenuScreen.lineBreaks = CharCodec.buildText(text, length, MenuScreen.lineBreaks, width))[0];
		MenuScreen.scrollStep = height / CharCodec.lineHeight();
		updateScrollArrows();
	}
	
	/**
	 * Font table entries are 6 bytes: byte 0 is the sprite index, byte 1 an unsigned height and
	 * byte 4 a signed adjustment, so 12 and -2 give 10.
	 */
	public static int getLineHeight(final int font)
	{
		return (MenuScreen.menuData[MenuScreen.fontTableOffset + font * 6 + 1] & 255) + MenuScreen.menuData[MenuScreen.fontTableOffset + font * 6 + 4];
	}
	
	/**
	 * Draws at most one page from line offset; break entries start at index 1 because entry 0 is
	 * the count. With 10 lines, 4 per page and offset 8, two lines are drawn.
	 */
	private static void drawWrappedText(final int offset, final int x, final int y, final int font, final TextBuffer text, final int anchor)
	{
		final int remaining = MathUtil.min(MenuScreen.scrollStep, MenuScreen.scrollMax - offset);
		getFont(font).drawTextLines(text, MenuScreen.lineBreaks, offset + 1, remaining, MenuScreen.graphics, x, y, anchor);
	}
	
	/**
	 * Draws a stretchable grid whose cells follow a 2-byte header. A first pass takes column
	 * widths from row 0 and row heights from column 0. A second pass repeats the middle column and
	 * row to fill the area, then places the last column and row flush with the right and bottom
	 * edges, over any overrun.
	 */
	private static void drawGrid(int offset, int x, int y, final int width, final int height, final int cols, final int rows, final int overlay)
	{
		final int[] colWidths = { 0, 0, 0 };
		final int[] rowHeights = { 0, 0, 0 };
		offset += 2;
		final int start = offset;
		for (int r = 0; r < rows; ++r)
		{
			for (int c = 0; c < cols; ++c)
			{
				if (r == 0)
				{
					colWidths[c] = measureWidth(offset);
				}
				if (c == 0)
				{
					rowHeights[r] = measureHeight(offset);
				}
				offset += getElementSize(offset);
			}
		}
		int cellOff = start;
		int cellY = y;
		for (int r = 0; r < rows; ++r)
		{
			int repeat = 1;
			if (r == 1)
			{
				// Enough copies of the middle row to reach the bottom: height 50 with rows 8, 10,
				// 8 gives (50 - 16) / 10 + 1 = 4.
				repeat = (height - (rowHeights[0] + rowHeights[2])) / rowHeights[1] + 1;
			}
			int rowOff = cellOff;
			for (; repeat > 0; --repeat)
			{
				int cellX = x;
				// Rewinds to the row's first cell so each repeat draws the same cells.
				cellOff = rowOff;
				for (int c = 0; c < cols; ++c)
				{
					int rep = 1;
					if (c == 1)
					{
						rep = (width - (colWidths[0] + colWidths[2])) / colWidths[1] + 1;
					}
					for (; rep > 0; --rep)
					{
						drawElement(cellOff, false, cellX, cellY, colWidths[c], rowHeights[r], 0, overlay);
						cellX += colWidths[c];
					}
					if (c == 1)
					{
						// The last column starts at the right edge minus its width, covering the
						// part of the middle run that overruns.
						cellX = x + width - colWidths[2];
					}
					cellOff += getElementSize(cellOff);
				}
				cellY += rowHeights[r];
			}
			if (r == 1)
			{
				cellY = y + height - rowHeights[2];
			}
		}
	}
	
	/**
	 * Returns an element's natural width from its type byte. Grid types 4 and 10 sum their first
	 * three children, a row. Type 11 uses its first child, a single column. Type 6 multiplies
	 * frame width by tile count. Types 5, 7, 8 and 12 store the width at byte 2 and type 16 at
	 * byte 3; other types give 0.
	 */
	private static int measureWidth(final int offset)
	{
		int result = 0;
		switch (MenuScreen.elementData[offset] & 255)
		{
			default:
				break;
				
			case 4:
			case 10:
				int off = offset + 2;
				for (int k = 0; k < 3; ++k)
				{
					result += measureWidth(off);
					off += getElementSize(off);
				}
				break;
				
			case 6:
				result = sprites[MenuScreen.elementData[offset + 2] & 255].getFrameWidth(0) * (MenuScreen.elementData[offset + 3] & 255);
				break;
				
			case 7:
			case 8:
			case 12:
				result = MenuScreen.elementData[offset + 2] & 255;
				break;
				
			case 5:
				result = MenuScreen.elementData[offset + 2] & 255;
				break;
				
			case 3:
				result = sprites[MenuScreen.elementData[offset + 2] & 255].getFrameWidth(0);
				break;
				
			case 16:
				result = MenuScreen.elementData[offset + 3] & 255;
				break;
				
			case 1:
				result = sprites[MenuScreen.elementData[offset + 2] & 255].getFrameWidth(MenuScreen.elementData[offset + 3] & 255);
				break;
				
			case 11:
				final int off2 = offset + 2;
				for (int r = 0; r < 1; ++r)
				{
					result += measureWidth(off2);
				}
				break;
		}
		return result;
	}
	
	/**
	 * Heights mirror measureWidth: type 4 sums children 0, 3 and 6 by skipping three children per
	 * step, type 10 uses its first child and type 11 sums all three; unknown types give 0.
	 */
	private static int measureHeight(final int offset)
	{
		int result = 0;
		switch (MenuScreen.elementData[offset] & 255)
		{
			default:
				break;
				
			case 4:
			{
				int off = offset + 2;
				for (int k = 0; k < 3; ++k)
				{
					result += measureHeight(off);
					for (int m = 0; m < 3; ++m)
					{
						off += getElementSize(off);
					}
				}
				break;
			}
			case 6:
				result = sprites[MenuScreen.elementData[offset + 2] & 255].getFrameHeight(0);
				break;
				
			case 7:
			case 8:
			case 12:
				result = MenuScreen.elementData[offset + 3] & 255;
				break;
				
			case 5:
				result = MenuScreen.elementData[offset + 3] & 255;
				break;
				
			case 3:
				result = sprites[MenuScreen.elementData[offset + 2] & 255].getFrameHeight(0);
				break;
				
			case 16:
				result = MenuScreen.elementData[offset + 5] & 255;
				break;
				
			case 1:
				result = sprites[MenuScreen.elementData[offset + 2] & 255].getFrameHeight(MenuScreen.elementData[offset + 3] & 255);
				break;
				
			case 10:
				final int off2 = offset + 2;
				for (int r = 0; r < 1; ++r)
				{
					result += measureHeight(off2);
				}
				break;
				
			case 11:
				int off = offset + 2;
				for (int k = 0; k < 3; ++k)
				{
					result += measureHeight(off);
					off += getElementSize(off);
				}
				break;
		}
		return result;
	}
	
	/**
	 * Draws one element at offset into the given cell, clipped to it. Byte 0 is the type and byte
	 * 1 a visible flag that every type checks. align 1 and 2 move x to the right edge or centre
	 * with a matching anchor. A nonzero overlay draws extra arrows, bars or sprites over the cell
	 * afterwards.
	 */
	private static void drawElement(final int offset, final boolean useNodeSize, int x, int y, int width, int height, final int align, final int overlay)
	{
		MenuScreen.graphics.setClip(x, y, width, height);
		int anchor;
		if (align == 1)
		{
			x += width;
			anchor = 8;
		}
		else if (align == 2)
		{
			x += width / 2;
			anchor = 1;
		}
		else
		{
			anchor = 4;
		}
		switch (MenuScreen.elementData[offset] & 255)
		{
			// Type 1 draws frame byte 3 of sprite byte 2, passing byte 4 as well.
			case 1:
				if (MenuScreen.elementData[offset + 1] != 0)
				{
					MenuScreen.sprites[MenuScreen.elementData[offset + 2] & 255].drawFrame(MenuScreen.graphics, x, y, MenuScreen.elementData[offset + 3] & 255,
							MenuScreen.elementData[offset + 4] & 255, anchor);
				}
				break;
				
			case 3:
				if (MenuScreen.elementData[offset + 1] != 0)
				{
					MenuScreen.sprites[MenuScreen.elementData[offset + 2] & 255].drawFrame(MenuScreen.graphics, x, y, 0, MenuScreen.elementData[offset + 3] & 255,
							anchor);
				}
				break;
				
			case 4:
				if (MenuScreen.elementData[offset + 1] != 0)
				{
					drawGrid(offset, x, y, width, height, 3, 3, overlay);
				}
				break;
				
			// Type 5 is a filled rectangle with border, using fill colour bytes 4 to 6 and border
			// bytes 7 to 9. When byte 13 is negative, a shadow in colour bytes 10 to 12 is drawn
			// one pixel down and right. Its own size replaces the cell size unless the node asked
			// for the node size, and the clip opens to the full screen.
			case 5:
				if (MenuScreen.elementData[offset + 1] != 0)
				{
					if (!useNodeSize)
					{
						width = (MenuScreen.elementData[offset + 2] & 255);
						height = (MenuScreen.elementData[offset + 3] & 255);
					}
					MenuScreen.graphics.setClip(0, 0, 176, 220);
					if (MenuScreen.elementData[offset + 13] < 0)
					{
						MenuScreen.graphics.setColor(packColor(MenuScreen.elementData[offset + 10], MenuScreen.elementData[offset + 11], MenuScreen.elementData[offset + 12]));
						MenuScreen.graphics.fillRect(x + 1, y + 1, width, height);
					}
					MenuScreen.graphics.setColor(packColor(MenuScreen.elementData[offset + 4], MenuScreen.elementData[offset + 5], MenuScreen.elementData[offset + 6]));
					MenuScreen.graphics.fillRect(x, y, width, height);
					MenuScreen.graphics.setColor(packColor(MenuScreen.elementData[offset + 7], MenuScreen.elementData[offset + 8], MenuScreen.elementData[offset + 9]));
					MenuScreen.graphics.drawRect(x, y, width - 1, height - 1);
				}
				break;
				
			case 6:
				if (MenuScreen.elementData[offset + 1] != 0)
				{
					int value;
					// Type 6 is a tiled bar: a 32-bit value at bytes 5 to 8 below the signed
					// maximum at byte 4 narrows the clip, so value 3 of 6 in a 60-pixel cell shows
					// 30 pixels of the byte-3 count of tiles.
					if ((value = (MenuScreen.elementData[offset + 5] & 255) << 24 | (MenuScreen.elementData[offset + 6] & 255) << 16 | (MenuScreen.elementData[offset + 7] & 255) << 8 | (MenuScreen.elementData[offset + 8] & 255)) < MenuScreen.elementData[offset + 4])
					{
						width = value * width / MenuScreen.elementData[offset + 4];
					}
					MenuScreen.graphics.setClip(x, y, width, height);
					for (int n = MenuScreen.elementData[offset + 3] & 255; n > 0; --n)
					{
						MenuScreen.sprites[MenuScreen.elementData[offset + 2] & 255].drawFrame(MenuScreen.graphics, x, y, 0, MenuScreen.elementData[offset + 9] & 255, anchor);
						x += MenuScreen.sprites[MenuScreen.elementData[offset + 2] & 255].getFrameWidth(0);
					}
				}
				break;
				
			case 7:
				if (MenuScreen.elementData[offset + 1] != 0)
				{
					// Type 7 is a single-line label: the text id is big-endian at bytes 4 and 5,
					// the sub at byte 6, the font at 7 and the palette at 8; 0x10 is added to the
					// anchor.
					final TextBuffer label = buildLabel(MenuScreen.tempText, (MenuScreen.elementData[offset + 4] & 255) << 8 | (MenuScreen.elementData[offset + 5] & 255),
							MenuScreen.elementData[offset + 6] & 255);
					drawSpriteText(x, y, MenuScreen.elementData[offset + 7] & 255, label, label.length(), MenuScreen.elementData[offset + 8] & 255, 0x10 | anchor);
				}
				break;
				
			case 8:
				if (MenuScreen.elementData[offset + 1] != 0)
				{
					final int labelId = (MenuScreen.elementData[offset + 4] & 255) << 8 | (MenuScreen.elementData[offset + 5] & 255);
					final int labelSub = MenuScreen.elementData[offset + 6] & 255;
					final TextBuffer label = buildLabel(MenuScreen.tempText, labelId, labelSub);
					// The layout key packs the element offset and id plus sub, so text is
					// rewrapped only when a different label or element is drawn.
					if (MenuScreen.cacheKey != (offset << 16 | labelId + labelSub))
					{
						MenuScreen.cacheKey = (offset << 16 | labelId + labelSub);
						layoutText(MenuScreen.elementData[offset + 7] & 255, label, label.length(), width, height);
					}
					drawWrappedText(MenuScreen.scrollPos, x, y, MenuScreen.elementData[offset + 7] & 255, label, anchor);
				}
				break;
				
			case 10:
				if (MenuScreen.elementData[offset + 1] != 0)
				{
					drawGrid(offset, x, y, width, height, 3, 1, overlay);
				}
				break;
				
			case 11:
				if (MenuScreen.elementData[offset + 1] != 0)
				{
					drawGrid(offset, x, y, width, height, 1, 3, overlay);
				}
				break;
				
			case 12:
				if (MenuScreen.elementData[offset + 1] != 0)
				{
					// Type 12 prints the 32-bit number at bytes 6 to 9 with byte 2 digits and the
					// byte 3 zero-pad flag. 42 with 4 digits gives "42", or "0042" when padded,
					// and higher digits are dropped, so 12345 gives "2345". The last digit always
					// prints and a negative number gets a leading '-'.
					int number = (MenuScreen.elementData[offset + 6] & 255) << 24 | (MenuScreen.elementData[offset + 7] & 255) << 16
							| (MenuScreen.elementData[offset + 8] & 255) << 8 | (MenuScreen.elementData[offset + 9] & 255);
					final int digitCount = MenuScreen.elementData[offset + 2];
					int padFlag = MenuScreen.elementData[offset + 3];
					int len = 0;
					if (number < 0)
					{
						MenuScreen.charBuf[0] = '-';
						number = -number;
						len = 1;
					}
					int n = 1;
					for (int k = digitCount - 1; k > 0; --k)
					{
						n *= 10;
					}
					for (int k = digitCount; k > 0; --k)
					{
						final int digit = number / n % 10;
						if (k == 1 || padFlag != 0 || digit != 0)
						{
							MenuScreen.charBuf[len] = (char)(digit + 48);
							padFlag = 1;
							++len;
						}
						n /= 10;
					}
					drawSpriteText(x, y, MenuScreen.elementData[offset + 4] & 255, new TextBuffer(MenuScreen.charBuf, len), len, MenuScreen.elementData[offset + 5] & 255,
							0x10 | anchor);
				}
				break;
				
			case 16:
				if (MenuScreen.elementData[offset + 1] != 0)
				{
					// Type 16 is a custom box whose own size at bytes 2 and 3 replaces the cell
					// size; byte 4 picks the kind, and bytes 5 to 8 and 9 to 12 give two 32-bit
					// parameters.
					width = (MenuScreen.elementData[offset + 2] & 255);
					height = (MenuScreen.elementData[offset + 3] & 255);
					final int kind = MenuScreen.elementData[offset + 4] & 255;
					final int sub = (MenuScreen.elementData[offset + 5] & 255) << 24 | (MenuScreen.elementData[offset + 6] & 255) << 16 | (MenuScreen.elementData[offset + 7] & 255) << 8
							| (MenuScreen.elementData[offset + 8] & 255);
					final int extra = (MenuScreen.elementData[offset + 9] & 255) << 24 | (MenuScreen.elementData[offset + 10] & 255) << 16 | (MenuScreen.elementData[offset + 11] & 255) << 8
							| (MenuScreen.elementData[offset + 12] & 255);
					int boxH = height;
					int boxW = width;
					int boxX = x;
					switch (kind)
					{
						case 1:
						{
							drawButton(boxX, y, boxW, boxH);
							break;
						}
						case 2:
						{
							MenuScreen.graphics.setClip(0, 0, 176, 220);
							final int rowY = y + boxH / 2;
							// Kind 2 draws a picture chosen by the current menu id, centred on the
							// box's middle row, using the art loaded by loadStep commands 13 to
							// 15.
							switch (MenuScreen.menuId)
							{
								case 19:
									MenuScreen.enemySprite.drawFrame(MenuScreen.graphics, boxX, rowY, sub, 0, 20);
									break;
									
								case 21:
									switch (sub)
									{
										case 0:
											MenuScreen.pickupSprites.draw(MenuScreen.graphics, boxX - boxW / 2, rowY, 1, 0);
											MenuScreen.pickupSprites.draw(MenuScreen.graphics, boxX + boxW / 2, rowY, 2, 0);
											break;
											
										case 1:
											MenuScreen.pickupSprites.draw(MenuScreen.graphics, boxX, rowY, 0, 0);
											break;
											
										case 2:
											MenuScreen.pickupSprites.draw(MenuScreen.graphics, boxX - boxW / 2, rowY, 6, 0);
											MenuScreen.pickupSprites.draw(MenuScreen.graphics, boxX + boxW / 2, rowY, 7, 0);
											break;
											
										case 3:
											MenuScreen.pickupSprites.draw(MenuScreen.graphics, boxX - boxW / 2, rowY, 4, 0);
											MenuScreen.pickupSprites.draw(MenuScreen.graphics, boxX + boxW / 2, rowY, 5, 0);
											break;
											
										case 4:
											MenuScreen.pickupSprites.draw(MenuScreen.graphics, boxX, rowY, 16, 0);
											break;
											
										case 5:
											MenuScreen.pickupSprites.draw(MenuScreen.graphics, boxX - boxW / 2, rowY, 8, 0);
											MenuScreen.pickupSprites.draw(MenuScreen.graphics, boxX + boxW / 2, rowY, 9, 0);
											break;
											
										case 6:
											// Six pickups spaced half a box width apart, centred
											// on boxX.
											MenuScreen.pickupSprites.draw(MenuScreen.graphics, boxX - boxW * 5 / 4, rowY, 13, 0);
											MenuScreen.pickupSprites.draw(MenuScreen.graphics, boxX - boxW * 3 / 4, rowY, 15, 0);
											MenuScreen.pickupSprites.draw(MenuScreen.graphics, boxX - boxW / 4, rowY, 11, 0);
											MenuScreen.pickupSprites.draw(MenuScreen.graphics, boxX + boxW / 4, rowY, 10, 0);
											MenuScreen.pickupSprites.draw(MenuScreen.graphics, boxX + boxW * 3 / 4, rowY, 12, 0);
											MenuScreen.pickupSprites.draw(MenuScreen.graphics, boxX + boxW * 5 / 4, rowY, 14, 0);
											break;
											
										default:
											break;
									}
									break;
									
								case 28:
								case 37:
									MenuScreen.enemyQSprite.drawFrame(MenuScreen.graphics, boxX, rowY, sub, 0, 20);
									break;
									
								case 29:
								case 38:
								{
									// Subs 0 to 3 pick the same frame; any other sub uses frame 0.
									int frame = 0;
									switch (sub)
									{
										case 0:
											frame = 0;
											break;
										case 1:
											frame = 1;
											break;
										case 2:
											frame = 2;
											break;
										case 3:
											frame = 3;
											break;
										default:
											break;
									}
									MenuScreen.pickupQSprites.draw(MenuScreen.graphics, boxX, rowY, frame, 0);
									break;
								}
								
								default:
									break;
							}
							break;
						}
						case 10:
						{
							final TextBuffer label = buildLabel(MenuScreen.tempText, sub, extra);
							// Kind 10 reserves key 0, laid out once until setMenu or another
							// element sets a different key.
							if (MenuScreen.cacheKey != 0)
							{
								MenuScreen.cacheKey = 0;
								layoutText(0, label, label.length(), boxW, boxH);
							}
							// The padding is half the arrow sprite height plus 2. With arrows 8
							// high, 4 of 10 lines visible at 12 pixels and a box 100 high, the
							// frame is min(100, 48) + 12 = 60 tall and centred on the box.
							final int pad = (MenuScreen.scrollUdSprite.getHeight() >> 1) + 2;
							final int barLen = MathUtil.min(boxH, MathUtil.min(MenuScreen.scrollStep, MenuScreen.scrollMax) * CharCodec.lineHeight()) + (pad << 1);
							drawFrame(MenuScreen.graphics, MenuScreen.buttonSprite, boxX - pad, y + (boxH >> 1) - (barLen >> 1), boxW + (pad << 1), barLen);
							if (MenuScreen.canScrollUp)
							{
								drawScrollUp(boxX + (boxW >> 1) - (pad >> 1), y + (boxH >> 1) - (barLen >> 1), pad, pad);
							}
							if (MenuScreen.canScrollDown)
							{
								drawScrollDown(boxX + (boxW >> 1) - (pad >> 1), y + (boxH >> 1) + (barLen >> 1) - pad, pad, pad);
							}
							drawWrappedText(MenuScreen.scrollPos, boxX + (boxW >> 1), y + (boxH >> 1) - (barLen >> 1) + pad, 0, label, 17);
							break;
						}
						default:
							break;
					}
				}
				break;
				
			default:
				break;
		}
		if (overlay != 0)
		{
			// Overlays 1 and 2 draw the left or right half of the horizontal arrow sprite, 3 and 4
			// the up or down arrow, and 5 and 6 those arrows only when scrolling that way is
			// possible.
			switch (overlay)
			{
				default:
					break;
					
				case 1:
					MenuScreen.scrollLrSprite.drawRegion(MenuScreen.graphics, 0, 0, MenuScreen.scrollLrSprite.getWidth() / 2, MenuScreen.scrollLrSprite.getHeight(),
							x + width / 2, y + height / 2, 3);
					break;
					
				case 2:
					MenuScreen.scrollLrSprite.drawRegion(MenuScreen.graphics, MenuScreen.scrollLrSprite.getWidth() / 2, 0, MenuScreen.scrollLrSprite.getWidth() / 2,
							MenuScreen.scrollLrSprite.getHeight(), x + width / 2, y + height / 2, 3);
					break;
					
				case 3:
					drawScrollUp(x, y, width, height);
					break;
					
				case 4:
					drawScrollDown(x, y, width, height);
					break;
					
				case 5:
					if (MenuScreen.canScrollUp)
					{
						drawScrollUp(x, y, width, height);
					}
					break;
					
				case 6:
					if (MenuScreen.canScrollDown)
					{
						drawScrollDown(x, y, width, height);
					}
					break;
			}
			switch (MenuScreen.gameMode)
			{
				default:
					break;
					
				case 1:
				{
					switch (overlay)
					{
						case 10:
							if (Level.isSquadMode() || Level.isArenaMode())
							{
								// Overlays 10 to 14 draw a stat of the character in variable 0;
								// squad and arena modes use rows shifted by 4 and some divisors
								// differ.
								drawProgressBar(x, y, width, height, GameLogic.playerStats[MenuScreen.scriptVars[0] + 4][9], 10);
							}
							else
							{
								drawProgressBar(x, y, width, height, GameLogic.playerStats[MenuScreen.scriptVars[0]][9], 2);
							}
							break;
						case 11:
							if (Level.isSquadMode() || Level.isArenaMode())
							{
								drawProgressBar(x, y, width, height, GameLogic.playerStats[MenuScreen.scriptVars[0] + 4][3], 10);
							}
							else
							{
								drawProgressBar(x, y, width, height, GameLogic.playerStats[MenuScreen.scriptVars[0]][3], 2);
							}
							break;
						case 12:
							if (Level.isSquadMode() || Level.isArenaMode())
							{
								drawProgressBar(x, y, width, height, GameLogic.playerStats[MenuScreen.scriptVars[0] + 4][7], 10);
							}
							else
							{
								drawProgressBar(x, y, width, height, GameLogic.playerStats[MenuScreen.scriptVars[0]][7], 3);
							}
							break;
						case 13:
							if (Level.isSquadMode() || Level.isArenaMode())
							{
								drawProgressBar(x, y, width, height, GameLogic.playerStats[MenuScreen.scriptVars[0] + 4][1], 32);
							}
							else
							{
								drawProgressBar(x, y, width, height, GameLogic.playerStats[MenuScreen.scriptVars[0]][1], 32);
							}
							break;
						case 14:
							if (Level.isSquadMode() || Level.isArenaMode())
							{
								drawProgressBar(x, y, width, height, GameLogic.playerStats[MenuScreen.scriptVars[0] + 4][11], 30);
							}
							else
							{
								drawProgressBar(x, y, width, height, GameLogic.playerStats[MenuScreen.scriptVars[0]][11], 30);
							}
							break;
						case 15:
							// Overlay 15 draws the chosen character and keeps at least one repaint
							// pending.
							MenuScreen.graphics.setClip(0, 0, 176, 220);
							final int frame = MenuScreen.scriptVars[0];
							if (Level.isSquadMode() || Level.isArenaMode())
							{
								MenuScreen.characterQSprite.drawFrame(MenuScreen.graphics, x + width / 2, y + height / 2, frame, 0, 20);
							}
							else
							{
								MenuScreen.characterSprite.drawFrame(MenuScreen.graphics, x + width / 2, y + height / 2, frame, 0, 20);
							}
							MenuScreen.redrawTicks = MathUtil.max(MenuScreen.redrawTicks, 1);
							break;
						case 16:
							break;
						case 17:
							break;
						case 45:
						case 46:
						case 47:
							// Overlays 45 to 47 draw an up arrow, and 48 to 50 a down arrow, only
							// on the option whose number matches variable 0.
							if (overlay - 45 == MenuScreen.scriptVars[0])
							{
								drawScrollUp(x, y, width, height);
							}
							break;
						case 48:
						case 49:
						case 50:
							if (overlay - 48 == MenuScreen.scriptVars[0])
							{
								drawScrollDown(x, y, width, height);
							}
							break;
						default:
							break;
					}
					break;
				}
			}
		}
	}
	
	private static void drawButton(final int x, final int y, final int width, final int height)
	{
		drawFrame(MenuScreen.graphics, MenuScreen.buttonSprite, x, y, width, height);
	}
	
	/**
	 * Draws a nine-frame sprite as a box. Frames 0 to 2 make the left column top to bottom, 3 to 5
	 * the middle and 6 to 8 the right. Centre and edge tiles stop one frame short of the far edge,
	 * so the corners drawn last sit flush and cover any overlap.
	 */
	private static void drawFrame(final Painter painter, final Sprite sprite, final int x, final int y, final int width, final int height)
	{
		painter.setClip(x, y, width, height);
		final int frameW = sprite.getFrameWidth(0);
		final int frameH = sprite.getFrameHeight(0);
		for (int xi = x + frameW; xi < x + width - frameW; xi += frameW)
		{
			for (int yi = y + frameH; yi < y + height - frameH; yi += frameH)
			{
				sprite.drawFrame(painter, xi, yi, 4, 0, 20);
			}
		}
		for (int xi = x + frameW; xi < x + width - frameW; xi += frameW)
		{
			sprite.drawFrame(painter, xi, y, 3, 0, 20);
			sprite.drawFrame(painter, xi, y + height - frameH, 5, 0, 20);
		}
		for (int yi = y + frameH; yi < y + height - frameH; yi += frameH)
		{
			sprite.drawFrame(painter, x, yi, 1, 0, 20);
			sprite.drawFrame(painter, x + width - frameW, yi, 7, 0, 20);
		}
		sprite.drawFrame(painter, x, y, 0, 0, 20);
		sprite.drawFrame(painter, x + width - frameW, y, 6, 0, 20);
		sprite.drawFrame(painter, x, y + height - frameH, 2, 0, 20);
		sprite.drawFrame(painter, x + width - frameW, y + height - frameH, 8, 0, 20);
	}
	
	/**
	 * Draws the top half of the vertical arrow sprite centred in the rectangle; drawScrollDown
	 * below uses the bottom half.
	 */
	private static void drawScrollUp(final int x, final int y, final int width, final int height)
	{
		MenuScreen.scrollUdSprite.drawRegion(MenuScreen.graphics, 0, 0, MenuScreen.scrollUdSprite.getWidth(), MenuScreen.scrollUdSprite.getHeight() / 2, x + width / 2, y + height / 2, 3);
	}
	
	private static void drawScrollDown(final int x, final int y, final int width, final int height)
	{
		MenuScreen.scrollUdSprite.drawRegion(MenuScreen.graphics, 0, MenuScreen.scrollUdSprite.getHeight() / 2, MenuScreen.scrollUdSprite.getWidth(), MenuScreen.scrollUdSprite.getHeight() / 2,
				x + width / 2, y + height / 2, 3);
	}
	
	/**
	 * The fill is inset 2 pixels and scaled to value over divisor: width 54 with 1 of 2 fills 25
	 * pixels.
	 */
	private static void drawProgressBar(final int x, final int y, final int width, final int height, final int value, final int divisor)
	{
		MenuScreen.graphics.setColor(16777215);
		MenuScreen.graphics.drawRect(x, y, width - 1, height - 1);
		MenuScreen.graphics.fillRect(x + 2, y + 2, value * (width - 4) / divisor, height - 4);
	}
	
	private static int packColor(final int r, final int g, final int b)
	{
		return (r & 255) << 16 | (g & 255) << 8 | (b & 255);
	}
	
	/**
	 * Returns the byte length of the element at offset, so callers can step to its next sibling.
	 * Type 4 is a 2-byte header plus nine children, and types 10 and 11 a header plus three, all
	 * sized recursively. Unknown types give 0.
	 */
	private static int getElementSize(final int offset)
	{
		int size = 0;
		switch (MenuScreen.elementData[offset] & 255)
		{
			default:
				break;
				
			case 4:
			{
				int off = offset + 2;
				size += 2;
				for (int k = 0; k < 9; ++k)
				{
					int child = getElementSize(off);
					size += child;
					off += child;
				}
				break;
			}
			case 6:
				size = 10;
				break;
			case 7:
				size = 9;
				break;
			case 8:
				size = 13;
				break;
			case 5:
				size = 15;
				break;
			case 3:
				size = 4;
				break;
			case 16:
				size = 21;
				break;
			case 1:
				size = 5;
				break;
			case 10:
			case 11:
				int off = offset + 2;
				size += 2;
				for (int k = 0; k < 3; ++k)
				{
					int child = getElementSize(off);
					size += child;
					off += child;
				}
				break;
		}
		return size;
	}
	
	/**
	 * Undoes every patch by copying the element block back; the length matches how elementData was
	 * sized.
	 */
	private static void resetElements()
	{
		final int length = MenuScreen.fontTableOffset - MenuScreen.elementBlockOffset;
		System.arraycopy(MenuScreen.menuData, MenuScreen.elementBlockOffset, MenuScreen.elementData, 0, length);
	}
	
	/**
	 * Reads a count and then that many patches from dataPos. Each patch gives an element index, a
	 * byte offset counted from the byte after its type and a flags byte: the low 3 bits give the
	 * byte count and bit 5 ORs instead of storing. Bit 7 takes the bytes from a variable most
	 * significant first, so flags 0x82 on value 0x0123 give 0x01 then 0x23. With store false the
	 * bytes are still consumed, which keeps dataPos aligned.
	 */
	private static void applyPatches(final boolean store)
	{
		final int count = readDataByte();
		for (int i = 0; i < count; ++i)
		{
			final int subset = readDataByte();
			// The element table at the start of elementData holds 16-bit offsets by element index.
			int dest = readDataByte() + 1 + (MenuScreen.elementData[subset << 1] & 255 | (MenuScreen.elementData[(subset << 1) + 1] & 255) << 8);
			final int flags = readDataByte();
			int skip = 0;
			if ((flags & 128) != 0)
			{
				skip = readDataByte();
			}
			for (int j = 0; j < (flags & 7); ++j)
			{
				int value;
				if ((flags & 128) != 0)
				{
					value = (MenuScreen.scriptVars[skip] >> ((flags & 7) - 1 - j << 3) & 255);
				}
				else
				{
					value = readDataByte();
				}
				if (store)
				{
					if ((flags & 32) != 0)
					{
						MenuScreen.elementData[dest] |= (byte)value;
					}
					else
					{
						MenuScreen.elementData[dest] = (byte)value;
					}
				}
				dest++;
			}
		}
	}
	
	/**
	 * Reads one node at dataPos and draws it, then its children, returning the next item index. A
	 * code byte and four 16-bit values give the node's x, y, width and height relative to its
	 * parent. Low code bits 0 and 1 mean a container, 2 a leaf and 3 a template instance. Item
	 * indexes run in drawing order.
	 */
	private static int drawNode(int index, int flags, final int parentX, final int parentY)
	{
		final int[] coords = MenuScreen.tempCoords;
		final int code = readDataByte();
		for (int k = 0; k < 4; ++k)
		{
			final int v = MenuScreen.menuData[MenuScreen.dataPos] & 255 | (MenuScreen.menuData[MenuScreen.dataPos + 1] & 255) << 8;
			MenuScreen.dataPos += 2;
			coords[k] = v;
		}
		// Flag bit 1, set by a parent with code bit 0x20, shifts the node by both sequence offsets
		// and hides it when its y falls outside the vertical window.
		if ((flags & 1) != 0)
		{
			flags = 0;
			coords[0] -= MenuScreen.sequenceState[1];
			coords[1] -= MenuScreen.sequenceState[6];
			if (MenuScreen.sequenceState[7] > 0 && (coords[1] < 0 || coords[1] >= MenuScreen.sequenceState[8]))
			{
				flags = 2;
			}
		}
		coords[0] += parentX;
		coords[1] += parentY;
		int nx = coords[0];
		final int ny = coords[1];
		int elementRef;
		int childCount;
		int drawMode;
		if ((code & 0x3) < 2)
		{
			int overrideRef = 255;
			elementRef = 255;
			childCount = readDataByte();
			// Bit 0x80 gives an element to draw and bit 0x40 an alternate element used inside the
			// selected item.
			if ((code & 0x80) != 0)
			{
				elementRef = readDataByte();
			}
			if ((code & 0x40) != 0)
			{
				overrideRef = readDataByte();
			}
			if (MenuScreen.inSelectedItem && overrideRef != 255)
			{
				elementRef = overrideRef;
			}
			if ((code & 0x20) != 0)
			{
				readDataByte();
				flags = 1;
			}
			// Bit 0x10 shifts only the children by the horizontal sequence; the container's own
			// element stays in place.
			if ((code & 0x10) != 0)
			{
				nx -= MenuScreen.sequenceState[1];
			}
			System.arraycopy(coords, 0, coords, 4, 4);
			drawMode = 0;
		}
		else
		{
			// A template instance applies its own patches to a fresh element copy, then draws the
			// referenced template at its position.
			if ((code & 0x3) == 0x3)
			{
				final int subIdx = readDataByte();
				resetElements();
				applyPatches(true);
				if ((code & 0x80) != 0)
				{
					// Bit 0x80 marks a selectable item: its 32-bit word and key bindings follow.
					// The selected item, or every such item when the menu counts none so the last
					// one drawn wins, becomes runScript's target.
					if (MenuScreen.itemCount == 0 || MenuScreen.selectedItem == index)
					{
						MenuScreen.inSelectedItem = true;
						MenuScreen.selectedScript = MenuScreen.dataPos;
					}
					MenuScreen.dataPos += 4;
					final int skip = readDataByte();
					MenuScreen.dataPos += skip;
					++index;
				}
				final int savedPos = MenuScreen.dataPos;
				MenuScreen.dataPos = (MenuScreen.menuData[MenuScreen.templateTableOffset + (subIdx << 1)] & 255 | (MenuScreen.menuData[MenuScreen.templateTableOffset + (subIdx << 1) + 1] & 255) << 8);
				readDataByte();
				// The template's own patches are stored only for the selected item and merely
				// skipped for others.
				applyPatches(MenuScreen.inSelectedItem);
				drawNode(index, flags, nx, ny);
				MenuScreen.inSelectedItem = false;
				// Clears the selection flag and patches before returning, so later nodes start
				// from a clean copy.
				resetElements();
				MenuScreen.dataPos = savedPos;
				return index;
			}
			elementRef = readDataByte();
			drawMode = readDataByte();
			childCount = 0;
		}
		// Draw mode's low 2 bits set alignment and the rest the overlay; mode exactly 2 lets type
		// 5 keep its own size.
		if (elementRef != 255 && (flags & 2) == 0)
		{
			drawElement(MenuScreen.elementData[elementRef << 1] & 255 | (MenuScreen.elementData[(elementRef << 1) + 1] & 255) << 8, drawMode != 2, coords[0], coords[1],
					coords[2], coords[3], drawMode & 3, drawMode >> 2);
		}
		for (int k = 0; k < childCount; ++k)
		{
			index = drawNode(index, flags, nx, ny);
		}
		return index;
	}
	
	/**
	 * Walks the current record's variable table of 6-byte entries, each a variable index, a flags
	 * byte and a 32-bit slot number. Every entry loads varFlags. Only entries with flag bit 6 copy
	 * the variable into its slot when store is true, or the slot into the variable otherwise.
	 */
	private static void syncPersistentSlots(final boolean store)
	{
		if (MenuScreen.recordOffset >= 0)
		{
			final int savedPos = MenuScreen.bytePos;
			MenuScreen.bytePos = MenuScreen.recordOffset;
			MenuScreen.bytePos += 9;
			// Byte 9 of the record is the table's byte length, so 18 means three entries.
			final int count = readByte() / 6;
			for (int i = 0; i < count; ++i)
			{
				final int varIndex = readByte();
				final int flagByte;
				MenuScreen.varFlags[varIndex] = (byte)(flagByte = readByte());
				final int slot = readInt();
				if ((flagByte & 64) != 0)
				{
					if (store)
					{
						MenuScreen.persistentSlots[slot] = MenuScreen.scriptVars[varIndex];
					}
					else
					{
						MenuScreen.scriptVars[varIndex] = MenuScreen.persistentSlots[slot];
					}
				}
			}
			// Restores bytePos, since runScript may call this while its cursor sits inside a
			// script.
			MenuScreen.bytePos = savedPos;
		}
	}
	
	private static void setSoftKeys(final int left, final int right)
	{
		MenuScreen.softKeys[0] = (byte)left;
		MenuScreen.softKeys[1] = (byte)right;
	}
	
	/**
	 * Switches to menu target. It first applies the mode 1 toggles and the hooks for leaving the
	 * current menu, then resets scroll, selection and layout state. It reads the record, its soft
	 * keys and sequences, zeroes and seeds the variables, and finally loads persistent values. It
	 * can call itself to redirect, in which case the inner call treats the requested menu as the
	 * one being left.
	 */
	public static void setMenu(int target)
	{
		if (MenuScreen.gameMode == 1)
		{
			// In mode 1, target 12 goes to 13, or to 9 when already on 13; target 32 likewise goes
			// to 33, or to 31 from 33.
			if (target == 12)
			{
				if (MenuScreen.menuId == 13)
				{
					target = 9;
				}
				else
				{
					target = 13;
				}
			}
			else if (target == 32)
			{
				if (MenuScreen.menuId == 33)
				{
					target = 31;
				}
				else
				{
					target = 33;
				}
			}
		}
		switch (MenuScreen.gameMode)
		{
			case 1:
				switch (MenuScreen.menuId)
				{
					default:
						break;
						
					case 16:
						saveSettings();
						break;
						
					// Leaving menu 5 in mode 1 saves settings and, with sound on, restarts music
					// with sound 6 or 15 when 6 is missing.
					case 5:
						saveSettings();
						if (GameEngine.isSoundOn())
						{
							if (!GameEngine.isSoundLoaded(6))
							{
								GameEngine.playSound(15);
							}
							else
							{
								GameEngine.playSound(6);
							}
						}
						break;
				}
				break;
				
			default:
				break;
				
			case 2:
				switch (MenuScreen.menuId)
				{
					default:
						break;
						
					// Leaving mode 2's menu 1 adopts slot 0 as the language and reloads the mode's
					// texts.
					case 1:
						MenuScreen.language = MenuScreen.persistentSlots[0];
						loadModeText();
						break;
				}
				break;
		}
		// In mode 1, menu 0 is replaced by menu 1 when the more-games link is available.
		if (MenuScreen.gameMode == 1 && target == 0 && GameEngine.isMoreGamesAvailable())
		{
			target = 1;
		}
		MenuScreen.scrollMax = 0;
		MenuScreen.scrollPos = 0;
		MenuScreen.scrollStep = 0;
		MenuScreen.selectedItem = 0;
		MenuScreen.inSelectedItem = false;
		MenuScreen.selectedScript = -1;
		MenuScreen.cacheKey = -1;
		MenuScreen.menuId = target;
		MenuScreen.redrawTicks = 1;
		// Header offsets are reread on every switch; the menu table at bytes 2 and 3 is a count
		// byte followed by 16-bit record offsets.
		MenuScreen.templateTableOffset = (MenuScreen.menuData[4] & 255) | (MenuScreen.menuData[5] & 255) << 8;
		MenuScreen.elementBlockOffset = (MenuScreen.menuData[6] & 255) | (MenuScreen.menuData[7] & 255) << 8;
		MenuScreen.fontTableOffset = (MenuScreen.menuData[8] & 255) | (MenuScreen.menuData[9] & 255) << 8;
		MenuScreen.bytePos = (MenuScreen.menuData[2] & 255) | (MenuScreen.menuData[3] & 255) << 8;
		// Menu ids at or past the count leave recordOffset at -1, so nothing is drawn and no
		// variables load.
		if (MenuScreen.menuId < (MenuScreen.menuData[MenuScreen.bytePos] & 255))
		{
			++MenuScreen.bytePos;
			final int menuOffset = MenuScreen.menuData[MenuScreen.bytePos + (MenuScreen.menuId << 1)] & 255 | (MenuScreen.menuData[MenuScreen.bytePos + (MenuScreen.menuId << 1) + 1] & 255) << 8;
			MenuScreen.recordOffset = menuOffset;
			// Byte 8 of the record is the item count and byte 9 the variable table length, which
			// is skipped along with two following bytes.
			MenuScreen.bytePos = menuOffset + 8;
			MenuScreen.itemCount = readByte();
			final int extra = readByte();
			MenuScreen.bytePos += extra;
			MenuScreen.bytePos += 2;
			// Record bytes 2 to 5 hold the left and right soft-key ids big-endian; only their low
			// bytes survive setSoftKeys.
			setSoftKeys((MenuScreen.menuData[MenuScreen.recordOffset + 2] & 255) << 8 | (MenuScreen.menuData[MenuScreen.recordOffset + 3] & 255),
					(MenuScreen.menuData[MenuScreen.recordOffset + 4] & 255) << 8 | (MenuScreen.menuData[MenuScreen.recordOffset + 5] & 255));
			int seq = 0;
			int base = 0;
			while (seq < 2)
			{
				MenuScreen.sequenceState[base] = 0;
				MenuScreen.sequenceState[base + 1] = 0;
				MenuScreen.sequenceState[base + 2] = -1;
				final int count;
				// Each sequence block is a length, then the highest index, the 16-bit parameter
				// and the value table; the length covers those three bytes and the table, so the
				// skip is length minus 3.
				if ((count = readByte()) > 0)
				{
					MenuScreen.sequenceState[base + 2] = readByte();
					final int offs = (MenuScreen.menuData[MenuScreen.bytePos] & 255) | (MenuScreen.menuData[MenuScreen.bytePos + 1] & 255) << 8;
					MenuScreen.bytePos += 2;
					MenuScreen.sequenceState[base + 3] = offs;
					MenuScreen.sequenceState[base + 4] = MenuScreen.bytePos;
					MenuScreen.bytePos += count - 3;
				}
				++seq;
				base += 5;
			}
		}
		else
		{
			MenuScreen.recordOffset = -1;
		}
		for (int i = 0; i < 256; ++i)
		{
			MenuScreen.scriptVars[i] = 0;
			MenuScreen.varFlags[i] = 0;
		}
		switch (MenuScreen.gameMode)
		{
			case 1:
				// Every menu change in mode 1 plays sound 6, or sound 15 when 6 is not loaded.
				if (!GameEngine.isSoundLoaded(6))
				{
					GameEngine.playSound(15);
				}
				else
				{
					GameEngine.playSound(6);
				}
				switch (MenuScreen.menuId)
				{
					case -30:
					case 5:
						// The options menu shows current settings: sound in variable 0, vibration
						// in 2, control mode in 3, auto-fire in 4; variable 1 starts at 1.
						MenuScreen.scriptVars[0] = (GameEngine.isSoundOn() ? 1 : 0);
						MenuScreen.scriptVars[1] = 1;
						MenuScreen.scriptVars[2] = (GameEngine.isVibrateOn() ? 1 : 0);
						MenuScreen.scriptVars[3] = controlMode;
						MenuScreen.scriptVars[4] = (Level.isAutoFire() ? 1 : 0);
						break;
						
					case 9:
						Level.setArcadeMode();
						if (Level.hasSavedGame())
						{
							setMenu(10);
						}
						break;
						
					case 17:
						Level.setArcadeMode();
						break;
						
					case 22:
						Level.setQuestMode();
						if (Level.hasSavedProgress())
						{
							setMenu(23);
						}
						break;
						
					case 26:
						Level.setQuestMode();
						break;
						
					case 31:
						Level.setArenaMode();
						break;
						
					case 35:
						Level.setArenaMode();
						break;
						
					default:
						break;
				}
				break;
				
			case 2:
				switch (MenuScreen.menuId)
				{
					case -7:
					case 2:
						// The sound menu preselects item 1 when sound is on.
						MenuScreen.selectedItem = (GameEngine.isSoundOn() ? 1 : 0);
						break;
						
					default:
						break;
				}
				break;
				
			case 3:
				switch (MenuScreen.menuId)
				{
					case 0:
						// Mode 3's menu 0 seeds the same settings into both the variables and
						// slots 0 to 4.
						MenuScreen.persistentSlots[0] = (MenuScreen.scriptVars[0] = (GameEngine.isSoundOn() ? 1 : 0));
						MenuScreen.scriptVars[1] = 1;
						MenuScreen.persistentSlots[1] = 1;
						MenuScreen.persistentSlots[2] = (MenuScreen.scriptVars[2] = (GameEngine.isVibrateOn() ? 1 : 0));
						MenuScreen.persistentSlots[3] = (MenuScreen.scriptVars[3] = controlMode);
						MenuScreen.persistentSlots[4] = (MenuScreen.scriptVars[4] = (Level.isAutoFire() ? 1 : 0));
						break;
						
					case 1:
						// Menu 1 redirects by level state; if none applies, variable 0 gets 10 for
						// a treasure level or the level modulo 10, so level 23 gives 3.
						if (Level.isArenaMode())
						{
							setMenu(13);
							break;
						}
						if (Level.isSquadMode())
						{
							if (Level.isTutorial())
							{
								setMenu(6);
								break;
							}
							if (Level.isFinalStage())
							{
								setMenu(10);
								break;
							}
							if (Level.isStageEnd())
							{
								setMenu(9);
								break;
							}
							if (Level.isStageStart())
							{
								setMenu(7);
								break;
							}
							setMenu(8);
							break;
						}
						if (Level.isTreasureLevel())
						{
							MenuScreen.scriptVars[0] = 10;
							break;
						}
						MenuScreen.scriptVars[0] = Level.getLevel() % 10;
						break;
						
					case 3:
						MenuScreen.scriptVars[0] = Level.getMessageCode();
						MenuScreen.scriptVars[1] = Level.getMessageArg();
						break;
						
					case 5:
						if (Level.isArenaMode())
						{
							setMenu(15);
						}
						break;
						
					case 11:
						if (Level.isFinalStage())
						{
							MenuScreen.scriptVars[0] = 1;
						}
						break;
						
					default:
						break;
				}
				break;
				
			default:
				break;
		}
		// Runs last, so a persistent variable's slot value replaces any value seeded above, and
		// varFlags are filled for the new menu here.
		syncPersistentSlots(false);
	}
	
	/**
	 * Steps the sequence group at base: key mask lowers the index and key mask * 2 raises it,
	 * clamped to 0 and the highest index. The table value is reread on every call even without a
	 * key. Groups whose highest index is 0 or less are left untouched.
	 */
	private static void stepSequence(final int input, final int mask, final int base)
	{
		if (MenuScreen.sequenceState[base + 2] > 0)
		{
			if ((input & mask) != 0)
			{
				--MenuScreen.sequenceState[base];
				if (MenuScreen.sequenceState[base] < 0)
				{
					MenuScreen.sequenceState[base] = 0;
				}
			}
			if ((input & mask + mask) != 0)
			{
				++MenuScreen.sequenceState[base];
				if (MenuScreen.sequenceState[base] > MenuScreen.sequenceState[base + 2])
				{
					MenuScreen.sequenceState[base] = MenuScreen.sequenceState[base + 2];
				}
			}
			MenuScreen.sequenceState[base + 1] = (MenuScreen.menuData[MenuScreen.sequenceState[base + 4] + (MenuScreen.sequenceState[base] << 1)] & 255)
					| (MenuScreen.menuData[MenuScreen.sequenceState[base + 4] + (MenuScreen.sequenceState[base] << 1) + 1] & 255) << 8;
		}
	}
	
	/**
	 * Text scrolling takes priority: with laid-out text the arrows follow the page position.
	 * Otherwise a vertical sequence shows down only at offset 0, up only at the last index and
	 * both between.
	 */
	private static void updateScrollArrows()
	{
		MenuScreen.canScrollDown = (MenuScreen.canScrollUp = false);
		if (MenuScreen.scrollMax > 0)
		{
			MenuScreen.canScrollUp = (MenuScreen.scrollPos > 0);
			MenuScreen.canScrollDown = (MenuScreen.scrollPos + MenuScreen.scrollStep < MenuScreen.scrollMax);
		}
		else if (MenuScreen.sequenceState[7] >= 0)
		{
			if (MenuScreen.sequenceState[6] == 0)
			{
				MenuScreen.canScrollUp = false;
				MenuScreen.canScrollDown = true;
			}
			else if (MenuScreen.sequenceState[5] >= MenuScreen.sequenceState[7])
			{
				MenuScreen.canScrollUp = true;
				MenuScreen.canScrollDown = false;
			}
			else
			{
				MenuScreen.canScrollUp = true;
				MenuScreen.canScrollDown = true;
			}
		}
	}
	
	/**
	 * Reads record 0 and returns true only when every field parsed. Bytes 0 to 5 hold the
	 * language, sound, an unused byte, vibration, control mode and auto-fire. Each of the two
	 * tables then has five rows of a length byte, two bytes per character and a 4-byte score. Any
	 * exception returns false and may leave earlier fields already applied.
	 */
	private static boolean loadSettings()
	{
		boolean ok = false;
		int pos = 0;
		try
		{
			final byte[] record;
			if ((record = CharCodec.readRecord(0)) == null)
			{
				return false;
			}
			++pos;
			MenuScreen.language = record[0];
			++pos;
			GameEngine.setSoundOn((record[1] & 1) != 0, false);
			++pos;
			++pos;
			GameEngine.setVibrateOn((record[3] & 1) != 0);
			++pos;
			controlMode = record[4];
			++pos;
			Level.setAutoFire((record[5] & 1) != 0);
			// Table 0 fills score slots 10 to 14 and table 1 slots 15 to 19, matching
			// saveSettings.
			for (int table = 0; table < 2; ++table)
			{
				int base = 10;
				if (table == 1)
				{
					base = 15;
				}
				for (int row = 0; row < 5; ++row)
				{
					MenuScreen.scoreNames[table][row].setLength(0);
					final byte len = record[pos++];
					for (int c = 0; c < len; ++c)
					{
						final char ch = (char)ByteReader.readValue(record, pos, false);
						MenuScreen.scoreNames[table][row].append(new StringBuffer().append("").append(ch).toString());
						pos += 2;
					}
					MenuScreen.persistentSlots[base + row] = ByteReader.readInt(record, pos);
					pos += 4;
				}
			}
			ok = true;
		}
		catch (Exception ex)
		{}
		return ok;
	}
	
	/**
	 * Writes record 0 in the layout loadSettings reads; 116 bytes fit 6 setting bytes plus ten
	 * rows of 1 + 3 × 2 + 4 bytes, so the size assumes three-character names.
	 */
	public static void saveSettings()
	{
		int pos = 0;
		final byte[] record = new byte[116];
		++pos;
		record[0] = (byte)MenuScreen.language;
		++pos;
		record[1] = (byte)(GameEngine.isSoundOn() ? 1 : 0);
		++pos;
		record[2] = 0;
		++pos;
		record[3] = (byte)(GameEngine.isVibrateOn() ? 1 : 0);
		++pos;
		record[4] = (byte)controlMode;
		++pos;
		record[5] = (byte)(Level.isAutoFire() ? 1 : 0);
		for (int table = 0; table < 2; ++table)
		{
			int base = 10;
			if (table == 1)
			{
				base = 15;
			}
			for (int row = 0; row < 5; ++row)
			{
				record[pos++] = (byte)MenuScreen.scoreNames[table][row].length();
				for (int c = 0; c < MenuScreen.scoreNames[table][row].length(); ++c)
				{
					final short ch = (short)MenuScreen.scoreNames[table][row].charAt(c);
					// Each character is written high byte first.
					record[pos] = (byte)(ch >> 8);
					record[pos + 1] = (byte)ch;
					pos += 2;
				}
				ByteReader.writeInt(record, pos, MenuScreen.persistentSlots[base + row]);
				pos += 4;
			}
		}
		CharCodec.writeRecord(0, record);
	}
	
	/**
	 * Renders the title image once: a button frame with text 12 centred in font 0, after which
	 * titleHeight holds font 0's line height. It leaves graphics pointing at the title painter
	 * until the next draw or drawLabel replaces it.
	 */
	private static void drawTitle()
	{
		if (MenuScreen.titleHeight == 0)
		{
			(MenuScreen.graphics = MenuScreen.titlePainter).setClip(0, 0, MenuScreen.titleImage.getWidth(), MenuScreen.titleImage.getHeight());
			drawButton(0, 0, MenuScreen.titleImage.getWidth(), MenuScreen.titleImage.getHeight());
			TextBuffer label;
			label = buildLabel(MenuScreen.tempText, 12, 0);
			drawSpriteText(MenuScreen.titleImage.getWidth() / 2, (MenuScreen.titleImage.getHeight() - getLineHeight(0)) / 2 + 1, 0, label, label.length(), 0, 17);
			MenuScreen.titleHeight = (MenuScreen.menuData[MenuScreen.fontTableOffset + 1] & 255) + MenuScreen.menuData[MenuScreen.fontTableOffset + 4];
		}
	}
	
	/**
	 * Draws the loading screen: background, the title image when drawTitle has made it and a 91 by
	 * 5 progress outline below it. The fill clamps value to max and scales to 88 pixels, so 50 of
	 * 100 fills 44. The block is centred vertically using titleHeight plus 8.
	 */
	public static void drawLoadingScreen(final Painter painter, final int value, final int max)
	{
		painter.setClip(0, 0, 176, 220);
		painter.setColor(16114576);
		painter.fillRect(0, 0, 176, 220);
		painter.setColor(5906448);
		final int y = (220 - (MenuScreen.titleHeight + 8)) / 2;
		if (MenuScreen.titleHeight > 0)
		{
			MenuScreen.titleImage.draw(painter, (176 - MenuScreen.titleImage.getWidth()) / 2, y, 20);
		}
		painter.drawRect(42, y + 4 + 18, 91, 5);
		if (value > 0)
		{
			int filled = value;
			if (filled > max)
			{
				filled = max;
			}
			painter.fillRect(44, y + 6 + 18, filled * 88 / max, 2);
		}
	}
	
	/**
	 * Loads the text header, picks a valid language for slot and loads text set 4; any exception
	 * is ignored, and the result is always false.
	 */
	private static boolean initText(final int slot)
	{
		try
		{
			CharCodec.setHeader(ResourceLoader.load("/hdr", null));
			CharCodec.setLanguage(CharCodec.validLanguage(slot));
			CharCodec.loadTexts(4);
		}
		catch (Exception ex)
		{}
		return false;
	}
	
	/**
	 * Returns the sprite named by byte 0 of font entry id.
	 */
	private static Sprite getFont(final int id)
	{
		return MenuScreen.sprites[MenuScreen.menuData[MenuScreen.fontTableOffset + id * 6] & 255];
	}
	
	/**
	 * Recomputes the font table offset from the header because it may run before setMenu has set
	 * it; values 0, 3 and 4 come from font 0 and values 1 and 2 from the smallFontIndex entry.
	 */
	public static Object[] getFontImages()
	{
		MenuScreen.fontTableOffset = ((MenuScreen.menuData[8] & 255) | (MenuScreen.menuData[9] & 255) << 8);
		final Object[] values = new Object[5];
		values[0] = MenuScreen.sprites[MenuScreen.menuData[MenuScreen.fontTableOffset] & 255].selectFont(0);
		values[1] = MenuScreen.sprites[MenuScreen.menuData[MenuScreen.fontTableOffset + MenuScreen.smallFontIndex * 6] & 255].selectFont(4);
		values[2] = MenuScreen.sprites[MenuScreen.menuData[MenuScreen.fontTableOffset + MenuScreen.smallFontIndex * 6] & 255].selectFont(5);
		values[3] = MenuScreen.sprites[MenuScreen.menuData[MenuScreen.fontTableOffset] & 255].selectFont(0);
		values[4] = MenuScreen.sprites[MenuScreen.menuData[MenuScreen.fontTableOffset] & 255].selectFont(0);
		return values;
	}
	
	/**
	 * Copies text into the shared buffer and draws it with font 1, palette 0 and anchor 20, on
	 * whichever painter graphics last held.
	 */
	public static void drawText(final int x, final int y, final String text)
	{
		MenuScreen.textBuffer.setLength(0);
		MenuScreen.textBuffer.append(text);
		getFont(1).drawText(MenuScreen.textBuffer, MenuScreen.textBuffer.length(), MenuScreen.graphics, x, y, 0, 20);
	}
}
