/*
 * Runs a 128-by-128 brick-breaking game on a full-screen canvas. run() repaints at most once per
 * 50 ms loop; each paint() samples the keys, dispatches on screenState to draw one screen and
 * advance its logic, and that screen picks the next state. All game data is static and shared by
 * the screens: key bitmasks, score, lives and progress arrays kept in a record store, the level
 * grid, up to six balls in 1/256-pixel fixed point, and falling items and debris. Assets come from
 * packed resource files opened with loadResources, read with getResource and freed with
 * releaseResources, and text comes from a message table in dataBuf encoded as alphabet indices.
 * Loading screens spread their work over frames, stepping cursor by 20 and running one stage for
 * each value.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Every member is static, so the single canvas instance supplies only the platform callbacks
 * (paint, key events, show and hide notifications) and the game thread. A second instance would
 * share every field.
 */
public final class GameCanvas
  extends FullCanvas
  implements Runnable
{
  /**
   * Scratch text in alphabet codes, filled by the append helpers at position textLength. Each
   * screen sets textLength to 0 before building a string, and appends do not check the 1024-code
   * limit.
   */
  public static byte[] textBuffer = new byte[1024];
  /**
   * Pages produced by splitPages: up to five pages of at most 128 codes each. Their lengths are in
   * textLineLens and the page count is in lineCount.
   */
  public static byte[][] textLines = new byte[5][128];
  public static int lineGap = 0;
  /**
   * Reused timestamp. The splash screen measures 3 s from it and startDialog stamps it. The
   * level-clear screen treats a value under 1000 as "still removing blocks" and stores a real time
   * once its banner starts.
   */
  public static long frameStartMillis;
  /**
   * Countdown for the current level: 180000 ms at load, or 120000 in game mode 1. run() reduces it
   * only on loops where timeFrozen was set.
   */
  public static long timeLeftMillis;
  /**
   * Money-like total, shown with a '$' suffix. Unlocks and gallery entries are paid from it, and
   * saveRecords stores only its low 32 bits.
   */
  public static long score = 0L;
  /**
   * When positive, saveOnExit zeroes score before the final save.
   */
  public static long scoreResetFlag;
  /**
   * With lastSeconds and lastLives, holds the values the HUD last drew. timeChanged compares
   * against them to decide whether the HUD needs repainting.
   */
  public static long lastScore;
  public static long lastFrameMillis;
  /**
   * keyPressed and keyRepeated OR bits into heldKeys. updateKeys, at the start of paint, sets
   * pressedKeys to the bits newly set since prevKeys. A release of a key no frame has seen yet is
   * parked in releasedKeys and removed by clearKeys at the end of paint, so a press and release
   * between two frames still counts as one press.
   */
  public static int prevKeys;
  public static int pressedKeys;
  public static int heldKeys;
  public static int releasedKeys;
  /**
   * Current screen for renderState. It starts at 10 (boot), and run() leaves its loop once it
   * becomes -1.
   */
  public static int screenState = 10;
  /**
   * Screen a delayed transition goes to: state 52 switches to it when the paddle animation ends.
   */
  public static int nextState;
  /**
   * State to return to when leaving the pause screen (7); hideNotify and setPaused fill it.
   */
  public static int previousState;
  /**
   * Variant of the level-clear screen (53): 0 after a normal level, 1 after an endless match, 2
   * returns to world select.
   */
  public static int subState = 0;
  public static int animFrame;
  /**
   * Set to -1 on each frame of a menu screen and to 0 when a dialog is answered. Menu actions open
   * a dialog only while it is -1.
   */
  public static int menuChoice = -1;
  /**
   * Frames between spawns of tile 17 on levels with special cells. loadLevel lowers it by 10 per
   * special cell, but never below 20.
   */
  public static int spawnPeriod;
  public static int itemCount;
  public static int debrisCount;
  /**
   * Frames since the last velocity nudge during play. After 129 frames every free ball gets 64
   * added to its horizontal velocity.
   */
  public static int tickCounter;
  /**
   * Shared cursor with several uses: menu row, story page, loader progress stepping by 20, copy of
   * the paddle velocity during play, and the ±1 slide direction on the level-clear screen.
   */
  public static int cursor;
  /**
   * Frame count used for the blinking arrows, the periodic garbage collection on the pause screen
   * and the spawn period of tile 17.
   */
  public static int frameCounter;
  /**
   * Position of the bonus drop; dropY of -1 means no drop is falling.
   */
  public static int dropX;
  public static int dropY;
  /**
   * Level being played, computed as stage*4 + level within world (0..11). 11 is the endless match,
   * and -1 marks a finished stage.
   */
  public static int levelIndex;
  /**
   * Stage number given to the next world bought in state 28. It rises from 1 and stops at 2.
   */
  public static int tierIndex;
  /**
   * Set once the fourth level of a stage is passed. It selects the end-of-stage picture and flow
   * in states 111 and 113.
   */
  public static boolean allCleared = false;
  public static int stageIndex;
  public static int worldIndex;
  /**
   * Two bytes per world: [w*2] is the stage assigned to world w and [w*2+1] its current level,
   * 0..3. levelIndex, the GameData lookups and the gallery all index through these.
   */
  public static byte[] worldProgress;
  /**
   * Bit w is set once world w is unlocked. World 0 starts unlocked, and loadRecords ORs the saved
   * bits onto it.
   */
  public static int unlockMask = 1;
  public static int worldCursor;
  public static int difficultyIndex;
  /**
   * Frame counter of the paddle slide-out on the level-clear screen.
   */
  public static int animStep;
  /**
   * Frames the computer paddle waits after the player hits the ball, taken from bounceDelay.
   */
  public static int pauseDelay;
  /**
   * Endless-match tallies; five of either ends the match.
   */
  public static int loseCount;
  public static int winCount;
  /**
   * While set, balls are not drawn and the computer paddle sheds debris. updateDrop clears it when
   * the endless bonus drop is caught or missed.
   */
  public static boolean shieldActive = false;
  /**
   * Number of ball slots in use. A round is lost when it reaches 0 with blocks remaining.
   */
  public static int ballsInPlay;
  public static int lives = 5;
  /**
   * Bonus-round rule from GameData.modes. Mode 0 fails once a life is lost, mode 1 fails when the
   * 120 s clock runs out, mode 2 fails when certain items are missed, and mode 3 needs a target
   * amount earned in the level.
   */
  public static int gameMode;
  public static int bonusReward;
  public static boolean gameOverFlag = false;
  /**
   * Score at the start of the level. The HUD shows score - scoreFloor as this level's earnings,
   * losing the last ball cannot push score below it, and game over restores it.
   */
  public static long scoreFloor = 0L;
  /**
   * Decides what confirming or cancelling the yes/no dialog (state 40) does; see the branches
   * there.
   */
  public static int returnScreen;
  public static int menuX;
  public static int menuY;
  /**
   * Sub-phase of play: 0 is the level intro box, 1 the briefing card, 2 waiting for the start key,
   * 3 running.
   */
  public static int phase;
  public static int levelCount;
  public static int lastSeconds;
  public static int lastLives;
  /**
   * Frames left for the pop-up message in popupIndex. While it is positive, the HUD strip shows
   * that message.
   */
  public static int popupTimer;
  public static int savedScreen;
  public static int dialogIndex;
  public static int bestLevel;
  public static int dialogReturn;
  public static int dialogTicks;
  public static int frameSeq;
  public static boolean cheatOn = false;
  /**
   * Progress through the four-key sequence checked on the main menu; any other key resets it.
   */
  public static int cheatStep;
  /**
   * Lives subtracted each time all balls are lost.
   */
  public static int lifeCost = 1;
  public static int savedWorld;
  public static boolean paused;
  /**
   * True when the player's paddle last sent ball 0 on, false after the computer's paddle did.
   * swapPaddles grows the paddle on that side.
   */
  public static boolean turnFlag;
  /**
   * One-shot request for run() to subtract the real elapsed time from timeLeftMillis. Each play
   * frame sets it while fastMode is on.
   */
  public static boolean timeFrozen;
  /**
   * Sound setting; playSound does nothing while it is false.
   */
  public static boolean soundOn = false;
  /**
   * Whether a game has been started. It selects the six- or seven-row main menu and whether "new
   * game" asks first.
   */
  public static boolean gameStarted;
  public static boolean savedFlag;
  /**
   * Forces the HUD strip to redraw; it is set while a pop-up is shown and during phase 2.
   */
  public static boolean dirtyFlag;
  /**
   * Flipped on every player paddle hit; it picks which side of its paddle the computer aims with.
   */
  public static boolean sideFlip = true;
  /**
   * True while playing level 11, the endless match against the computer paddle.
   */
  public static boolean endlessMode;
  /**
   * Current choice in yes/no prompts; true highlights the confirm option.
   */
  public static boolean confirmChoice = false;
  /**
   * Item effect: the next ball reaching the bottom line bounces back once. Two lines at the screen
   * bottom show it is armed.
   */
  public static boolean boostFlag;
  public static boolean scoreChanged;
  public static boolean mapDirty;
  /**
   * Set by loadLevel when any fill cell holds 21. Such levels run at full speed and spawn tile 17
   * periodically.
   */
  public static boolean hasSpecial;
  public static boolean bonusRound = false;
  /**
   * Set when a life is lost in the current level. It fails bonus mode 0 and withholds the clear
   * bonus.
   */
  public static boolean bonusActive;
  /**
   * True once the player has started the ball in phase 2; it makes the clock count and tile 17
   * spawn.
   */
  public static boolean fastMode = false;
  public static Sprite titleSprite;
  /**
   * Picture of the current level or gallery entry. imageIndex names it, and 0 means none.
   */
  public static Image pictureImage;
  public static int imageIndex;
  public static Sprite bgSprite;
  public static Sprite itemSprite;
  public static Sprite bonusSprite;
  public static Sprite ballSprite;
  public static Sprite arrowSprite;
  public static Image popupImage;
  public static Image logoImage;
  /**
   * Two fonts: font 0 is drawn with 9-px lines and font 1 with 11-px lines.
   */
  public static Sprite[] fonts;
  public static Sprite[] debrisSprites;
  public static int softKeyLeft;
  public static int softKeyRight;
  /**
   * Message shown in the HUD strip, or -1 for none; popupTimer limits how long it stays.
   */
  public static int popupIndex = -1;
  public static int messageIndex;
  /**
   * Message table read from "/t". The first 404 bytes hold 202 little-endian offsets, each
   * relative to byte 404, and message n spans offset n to offset n+1.
   */
  public static byte[] dataBuf;
  /**
   * Message index drawn on each main-menu row, while menuItems holds the action for the same row.
   * -1 draws textBuffer instead.
   */
  public static int[] menuCosts = new int[7];
  /**
   * Message indices for the five pause-menu rows.
   */
  public static int[] menuLabels = new int[5];
  /**
   * Yes/no dialog state set by startDialog: the message, whether the field is drawn behind the
   * box, and the box height.
   */
  public static int dialogMessage;
  public static boolean dialogCancelable;
  public static int dialogHeight;
  /**
   * Filled with 256 little-endian shorts from resource 6 at startup; sqrtApprox scales its lookups
   * into it.
   */
  public static short[] sqrtTable = new short[256];
  /**
   * Paddle width in pixels for each paddle.level 0..4, loaded from the table resource.
   */
  public static byte[] paddleWidths = new byte[5];
  /**
   * Computer-paddle tuning indexed by difficultyIndex 0..4: this array is the step per frame, and
   * the next two are the wait after a player hit and the aiming offset. Distances are in 1/256 px.
   */
  public static short[] paddleStep = { 384, 384, 512, 512, 512 };
  public static short[] bounceDelay = { 8, 7, 7, 6, 6 };
  public static short[] paddleRange = { 512, 768, 1024, 1280, 1536 };
  public static int[] levelOffsets;
  public static boolean[] levelDone;
  public static boolean[] unlockedPlus;
  public static boolean[] rewardedFlags;
  public static boolean[] achievements;
  public static int[] itemKinds;
  public static int[] itemX;
  public static int[] itemY;
  public static Effect[] itemEffects;
  public static Effect[] debrisItems;
  public static Random random = new Random();
  public static Grabber paddle;
  public static Grabber paddle2;
  public static Graphics graphics;
  public static boolean[] starCollected;
  /**
   * 128x128 pixels in the 4444 DirectGraphics format: the backdrop from buildBackdrop, with bricks
   * painted in by updateTiles. It is blitted as the background of most frames.
   */
  public static short[] frameBuf = new short[16384];
  /**
   * Copy of the backdrop under the map area, taken before any brick is painted. A removed brick's
   * 10x5 block is restored from it.
   */
  public static short[] mapBuf;
  /**
   * Ring of 3-byte entries (cell x, cell y, countdown) for chain explosions. Indices wrap with &
   * 0xFF, and the 259 bytes let an entry starting at 255 still fit. An entry whose x byte is -1
   * ends a batch.
   */
  public static byte[] queue;
  public static byte[][] mapCache;
  /**
   * Cell codes indexed [column][row] relative to the map offset; 0 is empty.
   */
  public static byte[][] grid;
  /**
   * Second layer per cell: item codes spawned when the cell breaks, and codes from 30 upward that
   * blasts turn into new cells.
   */
  public static byte[][] gridFill;
  /**
   * Hits remaining for code-4 cells, 25 at load.
   */
  public static byte[][] hitsLeft;
  /**
   * Map position on the field in cells; absolute cell x spans mapOffsetX..mapOffsetX+mapWidth-1.
   */
  public static int mapOffsetX;
  public static int mapOffsetY;
  public static int mapWidth;
  public static int mapHeight;
  /**
   * blocksLeft counts the cells that must go for the level to clear: nonzero, and not 4, 16 or 17.
   * blocksStanding counts all nonzero cells. updateTiles recounts both.
   */
  public static int blocksLeft;
  public static int blocksStanding;
  public static int queueHead;
  public static int queueTail;
  /**
   * Frames during which cells 28 and 29 cannot fire again; updateTiles decrements it.
   */
  public static int hitCooldown;
  /**
   * Corner contact bits from updateBall: 8 top-left, 4 top-right, 2 bottom-left, 1 bottom-right.
   */
  public static byte hitMask;
  /**
   * Running blast. blastKind -1 means none; otherwise the blast spreads from (blastX, blastY) in
   * map cells, and blastRadius grows by 1 per frame.
   */
  public static byte blastKind;
  public static byte blastRadius;
  public static byte blastY;
  public static byte blastX;
  public static Sprite brickSprite;
  public static Effect brickEffect;
  /**
   * Count currentSpeed uses as the level's starting number of blocks.
   */
  public static int totalBlocks;
  public static int prevBlocksStanding;
  /**
   * Set after a life is lost; currentSpeed then ramps from the base speed over 25 s instead of
   * following the blocks cleared.
   */
  public static boolean boostActive;
  public static int cachedSpeed;
  /**
   * Six slots per array. Centre position and velocity are in 1/256 px per frame. ballWidth 1536 is
   * the normal 6-px ball, 2560 the large one, and 2561 a large ball that bounceBall never
   * deflects.
   */
  public static int[] ballPosX;
  public static int[] ballPosY;
  public static int[] ballVelX;
  public static int[] ballVelY;
  public static int[] ballWidth;
  public static int[] ballHalf;
  public static int[] ballSpeed;
  public static Effect[] ballSprites;
  /**
   * ballFrozen balls are drawn but not moved. ballBelowPaddle records a ball that dropped past the
   * paddle top. ballHits adds up hitCell results and is reset on each bounce.
   */
  public static boolean[] ballFrozen;
  public static boolean[] ballBelowPaddle;
  public static int[] ballHits;
  public static boolean[] ballSticky;
  public static boolean[] ballActive;
  /**
   * Start of the current speed window in currentSpeed; 0 means not started. The first fire press
   * in play sets it.
   */
  public static long speedTimer;
  public static int worldPick = 0;
  public static boolean[] levelUnlocked;
  public static int levelPick = 0;
  public static int lastPicked = 0;
  public static int entryCost = 0;
  /**
   * Gallery entry price for levels 1..4 of a world, indexed by levelPick - 1. A level whose bonus
   * was collected costs half.
   */
  public static final int[] timeCosts;
  public static int scrollOffset;
  public static int[] menuItems;
  public static String versionText;
  public static int menuNext;
  public static int selectedLevel;
  public static int[] cellX;
  public static int[] cellY;
  public static int[] cellType;
  /**
   * Per-world (x, y) offset at which pictureImage is drawn inside the 40x50 box of drawSuperBox.
   */
  public static final byte[] dirOffsets;
  /**
   * Per world, four (x, y) pairs indexed by imageIndex - 1, giving where drawMapCell draws
   * pictureImage.
   */
  public static final byte[] iconOffsets;
  /**
   * keyMap and tableA, tableB and tableC are filled from the table resource at boot.
   */
  public static byte[] keyMap;
  public static int speedStep;
  public static int lastSpeed;
  public static boolean speedCapped;
  public static int speedBonus;
  public static byte[] tableA;
  public static byte[] tableB;
  /**
   * Best score. saveRecords first raises it to score, and loadRecords keeps the larger of it and
   * the stored value.
   */
  private static long highScore;
  private static byte[] tableC;
  public static int textLength;
  /**
   * 84 glyph bytes read after the message table. A character's code is its index here; 84 is the
   * line break, and 86 at the start of a line is replaced by the version string.
   */
  public static byte[] alphabet;
  public static int lineCount;
  public static int[] textLineLens;
  /**
   * Loaded resource pack. resourceOffs holds resourceCount offsets, the last marking the end, so
   * resourceData has resourceCount - 1 entries.
   */
  public static int resourceCount;
  public static int[] resourceOffs;
  public static byte[][] resourceData;
  /**
   * Index of the sound last started, -2 when stopped. soundPending makes showNotify restart it.
   */
  public static int soundIndex;
  public static boolean soundPending;
  public static Sound[] sounds;
  
  static
  {
    timeCosts = new int[] { 15000, 20000, 25000, 40000, 60000, 75000 };
    scrollOffset = 0;
    menuItems = new int[8];
    versionText = null;
    cellX = new int[4];
    cellY = new int[4];
    cellType = new int[4];
    dirOffsets = new byte[] { 3, 0, -45, 0, -25, 0 };
    iconOffsets = new byte[] { 29, 8, 22, 8, 30, 8, 23, 8, 0, 9, 0, 9, 18, 11, 17, 9, 29, 8, 22, 9, 31, 8, 23, 10 };
    keyMap = new byte[6];
    speedStep = 0;
    lastSpeed = 0;
    speedCapped = false;
    speedBonus = 0;
    tableA = new byte[50];
    tableB = new byte[10];
    highScore = 0L;
    tableC = new byte[65];
    textLength = 0;
    alphabet = null;
    lineCount = 0;
    textLineLens = new int[5];
    soundIndex = -2;
    soundPending = false;
  }
  
  private static void drawSprite(int font, int color, int x, int y, int message, int anchor)
  {
    // Sprite.screen and its DirectGraphics are reset from graphics on every call, because
    // buildBackdrop can leave them pointing at an offscreen image.
    Sprite.screen = graphics;
    Sprite.directGraphics = DirectUtils.getDirectGraphics(graphics);
    fonts[font].palette = color;
    if (font >= 2) {
      return;
    }
    fonts[font].drawFlags = 0;
    // A message index draws straight from dataBuf between the message's two table offsets; -1
    // draws textBuffer[0..textLength).
    if (message != -1)
    {
      int off = message << 1;
      int start = readOffset(off);
      int end = readOffset(off + 2);
      fonts[font].drawText(dataBuf, start, end, x, y, anchor);
      return;
    }
    fonts[font].drawText(textBuffer, 0, textLength, x, y, anchor);
  }
  
  // Wraps the text to the given width and splits it into pages of linesPerPage lines.
  private static void splitPages(byte[] text, int start, int end, int font, int width, int linesPerPage)
  {
    // Wrapping happens in place, so text gains the code-84 breaks that the page split below
    // counts.
    wrapWords(text, start, end, font, width);
    int breaks = 0;
    int lineBegin = 0;
    lineCount = 0;
    int i;
    // The scan starts at index 0 whatever start is; every caller passes 0. Every linesPerPage-th
    // break ends a page and is dropped, while other breaks stay inside the page. Example with
    // linesPerPage 2 and breaks at 10, 20 and 30: page 0 is [0,20), and page 1 runs from 21 to the
    // end, keeping the break at 30.
    for (i = 0; i < end; i++) {
      if (text[i] == 84)
      {
        breaks++;
        int lineEnd = i;
        if (breaks % linesPerPage == 0)
        {
          System.arraycopy(text, lineBegin, textLines[lineCount], 0, lineEnd - lineBegin);
          textLineLens[(lineCount++)] = (lineEnd - lineBegin);
          lineBegin = lineEnd + 1;
        }
      }
    }
    // The text after the last page break always becomes one more page, so lineCount is at least 1.
    int lastEnd = i;
    System.arraycopy(text, lineBegin, textLines[lineCount], 0, lastEnd - lineBegin);
    textLineLens[(lineCount++)] = (lastEnd - lineBegin);
  }
  
  // Inserts line breaks (code 84) where the measured text reaches the given width.
  private static void wrapWords(byte[] text, int start, int end, int font, int width)
  {
    int wordStart = start;
    for (int lineStart = start; lineStart < end; lineStart = wordStart + 1)
    {
      // Words end at code 0. Each pass of the inner loop adds one word and measures
      // lineStart..wordEnd with setText, which leaves the width in Sprite.textWidth.
      wordStart = lineStart;
      int wordEnd;
      do
      {
        for (wordEnd = wordStart + 1; (wordEnd < end) && (text[wordEnd] != 0); wordEnd++) {}
        fonts[font].setText(text, lineStart, wordEnd);
        // Once the line reaches width, the separator before the word that overflowed becomes a
        // break. Example at width 118: if "A B" measures 100 and "A B C" measures 120, the
        // separator before C becomes 84. If the first word alone overflows (wordStart ==
        // lineStart), nothing is marked.
        if (Sprite.textWidth >= width)
        {
          if (wordStart != lineStart) {
            text[wordStart] = 84;
          }
          break;
        }
        wordStart = wordEnd;
      } while (wordEnd < end);
    }
  }
  
  private static int countLines(byte[] text, int start, int end)
  {
    // Counts break codes in [start,end): n breaks mean n+1 lines, so empty text still counts as 1.
    int lines = 1;
    for (int index = start; index < end; index++) {
      if (text[index] == 84) {
        lines++;
      }
    }
    return lines;
  }
  
  private static void drawBlock(byte[] text, int start, int end, int x, int y, int font, int color, int anchor)
  {
    int lineHeight = font == 0 ? 9 : 11;
    // Vertical centring (anchor bit 2) is done here by raising y by half the block height. The bit
    // is then cleared so each line is placed by its top. Example: 3 lines of font 0 span 27 px, so
    // y moves up 13.
    if ((anchor & 0x2) != 0)
    {
      y -= countLines(text, start, end) * lineHeight >> 1;
      anchor &= ~2;
    }
    int lineEnd;
    for (int lineStart = start; lineStart < end; lineStart = lineEnd + 1)
    {
      int lineBegin = lineStart;
      for (lineEnd = lineStart; (lineEnd < end) && (text[lineEnd] != 84); lineEnd++) {}
      Sprite.screen = graphics;
      Sprite.directGraphics = DirectUtils.getDirectGraphics(graphics);
      fonts[font].palette = color;
      fonts[font].drawFlags = 0;
      // A line starting with code 86 is drawn as message 198 followed by the MIDlet-Version
      // property instead of its own text.
      if (text[lineBegin] == 86)
      {
        textLength = 0;
        appendResource(198);
        appendString(GloftSBB.midlet.getAppProperty("MIDlet-Version"));
        fonts[font].drawText(textBuffer, 0, textLength, x, y, anchor);
      }
      else
      {
        fonts[font].drawText(text, lineBegin, lineEnd, x, y, anchor);
      }
      y += lineHeight;
      // A line starting with a break code is empty; it is drawn lineGap pixels shorter.
      if (text[lineBegin] == 84) {
        y -= lineGap;
      }
    }
  }
  
  private static void drawPacked(int message, int x, int y, int font, int color, int anchor)
  {
    // Message n spans readOffset(2n) up to readOffset(2n+2) in dataBuf.
    int off = message << 1;
    int start = readOffset(off);
    int end = readOffset(off + 2);
    drawBlock(dataBuf, start, end, x, y, font, color, anchor);
  }
  
  private static void appendResource(int index)
  {
    // Copies the message's codes onto the end of textBuffer.
    int off = index << 1;
    int start = readOffset(off);
    int len = readOffset(off + 2) - start;
    System.arraycopy(dataBuf, start, textBuffer, textLength, len);
    textLength += len;
  }
  
  private static void appendLong(long value)
  {
    // Digits, and the '-' of a negative value, go through charToCode, so the alphabet must contain
    // them.
    appendString(Long.toString(value));
  }
  
  private static void appendString(String text)
  {
    for (int index = 0; index < text.length(); index++) {
      textBuffer[(textLength++)] = charToCode(text.charAt(index));
    }
  }
  
  private static void appendChar(char ch)
  {
    textBuffer[(textLength++)] = charToCode(ch);
  }
  
  private static boolean updateMenu(int count)
  {
    // The pause screen (7) lays its choices out horizontally, so left and right move there; every
    // other screen uses up and down. 0x404 is left arrow or 4, 0x1008 right arrow or 6, 0x101 up
    // or 2, and 0x4002 down or 8.
    if (screenState == 7)
    {
      if ((pressedKeys & 0x404) != 0)
      {
        playSound(-1, 1);
        cursor -= 1;
        // In the endless match the pause menu skips row 1 in both directions.
        if ((endlessMode) && (screenState == 7) && (cursor == 1)) {
          cursor -= 1;
        }
      }
      if ((pressedKeys & 0x1008) != 0)
      {
        playSound(-1, 1);
        cursor += 1;
        if ((endlessMode) && (screenState == 7) && (cursor == 1)) {
          cursor += 1;
        }
      }
    }
    else
    {
      if ((pressedKeys & 0x101) != 0)
      {
        playSound(-1, 1);
        cursor -= 1;
        if ((endlessMode) && (screenState == 7) && (cursor == 1)) {
          cursor -= 1;
        }
      }
      if ((pressedKeys & 0x4002) != 0)
      {
        playSound(-1, 1);
        cursor += 1;
        if ((endlessMode) && (screenState == 7) && (cursor == 1)) {
          cursor += 1;
        }
      }
    }
    // An out-of-range cursor wraps around, except on the main menu (20), which clamps. Example
    // with count 7: up from 0 gives 6 elsewhere but stays 0 on the main menu.
    if (cursor < 0) {
      if (screenState == 20) {
        cursor = 0;
      } else {
        cursor = (count - 1);
      }
    }
    if (cursor == count) {
      if (screenState == 20) {
        cursor = (count - 1);
      } else {
        cursor = 0;
      }
    }
    // Fire is select, key 5, either soft key or bit 0x10. On the main menu the right soft key
    // still returns true, but without the click.
    boolean fire = (pressedKeys & 0x180810) != 0;
    if ((fire) && ((screenState != 20) || ((pressedKeys & 0x100000) == 0))) {
      playSound(-1, 1);
    }
    return fire;
  }
  
  private static void drawSoftKeys()
  {
    // Labels sit on the bottom row: softKeyLeft right-aligned at x 127 and softKeyRight
    // left-aligned at x 1. paint sets both to -1 before each screen, so a label shows only while a
    // screen keeps setting it.
    if (softKeyLeft >= 0) {
      drawSprite(0, 7, 127, 121, softKeyLeft, 8);
    }
    if (softKeyRight >= 0) {
      drawSprite(0, 7, 1, 121, softKeyRight, 4);
    }
  }
  
  private static void drawProgress(int progress)
  {
    graphics.setColor(27567);
    graphics.fillRect(0, 0, 128, 128);
    graphics.setColor(36327);
    graphics.fillRect(0, 44, 128, 30);
    drawSprite(0, 7, 64, 50, 91, 1);
    graphics.setColor(16279704);
    graphics.drawRect(40, 60, 48, 7);
    // progress runs 0..100, and the inner bar is progress*45/100 px wide; 40 gives 18 px. Loaders
    // call this with 0, 20, ..., 100.
    graphics.fillRect(42, 62, progress * 45 / 100, 1);
    graphics.fillRect(42, 65, progress * 45 / 100, 1);
    graphics.setColor(16777215);
    graphics.fillRect(42, 63, progress * 45 / 100, 2);
  }
  
  private static boolean timeChanged()
  {
    // The cast happens before the division. Only the ones digit of the seconds is compared, so the
    // HUD repaints about once a second unless score or lives change.
    int seconds = (int)timeLeftMillis / 1000;
    if ((lastSeconds == seconds % 10) && (lastScore == score) && (lastLives == lives)) {
      return false;
    }
    // Sets scoreChanged itself; renderState also stores the return value there.
    scoreChanged = true;
    return true;
  }
  
  private static void drawHud(boolean showBoth)
  {
    if (dirtyFlag) {
      dirtyFlag = false;
    }
    // During play with a pop-up pending, the strip shows that message over a small world-coloured
    // patch at the top left instead of the time, earnings and lives.
    if ((!showBoth) && (!endlessMode) && (screenState == 5) && (popupIndex != -1) && (popupTimer != 0))
    {
      switch (worldIndex)
      {
      case 0: 
        graphics.setColor(8726653);
        break;
      case 1: 
        graphics.setColor(10618627);
        break;
      case 2: 
        graphics.setColor(2636423);
        break;
      default: 
        graphics.setColor(27567);
      }
      graphics.fillRect(0, 0, 12, 8);
      drawSprite(0, 5, 64, 1, popupIndex, 1);
      return;
    }
    // Example: timeLeftMillis 125000 gives 125 s, so minutes 2 and seconds 5, drawn as "02: 05".
    int totalSeconds = (int)timeLeftMillis / 1000;
    int minutes = totalSeconds / 60;
    int seconds = totalSeconds % 60;
    int minuteTens = minutes / 10 % 10;
    int minuteOnes = minutes % 10;
    int secondTens = seconds / 10 % 10;
    int secondOnes = seconds % 10;
    if (!endlessMode)
    {
      String timeText = new StringBuffer().append(minuteTens).append(minuteOnes).append(": ").append(secondTens).append(secondOnes).toString();
      textLength = 0;
      // showBoth draws the result-screen layout: a time line, then the level's earnings (score -
      // scoreFloor) and the total, each under its own heading message.
      if (showBoth)
      {
        appendResource(92);
        appendString(timeText);
        drawSprite(0, 5, 64, 19, -1, 1);
        drawSprite(0, 7, 64, 41, 93, 1);
        textLength = 0;
        appendLong(score - scoreFloor);
        appendChar('$');
        drawSprite(0, 5, 64, 52, -1, 1);
        drawSprite(0, 7, 64, 62, 94, 1);
        textLength = 0;
        appendLong(score);
        appendChar('$');
        drawSprite(0, 5, 64, 73, -1, 1);
      }
      else
      {
        // Top strip during play, all in font 1: time at x 108, earnings centred, lives
        // left-aligned at x 15.
        appendString(timeText);
        drawSprite(1, 2, 108, 0, -1, 1);
        textLength = 0;
        appendLong(score - scoreFloor);
        appendChar('$');
        drawSprite(1, 2, 64, 0, -1, 1);
        textLength = 0;
        appendLong(lives);
        drawSprite(1, 2, 15, 0, -1, 4);
      }
      // Records what was drawn so timeChanged can detect the next change.
      lastSeconds = secondOnes;
      lastScore = score;
      lastLives = lives;
      return;
    }
    // The endless match shows only wins:losses in the top strip.
    if (!showBoth)
    {
      textLength = 0;
      appendLong(winCount);
      appendString(": ");
      appendLong(loseCount);
      drawSprite(1, 2, 64, 0, -1, 1);
    }
  }
  
  private static void initLevel()
  {
    // Opens the world gallery (state 115) at world 0, level 1, priced at timeCosts[0]. It loads
    // the bonus sprite from "/gm", the backdrop sprite from "/d" and world 0's first picture, then
    // starts sound 4 with 150 loops. Callers drop level data first.
    entryCost = timeCosts[0];
    lastPicked = 0;
    levelPick = 1;
    worldPick = 0;
    bonusSprite = new Sprite(true);
    loadResources("/gm");
    bonusSprite.load(getResource(6), 0);
    releaseResources();
    loadResources("/d");
    bgSprite = new Sprite(true);
    bgSprite.load(getResource(1), 0);
    releaseResources();
    loadStageImage(1);
    System.gc();
    playSound(4, 150);
    screenState = 115;
  }
  
  private static void drawLevelSelectScreen(Graphics g)
  {
    // World gallery: the background is clipped to the band from y 35 down 58 px, and the picture
    // sits in a 40x50 box at (44,36) with arrows at x 33 (flipped) and x 89. The world name is
    // message 172 + worldPick.
    g.setClip(0, 0, 128, 128);
    g.setColor(16747008);
    g.fillRect(0, 0, 128, 128);
    g.setColor(16758368);
    g.fillRect(0, 30, 128, 4);
    g.fillRect(0, 98, 128, 1);
    g.fillRect(0, 95, 128, 2);
    g.fillRect(0, 89, 128, 4);
    int outerX = 0 - bgSprite.originX(0, 0);
    int outerY = 5 - bgSprite.originY(0, 0);
    Sprite.screen.setClip(0, 35, 128, 58);
    bgSprite.draw(Sprite.screen, 0, outerX, outerY, 0, 0, 0);
    g.setColor(16747008);
    Sprite.screen.setClip(0, 0, 128, 128);
    drawSuperBox(worldPick, 44, 36);
    g.drawRect(44, 36, 40, 50);
    arrowSprite.drawFlags = 8192;
    arrowSprite.draw(Sprite.screen, 0, 33, 56, 0, 0, 0);
    arrowSprite.drawFlags = 0;
    arrowSprite.draw(Sprite.screen, 0, 89, 56, 0, 0, 0);
    drawSprite(0, 4, 64, 20, 172 + worldPick, 3);
  }
  
  private static void drawLevelSelect()
  {
    // Slot worldPick*4 + levelPick - 1 of the 12-entry arrays belongs to the picked world and
    // level, with levelPick running 1..4. A bought level shows its map picture; otherwise an info
    // box explains why it is closed or what it costs.
    if (levelUnlocked[(worldPick * 4 + levelPick - 1)])
    {
      drawMapCell();
      lastPicked = levelPick;
    }
    else
    {
      int iconOffset = 0;
      textLength = 0;
      // For a closed level, the first level's picture is shown if that one was bought; otherwise
      // the plain background.
      if ((levelPick != 1) && (levelUnlocked[(worldPick * 4 + 1 - 1)])) {
        drawMapCell();
      } else {
        bgSprite.draw(Sprite.screen, 0, 0 - bgSprite.originX(0, 0), 0 - bgSprite.originY(0, 0), 0, 0, 0);
      }
      int boxHeight = 10;
      // A level can be bought only when its world is unlocked and its star has been earned; the
      // star is indexed by the world's stage, not the world. The previous level must also be
      // bought, otherwise message 181 is shown.
      if (((unlockMask & 1 << worldPick) != 0) && (starCollected[(worldProgress[(worldPick * 2)] * 4 + levelPick - 1)]))
      {
        if ((levelPick - 1 != 0) && (!levelUnlocked[(worldPick * 4 + levelPick - 1 - 1)]))
        {
          appendResource(181);
        }
        else
        {
          int cost;
          // The price halves when the level's bonus drop was collected, so 20000 becomes 10000;
          // that case also draws the bonus sprite under the text.
          if (levelDone[(worldPick * 4 + levelPick - 1)])
          {
            cost = entryCost / 2;
            iconOffset = 50;
          }
          else
          {
            cost = entryCost;
          }
          // The buy label appears only when the player can pay and the previous level is bought,
          // the same checks state 114 makes on confirm.
          if ((score >= cost) && ((levelPick - 1 <= 0) || (levelUnlocked[(worldPick * 4 + levelPick - 1 - 1)]))) {
            softKeyRight = 196;
          } else {
            softKeyRight = -1;
          }
          textLength = 0;
          appendResource(177);
          appendChar(' ');
          appendResource(175);
          appendChar('\n');
          appendResource(187);
          appendLong(entryCost);
          appendChar('$');
          appendChar('\n');
          appendResource(188);
          appendLong(cost);
          appendChar('$');
          appendChar('\n');
          appendResource(189);
          appendLong(score);
          appendChar('$');
          boxHeight += 15;
        }
      }
      else if (levelPick == lastPicked + 1)
      {
        // The level right after the last one viewed gets a hint naming its number; any other
        // locked level gets message 181.
        appendResource(185);
        appendChar(' ');
        appendLong(levelPick);
        appendChar(' ');
        appendResource(184);
      }
      else
      {
        appendResource(181);
      }
      // Box height is 10 px plus 9 per line, plus 15 more when the price lines are shown.
      wrapWords(textBuffer, 0, textLength, 0, 118);
      drawRoundBoxLight(5, 20, 118, boxHeight + 9 * countLines(textBuffer, 0, textLength));
      if (iconOffset != 0) {
        bonusSprite.draw(worldPick * 4 + levelPick - 1, 59, 30 + 9 * countLines(textBuffer, 0, textLength), 0);
      }
      drawBlock(textBuffer, 0, textLength, 64, 24, 0, 5, 1);
    }
    // Page indicator "levelPick/4" at the bottom, with arrows only where another level exists.
    textLength = 0;
    appendLong(levelPick);
    appendChar('/');
    appendLong(4L);
    wrapWords(textBuffer, 0, textLength, 0, 98);
    drawBlock(textBuffer, 0, textLength, 64, 119, 0, 7, 1);
    if (levelPick > 1)
    {
      arrowSprite.drawFlags = 8192;
      arrowSprite.draw(Sprite.screen, 0, 45, 118, 0, 0, 0);
    }
    if (levelPick < 4)
    {
      arrowSprite.drawFlags = 0;
      arrowSprite.draw(Sprite.screen, 0, 78, 118, 0, 0, 0);
    }
  }
  
  private static void drawMenuList(int itemCount)
  {
    // Main-menu and options list: logo on top, a hatched area below y 60, then up to four 12-px
    // rows from y 70.
    graphics.setColor(16762672);
    graphics.fillRect(0, 0, 128, 128);
    graphics.drawImage(logoImage, 15, 0, 0);
    graphics.setColor(13158600);
    graphics.fillRect(0, 57, 128, 3);
    graphics.setColor(15790320);
    graphics.fillRect(0, 58, 128, 1);
    graphics.setColor(13158600);
    graphics.setClip(0, 60, 128, 68);
    for (int i = 0; i <= 128; i += 2) {
      graphics.drawLine(i, 0, 128, 128 - i);
    }
    for (int i = 0; i <= 128; i += 2) {
      graphics.drawLine(0, i, 128 - i, 128);
    }
    graphics.setClip(0, 0, 128, 128);
    graphics.setColor(13158600);
    graphics.fillRect(0, 125, 128, 3);
    graphics.setColor(15790320);
    graphics.fillRect(0, 126, 128, 1);
    // A down arrow shows when rows remain below the window of four, and an up arrow once the
    // window has scrolled.
    if (scrollOffset + 3 < itemCount - 1)
    {
      arrowSprite.drawFlags = 270;
      arrowSprite.draw(0, 59, 120, 0);
    }
    if (scrollOffset > 0)
    {
      arrowSprite.drawFlags = 90;
      arrowSprite.draw(0, 59, 60, 0);
    }
    int drawCount = 0;
    if (itemCount < 4) {
      drawCount = itemCount;
    } else if (itemCount > 4) {
      drawCount = 4;
    }
    // scrollOffset moves one step per drawn row, so cursor is kept inside
    // scrollOffset..scrollOffset+3 within one frame. Example with 7 rows: moving cursor to 6 from
    // offset 0 raises the offset to 1, 2 and then 3.
    for (int row = 0; row < drawCount; row++)
    {
      if (cursor > scrollOffset + 3) {
        scrollOffset += 1;
      }
      if (cursor < scrollOffset) {
        scrollOffset -= 1;
      }
      int item = scrollOffset + row;
      if (item < 0) {
        item = 0;
      } else if (item >= itemCount) {
        item = itemCount - 1;
      }
      if (item == cursor)
      {
        graphics.setColor(15790330);
        graphics.fillRect(0, 69 + row * 12, 128, 11);
      }
      // Row text is the message in menuCosts[item]; the selected row is highlighted and drawn in
      // palette 3.
      drawSprite(1, item == cursor ? 3 : 5, 64, 70 + row * 12, menuCosts[item], 1);
    }
    if (updateMenu(itemCount))
    {
      // On the main menu the right soft key selects nothing; other fire keys run the action stored
      // in menuItems for the row.
      if (screenState == 20)
      {
        if ((pressedKeys & 0x100000) == 0)
        {
          playSound(-1, 1);
          switch (menuItems[cursor])
          {
          // Action 0 goes through the loader to world select.
          case 0: 
            loadThen(21);
            break;
          case 1: 
            // Action 1 starts a new game. The first time it does so at once, wiping saved progress
            // and showing the intro pages (state 34). Otherwise it only opens confirmation dialog
            // 167, whose confirm path repeats these steps.
            if (!gameStarted)
            {
              deleteRecords();
              lives = 5;
              softKeyRight = 2;
              softKeyLeft = 115;
              cursor = 0;
              worldIndex = 0;
              loadLevelImage(1, true);
              screenState = 34;
              gameStarted = true;
              saveRecords();
              break;
            }
            if (menuChoice == -1)
            {
              softKeyLeft = -1;
              startDialog(167, 47, false);
            }
            break;
          // Action 2 opens the picture gallery after freeing level data; 3 shows the best score, 4
          // the options and 5 one info page.
          case 2: 
            cursor = 0;
            releaseLevelData();
            initLevel();
            break;
          case 3: 
            screenState = 43;
            break;
          case 4: 
            cursor = 0;
            screenState = 47;
            break;
          case 5: 
            screenState = 24;
            cursor = 0;
            break;
          // Action 6 asks to quit; confirming that dialog sets screenState to -1, which ends
          // run().
          case 6: 
            if (menuChoice == -1) {
              startDialog(166, 20, false);
            }
            break;
          }
        }
        pressedKeys = 0;
        return;
      }
      // Options screen: the right soft key returns to the main menu. Row 0 toggles sound and plays
      // sound 0 when it is turned on; row 1 opens seven info pages.
      if (screenState == 47)
      {
        if ((pressedKeys & 0x100000) != 0) {
          resetGame();
        }
        if ((pressedKeys & 0x80810) != 0)
        {
          playSound(-1, 1);
          if (cursor == 0)
          {
            soundOn = (!soundOn);
            if (soundOn)
            {
              playSound(0, 1);
              return;
            }
            stopAllSounds();
            return;
          }
          if (cursor == 1)
          {
            screenState = 23;
            cursor = 0;
          }
        }
      }
    }
  }
  
  private static void showInfoPages(int firstMessage, int pageCount)
  {
    // One page is shown per frame, from message firstMessage + cursor, and the left soft key
    // advances. Passing the last page, a cursor of -1 or the right soft key leaves.
    softKeyLeft = 165;
    if ((pageCount > 1) && (cursor < pageCount - 1) && (cursor != -1)) {
      softKeyRight = 169;
    } else {
      softKeyRight = 196;
    }
    blankScreen();
    if (pressedKeys != 0)
    {
      if ((pressedKeys & 0x80000) != 0) {
        cursor += 1;
      }
      if ((cursor == pageCount) || (cursor == -1) || ((pressedKeys & 0x100000) != 0))
      {
        cursor = 0;
        scrollOffset = 0;
        // Pages starting at message 140 belong to the options screen, so they return there; others
        // return to the main menu.
        if (140 == firstMessage) {
          screenState = 47;
        } else {
          screenState = 20;
        }
        pressedKeys = 0;
        return;
      }
    }
    drawPacked(firstMessage + cursor, 64, 60, 0, 5, 3);
    // The first page of message 139 also prints the MIDlet-Version property, read once and cached.
    if ((cursor == 0) && (firstMessage == 139))
    {
      if (versionText == null) {
        versionText = GloftSBB.midlet.getAppProperty("MIDlet-Version");
      }
      textLength = 0;
      appendString(versionText);
      drawSprite(0, 5, 73, 42, -1, 4);
    }
  }
  
  private static void startDialog(int message, int returnTo, boolean overGame)
  {
    // Height comes from the message's line count: 12 + 8 per line + 18, so 2 lines give 46. The
    // world-unlock dialog (returnTo 21) uses a fixed 70 for its custom layout.
    int off = message << 1;
    int lines = countLines(dataBuf, readOffset(off), readOffset(off + 2));
    dialogMessage = message;
    // overGame redraws the playfield and HUD behind the box each frame.
    dialogCancelable = overGame;
    returnScreen = returnTo;
    if (returnScreen == 21) {
      dialogHeight = 70;
    } else {
      dialogHeight = 12 + lines * 8 + 18;
    }
    // Every dialog opens with cancel selected.
    confirmChoice = false;
    screenState = 40;
    frameStartMillis = System.currentTimeMillis();
  }
  
  private static void loadThen(int next)
  {
    // State 12 adds 20 to cursor before its stage switch, so starting at -20 runs stage 0 on the
    // first frame. Stages 0, 20, 40 and 100 do work; other values only draw the bar.
    screenState = 12;
    menuNext = next;
    cursor = -20;
  }
  
  private static void loadLevelScreen(int level)
  {
    // Same scheme for the level loader (state 13), which loads selectedLevel over stages 0 to 100.
    screenState = 13;
    selectedLevel = level;
    cursor = -20;
  }
  
  private static void releaseLevel(int level)
  {
    // Drops the current picture before loading another, so both are never held at once; level 0
    // only frees it.
    pictureImage = null;
    System.gc();
    if (level != 0) {
      loadLevelImage(level, false);
    }
    System.gc();
  }
  
  private static void loadLevelImage(int level, boolean loadBg)
  {
    // imageIndex records the picture number even when nothing is loaded; 0 makes drawMapCell and
    // drawSuperBox draw placeholder shapes.
    imageIndex = level;
    // With loadBg, the backdrop sprite is loaded only if missing; without it, any loaded one is
    // dropped.
    if (loadBg)
    {
      loadResources("/d");
      if (bgSprite == null)
      {
        bgSprite = null;
        bgSprite = new Sprite(true);
        bgSprite.load(getResource(1), 0);
      }
      releaseResources();
    }
    else
    {
      bgSprite = null;
    }
    // A level of 0 or less keeps whatever pictureImage already holds.
    if (level <= 0)
    {
      releaseResources();
      return;
    }
    pictureImage = null;
    // Picture n is entry n - 1 of the current world's pack. The pack is released before decoding
    // the image.
    loadResources(GameData.levelPaths[worldIndex]);
    byte[] data = getResource(0 + level - 1);
    releaseResources();
    pictureImage = Image.createImage(data, 0, data.length);
    System.gc();
  }
  
  private static void loadStageImage(int level)
  {
    // Gallery variant: uses worldPick instead of worldIndex and leaves bgSprite alone.
    imageIndex = level;
    if (level <= 0) {
      return;
    }
    pictureImage = null;
    loadResources(GameData.levelPaths[worldPick]);
    byte[] data = getResource(0 + level - 1);
    pictureImage = Image.createImage(data, 0, data.length);
    releaseResources();
    System.gc();
  }
  
  private static void releaseLevelData()
  {
    // Only drops references and runs the collector. Grabber.sprite is static, so it is cleared
    // together with the paddle.
    pictureImage = null;
    imageIndex = 0;
    bgSprite = null;
    ballSprites = null;
    logoImage = null;
    itemSprite = null;
    ballSprite = null;
    debrisSprites = null;
    debrisItems = null;
    debrisCount = 0;
    bonusSprite = null;
    brickSprite = null;
    brickEffect = null;
    mapBuf = null;
    queue = null;
    mapCache = null;
    grid = null;
    hitsLeft = null;
    gridFill = null;
    if (paddle != null)
    {
      Grabber.sprite = null;
      paddle = null;
    }
    System.gc();
  }
  
  private static void setPaused(boolean pause)
  {
    // Pausing from the pause screen itself records 5, so resuming from there always returns to
    // play.
    if (pause)
    {
      if (screenState != 7) {
        previousState = screenState;
      } else {
        previousState = 5;
      }
      screenState = 7;
      cursor = 0;
      return;
    }
    screenState = previousState;
  }
  
  public final void hideNotify()
  {
    // Saves first, then clears all key state so no key stays down while hidden. Play (state 5)
    // becomes the pause screen; any other screen keeps its state. paused stops run() and paint()
    // until showNotify.
    saveRecords();
    releasedKeys = 0;
    heldKeys = 0;
    pressedKeys = 0;
    prevKeys = 0;
    previousState = screenState;
    paused = true;
    if (previousState != 5)
    {
      setPaused(false);
      return;
    }
    screenState = 7;
  }
  
  public final void showNotify()
  {
    releasedKeys = 0;
    heldKeys = 0;
    pressedKeys = 0;
    prevKeys = 0;
    paused = false;
    // cursor carries progress on loaders 12 and 13, the selection on the main menu and the slide
    // direction on 53, so it is reset only on other screens.
    if ((screenState != 53) && (screenState != 12) && (screenState != 13) && (screenState != 20)) {
      cursor = 0;
    }
    // Dialogs reached from menus and the pause screen go back to cancel.
    if ((screenState == 40) && ((returnScreen == 20) || (returnScreen == 47) || (returnScreen == 3) || (returnScreen == 7))) {
      confirmChoice = false;
    }
    // Restarts the last sound: with 150 loops on the gallery and world-select screens, which play
    // sound 4 that way, and once elsewhere.
    if (soundPending)
    {
      soundPending = false;
      if ((screenState == 115) || (screenState == 21) || (screenState == 116) || ((screenState == 40) && (returnScreen == 21)) || (screenState == 114))
      {
        playSound(soundIndex, 150);
        return;
      }
      playSound(soundIndex, 1);
    }
  }
  
  private static void buildBackdrop(int world, boolean inGame)
  {
    // Draws into an offscreen image whose pixels end up in frameBuf. Sprite.screen is left
    // pointing at that image, so later drawing code points it back.
    Image img = Image.createImage(128, 128);
    Sprite.screen = img.getGraphics();
    Sprite.directGraphics = DirectUtils.getDirectGraphics(Sprite.screen);
    if (inGame)
    {
      loadResources("/d");
      titleSprite = null;
      titleSprite = new Sprite(false);
      titleSprite.load(getResource(1), 0);
      releaseResources();
    }
    // Worlds outside 0..2 skip the drawing and only capture the blank image.
    if ((world >= 0) && (world < 3))
    {
      // Field colour follows worldIndex in game and is fixed in menus. Sprite frame 1 is used for
      // world 1 and palette 1 for world 2.
      if (inGame) {
        switch (worldIndex)
        {
        case 0: 
          Sprite.screen.setColor(8726653);
          break;
        case 1: 
          Sprite.screen.setColor(10618627);
          break;
        case 2: 
          Sprite.screen.setColor(2636423);
          break;
        default: 
          Sprite.screen.setColor(0);
        }
      } else {
        Sprite.screen.setColor(27567);
      }
      Sprite.screen.fillRect(0, 0, 128, 128);
      Sprite.screen.setClip(8, 9, 112, 119);
      int sprIdx = inGame ? worldIndex : 0;
      titleSprite.palette = (sprIdx == 2 ? 1 : 0);
      titleSprite.draw(Sprite.screen, sprIdx == 1 ? 1 : 0, titleSprite.originX(0, 0), 9 - titleSprite.originY(0, 0), 0, 0, 0);
      titleSprite.palette = 0;
      Sprite.screen.setClip(0, 0, 128, 128);
      loadResources("/gm");
      Sprite wallSprite = new Sprite(true);
      wallSprite.load(getResource(8), 0);
      wallSprite.palette = (worldIndex + 1);
      // Walls: 24 segments 5 px apart down x 6 and x 119 from y 11, and 22 along y 9 from x 9.
      // They frame the 9..119 px playing area the ball code uses.
      for (int i = 0; i < 24; i++)
      {
        wallSprite.draw(Sprite.screen, 0, 6, 11 + i * 5, 0, 0, 0);
        wallSprite.draw(Sprite.screen, 1, 119, 11 + i * 5, 0, 0, 0);
      }
      for (int i = 0; i < 22; i++) {
        wallSprite.draw(Sprite.screen, 2, 9 + i * 5, 9, 0, 0, 0);
      }
      wallSprite.draw(Sprite.screen, 4, 6, 9, 0, 0, 0);
      System.gc();
      if (inGame)
      {
        // In game a life icon goes at (2,1). The strip x 0..11, y 122..127 is copied into
        // popupImage before the arrow is drawn there, so drawing popupImage at (0,122) later
        // covers that arrow.
        Sprite lifeSprite = new Sprite(true);
        lifeSprite.load(getResource(9), 0);
        lifeSprite.draw(0, 2, 1, 0);
        popupImage = null;
        popupImage = Image.createImage(12, 6);
        Graphics pg = popupImage.getGraphics();
        pg.setClip(0, 0, 12, 6);
        pg.drawImage(img, 0, -122, 0);
        arrowSprite.drawFlags = 270;
        arrowSprite.draw(0, 2, 122, 0);
      }
      releaseResources();
    }
    // Copies the finished image into frameBuf in the 4444 format for the per-frame blits.
    Sprite.directGraphics.getPixels(frameBuf, 0, 128, 0, 0, 128, 128, 4444);
    System.gc();
  }
  
  private static void addDebris(Effect item)
  {
    // Keeps at most 29 entries in the 30-slot array; extras are dropped.
    if (debrisCount > 28) {
      return;
    }
    // Items whose x is below 3584 (14 px) are moved to 14 px.
    if (item.posX - 1280 < 2304) {
      item.posX = 3584;
    }
    item.added = true;
    debrisItems[(debrisCount++)] = item;
  }
  
  private static void updateDebris()
  {
    // A dead entry is replaced by the last one and its index is checked again, so order is not
    // kept.
    for (int i = 0; i < debrisCount; i++) {
      if (debrisItems[i].dead)
      {
        if (--debrisCount <= 0) {
          return;
        }
        debrisItems[i] = debrisItems[debrisCount];
        debrisItems[debrisCount] = null;
        i--;
      }
      else
      {
        debrisItems[i].update(0, 0, 0, true);
      }
    }
  }
  
  private static void spawnItem(int type, int x, int y)
  {
    // Codes 0, 21 and anything from 30 up spawn nothing, and 29 only places the bonus drop. 20
    // picks a random kind 1..13; other codes give kind code - 1.
    if ((type == 0) || (type >= 30) || (type == 21)) {
      return;
    }
    // x below 4096 becomes 2304, and x from 26880 up becomes 26624, keeping items dropped near the
    // walls inside the field.
    if (x - 1792 < 2304) {
      x = 2304;
    }
    if (x + 3584 >= 30464) {
      x = 26624;
    }
    if (type == 29)
    {
      dropX = x;
      dropY = y;
      return;
    }
    itemEffects[itemCount] = new Effect(itemSprite);
    if (type != 20) {
      itemKinds[itemCount] = (type - 1);
    } else {
      // (nextInt & 0xFFF) is 0..4095, so % 13 gives 0..12 and the kind is 1..13.
      itemKinds[itemCount] = (1 + (random.nextInt() & 0xFFF) % 13);
    }
    itemEffects[itemCount].init(itemKinds[itemCount]);
    itemX[itemCount] = x;
    itemY[itemCount] = y;
    itemCount += 1;
  }
  
  private static void updateDrop()
  {
    // The drop falls 2 px per frame.
    if (dropY > -1)
    {
      dropY += 512;
      // The drop is lost while the paddle carries flag 0x200, or once it passes the paddle's
      // bottom.
      if (((paddle.flags & 0x200) == 0) && (dropY < paddle.getBottom()))
      {
        // The frame drawn and measured is world*4 + level.
        Sprite.measuredFrame = (worldIndex * 4 + worldProgress[(worldIndex * 2 + 1)]);
        int cw = bonusSprite.width();
        int ch = bonusSprite.height();
        if ((dropX < paddle.getRight()) && (dropX + (cw << 8) > paddle.getLeft()) && (dropY + (ch << 8) > paddle.y))
        {
          levelDone[(worldIndex * 4 + worldProgress[(worldIndex * 2 + 1)])] = true;
          dropY = -1;
          // The pop-up index skips one slot after each world's second level. World 1 level 3 gives
          // 5 + 3 = 8, raised to 9, which is message 133.
          int bonusIndex = worldIndex * 5 + worldProgress[(worldIndex * 2 + 1)];
          if (bonusIndex - worldIndex * 5 >= 2) {
            bonusIndex++;
          }
          popupIndex = (124 + bonusIndex);
          popupTimer = 20;
          score += 1500L;
          if (endlessMode) {
            shieldActive = false;
          }
        }
      }
      else
      {
        dropY = -1;
        if (endlessMode) {
          shieldActive = false;
        }
      }
    }
    if (dropY > -1)
    {
      Sprite.screen = graphics;
      bonusSprite.draw(Sprite.measuredFrame, dropX >> 8, dropY >> 8, 0);
    }
  }
  
  private static void updateItems()
  {
    // Each item either fell off the bottom (more than 10 px below the 128-px screen), touched the
    // paddle, or falls another 2 px. Removal copies the last item into slot i and checks i again.
    for (int i = 0; i < itemCount; i++) {
      if (itemY[i] - 2560 > 32768)
      {
        // In bonus mode 2, missing any item other than kinds 1, 4 and 10 fails the round.
        if ((gameMode == 2) && (itemKinds[i] != 4) && (itemKinds[i] != 1) && (itemKinds[i] != 10)) {
          gameOverFlag = true;
        }
        if (--itemCount <= 0) {
          return;
        }
        itemX[i] = itemX[itemCount];
        itemY[i] = itemY[itemCount];
        itemKinds[i] = itemKinds[itemCount];
        itemEffects[i] = itemEffects[itemCount];
        itemEffects[itemCount] = null;
        i--;
      }
      else if (((paddle.flags & 0x200) == 0) && (itemOverlaps(i, paddle)))
      {
        playSound(-1, 1);
        // The first catch of each kind shows message 13 + kind.
        if (!achievements[itemKinds[i]])
        {
          achievements[itemKinds[i]] = true;
          popupIndex = (13 + itemKinds[i]);
          popupTimer = 20;
        }
        score += 300L;
        // Kinds: 0 life; 1 and 2 faster or slower balls, 1 px per frame each; 3 paddle flag 2
        // (catching); 4 smaller paddle; 5 two extra balls; 6 bigger paddle; 7 and 12 large balls;
        // 8 magnet; 9 one bottom bounce; 10 and 13 other paddle flags; 11 +500.
        switch (itemKinds[i])
        {
        case 0: 
          lives += 1;
          break;
        case 1: 
          for (int k = 0; k < 6; k++) {
            if (ballActive[k])
            {
              ballSpeed[k] += 256;
              clampBallSpeed(k);
            }
          }
          // speedBonus shifts the speed currentSpeed returns by 256 per step.
          speedBonus += 1;
          break;
        case 2: 
          for (int k = 0; k < 6; k++) {
            if (ballActive[k])
            {
              ballSpeed[k] -= 256;
              clampBallSpeed(k);
            }
          }
          speedBonus -= 1;
          break;
        case 3: 
          paddle.setFlags(2);
          break;
        case 4: 
          shrinkPaddle(paddle);
          break;
        case 5: 
          // A held ball is released before two more are spawned.
          if (paddle.grabbedIndex >= 0) {
            paddle.release();
          }
          spawnExtraBalls(2, false);
          break;
        case 6: 
          growPaddle(paddle);
          break;
        case 7: 
          for (int k = 0; k < 6; k++) {
            if (ballActive[k])
            {
              ballWidth[k] = 2560;
              ballHalf[k] = 1280;
              ballSprites[k].init(2);
            }
          }
          break;
        case 8: 
          paddle.setFlags(16);
          Grabber.magnetOn = true;
          popupIndex = 147;
          popupTimer = 20;
          break;
        case 9: 
          boostFlag = true;
          break;
        case 10: 
          paddle.setFlags(1024);
          break;
        case 11: 
          score += 500L;
          break;
        case 12: 
          for (int k = 0; k < 6; k++) {
            if (ballActive[k])
            {
              ballWidth[k] = 2561;
              ballHalf[k] = 1280;
              ballSprites[k].init(6);
            }
          }
          break;
        case 13: 
          paddle.setFlags(8);
          break;
        }
        // A caught item is removed the same way as one that fell off.
        if (itemCount > 0)
        {
          itemCount -= 1;
          itemX[i] = itemX[itemCount];
          itemY[i] = itemY[itemCount];
          itemKinds[i] = itemKinds[itemCount];
          itemEffects[i] = itemEffects[itemCount];
          itemEffects[itemCount] = null;
          i--;
        }
      }
      else
      {
        itemY[i] += 512;
        // Only items still above the bottom edge are drawn.
        if (itemY[i] >> 8 < 128)
        {
          itemEffects[i].setPos(itemX[i], itemY[i]);
          itemEffects[i].update(-1, 0, 0, true);
        }
      }
    }
  }
  
  private static void loadRecords()
  {
    // Record layout, 92 bytes in this order: version byte 1; levelIndex, stageIndex, tierIndex and
    // worldIndex; six worldProgress bytes; sound, endless and lives bytes; unlockMask and score as
    // 4 little-endian bytes each; 14 achievements; 12 each of levelDone, starCollected and
    // levelUnlocked; five unlockedPlus/rewardedFlags pairs; gameStarted and savedFlag; bestLevel
    // and the best score as 4 bytes each. saveRecords writes the same order.
    byte[] buf = new byte[500];
    try
    {
      RecordStore rs = RecordStore.openRecordStore("BlockBreaker", true);
      if (rs.getNumRecords() > 0)
      {
        rs.getRecord(1, buf, 0);
        int p = 0;
        // Any other version byte wipes the store and resets progress.
        if (buf[(p++)] != 1)
        {
          rs.closeRecordStore();
          deleteRecords();
          return;
        }
        levelIndex = buf[(p++)];
        stageIndex = buf[(p++)];
        tierIndex = buf[(p++)];
        worldIndex = buf[(p++)];
        for (int i = 0; i < 6; i++) {
          worldProgress[i] = buf[(p++)];
        }
        soundOn = (buf[(p++)] != 0);
        endlessMode = (buf[(p++)] != 0);
        lives = buf[(p++)];
        for (int i = 0; i < 4; i++) {
          // Bits are ORed onto the current values, so these rely on the boot state: unlockMask 1,
          // score 0.
          unlockMask |= (buf[(p++)] & 0xFF) << 8 * i;
        }
        for (int i = 0; i < 4; i++) {
          score |= (long)((buf[(p++)] & 0xFF) << 8 * i);
        }
        for (int i = 0; i <= 13; i++) {
          achievements[i] = (buf[(p++)] != 0);
        }
        for (int i = 0; i < 12; i++) {
          levelDone[i] = (buf[(p++)] != 0);
        }
        for (int i = 0; i < 12; i++) {
          starCollected[i] = (buf[(p++)] != 0);
        }
        for (int i = 0; i < 12; i++) {
          levelUnlocked[i] = (buf[(p++)] != 0);
        }
        for (int i = 0; i < 5; i++)
        {
          unlockedPlus[i] = (buf[(p++)] != 0);
          rewardedFlags[i] = (buf[(p++)] != 0);
        }
        gameStarted = (buf[(p++)] != 0);
        savedFlag = (buf[(p++)] != 0);
        for (int i = 0; i < 4; i++) {
          bestLevel |= (buf[(p++)] & 0xFF) << 8 * i;
        }
        int storedHigh = 0;
        for (int i = 0; i < 4; i++) {
          storedHigh |= (buf[(p++)] & 0xFF) << 8 * i;
        }
        // The stored best replaces the in-memory one only if it is not smaller. A missing or
        // unreadable store leaves the defaults.
        if (storedHigh >= highScore) {
          highScore = storedHigh;
        }
      }
      rs.closeRecordStore();
    }
    catch (Exception localException) {}
  }
  
  private static void saveRecords()
  {
    byte[] data = new byte[500];
    int off = 0;
    // Copies are shifted out byte by byte, leaving the live fields intact.
    long scoreCopy = score;
    int unlockCopy = unlockMask;
    int bestCopy = bestLevel;
    // highScore is raised first, so the record holds the best including this score.
    if (score > highScore) {
      highScore = score;
    }
    data[(off++)] = 1;
    try
    {
      RecordStore rs = RecordStore.openRecordStore("BlockBreaker", true);
      data[(off++)] = ((byte)levelIndex);
      data[(off++)] = ((byte)stageIndex);
      data[(off++)] = ((byte)tierIndex);
      data[(off++)] = ((byte)worldIndex);
      for (int i = 0; i < 6; i++) {
        data[(off++)] = worldProgress[i];
      }
      data[(off++)] = ((byte)(soundOn ? 1 : 0));
      data[(off++)] = ((byte)(endlessMode ? 1 : 0));
      data[(off++)] = ((byte)lives);
      for (int i = 0; i < 4; i++)
      {
        data[(off++)] = ((byte)(unlockCopy & 0xFF));
        unlockCopy >>= 8;
      }
      for (int i = 0; i < 4; i++)
      {
        data[(off++)] = ((byte)(int)(scoreCopy & 0xFF));
        scoreCopy >>= 8;
      }
      for (int i = 0; i <= 13; i++) {
        data[(off++)] = ((byte)(achievements[i] ? 1 : 0));
      }
      for (int i = 0; i < 12; i++) {
        data[(off++)] = ((byte)(levelDone[i] ? 1 : 0));
      }
      for (int i = 0; i < 12; i++) {
        data[(off++)] = ((byte)(starCollected[i] ? 1 : 0));
      }
      for (int i = 0; i < 12; i++) {
        data[(off++)] = ((byte)(levelUnlocked[i] ? 1 : 0));
      }
      for (int i = 0; i < 5; i++)
      {
        data[(off++)] = ((byte)(unlockedPlus[i] ? 1 : 0));
        data[(off++)] = ((byte)(rewardedFlags[i] ? 1 : 0));
      }
      data[(off++)] = ((byte)(gameStarted ? 1 : 0));
      data[(off++)] = ((byte)(savedFlag ? 1 : 0));
      for (int i = 0; i < 4; i++)
      {
        data[(off++)] = ((byte)(bestCopy & 0xFF));
        bestCopy >>= 8;
      }
      long hsCopy = highScore;
      for (int i = 0; i < 4; i++)
      {
        data[(off++)] = ((byte)(int)(hsCopy & 0xFF));
        hsCopy >>= 8;
      }
      // The store keeps one record: added the first time, then overwritten as record 1.
      if (rs.getNumRecords() == 0) {
        rs.addRecord(data, 0, off);
      } else {
        rs.setRecord(1, data, 0, off);
      }
      rs.closeRecordStore();
    }
    catch (Exception localException) {}
  }
  
  private static void deleteRecords()
  {
    try
    {
      // The resets below run only if deleting succeeds. tierIndex 1 means the next world bought
      // gets stage 1, and world 0 stays unlocked.
      RecordStore.deleteRecordStore("BlockBreaker");
      levelIndex = -1;
      stageIndex = 0;
      lives = 5;
      tierIndex = 1;
      worldIndex = 0;
      worldCursor = 0;
      unlockMask = 0;
      unlockMask |= 1;
      score = 0L;
      cursor = 0;
      imageIndex = 0;
      for (int i = 0; i <= 13; i++) {
        achievements[i] = false;
      }
      for (int i = 0; i < 12; i++) {
        levelDone[i] = false;
      }
      for (int i = 0; i < 12; i++) {
        starCollected[i] = false;
      }
      for (int i = 0; i < 6; i++) {
        worldProgress[i] = 0;
      }
      for (int i = 0; i < 12; i++) {
        levelUnlocked[i] = false;
      }
      worldIndex = 0;
      for (int i = 0; i < 5; i++)
      {
        unlockedPlus[i] = false;
        rewardedFlags[i] = false;
      }
      gameStarted = false;
      savedFlag = false;
      bestLevel = 0;
    }
    catch (Exception localException) {}
  }
  
  public static int sqrtApprox(int num)
  {
    // Integer square root by table. Each branch shifts num right by an even 2k bits so the index
    // falls in 0..255, then shifts the entry by k - 4, since dropping 2k bits divides the root by
    // 2^k. Example: num 1048576 takes the >= 1048576 branch, reads sqrtTable[64] and shifts it
    // left 3. Negative input returns 0.
    if (num >= 65536)
    {
      if (num >= 16777216)
      {
        if (num >= 268435456)
        {
          if (num >= 1073741824) {
            return sqrtTable[(num >> 24)] << 8;
          }
          return sqrtTable[(num >> 22)] << 7;
        }
        if (num >= 67108864) {
          return sqrtTable[(num >> 20)] << 6;
        }
        return sqrtTable[(num >> 18)] << 5;
      }
      if (num >= 1048576)
      {
        if (num >= 4194304) {
          return sqrtTable[(num >> 16)] << 4;
        }
        return sqrtTable[(num >> 14)] << 3;
      }
      if (num >= 262144) {
        return sqrtTable[(num >> 12)] << 2;
      }
      return sqrtTable[(num >> 10)] << 1;
    }
    if (num >= 256)
    {
      if (num >= 4096)
      {
        if (num >= 16384) {
          return sqrtTable[(num >> 8)];
        }
        return sqrtTable[(num >> 6)] >> 1;
      }
      if (num >= 1024) {
        return sqrtTable[(num >> 4)] >> 2;
      }
      return sqrtTable[(num >> 2)] >> 3;
    }
    if (num >= 0) {
      return sqrtTable[num] >> 4;
    }
    return 0;
  }
  
  private static void spawnExtraBalls(int count, boolean sticky)
  {
    // New balls copy the first active ball; with none active nothing spawns.
    int src = -1;
    for (int k = 0; k < 6; k++) {
      if (ballActive[k])
      {
        src = k;
        break;
      }
    }
    if (src < 0) {
      return;
    }
    for (int k = 0; k < 6; k++) {
      if (!ballActive[k])
      {
        // Stops at six balls in play or after count new ones.
        if ((ballsInPlay >= 6) || (count <= 0)) {
          return;
        }
        // Horizontal speed is the source's plus a random offset in (-s, s], with s =
        // currentSpeed(); vertical speed is the source's magnitude, sent upward. launchBall then
        // rescales to the source's speed.
        launchBall(k, ballPosX[src], ballPosY[src], ballVelX[src] + (currentSpeed() - (random.nextInt() & 0xFFF) % (currentSpeed() * 2)), -Math.abs(ballVelY[src]), ballSpeed[src]);
        ballWidth[k] = ballWidth[src];
        ballHalf[k] = ballHalf[src];
        ballSticky[k] = sticky;
        ballsInPlay += 1;
        count--;
      }
    }
  }
  
  private static void growPaddle(Grabber p)
  {
    // Level is capped at 4, and each level selects one size flag: 0 → 32, 1 → 64, 2 → 1, 3 → 128,
    // 4 → 256. shrinkPaddle uses the same table, and the play reset sets level 2 with flag 1.
    if (p.level < 4) {
      p.level += 1;
    }
    switch (p.level)
    {
    case 1: 
      p.setFlags(64);
      return;
    case 2: 
      p.setFlags(1);
      return;
    case 3: 
      p.setFlags(128);
      return;
    case 4: 
      p.setFlags(256);
      break;
    }
  }
  
  private static void shrinkPaddle(Grabber p)
  {
    // Level stops at 0.
    if (p.level > 0) {
      p.level -= 1;
    }
    switch (p.level)
    {
    case 0: 
      p.setFlags(32);
      break;
    case 1: 
      p.setFlags(64);
      return;
    case 2: 
      p.setFlags(1);
      return;
    case 3: 
      p.setFlags(128);
      return;
    }
  }
  
  private static void swapPaddles()
  {
    // The paddle that last sent the ball on grows and the other shrinks.
    if (turnFlag)
    {
      growPaddle(paddle);
      shrinkPaddle(paddle2);
      return;
    }
    growPaddle(paddle2);
    shrinkPaddle(paddle);
  }
  
  private static void showWinScreen()
  {
    // Best-score screen; it also raises highScore to the current score.
    blankScreen();
    drawSprite(0, 7, 64, 40, 99, 1);
    drawPacked(101, 64, 52, 0, 10, 1);
    if (score > highScore) {
      highScore = score;
    }
    textLength = 0;
    appendLong(highScore);
    appendChar(' ');
    appendChar('$');
    drawSprite(0, 7, 64, 97, -1, 1);
    frameCounter += 1;
  }
  
  public GameCanvas()
  {
    // Starts the game thread, which runs run(), and makes this canvas the current display.
    new Thread(this).start();
    Display.getDisplay(GloftSBB.midlet).setCurrent(this);
  }
  
  public final void keyPressed(int keyCode)
  {
    heldKeys |= keyToMask(keyCode);
  }
  
  public final void keyRepeated(int keyCode)
  {
    heldKeys |= keyToMask(keyCode);
  }
  
  public final void keyReleased(int keyCode)
  {
    Grabber.magnetFired = false;
    // A key already seen by updateKeys is cleared at once. One not yet seen stays in heldKeys
    // until clearKeys at the end of the next paint, so that paint still sees it pressed. Any
    // release also ends magnetFired.
    if ((prevKeys & keyToMask(keyCode)) != 0)
    {
      heldKeys &= ~keyToMask(keyCode);
      return;
    }
    releasedKeys |= keyToMask(keyCode);
  }
  
  private static int keyToMask(int keyCode)
  {
    // Maps device key codes to one bit each: arrows -1..-4 to 1, 2, 4 and 8; -5 and key 5 both to
    // 2048, the fire bit; soft keys -6 and -7 to 0x80000 and 0x100000; send and end (-10, -11) to
    // 32 and 64; digits 1..9 to 128 << (d - 1); 0 to 0x10000, * to 0x20000 and # to 0x40000.
    // Unknown codes give 0.
    switch (keyCode)
    {
    case -11: 
      return 64;
    case -10: 
      return 32;
    case -7: 
      return 1048576;
    case -6: 
      return 524288;
    case -5: 
      return 2048;
    case -4: 
      return 8;
    case -3: 
      return 4;
    case -2: 
      return 2;
    case -1: 
      return 1;
    case 35: 
      return 262144;
    case 42: 
      return 131072;
    case 48: 
      return 65536;
    case 49: 
      return 128;
    case 50: 
      return 256;
    case 51: 
      return 512;
    case 52: 
      return 1024;
    case 53: 
      return 2048;
    case 54: 
      return 4096;
    case 55: 
      return 8192;
    case 56: 
      return 16384;
    case 57: 
      return 32768;
    }
    return 0;
  }
  
  private static void updateKeys()
  {
    // Bits held now but not at the last paint.
    pressedKeys = (~prevKeys & heldKeys);
    prevKeys = heldKeys;
  }
  
  private static void clearKeys()
  {
    // Applies the releases parked during the frame.
    heldKeys &= ~releasedKeys;
    releasedKeys = 0;
  }
  
  public final void repaintIfVisible()
  {
    // If paused, shows this canvas again and clears paused.
    if (paused)
    {
      paused = false;
      Display.getDisplay(GloftSBB.midlet).setCurrent(this);
    }
    repaint();
  }
  
  public static void resumeGame()
  {
    // Sets paused, which stops run() from repainting and makes paint() return early until
    // showNotify or repaintIfVisible clears it.
    paused = true;
  }
  
  public final void run()
  {
    while (screenState != -1)
    {
      Thread.yield();
      long now = System.currentTimeMillis();
      long frameStart = System.currentTimeMillis();
      // Time is deducted only on loops after a play frame set timeFrozen, so the countdown stops
      // on every other screen. Gaps below 0 or over 5 s, and the first measurement, count as 0.
      if (timeFrozen)
      {
        int elapsed = (int)(now - lastFrameMillis);
        if ((elapsed < 0) || (elapsed > 5000)) {
          elapsed = 0;
        }
        if (lastFrameMillis == 0L)
        {
          elapsed = 0;
          lastFrameMillis = System.currentTimeMillis();
        }
        timeLeftMillis -= elapsed;
        if (timeLeftMillis < 0L) {
          timeLeftMillis = 0L;
        }
        timeFrozen = false;
      }
      // lastFrameMillis follows every visible loop, so a deduction covers only the gap since the
      // previous visible loop, about 50 ms.
      if (!paused) {
        lastFrameMillis = now;
      }
      if (!paused)
      {
        repaint();
        // serviceRepaints makes paint() run before the frame wait below.
        serviceRepaints();
      }
      // Yields until 50 ms have passed since this loop began, capping the rate at 20 frames per
      // second.
      while (System.currentTimeMillis() - frameStart < 50L) {
        Thread.yield();
      }
    }
    // Leaving the loop saves and destroys the MIDlet.
    saveOnExit();
    GloftSBB.midlet.destroyApp(true);
  }
  
  public static void saveOnExit()
  {
    if (scoreResetFlag > 0L)
    {
      score = 0L;
      scoreResetFlag = 0L;
    }
    saveRecords();
  }
  
  public final void paint(Graphics g)
  {
    // Keys are sampled before the paused check. The soft-key labels are cleared so each screen
    // sets its own, and play (5) draws none.
    updateKeys();
    if (paused) {
      return;
    }
    softKeyLeft = -1;
    softKeyRight = -1;
    renderState(g);
    if (screenState != 5) {
      drawSoftKeys();
    }
    // clearKeys comes last so parked releases take effect only after this frame has seen the key.
    clearKeys();
  }
  
  private static void loadLevel(int level)
  {
    // Clears both laser tracks, four slots each.
    for (int i = 0; i < 4; i++)
    {
      Grabber.rightLaserY[i] = -1;
      Grabber.leftLaserY[i] = -1;
    }
    spawnPeriod = 100;
    hasSpecial = false;
    // blocksLeft is 1 so the level cannot count as cleared before updateTiles rebuilds mapBuf,
    // nulled here, and recounts.
    blocksLeft = 1;
    blastKind = -1;
    mapBuf = null;
    totalBlocks = 0;
    System.gc();
    try
    {
      // "/l" layout: a 2-byte level count and one 4-byte offset per level, then the level records.
      // Each record is a 5-byte header (map x and y in cells, width, height, and one byte not used
      // here), the cell codes row by row, and a second layer of the same size.
      DataInputStream is = new DataInputStream("".getClass().getResourceAsStream("/l"));
      is.skipBytes(2 + levelCount * 4 + levelOffsets[level]);
      byte[] info = new byte[5];
      is.readFully(info);
      mapOffsetX = (info[0] & 0xFF);
      mapOffsetY = (info[1] & 0xFF);
      mapWidth = (info[2] & 0xFF);
      mapHeight = (info[3] & 0xFF);
      byte[] data = new byte[mapWidth * mapHeight];
      is.readFully(data);
      grid = new byte[mapWidth][mapHeight];
      hitsLeft = new byte[mapWidth][mapHeight];
      for (int y = 0; y < mapHeight; y++) {
        for (int x = 0; x < mapWidth; x++)
        {
          grid[x][y] = data[(x + y * mapWidth)];
          if (grid[x][y] != 0) {
            totalBlocks += 1;
          }
          if (grid[x][y] == 4) {
            hitsLeft[x][y] = 25;
          }
        }
      }
      is.readFully(data);
      gridFill = new byte[mapWidth][mapHeight];
      for (int y = 0; y < mapHeight; y++) {
        for (int x = 0; x < mapWidth; x++)
        {
          gridFill[x][y] = data[(x + y * mapWidth)];
          if (gridFill[x][y] != 0) {
            totalBlocks += 1;
          }
          // Each fill code 21 marks the level special and shortens spawnPeriod by 10 while it is
          // above 20; three such cells give 70.
          if (gridFill[x][y] == 21)
          {
            hasSpecial = true;
            if (spawnPeriod > 20) {
              spawnPeriod -= 10;
            }
          }
        }
      }
      is.close();
    }
    catch (Exception localException) {}
    System.gc();
  }
  
  private static void readLevelTable()
  {
    try
    {
      // Reads the count and offset table at the head of "/l" into levelCount and levelOffsets,
      // which loadLevel uses to skip to a level.
      DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/l"));
      byte[] head = new byte[2];
      in.readFully(head);
      levelCount = readShort(head);
      levelOffsets = new int[levelCount];
      byte[] entry = new byte[4];
      for (int i = 0; i < levelCount; i++)
      {
        in.readFully(entry);
        levelOffsets[i] = readInt(entry);
      }
      in.close();
    }
    catch (Exception ex) {}
  }
  
  private static boolean hitTestArea(int cx, int cy, int radius)
  {
    // (cx, cy) are absolute cells. Every nonzero cell except code 4 in the square of the given
    // radius is queued, and the result tells whether any was new.
    boolean hit = false;
    int col = cx - mapOffsetX;
    int row = cy - mapOffsetY;
    for (int dy = -radius; dy <= radius; dy++) {
      for (int dx = -radius; dx <= radius; dx++) {
        if ((col + dx >= 0) && (col + dx < mapWidth) && (row + dy >= 0) && (row + dy < mapHeight) && (grid[(col + dx)][(row + dy)] != 0) && (grid[(col + dx)][(row + dy)] != 4)) {
          hit |= queueCell(col + dx + mapOffsetX, row + dy + mapOffsetY);
        }
      }
    }
    return hit;
  }
  
  private static boolean queueCell(int x, int y)
  {
    // Skips cells already pending between head and tail, scanning past the wrap when tail < head.
    // An x of -1 is always appended, as the end-of-batch marker.
    if ((x != -1) && (queueHead != queueTail)) {
      if (queueHead < queueTail) {
        for (int q = queueHead; q < queueTail; q += 3) {
          if ((queue[q] == x) && (queue[(q + 1)] == y)) {
            return false;
          }
        }
      } else {
        for (int q = queueHead; q <= 255 + queueTail; q += 3) {
          if ((queue[(q & 0xFF)] == x) && (queue[(q + 1 & 0xFF)] == y)) {
            return false;
          }
        }
      }
    }
    // Entries start with countdown 3, and tail advances by 3 modulo 256.
    queue[queueTail] = ((byte)x);
    queue[(queueTail + 1)] = ((byte)y);
    queue[(queueTail + 2)] = 3;
    queueTail = (queueTail + 3 & 0xFF);
    return true;
  }
  
  private static void processQueue()
  {
    // Handles every entry from head up to the next marker in one call. Entries appended meanwhile
    // by chained explosions follow that marker and wait for the next frame, so a chain spreads one
    // ring per frame.
    int p = queueHead;
    boolean chained = false;
    for (; queue[p] != -1; p = p + 3 & 0xFF)
    {
      // Only entries still at countdown 3 act; every entry's countdown drops by one per pass.
      if (queue[(p + 2)] == 3)
      {
        byte x = queue[p];
        byte y = queue[(p + 1)];
        // A code-3 cell queues its whole 3x3 neighbourhood; the centre itself passes the neighbour
        // test, so this always happens.
        if (grid[(x - mapOffsetX)][(y - mapOffsetY)] == 3) {
          for (int py = -1; py <= 1; py++) {
            for (int px = -1; px <= 1; px++) {
              if ((x + px - mapOffsetX >= 0) && (x + px - mapOffsetX < mapWidth) && (y + py - mapOffsetY >= 0) && (y + py - mapOffsetY < mapHeight) && (grid[(x + px - mapOffsetX)][(y + py - mapOffsetY)] == 3)) {
                chained |= hitTestArea(x, y, 1);
              }
            }
          }
        }
        // Codes 20..22 start a blast of kind code - 20 at this cell.
        if ((grid[(x - mapOffsetX)][(y - mapOffsetY)] == 20) || (grid[(x - mapOffsetX)][(y - mapOffsetY)] == 21) || (grid[(x - mapOffsetX)][(y - mapOffsetY)] == 22))
        {
          blastKind = ((byte)(grid[(x - mapOffsetX)][(y - mapOffsetY)] - 20));
          blastX = ((byte)(x - mapOffsetX));
          blastY = ((byte)(y - mapOffsetY));
          blastRadius = 1;
        }
        // The cell is emptied, its item dropped, debris added and 150 added to score.
        grid[(x - mapOffsetX)][(y - mapOffsetY)] = 0;
        mapDirty = true;
        spawnItem(gridFill[(x - mapOffsetX)][(y - mapOffsetY)], x * 2560 + 2304 + 1792, (y + 1) * 1280 + 3078);
        Effect debris = new Effect(debrisSprites[0]);
        debris.setPos(x * 2560 + 2304, y * 1280 + 3078);
        addDebris(debris);
        score += 150L;
      }
      queue[(p + 2)]--;
    }
    // head moves past the marker that ended the loop.
    queueHead = (p + 3 & 0xFF);
    // A new marker closes the batch queued by chained explosions.
    if (chained) {
      queueCell(-1, -1);
    }
  }
  
  public static byte cellAt(int col, int row)
  {
    // Takes absolute cell coordinates; anything outside the map reads as empty.
    col -= mapOffsetX;
    row -= mapOffsetY;
    if ((col >= 0) && (col < mapWidth) && (row >= 0) && (row < mapHeight)) {
      return grid[col][row];
    }
    return 0;
  }
  
  public static int hitCell(int col, int row, boolean wide, int side, boolean sticky)
  {
    // A hit is hard when the hitting ball is large, when ball 0 is large, or while the magnet
    // timer runs. Hard hits break armoured, 25-hit and one-sided blocks outright.
    boolean hardHit = (wide) || (ballWidth[0] >= 2560) || (Grabber.magnetTimer > 0);
    int blocksHit = 0;
    Effect exp;
    switch (grid[(col - mapOffsetX)][(row - mapOffsetY)])
    {
    // Code 11 adds 600 and falls through to the simple breakable blocks, so it pays 900 in all.
    case 11: 
      score += 600L;
    case 1: 
    case 9: 
    case 16: 
    case 17: 
      // Code 16 places a new 16 in an empty cell near a random spot before breaking, so it keeps
      // reappearing. Codes 16 and 17 pay 15, the others 300.
      if (grid[(col - mapOffsetX)][(row - mapOffsetY)] == 16)
      {
        placeRandomTile(16);
        score += 15L;
      }
      else if (grid[(col - mapOffsetX)][(row - mapOffsetY)] == 17)
      {
        score += 15L;
      }
      else
      {
        score += 300L;
      }
      spawnItem(gridFill[(col - mapOffsetX)][(row - mapOffsetY)], col * 2560 + 2304 + 1792, (row + 1) * 1280 + 3078);
      grid[(col - mapOffsetX)][(row - mapOffsetY)] = 0;
      gridFill[(col - mapOffsetX)][(row - mapOffsetY)] = 0;
      mapDirty = true;
      exp = new Effect(debrisSprites[1]);
      exp.setPos(col * 2560 + 2304 + 1280, row * 1280 + 3078 + 640);
      addDebris(exp);
      blocksHit++;
      playSound(-1, 1);
      break;
    case 2: 
    case 6: 
    case 23: 
      // Codes 2, 6 and 23 break only on hard hits, paying 600 for 2 and 900 otherwise. Soft hits
      // turn 23 into 6, and 2 or 6 into 11, and return 2.
      if (hardHit)
      {
        spawnItem(gridFill[(col - mapOffsetX)][(row - mapOffsetY)], col * 2560 + 2304 + 1792, (row + 1) * 1280 + 3078);
        exp = new Effect(debrisSprites[1]);
        exp.setPos(col * 2560 + 2304 + 1280, row * 1280 + 3078 + 640);
        addDebris(exp);
        if (grid[(col - mapOffsetX)][(row - mapOffsetY)] == 2) {
          score += 600L;
        } else {
          score += 900L;
        }
        grid[(col - mapOffsetX)][(row - mapOffsetY)] = 0;
        gridFill[(col - mapOffsetX)][(row - mapOffsetY)] = 0;
        playSound(-1, 1);
      }
      else
      {
        if (grid[(col - mapOffsetX)][(row - mapOffsetY)] == 23) {
          grid[(col - mapOffsetX)][(row - mapOffsetY)] = 6;
        } else {
          grid[(col - mapOffsetX)][(row - mapOffsetY)] = 11;
        }
        blocksHit += 2;
      }
      mapDirty = true;
      break;
    // Code 3 starts a chain explosion through the queue; processQueue removes the cell itself.
    case 3: 
      queueCell(col, row);
      queueCell(-1, -1);
      return 1;
    case 4: 
      // Code 4 loses one hit per contact. It breaks for 900 on a hard hit, or on a soft hit once
      // its hits run out, which never happens in the endless match. It always returns 4.
      exp = new Effect(brickSprite);
      exp.init(6);
      exp.setPos(col * 2560 + 2304, row * 1280 + 3078);
      addDebris(exp);
      hitsLeft[(col - mapOffsetX)][(row - mapOffsetY)]--;
      if ((!hardHit) && ((hitsLeft[(col - mapOffsetX)][(row - mapOffsetY)] > 0) || (endlessMode)))
      {
        playSound(-1, 1);
      }
      else
      {
        spawnItem(gridFill[(col - mapOffsetX)][(row - mapOffsetY)], col * 2560 + 2304 + 1792, (row + 1) * 1280 + 3078);
        gridFill[(col - mapOffsetX)][(row - mapOffsetY)] = 0;
        Effect shards = new Effect(debrisSprites[1]);
        shards.setPos(col * 2560 + 2304, row * 1280 + 3078 + 640);
        addDebris(shards);
        grid[(col - mapOffsetX)][(row - mapOffsetY)] = 0;
        mapDirty = true;
        score += 900L;
        playSound(-1, 1);
      }
      return 4;
    case 12: 
    case 13: 
    case 14: 
    case 15: 
      // One-sided blocks only break from their open side unless the hit is hard.
      if ((!hardHit) && ((grid[(col - mapOffsetX)][(row - mapOffsetY)] != 12) || ((side & 0x1) != 0)) && ((grid[(col - mapOffsetX)][(row - mapOffsetY)] != 13) || ((side & 0x1) == 0)) && ((grid[(col - mapOffsetX)][(row - mapOffsetY)] != 14) || (side >= 2)) && ((grid[(col - mapOffsetX)][(row - mapOffsetY)] != 15) || (side <= 1)))
      {
        blocksHit += 4;
        break;
      }
      spawnItem(gridFill[(col - mapOffsetX)][(row - mapOffsetY)], col * 2560 + 2304 + 1792, (row + 1) * 1280 + 3078);
      exp = new Effect(debrisSprites[1]);
      exp.setPos(col * 2560 + 2304 + 1280, row * 1280 + 3078 + 640);
      addDebris(exp);
      grid[(col - mapOffsetX)][(row - mapOffsetY)] = 0;
      gridFill[(col - mapOffsetX)][(row - mapOffsetY)] = 0;
      mapDirty = true;
      score += 750L;
      playSound(-1, 1);
      break;
    case 20: 
    case 21: 
    case 22: 
    case 24: 
      // Codes 20..22 and 24 start a blast of kind code - 20 and break at once; 24 gives kind 4.
      blastKind = ((byte)(grid[(col - mapOffsetX)][(row - mapOffsetY)] - 20));
      blastX = ((byte)(col - mapOffsetX));
      blastY = ((byte)(row - mapOffsetY));
      blastRadius = 1;
      spawnItem(gridFill[(col - mapOffsetX)][(row - mapOffsetY)], col * 2560 + 2304 + 1792, (row + 1) * 1280 + 3078);
      exp = new Effect(debrisSprites[1]);
      exp.setPos(col * 2560 + 2304 + 1280, row * 1280 + 3078 + 640);
      addDebris(exp);
      grid[(col - mapOffsetX)][(row - mapOffsetY)] = 0;
      gridFill[(col - mapOffsetX)][(row - mapOffsetY)] = 0;
      mapDirty = true;
      playSound(-1, 1);
      break;
    // Codes 28 and 29 stay in place. When the cooldown is over and the ball is not sticky, 28 adds
    // three sticky balls and 29 swaps paddle sizes; either then sets a 10-frame cooldown.
    case 28: 
      if ((hitCooldown == 0) && (!sticky))
      {
        spawnExtraBalls(3, true);
        hitCooldown = 10;
      }
      break;
    case 29: 
      if ((hitCooldown == 0) && (!sticky))
      {
        swapPaddles();
        hitCooldown = 10;
      }
      break;
    }
    return blocksHit;
  }
  
  private static void updateBlast()
  {
    // Each frame converts fill codes in the square of blastRadius around the blast cell, then
    // widens the square.
    if (blastKind < 0) {
      return;
    }
    playSound(-1, 1);
    for (int y = 0; y < mapHeight; y++) {
      for (int x = 0; x < mapWidth; x++) {
        if ((Math.abs(blastX - x) <= blastRadius) && (Math.abs(blastY - y) <= blastRadius)) {
          // Fill codes 30+10k..30+10k+8, where k = blastKind, become cells 1, 2, 23, 3, 12, 13,
          // 14, 15 or empty, in that order; for kind 1, fill 43 becomes cell 3. The fill is
          // cleared, so each cell converts once.
          if ((gridFill[x][y] >= 30 + 10 * blastKind) && (gridFill[x][y] < 30 + 10 * (blastKind + 1)))
          {
            switch (gridFill[x][y] - (30 + 10 * blastKind))
            {
            case 0: 
              grid[x][y] = 1;
              break;
            case 1: 
              grid[x][y] = 2;
              break;
            case 2: 
              grid[x][y] = 23;
              break;
            case 3: 
              grid[x][y] = 3;
              break;
            case 4: 
              grid[x][y] = 12;
              break;
            case 5: 
              grid[x][y] = 13;
              break;
            case 6: 
              grid[x][y] = 14;
              break;
            case 7: 
              grid[x][y] = 15;
              break;
            case 8: 
              grid[x][y] = 0;
            }
            gridFill[x][y] = 0;
            mapDirty = true;
          }
          else if ((gridFill[x][y] >= 60 + 10 * blastKind) && (gridFill[x][y] < 60 + 10 * (blastKind + 1)))
          {
            // Fill codes 60+10k..60+10k+3 become cell 9 with fill 14, 13, 8 or 6, item codes below
            // 30 that later blasts ignore.
            switch (gridFill[x][y] - (60 + 10 * blastKind))
            {
            case 0: 
              grid[x][y] = 9;
              gridFill[x][y] = 14;
              break;
            case 1: 
              grid[x][y] = 9;
              gridFill[x][y] = 13;
              break;
            case 2: 
              grid[x][y] = 9;
              gridFill[x][y] = 8;
              break;
            case 3: 
              grid[x][y] = 9;
              gridFill[x][y] = 6;
            }
            mapDirty = true;
          }
        }
      }
    }
    // The blast ends once the radius exceeds both map dimensions.
    blastRadius++;
    if ((blastRadius > mapWidth) && (blastRadius > mapHeight)) {
      blastKind = -1;
    }
  }
  
  private static int sideMask(int behindX, int behindY, int cx, int cy)
  {
    // Bit 1 is set when the earlier point is below the cell centre and bit 0 when it is to the
    // right. hitCell reads these to tell which side struck a one-sided block.
    int mask = 0;
    if (behindY > cy) {
      mask += 2;
    }
    if (behindX > cx) {
      mask++;
    }
    return mask;
  }
  
  private static boolean updateBall(int idx)
  {
    int[] sides = new int[4];
    // left and top are the ball box relative to the field origin (9 px, about 12 px). Cells are
    // 2560 x 1280, i.e. 10 x 5 px.
    int left = ballPosX[idx] - ballHalf[idx] - 2304;
    int top = ballPosY[idx] - ballHalf[idx] - 3078;
    // A ball box entirely outside the map has nothing to hit.
    if (((left + ballWidth[idx]) / 2560 < mapOffsetX) || ((left + 256) / 2560 >= mapOffsetX + mapWidth) || ((top + 256 + ballWidth[idx]) / 1280 < mapOffsetY) || (top / 1280 >= mapOffsetY + mapHeight)) {
      return false;
    }
    // The four corners are sampled, with the top and left edges moved in by 1 px; example: left
    // 7780 gives column (7780 + 256) / 2560 = 3. For each occupied corner, the position one
    // velocity step earlier gives the approach side.
    cellX[0] = ((left + 256) / 2560);
    cellY[0] = ((top + 256) / 1280);
    cellType[0] = cellAt(cellX[0], cellY[0]);
    hitMask = ((byte)(cellType[0] != 0 ? 8 : 0));
    if (cellType[0] != 0) {
      sides[0] = sideMask(left - ballVelX[idx] + 256, top - ballVelY[idx] + 256, cellX[0] * 2560 + 1280, cellY[0] * 1280 + 640);
    }
    cellX[1] = ((left + ballWidth[idx]) / 2560);
    cellY[1] = ((top + 256) / 1280);
    cellType[1] = cellAt(cellX[1], cellY[1]);
    hitMask |= (byte)(cellType[1] != 0 ? 4 : 0);
    if (cellType[1] != 0) {
      sides[1] = sideMask(left - ballVelX[idx] + ballWidth[idx], top - ballVelY[idx] + 256, cellX[1] * 2560 + 1280, cellY[1] * 1280 + 640);
    }
    cellX[2] = ((left + 256) / 2560);
    cellY[2] = ((top + ballWidth[idx]) / 1280);
    cellType[2] = cellAt(cellX[2], cellY[2]);
    hitMask |= (byte)(cellType[2] != 0 ? 2 : 0);
    if (cellType[2] != 0) {
      sides[2] = sideMask(left - ballVelX[idx] + 256, top - ballVelY[idx] + ballWidth[idx], cellX[2] * 2560 + 1280, cellY[2] * 1280 + 640);
    }
    cellX[3] = ((left + ballWidth[idx]) / 2560);
    cellY[3] = ((top + ballWidth[idx]) / 1280);
    cellType[3] = cellAt(cellX[3], cellY[3]);
    hitMask |= (byte)(cellType[3] != 0 ? 1 : 0);
    if (cellType[3] != 0) {
      sides[3] = sideMask(left - ballVelX[idx] + ballWidth[idx], top - ballVelY[idx] + ballWidth[idx], cellX[3] * 2560 + 1280, cellY[3] * 1280 + 640);
    }
    if (hitMask == 0) {
      return false;
    }
    if ((hitMask == 15) && (ballWidth[idx] != 2561))
    {
      // Fully embedded: step back along the velocity and test again.
      int dist = sqrtApprox(ballVelX[idx] * ballVelX[idx] + ballVelY[idx] * ballVelY[idx]);
      // Steps back one pixel: the velocity scaled to length 256 by the approximate length. The
      // recursion repeats until some corner is free; the 2561 ball is exempt.
      int stepX = (int)((long)(ballVelX[idx] << 8) / dist);
      int stepY = (int)((long)(ballVelY[idx] << 8) / dist);
      ballPosX[idx] -= stepX;
      ballPosY[idx] -= stepY;
      updateBall(idx);
      return true;
    }
    // Each distinct cell is hit once even when corners share it; corner 3 is compared with corners
    // 1 and 2.
    if (cellType[0] > 0) {
      ballHits[idx] += hitCell(cellX[0], cellY[0], ballWidth[idx] >= 2560, sides[0], ballSticky[idx]);
    }
    if ((cellType[1] > 0) && ((cellX[0] != cellX[1]) || (cellY[0] != cellY[1]))) {
      ballHits[idx] += hitCell(cellX[1], cellY[1], ballWidth[idx] >= 2560, sides[1], ballSticky[idx]);
    }
    if ((cellType[2] > 0) && ((cellX[0] != cellX[2]) || (cellY[0] != cellY[2]))) {
      ballHits[idx] += hitCell(cellX[2], cellY[2], ballWidth[idx] >= 2560, sides[2], ballSticky[idx]);
    }
    if ((cellType[3] > 0) && ((cellX[1] != cellX[3]) || (cellY[1] != cellY[3])) && ((cellX[2] != cellX[3]) || (cellY[2] != cellY[3]))) {
      ballHits[idx] += hitCell(cellX[3], cellY[3], ballWidth[idx] >= 2560, sides[3], ballSticky[idx]);
    }
    // After the damage, the corner mask decides the bounce.
    bounceBall(idx, hitMask, 2560, 1280);
    return true;
  }
  
  private static void placeRandomTile(int value)
  {
    // Searches squares of growing radius around a random cell and fills the first empty cell
    // found, scanning row by row. Nothing is placed if no empty cell lies within radius min(width,
    // height) - 1.
    int x = Math.abs(random.nextInt() % mapWidth);
    int y = Math.abs(random.nextInt() % mapHeight);
    for (int radius = 0; radius < Math.min(mapHeight, mapWidth); radius++) {
      for (int py = 0; py < mapHeight; py++) {
        for (int px = 0; px < mapWidth; px++) {
          if ((Math.abs(x - px) <= radius) && (Math.abs(y - py) <= radius) && (grid[px][py] == 0))
          {
            grid[px][py] = ((byte)value);
            mapDirty = true;
            return;
          }
        }
      }
    }
  }
  
  private static void updateTiles(boolean full)
  {
    // Runs once per play frame, so hitCooldown counts frames.
    if (hitCooldown > 0) {
      hitCooldown -= 1;
    }
    Sprite.screen = graphics;
    Sprite.directGraphics = DirectUtils.getDirectGraphics(Sprite.screen);
    // full blits the whole backdrop. Otherwise only the field window starting at pixel (6, 9) is
    // redrawn; 1158 is 9 * 128 + 6.
    if (full) {
      Sprite.directGraphics.drawPixels(frameBuf, false, 0, 128, 0, 0, 128, 128, 0, 4444);
    } else {
      Sprite.directGraphics.drawPixels(frameBuf, false, 1158, 128, 6, 9, 116, 119, 0, 4444);
    }
    // Map origin in pixels: 10 px per column from x 9 and 5 px per row from y 12.
    int originX = mapOffsetX * 10 + 9;
    int originY = mapOffsetY * 5 + 12;
    // First call after loadLevel: save the backdrop under the map, paint every brick into frameBuf
    // and count blocks. The bricks reach the screen with the next blit.
    if (mapBuf == null)
    {
      mapBuf = new short[mapWidth * 10 * (mapHeight * 5)];
      mapCache = new byte[mapWidth][mapHeight];
      blocksLeft = 0;
      blocksStanding = 0;
      totalBlocks = 0;
      for (int y = 0; y < 5 * mapHeight; y++) {
        for (int x = 0; x < 10 * mapWidth; x++) {
          mapBuf[(y * 10 * mapWidth + x)] = frameBuf[((y + originY) * 128 + (x + originX))];
        }
      }
      for (int y = 0; y < mapHeight; y++) {
        for (int x = 0; x < mapWidth; x++)
        {
          // This first count uses the same rule for blocksStanding and blocksLeft; later recounts
          // also include codes 4, 16 and 17 in blocksStanding.
          int cell = grid[x][y] & 0xFF;
          if ((cell > 0) && (cell != 4) && (cell != 17) && (cell != 16))
          {
            blocksLeft += 1;
            blocksStanding += 1;
            totalBlocks += 1;
          }
          int brick = blockType(cell);
          if (brick > 0)
          {
            brickEffect.init(brick - 1);
            brickEffect.draw(frameBuf, -x * 10 - originX, -y * 5 - originY, 128, 128);
          }
          mapCache[x][y] = ((byte)brick);
        }
      }
      mapDirty = false;
      return;
    }
    // Later calls redraw only cells whose code differs from mapCache. A cleared cell gets its 10x5
    // backdrop back from mapBuf; others get their brick frame.
    if (mapDirty)
    {
      blocksLeft = 0;
      blocksStanding = 0;
      for (int y = 0; y < mapHeight; y++) {
        for (int x = 0; x < mapWidth; x++)
        {
          int cell = grid[x][y] & 0xFF;
          int cached = mapCache[x][y] & 0xFF;
          if (cell > 0)
          {
            blocksStanding += 1;
            if ((cell != 4) && (cell != 17) && (cell != 16)) {
              blocksLeft += 1;
            }
          }
          if (cell != cached)
          {
            mapCache[x][y] = ((byte)cell);
            if (cell == 0)
            {
              int row = mapWidth * 10;
              for (int px = x * 10; px < x * 10 + 10; px++) {
                for (int py = y * 5; py < y * 5 + 5; py++) {
                  frameBuf[(originX + px + (originY + py) * 128)] = mapBuf[(px + py * row)];
                }
              }
            }
            else
            {
              int brick = blockType(cell);
              brickEffect.init(brick - 1);
              brickEffect.draw(frameBuf, -x * 10 - originX, -y * 5 - originY, 128, 128);
            }
          }
        }
      }
      mapDirty = false;
    }
  }
  
  private static void initBallArrays()
  {
    ballPosX = new int[6];
    ballPosY = new int[6];
    ballVelX = new int[6];
    ballVelY = new int[6];
    ballWidth = new int[6];
    ballHalf = new int[6];
    ballSpeed = new int[6];
    ballHits = new int[6];
    ballSprites = new Effect[6];
    ballFrozen = new boolean[6];
    ballBelowPaddle = new boolean[6];
    ballSticky = new boolean[6];
    ballActive = new boolean[6];
    for (int i = 0; i < 6; i++) {
      ballActive[i] = false;
    }
  }
  
  private static void launchBall(int idx, int x, int y, int vx, int vy, int speed)
  {
    ballPosX[idx] = x;
    ballPosY[idx] = y;
    ballVelX[idx] = vx;
    ballVelY[idx] = vy;
    // New balls are normal size. Speed defaults to 896 + 5 * levelIndex, 3.5 px per frame on level
    // 0, unless speed is nonzero.
    ballWidth[idx] = 1536;
    ballHalf[idx] = (ballWidth[idx] / 2);
    ballSpeed[idx] = (896 + 5 * levelIndex);
    if (speed != 0) {
      ballSpeed[idx] = speed;
    }
    ballSticky[idx] = false;
    // A ball launched at rest keeps zero velocity.
    if ((ballVelX[idx] != 0) || (ballVelY[idx] != 0)) {
      clampBallSpeed(idx);
    }
    ballSprites[idx] = new Effect(ballSprite);
    ballActive[idx] = true;
    ballFrozen[idx] = false;
  }
  
  private static void clampBallSpeed(int idx)
  {
    // Speed is at least 512, vertical velocity is never 0, and |vx| is at most 4 * |vy| (1024 in
    // 8.8). The vector is then rescaled to the speed, plus 256 for large balls. Example: vx 2000
    // with vy 300 exceeds the ratio, so vx becomes 1200; the length is about 1237, and at speed
    // 1000 the result is about (970, 242).
    if (ballSpeed[idx] < 512) {
      ballSpeed[idx] = 512;
    }
    if (ballVelY[idx] == 0) {
      ballVelY[idx] = 896;
    }
    if (Math.abs((ballVelX[idx] << 8) / ballVelY[idx]) > 1024) {
      ballVelX[idx] = (sign(ballVelX[idx]) * (Math.abs(ballVelY[idx]) * 1024 >> 8));
    }
    int dist = sqrtApprox(ballVelX[idx] * ballVelX[idx] + ballVelY[idx] * ballVelY[idx]);
    if ((ballWidth[idx] != 2560) && (ballWidth[idx] != 2561))
    {
      ballVelX[idx] = (ballSpeed[idx] * ballVelX[idx] / dist);
      ballVelY[idx] = (ballSpeed[idx] * ballVelY[idx] / dist);
      return;
    }
    ballVelX[idx] = ((ballSpeed[idx] + 256) * ballVelX[idx] / dist);
    ballVelY[idx] = ((ballSpeed[idx] + 256) * ballVelY[idx] / dist);
  }
  
  public static boolean reflectBall(int idx, int speed, boolean mirror)
  {
    // mirror true is the bottom paddle, which only returns balls moving down; false is the top
    // paddle, which only returns balls moving up.
    if ((ballVelY[idx] < 0) && (mirror)) {
      return false;
    }
    if ((ballVelY[idx] > 0) && (!mirror)) {
      return false;
    }
    // The caller scales the hit offset to ±ballSpeed at the paddle edges, so sideways speed
    // reaches 1.25 times that; a hit a quarter width right of centre gives 0.625 times.
    // clampBallSpeed then limits the angle. Each bounce adds 12 + levelIndex / 2 to the speed.
    ballVelX[idx] = (speed * 5 / 4);
    ballVelY[idx] = (-ballVelY[idx]);
    ballSpeed[idx] += 12 + levelIndex / 2;
    clampBallSpeed(idx);
    return true;
  }
  
  // Reflects the ball off a block depending on which corners touched and the travel direction.
  private static void bounceBall(int idx, int mask, int cellW, int cellH)
  {
    // The 2561 ball neither bounces nor speeds up.
    if (ballWidth[idx] == 2561) {
      return;
    }
    byte dir;
    // dir is 1 for right and down, 4 right and up, 2 left and down, 8 left and up. A horizontal
    // velocity of 0 counts as left and a vertical one of 0 as up.
    if (ballVelX[idx] > 0) {
      dir = (byte)(ballVelY[idx] > 0 ? 1 : 4);
    } else {
      dir = (byte)(ballVelY[idx] > 0 ? 2 : 8);
    }
    // The position is made field-relative so the remainders below give offsets within a cell; it
    // is restored at the end.
    ballPosX[idx] -= 2304;
    ballPosY[idx] -= 3078;
    ballHits[idx] = 0;
    ballSpeed[idx] += 12 + levelIndex / 2;
    // A single corner hit head-on compares the ball's offsets within the cell to pick the axis;
    // hit from the side it flips one component; moving away changes nothing. Two corners along an
    // edge flip the component across that edge when the ball moves into it, and the other
    // component otherwise. Diagonal pairs and three corners reverse both.
    switch (mask)
    {
    case 1: 
      switch (dir)
      {
      case 1: 
        if (ballLeft(idx) % cellW >= ballTop(idx) % cellH) {
          ballVelX[idx] = (-ballVelX[idx]);
        } else {
          ballVelY[idx] = (-ballVelY[idx]);
        }
        break;
      case 2: 
        ballVelY[idx] = (-ballVelY[idx]);
        break;
      case 4: 
        ballVelX[idx] = (-ballVelX[idx]);
        break;
      }
      break;
    case 2: 
      switch (dir)
      {
      case 1: 
        ballVelY[idx] = (-ballVelY[idx]);
        break;
      case 2: 
        if (ballRight(idx) % cellW >= ballTop(idx) % cellH) {
          ballVelX[idx] = (-ballVelX[idx]);
        } else {
          ballVelY[idx] = (-ballVelY[idx]);
        }
        break;
      case 8: 
        ballVelX[idx] = (-ballVelX[idx]);
        break;
      }
      break;
    case 3: 
      switch (dir)
      {
      case 1: 
      case 2: 
        ballVelY[idx] = (-ballVelY[idx]);
        break;
      case 4: 
      case 8: 
        ballVelX[idx] = (-ballVelX[idx]);
        break;
      }
      break;
    case 4: 
      switch (dir)
      {
      case 1: 
        ballVelX[idx] = (-ballVelX[idx]);
        break;
      case 4: 
        // When the bottom offset is under ballWidth - cellH and dx is at most ballWidth - 256, dy
        // gains one cell height, which favours flipping vertically.
        int dx = cellW - ballLeft(idx) % cellW;
        int dy = ballBottom(idx) % cellH;
        if ((dy < ballWidth[idx] - cellH) && (dx <= ballWidth[idx] - 256)) {
          dy += cellH;
        }
        if (dx >= dy) {
          ballVelX[idx] = (-ballVelX[idx]);
        } else {
          ballVelY[idx] = (-ballVelY[idx]);
        }
        break;
      case 8: 
        ballVelY[idx] = (-ballVelY[idx]);
        break;
      }
      break;
    case 5: 
      switch (dir)
      {
      case 1: 
      case 4: 
        ballVelX[idx] = (-ballVelX[idx]);
        break;
      case 2: 
      case 8: 
        ballVelY[idx] = (-ballVelY[idx]);
        break;
      }
      break;
    case 6: 
    case 7: 
    case 9: 
    case 11: 
    case 13: 
    case 14: 
      ballVelX[idx] = (-ballVelX[idx]);
      ballVelY[idx] = (-ballVelY[idx]);
      break;
    case 8: 
      switch (dir)
      {
      case 2: 
        ballVelX[idx] = (-ballVelX[idx]);
        break;
      case 4: 
        ballVelY[idx] = (-ballVelY[idx]);
        break;
      case 8: 
        if (ballRight(idx) % cellW >= ballBottom(idx) % cellH) {
          ballVelX[idx] = (-ballVelX[idx]);
        } else {
          ballVelY[idx] = (-ballVelY[idx]);
        }
        break;
      }
      break;
    case 10: 
      switch (dir)
      {
      case 1: 
      case 4: 
        ballVelY[idx] = (-ballVelY[idx]);
        break;
      case 2: 
      case 8: 
        ballVelX[idx] = (-ballVelX[idx]);
        break;
      }
      break;
    case 12: 
      switch (dir)
      {
      case 1: 
      case 2: 
        ballVelX[idx] = (-ballVelX[idx]);
        break;
      case 4: 
      case 8: 
        ballVelY[idx] = (-ballVelY[idx]);
        break;
      }
      break;
    }
    // The bounce then renormalises the velocity to the raised speed.
    clampBallSpeed(idx);
    ballPosX[idx] += 2304;
    ballPosY[idx] += 3078;
  }
  
  private static int ballLeft(int idx)
  {
    return ballPosX[idx] - ballHalf[idx];
  }
  
  private static int ballRight(int idx)
  {
    return ballPosX[idx] + ballHalf[idx];
  }
  
  private static int ballTop(int idx)
  {
    return ballPosY[idx] - ballHalf[idx];
  }
  
  private static int ballBottom(int idx)
  {
    return ballPosY[idx] + ballHalf[idx];
  }
  
  private static boolean ballHitsPaddle(int idx, Grabber p)
  {
    // Overlap test where touching edges count. With paddle flag 2, the paddle's top extends 3 px
    // up.
    int testTop = p.y;
    if ((p.flags & 0x2) != 0) {
      testTop -= 768;
    }
    int ox = Math.max(ballLeft(idx), p.getLeft());
    int oy = Math.max(ballTop(idx), testTop);
    int ox2 = Math.min(ballRight(idx), p.getRight());
    int oy2 = Math.min(ballBottom(idx), p.getBottom());
    if (ox > ox2) {
      return false;
    }
    if (oy > oy2) {
      return false;
    }
    playSound(-1, 1);
    return true;
  }
  
  private static void drawBall(int idx)
  {
    if (shieldActive) {
      return;
    }
    ballSprites[idx].setPos(ballPosX[idx], ballPosY[idx]);
    ballSprites[idx].update(0, 0, 0, true);
  }
  
  private static void drawBallShape(int idx)
  {
    // Without the magnet the frame is 0 for a normal ball, 5 sticky, 2 large and 6 for the 2561
    // ball. With the magnet it is 3 after a fire press and 1 otherwise.
    if ((Grabber.magnetTimer <= 0) && (!Grabber.magnetOn))
    {
      Grabber.magnetOn = false;
      if ((ballWidth[idx] != 2560) && (ballWidth[idx] != 2561))
      {
        if (ballSticky[idx])
        {
          ballSprites[idx].init(5);
          return;
        }
        ballSprites[idx].init(0);
        return;
      }
      if (ballWidth[idx] == 2560)
      {
        ballSprites[idx].init(2);
        return;
      }
      ballSprites[idx].init(6);
      return;
    }
    if (Grabber.magnetFired)
    {
      ballSprites[idx].init(3);
      return;
    }
    ballSprites[idx].init(1);
  }
  
  private static void moveBall(int idx)
  {
    // A zero component is set to 10 and the move is skipped for this half step.
    if (ballVelY[idx] == 0)
    {
      ballVelY[idx] = 10;
      return;
    }
    if (ballVelX[idx] == 0)
    {
      ballVelX[idx] = 10;
      return;
    }
    // Speed is capped at 6 px per frame and forced to 4 px while the magnet timer runs.
    if (ballSpeed[idx] > 1536) {
      ballSpeed[idx] = 1536;
    }
    if (Grabber.magnetTimer > 0) {
      ballSpeed[idx] = 1024;
    }
    // Called twice per frame, each time adding half the velocity. Positions inside the field are
    // positive, so sign gives 1.
    ballPosX[idx] += sign(ballPosX[idx]) * ballVelX[idx] / 2;
    ballPosY[idx] += sign(ballPosY[idx]) * ballVelY[idx] / 2;
    // Left wall at 9 px, right wall at 119 px, top at about 12 px. Each reflects the ball, adds 12
    // + levelIndex / 2 and renormalises; the bottom stays open.
    if (ballPosX[idx] - ballHalf[idx] <= 2304)
    {
      ballPosX[idx] = (2304 + ballHalf[idx]);
      ballVelX[idx] = (-ballVelX[idx]);
      ballSpeed[idx] += 12 + levelIndex / 2;
      clampBallSpeed(idx);
    }
    if (ballPosX[idx] + ballHalf[idx] >= 30464)
    {
      ballPosX[idx] = (30464 - ballHalf[idx]);
      ballVelX[idx] = (-ballVelX[idx]);
      ballSpeed[idx] += 12 + levelIndex / 2;
      clampBallSpeed(idx);
    }
    if (ballPosY[idx] - ballHalf[idx] <= 3078)
    {
      ballPosY[idx] = (3078 + ballHalf[idx]);
      ballVelY[idx] = (-ballVelY[idx]);
      ballSpeed[idx] += 12 + levelIndex / 2;
      clampBallSpeed(idx);
    }
  }
  
  private static boolean itemOverlaps(int idx, Grabber p)
  {
    // Item box, sized from its sprite, against the paddle treated as 3 px tall; touching edges do
    // not count.
    int ox = Math.max(itemX[idx], p.getLeft());
    int oy = Math.max(itemY[idx], p.y);
    int ox2 = Math.min(itemX[idx] + (itemEffects[idx].width() << 8), p.getRight());
    int oy2 = Math.min(itemY[idx] + (itemEffects[idx].height() << 8), p.y + 768);
    if (ox >= ox2) {
      return false;
    }
    if (oy >= oy2) {
      return false;
    }
    return true;
  }
  
  private static void drawPlayfieldLabel()
  {
    blankScreen();
    textLength = 0;
    appendResource(190);
    wrapWords(textBuffer, 0, textLength, 0, 118);
    drawBlock(textBuffer, 0, textLength, 64, 30, 0, 7, 1);
    // The three worlds are listed from y 70, 12 px apart. Locked ones get a marker at x 10, and
    // the cursor row uses palette 7.
    for (int i = 0; i < 3; i++)
    {
      if ((unlockMask & 1 << i) == 0)
      {
        arrowSprite.drawFlags = 0;
        arrowSprite.draw(graphics, 1, 10, 70 + i * 12, 0, 0, 0);
      }
      drawSprite(0, i == worldCursor ? 7 : 5, 64, 70 + i * 12, 27 + i, 1);
    }
    textLength = 0;
    // The bottom line shows message 194 for a locked world. Otherwise it shows "n / 4": n is 4
    // once the fourth star of the world's stage is set, and the current level otherwise.
    if ((unlockMask & 1 << worldCursor) == 0)
    {
      appendResource(194);
    }
    else
    {
      if (starCollected[(worldProgress[(worldCursor * 2)] * 4 + 4 - 1)]) {
        appendLong(4L);
      } else {
        appendLong(worldProgress[(worldCursor * 2 + 1)]);
      }
      appendChar(' ');
      appendChar('/');
      appendChar(' ');
      appendLong(4L);
    }
    drawSprite(0, 7, 64, 118, -1, 1);
  }
  
  private static void drawSuperBox(int world, int x, int y)
  {
    // Saves and restores the clip and colour. With imageIndex 0, the black fill is clipped to the
    // 40x50 box and placeholder shapes are drawn instead of a picture.
    byte offx = dirOffsets[(world * 2)];
    byte offy = dirOffsets[(world * 2 + 1)];
    int oldClipX = graphics.getClipX();
    int oldClipY = graphics.getClipY();
    int oldClipW = graphics.getClipWidth();
    int oldClipH = graphics.getClipHeight();
    int oldColor = graphics.getColor();
    graphics.setClip(x, y, 40, 50);
    if (pictureImage != null) {
      graphics.drawImage(pictureImage, x + offx, y + offy, 0);
    }
    if (imageIndex == 0)
    {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 128, 128);
      graphics.setColor(16024157);
      graphics.fillRect(x + 3 + 7, y + 5 + 2, 8, 10);
      graphics.fillRect(x + 3 + 14, y + 5 + 2, 13, 7);
      graphics.fillRect(x + 3 + 19, y + 5 + 9, 8, 11);
      graphics.fillRect(x + 3 + 13, y + 5 + 14, 8, 10);
      graphics.fillRect(x + 3 + 13, y + 5 + 25, 8, 7);
    }
    graphics.setColor(oldColor);
    graphics.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
  }
  
  private static void drawScrollCard()
  {
    // The picture slides in from x 119 at 10 px per frame while the text box rises 2 px per frame.
    // It reaches x 78 on the fifth frame (109, 99, 89, 79, then 69 clamped to 78), and only then
    // is the text drawn.
    if (menuX > 78)
    {
      menuX -= 10;
      menuY -= 2;
      if (menuX < 78) {
        menuX = 78;
      }
    }
    drawRoundBoxLight(3, menuY, 118, 10 + 9 * countLines(textLines[dialogIndex], 0, textLineLens[dialogIndex]));
    drawSuperBox(worldIndex, menuX, 22);
    if (imageIndex == 0)
    {
      graphics.setColor(16711680);
      graphics.drawRect(menuX, 22, 40, 50);
    }
    if (menuX <= 78) {
      drawBlock(textLines[dialogIndex], 0, textLineLens[dialogIndex], 10, menuY + 5, 0, 5, 0);
    }
  }
  
  private static void showMenu(int stage)
  {
    // Stage 1 shows the briefing for the game mode (152 + gameMode); with no lives left, the
    // level's own message; otherwise the mode's failure message (156 + gameMode). Mode 3 appends
    // the target amount.
    textLength = 0;
    if (stage == 1) {
      appendResource(152 + gameMode);
    } else if (lives == 0) {
      appendResource(76 + worldIndex * 4 + worldProgress[(worldIndex * 2 + 1)]);
    } else {
      appendResource(156 + gameMode);
    }
    if (3 == gameMode)
    {
      appendLong(GameData.targetScores[(stageIndex * 4 + worldProgress[(worldIndex * 2 + 1)])]);
      appendChar('$');
    }
    // Split at 108 px into two-line pages for state 33.
    splitPages(textBuffer, 0, textLength, 0, 108, 2);
    dialogIndex = 0;
    menuX = 119;
    menuY = 84;
    // The first level of a world frees the picture; other levels load picture 1.
    if (worldProgress[(worldIndex * 2 + 1)] == 0) {
      releaseLevel(0);
    } else {
      releaseLevel(1);
    }
    // State 33 returns to the screen saved here.
    savedScreen = screenState;
    screenState = 33;
  }
  
  private static void drawMapCell()
  {
    int xx = 0 - bgSprite.originX(0, 0);
    int yy = 0 - bgSprite.originY(0, 0);
    int oldAlignment = bgSprite.palette;
    // The gallery (114) draws the picked world, other screens the current one. Frame 1 is used for
    // world 1 and palette 1 for world 2, restored afterwards.
    int theIndex = screenState == 114 ? worldPick : worldIndex;
    bgSprite.palette = (theIndex == 2 ? 1 : 0);
    bgSprite.draw(Sprite.screen, theIndex == 1 ? 1 : 0, xx, yy, 0, 0, 0);
    bgSprite.palette = oldAlignment;
    // With no picture (imageIndex 0), placeholder shapes are drawn.
    if (imageIndex == 0)
    {
      graphics.setColor(16024157);
      graphics.fillRect(41, 4, 18, 24);
      graphics.fillRect(57, 4, 28, 18);
      graphics.fillRect(68, 21, 17, 25);
      graphics.fillRect(52, 33, 18, 23);
      graphics.fillRect(52, 59, 18, 17);
      return;
    }
    if (screenState == 114)
    {
      graphics.drawImage(pictureImage, iconOffsets[(worldPick * 8 + (imageIndex - 1) * 2)], iconOffsets[(worldPick * 8 + (imageIndex - 1) * 2 + 1)], 0);
      return;
    }
    graphics.drawImage(pictureImage, iconOffsets[(worldIndex * 8 + (imageIndex - 1) * 2)], iconOffsets[(worldIndex * 8 + (imageIndex - 1) * 2 + 1)], 0);
  }
  
  private static void showLevelMessage(int kind)
  {
    textLength = 0;
    // 110 is the level intro (46 + world*5 + level). 111 is the after-level text (61 + ...), with
    // picture 3 when the stage is complete or the finished level's picture otherwise. 112 is the
    // world intro, with picture 1 loaded but imageIndex 0, so the placeholder is shown.
    switch (kind)
    {
    case 110: 
      appendResource(46 + worldIndex * 5 + worldProgress[(worldIndex * 2 + 1)]);
      loadLevelImage(0 + worldProgress[(worldIndex * 2 + 1)], true);
      break;
    case 111: 
      appendResource(61 + worldIndex * 5 + worldProgress[(worldIndex * 2 + 1)]);
      loadLevelImage(allCleared ? 3 : 0 + worldProgress[(worldIndex * 2 + 1)] - 1, true);
      break;
    case 112: 
      appendResource(40 + worldIndex);
      loadLevelImage(1, true);
      imageIndex = 0;
      break;
    }
    splitPages(textBuffer, 0, textLength, 0, 108, 2);
    dialogIndex = 0;
    screenState = kind;
  }
  
  private static void blankScreen()
  {
    // Redraws the whole screen from frameBuf, covering everything drawn earlier in this frame.
    Sprite.directGraphics.drawPixels(frameBuf, false, 0, 128, 0, 0, 128, 128, 0, 4444);
  }
  
  private static void drawRoundBox(int x, int y, int w, int h)
  {
    // Four nested rounded rectangles (outer frame, light line, second frame, fill) leave a 2-px
    // border.
    graphics.setColor(16279704);
    graphics.fillRoundRect(x - 2, y - 2, w + 4, h + 4, 3, 3);
    graphics.setColor(16777215);
    graphics.fillRoundRect(x - 1, y - 1, w + 2, h + 2, 3, 3);
    graphics.setColor(16279704);
    graphics.fillRoundRect(x, y, w, h, 3, 3);
    graphics.setColor(36327);
    graphics.fillRoundRect(x + 1, y + 1, w - 2, h - 2, 3, 3);
  }
  
  private static void drawRoundBoxLight(int x, int y, int w, int h)
  {
    graphics.setColor(16279704);
    graphics.fillRoundRect(x - 2, y - 2, w + 4, h + 4, 3, 3);
    graphics.setColor(14738164);
    graphics.fillRoundRect(x - 1, y - 1, w + 2, h + 2, 3, 3);
    graphics.setColor(16777215);
    graphics.fillRoundRect(x, y, w, h, 3, 3);
  }
  
  private static void resetGame()
  {
    cursor = 0;
    screenState = 20;
    scrollOffset = 0;
    if (!gameStarted)
    {
      menuCosts[0] = 1;
      menuCosts[1] = 8;
    }
    else
    {
      menuCosts[0] = 0;
      menuCosts[1] = 1;
    }
    saveRecords();
  }
  
  private static int blockType(int code)
  {
    if ((code != 20) && (code != 21) && (code != 22) && (code != 24))
    {
      if (code == 23) {
        return 2;
      }
      if ((code != 25) && (code != 26) && (code != 27))
      {
        if ((code != 28) && (code != 29)) {
          return code;
        }
        return 9;
      }
      return code - 5;
    }
    return 10;
  }
  
  private static int currentSpeed()
  {
    int base = 896 + 5 * levelIndex;
    if (!hasSpecial)
    {
      int cleared = blocksStanding;
      if (cleared != totalBlocks) {
        cleared = blocksStanding - (totalBlocks - blocksStanding) * 4 / 5;
      }
      int tempSpeed = 1536 - (1536 - base) * cleared / totalBlocks;
      if (tempSpeed > 1536) {
        tempSpeed = 1536;
      }
      if ((tempSpeed - lastSpeed > (1536 - base) / totalBlocks) && (!boostActive))
      {
        tempSpeed = lastSpeed + (1536 - base) / totalBlocks;
        speedCapped = true;
      }
      speedStep = ((tempSpeed - 896 + 5 * levelIndex) / 25);
      if (!boostActive)
      {
        if ((System.currentTimeMillis() - speedTimer <= 500L) && (speedTimer != 0L))
        {
          if (lastSpeed < base) {
            lastSpeed = base;
          }
          return lastSpeed;
        }
        speedTimer = System.currentTimeMillis();
        if (speedBonus != 0)
        {
          tempSpeed += speedBonus * 256;
          if (tempSpeed < base) {
            tempSpeed = base;
          }
          if (tempSpeed > 1536) {
            tempSpeed = 1536;
          }
        }
        lastSpeed = tempSpeed;
        return tempSpeed;
      }
      if (speedTimer == 0L) {
        return base;
      }
      int secs = 1;
      if (speedTimer != 0L) {
        secs = (int)((System.currentTimeMillis() - speedTimer) / 1000L);
      }
      if (secs <= 25)
      {
        cachedSpeed = (speedStep * secs + 896 + 5 * levelIndex);
        lastSpeed = cachedSpeed;
      }
      else
      {
        boostActive = false;
        speedTimer = System.currentTimeMillis();
      }
      return cachedSpeed;
    }
    int tempSpeed = 1536;
    if (speedBonus != 0)
    {
      tempSpeed = 1536 + speedBonus * 256;
      if (tempSpeed < base) {
        tempSpeed = base;
      }
      if (tempSpeed > 1536) {
        tempSpeed = 1536;
      }
    }
    return tempSpeed;
  }
  
  private static void drawTitleAndPrompt()
  {
    if ((pictureImage == null) || (bgSprite == null))
    {
      pictureImage = null;
      bgSprite = null;
      System.gc();
      bgSprite = new Sprite(true);
      loadResources("/d");
      bgSprite.load(getResource(1), 0);
      byte[] data = getResource(0);
      pictureImage = Image.createImage(data, 0, data.length);
      releaseResources();
    }
    bgSprite.draw(Sprite.screen, 0, 0 - bgSprite.originX(0, 0), 0 - bgSprite.originY(0, 0), 0, 0, 0);
    graphics.drawImage(pictureImage, 30, 0, 0);
    graphics.setColor(16777215);
    graphics.fillRect(0, 82, 128, 128);
    graphics.setColor(176);
    graphics.fillRect(0, 79, 128, 12);
    textLength = 0;
    appendResource(200);
    drawSprite(0, 7, 64, 82, -1, 1);
    drawPacked(95 + cursor, 9, 95, 0, 5, 0);
  }
  
  private static int sign(int value)
  {
    if (value >= 0) {
      return 1;
    }
    return -1;
  }
  
  private static int readShort(byte[] buf)
  {
    return buf[0] & 0xFF | (buf[1] & 0xFF) << 8;
  }
  
  private static int readInt(byte[] buf)
  {
    return buf[0] & 0xFF | (buf[1] & 0xFF) << 8 | (buf[2] & 0xFF) << 16 | (buf[3] & 0xFF) << 24;
  }
  
  private static int readOffset(int idx)
  {
    return 404 + (dataBuf[idx] & 0xFF) + ((dataBuf[(idx + 1)] & 0xFF) << 8);
  }
  
  private static byte charToCode(char ch)
  {
    if (ch == '\n') {
      return 84;
    }
    for (byte c = 0; c < alphabet.length; c++) {
      if (ch == alphabet[c]) {
        return c;
      }
    }
    return 0;
  }
  
  private static boolean loadResources(String name)
  {
    releaseResources();
    try
    {
      System.gc();
      DataInputStream in = new DataInputStream("".getClass().getResourceAsStream(name));
      System.gc();
      resourceCount = (in.read() & 0xFF);
      resourceCount += ((in.read() & 0xFF) << 8);
      resourceOffs = new int[resourceCount];
      for (int i = 0; i < resourceCount; i++)
      {
        resourceOffs[i] = (in.read() & 0xFF);
        resourceOffs[i] += ((in.read() & 0xFF) << 8);
        resourceOffs[i] += ((in.read() & 0xFF) << 16);
        resourceOffs[i] += ((in.read() & 0xFF) << 24);
      }
      resourceData = new byte[resourceCount][];
      for (int i = 0; i < resourceCount - 1; i++)
      {
        int size = resourceOffs[(i + 1)] - resourceOffs[i];
        if (size > 0)
        {
          resourceData[i] = new byte[size];
          in.readFully(resourceData[i]);
        }
      }
      in.close();
      return true;
    }
    catch (Exception ex)
    {
      return false;
    }
  }
  
  private static void releaseResources()
  {
    resourceOffs = null;
    resourceData = null;
    resourceCount = 0;
    System.gc();
  }
  
  private static byte[] getResource(int index)
  {
    if ((index < 0) || (index >= resourceCount - 1)) {
      return null;
    }
    int size = resourceOffs[(index + 1)] - resourceOffs[index];
    if (size == 0) {
      return null;
    }
    return resourceData[index];
  }
  
  private static void stopSound(int idx)
  {
    sounds[idx].stop();
    soundIndex = -2;
  }
  
  private static void stopAllSounds()
  {
    for (int i = 0; i < 7; i++) {
      stopSound(i);
    }
  }
  
  public static void playSound(int idx, int loops)
  {
    if (!soundOn) {
      return;
    }
    if ((idx < 0) || (idx >= 7)) {
      return;
    }
    if ((soundIndex >= 0) && (soundIndex <= 5) && (idx > 5) && (sounds[soundIndex].getState() == 0)) {
      return;
    }
    stopAllSounds();
    sounds[idx].play(loops);
    soundIndex = idx;
    soundPending = true;
  }
  
  private static void renderState(Graphics g)
  {
    frameSeq = frameSeq + 1 & 0xFF;
    DeviceControl.setLights(0, 100);
    graphics = g;
    switch (screenState)
    {
    case 5: 
      if (fastMode) {
        frameCounter += 1;
      }
      if (++tickCounter > 128)
      {
        for (int i = 0; i < 6; i++) {
          if ((paddle != null) && (ballActive[i]) && (i != paddle.grabbedIndex)) {
            ballVelX[i] += 64;
          }
        }
        tickCounter = 0;
      }
      if (phase == 2) {
        dirtyFlag = true;
      } else if (phase == 0) {
        fastMode = false;
      }
      if ((prevBlocksStanding != blocksStanding) || (boostActive) || (speedCapped))
      {
        prevBlocksStanding = blocksStanding;
        if (blocksStanding > totalBlocks) {
          totalBlocks = blocksStanding;
        }
        for (int i = 0; i < 6; i++) {
          if ((ballActive[i]) && (i != paddle.grabbedIndex) && (!ballFrozen[i])) {
            ballSpeed[i] = currentSpeed();
          }
        }
      }
      Sprite.screen = g;
      Sprite.directGraphics = DirectUtils.getDirectGraphics(g);
      scoreChanged = timeChanged();
      updateTiles((phase == 0) || (scoreChanged) || (dirtyFlag));
      if ((hasSpecial) && (frameCounter % spawnPeriod == 0) && (fastMode)) {
        placeRandomTile(17);
      }
      if ((popupIndex != -1) && (popupTimer != 0))
      {
        dirtyFlag = true;
        popupTimer -= 1;
      }
      if (phase == 0)
      {
        drawRoundBox(2, 30, 124, 75);
        drawSprite(1, 3, 64, 40, 27 + worldIndex, 1);
        textLength = 0;
        appendResource(30);
        appendLong(worldProgress[(worldIndex * 2 + 1)] + 1);
        drawSprite(0, 5, 64, 61, -1, 1);
        textLength = 0;
        appendResource(94);
        appendLong(score);
        appendChar('$');
        drawSprite(0, 5, 64, 76, -1, 1);
        softKeyRight = 2;
        drawSoftKeys();
        if ((pressedKeys & 0x80800) != 0)
        {
          if (levelIndex != 11)
          {
            bonusRound = true;
            gameMode = GameData.modes[(stageIndex * 4 + worldProgress[(worldIndex * 2 + 1)])];
            if (gameMode == 1) {
              timeLeftMillis = 120000L;
            }
          }
          else
          {
            phase += 1;
          }
          phase += 1;
        }
        return;
      }
      if (phase == 1)
      {
        showMenu(phase);
        return;
      }
      if (phase == 2)
      {
        dirtyFlag = true;
        textLength = 0;
        appendResource(31);
        wrapWords(textBuffer, 0, textLength, 0, 70);
        drawBlock(textBuffer, 0, textLength, 64, 93, 0, 4, 1);
        if ((pressedKeys & 0x810) != 0)
        {
          fastMode = true;
          phase += 1;
        }
      }
      if (fastMode) {
        timeFrozen = true;
      }
      if ((scoreChanged) || (dirtyFlag)) {
        drawHud(false);
      }
      if (queueHead != queueTail)
      {
        processQueue();
        playSound(-1, 1);
      }
      if ((paddle.flags & 0x200) == 0)
      {
        if ((heldKeys & 0x404) != 0) {
          paddle.move(false);
        } else if ((heldKeys & 0x1008) != 0) {
          paddle.move(true);
        }
        if ((pressedKeys & 0x800) != 0)
        {
          if (speedTimer == 0L) {
            speedTimer = System.currentTimeMillis();
          }
          paddle.fireLaser();
          if (Grabber.magnetOn) {
            Grabber.magnetFired = true;
          }
          if (paddle.grabbedIndex >= 0)
          {
            paddle.release();
            paddle.grabbedIndex = -1;
            turnFlag = true;
          }
        }
      }
      else
      {
        for (int i = 0; i < 6; i++)
        {
          ballActive[i] = false;
          ballSprites[i] = null;
        }
        launchBall(ballsInPlay, 16384, 28160, currentSpeed() / 3, currentSpeed(), 0);
        paddle.grabbedIndex = (ballsInPlay++);
        paddle.flags = 1;
        paddle.frame = 2;
        paddle.level = 2;
        paddle.x = 16384;
      }
      cursor = paddle.velocity;
      paddle.update();
      updateItems();
      updateDrop();
      updateBlast();
      paddle.render(g, false);
      for (int i = 0; i < 6; i++) {
        if (ballActive[i]) {
          if ((i != paddle.grabbedIndex) && (!ballFrozen[i]))
          {
            drawBallShape(i);
            moveBall(i);
            updateBall(i);
            moveBall(i);
            updateBall(i);
            ballBelowPaddle[i] |= ballPosY[i] + ballHalf[i] > paddle.y;
            if (ballHitsPaddle(i, paddle))
            {
              sideFlip = (!sideFlip);
              pauseDelay = bounceDelay[difficultyIndex];
              if (ballPosY[i] - ballWidth[i] > paddle.y)
              {
                if ((!ballBelowPaddle[i]) && (ballVelY[i] > 0))
                {
                  ballBelowPaddle[i] = true;
                  ballVelX[i] = (-ballVelX[i]);
                }
              }
              else if (((paddle.flags & 0x2) != 0) && (paddle.grabbedIndex < 0) && ((prevKeys & 0x800) == 0))
              {
                paddle.grabbedIndex = i;
                ballVelX[i] = (ballPosX[i] - paddle.x);
                ballVelY[i] = 0;
              }
              else
              {
                ballBelowPaddle[i] = false;
                if (reflectBall(i, (ballPosX[i] - paddle.x) * 2 * ballSpeed[i] / paddle.w, true))
                {
                  paddle.recoilStarted = true;
                  if (i == 0) {
                    turnFlag = true;
                  }
                  paddle.recoilOffset = -3;
                  paddle.recoilStep = 1;
                }
              }
            }
            if (ballSprites[i] != null) {
              drawBall(i);
            }
            if ((boostFlag) && (ballPosY[i] + ballHalf[i] > 32512) && (ballVelY[i] > 0))
            {
              boostFlag = false;
              ballVelY[i] = (-ballVelY[i]);
              ballPosY[i] = (32512 + ballHalf[i]);
            }
            if (ballPosY[i] - ballHalf[i] > 32768) {
              if ((endlessMode) && (i == 0))
              {
                for (int k = 0; k < 6; k++)
                {
                  ballActive[k] = false;
                  ballSprites[k] = null;
                }
                ballsInPlay = 0;
                loseCount += 1;
              }
              else
              {
                if (--ballsInPlay <= 0)
                {
                  ballActive[0] = false;
                  ballSprites[0] = null;
                  if (blocksLeft > 0) {
                    score -= 1000L;
                  }
                  if (score < scoreFloor) {
                    score = scoreFloor;
                  }
                  break;
                }
                ballActive[i] = false;
                ballSprites[i] = null;
                i--;
              }
            }
          }
          else if (ballFrozen[i])
          {
            drawBall(i);
          }
          else
          {
            int left = paddle.x - (paddleWidths[paddle.level] / 2 << 8);
            int right = paddle.x + (paddleWidths[paddle.level] / 2 << 8);
            if (left > ballPosX[i]) {
              ballPosX[i] = left;
            }
            if (right < ballPosX[i]) {
              ballPosX[i] = right;
            }
            drawBall(i);
          }
        }
      }
      if (endlessMode)
      {
        if (winCount > loseCount)
        {
          difficultyIndex = 2;
          if ((winCount > 0) && (winCount < 3)) {
            difficultyIndex = 3;
          }
          if (winCount > 2) {
            difficultyIndex = 4;
          }
          if (difficultyIndex > 4) {
            difficultyIndex = 4;
          }
        }
        if (phase == 1) {
          difficultyIndex = 3;
        }
        if (paddle2 != null)
        {
          if ((paddle2.flags & 0x200) != 0)
          {
            for (int i = 0; i < 6; i++)
            {
              ballActive[i] = false;
              ballSprites[i] = null;
            }
            launchBall(0, 16384, 28160, currentSpeed() / 3, currentSpeed(), 0);
            paddle.grabbedIndex = (ballsInPlay++);
            paddle2.flags = 1;
            paddle2.frame = 2;
            paddle2.level = 2;
            paddle2.x = 16384;
          }
          paddle2.update();
          if (pauseDelay <= 0)
          {
            if (paddle2.flags != 512)
            {
              // The computer paddle aims off-centre to send the ball sideways.
              int target = sideFlip ? paddle2.x - paddleRange[difficultyIndex] : paddle2.x + paddleRange[difficultyIndex];
              if (target - ballPosX[0] > 512)
              {
                paddle2.x += -paddleStep[difficultyIndex];
                paddle2.velocity = -1;
              }
              else if (target - ballPosX[0] < -512)
              {
                paddle2.x += paddleStep[difficultyIndex];
                paddle2.velocity = 1;
              }
              if (paddle2.x - (paddle2.w >> 1) < 2304) {
                paddle2.x = (2304 + (paddle2.w >> 1));
              } else if (paddle2.x + (paddle2.w >> 1) > 30464) {
                paddle2.x = (30464 - (paddle2.w >> 1));
              }
            }
          }
          else
          {
            pauseDelay -= 1;
          }
          paddle2.render(g, true);
          if (shieldActive)
          {
            Effect debris = new Effect(debrisSprites[0]);
            debris.setPos(paddle2.x - 512 + random.nextInt() % 1280, paddle2.y + random.nextInt() % 512);
            addDebris(debris);
          }
          if ((ballsInPlay > 0) && (ballVelY[0] < 0) && (ballHitsPaddle(0, paddle2)) && (reflectBall(0, (ballPosX[0] - paddle2.x) * 2 * ballSpeed[0] / paddle2.w, false)))
          {
            turnFlag = false;
            paddle2.recoilStarted = true;
            paddle2.recoilOffset = 3;
            paddle2.recoilStep = -1;
          }
        }
        if ((ballsInPlay > 0) && (ballPosY[0] - ballHalf[0] < 3584))
        {
          for (int i = 0; i < 6; i++)
          {
            ballActive[i] = false;
            ballSprites[i] = null;
          }
          ballsInPlay = 0;
          winCount += 1;
          paddle2.setFlags(512);
          if (winCount >= 5)
          {
            spawnItem(29, paddle2.x, paddle2.y);
            shieldActive = true;
            pauseDelay = 100;
          }
          return;
        }
        if (ballsInPlay == 0)
        {
          playSound(6, 1);
          if (paddle2.flags == 512) {
            paddle.x = 16384;
          } else {
            paddle.setFlags(512);
          }
        }
        if ((winCount >= 5) && (!shieldActive))
        {
          playSound(2, 1);
          cursor = 0;
          frameStartMillis = 0L;
          subState = 1;
          screenState = 53;
          if (dropY != -1) {
            levelDone[(worldIndex * 4 + worldProgress[(worldIndex * 2 + 1)])] = true;
          }
        }
        if (loseCount >= 5)
        {
          playSound(3, 1);
          cursor = 0;
          screenState = 29;
        }
      }
      updateDebris();
      Sprite.screen = g;
      Sprite.directGraphics = DirectUtils.getDirectGraphics(g);
      if (boostFlag)
      {
        g.setColor(-251);
        g.drawLine(9, 127, 118, 127);
        g.drawLine(9, 126, 118, 126);
      }
      if (bonusRound)
      {
        switch (gameMode)
        {
        case 0: 
          if (bonusActive) {
            gameOverFlag = true;
          }
          break;
        case 1: 
          int secs = (int)timeLeftMillis / 1000;
          if (secs < 1) {
            gameOverFlag = true;
          }
          break;
        }
        if (gameOverFlag)
        {
          playSound(3, 1);
          showMenu(phase);
          return;
        }
      }
      if ((blocksLeft == 0) && (!endlessMode) && (blastKind < 0))
      {
        if ((bonusRound) && (gameMode == 3) && (score - scoreFloor < GameData.targetScores[(stageIndex * 4 + worldProgress[(worldIndex * 2 + 1)])]))
        {
          showMenu(phase);
          return;
        }
        playSound(2, 1);
        if (!bonusActive) {
          score += 1000L;
        }
        score += timeLeftMillis / 100L;
        subState = 0;
        screenState = 53;
        if (dropY != -1) {
          levelDone[(worldIndex * 4 + worldProgress[(worldIndex * 2 + 1)])] = true;
        }
        saveRecords();
        frameStartMillis = 0L;
      }
      if ((ballsInPlay == 0) && (blocksLeft > 0) && ((paddle.flags & 0x200) == 0))
      {
        playSound(6, 1);
        itemCount = 0;
        dropY = -1;
        if (!endlessMode)
        {
          lives -= lifeCost;
          if (lives <= 0)
          {
            nextState = 8;
            screenState = 8;
            return;
          }
          speedBonus = 0;
          lastSpeed = currentSpeed();
          boostActive = true;
          cachedSpeed = 896;
          speedTimer = 0L;
          popupIndex = -1;
          Grabber.magnetOn = false;
          paddle.level = 2;
          bonusActive = true;
          paddle.setFlags(512);
          nextState = 5;
          screenState = 52;
        }
        fastMode = false;
        phase = 2;
      }
      if (cheatOn) {
        if (!endlessMode)
        {
          if ((pressedKeys & 0x10000) != 0)
          {
            playSound(2, 1);
            levelDone[(worldIndex * 4 + worldProgress[(worldIndex * 2 + 1)])] = true;
            starCollected[levelIndex] = true;
            blocksLeft = 0;
            itemCount = 0;
            dropY = -1;
            blastKind = -1;
            score += GameData.targetScores[(stageIndex * 4 + worldProgress[(worldIndex * 2 + 1)])];
          }
        }
        else if ((pressedKeys & 0x10000) != 0)
        {
          winCount = 5;
          ballsInPlay = 1;
          ballPosY[0] = (3584 + ballHalf[0] - 1);
        }
      }
      if ((pressedKeys & 0x80000) != 0)
      {
        setPaused(true);
        return;
      }
      break;
    case 7: 
    {
      if (frameCounter % 10 == 0) {
        System.gc();
      }
      softKeyLeft = 115;
      softKeyRight = 117;
      menuChoice = -1;
      updateTiles(true);
      paddle.render(g, false);
      if (fastMode) {
        for (int i = 0; i < 6; i++) {
          if (ballActive[i]) {
            drawBall(i);
          }
        }
      }
      if (endlessMode) {
        paddle2.render(graphics, true);
      }
      frameCounter += 1;
      textLength = 0;
      appendResource(menuLabels[cursor]);
      if (cursor == 2)
      {
        appendChar(' ');
        appendResource(soundOn ? 5 : 6);
      }
      drawBlock(textBuffer, 0, textLength, 64, 98, 1, 5, 1);
      if (1 == cursor)
      {
        softKeyRight = -1;
        graphics.drawImage(popupImage, 0, 122, 0);
        textLength = 0;
        appendResource(152 + gameMode);
        if (gameMode == 3)
        {
          appendLong(GameData.targetScores[(stageIndex * 4 + worldProgress[(worldIndex * 2 + 1)])]);
          appendChar('$');
        }
        wrapWords(textBuffer, 0, textLength, 0, 118);
        drawRoundBoxLight(5, 5, 118, 10 + 9 * countLines(textBuffer, 0, textLength));
        drawBlock(textBuffer, 0, textLength, 9, 10, 0, 5, 0);
      }
      int blink;
      if (frameCounter % 8 < 4) {
        blink = 1;
      } else {
        blink = 0;
      }
      arrowSprite.drawFlags = 8192;
      arrowSprite.draw(0, 11 + blink, 98, 0);
      arrowSprite.drawFlags = 0;
      arrowSprite.draw(0, 111 - blink, 98, 0);
      if (updateMenu(5))
      {
        if ((pressedKeys & 0x100000) != 0) {
          cursor = 0;
        }
        switch (cursor)
        {
        case 0: 
          dirtyFlag = true;
          screenState = 5;
          break;
        case 2: 
          soundOn = (!soundOn);
          if (!soundOn)
          {
            stopAllSounds();
            break;
          }
          playSound(-1, 1);
          break;
        case 3: 
          startDialog(38, 3, false);
          break;
        case 4: 
          if (menuChoice == -1) {
            startDialog(166, 7, false);
          }
          break;
        }
        return;
      }
      break;
    }
    case 8: 
      playSound(3, 1);
      lives = 5;
      worldProgress[(worldIndex * 2 + 1)] = 0;
      levelIndex = (worldProgress[(worldIndex * 2)] * 4 + worldProgress[(worldIndex * 2 + 1)]);
      saveRecords();
      if (!endlessMode)
      {
        scoreResetFlag = 0L;
        menuChoice = -1;
        startDialog(32, 8, true);
        confirmChoice = true;
      }
      else
      {
        startDialog(33, 42, false);
        confirmChoice = true;
        gameOverFlag = false;
      }
      score = scoreFloor;
      return;
    case 10: 
      Sprite.screen = g;
      Sprite.directGraphics = DirectUtils.getDirectGraphics(g);
      g.setClip(0, 0, 128, 128);
      g.setColor(0);
      g.fillRect(0, 0, 128, 128);
      readLevelTable();
      loadResources("/d");
      debrisSprites = new Sprite[1];
      debrisSprites[0] = new Sprite(true);
      debrisSprites[0].load(getResource(0), 0);
      debrisSprites[0].draw(0, (128 - debrisSprites[0].width()) / 2, (128 - debrisSprites[0].height()) / 2, 0);
      screenState = 11;
      return;
    case 11: 
    {
      frameStartMillis = System.currentTimeMillis();
      System.gc();
      fonts = new Sprite[2];
      fonts[0] = new Sprite(false);
      fonts[0].load(getResource(2), 0);
      fonts[1] = new Sprite(false);
      fonts[1].load(getResource(3), 0);
      arrowSprite = new Sprite(true);
      arrowSprite.load(getResource(4), 0);
      levelDone = new boolean[12];
      levelUnlocked = new boolean[12];
      starCollected = new boolean[12];
      worldProgress = new byte[6];
      unlockedPlus = new boolean[5];
      rewardedFlags = new boolean[5];
      for (int i = 0; i < 12; i++) {
        levelDone[i] = false;
      }
      for (int i = 0; i < 12; i++) {
        starCollected[i] = false;
      }
      for (int i = 0; i < 12; i++) {
        levelUnlocked[i] = false;
      }
      sounds = new Sound[7];
      try
      {
        byte[] data = getResource(5);
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        int count = (stream.read() & 0xFF) + ((stream.read() & 0xFF) << 8);
        int[] offsets = new int[count];
        for (int i = 0; i < count; i++)
        {
          offsets[i] = (stream.read() & 0xFF);
          offsets[i] += ((stream.read() & 0xFF) << 8);
          offsets[i] += ((stream.read() & 0xFF) << 16);
          offsets[i] += ((stream.read() & 0xFF) << 24);
        }
        for (int i = 0; i < count - 1; i++)
        {
          int size = offsets[(i + 1)] - offsets[i];
          if (size > 0)
          {
            byte[] soundData = new byte[size];
            stream.read(soundData);
            sounds[i] = new Sound(soundData, 1);
          }
        }
        sounds[0].setGain(255);
        stream.close();
        byte[] table = getResource(6);
        int pos = 0;
        for (int i = 0; i < 256; i++) {
          sqrtTable[i] = ((short)((table[(pos++)] & 0xFF) + ((table[(pos++)] & 0xFF) << 8)));
        }
        pos += 16;
        System.arraycopy(table, pos, paddleWidths, 0, paddleWidths.length);
        pos += paddleWidths.length;
        System.arraycopy(table, pos, tableA, 0, tableA.length);
        pos += tableA.length;
        System.arraycopy(table, pos, tableB, 0, tableB.length);
        pos += tableB.length;
        System.arraycopy(table, pos, keyMap, 0, keyMap.length);
        System.arraycopy(table, pos + keyMap.length, tableC, 0, tableC.length);
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
      releaseResources();
      loadResources("/d");
      titleSprite = new Sprite(true);
      titleSprite.load(getResource(1), 0);
      releaseResources();
      DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/t"));
      try
      {
        dataBuf = new byte[6242];
        in.readFully(dataBuf);
        alphabet = new byte[84];
        in.readFully(alphabet);
        in.close();
      }
      catch (Exception localException) {}
      achievements = new boolean[23];
      loadRecords();
      menuX = 99;
      screenState = 36;
      return;
    }
    case 12: 
      stopAllSounds();
      cursor += 20;
      drawProgress(cursor);
      switch (cursor)
      {
      case 0: 
        releaseLevelData();
        if (!gameStarted)
        {
          menuItems[0] = 1;
          menuCosts[0] = 1;
          menuItems[1] = 2;
          menuCosts[1] = 8;
          menuItems[2] = 3;
          menuCosts[2] = 105;
          menuItems[3] = 4;
          menuCosts[3] = 3;
          menuItems[4] = 5;
          menuCosts[4] = 10;
          menuItems[5] = 6;
          menuCosts[5] = 11;
        }
        else
        {
          menuItems[0] = 0;
          menuCosts[0] = 0;
          menuItems[1] = 1;
          menuCosts[1] = 1;
          menuItems[2] = 2;
          menuCosts[2] = 8;
          menuItems[3] = 3;
          menuCosts[3] = 105;
          menuItems[4] = 4;
          menuCosts[4] = 3;
          menuItems[5] = 5;
          menuCosts[5] = 10;
          menuItems[6] = 6;
          menuCosts[6] = 11;
        }
        menuLabels[0] = 36;
        menuLabels[1] = 39;
        menuLabels[2] = 106;
        menuLabels[3] = 108;
        menuLabels[4] = 11;
        break;
      case 20: 
        loadResources("/gm");
        byte[] logoData = getResource(7);
        logoImage = Image.createImage(logoData, 0, logoData.length);
        releaseResources();
        break;
      case 40: 
        buildBackdrop(0, false);
        break;
      case 100: 
        System.gc();
        cursor = 0;
        screenState = menuNext;
        if ((20 != screenState) && (120 != screenState))
        {
          if (21 == screenState) {
            playSound(4, 150);
          }
          break;
        }
        playSound(0, 1);
        break;
      }
      return;
    case 13: 
      stopAllSounds();
      cursor += 20;
      drawProgress(cursor);
      switch (cursor)
      {
      case 0: 
        releaseLevelData();
        boostActive = false;
        speedBonus = 0;
        initBallArrays();
        if (selectedLevel == 11) {
          endlessMode = true;
        } else {
          endlessMode = false;
        }
        if ((selectedLevel > bestLevel) && (selectedLevel < 12))
        {
          bestLevel = selectedLevel;
          saveRecords();
        }
        Grabber.magnetOn = false;
        popupIndex = -1;
        itemCount = 0;
        ballsInPlay = 0;
        boostFlag = false;
        timeLeftMillis = 180000L;
        bonusActive = false;
        gameOverFlag = false;
        bonusRound = false;
        scoreFloor = score;
        if (selectedLevel < 12) {
          levelIndex = selectedLevel;
        }
        break;
      case 20: 
        loadLevel(selectedLevel);
        if (endlessMode)
        {
          loseCount = 0;
          winCount = 0;
        }
        buildBackdrop(selectedLevel / 4, true);
        break;
      case 40: 
        releaseLevel(worldProgress[(worldPick * 2 + 1)]);
        break;
      case 60: 
        loadResources("/gm");
        brickSprite = new Sprite(false);
        brickSprite.load(getResource(0), 0);
        debrisSprites = new Sprite[2];
        for (int i = 0; i < 2; i++) {
          debrisSprites[i] = new Sprite(false);
        }
        debrisSprites[0].load(getResource(1), 0);
        debrisSprites[1].load(getResource(2), 0);
        itemSprite = new Sprite(false);
        itemSprite.load(getResource(3), 0);
        break;
      case 80: 
        ballSprite = new Sprite(false);
        ballSprite.load(getResource(4), 0);
        paddle = new Grabber();
        Grabber.sprite = new Sprite(false);
        Grabber.sprite.load(getResource(5), 0);
        bonusSprite = new Sprite(false);
        bonusSprite.load(getResource(6), 0);
        releaseResources();
        break;
      case 100: 
        brickEffect = new Effect(brickSprite);
        queue = new byte[259];
        debrisItems = new Effect[30];
        itemKinds = new int[20];
        itemX = new int[20];
        itemY = new int[20];
        itemEffects = new Effect[20];
        phase = 0;
        frameCounter = 0;
        if (endlessMode)
        {
          paddle2 = new Grabber();
          paddle2.y = 3584;
          paddle2.setFlags(1);
        }
        dropY = -1;
        shieldActive = false;
        lastScore = -1L;
        for (int i = 0; i < 6; i++)
        {
          ballActive[i] = false;
          ballSprites[i] = null;
        }
        int startSpeed = currentSpeed();
        launchBall(0, paddle.x, 28160, startSpeed / 3, startSpeed, 0);
        paddle.grabbedIndex = (ballsInPlay++);
        releasedKeys = 0;
        heldKeys = 0;
        pressedKeys = 0;
        prevKeys = 0;
        if (worldProgress[(worldIndex * 2 + 1)] == 0) {
          showLevelMessage(112);
        } else {
          showLevelMessage(110);
        }
        cursor = 0;
        break;
      }
      return;
    case 14: 
      softKeyRight = 2;
      drawRoundBox(2, 2, 124, 124);
      drawSprite(1, 3, 64, 8, 112, 1);
      if (!bonusActive) {
        drawSprite(0, 7, 64, 30, 114, 1);
      }
      if (levelIndex <= 12) {
        if (levelDone[(worldIndex * 4 + worldProgress[(worldIndex * 2 + 1)])])
        {
          drawSprite(0, 7, 64, 84, 122 + (worldProgress[(worldIndex * 2 + 1)] == 0 ? 2 : 0), 1);
          Sprite.screen = g;
          bonusSprite.draw(worldIndex * 4 + worldProgress[(worldIndex * 2 + 1)], 59, 99, 0);
        }
        else
        {
          drawSprite(0, 7, 64, 100, 123 + (worldProgress[(worldIndex * 2 + 1)] == 0 ? 1 : 0), 1);
        }
      }
      drawHud(true);
      if ((pressedKeys & 0x80810) != 0)
      {
        starCollected[levelIndex] = true;
        levelIndex += 1;
        worldProgress[(worldIndex * 2 + 1)]++;
        if (levelIndex % 4 == 0)
        {
          levelIndex = -1;
          worldProgress[(worldIndex * 2 + 1)] = 0;
          allCleared = true;
        }
        saveRecords();
        releaseLevelData();
        showLevelMessage(111);
        return;
      }
      break;
    case 20: 
      menuChoice = -1;
      menuChoice = -1;
      if (pressedKeys != 0)
      {
        // Cheat code: keys 1, 9, 7, 3 in order.
        if (((pressedKeys & 0x80) != 0) && (cheatStep == 0)) {
          cheatStep += 1;
        } else if (((pressedKeys & 0x8000) != 0) && (cheatStep == 1)) {
          cheatStep += 1;
        } else if (((pressedKeys & 0x2000) != 0) && (cheatStep == 2)) {
          cheatStep += 1;
        } else if (((pressedKeys & 0x200) != 0) && (cheatStep == 3)) {
          cheatStep += 1;
        } else {
          cheatStep = 0;
        }
        if (cheatStep >= 4) {
          cheatOn = true;
        }
      }
      if ((cheatOn) && ((pressedKeys & 0x40000) != 0))
      {
        score += 100000L;
        saveRecords();
      }
      if (!gameStarted) {
        drawMenuList(6);
      } else {
        drawMenuList(7);
      }
      softKeyRight = 117;
      return;
    case 21: 
      if ((unlockMask & 1 << worldCursor) != 0) {
        softKeyRight = 117;
      } else {
        softKeyRight = 119;
      }
      softKeyLeft = 115;
      animFrame += 1;
      drawPlayfieldLabel();
      savedWorld = worldIndex;
      if ((pressedKeys & 0x80810) != 0)
      {
        worldIndex = worldCursor;
        if ((unlockMask & 1 << worldIndex) != 0)
        {
          playSound(-1, 1);
          cursor = 0;
          stageIndex = worldProgress[(worldIndex * 2)];
          levelIndex = (stageIndex * 4 + worldProgress[(worldIndex * 2 + 1)]);
          loadLevelScreen(levelIndex);
          return;
        }
        if (score >= GameData.unlockCosts[worldIndex])
        {
          softKeyRight = -1;
          startDialog(197, 21, false);
          softKeyLeft = -1;
          return;
        }
        screenState = 116;
        return;
      }
      if ((pressedKeys & 0x505) != 0)
      {
        playSound(-1, 1);
        worldCursor -= 1;
        if (worldCursor < 0) {
          worldCursor = 2;
        }
      }
      if ((pressedKeys & 0x500A) != 0)
      {
        playSound(-1, 1);
        worldCursor += 1;
        if (worldCursor > 2) {
          worldCursor = 0;
        }
      }
      if ((pressedKeys & 0x100000) != 0)
      {
        playSound(0, 1);
        cursor = 0;
        screenState = 20;
        return;
      }
      break;
    case 23: 
      showInfoPages(140, 7);
      return;
    case 24: 
      showInfoPages(139, 1);
      return;
    case 27: 
      return;
    case 28: 
      softKeyRight = 2;
      drawRoundBox(2, 35, 124, 50);
      drawSprite(1, 5, 64, 47, 27 + worldIndex, 1);
      drawSprite(1, 5, 64, 61, 195, 1);
      if ((pressedKeys & 0x80810) != 0)
      {
        playSound(-1, 1);
        unlockMask |= 1 << worldIndex;
        score -= GameData.unlockCosts[worldIndex];
        worldProgress[(worldIndex * 2)] = ((byte)tierIndex);
        tierIndex += (tierIndex >= 2 ? 0 : 1);
        saveRecords();
        screenState = 21;
        return;
      }
      break;
    case 29: 
      startDialog(33, 42, false);
      confirmChoice = true;
      gameOverFlag = false;
      return;
    case 33: 
      softKeyRight = 169;
      updateTiles(true);
      drawScrollCard();
      if (((pressedKeys & 0x80000) != 0) || ((pressedKeys & 0x800) != 0)) {
        dialogIndex += 1;
      }
      if (dialogIndex >= lineCount)
      {
        screenState = savedScreen;
        if (savedScreen == 5)
        {
          if (phase == 1)
          {
            phase = 2;
            return;
          }
          if (lives == 0)
          {
            nextState = 8;
            screenState = 8;
            return;
          }
          startDialog(33, 42, false);
          confirmChoice = true;
          gameOverFlag = false;
          return;
        }
      }
      break;
    case 34: 
      softKeyRight = 2;
      drawTitleAndPrompt();
      if ((pressedKeys & 0x80810) != 0)
      {
        if (cursor < 3)
        {
          cursor += 1;
          return;
        }
        cursor = 0;
        pictureImage = null;
        bgSprite = null;
        loadThen(21);
        playSound(4, 150);
        return;
      }
      break;
    case 36: 
      if (System.currentTimeMillis() - frameStartMillis > 3000L)
      {
        confirmChoice = false;
        graphics.setColor(27567);
        graphics.fillRect(0, 0, 128, 128);
        screenState = 121;
        return;
      }
      break;
    case 38: 
    {
      softKeyRight = 2;
      int size = textLength;
      if (messageIndex != -1)
      {
        int off = messageIndex << 1;
        size = readOffset(off + 2) - readOffset(off);
      }
      int boxWidth = size * 5;
      drawRoundBox(64 - boxWidth / 2, 50, boxWidth + 2, 15);
      dialogTicks += 1;
      drawSprite(0, 5, 64, 55, messageIndex, 1);
      if ((pressedKeys & 0x180810) != 0)
      {
        screenState = dialogReturn;
        return;
      }
      break;
    }
    case 40: 
    {
      softKeyRight = 117;
      if (dialogCancelable)
      {
        updateTiles(true);
        drawHud(false);
      }
      int boxY = 64 - (dialogHeight >> 1);
      drawRoundBox(11, boxY, 106, dialogHeight);
      if (returnScreen == 21)
      {
        drawSprite(1, 3, 64, boxY + 4, 119, 1);
        drawSprite(1, 3, 64, boxY + 14, 27 + worldIndex, 1);
        textLength = 0;
        appendResource(188);
        appendLong(GameData.unlockCosts[worldIndex]);
        appendChar('$');
        drawSprite(0, 5, 64, boxY + 26, -1, 1);
        textLength = 0;
        appendResource(189);
        appendLong(score);
        appendChar('$');
        drawSprite(0, 5, 64, boxY + 36, -1, 1);
      }
      else
      {
        drawPacked(dialogMessage, 64, boxY + 6, 0, 5, 1);
      }
      if (confirmChoice)
      {
        if (System.currentTimeMillis() % 1000L < 500L) {
          drawSprite(1, 3, 41, boxY + dialogHeight - 6 - 9 - 5, 191, 4);
        }
        drawSprite(0, 5, 87, boxY + dialogHeight - 6 - 7 - 5, 192, 8);
      }
      else
      {
        drawSprite(0, 5, 41, boxY + dialogHeight - 6 - 7 - 5, 191, 4);
        if (System.currentTimeMillis() % 1000L < 500L) {
          drawSprite(1, 3, 87, boxY + dialogHeight - 6 - 9 - 5, 192, 8);
        }
      }
      if ((pressedKeys & 0x140C) != 0)
      {
        confirmChoice = (!confirmChoice);
        playSound(-1, 1);
      }
      if ((pressedKeys & 0x80810) != 0)
      {
        playSound(-1, 1);
        if (confirmChoice)
        {
          if (returnScreen == 47)
          {
            deleteRecords();
            lives = 5;
            softKeyRight = 2;
            softKeyLeft = 115;
            cursor = 0;
            worldIndex = 0;
            loadLevelImage(1, true);
            screenState = 34;
            gameStarted = true;
            saveRecords();
          }
          else if (returnScreen == 8)
          {
            phase = 0;
            fastMode = false;
            loadLevelScreen(levelIndex);
          }
          else if (returnScreen == 21)
          {
            screenState = 28;
          }
          else if (returnScreen == 42)
          {
            loadLevelScreen(levelIndex);
          }
          else if (returnScreen == 3)
          {
            loadThen(20);
          }
          else
          {
            screenState = -1;
          }
        }
        else if (returnScreen == 20)
        {
          cursor = 0;
          screenState = 20;
        }
        else if (returnScreen == 47)
        {
          cursor = 0;
          screenState = 20;
        }
        else if (returnScreen == 7)
        {
          screenState = returnScreen;
        }
        else if (returnScreen == 8)
        {
          loadThen(20);
        }
        else if (returnScreen == 21)
        {
          screenState = 21;
        }
        else if (returnScreen == 42)
        {
          loadThen(21);
        }
        else if (returnScreen == 3)
        {
          screenState = 7;
        }
        menuChoice = 0;
      }
      if ((pressedKeys & 0x100000) != 0)
      {
        if ((returnScreen == 3) || (returnScreen == 7)) {
          screenState = 7;
        }
        menuChoice = 0;
        return;
      }
      break;
    }
    case 42: 
      if (bonusRound)
      {
        softKeyRight = 2;
        bonusReward = (500 + 100 * (levelIndex + stageIndex * 10));
        updateTiles(true);
        drawRoundBox(2, 40, 124, 50);
        drawSprite(1, 3, 64, 48, 110, 1);
        if (gameMode == 3)
        {
          textLength = 0;
          appendResource(151);
          appendLong(GameData.targetScores[(stageIndex * 4 + worldProgress[(worldIndex * 2 + 1)])]);
          appendChar('$');
          drawSprite(0, 5, 64, 65, -1, 1);
        }
        else
        {
          drawSprite(0, 5, 64, 65, 148 + gameMode, 1);
        }
        textLength = 0;
        appendResource(161);
        appendChar(' ');
        appendLong(bonusReward);
        appendChar('$');
        drawSprite(0, 5, 64, 75, -1, 1);
        if ((pressedKeys & 0x80810) != 0)
        {
          screenState = 14;
          subState = 0;
          frameStartMillis = 0L;
          score += bonusReward;
          return;
        }
        break;
      }
      starCollected[levelIndex] = true;
      levelIndex += 1;
      worldProgress[(worldIndex * 2 + 1)]++;
      if (levelIndex % 4 == 0)
      {
        levelIndex = -1;
        worldProgress[(worldIndex * 2 + 1)] = 0;
        allCleared = true;
      }
      saveRecords();
      releaseLevelData();
      showLevelMessage(111);
      subState = 1;
      frameStartMillis = 0L;
      return;
    case 43: 
      softKeyLeft = 115;
      showWinScreen();
      if ((pressedKeys & 0x100000) != 0)
      {
        resetGame();
        return;
      }
      break;
    case 44: 
      return;
    case 47: 
      softKeyLeft = 115;
      softKeyRight = 117;
      menuChoice = -1;
      textLength = 0;
      appendResource(106);
      appendChar(' ');
      appendResource(soundOn ? 5 : 6);
      menuCosts[0] = -1;
      menuCosts[1] = 9;
      drawMenuList(2);
      return;
    case 52: 
    {
      updateTiles(true);
      paddle.render(g, false);
      drawHud(false);
      Effect debris = new Effect(debrisSprites[0]);
      debris.setPos(paddle.x - 512 + random.nextInt() % 1280, paddle.y + random.nextInt() % 512);
      addDebris(debris);
      if (paddle.y < 31744) {
        paddle.y += 256;
      } else {
        screenState = nextState;
      }
      updateDebris();
      return;
    }
    case 53: 
      if (frameStartMillis < 1000L)
      {
        // Clear the remaining blocks one row per frame, bottom row first.
        boolean empty = true;
        for (int py = mapHeight - 1; py >= 0; py--) {
          if (empty) {
            for (int px = 0; px < mapWidth; px++) {
              if (grid[px][py] != 0)
              {
                empty = false;
                mapDirty = true;
                grid[px][py] = 0;
                Effect debris = new Effect(debrisSprites[0]);
                debris.setPos((px + mapOffsetX) * 2560 + 2304, (py + mapOffsetY) * 1280 + 3078);
                addDebris(debris);
                break;
              }
            }
          }
        }
        if (empty)
        {
          if (paddle.x >= 16384) {
            cursor = 1;
          } else {
            cursor = -1;
          }
          animStep = 0;
          frameStartMillis = System.currentTimeMillis();
        }
        updateTiles(true);
        paddle.render(g, false);
      }
      else if (System.currentTimeMillis() - frameStartMillis < 4000L)
      {
        updateTiles(true);
        switch (subState)
        {
        case 0: 
        case 2: 
          drawSprite(1, 3, 64, 40, 170, 1);
          drawSprite(1, 3, 64, 55, 112, 1);
          break;
        case 1: 
          drawSprite(1, 3, 64, 40, 199, 1);
          break;
        }
        Effect spark = new Effect(debrisSprites[(int)(System.currentTimeMillis() % 2L)]);
        spark.setPos(15360 + random.nextInt() % 11520, 15360 + random.nextInt() % 11520);
        addDebris(spark);
        paddle.velocity = 0;
        paddle.render(g, false);
      }
      else if ((paddle.x + paddle.w / 2 > 2304) && (paddle.x - paddle.w / 2 < 30464))
      {
        updateTiles(true);
        if (animStep < 4)
        {
          paddle.x += cursor * 6 * 256;
          paddle.clampToWalls();
        }
        else if (animStep >= 10)
        {
          paddle.x -= cursor * 24 * 256;
        }
        animStep += 1;
        g.setClip(9, 0, 110, 128);
        paddle.render(g, false);
      }
      else
      {
        g.setClip(0, 0, 128, 128);
        switch (subState)
        {
        case 0: 
          screenState = 42;
          break;
        case 1: 
          starCollected[levelIndex] = true;
          levelIndex += 1;
          worldProgress[(worldIndex * 2 + 1)]++;
          if (levelIndex % 4 == 0)
          {
            levelIndex = -1;
            worldProgress[(worldIndex * 2 + 1)] = 0;
            allCleared = true;
          }
          saveRecords();
          showLevelMessage(111);
          screenState = 111;
          break;
        case 2: 
          loadThen(21);
          playSound(-1, 1);
          break;
        }
      }
      updateDebris();
      g.setClip(0, 0, 128, 128);
      drawHud(false);
      graphics.drawImage(popupImage, 0, 122, 0);
      return;
    case 110: 
      softKeyRight = 2;
      drawMapCell();
      drawRoundBoxLight(2, 93, 124, 25);
      drawBlock(textLines[dialogIndex], 0, textLineLens[dialogIndex], 5, 96, 0, 5, 0);
      if ((pressedKeys & 0x80810) != 0)
      {
        dialogIndex += 1;
        if (dialogIndex == lineCount)
        {
          screenState = 5;
          playSound(1, 1);
          return;
        }
      }
      break;
    case 111: 
      softKeyRight = 2;
      drawMapCell();
      drawRoundBoxLight(2, 93, 124, 25);
      drawBlock(textLines[dialogIndex], 0, textLineLens[dialogIndex], 5, 96, 0, 5, 0);
      if ((pressedKeys & 0x80810) != 0)
      {
        dialogIndex += 1;
        if (dialogIndex == lineCount)
        {
          frameStartMillis = System.currentTimeMillis();
          screenState = 113;
          playSound(5, 1);
          dialogIndex = 0;
          loadLevelImage(allCleared ? 4 : 0 + worldProgress[(worldIndex * 2 + 1)], true);
          return;
        }
      }
      break;
    case 112: 
      softKeyRight = 2;
      drawMapCell();
      drawRoundBoxLight(2, 93, 124, 25);
      drawBlock(textLines[dialogIndex], 0, textLineLens[dialogIndex], 5, 96, 0, 5, 0);
      if ((pressedKeys & 0x80810) != 0)
      {
        dialogIndex += 1;
        if (dialogIndex == lineCount)
        {
          showLevelMessage(110);
          return;
        }
      }
      break;
    case 113: 
      if (allCleared)
      {
        drawMapCell();
        if (dialogIndex > 0)
        {
          softKeyRight = 0;
          softKeyLeft = 8;
          textLength = 0;
          appendResource(163);
          wrapWords(textBuffer, 0, textLength, 0, 118);
          drawRoundBoxLight(2, 48, 124, 3 + 9 * countLines(textBuffer, 0, textLength));
          drawBlock(textBuffer, 0, textLength, 5, 51, 0, 5, 0);
        }
        else
        {
          softKeyRight = 2;
        }
        if (dialogIndex > 0) {
          if ((pressedKeys & 0x80810) != 0)
          {
            allCleared = false;
            loadThen(21);
            playSound(-1, 1);
            imageIndex = 0;
            dialogIndex = 0;
          }
          else if ((pressedKeys & 0x100000) != 0)
          {
            allCleared = false;
            releaseLevelData();
            initLevel();
            playSound(111, 1);
            dialogIndex = 0;
          }
        }
        if ((pressedKeys & 0x80810) != 0)
        {
          dialogIndex += 1;
          return;
        }
        break;
      }
      softKeyRight = 2;
      drawMapCell();
      if ((pressedKeys & 0x80810) != 0)
      {
        loadLevelScreen(levelIndex);
        return;
      }
      break;
    case 114: 
      softKeyLeft = 115;
      drawLevelSelect();
      if ((pressedKeys & 0x100000) != 0)
      {
        bgSprite = null;
        pictureImage = null;
        System.gc();
        initLevel();
      }
      if ((pressedKeys & 0x80810) != 0)
      {
        if ((levelPick == 0) || (!starCollected[(worldProgress[(worldPick * 2)] * 4 + levelPick - 1)])) {
          break;
        }
        if ((levelPick - 1 > 0) && (!levelUnlocked[(worldPick * 4 + levelPick - 1 - 1)])) {
          return;
        }
        int cost = entryCost;
        if (levelDone[(worldPick * 4 + levelPick - 1)]) {
          cost = entryCost / 2;
        }
        if (score >= cost)
        {
          levelUnlocked[(worldPick * 4 + levelPick - 1)] = true;
          score -= cost;
          saveRecords();
          loadStageImage(levelPick);
          lastPicked = levelPick;
        }
      }
      if ((pressedKeys & 0x140C) != 0)
      {
        if ((pressedKeys & 0x404) != 0) {
          if (levelPick <= 1)
          {
            levelPick = 1;
          }
          else
          {
            levelPick -= 1;
            playSound(-1, 1);
            if (levelUnlocked[(worldPick * 4 + levelPick - 1)])
            {
              loadStageImage(levelPick);
              lastPicked = levelPick;
            }
          }
        }
        if ((pressedKeys & 0x1008) != 0) {
          if (levelPick >= 4)
          {
            levelPick = 4;
          }
          else
          {
            levelPick += 1;
            playSound(-1, 1);
            if (levelUnlocked[(worldPick * 4 + levelPick - 1)])
            {
              loadStageImage(levelPick);
              lastPicked = levelPick;
            }
          }
        }
        if (levelPick != 0)
        {
          entryCost = timeCosts[(levelPick - 1)];
          return;
        }
        entryCost = timeCosts[0];
        return;
      }
      break;
    case 115: 
      softKeyLeft = 115;
      if ((unlockMask & 1 << worldPick) == 0) {
        softKeyRight = -1;
      } else {
        softKeyRight = 117;
      }
      drawLevelSelectScreen(g);
      if ((pressedKeys & 0x404) != 0)
      {
        worldPick -= 1;
        if (worldPick < 0) {
          worldPick = 2;
        }
        if ((unlockMask & 1 << worldPick) == 0) {
          loadStageImage(0);
        } else {
          loadStageImage(1);
        }
        playSound(-1, 1);
      }
      if ((pressedKeys & 0x1008) != 0)
      {
        worldPick += 1;
        if (worldPick > 2) {
          worldPick = 0;
        }
        if ((unlockMask & 1 << worldPick) == 0) {
          loadStageImage(0);
        } else {
          loadStageImage(1);
        }
        playSound(-1, 1);
      }
      if ((pressedKeys & 0x100000) != 0)
      {
        loadThen(20);
        System.gc();
      }
      if (((pressedKeys & 0x80810) != 0) && ((unlockMask & 1 << worldPick) != 0))
      {
        levelPick = 1;
        screenState = 114;
        playSound(-1, 1);
      }
      break;
    case 116: 
      softKeyLeft = 115;
      drawPlayfieldLabel();
      drawRoundBox(14, 50, 100, 50);
      textLength = 0;
      appendResource(121);
      drawSprite(0, 7, 64, 56, -1, 1);
      textLength = 0;
      appendResource(188);
      appendLong(GameData.unlockCosts[worldIndex]);
      appendChar('$');
      wrapWords(textBuffer, 0, textLength, 0, 80);
      drawBlock(textBuffer, 0, textLength, 64, 68, 0, 5, 1);
      textLength = 0;
      appendResource(189);
      appendLong(score);
      appendChar('$');
      drawSprite(0, 5, 64, 90, -1, 1);
      if ((pressedKeys & 0x100000) != 0)
      {
        worldIndex = savedWorld;
        screenState = 21;
        return;
      }
      break;
    case 120: 
      graphics.setColor(16762672);
      graphics.fillRect(0, 0, 128, 128);
      graphics.drawImage(logoImage, 15, 0, 0);
      if ((System.currentTimeMillis() - frameStartMillis) % 2000L < 1000L)
      {
        textLength = 0;
        appendResource(103);
        drawSprite(0, 7, 64, 98, -1, 1);
      }
      drawSprite(0, 5, 64, 120, 12, 1);
      if (pressedKeys != 0)
      {
        screenState = 20;
        return;
      }
      break;
    case 121: 
      softKeyRight = 117;
      drawRoundBox(5, 39, 118, 45);
      textLength = 0;
      appendResource(4);
      wrapWords(textBuffer, 0, textLength, 0, 120);
      drawBlock(textBuffer, 0, textLength, 64, 43, 1, 3, 1);
      if (confirmChoice)
      {
        if (System.currentTimeMillis() % 1000L < 500L) {
          drawSprite(1, 3, 41, 69, 191, 4);
        }
        drawSprite(0, 5, 87, 71, 192, 8);
      }
      else
      {
        drawSprite(0, 5, 41, 71, 191, 4);
        if (System.currentTimeMillis() % 1000L < 500L) {
          drawSprite(1, 3, 87, 69, 192, 8);
        }
      }
      if ((pressedKeys & 0x140C) != 0)
      {
        confirmChoice = (!confirmChoice);
        return;
      }
      if ((pressedKeys & 0x80810) != 0)
      {
        if (confirmChoice) {
          soundOn = true;
        } else {
          soundOn = false;
        }
        loadThen(120);
        return;
      }
      break;
    }
  }
}
