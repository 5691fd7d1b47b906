/*
 * Runs a two-board shooting game on a 240x320 canvas: a background thread repaints at least 100 ms
 * apart, and paint() both advances and draws the current screen. A byte state selects the screen
 * (logo, title, menus, settings, ranks, name entry, pause, exit). Inside the game state a short
 * phase selects the battle step: story pages, placing the player's ten pieces on the right board,
 * alternating shots with the ten enemy troops on the left board, an air strike, and the result
 * screen. Key events only set bits that paint later consumes through takeKey. The enemy shoots at
 * random until a hit, then hunts around that hit through huntPhase 1 to 3, and ranks are kept as
 * five name and score pairs through GameUtil.accessRecord.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Serves as its own Runnable: start() launches run(), which repaints the canvas each frame, and
 * paint() then reads keys, changes state and draws in one pass.
 */
public final class BattleCanvas extends Canvas implements Runnable, CommandListener {

	// 当前关卡
	private static int stage = 1;

	// 对战区域格数
	public static int gridWidth;
	/**
	 * Board size in cells. The constructor and startStage both set 10 by 10, and every board loop,
	 * random placement range and cursor limit below is derived from these two values.
	 */
	public static int gridHeight;
	/**
	 * Enemy board, one Effect per cell indexed [column][row]. It records the player's shots
	 * through hit, hasIcon and playing, and through ready it tells startStage whether a troop may
	 * cover the cell; startStage recreates it for each stage.
	 */
	public static Effect[][] leftGrid;
	/**
	 * Player board with the same layout, recording enemy shots and which cells are free for the
	 * player's buildings; clearPlayerBoard recreates it.
	 */
	public static Effect[][] rightGrid;

	// 绘制原点
	public static int scrollX;
	/**
	 * Vertical jitter added to the background and piece positions while a hit shakes the screen;
	 * tickShake runs it through 2, 0, 1, 0.
	 */
	public static int shakeY;
	/**
	 * Pixel origins of the two boards in a shared field of 16 px cells. The left board starts at x
	 * 8 and the right one at x 8 + (24 - 10) * 16 = 232, both at y 48, before drawBackground
	 * shifts everything down another 30 px.
	 */
	public static int leftX;
	public static int leftY;
	public static int rightX;
	public static int rightY;

	/**
	 * Enemy pieces: ten slots that startStage fills in order with one 2x2, two 3-long, three
	 * 2-long and four single-cell troops.
	 */
	private Troop[] troops;
	/**
	 * Player pieces, with the same ten-slot mix, filled either all at once by autoPlaceBuildings
	 * or one at a time by updatePlacement.
	 */
	private Building[] buildings;
	// 每种阵地剩余可布置数量
	private byte[] unitCounts = new byte[4];
	/**
	 * Pieces counted on each side. advanceTurn ends the stage with phase 20 once either count is
	 * zero, and phase 20 reads buildingCount == 0 as a loss. During placement buildingCount is
	 * also the next free slot in buildings.
	 */
	public static byte troopCount;
	public static byte buildingCount;

	/**
	 * Size of the whole field in cells: 24 columns hold both boards with a gap between them, and
	 * mapRows bounds the cursor's row while aiming.
	 */
	private short mapCols;
	private short mapRows;
	/**
	 * Cursor cell. It is the aiming position on the left board in battle and the top-left cell of
	 * the placement preview on the right board.
	 */
	private short cursorX;
	private short cursorY;
	/**
	 * Centre cell of the air strike, copied from the cursor when the player confirms a target in
	 * phase 15.
	 */
	private short strikeX;
	private short strikeY;

	/**
	 * Frame counter shared by several timed sequences: the player's and the enemy's shot in phase
	 * 10, the air strike, the placement drop and the result screen. Each sequence resets it to 0
	 * when it ends, so two of them must never run at the same time.
	 */
	private int frame;
	/**
	 * Steps of the sliding dialogue panels in the air strike; six steps of 6 px and one of 2 px
	 * bring a panel fully in.
	 */
	private int topTalkStep;
	private int bottomTalkStep;

	// 飞机支援对话控制标志
	private boolean showTopTalk;
	private boolean showBottomTalk;
	private boolean hideTopTalk;
	private boolean hideBottomTalk;
	/**
	 * True while the player moves the air-strike target. paint then stops calling airStrike, which
	 * holds frame at 65 until the target is confirmed.
	 */
	private boolean choosingTarget;
	/**
	 * Rounds completed, counted each time the turn passes back to the player; air support becomes
	 * available once it exceeds 3.
	 */
	private int turnCount;
	/**
	 * Air strikes still allowed in this stage; startStage resets it to 1.
	 */
	private byte airSupportLeft;
	/**
	 * Consecutive hits by the side now firing. advanceTurn resets it to 0 on a miss, and paint
	 * shows it as a number once it exceeds 1.
	 */
	private byte comboCount;

	private boolean showCombo;
	/**
	 * True while a chosen piece follows the cursor on the right board. confirmingPlace then hands
	 * control to updatePlacement for the drop sequence.
	 */
	private boolean placingUnit;
	private boolean confirmingPlace;

	// 敌方开炮坐标
	private int shotX;
	/**
	 * Cell of the enemy's latest shot, also used to place the combo number when the enemy hits.
	 */
	private int shotY;
	/**
	 * Cell where the enemy's hunt started. probeAroundHit shoots its four neighbours, and
	 * reverseFromFirstHit returns to it.
	 */
	private int firstHitX;
	private int firstHitY;
	/**
	 * Cell of the probe hit that fixed huntDirection. followHitLine measures each of its shots
	 * from here.
	 */
	private int lastHitX;
	private int lastHitY;
	/**
	 * Set by a hit from randomEnemyShot. From then on the enemy uses the hunt method chosen by
	 * huntPhase instead of random shots, and only startStage clears it.
	 */
	public static boolean hunting = false;
	/**
	 * Hunt step: 1 probes around the first hit, 2 follows the line of a second hit, and 3 goes
	 * back to the first hit's neighbour in huntDirection.
	 */
	public static byte huntPhase = 0;
	/**
	 * Exit flag for the enemy's retry loops: each loop draws or steps to a cell until it finds one
	 * not yet hit.
	 */
	private boolean shotDone = false;
	/**
	 * Directions are 0 up, 1 right, 2 down and 3 left. tryDirection is the probe's random pick,
	 * and huntDirection is the direction the hunt follows, which followHitLine may turn.
	 */
	private byte tryDirection;
	private byte huntDirection;

	/**
	 * Piece images shared through static fields. Load steps 1 to 3 load them once, and they are
	 * kept across stages and games.
	 */
	public static Image ptank41;
	public static Image ptank42h;
	public static Image ptank42v;
	public static Image ptank43h;
	public static Image ptank43v;
	public static Image ptank44;
	public static Image tank51;
	public static Image tank52h;
	public static Image tank52v;
	public static Image tank53h;
	public static Image tank53v;
	public static Image tank54;
	public static Image ptank51;
	public static Image ptank52h;
	public static Image ptank52v;
	public static Image ptank53h;
	public static Image ptank53v;
	public static Image ptank54;
	public static Image hitGround;
	/**
	 * Overlays loaded in load step 5. goodPlaceImage and badPlaceImage tint the placement
	 * footprint, and targetImage and strikeTargetImage are strips of 23 px frames stepped by
	 * frameCycle.
	 */
	private Image cursorImage;
	private Image badPlaceImage;
	private Image goodPlaceImage;
	private Image targetImage;
	private Image strikeTargetImage;
	/**
	 * Points at playerFireImage or enemyFireImage, whichever side fired last; paint draws it in a
	 * 49 px band while showFire is set.
	 */
	private static Image fireOverlay;
	private static Image smokeImage; // 烟雾效果
	public static Image fireImage;
	public static Image bombImage;
	public static Image brushImage;
	private static Image treeBackImage; // 树木前景
	private Image storyImage;
	private static Image playerFireImage; // 攻击图片
	private static Image enemyFireImage; // 攻击背景
	/**
	 * Three images whose array is created in the constructor and filled by load step 7.
	 */
	public static Image[] craterImages;
	private Image groundImage;
	private Image treeBgImage;
	private Image treeFgImage;
	private Image gridImage;
	private Image unit1Image;
	private Image unit2Image;
	private Image unit3Image;
	private Image unit4Image;
	private Image leftArrowImage; // 左向图标
	private Image rightArrowImage; // 右向图标
	private Image continueIcon; // 按键图标
	private Image pointImage;
	private Image passedPointImage;
	private Image planeImage; // 飞机
	private Image talkImage; // 对话
	private Image officerImage;
	private Image soldierImage;
	private Image mapImage;
	private Image winImage;
	private Image failImage;
	private Image numberImage; // 攻击数字
	private Image comboImage; // 攻击图标

	/**
	 * Step of the game state: 0 story, 4 choose placement mode, 5 manual placement, 6 confirm
	 * automatic placement, 7 confirm manual placement, 10 battle, 15 air strike, 20 result, 50
	 * first-stage briefing.
	 */
	private short phase;
	/**
	 * Whether drawBackground draws the grid image over both boards; key 7 toggles it while aiming.
	 */
	static boolean showGrid;
	private boolean playerTurn;
	private boolean showFire;
	/**
	 * Set by the shot routines when the latest shot struck a piece; advanceTurn then lets the same
	 * side fire again.
	 */
	private boolean hitThisShot;
	/**
	 * True from a confirmed shot until its 22-frame sequence ends; the cursor ignores keys
	 * meanwhile.
	 */
	private boolean playerFiring;
	/**
	 * Records which kind of key was pressed last: true after codes -6, -5 or key 5, and false
	 * after -7. handleSoftKeys leaves the help and about screens when it is false.
	 */
	private boolean confirmPressed;

	private CovertMIDlet midlet = null;
	private Font font;
	/**
	 * Current screen. setState changes it and runs that screen's setup. Values: 1 loading, 2 logo
	 * animation, 3 main menu, 4 game, 5 record screen, 6 help, 7 sound, 8 about, 9 ranks, 10 name
	 * entry, 11 pause menu, 12 title, 13 game logo and sound question, 14 exit screen, 15 exit
	 * question, 16 resume screen.
	 */
	private byte state = 0;
	/**
	 * State saved by hideNotify. It stays -1 until the canvas is hidden for the first time, and
	 * while it is -1 neither state 16 nor showNotify resumes anything.
	 */
	private byte savedState = -1;
	/**
	 * Milliseconds the last repaint took; run() waits out the rest of a 100 ms frame.
	 */
	private long frameTime;

	/**
	 * The frame thread now running. run() loops only while its own thread is the one stored here,
	 * so stop() ends the loop by setting this to null; volatile lets the loop see that change.
	 */
	private volatile Thread gameThread;

	/**
	 * Bit set of the keys held down, set in keyPressed and cleared in keyReleased. Bits read
	 * through takeKey: 1 key 1, 5 key 5, 7 key 7, 10 left, 11 up, 12 right, 13 down, 14 fire, 17
	 * code -6, 18 code -7, 19 code -5.
	 */
	private int keyStates = 0;
	/**
	 * Copy of keyStates taken at each key press. takeKey reports each of its bits once, and paint
	 * clears it at the end of every frame.
	 */
	private int keyPresses = 0;

	/**
	 * Frame count for holding the last logo row. It starts at 40, so on the first logo run the
	 * title opens as soon as the script ends; once it has been set to 0, a later run holds the
	 * last row for 40 frames.
	 */
	private byte logoDelay = 40;

	//背景图片
	private Image titleImage = null;
	private Image menuCursorImage = null;
	private Image mainMenuImage = null;
	private Image subMenuImage = null;
	private Image backgroundImage = null;
	private Image settingsImage = null;
	private Image soundImage = null;
	private Image selectFrameImage = null;
	private Image okImage = null;
	private Image backImage = null;
	private Image onImage = null;
	private Image offImage = null;
	private Image helpImage = null;
	/**
	 * Set by any key on the title screen; the same paint then opens the main menu.
	 */
	private boolean titleSkipped = false;
	private byte blinkPhase = 0;
	/**
	 * Main menu item 0 to 5: start, sound, help, about, more games and exit. The cursor image
	 * moves 23 px per item.
	 */
	private byte menuIndex = 0;
	/**
	 * Sound setting on entry to the sound screen, restored if the player cancels.
	 */
	private boolean soundSetting;
	/**
	 * Loading step. loadStageAssets loads one image group per paint, and step 12 sets loadDone so
	 * that the next paint starts the stage.
	 */
	private byte loadStep = 0;
	private boolean loadDone = false;

	// 排行榜
	private String[] rankNames = new String[] {"Hero", "Mary", "Star", "Unit", "Big", "Ted"};
	/**
	 * Six name and score pairs that sortRanks keeps together. Only the first five are shown and
	 * saved, and the sixth slot receives the newly entered name.
	 */
	private int[] rankScores = new int[] {1000, 800, 600, 400, 200, 100};
	/**
	 * The three characters being entered, '_' while empty; nameCursor is the position being
	 * edited, 0 to 2.
	 */
	private char[] nameChars;
	private byte nameCursor;
	/**
	 * Selected cell of the 7-by-4 entry grid: 0 to 25 are A to Z, 26 is '_' and 27 is backspace.
	 */
	private byte letterIndex;
	/**
	 * Frames spent in state 13. The game logo shows up to tick 20, and the sound question is drawn
	 * from tick 30.
	 */
	private int logoTicks;
	private Form noticeForm = null;
	private Form infoForm = null;
	private Image gameLogoImage;
	private Image soundAskImage;

	//开场动画
	private Image logoPart1 = null;
	private Image logoPart2 = null;
	private Image logoBackground = null;
	/**
	 * Six logo tiles loaded on entering state 2; the tile type values in logoScript index this
	 * array.
	 */
	private Image[] logoImages;
	/**
	 * Default sleep per logo row in ms; the first row uses 500 and the last row 1000.
	 */
	private static int logoFrameDelay = 40;
	/**
	 * Row of logoScript being shown, from 0 up to the last row, 33.
	 */
	private static int logoStep = 0;
	/**
	 * Left edges of the three logo columns. drawLogo centres tiles at these plus 32, which gives x
	 * 67, 120 and 172.
	 */
	private int[] logoColumns = {35, 88, 140};
	/**
	 * Vertical offsets added to y 156 as a tile falls and settles: 16 draws at 172 and -3 at 153.
	 */
	private int[] dropOffsets = {16, 14, 5, 1, -3, -2, 2};
	/**
	 * For tile type 5 these values are markers, not positions: [0] draws logoPart1, [1] draws
	 * logoImages[5], [2] draws logoPart2 and [3] draws nothing. logoScript below holds one row per
	 * frame, giving a tile type and an offset for each of the three columns and then the sleep in
	 * ms. -1 leaves a column empty, and types 3 and 4 are forced into the left and right columns.
	 */
	private int[] flashOffsets = {18, 15, -2, 0};
	// 每行: 三个图块的类型和偏移, 本帧延时
	private int[][] logoScript = {
			{2, dropOffsets[6], 0, dropOffsets[6], 1, dropOffsets[6], 500},
			{2, dropOffsets[2], 0, dropOffsets[2], 1, dropOffsets[2], logoFrameDelay},
			{2, dropOffsets[1], 0, dropOffsets[1], 1, dropOffsets[1], logoFrameDelay},
			{2, dropOffsets[0], 0, dropOffsets[0], 1, dropOffsets[0], logoFrameDelay, 2},
			{-1, flashOffsets[0], -1, flashOffsets[0], -1, flashOffsets[0], logoFrameDelay},
			{-1, flashOffsets[0], 5, flashOffsets[0], -1, flashOffsets[0], logoFrameDelay},
			{-1, flashOffsets[0], 5, flashOffsets[1], -1, flashOffsets[0], logoFrameDelay},
			{-1, flashOffsets[0], 5, flashOffsets[2], -1, flashOffsets[0], logoFrameDelay},
			{-1, flashOffsets[0], 5, flashOffsets[3], -1, flashOffsets[0], logoFrameDelay},
			{-1, flashOffsets[0], 5, flashOffsets[0], -1, flashOffsets[0], logoFrameDelay},
			{-1, flashOffsets[0], 5, flashOffsets[1], 5, flashOffsets[0], logoFrameDelay, 1},
			{-1, flashOffsets[0], 5, flashOffsets[2], 5, flashOffsets[1], logoFrameDelay},
			{5, flashOffsets[0], 5, flashOffsets[3], 5, flashOffsets[2], logoFrameDelay},
			{5, flashOffsets[1], 5, flashOffsets[0], 5, flashOffsets[3], logoFrameDelay},
			{5, flashOffsets[2], 5, flashOffsets[1], 5, flashOffsets[0], logoFrameDelay},
			{5, flashOffsets[3], 5, flashOffsets[2], 5, flashOffsets[1], logoFrameDelay},
			{5, flashOffsets[0], 5, flashOffsets[3], 5, flashOffsets[2], logoFrameDelay},
			{5, flashOffsets[1], 5, flashOffsets[0], 5, flashOffsets[3], logoFrameDelay},
			{5, flashOffsets[2], 2, dropOffsets[0], 5, flashOffsets[0], logoFrameDelay},
			{5, flashOffsets[3], 2, dropOffsets[1], 5, flashOffsets[1], logoFrameDelay},
			{5, flashOffsets[0], 2, dropOffsets[2], 5, flashOffsets[2], logoFrameDelay},
			{5, flashOffsets[1], 2, dropOffsets[3], 5, flashOffsets[3], logoFrameDelay},
			{5, flashOffsets[2], 2, dropOffsets[4], 5, flashOffsets[0], logoFrameDelay},
			{5, flashOffsets[3], 2, dropOffsets[5], 5, flashOffsets[1], logoFrameDelay},
			{3, dropOffsets[0], 2, dropOffsets[6], 5, flashOffsets[2], logoFrameDelay},
			{3, dropOffsets[1], 2, dropOffsets[6], 5, flashOffsets[3], logoFrameDelay},
			{3, dropOffsets[2], 2, dropOffsets[6], 5, flashOffsets[0], logoFrameDelay},
			{3, dropOffsets[3], 2, dropOffsets[6], 5, flashOffsets[1], logoFrameDelay},
			{3, dropOffsets[4], 2, dropOffsets[6], 5, flashOffsets[2], logoFrameDelay},
			{3, dropOffsets[5], 2, dropOffsets[6], 5, flashOffsets[3], logoFrameDelay},
			{4, dropOffsets[0], 2, dropOffsets[6], 3, dropOffsets[6], logoFrameDelay},
			{4, dropOffsets[1], 2, dropOffsets[6], 3, dropOffsets[6], logoFrameDelay},
			{4, dropOffsets[2], 2, dropOffsets[6], 3, dropOffsets[6], logoFrameDelay},
			{4, dropOffsets[6], 2, dropOffsets[6], 3, dropOffsets[6], 1000}
	};

	private Image exitImage = null;
	private Image pressKeyImage = null;
	/**
	 * Page of the stage's story in phase 0; each press of fire or 5 moves to the next page.
	 */
	private byte storyStep;
	/**
	 * Text lines of the current page. Blank entries hold the literal "" and are skipped when
	 * drawing.
	 */
	private String[] storyLines = new String[14];
	// 是否显示地图
	private boolean showMap = false;
	// 当前文本区域坐标及行数
	private int textX;
	/**
	 * Top of the text block. Together with lineCount it sets where the continue icon appears.
	 */
	private int textY;
	/**
	 * Frames since the page began; the text clip grows 8 px per tick to reveal the lines.
	 */
	private int textTicks;
	// 文本行数
	private int lineCount;
	// 各战场在地图上的坐标
	private int[][] battlePoints = {{0, 0}, {71, 146}, {61, 114}, {90, 105}, {121, 98}, {145, 56}};
	// 选项高亮条纵坐标
	private int optionY = 123;
	/**
	 * Pause menu item 0 to 3: resume, sound, help and quit.
	 */
	private byte pauseIndex = 0;
	/**
	 * True while the pause menu shows the question about abandoning the game.
	 */
	private boolean confirmQuit = false;
	// 从暂停菜单进入时为true
	private boolean fromPause = false;

	// 布防形态
	private int extraX;
	/**
	 * Extent of the piece being placed. extraX and extraY count the cells past the cursor, and
	 * cellsWide and cellsHigh give the full size, used to keep the footprint on the board.
	 */
	private int extraY;
	private int cellsWide;
	private int cellsHigh;
	/**
	 * Index in unitCounts for the piece being placed: 0 for the 2x2, 1 for 3-long, 2 for 2-long
	 * and 3 for a single cell.
	 */
	private short unitSlot;

	// 是否可以布防
	private boolean canPlace = true;
	/**
	 * Preview image of the piece selected in the manual placement menu.
	 */
	private Image unitImage;

	//菜单序号
	private int unitIndex = 0;

	// 类型序号
	private byte unitType;

	/**
	 * Counts frames while the firing overlay is shown; reset to 0 when each shot starts.
	 */
	private byte fireFrame = 0;

	/**
	 * While set, tickShake steps shakeStep through four offsets and then clears this flag.
	 */
	private boolean shaking;
	private byte shakeStep = 0;
	/**
	 * Arm length of the air strike's cross for its next ring. It grows by one per ring and returns
	 * to 0 after the last ring.
	 */
	private byte blastRadius = 0;
	/**
	 * True while the plane sprite crosses the screen leftward at 15 px per frame.
	 */
	private boolean planeFlying = false;

	/**
	 * Pixels by which the top and bottom dialogue panels have slid in; 38 means fully shown.
	 */
	private byte topTalkY = 0;
	private byte bottomTalkY = 0;

	/**
	 * Plane position. planeY is set from the strike row, so the plane passes over the target.
	 */
	private int planeX;
	private int planeY;
	// 声音开关选择框横坐标
	private int soundCursorX = 110;
	/**
	 * Background music player. Its play() and static stop() are called as the sound setting and
	 * the state change.
	 */
	private MusicPlayer music = null;

	// 构造函数
	public BattleCanvas(CovertMIDlet midlet) {
		// Starts in state 13, the game logo and sound question. Sets up a field of 24 by 10 cells
		// holding two 10 by 10 boards, the left one at x 8 and the right one at x 232, both at y
		// 48.
		String[] controlTips = {"方向键或数字键", "2、4、6、8控制移动", "中键或5：确认或开火", "数字7键：旋转"};
		String[] certificationTips = {"本应用经过中国", "移动测试认证中心", "安全测试，", " 感谢您的支持！", ""};
		int[] dropSteps = {16, 12, 2, -8, -12};
		this.midlet = midlet;
		music = new MusicPlayer();
		// 全屏
		setFullScreenMode(true);
		// 初始化字体
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

		// setState also runs the setup for state 13, loading the logo and sound-question images
		// before the first paint.
		setState((byte) 13);
		// Sound is on until the player answers the sound question.
		GameUtil.soundOn = true;
		GameUtil.frameCycle = 0;

		// 从rms记录中获取排行榜信息
		loadRanks();

		// 初始化表单和命令
		if (infoForm == null) {
			// Builds two text forms from GameUtil.getLabel entries, each with an OK command routed
			// to commandAction.
			infoForm = new Form(GameUtil.getLabel(5));
			infoForm.append(GameUtil.getLabel(8));
			infoForm.addCommand(new Command(GameUtil.getLabel(20), Command.OK, 1));
			infoForm.setCommandListener(this);
		}
		if (noticeForm == null) {
			noticeForm = new Form(GameUtil.getLabel(2));
			noticeForm.append(GameUtil.getLabel(9));
			noticeForm.addCommand(new Command(GameUtil.getLabel(20), Command.OK, 1));
			noticeForm.setCommandListener(this);
		}

		// 作战区域
		mapCols = 24;
		mapRows = 10;
		// 对战区域
		gridWidth = 10;
		gridHeight = 10;
		// 两个矩阵
		leftGrid = new Effect[gridWidth][gridHeight];
		rightGrid = new Effect[gridWidth][gridHeight];

		// Ten slots per side: one 2x2, two 3-long, three 2-long and four single pieces.
		troops = new Troop[10];
		buildings = new Building[10];

		troopCount = 0;
		buildingCount = 0;

		cursorX = 5;
		cursorY = 5;

		// 平移位置值
		scrollX = 0;
		shakeY = 0;
		leftX = 8;
		// The shift binds after the subtraction, so (24 - 10) << 4 = 224 and rightX is 232.
		// Scrolling by 224 brings the right board to screen x 8, where the left board sits at
		// scroll 0.
		rightX = 8 + (mapCols - gridWidth << 4);
		rightY = 48;
		leftY = 48;

		// 动画渲染逻辑辅助变量
		frame = 0;
		topTalkStep = 0;
		bottomTalkStep = 0;

		turnCount = 0;
		airSupportLeft = 1;

		// 飞机渲染控制标志位
		showTopTalk = false;
		showBottomTalk = false;
		hideTopTalk = false;
		hideBottomTalk = false;
		choosingTarget = false;

		// 布兵相关控制
		placingUnit = false;
		confirmingPlace = false;

		// Created here so that loadStageAssets can test its first slot for null.
		craterImages = new Image[3];

		showGrid = true;
		playerTurn = true;

		showFire = false;
		hitThisShot = false;
		playerFiring = false;
	}

	/**
	 * 设置状态值
	 * 
	 * @param state
	 */
	private void setState(byte state) {
		// Stores the new state first, then runs that state's entry work; a state with no case here
		// only changes the value.
		this.state = state;

		switch (this.state) {
			// Logo animation: restarts the script and loads its tiles. A failed load only prints a
			// message, and images after the failure stay null.
			case 2:
				logoStep = 0;
				try {
					logoBackground = Image.createImage("/logo/bg.png");
					logoImages = new Image[6];
					for (int i = 0; i < 6; i++) {
						logoImages[i] = Image.createImage("/logo/logo" + i + ".png");
					}
					logoPart1 = Image.createImage("/logo/logo51.png");
					logoPart2 = Image.createImage("/logo/logo52.png");
				} catch (Exception e1) {
					System.out.println("there is a error when init");
				}
				break;
			case 3:
				// Main menu: drops the title's press-key image and loads each menu image only
				// once, so later visits reuse them.
				pressKeyImage = null;
				if (titleImage == null) {
					titleImage = GameUtil.createImage("/title.png");
				}
				if (menuCursorImage == null) {
					menuCursorImage = GameUtil.createImage("/menu0.png");
				}
				if (mainMenuImage == null) {
					mainMenuImage = GameUtil.createImage("/menu1.png");
				}
				if (subMenuImage == null) {
					subMenuImage = GameUtil.createImage("/submenu.png");
				}
				if (backgroundImage == null) {
					backgroundImage = GameUtil.createImage("/beijing.png");
				}
				if (settingsImage == null) {
					settingsImage = GameUtil.createImage("/youxishezhi.png");
				}
				if (soundImage == null) {
					soundImage = GameUtil.createImage("/yinxiao.png");
				}
				if (selectFrameImage == null) {
					selectFrameImage = GameUtil.createImage("/xuanzakuang.png");
				}
				if (onImage == null) {
					onImage = GameUtil.createImage("/kai.png");
				}
				if (offImage == null) {
					offImage = GameUtil.createImage("/guan.png");
				}
				if (okImage == null) {
					okImage = GameUtil.createImage("/queding.png");
				}
				if (backImage == null) {
					backImage = GameUtil.createImage("/fanhui.png");
				}
				if (helpImage == null) {
					helpImage = GameUtil.createImage("/help.png");
				}
				break;
			case 4:
				// Entering the game starts the music if sound is on, and entering the pause menu
				// (11) stops it.
				if (GameUtil.soundOn) {
					music.play();
				}
				break;
			case 10:
				// Name entry starts with three blanks, the cursor on the first character and the
				// grid selection on A.
				nameChars = new char[] { '_', '_', '_' };
				nameCursor = 0;
				letterIndex = 0;
				break;
			case 11:
				if (GameUtil.soundOn) {
					MusicPlayer.stop();
				}
				break;
			case 13:
				try {
					// Images for state 13's logo and sound question.
					gameLogoImage = Image.createImage("/logo/gameLogo.png");
					soundAskImage = Image.createImage("/logo/soundAsk.png");
				} catch (IOException e2) {
					e2.printStackTrace();
				}
				break;
			default:
				break;
		}

		// Drops every held and pending key, so the key that caused the change is not seen again by
		// the new screen.
		clearKeys();
	}

	/**
	 * 获取当前状态值
	 * 
	 * @return
	 */
	private byte getState() {
		return state;
	}

	/**
	 * 绘制函数
	 * 
	 * @param g
	 */
	public final void paint(Graphics g) {
		// Runs one frame: reads keys, advances the current state and draws it. Any exception is
		// swallowed so that a bad frame does not stop the loop. keyPresses is cleared afterwards,
		// so a press not consumed this frame is lost.
		try {
			g.setFont(font);

			// 分状态绘制
			switch (getState()) {
				case 1: // 加载资源
					// Loading screen. Each paint runs one loadStageAssets step and then counts up.
					// When step 12 has set loadDone, the next paint resets the counters, starts
					// the stage and enters the game. The bar grows 10 px per step, capped at 100
					// px, so it is full from step 10 on.
					if (loadDone) {
						loadStep = 0;
						GameUtil.progress = 0;
						startStage();
						setState((byte) 4);
						break;
					}
					loadStageAssets();
					loadStep++;
					g.setColor(0);
					g.fillRect(0, 0, 240, 320);
					g.setColor(0xFFFFFF);
					g.drawString(GameUtil.getLabel(18), 120, 60, Graphics.HCENTER | Graphics.TOP);
					g.fillRect(60, 100, (loadStep > 10 ? 10 : loadStep) * 10, 5);
					break;
				case 2:
					// 绘制LOGO动画
					drawLogo(g);
					// Holds this paint for the row's delay (40 ms for most rows, 500 for the first
					// and 1000 for the last) on top of run()'s frame wait.
					try {
						Thread.sleep(logoScript[logoStep][6]);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// After the last row the step stays at 33, and logoDelay decides when the
					// title (state 12) opens.
					if (++logoStep >= 33) {
						logoStep = 33;
						// 再停留40帧后进入标题
						if (logoDelay == 40) {
							logoDelay = 0;
							blinkPhase = 0;
							titleSkipped = false;
							setState((byte) 12);
							clearKeys();
							break;
						}
						logoDelay++;
					}
					break;
				case 3: // 主菜单
					g.setColor(0);
					g.fillRect(0, 0, 240, 320);
					g.drawImage(titleImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
					// The cursor sits 23 px lower per item, so item 0 is at y 147.
					g.drawImage(menuCursorImage, 120, 160 + menuIndex * 23 - 13, Graphics.HCENTER | Graphics.VCENTER);
					g.drawImage(mainMenuImage, 120, 215, Graphics.HCENTER | Graphics.VCENTER);
					break;
				case 4: // 游戏主画面
					// Key 18 (code -7) during the game opens the pause menu.
					if (takeKey((byte) 18)) {
						setState((byte) 11);
						break;
					}
					// 分阶段绘制
					switch (phase) {
					case 0: // 动画对话
						// Fire or 5 turns the page: it blanks every text line, restarts the reveal
						// and advances storyStep. The switch below then fills the new page, and
						// because pages are refilled on every frame that switch must come after
						// this step.
						if (takeKey((byte) 14) || takeKey((byte) 5)) {
							for (int i = 0; i < storyLines.length; i++) {
								storyLines[i] = "";
							}
							textTicks = 0;
							lineCount = 0;
							textX = 0;
							textY = -10;

							storyStep++;
							clearKeys();
						}

						// Story pages per stage. Stage 1 has three text pages, then the map, then
						// placement. Stages 2 to 4 show only the map. Stage 5 shows the map with
						// two-line dialogue. Stage 6 is the ending. The last page of stages 1 to 5
						// frees the map images and sets phase 4 to start placement.
						switch (stage) {
							case 1:
								switch (storyStep) {
								case 0:
									showMap = false;

									storyLines[0] = "我们的战争已经进入";
									storyLines[1] = "白热化的状态。";
									storyLines[2] = "任何阵地的丢失都会";
									storyLines[3] = "对战役产生灾难性的";
									storyLines[4] = "影响。";

									storyImage = loadImage("/bj1.png");
									textX = 10;
									textY = 42;
									lineCount = 5;
									break;
								case 1:
									storyLines[0] = "战争必须终止了。";
									storyLines[1] = "我们将不惜一切代价";
									storyLines[2] = "找出并摧毁敌人的炮";
									storyLines[3] = "兵阵地。";
									storyLines[4] = "为了自由与荣耀，";
									storyLines[5] = "为了更多的母亲们不";
									storyLines[6] = "再流泪！";

									storyImage = loadImage("/bj2.png");
									textX = 10;
									textY = 28;
									lineCount = 7;
									break;
								case 2:
									storyLines[0] = "进入最后的阵地！";
									storyLines[1] = "祝你们好运！";

									storyImage = loadImage("/bj3.png");
									textX = 10;
									textY = 70;
									lineCount = 2;
									break;
								case 3:
									showMap = true;
									break;
								case 4:
									showMap = false;
									mapImage = null;
									pointImage = null;
									passedPointImage = null;
									phase = 4;
									break;
								default:
									break;
								}
								break;
							case 2:
							case 3:
							case 4:
								switch (storyStep) {
								case 0:
									showMap = true;
									break;
								case 1:
									showMap = false;
									mapImage = null;
									pointImage = null;
									passedPointImage = null;
									phase = 4;
									break;
								default:
									break;
								}
								break;
							case 5:
								switch (storyStep) {
								case 0:
									showMap = true;
									storyLines[0] = "报告长官";
									storyLines[1] = "敌人总部已被摧毁";
									setTextTop();
									break;
								case 1:
									storyLines[0] = "接下来";
									storyLines[1] = "是更残酷的战斗";
									setTextBottom();
									break;
								case 2:
									storyLines[0] = "干的好";
									storyLines[1] = "消灭了敌人主力";
									setTextTop();
									break;
								case 3:
									storyLines[0] = "现在，我们和敌人";
									storyLines[1] = "势均力敌";
									setTextTop();
									break;
								case 4:
									storyLines[0] = "这是个好机会";
									storyLines[1] = "";
									setTextBottom();
									break;
								case 5:
									storyLines[0] = "战争即将结束";
									storyLines[1] = "击败他们！";
									setTextBottom();
									break;
								case 6:
									showMap = false;
									mapImage = null;
									pointImage = null;
									passedPointImage = null;
									phase = 4;
									break;
								default:
									break;
								}
								break;
							case 6:
								switch (storyStep) {
								case 0:
									showMap = false;

									storyLines[0] = "最终";
									storyLines[1] = "胜利女神将最美丽的";
									storyLines[2] = "微笑赐予我们";
									storyLines[3] = "战争并非最终信仰";
									storyLines[4] = "虽然一切远没有结束";
									storyLines[5] = "和平终将降临";

									textX = 10;
									textY = 42;
									lineCount = 6;
									break;
								case 1:
									storyLines[0] = "感谢您的参战";

									textX = 10;
									textY = 98;
									lineCount = 1;
									break;
								case 2:
									// 返回到第一关并播放LOGO动画
									stage = 1;
									setState((byte) 2);
									menuIndex = 0;
									break;
								default:
									break;
								}
								break;
							default:
								break;
						}

						g.setColor(0);
						g.fillRect(0, 0, 240, 320);
						if (storyImage != null) {
							g.drawImage(storyImage, 0, 0, 0);
						}

						g.setColor(0xFFFFFF);

						// The map is drawn 38 px down. Stage 5 adds the officer and soldier panels
						// at top and bottom in place of the stage title.
						if (showMap) {
							g.setClip(0, 0, 240, 320);
							g.drawImage(mapImage, 0, 38, 0);
							if (stage == 5) {
								g.drawImage(talkImage, 0, 0, 0);
								g.drawImage(officerImage, 3, 3, 0);
								g.drawImage(talkImage, 0, 282, 0);
								g.drawImage(soldierImage, 3, 285, 0);
							} else {
								g.drawString("战场 " + stage, 120, 18, Graphics.HCENTER | Graphics.TOP);
							}

							switch (stage) {
							case 1:
								switch (storyStep) {
								case 3:
									// GameUtil.frameCycle cycles 0 to 3, one step per frame, so
									// frameCycle % 2 blinks the marker every other frame.
									if (GameUtil.frameCycle % 2 == 0) {
										// battlePoints holds a map marker for each stage 1 to 5;
										// index 0 is not used. The current stage's marker shows on
										// even frameCycle values, which is two frames out of every
										// four.
										g.drawImage(pointImage, battlePoints[stage][0], battlePoints[stage][1],
												Graphics.HCENTER | Graphics.VCENTER);
									}
									break;
								default:
									break;
								}
								break;
							default:
								// From stage 2 on, the markers of earlier stages are drawn as
								// passed points before the blinking current one.
								for (byte i = 1; i < stage; i++) {
									g.drawImage(passedPointImage, battlePoints[i][0], battlePoints[i][1],
											Graphics.HCENTER | Graphics.VCENTER);
								}
								if (GameUtil.frameCycle % 2 == 0) {
									g.drawImage(pointImage, battlePoints[stage][0], battlePoints[stage][1],
											Graphics.HCENTER | Graphics.VCENTER);
								}
								break;
							}
						}

						// 文本显示完后闪烁继续图标
						if (++textTicks > lineCount << 1 && storyStep < 7 && GameUtil.frameCycle % 2 == 0) {
							g.drawImage(continueIcon, 230, textY + lineCount * 14 - 2, 0);
						}

						// 逐行展开文本
						g.setClip(0, textY, 240, textTicks << 3);

						for (int i = 0; i < storyLines.length; i++) {
							// Compares references with the literal "". This matches because every
							// blank line is assigned that same literal, so a blank built at run
							// time would still be drawn.
							if (storyLines[i] != "") {
								g.drawString(storyLines[i], textX, i * (g.getFont().getHeight() + 1) + textY,
										Graphics.LEFT | Graphics.TOP);
							}
						}
						break;
					case 4: // 选择布阵方式
						// Scroll 224 shows the player's right board while the placement mode is
						// chosen.
						scrollX = 224;
						drawBackground(g);
						drawForeground(g);

						if (!takeKey((byte) 14) && !takeKey((byte) 5)) {
							// The y of the highlight bar doubles as the selection: 123 is the
							// first option (automatic) and 140 the second (manual). Up and down
							// only act when the bar is on the other option.
							if (takeKey((byte) 11) && optionY == 140) {
								optionY = 123;
								clearKeys();
							}
							if (takeKey((byte) 13) && optionY == 123) {
								optionY = 140;
								clearKeys();
							}

							g.setColor(0);
							g.fillRect(0, 95, 240, 75);

							g.setColor(0x666666);
							g.fillRect(20, optionY, 200, 17);

							g.setColor(0xFFFFFF);
							g.drawString("布置阵地", 120, 100, Graphics.HCENTER | Graphics.TOP);
							g.drawString("自动", 120, 121, Graphics.HCENTER | Graphics.TOP);
							g.drawString("手动", 120, 138, Graphics.HCENTER | Graphics.TOP);
							break;
						}
						// Automatic placement fills all ten pieces at once and asks for
						// confirmation in phase 6. Manual placement loads the piece previews and
						// arrow icons once, enters phase 5 and resets the bar for phase 7.
						if (optionY == 123) {
							autoPlaceBuildings();
							phase = 6;
						} else if (optionY == 140) {
							if (unit1Image == null) {
								unit1Image = loadImage("/unit01.png");
								unit2Image = loadImage("/unit02.png");
								unit3Image = loadImage("/unit03.png");
								unit4Image = loadImage("/unit04.png");
								leftArrowImage = loadImage("/pleft.png");
								rightArrowImage = loadImage("/pright.png");
							}
							phase = 5;
							optionY = 123;
						}
						clearKeys();
						break;
					case 5: // 手动布阵
						scrollX = 224;
						drawBackground(g);

						if (placingUnit) {
							// 7键旋转
							if (takeKey((byte) 7)) {
								if (unitType == 2) {
									unitType = 3;
								} else if (unitType == 3) {
									unitType = 2;
								} else if (unitType == 4) {
									unitType = 5;
								} else if (unitType == 5) {
									unitType = 4;
								}
								clearKeys();
							}

							// Footprint per unitType: 1 a single cell, 2 two across, 3 two down, 4
							// three across, 5 three down, 6 a 2x2 block. extraX and extraY count
							// the cells past the cursor, and unitSlot picks the counter in
							// unitCounts.
							switch (unitType) {
							case 1:
								unitSlot = 3;
								extraY = 0;
								extraX = 0;
								cellsHigh = 1;
								cellsWide = 1;
								break;
							case 2:
								unitSlot = 2;
								extraX = 1;
								cellsWide = 2;
								extraY = 0;
								cellsHigh = 1;
								break;
							case 3:
								unitSlot = 2;
								extraY = 1;
								cellsHigh = 2;
								extraX = 0;
								cellsWide = 1;
								break;
							case 4:
								unitSlot = 1;
								extraX = 2;
								cellsWide = 3;
								extraY = 0;
								cellsHigh = 1;
								break;
							case 5:
								unitSlot = 1;
								extraY = 2;
								cellsHigh = 3;
								extraX = 0;
								cellsWide = 1;
								break;
							case 6:
								unitSlot = 0;
								extraY = 1;
								extraX = 1;
								cellsHigh = 2;
								cellsWide = 2;
								break;
							default:
								break;
							}

							// Keeps the footprint inside the 10 by 10 board, which also applies
							// after a turn: a three-down piece at row 9 is pulled up to row 7.
							if (cursorY > gridHeight - extraY - 1) {
								cursorY = (short) (gridHeight - extraY - 1);
							}
							if (cursorX > gridWidth - extraX - 1) {
								cursorX = (short) (gridWidth - extraX - 1);
							}

							// While the drop sequence runs, keys are ignored and updatePlacement
							// counts frames.
							if (confirmingPlace) {
								updatePlacement();
							} else {
								if (takeKey((byte) 11)) {
									if (cursorY > 0) {
										cursorY--;
									}
								} else if (takeKey((byte) 13) && cursorY < gridHeight - extraY - 1) {
									cursorY++;
								}

								if (takeKey((byte) 10)) {
									if (cursorX > 0) {
										cursorX--;
									}
								} else if (takeKey((byte) 12) && cursorX < gridWidth - extraX - 1) {
									cursorX++;
								}

								// Fire or 5 drops the piece only if canPlace, computed on the
								// previous frame, allows it; otherwise the key is consumed and
								// nothing happens.
								if (takeKey((byte) 14) || takeKey((byte) 5)) {
									if (canPlace) {
										confirmingPlace = true;
									}
									clearKeys();
								}

								// Key 1 leaves placement for the phase 7 question. With fewer than
								// ten pieces placed, that question offers to start over.
								if (takeKey((byte) 1)) {
									phase = 7;
									clearKeys();
								}
							}

							// Recomputes canPlace from the ready flag of each cell the piece would
							// cover on the right board. The clamp above keeps the cursor plus the
							// piece's extent inside the array.
							switch (unitType) {
							case 1:
								if (!rightGrid[cursorX][cursorY].ready) {
									canPlace = false;
									break;
								}
								canPlace = true;
								break;
							case 2:
								if (rightGrid[cursorX][cursorY].ready && rightGrid[cursorX + 1][cursorY].ready) {
									canPlace = true;
									break;
								}
								canPlace = false;
								break;
							case 3:
								if (rightGrid[cursorX][cursorY].ready && rightGrid[cursorX][cursorY + 1].ready) {
									canPlace = true;
									break;
								}
								canPlace = false;
								break;
							case 4:
								if (rightGrid[cursorX][cursorY].ready && rightGrid[cursorX + 1][cursorY].ready
										&& rightGrid[cursorX + 2][cursorY].ready) {
									canPlace = true;
									break;
								}
								canPlace = false;
								break;
							case 5:
								if (rightGrid[cursorX][cursorY].ready && rightGrid[cursorX][cursorY + 1].ready
										&& rightGrid[cursorX][cursorY + 2].ready) {
									canPlace = true;
									break;
								}
								canPlace = false;
								break;
							case 6:
								if (rightGrid[cursorX][cursorY].ready && rightGrid[cursorX + 1][cursorY].ready
										&& rightGrid[cursorX][cursorY + 1].ready
										&& rightGrid[cursorX + 1][cursorY + 1].ready) {
									canPlace = true;
									break;
								}
								canPlace = false;
								break;
							default:
								break;
							}

							// The clip limits the preview to the footprint. GameUtil.frameCycle shifts
							// the image by 0 to 3 px each frame, which animates it.
							g.setClip((cursorX << 4) + rightX - scrollX, (cursorY << 4) + leftY, 16 * cellsWide,
									16 * cellsHigh);
							if (canPlace) {
								g.drawImage(goodPlaceImage, (cursorX << 4) + rightX - scrollX - GameUtil.frameCycle,
										(cursorY << 4) + leftY, 0);
							} else {
								g.drawImage(badPlaceImage, (cursorX << 4) + rightX - scrollX - GameUtil.frameCycle,
										(cursorY << 4) + leftY, 0);
							}
							g.setClip(0, 0, 240, 320);
							g.setColor(0xFFFFFF);
							g.drawString("1键取消/7键旋转", 120, 190, Graphics.HCENTER | Graphics.TOP);
						}

						// Placed pieces are drawn over the preview. When no piece is being placed,
						// the panel below picks which piece type comes next.
						drawPlayerBoard(g);
						if (!placingUnit) {
							// Left and right choose among the four piece types, 0 to 3. Fire or 5
							// starts placing the chosen type at cell (4,4), but only if some of
							// that type remain.
							if (takeKey((byte) 10)) {
								if (unitIndex > 0) {
									unitIndex--;
								}
							} else if (takeKey((byte) 12) && unitIndex < 3) {
								unitIndex++;
							}

							if ((takeKey((byte) 14) || takeKey((byte) 5)) && unitCounts[unitIndex] > 0) {
								cursorY = 4;
								cursorX = 4;
								placingUnit = true;
							}
							clearKeys();

							// Menu order runs from the largest piece to the smallest: 0 is the 2x2
							// (type 6), 1 three-long (4), 2 two-long (2) and 3 single (1). The
							// area line, 4 - unitIndex, gives each piece's cell count, from 4 down
							// to 1.
							switch (unitIndex) {
							case 0:
								unitImage = unit4Image;
								unitType = 6;
								break;
							case 1:
								unitImage = unit3Image;
								unitType = 4;
								break;
							case 2:
								unitImage = unit2Image;
								unitType = 2;
								break;
							case 3:
								unitImage = unit1Image;
								unitType = 1;
								break;
							default:
								break;
							}

							g.setColor(0);
							g.fillRect(0, 40, 240, 60);
							g.drawImage(unitImage, 20, 45, 0);

							g.setColor(0xFFFFFF);
							g.drawString(GameUtil.getLabel(GameUtil.unitLabels[unitIndex]), 90, 45,
									Graphics.LEFT | Graphics.TOP);
							g.drawString("区域:" + (4 - unitIndex), 90, 62, Graphics.LEFT | Graphics.TOP);
							g.drawString("数量:" + unitCounts[unitIndex], 90, 79, Graphics.LEFT | Graphics.TOP);

							// Arrows show only where another type exists in that direction.
							if (unitIndex > 0) {
								g.drawImage(leftArrowImage, 10, 70, Graphics.HCENTER | Graphics.VCENTER);
							}

							if (unitIndex < 3) {
								g.drawImage(rightArrowImage, 230, 70, Graphics.HCENTER | Graphics.VCENTER);
							}
						}

						drawForeground(g);
						break;
					case 6: // 自动布阵确认
						scrollX = 224;
						drawBackground(g);
						drawPlayerBoard(g);
						drawForeground(g);
						// Key 7 clears the board and rolls a new random layout; fire or 5 accepts
						// the layout shown.
						if (!takeKey((byte) 14) && !takeKey((byte) 5)) {
							if (takeKey((byte) 7)) {
								clearPlayerBoard();
								autoPlaceBuildings();
								clearKeys();
							}
							g.setColor(0xFFFFFF);
							g.drawString("5键确定/7键重置",
									120 - g.getFont().stringWidth("5键确定/7键重置") / 2,
									g.getFont().getHeight() + 5, 0);
							break;
						}
						// Stage 1 shows the briefing (phase 50) before the battle. Later stages go
						// straight to phase 10 with the view back on the left board and the cursor
						// at (5,5).
						phase = stage == 1 ? (short) 50 : (short) 10;
						scrollX = 0;
						cursorY = 5;
						cursorX = 5;
						clearKeys();
						break;
					case 7: // 手动布阵确认
						// Uses the same two-option bar as phase 4, but the meaning depends on
						// whether all ten pieces are down. With ten, option 1 starts the battle
						// and option 2 starts over. With fewer, option 1 starts over and option 2
						// returns to placement keeping the pieces.
						if (!takeKey((byte) 14) && !takeKey((byte) 5)) {
							if (takeKey((byte) 11) && optionY == 140) {
								optionY = 123;
								clearKeys();
								break;
							}
							if (takeKey((byte) 13) && optionY == 123) {
								optionY = 140;
								clearKeys();
								break;
							}

							g.setColor(0);
							g.fillRect(0, 95, 240, 60);

							g.setColor(0x666666);
							g.fillRect(20, optionY, 200, 17);

							g.setColor(0xFFFFFF);

							if (buildingCount == 10) {
								g.drawString("确定布阵吗？", 120, 100, Graphics.HCENTER | Graphics.TOP);
								g.drawString("是的", 120, 118, Graphics.HCENTER | Graphics.TOP);
								g.drawString("重新布阵", 120, 134, Graphics.HCENTER | Graphics.TOP);
								break;
							}
							g.drawString("重新布阵吗？", 120, 100, Graphics.HCENTER | Graphics.TOP);
							g.drawString("是的", 120, 118, Graphics.HCENTER | Graphics.TOP);
							g.drawString("不了", 120, 134, Graphics.HCENTER | Graphics.TOP);
							break;
						}
						if (optionY == 123) {
							if (buildingCount == 10) {
								// The placement images are not needed during battle, so they are
								// released; phase 4 reloads them if manual placement is chosen
								// again.
								if (unit1Image != null) {
									unit1Image = null;
									unit2Image = null;
									unit3Image = null;
									unit4Image = null;
									leftArrowImage = null;
									rightArrowImage = null;
								}

								phase = stage == 1 ? (short) 50 : (short) 10;
								scrollX = 0;
								cursorY = 5;
								cursorX = 5;
							} else {
								clearPlayerBoard();
								resetUnitCounts();

								placingUnit = false;
								unitIndex = 0;

								phase = 5;
							}
						} else if (optionY == 140) {
							if (buildingCount == 10) {
								clearPlayerBoard();
								resetUnitCounts();

								placingUnit = false;
								unitIndex = 0;
							}
							phase = 5;

							optionY = 123;
						}
						clearKeys();
						break;
					case 10: // 正常战斗
						// Air support starts by itself on the player's turn once more than three
						// rounds have passed. It happens only in stages 1 to 3 and once per stage.
						if (turnCount > 3 && playerTurn && airSupportLeft > 0 && stage < 4) {
							phase = 15;
							airSupportLeft--;
						}
						if (playerTurn) {
							if (playerFiring) {
								frame++;

								// Player shot timeline in frames: 1 shows the firing overlay, 7
								// hides it, 12 resolves the shot on the cursor cell, and 22 passes
								// the turn or, after a hit, lets the player fire again. At the 100
								// ms frame minimum the shot lands about 1.2 s after the key.
								switch (frame) {
								case 1:
									fireOverlay = playerFireImage;
									showFire = true;
									fireFrame = 0;
									break;
								case 7:
									showFire = false;
									break;
								case 12:
									playerFire();
									break;
								case 22:
									advanceTurn();
									frame = 0;
									playerFiring = false;
									showCombo = false;
									break;
								default:
									break;
								}
							} else {
								// Aiming moves one cell per frame while a direction is held, since
								// takeKey also reports held keys.
								if (takeKey((byte) 11)) {
									if (cursorY > 0) {
										cursorY--;
									}
								} else if (takeKey((byte) 13) && cursorY < mapRows - 1) {
									cursorY++;
								}

								if (takeKey((byte) 10)) {
									if (cursorX > 0) {
										cursorX--;
									}
								} else if (takeKey((byte) 12) && cursorX < gridWidth - 1) {
									cursorX++;
								}

								// A shot starts only on a cell not yet hit; confirming on an old
								// cell just consumes the key.
								if (takeKey((byte) 14) || takeKey((byte) 5)) {
									if (!leftGrid[cursorX][cursorY].hit) {
										playerFiring = true;
									}
									clearKeys();
								}

								// 7键切换网格显示
								if (takeKey((byte) 7)) {
									if (showGrid) {
										showGrid = false;
									} else {
										showGrid = true;
									}
									clearKeys();
								}

								// 光标移出屏幕时卷动地图
								if (playerTurn) {
									// Keeps the cursor among the ten visible columns. If cursorX
									// is left of the view, the view starts at it; if it is ten or
									// more columns to the right, the view ends at it, so cursorX
									// 12 would give scrollX (12 - 9) * 16 = 48. With the 10-column
									// board and scrollX 0 on the player's turn, the view does not
									// move.
									if (cursorX - (scrollX >> 4) < 0) {
										scrollX = cursorX << 4;
									} else if (cursorX - (scrollX >> 4) >= 10) {
										scrollX = cursorX - 10 + 1 << 4;
									}
								}
							}
						} else {
							frame++;

							// Enemy shot timeline: 3 shows the overlay, 9 hides it, 14 fires and
							// 24 passes the turn. At frame 14, a hunt in progress picks its method
							// by huntPhase; otherwise a random shot is taken.
							switch (frame) {
							case 3:
								fireOverlay = enemyFireImage;
								showFire = true;
								fireFrame = 0;
								break;
							case 9:
								showFire = false;
								break;
							case 14:
								if (hunting) {
									switch (huntPhase) {
									case 1:
										probeAroundHit();
										break;
									case 2:
										followHitLine();
										break;
									case 3:
										reverseFromFirstHit();
										break;
									default:
										break;
									}
									break;
								}
								if (!hunting) {
									randomEnemyShot();
								}
								break;
							case 24:
								advanceTurn();
								frame = 0;
								showCombo = false;
								break;
							default:
								break;
							}
						}

						// Drawing order matters: background, enemy board, player board and
						// foreground trees come first, then the cursor, the shot flashes, the
						// firing overlay and the combo number on top.
						tickShake();
						drawBackground(g);
						drawEnemyBoard(g);
						drawPlayerBoard(g);
						drawForeground(g);

						// 画当前光标
						if (playerTurn) {
							// The cursor frame is drawn one pixel up and left of the cell. The
							// target animation is a strip of 23 px frames, stepped by frameCycle
							// and clipped to one frame.
							g.drawImage(cursorImage, (cursorX << 4) + leftX - scrollX - 1, (cursorY << 4) + leftY - 1, 0);

							if (!leftGrid[cursorX][cursorY].hit) {
								g.setClip((cursorX << 4) + leftX - scrollX - 3, (cursorY << 4) + leftY - 3, 23, 23);
								g.drawImage(targetImage, (cursorX << 4) + leftX - scrollX - 3,
										(cursorY << 4) + leftY - 3 - GameUtil.frameCycle * 23, 0);
							}
						}

						// 刷新实弹效果
						drawEffects(g);

						if (showFire) {
							// 炮效果
							g.setClip(0, 100, 240, 49);
							g.drawImage(fireOverlay, 0, 100, 0);
							fireFrame++;
						}

						// 连击数字
						if (showCombo && comboCount > 1) {
							// The combo number sits above the player's cursor or the enemy's shot
							// cell and rises one pixel per frame as frame grows. It is kept
							// between x 24 and x 140 so both digits stay on screen.
							int x;
							int y;

							if (playerTurn) {
								x = (cursorX << 4) + leftX - scrollX;
								y = (cursorY << 4) + leftY - frame + 8;
							} else {
								x = (shotX << 4) + leftX;
								y = (shotY << 4) + leftY - frame + 10;
							}

							// 不让数字超出屏幕
							if (x > 140) {
								x = 140;
							}
							if (x < 24) {
								x = 24;
							}

							g.drawImage(comboImage, x + 1, y, Graphics.LEFT | Graphics.VCENTER);
							// Each digit is drawn through an 11 by 14 clip, with the number strip
							// shifted 11 px per digit value so a different cell falls inside the
							// clip. The tens digit uses a second clip 11 px further left, so 12
							// draws the 2 first and then the 1.
							g.setClip(x - 12, y - 7, 11, 14);
							g.drawImage(numberImage, x - 1 + comboCount % 10 * 11, y, Graphics.RIGHT | Graphics.VCENTER);

							if (comboCount >= 10) {
								g.setClip(x - 23, y - 7, 11, 14);
								g.drawImage(numberImage, x - 12 + comboCount / 10 * 11, y,
										Graphics.RIGHT | Graphics.VCENTER);
							}
						}
						break;
					case 15: // 空中支援
						drawBackground(g);
						drawEnemyBoard(g);
						drawPlayerBoard(g);

						// airStrike runs the timed sequence until frame 65 sets choosingTarget.
						// The player then aims with the same keys as in battle, and confirming
						// copies the cursor into strikeX and strikeY and lets the sequence go on.
						if (!choosingTarget) {
							airStrike();
						} else {
							if (takeKey((byte) 11)) {
								if (cursorY > 0) {
									cursorY--;
								}
							} else if (takeKey((byte) 13) && cursorY < mapRows - 1) {
								cursorY++;
							}

							if (takeKey((byte) 10)) {
								if (cursorX > 0) {
									cursorX--;
								}
							} else if (takeKey((byte) 12) && cursorX < gridWidth - 1) {
								cursorX++;
							}

							if (takeKey((byte) 14) || takeKey((byte) 5)) {
								strikeX = cursorX;
								strikeY = cursorY;
								choosingTarget = false;
								clearKeys();
							}

							if (takeKey((byte) 7)) {
								if (showGrid) {
									showGrid = false;
								} else {
									showGrid = true;
								}
								clearKeys();
							}

							g.setClip((cursorX << 4) + leftX - scrollX - 3, (cursorY << 4) + leftY - 3, 23, 23);
							g.drawImage(strikeTargetImage, (cursorX << 4) + leftX - scrollX - 3,
									(cursorY << 4) + leftY - 3 - GameUtil.frameCycle * 23, 0);
							g.setClip(0, 0, 240, 320);
						}

						drawForeground(g);
						drawEffects(g);

						// The top panel slides in 6 px per frame for six frames and then 2 px,
						// reaching 38. At that value the panel, drawn at topTalkY - 38, sits at
						// the top edge, and its text appears. When hidden it slides back 6 px per
						// frame and switches off at 0 or below.
						if (showTopTalk) {
							if (hideTopTalk) {
								if (topTalkY <= 0) {
									topTalkY = 0;
									showTopTalk = false;
									hideTopTalk = false;
								} else {
									topTalkY -= 6;
									topTalkStep = 0;
								}
							} else if (topTalkStep < 6) {
								topTalkStep++;
								topTalkY += 6;
							} else if (topTalkStep < 7) {
								topTalkStep++;
								topTalkY += 2;
							}

							g.drawImage(talkImage, 0, topTalkY - 38, 0);
							g.drawImage(officerImage, 3, topTalkY - 35, 0);

							if (topTalkStep >= 7) {
								g.drawString("请求空中支援!", 40, 5, Graphics.LEFT | Graphics.TOP);
							}
						}

						// The bottom panel moves the same way from the bottom edge; fully in, its
						// top is at 320 - 38 - 50 = 232.
						if (showBottomTalk) {
							if (hideBottomTalk) {
								if (bottomTalkY <= 0) {
									bottomTalkY = 0;
									showBottomTalk = false;
									hideBottomTalk = false;
								} else {
									bottomTalkY -= 6;
									bottomTalkStep = 0;
								}
							} else if (bottomTalkStep < 6) {
								bottomTalkStep++;
								bottomTalkY += 6;
							} else if (bottomTalkStep < 7) {
								bottomTalkStep++;
								bottomTalkY += 2;
							}

							g.drawImage(talkImage, 0, 320 - bottomTalkY - 50, 0);
							g.drawImage(soldierImage, 3, 320 - bottomTalkY + 3 - 50, 0);

							if (bottomTalkStep >= 7) {
								g.drawString("报告目标位置!", 40, 240, Graphics.LEFT | Graphics.TOP);
							}
						}

						// 飞机轰炸
						if (planeFlying) {
							// Starting at x 240 and moving 15 px per frame, the plane passes x -60
							// after 21 frames and is no longer drawn.
							planeX -= 15;
							g.drawImage(planeImage, planeX, planeY, 0);

							if (planeX < -60) {
								planeFlying = false;
							}
						}
						break;
					case 20: // 胜负画面
						// Shows the result image for 39 frames, chosen by whether the player has
						// pieces left. Then a loss returns to the main menu, and a win starts the
						// next stage at its story.
						if (++frame < 40) {
							if (buildingCount == 0) {
								if (failImage == null) {
									failImage = loadImage("/gamefailed.png");
								}
								g.drawImage(failImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
								break;
							}
							if (winImage == null) {
								winImage = loadImage("/gameacc.png");
							}
							g.drawImage(winImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
							break;
						}
						if (buildingCount == 0) {
							// 失败回到主菜单
							setState((byte) 3);
							menuIndex = 0;
							break;
						}
						// 进入下一关
						stage++;
						startStage();
						phase = 0;
						break;
					case 50: // 第一关开战提示
						drawBackground(g);
						drawEnemyBoard(g);
						drawPlayerBoard(g);
						drawForeground(g);
						// First-stage briefing over the battlefield; fire or 5 starts the battle.
						if (takeKey((byte) 14) || takeKey((byte) 5)) {
							phase = 10;
							clearKeys();
						}
						g.setColor(0);
						g.fillRect(0, 125, 240, 220);
						g.setColor(0xFFFFFF);
						g.drawString("敌方阵地的伪装很", 20, 135, Graphics.LEFT | Graphics.TOP);
						g.drawString("完美，我们需要持", 20, 165, Graphics.LEFT | Graphics.TOP);
						g.drawString("续攻击瓦解他们", 20, 195, Graphics.LEFT | Graphics.TOP);
						g.drawString("祝你们好运", 20, 225, Graphics.LEFT | Graphics.TOP);
						g.drawString("按5键继续", 120, 255, Graphics.HCENTER | Graphics.TOP);
						break;
					default:
						break;
					}
					break;

				case 5:
					// Key 17 (code -6) returns to the main menu.
					if (takeKey((byte) 17)) {
						setState((byte) 3);
					}
					g.setColor(0);
					g.fillRect(0, 0, 240, 320);
					g.setColor(0xFFFFFF);
					g.drawString("读取记录，按左软键返回", 10, 10, Graphics.LEFT | Graphics.TOP);
					break;

				case 6: // 帮助
					// Help stays open only while the last press was -6, -5 or 5. Otherwise
					// handleSoftKeys returns to the pause menu or the main menu.
					handleSoftKeys();
					g.setColor(0);
					g.fillRect(0, 0, 240, 320);

					if (backgroundImage != null) {
						g.drawImage(backgroundImage, 0, 0, 0);
					}
					if (helpImage != null) {
						g.drawImage(helpImage, 8, 28, 0);
					}
					g.drawImage(backImage, 182, 297, 0);
					break;

				case 7: // 声音设置
					// Keys 17 and fire confirm the sound choice, which left and right have already
					// applied to GameUtil.soundOn. Key 18 cancels and restores the value saved on
					// entry. Either way the screen returns to the pause menu if it was opened from
					// there, and otherwise to the main menu.
					if (!takeKey((byte) 17) && !takeKey((byte) 14)) {
						if (takeKey((byte) 18)) {
							GameUtil.soundOn = soundSetting;
							if (fromPause) {
								setState((byte) 11);
							} else {
								setState((byte) 3);
							}
							clearKeys();
							break;
						}

						g.setColor(0);
						g.fillRect(0, 0, 240, 320);

						if (backgroundImage != null) {
							g.drawImage(backgroundImage, 0, 0, 0);
						}

						// The selection frame sits at x 110 over "on" and at 150 over "off"; each
						// key acts only when the frame is on the other choice.
						if (takeKey((byte) 10) && soundCursorX == 150) {
							// 打开声音
							GameUtil.soundOn = true;
							soundCursorX = 110;
							clearKeys();
						}
						if (takeKey((byte) 12) && soundCursorX == 110) {
							// 关闭声音
							GameUtil.soundOn = false;
							soundCursorX = 150;
							clearKeys();
						}

						g.drawImage(settingsImage, 120, 79, Graphics.HCENTER | Graphics.VCENTER);
						g.drawImage(soundImage, 60, 109, 0);
						g.drawImage(selectFrameImage, soundCursorX, 106, 0);
						g.drawImage(onImage, 120, 109, 0);
						g.drawImage(offImage, 160, 108, 0);
						g.setColor(0xFFFFFF);
						g.drawString("确定", 2, 315, Graphics.LEFT | Graphics.BOTTOM);
						g.drawString("取消", 238, 315, Graphics.RIGHT | Graphics.BOTTOM);

						g.drawImage(okImage, 0, 297, 0);
						g.drawImage(backImage, 182, 297, 0);
						break;
					}
					if (fromPause) {
						setState((byte) 11);
					} else {
						setState((byte) 3);
					}
					clearKeys();
					break;

				case 8: // 关于
					handleSoftKeys();
					g.setColor(0);
					g.fillRect(0, 0, 240, 320);
					if (backgroundImage != null) {
						g.drawImage(backgroundImage, 0, 0, 0);
					}
					String[] aboutLines = {"发行商：", "示例发行公司", "公司网站：", "www.publisher.example",
							"客服电话：", "000-00000000", "客服邮箱：", "support@publisher.example"};
					g.setColor(255, 255, 255);
					for (int i = 0; i < aboutLines.length; i++) {
						g.drawString(aboutLines[i], 6, 10 + i * (g.getFont().getHeight() + 1), 0);
					}
					g.drawImage(backImage, 182, 297, 0);
					break;

				case 9:
					drawRanks(g);
					break;

				case 10:
					drawNameEntry(g);
					break;

				case 11:
					drawMenu(g);
					break;

				case 12: // 标题画面
					// Any key press on the title skips to the main menu. The press-key image shows
					// when frameCycle % 3 is 0, which, with frameCycle cycling 0 to 3, is two
					// frames out of four.
					if (keyPresses != 0) {
						titleSkipped = true;
					}
					if (titleSkipped) {
						setState((byte) 3);
						clearKeys();
						break;
					}
					if (titleImage == null) {
						titleImage = GameUtil.createImage("/title.png");
					}
					if (pressKeyImage == null) {
						pressKeyImage = GameUtil.createImage("/renyi.png");
					}
					g.setColor(0);
					g.fillRect(0, 0, 240, 320);
					g.setClip(0, 0, 240, 320);
					g.drawImage(titleImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
					g.setColor(0x00FF00);
					blinkPhase = (byte) (GameUtil.frameCycle % 3);
					if (blinkPhase == 0) {
						g.drawImage(pressKeyImage, 120, 280, Graphics.HCENTER | Graphics.VCENTER);
					}
					break;

				case 13: // 游戏LOGO及声音询问
					// Shows the game logo for 20 frames and draws the sound question from frame
					// 30. The answer is read in keyPressed, so keys work from the very first
					// frame.
					logoTicks++;
					if (logoTicks <= 20) {
						if (gameLogoImage != null) {
							g.setColor(0);
							g.fillRect(0, 0, 240, 320);
							g.drawImage(gameLogoImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
						}
						break;
					}
					if (logoTicks >= 30) {
						g.drawImage(soundAskImage, 0, 320 - soundAskImage.getHeight(), 0);
					}
					break;

				case 14: // 退出画面
					// The exit image is loaded on the first paint of this state, which draws
					// nothing else; later paints show it.
					if (exitImage == null) {
						exitImage = Image.createImage("/logo/exit.png");
						break;
					}
					g.setColor(0);
					g.fillRect(0, 0, this.getWidth(), this.getHeight());
					g.drawImage(exitImage, this.getWidth() >> 1, this.getHeight() >> 1,
							Graphics.HCENTER | Graphics.VCENTER);

					g.setColor(255, 255, 255);
					g.drawString("确定", 2, this.getHeight() - 20, 0);
					g.drawString("退出", this.getWidth() - 40, this.getHeight() - 20, 0);
					break;

				case 15: // 退出确认
					g.setColor(0);
					g.fillRect(0, 0, this.getWidth(), this.getHeight());
					g.setColor(255, 255, 255);
					g.drawString("是否退出游戏？", this.getWidth() >> 1, this.getHeight() >> 1,
							Graphics.HCENTER | Graphics.TOP);
					g.drawString("否", 2, this.getHeight() - 20, 0);
					g.drawString("是", this.getWidth() - 22, this.getHeight() - 20, 0);
					break;

				case 16: // 返回游戏
					g.setColor(0);
					g.fillRect(0, 0, this.getWidth(), this.getHeight());
					g.setColor(-1);

					String s1 = "返回游戏";
					g.drawString(s1, this.getWidth() / 2 - g.getFont().stringWidth(s1) / 2,
							this.getHeight() / 2 - g.getFont().getHeight() / 2, 0);
					g.drawString("返回", 3, this.getHeight() - g.getFont().getHeight() - 2, 0);
					break;

				default:
					break;
			}
		} catch (Exception err) {
		} finally {
			keyPresses = 0;
		}

		// Everything above draws into 240 by 320. On a larger canvas the areas right of x 240 and
		// below y 320 are filled white.
		g.setClip(0, 0, this.getWidth(), this.getHeight());

		// 补齐两个方向的填充边距
		g.setColor(0xFFFFFF);
		g.fillRect(240, 0, this.getWidth() - 240, this.getHeight());
		g.fillRect(0, 320, 240, this.getHeight() - 320);
	}

	/**
	 * 启动线程
	 */
	public final synchronized void start() {
		// Each call starts a new thread. run() keeps looping only in the thread stored last, so an
		// older thread ends at its next check.
		gameThread = new Thread(this);
		gameThread.start();
	}

	/**
	 * 停止线程
	 */
	public final synchronized void stop() {
		// Clearing the reference stops run() after its current frame; the thread is not
		// interrupted.
		gameThread = null;
	}

	/**
	 * 线程运行函数
	 */
	public final void run() {
		// Frame loop: it advances frameCycle, then repaints at once while the canvas is shown,
		// then waits so that each frame takes at least 100 ms; a 30 ms paint waits 70 ms more,
		// while a slower frame only yields. Exceptions are swallowed so the loop keeps going.
		Thread thisThread = Thread.currentThread();

		while (thisThread == gameThread) {
			try {
				// Frame counter cycling 0 to 3. It drives blinking (frameCycle % 2, frameCycle % 3)
				// and sprite frame offsets such as frameCycle * 23.
				if (++GameUtil.frameCycle == 4) {
					GameUtil.frameCycle = 0;
				}

				frameTime = System.currentTimeMillis();

				if (this.isShown()) {
					repaint();
					serviceRepaints();
				}

				frameTime = System.currentTimeMillis() - frameTime;

				// 每帧至少100毫秒
				if (frameTime < 100L) {
					synchronized (this) {
						this.wait(100L - frameTime);
					}
				} else {
					Thread.yield();
				}
			} catch (Exception err) {
			}
		}
	}

	/**
	 * 按键事件
	 */
	protected final void keyPressed(int keyCode) {
		// Records the key in two ways: its raw code sets one bit and its game action sets another,
		// so a key the device maps to both sets two bits. keyPresses then copies every held bit as
		// a fresh press, and a few states act on the key here instead of in paint.
		switch (keyCode) {
		case -7:
			keyStates |= 0x40000;
			confirmPressed = false;
			break;
		case -6:
			keyStates |= 0x20000;
			confirmPressed = true;
			break;
		case -5:
			keyStates |= 0x80000;
			confirmPressed = true;
			break;
		case Canvas.KEY_POUND:
			keyStates |= 0x10000;
			break;
		case Canvas.KEY_STAR:
			keyStates |= 0x8000;
			break;
		case Canvas.KEY_NUM0:
			keyStates |= 1;
			break;
		case Canvas.KEY_NUM1:
			keyStates |= 2;
			break;
		case Canvas.KEY_NUM2:
			keyStates |= 4;
			break;
		case Canvas.KEY_NUM3:
			keyStates |= 8;
			break;
		case Canvas.KEY_NUM4:
			keyStates |= 0x10;
			break;
		case Canvas.KEY_NUM5:
			keyStates |= 0x20;
			confirmPressed = true;
			break;
		case Canvas.KEY_NUM6:
			keyStates |= 0x40;
			break;
		case Canvas.KEY_NUM7:
			keyStates |= 0x80;
			break;
		case Canvas.KEY_NUM8:
			keyStates |= 0x100;
			break;
		case Canvas.KEY_NUM9:
			keyStates |= 0x200;
			break;
		default:
			break;
		}

		switch (getGameAction(keyCode)) {
		case Canvas.UP:
			keyStates |= 0x800;
			break;
		case Canvas.LEFT:
			keyStates |= 0x400;
			break;
		case Canvas.RIGHT:
			keyStates |= 0x1000;
			break;
		case Canvas.DOWN:
			keyStates |= 0x2000;
			break;
		case Canvas.FIRE:
			keyStates |= 0x4000;
			break;
		default:
			break;
		}

		// 当前按键记录得到更新
		keyPresses = keyStates;

		switch (state) {
		// The main menu is handled here on the key event rather than in paint. Up or left move up
		// and down or right move down, wrapping between items 0 and 5, and fire or key 17 runs the
		// item.
		case 3: // 主菜单
			if (!takeKey((byte) 14) && !takeKey((byte) 17)) {
				if (!takeKey((byte) 10) && !takeKey((byte) 11)) {
					if (takeKey((byte) 12) || takeKey((byte) 13)) {
						menuIndex++;
						if (menuIndex >= 6) {
							menuIndex = 0;
						}
					}
				} else {
					menuIndex--;
					if (menuIndex < 0) {
						menuIndex = 5;
					}
				}
			} else {
				activateMenuItem();
			}
			clearKeys();
			return;
		case 4:
			return;
		case 10: // 输入名字界面
			// Name entry: key 17, key 19 or 5 enter the selected cell, key 18 finishes, and the
			// directions move through the 28-cell grid with wrap-around. Up and down jump 7 cells,
			// one row, so up from D (3) gives 3 - 7 + 28 = 24, which is Y.
			if (!takeKey((byte) 17) && !takeKey((byte) 19) && !takeKey((byte) 5)) {
				if (takeKey((byte) 18)) {
					// Finishing puts the name into the sixth slot with score 0 and saves.
					// saveRanks sorts first and writes only the top five.
					setState((byte) 9);
					rankNames[rankNames.length - 1] = String.valueOf(nameChars);
					rankScores[rankScores.length - 1] = 0;
					saveRanks();
					nameChars = null;
				} else if (takeKey((byte) 10)) {
					letterIndex--;
					if (letterIndex < 0) {
						letterIndex = 27;
					}
				} else if (takeKey((byte) 12)) {
					letterIndex++;
					if (letterIndex >= 28) {
						letterIndex = 0;
					}
				} else if (takeKey((byte) 11)) {
					letterIndex -= 7;
					if (letterIndex < 0) {
						letterIndex += 28;
					}
				} else if (takeKey((byte) 13)) {
					letterIndex += 7;
					if (letterIndex >= 28) {
						letterIndex -= 28;
					}
				}
			} else {
				// A letter or '_' is written at the cursor, which then moves right, stopping at
				// the third position. Backspace only moves the cursor left and leaves the
				// character in place.
				switch (letterIndex) {
				case 26: // _
					nameChars[nameCursor] = '_';
					if (nameCursor < 2) {
						nameCursor++;
					}
					break;
				case 27: // 退格
					if (nameCursor > 0) {
						nameCursor--;
					}
					break;
				default: // 字母
					nameChars[nameCursor] = (char) (letterIndex + 'A');
					if (nameCursor < 2) {
						nameCursor++;
					}
					break;
				}
			}
			clearKeys();
			break;
		case 13: // 是否开启声音
			// Sound question: key 17 turns sound on and key 18 turns it off; both go on to the
			// logo animation.
			if (takeKey((byte) 17)) {
				GameUtil.soundOn = true;
				setState((byte) 2);
				return;
			}
			if (takeKey((byte) 18)) {
				GameUtil.soundOn = false;
				setState((byte) 2);
				return;
			}
			break;
		case 14: // 退出画面
			// Exit screen: key 17 hands a link request to the platform and then closes the MIDlet,
			// staying on this screen if the request throws. Key 18 closes at once.
			if (takeKey((byte) 17)) {
				try {
					CovertMIDlet.instance.platformRequest("http://portal.example/spchannel.do?url=http://games.example/wap/s.do?j=3channel");
					stop();
					midlet.notifyDestroyed();
					return;
				} catch (Exception err) {
					System.out.println("Http错误");
					return;
				}
			}
			if (takeKey((byte) 18)) {
				stop();
				midlet.notifyDestroyed();
				return;
			}
			break;
		case 15: // 退出确认
			// Exit question: key 17 returns to the main menu and key 18 shows the exit screen.
			if (takeKey((byte) 17)) {
				setState((byte) 3);
				return;
			}
			if (takeKey((byte) 18)) {
				setState((byte) 14);
				return;
			}
			break;
		case 16: // 返回游戏
			// Resume: restores the state saved when the canvas was hidden, rerunning its setup,
			// and restarts the music if sound is on. Nothing happens until the canvas has been
			// hidden once.
			if (takeKey((byte) 17) && savedState != -1) {
				state = savedState;
				setState(savedState);
				if (GameUtil.soundOn) {
					music.play();
				}
				clearKeys();
				return;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 松开按键事件
	 */
	protected final void keyReleased(int keyCode) {
		// Clears the bits that keyPressed set for this key. keyPresses is left alone, so a key
		// pressed and released within one frame is still seen once.
		switch (keyCode) {
		case -7:
			keyStates &= ~0x40000;
			break;
		case -6:
			keyStates &= ~0x20000;
			break;
		case -5:
			keyStates &= ~0x80000;
			break;
		case Canvas.KEY_POUND:
			keyStates &= ~0x10000;
			break;
		case Canvas.KEY_STAR:
			keyStates &= ~0x8000;
			break;
		case Canvas.KEY_NUM0:
			keyStates &= ~1;
			break;
		case Canvas.KEY_NUM1:
			keyStates &= ~2;
			break;
		case Canvas.KEY_NUM2:
			keyStates &= ~4;
			break;
		case Canvas.KEY_NUM3:
			keyStates &= ~8;
			break;
		case Canvas.KEY_NUM4:
			keyStates &= ~0x10;
			break;
		case Canvas.KEY_NUM5:
			keyStates &= ~0x20;
			break;
		case Canvas.KEY_NUM6:
			keyStates &= ~0x40;
			break;
		case Canvas.KEY_NUM7:
			keyStates &= ~0x80;
			break;
		case Canvas.KEY_NUM8:
			keyStates &= ~0x100;
			break;
		case Canvas.KEY_NUM9:
			keyStates &= ~0x200;
			break;
		default:
			break;
		}

		switch (getGameAction(keyCode)) {
		case Canvas.UP:
			keyStates &= ~0x800;
			break;
		case Canvas.LEFT:
			keyStates &= ~0x400;
			break;
		case Canvas.RIGHT:
			keyStates &= ~0x1000;
			break;
		case Canvas.DOWN:
			keyStates &= ~0x2000;
			break;
		case Canvas.FIRE:
			keyStates &= ~0x4000;
			break;
		default:
			break;
		}
	}

	/**
	 * 判断该键是否按下, 新按下的键只报告一次
	 * 
	 * @param key 按键位序号
	 * @return
	 */
	private boolean takeKey(byte key) {
		// A set bit in keyPresses is a new press: it is reported and cleared, so a second test in
		// the same frame sees only the held state. Otherwise a key held in keyStates reports true
		// on every call, which repeats it at frame rate until it is released or clearKeys runs.
		if (((keyPresses >>> key) & 1) == 1) {
			keyPresses &= ~(1 << key);
			return true;
		}
		if (((keyStates >>> key) & 1) == 1) {
			return true;
		}
		return false;
	}

	/**
	 * 清除所有键盘按下事件
	 */
	private void clearKeys() {
		// Forgets held keys as well as presses, so a key that is still held stays silent until it
		// is pressed again.
		keyPresses = 0;
		keyStates = 0;
	}

	/**
	 * 按下右软键时返回菜单
	 */
	private void handleSoftKeys() {
		// Tests confirmPressed rather than a key bit, so it acts on every paint in which the most
		// recent press was not -6, -5 or 5.
		if (!confirmPressed) {
			if (fromPause) {
				setState((byte) 11);
				return;
			}
			setState((byte) 3);
		}
	}

	public final void commandAction(Command c, Displayable d) {
	}

	/**
	 * 重新显示时恢复音乐
	 */
	protected final void showNotify() {
		// savedState stays -1 until hideNotify first runs, so showing the canvas for the first
		// time does not start music here.
		if (GameUtil.soundOn && savedState != -1) {
			music.play();
		}
	}

	/**
	 * Draws one logoScript row: a black screen, the background, then up to three tiles. A type 5
	 * tile uses its offset only as a marker choosing logoPart1, logoImages[5], logoPart2 or
	 * nothing. Any other type draws logoImages[type] centred at y 156 plus the offset, in its own
	 * column unless type 3 or 4 moves it to the left or right column.
	 */
	private void drawLogo(Graphics g) {
		g.setClip(0, 0, g.getClipWidth(), g.getClipHeight());
		g.setColor(0);
		g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
		g.drawImage(logoBackground, 120, 160, Graphics.HCENTER | Graphics.VCENTER);

		for (int i = 0; i < 3; i++) {
			if (logoScript[logoStep][i << 1] != -1) {
				int x = logoColumns[i] + 32;
				if (logoScript[logoStep][i << 1] == 3) {
					x = logoColumns[0] + 32;
				} else if (logoScript[logoStep][i << 1] == 4) {
					x = logoColumns[2] + 32;
				}

				if (logoScript[logoStep][i << 1] == 5) {
					// Small x corrections for the two part images, indexed by column.
					int[] dx = {0, -1, -1};
					if (logoScript[logoStep][(i << 1) + 1] == flashOffsets[0]) {
						g.drawImage(logoPart1, x + dx[i], 129, Graphics.HCENTER | Graphics.TOP);
					} else if (logoScript[logoStep][(i << 1) + 1] == flashOffsets[1]) {
						g.drawImage(logoImages[logoScript[logoStep][i << 1]], x, 156, Graphics.HCENTER | Graphics.VCENTER);
					} else if (logoScript[logoStep][(i << 1) + 1] == flashOffsets[2]) {
						g.drawImage(logoPart2, x + dx[i], 128, Graphics.HCENTER | Graphics.TOP);
					}
				} else {
					g.drawImage(logoImages[logoScript[logoStep][i << 1]], x,
							logoScript[logoStep][(i << 1) + 1] + 100 + 56, Graphics.HCENTER | Graphics.VCENTER);
				}
			}
		}
	}

	/**
	 * Runs the selected main menu item. Start resets to stage 1 and enters loading. Sound saves
	 * the current setting and places the selection frame on it. Help and about open their screens.
	 * Item 4 hands a link request to the platform and closes the MIDlet, and exit asks first.
	 */
	private void activateMenuItem() {
		switch (menuIndex) {
		case 0: // 开始游戏
			stage = 1;
			// With loadDone false, state 1 loads step by step; images already loaded are skipped
			// by their null checks.
			loadDone = false;
			setState((byte) 1);
			return;

		case 1: // 声音
			soundSetting = GameUtil.soundOn;
			soundCursorX = soundSetting ? 110 : 150;
			setState((byte) 7);
			return;

		case 2: // 帮助
			setState((byte) 6);
			return;

		case 3: // 关于
			setState((byte) 8);
			return;

		case 4: // 更多游戏
			try {
				CovertMIDlet.instance.platformRequest("http://portal.example/spchannel.do?url=http://games.example/wap/s.do?j=3channel");
				stop();
				midlet.notifyDestroyed();
				return;
			} catch (Exception err) {
				System.out.println("Http错误");
				return;
			}

		case 5: // 退出
			setState((byte) 15);
			break;
		default:
			break;
		}
	}

	/**
	 * Returns null when the image cannot be created, and callers use whatever comes back.
	 */
	private static Image loadImage(String resfile) {
		Image image = null;
		try {
			image = Image.createImage(resfile);
		} catch (Exception err) {
		}
		return image;
	}

	/**
	 * Two-line text beside the top panel, 40 px in from the left.
	 */
	private void setTextTop() {
		//文本在上
		textX = 40;
		textY = 4;
		lineCount = 2;
	}

	private void setTextBottom() {
		//文本在下
		textX = 40;
		textY = 174;
		lineCount = 2;
	}

	/**
	 * 暂停菜单
	 */
	private void drawMenu(Graphics g) {
		// Pause menu, read and drawn inside paint. In the quit question, key 18 returns to the
		// game, and key 17 abandons it for the main menu and clears fromPause. Otherwise up or
		// left and down or right move through items 0 to 3 with wrap, and fire or 17 picks one;
		// sound and help set fromPause so they return here.
		if (confirmQuit) {
			if (takeKey((byte) 18)) {
				pauseIndex = 0;
				confirmQuit = false;
				setState((byte) 4);
			} else if (takeKey((byte) 17)) {
				// 放弃当前游戏
				confirmQuit = false;
				setState((byte) 3);
				pauseIndex = 0;
				menuIndex = 0;
				fromPause = false;
			}
			clearKeys();

			g.setColor(0xffffff);
			g.fillRect(0, 135, 240, 90);
			g.fillRect(0, 300, 240, 20);
			g.setColor(0x000000);
			g.drawString("放弃游戏返回主菜单？", 120, 147, Graphics.HCENTER | Graphics.TOP);
			g.drawString("确定", 0, 321, Graphics.LEFT | Graphics.BOTTOM);
			g.drawString("返回", 240, 321, Graphics.RIGHT | Graphics.BOTTOM);
			return;
		}
		if (!takeKey((byte) 10) && !takeKey((byte) 11)) {
			if (!takeKey((byte) 12) && !takeKey((byte) 13)) {
				if (takeKey((byte) 14) || takeKey((byte) 17)) {
					switch (pauseIndex) {
					case 0:
						setState((byte) 4);
						break;
					case 1:
						// 声音
						soundSetting = GameUtil.soundOn;
						soundCursorX = soundSetting ? 110 : 150;
						fromPause = true;
						setState((byte) 7);
						break;
					case 2:
						// 帮助
						fromPause = true;
						setState((byte) 6);
						break;
					case 3:
						confirmQuit = true;
						break;
					default:
						break;
					}
				}
			} else {
				pauseIndex++;
				if (pauseIndex >= 4) {
					pauseIndex = 0;
				}
			}
		} else {
			pauseIndex--;
			if (pauseIndex < 0) {
				pauseIndex = 3;
			}
		}
		clearKeys();

		g.fillRect(0, 0, 240, 320);

		// 背景和菜单
		g.drawImage(titleImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
		g.drawImage(menuCursorImage, 120, 160 + pauseIndex * 23 - 11, Graphics.HCENTER | Graphics.VCENTER);
		g.drawImage(subMenuImage, 120, 183, Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * 绘制右侧棋盘及阵地
	 */
	private void drawPlayerBoard(Graphics g) {
		// Draws the player's board in three layers so that blasts cover the pieces: hit-cell icons
		// first, then each placed building, then the blast effects. Columns passed to Effect have
		// 14 added, placing them in the right part of the 24-column field.
		for (int i = 0; i < gridWidth; i++) {
			for (int j = 0; j < gridHeight; j++) {
				if (rightGrid[i][j].hit) {
					rightGrid[i][j].drawIcon(g, mapCols - gridWidth + i, j);
				}
			}
		}

		// 绘制阵地
		for (int i = 0; i < buildings.length; i++) {
			if (buildings[i] != null) {
				Building building = buildings[i];
				// A building whose cellCount is 0 uses image and any other uses altImage. Both are
				// shifted by the building's own offsetX and offsetY and by shakeY.
				if (building.cellCount == 0) {
					g.drawImage(building.image, (building.x << 4) + rightX - scrollX - building.offsetX,
							(building.y << 4) + rightY + shakeY - building.offsetY, 0);
				} else {
					g.drawImage(building.altImage, (building.x << 4) + rightX - scrollX - building.offsetX,
							(building.y << 4) + rightY + shakeY - building.offsetY, 0);
				}
			}
		}

		for (int i = 0; i < gridWidth; i++) {
			for (int j = 0; j < gridHeight; j++) {
				if (rightGrid[i][j].hit) {
					rightGrid[i][j].drawBlast(g, mapCols - gridWidth + i, j);
				}
			}
		}
	}

	/**
	 * Drop sequence for one manual piece, driven by frame. At frame 1 the building is created at
	 * the cursor and its counter goes down. At frame 5 either all ten are down and the
	 * confirmation (phase 7) opens, or placement mode ends and the menu moves to a type with
	 * pieces left.
	 */
	private void updatePlacement() {
		frame++;

		switch (frame) {
		case 1:
			buildings[buildingCount] = new Building(unitType, cursorX, cursorY);

			unitCounts[unitSlot]--;
			buildingCount++;
			return;
		case 5:
			if (buildingCount == 10) {
				for (int i = 0; i < storyLines.length; i++) {
					if (storyLines[i] != "") {
						storyLines[i] = "";
					}
				}

				phase = 7;
			} else {
				placingUnit = false;
				confirmingPlace = false;
				// 跳到下一个还有剩余的种类
				if (unitCounts[unitIndex] == 0) {
					unitIndex = ++unitIndex % 4;
				}

				if (unitCounts[unitIndex] == 0) {
					unitIndex = ++unitIndex % 4;
				}

				if (unitCounts[unitIndex] == 0) {
					unitIndex = ++unitIndex % 4;
				} else {
					unitIndex = unitIndex % 4;
				}
			}
			frame = 0;
			break;
		default:
			break;
		}
	}

	/**
	 * Draws the running flash of every cell with playing set, on both boards; the right board's
	 * cells are shifted 14 columns.
	 */
	private void drawEffects(Graphics g) {
		for (int i = 0; i < gridWidth; i++) {
			for (int j = 0; j < gridHeight; j++) {
				if (leftGrid[i][j].playing) {
					leftGrid[i][j].drawFlash(g, i, j);
				}
				if (rightGrid[i][j].playing) {
					rightGrid[i][j].drawFlash(g, mapCols - gridWidth + i, j);
				}
			}
		}
	}

	/**
	 * 交换攻守; 一方全灭时结束本关
	 */
	private void advanceTurn() {
		// On a miss the combo resets and the turn swaps: to the enemy with the view on the right
		// board (scroll 224), or back to the player at scroll 0, adding a round. On a hit nothing
		// changes, so the same side fires again.
		if (buildingCount != 0 && troopCount != 0) {
			// 命中时继续攻击
			if (!hitThisShot) {
				comboCount = 0;
				if (playerTurn) {
					playerTurn = false;
					scrollX = 224;
					return;
				}
				playerTurn = true;
				scrollX = 0;
				turnCount++;
			}
			return;
		}
		// One side has no pieces left, so phase 20 shows the result.
		phase = 20;
	}

	// 玩家开炮
	private void playerFire() {
		// Marks the cursor cell as shot and starts its effect. It then calls tick() on every troop
		// whose rectangle contains the cell; a hit also starts the shake and raises the combo.
		hitThisShot = false;

		if (!leftGrid[cursorX][cursorY].hit) {
			leftGrid[cursorX][cursorY].hit = true;
			leftGrid[cursorX][cursorY].hasIcon = true;
			leftGrid[cursorX][cursorY].playing = true;

			for (int i = 0; i < troops.length; i++) {
				// A troop covers columns x to x + width - 1 and rows y to y + height - 1.
				if (cursorX >= troops[i].x
						&& cursorX <= troops[i].x + troops[i].width - 1
						&& cursorY >= troops[i].y
						&& cursorY <= troops[i].y + troops[i].height - 1) {

					troops[i].tick();
					shakeStep = 0;
					shaking = true;
					hitThisShot = true;
					comboCount++;
					showCombo = true;
				}
			}
			return;
		}
	}

	// 命中后的震屏效果
	private void tickShake() {
		// Advances one step per call: shakeY becomes 2, 0, 1 and then 0 with the flag cleared, so
		// a shake lasts four frames. playerFire restarts the pattern from its first step.
		if (shaking) {
			switch (shakeStep++) {
			case 0:
				shakeY = 2;
				return;
			case 1:
				shakeY = 0;
				return;
			case 2:
				shakeY = 1;
				return;
			case 3:
				shakeY = 0;
				shakeStep = 0;
				shaking = false;
				break;
			default:
				break;
			}
		}
	}

	// 敌方随机开炮
	private void randomEnemyShot() {
		// Draws random cells until one not yet hit comes up, marks it, and checks every building.
		// A hit starts the hunt: the cell becomes firstHit and huntPhase becomes 1, so the next
		// enemy shot probes its neighbours.
		hitThisShot = false;
		shotDone = false;

		while (!shotDone) {
			// nextPositiveInt % 10 gives 0 to 9, so any cell of the board can be drawn.
			shotX = GameUtil.nextPositiveInt() % gridWidth;
			shotY = GameUtil.nextPositiveInt() % gridHeight;

			// 未重复开炮
			if (!rightGrid[shotX][shotY].hit) {
				rightGrid[shotX][shotY].hit = true;
				rightGrid[shotX][shotY].hasIcon = true;
				rightGrid[shotX][shotY].playing = true;
				shotDone = true;

				for (int i = 0; i < buildings.length; i++) {
					if (shotX >= buildings[i].x
							&& shotX <= buildings[i].x + buildings[i].width - 1
							&& shotY >= buildings[i].y
							&& shotY <= buildings[i].y + buildings[i].height - 1) {

						// 下一次围绕命中点攻击
						hunting = true;
						huntPhase = 1;

						// 记录命中坐标
						firstHitX = shotX;
						firstHitY = shotY;

						buildings[i].tick();

						shaking = true;
						hitThisShot = true;
						comboCount++;
						showCombo = true;
					}
				}
			}
		}
	}

	// 在首次命中点四周随机试探
	private void probeAroundHit() {
		// Picks random directions until one leads to a neighbour of the first hit that is on the
		// board and not yet hit, then shoots it. A rejected direction leaves shotX and shotY on
		// the first hit, which is already hit, so the test below fails and the loop draws again. A
		// hit switches to phase 2, following that direction from the new cell; a miss leaves phase
		// 1 for the next turn.
		hitThisShot = false;
		shotDone = false;

		shotX = firstHitX;
		shotY = firstHitY;

		while (!shotDone) {
			tryDirection = (byte) (GameUtil.nextPositiveInt() % 4);

			switch (tryDirection) {
			case 0:
				if (firstHitY != 0 && !rightGrid[shotX][shotY - 1].hit) {
					shotY = firstHitY - 1;
				}
				break;
			case 1:
				if (firstHitX != gridWidth - 1 && !rightGrid[shotX + 1][shotY].hit) {
					shotX = firstHitX + 1;
				}
				break;
			case 2:
				if (firstHitY != gridHeight - 1 && !rightGrid[shotX][shotY + 1].hit) {
					shotY = firstHitY + 1;
				}
				break;
			case 3:
				if (firstHitX != 0 && !rightGrid[shotX - 1][shotY].hit) {
					shotX = firstHitX - 1;
				}
				break;
			default:
				break;
			}

			if (!rightGrid[shotX][shotY].hit) {
				rightGrid[shotX][shotY].hit = true;
				rightGrid[shotX][shotY].hasIcon = true;
				rightGrid[shotX][shotY].playing = true;

				for (int i = 0; i < buildings.length; i++) {
					if (shotX >= buildings[i].x
							&& shotX <= buildings[i].x + buildings[i].width - 1
							&& shotY >= buildings[i].y
							&& shotY <= buildings[i].y + buildings[i].height - 1) {

						huntPhase = 2;
						huntDirection = tryDirection;

						lastHitX = shotX;
						lastHitY = shotY;

						buildings[i].tick();

						shaking = true;
						hitThisShot = true;
						comboCount++;
						showCombo = true;
					}
				}

				shotDone = true;
			}
		}
	}

	// 沿命中方向继续攻击
	private void followHitLine() {
		// Extends the line through firstHit and lastHit, starting from lastHit on each call. While
		// huntDirection still equals the probe's direction, it tries the next cell beyond lastHit
		// and flips direction when that cell is off the board or already hit. Facing back, it
		// tries two cells from lastHit, jumping over firstHit, and turns a quarter if that fails.
		// Any other direction tries the neighbour of lastHit and flips on failure. A hit sets
		// huntPhase 3.
		hitThisShot = false;
		shotDone = false;
		shotX = lastHitX;
		shotY = lastHitY;

		while (!shotDone) {
			if (huntDirection == tryDirection) {
				switch (tryDirection) {
				case 0:
					if (lastHitY != 0 && !rightGrid[shotX][shotY - 1].hit) {
						shotY = lastHitY - 1;
						break;
					}
					huntDirection = 2;
					break;
				case 1:
					if (lastHitX != gridWidth - 1 && !rightGrid[shotX + 1][shotY].hit) {
						shotX = lastHitX + 1;
						break;
					}
					huntDirection = 3;
					break;
				case 2:
					if (lastHitY != gridHeight - 1 && !rightGrid[shotX][shotY + 1].hit) {
						shotY = lastHitY + 1;
						break;
					}
					huntDirection = 0;
					break;
				case 3:
					if (lastHitX != 0 && !rightGrid[shotX - 1][shotY].hit) {
						shotX = lastHitX - 1;
						break;
					}
					huntDirection = 1;
					break;
				default:
					break;
				}
			}

			// 反向时跳过已命中的两格
			else if (huntDirection == (tryDirection + 2) % 4) {
				switch (huntDirection) {
				case 0:
					if (lastHitY > 1 && !rightGrid[shotX][shotY - 2].hit) {
						shotY = lastHitY - 2;
						break;
					}
					huntDirection = 1;
					break;
				case 1:
					if (lastHitX < gridWidth - 2 && !rightGrid[shotX + 2][shotY].hit) {
						shotX = lastHitX + 2;
						break;
					}
					huntDirection = 2;
					break;
				case 2:
					if (lastHitY < gridHeight - 2 && !rightGrid[shotX][shotY + 2].hit) {
						shotY = lastHitY + 2;
						break;
					}
					huntDirection = 3;
					break;
				case 3:
					if (lastHitX > 1 && !rightGrid[shotX - 2][shotY].hit) {
						shotX = lastHitX - 2;
						break;
					}
					huntDirection = 0;
					break;
				default:
					break;
				}
			}

			else {
				switch (huntDirection) {
				case 0:
					if (lastHitY != 0 && !rightGrid[shotX][shotY - 1].hit) {
						shotY = lastHitY - 1;
						break;
					}
					huntDirection = 2;
					break;
				case 1:
					if (lastHitX != gridWidth - 1 && !rightGrid[shotX + 1][shotY].hit) {
						shotX = lastHitX + 1;
						break;
					}
					huntDirection = 3;
					break;
				case 2:
					if (lastHitY != gridHeight - 1 && !rightGrid[shotX][shotY + 1].hit) {
						shotY = lastHitY + 1;
						break;
					}
					huntDirection = 0;
					break;
				case 3:
					if (lastHitX != 0 && !rightGrid[shotX - 1][shotY].hit) {
						shotX = lastHitX - 1;
						break;
					}
					huntDirection = 1;
					break;
				default:
					break;
				}
			}

			if (!rightGrid[shotX][shotY].hit) {
				rightGrid[shotX][shotY].hit = true;
				rightGrid[shotX][shotY].hasIcon = true;
				rightGrid[shotX][shotY].playing = true;

				for (int i = 0; i < buildings.length; i++) {
					if (shotX >= buildings[i].x
							&& shotX <= buildings[i].x + buildings[i].width - 1
							&& shotY >= buildings[i].y
							&& shotY <= buildings[i].y + buildings[i].height - 1) {
						huntPhase = 3;
						buildings[i].tick();

						shaking = true;
						hitThisShot = true;
						comboCount++;
						showCombo = true;
					}
				}

				shotDone = true;
			}
		}
	}

	// 从首次命中点向当前方向的相邻格攻击
	private void reverseFromFirstHit() {
		// Shoots the neighbour of the first hit on the huntDirection side, repeating until the
		// chosen cell is one not yet hit. huntPhase stays 3 whether the shot hits or misses.
		hitThisShot = false;
		shotDone = false;

		while (!shotDone) {
			switch (huntDirection) {
			case 0:
				shotX = firstHitX;
				shotY = firstHitY - 1;
				break;
			case 1:
				shotX = firstHitX + 1;
				shotY = firstHitY;
				break;
			case 2:
				shotX = firstHitX;
				shotY = firstHitY + 1;
				break;
			case 3:
				shotX = firstHitX - 1;
				shotY = firstHitY;
				break;
			default:
				break;
			}

			if (!rightGrid[shotX][shotY].hit) {
				rightGrid[shotX][shotY].hit = true;
				rightGrid[shotX][shotY].hasIcon = true;
				rightGrid[shotX][shotY].playing = true;

				for (int i = 0; i < buildings.length; i++) {
					if (shotX >= buildings[i].x
							&& shotX <= buildings[i].x + buildings[i].width - 1
							&& shotY >= buildings[i].y
							&& shotY <= buildings[i].y + buildings[i].height - 1) {
						buildings[i].tick();

						shaking = true;
						hitThisShot = true;
						comboCount++;
						showCombo = true;
					}
				}

				shotDone = true;
			}
		}
	}

	/**
	 * 画背景
	 */
	private void drawBackground(Graphics g) {
		// Moves the origin 30 px down for the rest of this paint, so all later board drawing sits
		// below a 30 px top band. Stages 1, 3 and 5 tile 22 by 11 ground images of 22 px (484 by
		// 242 px, wider than both boards), and stages 2 and 4 fill green. Three tree strips 176 px
		// apart follow, all shifted by scrollX and shakeY.
		g.setColor(0xFFFFFF);
		g.translate(0, 30);

		switch (stage) {
		case 1:
			for (byte x = 0; x < 22; x++) {
				for (byte y = 0; y < 11; y++) {
					g.drawImage(groundImage, -scrollX + x * 22, shakeY + y * 22, 0);
				}
			}
			for (byte i = 0; i < 3; i++) {
				g.drawImage(treeBgImage, -scrollX + i * 176, shakeY, 0);
			}
			break;
		case 2:
		case 4:
			g.setColor(0x669933);
			g.fillRect(0, 0, 240, 320);
			for (byte i = 0; i < 3; i++) {
				g.drawImage(treeBgImage, -scrollX + i * 176, shakeY, 0);
			}
			break;
		case 3:
		case 5:
			for (byte x = 0; x < 22; x++) {
				for (byte y = 0; y < 11; y++) {
					g.drawImage(groundImage, -scrollX + x * 22, shakeY + y * 22, 0);
				}
			}
			for (byte i = 0; i < 3; i++) {
				g.drawImage(treeBgImage, -scrollX + i * 176, shakeY, 0);
			}
			break;
		default:
			break;
		}

		// The grid image is drawn at both board origins, both at leftY, since the two boards share
		// y 48.
		if (showGrid) {
			// 两块棋盘的网格
			g.drawImage(gridImage, leftX - scrollX, leftY + shakeY, 0);
			g.drawImage(gridImage, rightX - scrollX, leftY + shakeY, 0);
		}
	}

	/**
	 * 绘制草地和树木前景
	 */
	private void drawForeground(Graphics g) {
		// Draws three foreground tree strips along the bottom, at y 231 in the shifted frame. It
		// then widens the clip to start 30 px higher and draws treeBackImage at -30, which is the
		// top band that drawBackground's shift leaves free.
		g.setClip(0, 0, 240, 320);

		for (byte x = 0; x < 3; x++) {
			g.drawImage(treeFgImage, -scrollX + x * 176, shakeY + 320 - 89, 0);
		}

		g.setClip(0, -30, 240, 320);

		//画树背后
		g.drawImage(treeBackImage, -scrollX, -30, 0);
	}

	/**
	 * 绘制左侧棋盘及敌方部队
	 */
	private void drawEnemyBoard(Graphics g) {
		// Uses the same three layers as the player's board, but only troops whose cellCount is 0
		// are drawn.
		for (int i = 0; i < gridWidth; i++) {
			for (int j = 0; j < gridHeight; j++) {
				if (leftGrid[i][j].hit) {
					leftGrid[i][j].drawIcon(g, i, j);
				}
			}
		}

		for (int i = 0; i < troops.length; i++) {
			Troop troop = troops[i];
			if (troop.cellCount == 0) {
				g.drawImage(troop.image, (troop.x << 4) + leftX - scrollX - troop.offsetX,
						(troop.y << 4) + leftY + shakeY - troop.offsetY, 0);
			}
		}

		for (int i = 0; i < gridWidth; i++) {
			for (int j = 0; j < gridHeight; j++) {
				if (leftGrid[i][j].hit) {
					leftGrid[i][j].drawBlast(g, i, j);
				}
			}
		}
	}

	/**
	 * 空中支援动画及十字轰炸
	 */
	private void airStrike() {
		// Timed by frame: 1 top panel in, 30 top panel out and bottom panel in, 60 bottom panel
		// out, and 65 target choice, where frame stalls while choosingTarget is set. Then 80
		// launches the plane over the target row, 90 hits the centre cell, 92 to 108 hit the cross
		// rings, and 120 passes the turn. Each ring hits the four cells blastRadius away along the
		// row and column that are on the board, and a cell already hit only replays its flash,
		// with no second tick.
		tickShake();

		switch (++frame) {
		case 1:
			showTopTalk = true;
			break;
		case 30:
			hideTopTalk = true;
			showBottomTalk = true;
			break;
		case 60:
			hideBottomTalk = true;
			break;
		case 65:
			choosingTarget = true;
			break;
		case 80:
			planeX = 240;
			// The plane flies 50 px above the target row's top: strikeY 3 gives 48 - 50 + 48 = 46.
			planeY = leftY - 50 + (strikeY << 4);
			planeFlying = true;
			break;
		case 90: // 轰炸中心点
			shaking = true;

			leftGrid[strikeX][strikeY].playing = true;

			if (!leftGrid[strikeX][strikeY].hit) {
				leftGrid[strikeX][strikeY].hit = true;
				leftGrid[strikeX][strikeY].hasIcon = true;

				for (byte j = 0; j < troops.length; j++) {
					if (strikeX >= troops[j].x && strikeX <= troops[j].x + troops[j].width - 1
							&& strikeY >= troops[j].y && strikeY <= troops[j].y + troops[j].height - 1) {
						troops[j].tick();
					}
				}
			}
			// The next ring starts at radius 1.
			blastRadius++;
			break;
		case 92:
			shaking = true;

			if (strikeX - blastRadius >= 0) {
				leftGrid[strikeX - blastRadius][strikeY].playing = true;
				if (!leftGrid[strikeX - blastRadius][strikeY].hit) {
					leftGrid[strikeX - blastRadius][strikeY].hit = true;
					leftGrid[strikeX - blastRadius][strikeY].hasIcon = true;
					for (byte j = 0; j < troops.length; j++) {
						if (strikeX - blastRadius >= troops[j].x && strikeX - blastRadius <= troops[j].x + troops[j].width - 1
								&& strikeY >= troops[j].y && strikeY <= troops[j].y + troops[j].height - 1) {
							troops[j].tick();
						}
					}
				}
			}

			// 9 is the last index of the 10-cell board.
			if (strikeX + blastRadius <= 9) {
				leftGrid[strikeX + blastRadius][strikeY].playing = true;
				if (!leftGrid[strikeX + blastRadius][strikeY].hit) {
					leftGrid[strikeX + blastRadius][strikeY].hit = true;
					leftGrid[strikeX + blastRadius][strikeY].hasIcon = true;
					for (byte j = 0; j < troops.length; j++) {
						if (strikeX + blastRadius >= troops[j].x && strikeX + blastRadius <= troops[j].x + troops[j].width - 1
								&& strikeY >= troops[j].y && strikeY <= troops[j].y + troops[j].height - 1) {
							troops[j].tick();
						}
					}
				}
			}

			if (strikeY - blastRadius >= 0) {
				leftGrid[strikeX][strikeY - blastRadius].playing = true;
				if (!leftGrid[strikeX][strikeY - blastRadius].hit) {
					leftGrid[strikeX][strikeY - blastRadius].hit = true;
					leftGrid[strikeX][strikeY - blastRadius].hasIcon = true;
					for (byte j = 0; j < troops.length; j++) {
						if (strikeX >= troops[j].x && strikeX <= troops[j].x + troops[j].width - 1
								&& strikeY - blastRadius >= troops[j].y && strikeY - blastRadius <= troops[j].y + troops[j].height - 1) {
							troops[j].tick();
						}
					}
				}
			}

			if (strikeY + blastRadius <= 9) {
				leftGrid[strikeX][strikeY + blastRadius].playing = true;
				if (!leftGrid[strikeX][strikeY + blastRadius].hit) {
					leftGrid[strikeX][strikeY + blastRadius].hit = true;
					leftGrid[strikeX][strikeY + blastRadius].hasIcon = true;
					for (byte j = 0; j < troops.length; j++) {
						if (strikeX >= troops[j].x && strikeX <= troops[j].x + troops[j].width - 1
								&& strikeY + blastRadius >= troops[j].y && strikeY + blastRadius <= troops[j].y + troops[j].height - 1) {
							troops[j].tick();
						}
					}
				}
			}

			blastRadius++;
			break;
		case 94:
			shaking = true;

			if (strikeX - blastRadius >= 0) {
				leftGrid[strikeX - blastRadius][strikeY].playing = true;
				if (!leftGrid[strikeX - blastRadius][strikeY].hit) {
					leftGrid[strikeX - blastRadius][strikeY].hit = true;
					leftGrid[strikeX - blastRadius][strikeY].hasIcon = true;
					for (byte j = 0; j < troops.length; j++) {
						if (strikeX - blastRadius >= troops[j].x && strikeX - blastRadius <= troops[j].x + troops[j].width - 1
								&& strikeY >= troops[j].y && strikeY <= troops[j].y + troops[j].height - 1) {
							troops[j].tick();
						}
					}
				}
			}

			if (strikeX + blastRadius <= 9) {
				leftGrid[strikeX + blastRadius][strikeY].playing = true;
				if (!leftGrid[strikeX + blastRadius][strikeY].hit) {
					leftGrid[strikeX + blastRadius][strikeY].hit = true;
					leftGrid[strikeX + blastRadius][strikeY].hasIcon = true;
					for (byte j = 0; j < troops.length; j++) {
						if (strikeX + blastRadius >= troops[j].x && strikeX + blastRadius <= troops[j].x + troops[j].width - 1
								&& strikeY >= troops[j].y && strikeY <= troops[j].y + troops[j].height - 1) {
							troops[j].tick();
						}
					}
				}
			}

			if (strikeY - blastRadius >= 0) {
				leftGrid[strikeX][strikeY - blastRadius].playing = true;
				if (!leftGrid[strikeX][strikeY - blastRadius].hit) {
					leftGrid[strikeX][strikeY - blastRadius].hit = true;
					leftGrid[strikeX][strikeY - blastRadius].hasIcon = true;
					for (byte j = 0; j < troops.length; j++) {
						if (strikeX >= troops[j].x && strikeX <= troops[j].x + troops[j].width - 1
								&& strikeY - blastRadius >= troops[j].y && strikeY - blastRadius <= troops[j].y + troops[j].height - 1) {
							troops[j].tick();
						}
					}
				}
			}

			if (strikeY + blastRadius <= 9) {
				leftGrid[strikeX][strikeY + blastRadius].playing = true;
				if (!leftGrid[strikeX][strikeY + blastRadius].hit) {
					leftGrid[strikeX][strikeY + blastRadius].hit = true;
					leftGrid[strikeX][strikeY + blastRadius].hasIcon = true;
					for (byte j = 0; j < troops.length; j++) {
						if (strikeX >= troops[j].x && strikeX <= troops[j].x + troops[j].width - 1
								&& strikeY + blastRadius >= troops[j].y && strikeY + blastRadius <= troops[j].y + troops[j].height - 1) {
							troops[j].tick();
						}
					}
				}
			}

			blastRadius++;
			break;
		// Rings run at 92 with radius 1, 94 with radius 2, 96 with radius 3, and 96 then falls
		// through into 98 for radius 4 in the same frame; 102 to 108 do radii 5 to 8. A strike at
		// column 0 therefore reaches column 8.
		case 96:
			shaking = true;

			if (strikeX - blastRadius >= 0) {
				leftGrid[strikeX - blastRadius][strikeY].playing = true;
				if (!leftGrid[strikeX - blastRadius][strikeY].hit) {
					leftGrid[strikeX - blastRadius][strikeY].hit = true;
					leftGrid[strikeX - blastRadius][strikeY].hasIcon = true;
					for (byte j = 0; j < troops.length; j++) {
						if (strikeX - blastRadius >= troops[j].x && strikeX - blastRadius <= troops[j].x + troops[j].width - 1
								&& strikeY >= troops[j].y && strikeY <= troops[j].y + troops[j].height - 1) {
							troops[j].tick();
						}
					}
				}
			}

			if (strikeX + blastRadius <= 9) {
				leftGrid[strikeX + blastRadius][strikeY].playing = true;
				if (!leftGrid[strikeX + blastRadius][strikeY].hit) {
					leftGrid[strikeX + blastRadius][strikeY].hit = true;
					leftGrid[strikeX + blastRadius][strikeY].hasIcon = true;
					for (byte j = 0; j < troops.length; j++) {
						if (strikeX + blastRadius >= troops[j].x && strikeX + blastRadius <= troops[j].x + troops[j].width - 1
								&& strikeY >= troops[j].y && strikeY <= troops[j].y + troops[j].height - 1) {
							troops[j].tick();
						}
					}
				}
			}

			if (strikeY - blastRadius >= 0) {
				leftGrid[strikeX][strikeY - blastRadius].playing = true;
				if (!leftGrid[strikeX][strikeY - blastRadius].hit) {
					leftGrid[strikeX][strikeY - blastRadius].hit = true;
					leftGrid[strikeX][strikeY - blastRadius].hasIcon = true;
					for (byte j = 0; j < troops.length; j++) {
						if (strikeX >= troops[j].x && strikeX <= troops[j].x + troops[j].width - 1
								&& strikeY - blastRadius >= troops[j].y && strikeY - blastRadius <= troops[j].y + troops[j].height - 1) {
							troops[j].tick();
						}
					}
				}
			}

			if (strikeY + blastRadius <= 9) {
				leftGrid[strikeX][strikeY + blastRadius].playing = true;
				if (!leftGrid[strikeX][strikeY + blastRadius].hit) {
					leftGrid[strikeX][strikeY + blastRadius].hit = true;
					leftGrid[strikeX][strikeY + blastRadius].hasIcon = true;
					for (byte j = 0; j < troops.length; j++) {
						if (strikeX >= troops[j].x && strikeX <= troops[j].x + troops[j].width - 1
								&& strikeY + blastRadius >= troops[j].y && strikeY + blastRadius <= troops[j].y + troops[j].height - 1) {
							troops[j].tick();
						}
					}
				}
			}

			blastRadius++;
			// 继续执行下一圈轰炸
		case 98:
			shaking = true;

			if (strikeX - blastRadius >= 0) {
				leftGrid[strikeX - blastRadius][strikeY].playing = true;
				if (!leftGrid[strikeX - blastRadius][strikeY].hit) {
					leftGrid[strikeX - blastRadius][strikeY].hit = true;
					leftGrid[strikeX - blastRadius][strikeY].hasIcon = true;
					for (byte j = 0; j < troops.length; j++) {
						if (strikeX - blastRadius >= troops[j].x && strikeX - blastRadius <= troops[j].x + troops[j].width - 1
								&& strikeY >= troops[j].y && strikeY <= troops[j].y + troops[j].height - 1) {
							troops[j].tick();
						}
					}
				}
			}

			if (strikeX + blastRadius <= 9) {
				leftGrid[strikeX + blastRadius][strikeY].playing = true;
				if (!leftGrid[strikeX + blastRadius][strikeY].hit) {
					leftGrid[strikeX + blastRadius][strikeY].hit = true;
					leftGrid[strikeX + blastRadius][strikeY].hasIcon = true;
					for (byte j = 0; j < troops.length; j++) {
						if (strikeX + blastRadius >= troops[j].x && strikeX + blastRadius <= troops[j].x + troops[j].width - 1
								&& strikeY >= troops[j].y && strikeY <= troops[j].y + troops[j].height - 1) {
							troops[j].tick();
						}
					}
				}
			}

			if (strikeY - blastRadius >= 0) {
				leftGrid[strikeX][strikeY - blastRadius].playing = true;
				if (!leftGrid[strikeX][strikeY - blastRadius].hit) {
					leftGrid[strikeX][strikeY - blastRadius].hit = true;
					leftGrid[strikeX][strikeY - blastRadius].hasIcon = true;
					for (byte j = 0; j < troops.length; j++) {
						if (strikeX >= troops[j].x && strikeX <= troops[j].x + troops[j].width - 1
								&& strikeY - blastRadius >= troops[j].y && strikeY - blastRadius <= troops[j].y + troops[j].height - 1) {
							troops[j].tick();
						}
					}
				}
			}

			if (strikeY + blastRadius <= 9) {
				leftGrid[strikeX][strikeY + blastRadius].playing = true;
				if (!leftGrid[strikeX][strikeY + blastRadius].hit) {
					leftGrid[strikeX][strikeY + blastRadius].hit = true;
					leftGrid[strikeX][strikeY + blastRadius].hasIcon = true;
					for (byte j = 0; j < troops.length; j++) {
						if (strikeX >= troops[j].x && strikeX <= troops[j].x + troops[j].width - 1
								&& strikeY + blastRadius >= troops[j].y && strikeY + blastRadius <= troops[j].y + troops[j].height - 1) {
							troops[j].tick();
						}
					}
				}
			}

			blastRadius++;
			break;
		case 102:
			shaking = true;

			if (strikeX - blastRadius >= 0) {
				leftGrid[strikeX - blastRadius][strikeY].playing = true;
				if (!leftGrid[strikeX - blastRadius][strikeY].hit) {
					leftGrid[strikeX - blastRadius][strikeY].hit = true;
					leftGrid[strikeX - blastRadius][strikeY].hasIcon = true;
					for (byte j = 0; j < troops.length; j++) {
						if (strikeX - blastRadius >= troops[j].x && strikeX - blastRadius <= troops[j].x + troops[j].width - 1
								&& strikeY >= troops[j].y && strikeY <= troops[j].y + troops[j].height - 1) {
							troops[j].tick();
						}
					}
				}
			}

			if (strikeX + blastRadius <= 9) {
				leftGrid[strikeX + blastRadius][strikeY].playing = true;
				if (!leftGrid[strikeX + blastRadius][strikeY].hit) {
					leftGrid[strikeX + blastRadius][strikeY].hit = true;
					leftGrid[strikeX + blastRadius][strikeY].hasIcon = true;
					for (byte j = 0; j < troops.length; j++) {
						if (strikeX + blastRadius >= troops[j].x && strikeX + blastRadius <= troops[j].x + troops[j].width - 1
								&& strikeY >= troops[j].y && strikeY <= troops[j].y + troops[j].height - 1) {
							troops[j].tick();
						}
					}
				}
			}

			if (strikeY - blastRadius >= 0) {
				leftGrid[strikeX][strikeY - blastRadius].playing = true;
				if (!leftGrid[strikeX][strikeY - blastRadius].hit) {
					leftGrid[strikeX][strikeY - blastRadius].hit = true;
					leftGrid[strikeX][strikeY - blastRadius].hasIcon = true;
					for (byte j = 0; j < troops.length; j++) {
						if (strikeX >= troops[j].x && strikeX <= troops[j].x + troops[j].width - 1
								&& strikeY - blastRadius >= troops[j].y && strikeY - blastRadius <= troops[j].y + troops[j].height - 1) {
							troops[j].tick();
						}
					}
				}
			}

			if (strikeY + blastRadius <= 9) {
				leftGrid[strikeX][strikeY + blastRadius].playing = true;
				if (!leftGrid[strikeX][strikeY + blastRadius].hit) {
					leftGrid[strikeX][strikeY + blastRadius].hit = true;
					leftGrid[strikeX][strikeY + blastRadius].hasIcon = true;
					for (byte j = 0; j < troops.length; j++) {
						if (strikeX >= troops[j].x && strikeX <= troops[j].x + troops[j].width - 1
								&& strikeY + blastRadius >= troops[j].y && strikeY + blastRadius <= troops[j].y + troops[j].height - 1) {
							troops[j].tick();
						}
					}
				}
			}

			blastRadius++;
			break;
		case 104:
			shaking = true;

			if (strikeX - blastRadius >= 0) {
				leftGrid[strikeX - blastRadius][strikeY].playing = true;
				if (!leftGrid[strikeX - blastRadius][strikeY].hit) {
					leftGrid[strikeX - blastRadius][strikeY].hit = true;
					leftGrid[strikeX - blastRadius][strikeY].hasIcon = true;
					for (byte j = 0; j < troops.length; j++) {
						if (strikeX - blastRadius >= troops[j].x && strikeX - blastRadius <= troops[j].x + troops[j].width - 1
								&& strikeY >= troops[j].y && strikeY <= troops[j].y + troops[j].height - 1) {
							troops[j].tick();
						}
					}
				}
			}

			if (strikeX + blastRadius <= 9) {
				leftGrid[strikeX + blastRadius][strikeY].playing = true;
				if (!leftGrid[strikeX + blastRadius][strikeY].hit) {
					leftGrid[strikeX + blastRadius][strikeY].hit = true;
					leftGrid[strikeX + blastRadius][strikeY].hasIcon = true;
					for (byte j = 0; j < troops.length; j++) {
						if (strikeX + blastRadius >= troops[j].x && strikeX + blastRadius <= troops[j].x + troops[j].width - 1
								&& strikeY >= troops[j].y && strikeY <= troops[j].y + troops[j].height - 1) {
							troops[j].tick();
						}
					}
				}
			}

			if (strikeY - blastRadius >= 0) {
				leftGrid[strikeX][strikeY - blastRadius].playing = true;
				if (!leftGrid[strikeX][strikeY - blastRadius].hit) {
					leftGrid[strikeX][strikeY - blastRadius].hit = true;
					leftGrid[strikeX][strikeY - blastRadius].hasIcon = true;
					for (byte j = 0; j < troops.length; j++) {
						if (strikeX >= troops[j].x && strikeX <= troops[j].x + troops[j].width - 1
								&& strikeY - blastRadius >= troops[j].y && strikeY - blastRadius <= troops[j].y + troops[j].height - 1) {
							troops[j].tick();
						}
					}
				}
			}

			if (strikeY + blastRadius <= 9) {
				leftGrid[strikeX][strikeY + blastRadius].playing = true;
				if (!leftGrid[strikeX][strikeY + blastRadius].hit) {
					leftGrid[strikeX][strikeY + blastRadius].hit = true;
					leftGrid[strikeX][strikeY + blastRadius].hasIcon = true;
					for (byte j = 0; j < troops.length; j++) {
						if (strikeX >= troops[j].x && strikeX <= troops[j].x + troops[j].width - 1
								&& strikeY + blastRadius >= troops[j].y && strikeY + blastRadius <= troops[j].y + troops[j].height - 1) {
							troops[j].tick();
						}
					}
				}
			}

			blastRadius++;
			break;
		case 106:
			shaking = true;

			if (strikeX - blastRadius >= 0) {
				leftGrid[strikeX - blastRadius][strikeY].playing = true;
				if (!leftGrid[strikeX - blastRadius][strikeY].hit) {
					leftGrid[strikeX - blastRadius][strikeY].hit = true;
					leftGrid[strikeX - blastRadius][strikeY].hasIcon = true;
					for (byte j = 0; j < troops.length; j++) {
						if (strikeX - blastRadius >= troops[j].x && strikeX - blastRadius <= troops[j].x + troops[j].width - 1
								&& strikeY >= troops[j].y && strikeY <= troops[j].y + troops[j].height - 1) {
							troops[j].tick();
						}
					}
				}
			}

			if (strikeX + blastRadius <= 9) {
				leftGrid[strikeX + blastRadius][strikeY].playing = true;
				if (!leftGrid[strikeX + blastRadius][strikeY].hit) {
					leftGrid[strikeX + blastRadius][strikeY].hit = true;
					leftGrid[strikeX + blastRadius][strikeY].hasIcon = true;
					for (byte j = 0; j < troops.length; j++) {
						if (strikeX + blastRadius >= troops[j].x && strikeX + blastRadius <= troops[j].x + troops[j].width - 1
								&& strikeY >= troops[j].y && strikeY <= troops[j].y + troops[j].height - 1) {
							troops[j].tick();
						}
					}
				}
			}

			if (strikeY - blastRadius >= 0) {
				leftGrid[strikeX][strikeY - blastRadius].playing = true;
				if (!leftGrid[strikeX][strikeY - blastRadius].hit) {
					leftGrid[strikeX][strikeY - blastRadius].hit = true;
					leftGrid[strikeX][strikeY - blastRadius].hasIcon = true;
					for (byte j = 0; j < troops.length; j++) {
						if (strikeX >= troops[j].x && strikeX <= troops[j].x + troops[j].width - 1
								&& strikeY - blastRadius >= troops[j].y && strikeY - blastRadius <= troops[j].y + troops[j].height - 1) {
							troops[j].tick();
						}
					}
				}
			}

			if (strikeY + blastRadius <= 9) {
				leftGrid[strikeX][strikeY + blastRadius].playing = true;
				if (!leftGrid[strikeX][strikeY + blastRadius].hit) {
					leftGrid[strikeX][strikeY + blastRadius].hit = true;
					leftGrid[strikeX][strikeY + blastRadius].hasIcon = true;
					for (byte j = 0; j < troops.length; j++) {
						if (strikeX >= troops[j].x && strikeX <= troops[j].x + troops[j].width - 1
								&& strikeY + blastRadius >= troops[j].y && strikeY + blastRadius <= troops[j].y + troops[j].height - 1) {
							troops[j].tick();
						}
					}
				}
			}

			blastRadius++;
			break;
		case 108:
			shaking = true;

			if (strikeX - blastRadius >= 0) {
				leftGrid[strikeX - blastRadius][strikeY].playing = true;
				if (!leftGrid[strikeX - blastRadius][strikeY].hit) {
					leftGrid[strikeX - blastRadius][strikeY].hit = true;
					leftGrid[strikeX - blastRadius][strikeY].hasIcon = true;
					for (byte j = 0; j < troops.length; j++) {
						if (strikeX - blastRadius >= troops[j].x && strikeX - blastRadius <= troops[j].x + troops[j].width - 1
								&& strikeY >= troops[j].y && strikeY <= troops[j].y + troops[j].height - 1) {
							troops[j].tick();
						}
					}
				}
			}

			if (strikeX + blastRadius <= 9) {
				leftGrid[strikeX + blastRadius][strikeY].playing = true;
				if (!leftGrid[strikeX + blastRadius][strikeY].hit) {
					leftGrid[strikeX + blastRadius][strikeY].hit = true;
					leftGrid[strikeX + blastRadius][strikeY].hasIcon = true;
					for (byte j = 0; j < troops.length; j++) {
						if (strikeX + blastRadius >= troops[j].x && strikeX + blastRadius <= troops[j].x + troops[j].width - 1
								&& strikeY >= troops[j].y && strikeY <= troops[j].y + troops[j].height - 1) {
							troops[j].tick();
						}
					}
				}
			}

			if (strikeY - blastRadius >= 0) {
				leftGrid[strikeX][strikeY - blastRadius].playing = true;
				if (!leftGrid[strikeX][strikeY - blastRadius].hit) {
					leftGrid[strikeX][strikeY - blastRadius].hit = true;
					leftGrid[strikeX][strikeY - blastRadius].hasIcon = true;
					for (byte j = 0; j < troops.length; j++) {
						if (strikeX >= troops[j].x && strikeX <= troops[j].x + troops[j].width - 1
								&& strikeY - blastRadius >= troops[j].y && strikeY - blastRadius <= troops[j].y + troops[j].height - 1) {
							troops[j].tick();
						}
					}
				}
			}

			if (strikeY + blastRadius <= 9) {
				leftGrid[strikeX][strikeY + blastRadius].playing = true;
				if (!leftGrid[strikeX][strikeY + blastRadius].hit) {
					leftGrid[strikeX][strikeY + blastRadius].hit = true;
					leftGrid[strikeX][strikeY + blastRadius].hasIcon = true;
					for (byte j = 0; j < troops.length; j++) {
						if (strikeX >= troops[j].x && strikeX <= troops[j].x + troops[j].width - 1
								&& strikeY + blastRadius >= troops[j].y && strikeY + blastRadius <= troops[j].y + troops[j].height - 1) {
							troops[j].tick();
						}
					}
				}
			}

			// 重新开始计算轰炸半径
			blastRadius = 0;
			break;
		case 120:
			// Passing the turn here normally swaps to the enemy. The check after it goes to the
			// result screen if the strike has left either side empty.
			advanceTurn();

			frame = 0;
			choosingTarget = false;

			if (buildingCount != 0 && troopCount != 0) {
				phase = 10;
				break;
			}
			phase = 20;
			break;
		default:
			break;
		}
	}

	// 开始新的一关
	private void startStage() {
		// Builds a stage: a random enemy layout on a new left board, an empty player board with
		// counters 1, 2, 3 and 4, the field geometry, reset battle flags, and then the stage's
		// images. The first troop goes into slot 0 and each later one into ++troopCount, so the
		// last lands in slot 9, and the final increment makes the count 10.
		storyStep = 0;

		for (int i = 0; i < buildings.length; i++) {
			troops[i] = null;
		}

		troopCount = 0;
		int singleCount = 0;
		int pairCount = 0;
		int tripleCount = 0;
		int squareCount = 0;

		for (int i = 0; i < gridWidth; i++) {
			for (int j = 0; j < gridHeight; j++) {
				leftGrid[i][j] = new Effect();
			}
		}

		// 随机布置敌方部队
		while (squareCount <= 0) {
			// Random ranges leave room for each piece: the 2x2's corner is drawn from 0 to 8 so
			// that x + 1 and y + 1 stay on the board, and three-long pieces use 0 to 7 along their
			// length. Each loop retries until every covered cell reports ready.
			int x = GameUtil.nextPositiveInt() % (gridWidth - 1);
			int y = GameUtil.nextPositiveInt() % (gridHeight - 1);

			if (leftGrid[x][y].ready) {
				troops[troopCount] = new Troop((short) 6, x, y);
				squareCount++;
			}
		}

		while (tripleCount < 2) {
			int orientation = GameUtil.nextPositiveInt() % 2;

			if (orientation == 0) {
				int x = GameUtil.nextPositiveInt() % (gridWidth - 2);
				int y = GameUtil.nextPositiveInt() % gridHeight;

				if (leftGrid[x][y].ready && leftGrid[x + 1][y].ready && leftGrid[x + 2][y].ready) {
					troops[++troopCount] = new Troop((short) 4, x, y);
					tripleCount++;
				}
				continue;
			}
			int x = GameUtil.nextPositiveInt() % gridWidth;
			int y = GameUtil.nextPositiveInt() % (gridHeight - 2);

			if (leftGrid[x][y].ready && leftGrid[x][y + 1].ready && leftGrid[x][y + 2].ready) {
				troops[++troopCount] = new Troop((short) 5, x, y);
				tripleCount++;
			}
		}

		while (pairCount < 3) {
			int orientation = GameUtil.nextPositiveInt() % 2;

			if (orientation == 0) {
				int x = GameUtil.nextPositiveInt() % (gridWidth - 1);
				int y = GameUtil.nextPositiveInt() % gridHeight;

				if (leftGrid[x][y].ready && leftGrid[x + 1][y].ready) {
					troops[++troopCount] = new Troop((short) 2, x, y);
					pairCount++;
				}
				continue;
			}
			int x = GameUtil.nextPositiveInt() % gridWidth;
			int y = GameUtil.nextPositiveInt() % (gridHeight - 1);

			if (leftGrid[x][y].ready && leftGrid[x][y + 1].ready) {
				troops[++troopCount] = new Troop((short) 3, x, y);
				pairCount++;
			}
		}

		while (singleCount < 4) {
			int x = GameUtil.nextPositiveInt() % gridWidth;
			int y = GameUtil.nextPositiveInt() % gridHeight;

			if (leftGrid[x][y].ready) {
				troops[++troopCount] = new Troop((short) 1, x, y);
				singleCount++;
			}
		}

		troopCount++;

		clearPlayerBoard();
		resetUnitCounts();

		mapCols = 24;
		mapRows = 10;

		gridWidth = 10;
		gridHeight = 10;

		cursorX = 5;
		cursorY = 5;

		// 平移位置值
		scrollX = 0;
		shakeY = 0;

		leftX = 8;
		rightX = 8 + (mapCols - gridWidth << 4);

		rightY = 48;
		leftY = 48;

		// 动画渲染逻辑辅助变量
		frame = 0;
		topTalkStep = 0;
		bottomTalkStep = 0;

		turnCount = 0;
		airSupportLeft = 1;
		hunting = false;

		comboCount = 0;
		showCombo = false;

		// 飞机渲染控制标记位
		showTopTalk = false;
		showBottomTalk = false;
		hideTopTalk = false;
		hideBottomTalk = false;
		choosingTarget = false;

		placingUnit = false;
		confirmingPlace = false;

		showGrid = true;
		playerTurn = true;

		showFire = false;
		hitThisShot = false;
		playerFiring = false;

		// The map, markers, continue icon and tree back image load together, guarded by mapImage.
		// Story pages null the map images when leaving the map, so each new stage loads them
		// again.
		if (mapImage == null) {
			mapImage = loadImage("/map.png");
			pointImage = loadImage("/point.png");
			passedPointImage = loadImage("/point2.png");

			// 游戏内按键图标
			continueIcon = loadImage("/pcon.png");

			treeBackImage = loadImage("/treefgback.png");
		}

		// Stage scenery: ground tiles for stages 1, 3 and 5 (3 and 5 use a second ground image),
		// and none for 2 and 4, which drawBackground fills green. All stages load the tree images.
		switch (stage) {
			case 1:
				groundImage = loadImage("/ground.png");
				treeBgImage = loadImage("/treebg.png");
				treeFgImage = loadImage("/treefg.png");
				return;
			case 2:
			case 4:
				groundImage = null;
				treeBgImage = null;
				treeFgImage = null;
				treeBgImage = loadImage("/treebg.png");
				treeFgImage = loadImage("/treefg.png");
				return;
			case 3:
			case 5:
				groundImage = null;
				treeBgImage = null;
				treeFgImage = null;
				groundImage = loadImage("/ground2.png");
				treeBgImage = loadImage("/treebg.png");
				treeFgImage = loadImage("/treefg.png");
				break;
			default:
				break;
		}
	}

	// 分步加载游戏资源
	private void loadStageAssets() {
		// Loads one image group per loading step, each only while still null, so a later game
		// skips it. Step 10 loads nothing, and step 12 sets the story phase and loadDone.
		switch (loadStep) {
		case 0:
			if (gridImage == null) {
				gridImage = loadImage("/matrix.png");
				return;
			}
			break;
		case 1:
			if (ptank41 == null) {
				ptank41 = loadImage("/ptank41.png");
				ptank42h = loadImage("/ptank42h.png");
				ptank42v = loadImage("/ptank42v.png");
				ptank43h = loadImage("/ptank43h.png");
				ptank43v = loadImage("/ptank43v.png");
				ptank44 = loadImage("/ptank44.png");
				return;
			}
			break;
		case 2:
			if (tank51 == null) {
				tank51 = loadImage("/tank51.png");
				tank52h = loadImage("/tank52h.png");
				tank52v = loadImage("/tank52v.png");
				tank53h = loadImage("/tank53h.png");
				tank53v = loadImage("/tank53v.png");
				tank54 = loadImage("/tank54.png");
				return;
			}
			break;
		case 3:
			if (ptank51 == null) {
				ptank51 = loadImage("/ptank51.png");
				ptank52h = loadImage("/ptank52h.png");
				ptank52v = loadImage("/ptank52v.png");
				ptank53h = loadImage("/ptank53h.png");
				ptank53v = loadImage("/ptank53v.png");
				ptank54 = loadImage("/ptank54.png");
				return;
			}
			break;
		case 4:
			if (hitGround == null) {
				hitGround = loadImage("/hitground.png");
				return;
			}
			break;
		case 5:
			if (cursorImage == null) {
				cursorImage = loadImage("/sel.png");
				badPlaceImage = loadImage("/seln.png");
				goodPlaceImage = loadImage("/sely.png");
				targetImage = loadImage("/sela.png");
				loadImage("/selx.png");
				strikeTargetImage = loadImage("/selb.png");
				return;
			}
			break;
		case 6:
			if (playerFireImage == null) {
				playerFireImage = loadImage("/ptankfire.png");
				enemyFireImage = loadImage("/fireback.png");
				return;
			}
			break;
		case 7:
			if (craterImages[0] == null) {
				for (byte i = 0; i < craterImages.length; i++) {
					craterImages[i] = loadImage("/crater0" + (i + 1) + ".png");
				}
				return;
			}
			break;
		case 8:
			if (smokeImage == null) {
				smokeImage = loadImage("/fireback01.png");
				fireImage = loadImage("/fire.png");
				bombImage = loadImage("/bomb.png");
				brushImage = loadImage("/brush.png");
				return;
			}
			break;
		case 9:
			if (talkImage == null) {
				talkImage = loadImage("/talk.png");
				officerImage = loadImage("/ren01.png");
				soldierImage = loadImage("/ren02.png");
				planeImage = loadImage("/plane.png");
				return;
			}
			break;
		case 10:
			return;
		case 11:
			if (numberImage == null) {
				numberImage = loadImage("/num.png");
				comboImage = loadImage("/batter.png");
				return;
			}
			break;
		case 12:
			phase = 0;
			loadDone = true;
			break;
		default:
			break;
		}
	}

	/**
	 * Pieces left per type, indexed by unitSlot: one 2x2, two 3-long, three 2-long and four
	 * single. That makes ten, which is why placement finishes at buildingCount 10.
	 */
	private void resetUnitCounts() {
		unitCounts[0] = 1;
		unitCounts[1] = 2;
		unitCounts[2] = 3;
		unitCounts[3] = 4;
	}

	/**
	 * Gives every cell of the right board a new Effect and empties all building slots, so the next
	 * placement starts at slot 0.
	 */
	private void clearPlayerBoard() {
		for (int i = 0; i < gridWidth; i++) {
			for (int j = 0; j < gridHeight; j++) {
				rightGrid[i][j] = new Effect();
			}
		}

		for (int i = 0; i < buildings.length; i++) {
			buildings[i] = null;
		}

		buildingCount = 0;
	}

	// 自动布阵
	private void autoPlaceBuildings() {
		// Builds the same random layout as the enemy's in startStage, on the player's board. It
		// expects buildingCount 0 and leaves it at 10, putting the 2x2 in slot 0 and each later
		// piece at ++buildingCount; callers clear the board before a re-roll.
		int singleCount = 0;
		int pairCount = 0;
		int tripleCount = 0;
		int squareCount = 0;

		while (squareCount <= 0) {
			final int x = GameUtil.nextPositiveInt() % (gridWidth - 1);
			final int y = GameUtil.nextPositiveInt() % (gridHeight - 1);

			if (rightGrid[x][y].ready) {
				buildings[buildingCount] = new Building((short) 6, x, y);
				squareCount++;
			}
		}

		// Each try picks an orientation at random: 0 is horizontal (types 4 and 2), anything else
		// vertical (types 5 and 3). The random range is shortened along the piece's length.
		while (tripleCount < 2) {
			final int orientation = GameUtil.nextPositiveInt() % 2;

			if (orientation == 0) {
				final int x = GameUtil.nextPositiveInt() % (gridWidth - 2);
				final int y = GameUtil.nextPositiveInt() % gridHeight;

				if (rightGrid[x][y].ready && rightGrid[x + 1][y].ready && rightGrid[x + 2][y].ready) {
					buildings[++buildingCount] = new Building((short) 4, x, y);
					tripleCount++;
				}
				continue;
			}
			final int x = GameUtil.nextPositiveInt() % gridWidth;
			final int y = GameUtil.nextPositiveInt() % (gridHeight - 2);

			if (rightGrid[x][y].ready && rightGrid[x][y + 1].ready && rightGrid[x][y + 2].ready) {
				buildings[++buildingCount] = new Building((short) 5, x, y);
				tripleCount++;
			}
		}

		while (pairCount < 3) {
			final int orientation = GameUtil.nextPositiveInt() % 2;

			if (orientation == 0) {
				final int x = GameUtil.nextPositiveInt() % (gridWidth - 1);
				final int y = GameUtil.nextPositiveInt() % gridHeight;

				if (rightGrid[x][y].ready && rightGrid[x + 1][y].ready) {
					buildings[++buildingCount] = new Building((short) 2, x, y);
					pairCount++;
				}
				continue;
			}
			final int x = GameUtil.nextPositiveInt() % gridWidth;
			final int y = GameUtil.nextPositiveInt() % (gridHeight - 1);

			if (rightGrid[x][y].ready && rightGrid[x][y + 1].ready) {
				buildings[++buildingCount] = new Building((short) 3, x, y);
				pairCount++;
			}
		}

		while (singleCount < 4) {
			final int x = GameUtil.nextPositiveInt() % gridWidth;
			final int y = GameUtil.nextPositiveInt() % gridHeight;

			if (rightGrid[x][y].ready) {
				buildings[++buildingCount] = new Building((short) 1, x, y);
				singleCount++;
			}
		}

		buildingCount++;
	}

	// 排行榜
	private void drawRanks(Graphics g) {
		// Shows the top five ranks until key 18, key 17 or fire returns to the main menu.
		if (!takeKey((byte) 18) && !takeKey((byte) 17) && !takeKey((byte) 14)) {
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);

			g.setColor(0xFFFFFF);
			g.drawString(GameUtil.getLabel(3), 120, 10, Graphics.HCENTER | Graphics.TOP);

			for (int i = 0; i < 5; i++) {
				g.drawString(String.valueOf(i + 1), 10, 60 + i * 25, Graphics.LEFT | Graphics.TOP);
				g.drawString(rankNames[i], 40, 60 + i * 25, Graphics.LEFT | Graphics.TOP);
				g.drawString(String.valueOf(rankScores[i]), 230, 60 + i * 25, Graphics.RIGHT | Graphics.TOP);
			}
			return;
		}
		setState((byte) 3);
		clearKeys();
	}

	// 按得分从高到低排序
	private void sortRanks(final int left, final int right) {
		// Quicksort of rankScores between left and right, highest first, swapping names alongside
		// so each pair stays together. The pivot is the first score: a and b move inward past
		// scores already on their side, swap, and the two parts are then sorted recursively.
		int a = left;
		int b = right;
		final int pivot = rankScores[a];
		while (a < b) {
			while (rankScores[a] > pivot)
				a++;
			while (rankScores[b] < pivot)
				b--;

			if (a <= b) {
				final int tempBuffer = rankScores[a];
				rankScores[a] = rankScores[b];
				rankScores[b] = tempBuffer;

				final String tempUserNameBuffer = rankNames[a];
				rankNames[a] = rankNames[b];
				rankNames[b] = tempUserNameBuffer;

				a++;
				b--;
			}
		}
		if (b > left)
			sortRanks(left, b);
		if (a < right)
			sortRanks(a, right);
	}

	// 从rms读取排行榜
	private void loadRanks() {
		// Reads five pairs of a UTF name and an int score if a rank record exists. On a read error
		// the pairs already read are kept and the rest keep their defaults.
		byte[] readData;

		if ((readData = GameUtil.accessRecord(true, null, "rank")) != null) {
			try {
				final ByteArrayInputStream bais = new ByteArrayInputStream(readData);
				final DataInputStream in = new DataInputStream(bais);
				for (int i = 0; i < 5; i++) {
					rankNames[i] = in.readUTF();
					rankScores[i] = in.readInt();
				}

				bais.close();
				in.close();
			} catch (final Exception e) {
			}
		}
	}

	// 存储排行榜到rms
	private void saveRanks() {
		// Sorts all six entries, then writes the first five as pairs of a UTF name and an int
		// score through GameUtil.accessRecord. The sixth, lowest after sorting, is not stored, and
		// write errors are ignored.
		sortRanks(0, rankNames.length - 1);

		try {
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			for (int i = 0; i < 5; i++) {
				dos.writeUTF(rankNames[i]);
				dos.writeInt(rankScores[i]);
			}

			GameUtil.accessRecord(false, baos.toByteArray(), "rank");

			dos.close();
			baos.close();
		} catch (final Exception e) {
		}
	}

	/**
	 * Draws the entered name, hiding the character at the cursor on odd frameCycle values so it
	 * blinks. Below it comes the 28-cell grid, seven cells per row 22 px apart and rows 30 px
	 * apart, with the selected cell in white; index 9 (J) sits at (59, 80).
	 */
	private void drawNameEntry(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);

		g.setColor(255, 157, 17);
		g.drawString(GameUtil.getLabel(21), 15, 15, Graphics.LEFT | Graphics.TOP);

		// 当前输入位闪烁
		for (int i = 0; i < 3; i++) {
			if (i != nameCursor || GameUtil.frameCycle % 2 == 0) {
				g.drawChar(nameChars[i], 100 + i * 15, 15, Graphics.LEFT | Graphics.TOP);
			}
		}

		for (int i = 0; i < 28; i++) {
			if (i == letterIndex) {
				g.setColor(0xFFFFFF);
			}
			switch (i) {
			case 26: // _
				g.drawChar('_', 15 + (i % 7) * 22, 50 + (i / 7) * 30, Graphics.LEFT | Graphics.TOP);
				break;
			case 27: // 退格
				// Backspace is a text label, drawn 6 px further left than the single letters.
				g.drawString(GameUtil.getLabel(23), 9 + (i % 7) * 22, 50 + (i / 7) * 30, Graphics.LEFT | Graphics.TOP);
				break;
			default: // 字母
				g.drawChar((char) (i + 'A'), 15 + (i % 7) * 22, 50 + (i / 7) * 30, Graphics.LEFT | Graphics.TOP);
				break;
			}
			if (i == letterIndex) {
				g.setColor(255, 157, 17);
			}
		}
		g.setColor(0xFFFF00);
		g.drawString(GameUtil.getLabel(22), 10, 315, Graphics.LEFT | Graphics.BOTTOM);
		g.drawString(GameUtil.getLabel(19), 230, 315, Graphics.RIGHT | Graphics.BOTTOM);
	}

	/**
	 * Runs when the platform hides the canvas and when pause() calls it; the saved state lets
	 * state 16 and showNotify resume.
	 */
	protected final void hideNotify() {
		// 记录当前状态并停止音乐
		savedState = state;
		MusicPlayer.stop();
	}

	/**
	 * 暂停时记录当前状态, 停止音乐并显示返回游戏画面
	 */
	public final void pause() {
		// The check stops a second call from overwriting savedState with 16.
		if (state != 16) {
			hideNotify();
			setState((byte) 16);
		}
	}
}
