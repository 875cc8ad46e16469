/*
 * Runs a small phone game about visiting bars. One background thread ticks every frameDelay
 * milliseconds: it runs at most one script line, updates the screen that screenState names, and
 * repaints. keyPressed sends each key to the handler for the same screenState. Scene scripts read
 * from resource packs place the player, load tiled maps, spawn actors and open menus; loadState 3
 * lets processScript run them, and 5 marks the scene idle and open to player interaction. Player
 * stats change only through clamped add methods. Settings, the role list and each role's save are
 * kept in separate record stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * Gets ListMenu selections through onItem and the name form's commands through commandAction, and
 * its run method is the frame loop started by the constructor.
 */
public class WineBarCanvas extends BbsUtil
	implements Runnable, ItemListener, CommandListener
{
	/**
	 * Set by runCommand to the character code and full text of the last script line it dispatched.
	 */
	String lastDebugInfo = "";
	static final String helpText[] = {
		"     <<欲望三里屯>>\n极富特色的酒吧场景，原汁原味的酒吧文化，会让你获得真正的满足。\n\n- 按键说明 -\n方向键或2,4,6,8键:移动\n5键:执行\n左软键:弹出系统菜单\n右软键:返回，弹出游戏菜单\n",
		"示例工作室\n手机客服论坛：\nwap.example\n示例出品方版权所有\n版本号：1.0.0\n示例发行商代理发行\n发行商网站：\nhttp://mbox.example\n客服电话：\n010-00000000\n客服email：\nservice@mail.example\n"
	};
	static final String mainMenuItems[] = {
		"开始游戏", "声音:    ", "游戏帮助", "关于游戏", "退出游戏"
	};
	static final String volumeNames[] = {
		"关", "低", "中", "高"
	};
	static final String pauseMenuItems[] = {
		"返回游戏", "保存游戏", "声音: ", "保存退出"
	};
	static final String venueNames[] = {
		"云胜小店", "哈瓦那", "简单日子", "爱尔兰", "藏库", "佛头"
	};
	static final String chatMenu[] = {
		"闲谈", "玩骰子"
	};
	static final String gameMenuA[] = {
		"闲谈", "玩扑克"
	};
	static final String gameMenu[] = {
		"玩骰子", "玩扑克"
	};
	static final String workMenu[] = {
		"闲谈", "购买", "工作"
	};
	/**
	 * Indexed by betResult, where 0 is a win and 1 a loss, and shown by drawDice and drawCards.
	 */
	static final String winLoseTexts[] = {
		"你赢了!", "你输了!"
	};
	/**
	 * The three buy lists are picked by shopLevel - 1 in showBuyMenu; a row's position plus
	 * shopLevel * 10 gives the handleBuy case that charges for it.
	 */
	static final String drinkPriceA[] = {
		"矿泉水－10元", "啤酒－－20元", "汉堡－－30元", "威士忌－50元", "芝华士－100元"
	};
	static final String drinkPriceB[] = {
		"啤酒－－20元", "汉堡－－30元", "比萨－－60元", "芝华士－100元", "人头马－150元"
	};
	static final String drinkPriceC[] = {
		"威士忌－50元", "比萨－－60元", "牛排－－100元", "玛爹利－200元", "路易13－300元"
	};
	/**
	 * Indexed by girlIndex - 1, so girlIndex runs from 1 to 3 wherever a name is shown.
	 */
	static final String girlNames[] = {
		"拜金女", "格调女", "温柔女"
	};
	/**
	 * openGirlMenu shows only a prefix of this list, from two to five entries depending on
	 * fondness.
	 */
	static final String talkMenu[] = {
		"聊天", "请喝酒", "送礼物", "玩游戏", "约会"
	};
	/**
	 * The chosen index becomes choice, and drawChatting maps each topic to a different reaction
	 * for each girl.
	 */
	static final String dateTopics[] = {
		"关于感情", "关于房产", "关于时尚", "关于家居", "关于旅游"
	};
	/**
	 * Prices follow 20 + 30 * index, the same formula startDrink checks and drawDrinking charges.
	 */
	static final String drinkPriceD[] = {
		"啤酒－－20元", "香槟－－50元", "薄荷酒－80元", "雪利酒－110元", "人头马－140元"
	};
	static final String giftPrices[] = {
		"鲜花－50元", "玩具－100元", "服装－150元", "饰品－200元", "珠宝－350元"
	};
	static final String chatReplies[] = {
		"和你聊天真开心！", "我同意你的观点！", "你的话题我不太感兴趣！"
	};
	static final String drinkReplies[] = {
		"我好喜欢喝这种酒！", "这酒不错！", "这种酒不适合我！"
	};
	static final String giftReplies[] = {
		"送给我吗？我好喜欢！", "哈，你还算了解我！", "哦，谢谢你的礼物！"
	};
	static final String gameReplies[] = {
		"你真的好厉害啊！", "看来你今天运气不好！"
	};
	/**
	 * Indexed by sceneIndex - 2, so a show exists only for scenes 2 through 6.
	 */
	static final String performanceNames[] = {
		"歌手演出", "足球比赛", "电影", "京剧", "另类时尚"
	};
	static final String extraMenuItems[] = {
		"显示好感度", "帮助", "论坛"
	};
	/**
	 * drawScene shows entries 0, 1 and 2 on the first scene renders, 3 and 7 at fixed tipCounter
	 * values, and entries 4 to 6 when stamina, money or mood is low.
	 */
	static final String tipTexts[] = {
		"初到三里屯,去和老板谈谈吧,他们会告诉你这里的游戏规则!",
		"随时注意自己的财政情况,金钱和心情都为0时游戏结束.",
		"和酒吧客人赌博可能大把赚钱,也可能大把输钱.",
		"美女对你的好感度越高,可以和她进行的活动就越多.",
		"你体力不足了,快去买点吃的东西.",
		"你现金不多了,该工作了.",
		"你最近心情很差啊,看看演出或者喝点美酒吧.",
		"魅力和心情越高,工作收入也就越高."
	};
	static final String roleMenu[] = {
		"进入游戏", "删除角色"
	};
	/**
	 * Selects what run updates, what paint draws and how keyPressed reads a key; -1 means the game
	 * is quitting and stops all three.
	 */
	static byte screenState;
	/**
	 * The screen to go back to when a pause, extra, help, fondness or save-notice screen closes;
	 * 11 is the bar room and 105 the street map.
	 */
	byte returnState;
	/**
	 * Holds 50 to 55 while screenState is 108: intro, digit input, choosing, rolling, result,
	 * error.
	 */
	byte betStage;
	/**
	 * Holds 61 to 64 while screenState is 113: intro, pouring, result, shaking.
	 */
	byte wineStage;
	/**
	 * These constants hold the betStage and wineStage numbers. They are not compile-time
	 * constants, so the switches use the literals.
	 */
	final byte BET_INTRO;
	final byte BET_INPUT;
	final byte BET_CHOOSE;
	final byte BET_ROLL;
	final byte BET_RESULT;
	final byte BET_ERROR;
	final byte STAGE_56;
	final byte STAGE_57;
	final byte STAGE_58;
	final byte WINE_INTRO;
	final byte WINE_POUR;
	final byte WINE_RESULT;
	final byte WINE_SHAKE;
	/**
	 * smallFont also measures text in wrapText, so wrapped widths match what paint draws.
	 */
	static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	static final Font bigFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
	private Thread gameThread;
	public static int frameDelay;
	/**
	 * Replaced whenever a different map pack is loaded, while shopPack stays open for shared
	 * images and as the script fallback in loadScript.
	 */
	static ResourceLoader resPack;
	static ResourceLoader shopPack;
	static ResourceLoader musicPack;
	/**
	 * The width comes from the device, but the constructor fixes the height at 128.
	 */
	public static int canvasWidth;
	public static int canvasHeight;
	static String spaceText = " ";
	static Random rng = new Random();
	static Image backImage;
	static Image titleImage;
	/**
	 * Nine pieces cut from a border image; drawPanel uses 0, 2, 6 and 8 as corners, 1 and 7 as top
	 * and bottom edges, and 3 and 5 as the sides.
	 */
	static Image frameTiles[];
	static Image roomBg;
	static Image rewardA;
	static Image rewardB;
	static Image rewardC;
	static Image handImage;
	static Image overlayA;
	static Image overlayB;
	static Image frameBuffer;
	static Image bgBar;
	static Image cupImages[];
	static Image chipImg;
	static Image cardBg;
	static Image stopImg;
	static Image pointImg;
	static Image numImages[];
	static Image cardImages[];
	static Image cardBack;
	static Image panelImage;
	static Image panelImage2;
	static Image coinIcon;
	static Image bgA;
	static Image overlayC;
	static Image bgB;
	static Image bottleImg;
	static Image choiceImages[];
	static Image arrowImg;
	static Image arrowImg2;
	static Image titleShadow;
	static Image logo;
	static Image tickImg;
	static Image gameOverImage;
	static Image wineA;
	static Image wineB;
	static Image wineC;
	int titleCursor;
	ListMenu mainMenu;
	ListMenu customerMenu;
	ListMenu bossMenu;
	ListMenu buyMenu;
	ListMenu girlMenu;
	ListMenu dateMenu;
	ListMenu drinkMenu;
	ListMenu giftMenu;
	ListMenu gameMenuList;
	ListMenu venuePicker;
	ListMenu roleMenuList;
	/**
	 * Byte 0 is the sound level and is stored as record 1 of the "ST" store.
	 */
	static byte saveData[] = new byte[2];
	/**
	 * Ranges from 0 (off) to 3 and indexes volumeNames; 0 keeps every music call from playing.
	 */
	static byte soundLevel = 2;
	boolean newGame;
	/**
	 * 0 when the street cursor is over no venue, otherwise the venue number 1 to 6, which is also
	 * used as the scene and music number.
	 */
	int currentVenue;
	/**
	 * Position of the hand cursor on the street map; it moves in steps of 5 pixels and is saved
	 * with the role.
	 */
	int cursorX;
	int cursorY;
	int overlayAX;
	int overlayAY;
	int overlayBX;
	int overlayBY;
	int overlayCX;
	int overlayCY;
	int frameCount;
	int betGame;
	int betAmount;
	/**
	 * Shared by the dice (1 big, 2 small), the cards (1 to 6) and the wine bottles (0 to 2), so
	 * each game resets it before use.
	 */
	static int selection;
	/**
	 * Each die holds 0 to 5, which drawDice shows as 1 to 6 pips.
	 */
	int dice[];
	int betResult;
	boolean cardWin;
	boolean wineStarted;
	int wineScore;
	/**
	 * 1 to 3, chooses which fondness value, met flag and reaction table apply.
	 */
	int girlIndex;
	boolean vaultMember;
	boolean buddhaMember;
	/**
	 * 1 to 6, set from jobRoll - 1 by handleBossChoice and read by handleWorkKey and the two draw
	 * methods.
	 */
	int jobType;
	/**
	 * The room number from the last loadRoom; it picks the scene music and the show name, and 0
	 * means no room has been entered.
	 */
	int sceneIndex;
	/**
	 * Allows one job per visit; set by working or by starting to pour, cleared by enterStreet,
	 * moveToVenue and resetRound.
	 */
	boolean worked;
	long workStart;
	boolean pouring;
	/**
	 * Pour counts for the three bottles, each raised by one per frame while the key is held;
	 * pouring stops once their sum reaches 32.
	 */
	int pourA;
	int pourB;
	int pourC;
	/**
	 * Target ratio for each bottle; the three always add up to 10.
	 */
	int ratioA;
	int ratioB;
	int ratioC;
	int shakeOffset;
	boolean shakeUp;
	int customerType;
	/**
	 * 0 or 1 gives the mixing game, and 2 to 7 gives job type jobRoll - 1.
	 */
	int jobRoll;
	/**
	 * The last menu index chosen in the chat, drink or gift menu, kept because the chat and drink
	 * results are applied later, once the activity has run 3.5 seconds.
	 */
	int choice;
	long activityStart;
	boolean withGirl;
	boolean watching;
	boolean watched;
	boolean chatted;
	boolean drank;
	/**
	 * 1 to 3 from the level in the boss script line, picks the buy list and the handleBuy case
	 * range.
	 */
	byte shopLevel;
	boolean onDate;
	/**
	 * Counts first renders of scene buffers for the tip schedule in drawScene; stops growing at
	 * 100.
	 */
	int tipCounter;
	int girlsWon;
	int fadeColor;
	int creditsY;
	public static BbsPage bbsPage;
	String recordNames[];
	boolean girlWon;
	public int loadTotal;
	int saveNoticeTimer;
	int gameOverTimer;
	boolean hasSave;
	Command okCommand;
	Command backCommand;
	/**
	 * Four header bytes (columns, rows, tile width, tile height), then two bytes per tile for the
	 * two layers, then the exit table. A negative tile byte marks an impassable cell and its
	 * absolute value is the tile image index plus one.
	 */
	static byte mapData[];
	Image tileImages[];
	static Sprite2 player;
	/**
	 * Slot 0 is always the player after loadRoom; spawned actors fill slots 1 to actorCount - 1.
	 */
	static Sprite2 actors[] = new Sprite2[40];
	static int actorCount;
	/**
	 * tileValue and isPassable address the map as tile * 2 + layer, so the layout assumes exactly
	 * this many layers.
	 */
	static byte layerCount = 2;
	/**
	 * Both scroll values are zero or negative: the map is drawn shifted left and up by their
	 * absolute values.
	 */
	static int scrollX;
	static int scrollY;
	String lastScript;
	String exitTargets[];
	int exitTiles[];
	static int mapCols;
	static int mapRows;
	static int tileW;
	static int tileH;
	int screenCols;
	int screenRows;
	/**
	 * Number of entries in the name and image cache that clearCache empties.
	 */
	static byte cacheCount;
	static byte cacheSize = 50;
	static byte effectNameSize = 50;
	static String cacheNames[] = new String[cacheSize];
	static String effectNames[] = new String[effectNameSize];
	static Image cacheImages[][] = new Image[cacheSize][1];
	/**
	 * Id of the actor the player last bumped into, set by canMove, and -1 when the player tried to
	 * leave the map.
	 */
	static int touchedId;
	/**
	 * The tile index last tested by canMove; blockedByTile tells whether the test failed on a tile
	 * rather than on an actor.
	 */
	int blockedTile;
	boolean blockedByTile;
	/**
	 * Read cursor into mapData used by readByte while loadRoom parses a map.
	 */
	int readPos;
	static int loadTick;
	static int tick;
	static int idleCounter;
	/**
	 * The pak last requested by loadMap, kept even when it was already loaded.
	 */
	String pendingPak;
	/**
	 * Tile the player stood on after the last step, so an exit fires only when a different tile is
	 * entered.
	 */
	int lastTile;
	String tileSetName;
	String previousPak;
	String loadedPak;
	int nextActorId;
	int mapFlag;
	TextField nameField;
	String roleName;
	String roleEntry;
	String messageTitle;
	int messageStyle;
	/**
	 * Five bet digits, index 0 the ten-thousands and index 4 the units.
	 */
	int betDigits[];
	int digitCursor;
	long errorTime;
	long rollStart;
	long rewardTime;
	int effectCount;
	String customerText;
	/**
	 * Size of the effect arrays; addEffect has no bound check of its own, so a scene may add at
	 * most this many effects.
	 */
	static byte maxEffects = 20;
	static Image effectImages[] = new Image[maxEffects];
	static int effectX[] = new int[maxEffects];
	static int effectY[] = new int[maxEffects];
	int parallaxOffset;
	int scrollSteps;
	ListMenu pauseMenu;
	static ListMenu extraMenu;
	ListMenu roleList;
	static String messageLines[];
	int messageFirstLine;
	String customerName;
	boolean loadFinished;
	String loadingText;
	/**
	 * Index of the next script line; drawLoading divides it by loadTotal to show the percentage.
	 */
	private static int scriptPos;
	private static Vector scriptLines;
	/**
	 * ScriptVar entries looked up by name, ignoring case, when intArg reads a script argument.
	 */
	public static Vector variables;
	/**
	 * 3 lets processScript run script lines, 4 pauses them while a load or message is in progress,
	 * and 5 means the script is finished and the player may interact.
	 */
	public static int loadState;
	String currentScript;
	public boolean threadRunning;
	public SoundPlayer titleMusic;
	public SoundPlayer streetMusic;
	public SoundPlayer musicOne;
	public SoundPlayer musicTwo;
	public SoundPlayer musicThree;
	public SoundPlayer musicFour;
	public SoundPlayer musicFive;
	public SoundPlayer musicSix;
	static Sprite flipSprite;

	public WineBarCanvas()
	{
		BET_INTRO = 50;
		BET_INPUT = 51;
		BET_CHOOSE = 52;
		BET_ROLL = 53;
		BET_RESULT = 54;
		BET_ERROR = 55;
		STAGE_56 = 56;
		STAGE_57 = 57;
		STAGE_58 = 58;
		WINE_INTRO = 61;
		WINE_POUR = 62;
		WINE_RESULT = 63;
		WINE_SHAKE = 64;
		// The stage constants above are blank finals, so they can only be assigned here, once per
		// instance.
		newGame = false;
		dice = new int[3];
		vaultMember = false;
		buddhaMember = false;
		shakeOffset = 0;
		shakeUp = true;
		jobRoll = 0;
		onDate = false;
		fadeColor = -1;
		creditsY = 130;
		girlWon = false;
		saveNoticeTimer = 0;
		okCommand = new Command("\u786E\u5B9A", Command.OK, 0);
		backCommand = new Command("\u8FD4\u56DE", Command.BACK, 0);
		pendingPak = null;
		loadedPak = new String(" ");
		betDigits = new int[5];
		digitCursor = 4;
		effectCount = 0;
		messageFirstLine = 0;
		loadFinished = true;
		threadRunning = true;
		titleMusic = null;
		streetMusic = null;
		musicOne = null;
		musicTwo = null;
		musicThree = null;
		musicFour = null;
		musicFive = null;
		musicSix = null;
		setFullScreenMode(true);
		BbsUtil.screenWidth = canvasWidth = getWidth();
		// The height is fixed at 128 rather than read from the device, and all screen layouts are
		// built for it.
		canvasHeight = 128;
		BbsUtil.screenHeight = 128;
		try
		{
			// On first run the store is empty, so a one-record settings block with sound level 2
			// is added; later saveSettings overwrites record 1 of it.
			RecordStore recordstore = RecordStore.openRecordStore("ST", true);
			if(recordstore.getNumRecords() > 0)
			{
				saveData = recordstore.getRecord(1);
				soundLevel = saveData[0];
			} else
			{
				saveData[0] = 2;
				recordstore.addRecord(saveData, 0, saveData.length);
			}
			recordstore.closeRecordStore();
		}
		catch(Exception exception) { }
		// Every ListMenu reports selections to this canvas through the static listener.
		ListMenu.listener = this;
		resPack = new ResourceLoader("/ma.pak", true);
		backImage = resPack.loadImage("/mo.png");
		musicPack = new ResourceLoader("/mu.pak", true);
		shopPack = new ResourceLoader("/co.pak", true);
		// Screen 100 is the splash, during which run loads the remaining assets over several ticks
		// before the title appears.
		screenState = 100;
		frameDelay = 75;
		gameThread = new Thread(this);
		gameThread.start();
	}

	/**
	 * Handles OK on the new-role form. A blank name, or one whose first word is already a role's
	 * name in the list, is ignored and the form stays up. Otherwise the name is stored and the
	 * list rebuilt. Back only returns to the canvas.
	 */
	public void commandAction(Command command, Displayable displayable)
	{
		// Back falls past this block and only restores the canvas.
		if(command == okCommand)
		{
			String name = nameField.getString();
			if(name.trim().length() <= 0)
				return;
			try
			{
				RecordStore recordstore = RecordStore.openRecordStore("RLS", true);
				for(int id = 1; id <= recordstore.getNumRecords(); id++)
				{
					byte record[] = recordstore.getRecord(id);
					ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(record);
					DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
					String entry = datainputstream.readUTF();
					datainputstream.close();
					bytearrayinputstream.close();
					// Only the first space-separated word is compared, so "ann x" counts as a
					// duplicate of "ann".
					if(splitField(entry, 1, " ").equals(splitField(name, 1, " ")))
					{
						recordstore.closeRecordStore();
						return;
					}
				}
				recordstore.closeRecordStore();
			}
			catch(Exception exception) { }
			// New names are appended, and showRoleList reverses the order, so the newest role is
			// listed first.
			saveRecord(name, false, 0);
			showRoleList();
		}
		GameMidlet.display.setCurrent(this);
	}

	/**
	 * Writes entry as one modified-UTF string, either appended as a new record or written over
	 * recordId when replace is true; any store error is dropped silently.
	 */
	public void saveRecord(String entry, boolean replace, int recordId)
	{
		ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
		DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
		try
		{
			RecordStore recordstore = RecordStore.openRecordStore("RLS", true);
			dataoutputstream.writeUTF(entry);
			byte bytes[] = bytearrayoutputstream.toByteArray();
			if(!replace)
				recordstore.addRecord(bytes, 0, bytes.length);
			else
				recordstore.setRecord(recordId, bytes, 0, bytes.length);
			recordstore.closeRecordStore();
			dataoutputstream.close();
			bytearrayoutputstream.close();
		}
		catch(Exception exception) { }
	}

	/**
	 * Reads all entries, then overwrites with entry every record whose first word equals name,
	 * keeping record ids unchanged.
	 */
	public void renameRecord(String entry, String name)
	{
		try
		{
			RecordStore recordstore = RecordStore.openRecordStore("RLS", true);
			if(recordstore.getNumRecords() > 0)
			{
				int count = recordstore.getNumRecords();
				String entries[] = new String[count];
				ByteArrayInputStream bytearrayinputstream = null;
				DataInputStream datainputstream = null;
				for(int i = 0; i < count; i++)
				{
					byte record[] = recordstore.getRecord(i + 1);
					bytearrayinputstream = new ByteArrayInputStream(record);
					datainputstream = new DataInputStream(bytearrayinputstream);
					entries[i] = datainputstream.readUTF();
				}

				datainputstream.close();
				bytearrayinputstream.close();
				for(int i = 0; i < count; i++)
					if(splitField(entries[i], 1, " ").equals(name))
					{
						ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
						DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
						dataoutputstream.writeUTF(entry);
						byte bytes[] = bytearrayoutputstream.toByteArray();
						recordstore.setRecord(i + 1, bytes, 0, bytes.length);
						dataoutputstream.close();
						bytearrayoutputstream.close();
					}

			}
			recordstore.closeRecordStore();
		}
		catch(Exception exception) { }
	}

	/**
	 * Opening with create set makes a missing store exist but empty, so an unknown name returns
	 * false as well.
	 */
	private boolean hasRecord(String storeName)
	{
		try
		{
			RecordStore recordstore = RecordStore.openRecordStore(storeName, true);
			if(recordstore.getNumRecords() > 0)
			{
				recordstore.closeRecordStore();
				return true;
			}
			recordstore.closeRecordStore();
			return false;
		}
		catch(Exception exception)
		{
			return false;
		}
	}

	/**
	 * Overwrites record 1, which the constructor created on first run; a failure leaves the old
	 * level stored.
	 */
	private void saveSettings()
	{
		try
		{
			RecordStore recordstore = RecordStore.openRecordStore("ST", true);
			recordstore.setRecord(1, saveData, 0, saveData.length);
			recordstore.closeRecordStore();
		}
		catch(Exception exception) { }
	}

	/**
	 * Called once the splash has loaded the music, so titleMusic exists when it is played here.
	 */
	public void loadImages()
	{
		titleImage = resPack.loadImage("/m.png");
		titleShadow = resPack.loadImage("/m1.png");
		bgA = resPack.loadImage("/1.png");
		bgB = resPack.loadImage("/2.png");
		logo = resPack.loadImage("/3.png");
		mainMenu = new ListMenu(null, mainMenuItems, 0, 0, 5, 1, 100);
		// Clears the per-game progress so a new game or a return to the title starts from default
		// values.
		resetRound();
		titleCursor = 0;
		if(soundLevel > 0)
			titleMusic.play(true);
		screenState = 101;
	}

	public void resetRound()
	{
		cursorX = 10;
		cursorY = 100;
		selection = 1;
		effectCount = 0;
		worked = false;
		// Shifting right by one clears the sign bit, so masking with 7 gives 0 to 7 with equal
		// chance.
		jobRoll = rng.nextInt() >>> 1 & 7;
		fadeColor = -1;
		creditsY = 130;
		girlsWon = 0;
		tipCounter = 0;
		sceneIndex = 0;
		girlWon = false;
		vaultMember = false;
		buddhaMember = false;
	}

	public void run()
	{
		// Ends when the thread is told to stop or the game enters the quit state -1.
		while(threadRunning && screenState != -1)
		{
			long start = System.currentTimeMillis();
			// Runs at most one script line per frame, which spreads loading over frames and lets
			// the progress bar move.
			processScript();
			loadTick++;
			tick++;
			switch(screenState)
			{
			case 11:
				updateHero();
				// The low stamina and low money drains run every frame but only act on certain
				// tick values.
				if(player.stamina < 10)
					drainWhenTired();
				if(player.money < 10L)
					drainWhenBroke();
				updatePlayer(player);
				// Slot 0 is the player, already updated above; other actors are updated only while
				// visible.
				for(int i = 1; i < actorCount; i++)
					if(isOnScreen(actors[i]))
						updateActor(actors[i]);

				frameCount++;
				break;

			case 15:
				// Scrolls the credits up two pixels a frame until the last line has passed the
				// top.
				if(creditsY > -250)
					creditsY -= 2;
				break;

			case 100:
				// Loading is staged across ticks 5 and 6 so the splash can be painted before the
				// heavier decoding starts.
				if(loadTick == 5)
				{
					backImage = resPack.loadImage("/sp.png");
					musicOne = new SoundPlayer("/1.mid", 1);
					musicTwo = new SoundPlayer("/2.mid", 1);
					titleMusic = new SoundPlayer("/main.mid", 1);
					musicThree = new SoundPlayer("/3.mid", 1);
					streetMusic = new SoundPlayer("/0.mid", 1);
				}
				if(loadTick == 6)
				{
					frameTiles = splitImage(shopPack.loadImage("/rect.png"), 7, 7);
					backImage = resPack.loadImage("/m8.png");
					titleImage = resPack.loadImage("/m.png");
					musicFour = new SoundPlayer("/4.mid", 1);
					musicFive = new SoundPlayer("/5.mid", 1);
					musicSix = new SoundPlayer("/6.mid", 1);
					// The music pack is dropped once every player has been created, and gc runs
					// before the title images load.
					musicPack = null;
					System.gc();
				}
				if(loadTick > 6)
					loadImages();
				repaint();
				break;

			case 102:
				gameOverTimer++;
				break;

			case 105:
				moveCursor();
				break;

			case 113:
				if(pouring)
				{
					switch(selection)
					{
					case 0:
						pourA++;
						break;

					case 1:
						pourB++;
						break;

					case 2:
						pourC++;
						break;
					}
					// With one unit per frame the total reaches exactly 32, which is the pour the
					// score formula expects.
					if(pourA + pourB + pourC >= 32)
					{
						pouring = false;
						wineStage = WINE_SHAKE;
						rollStart = System.currentTimeMillis();
					}
				}
				break;
			}
			repaintScreen();
			try
			{
				// A frame that took longer than frameDelay gives a negative sleep, which throws
				// and is caught, so the next frame starts at once.
				Thread.sleep(frameDelay - (System.currentTimeMillis() - start));
			}
			catch(Exception exception) { }
		}
	}

	protected void hideNotify()
	{
		// After quit no music is touched.
		if(screenState == -1)
			return;
		// Title and role screens use the title music, the street (or a screen that will return to
		// it) uses street music, and any other screen uses the current scene's music if a room was
		// entered.
		if(screenState != 101 && screenState != 38 && screenState != 39 || titleMusic == null)
		{
			if(screenState != 105 && returnState != 105)
			{
				if(sceneIndex > 0)
					musicFor(sceneIndex).stopPlayer();
			} else
			{
				streetMusic.stopPlayer();
			}
		} else
		{
			titleMusic.stopPlayer();
		}
	}

	protected void showNotify()
	{
		if(screenState == -1)
			return;
		// Music is resumed only when sound is on, choosing the player by the same screen rules as
		// hideNotify.
		if(saveData[0] > 0)
			if(screenState != 105 && returnState != 105)
			{
				if(screenState != 101 && screenState != 38 && screenState != 39)
				{
					if(screenState != 100 && sceneIndex > 0 && soundLevel > 0)
						musicFor(sceneIndex).play(true);
				} else
				if(soundLevel > 0)
					titleMusic.play(true);
			} else
			if(soundLevel > 0)
				streetMusic.play(true);
		// Held-direction flags are cleared so the player does not keep walking after the app comes
		// back.
		running = false;
		hasFocus = false;
		paused = false;
		gameOver = false;
		soundOn = false;
		needRedraw = false;
		// Play and street screens come back paused, with returnState set so closing the menu
		// returns to them.
		if(screenState == 11)
		{
			returnState = 11;
			showPauseMenu();
		}
		if(screenState == 105)
		{
			returnState = 105;
			showPauseMenu();
		}
	}

	/**
	 * Sums character widths one by one, which gives the same result as Font.stringWidth for the
	 * string.
	 */
	public static int textWidth(String s, Font font)
	{
		int width = 0;
		for(int i = 0; i < s.length(); i++)
			width += font.charWidth(s.charAt(i));

		return width;
	}

	public static void drawImg(Graphics g1, Image image, int x, int y)
	{
		if(image != null)
			g1.drawImage(image, x, y, 20);
	}

	/**
	 * Draws the text four times offset by one pixel in outlineColor and once on top in color,
	 * giving a one-pixel outline.
	 */
	public static void drawText(Graphics g1, String s, int x, int y, int outlineColor, int color)
	{
		g1.setColor(outlineColor);
		g1.drawString(s, x - 1, y, 20);
		g1.drawString(s, x + 1, y, 20);
		g1.drawString(s, x, y - 1, 20);
		g1.drawString(s, x, y + 1, 20);
		g1.setColor(color);
		g1.drawString(s, x, y, 20);
	}

	/**
	 * Breaks text into lines of less than maxWidth pixels by adding character widths, and also at
	 * each newline. A trailing newline is appended so the last line is always flushed; an empty
	 * string gives one empty line. On a width break the character that overflowed starts the next
	 * line, while on a newline it is skipped.
	 */
	public static String[] wrapText(String s, int maxWidth)
	{
		int start = 0;
		int width = 0;
		Vector vector = new Vector();
		String text = (new StringBuffer()).append(s).append('\n').toString();
		for(int i = 0; i < text.length(); i++)
		{
			width += smallFont.charWidth(text.charAt(i));
			if(width >= maxWidth || text.charAt(i) == '\n')
			{
				vector.addElement(new String(text.substring(start, i)));
				start = i;
				if(text.charAt(i) == '\n')
					start++;
				width = 0;
			}
		}

		String result[] = new String[vector.size()];
		for(int i = 0; i < vector.size(); i++)
			result[i] = (String)vector.elementAt(i);

		return result;
	}

	/**
	 * Switches to the game pack, creates the player, and either reads the role's save or starts a
	 * new game; both paths end with loadState 3 so the queued scene script starts running.
	 */
	public void loadRole(boolean fromSave)
	{
		startLoading("");
		titleMusic.stopPlayer();
		resPack = new ResourceLoader("/oe.pak", true);
		panelImage = resPack.loadImage("/pa.png");
		panelImage2 = resPack.loadImage("/pa1.png");
		coinIcon = resPack.loadImage("/cp.png");
		handImage = resPack.loadImage("/hand.png");
		player = new Sprite2(0, 0);
		player.role = 1;
		threadRunning = true;
		scrollY = 0;
		scrollX = 0;
		screenState = 13;
		repaintScreen();
		initVectors();
		// A role with no save record yet is treated as a new game even when hasSave was expected.
		if(fromSave)
		{
			try
			{
				RecordStore recordstore = RecordStore.openRecordStore((new StringBuffer()).append("ROLE").append(roleName).toString(), true);
				if(recordstore.getNumRecords() <= 0)
				{
					newGame = true;
					loadMap("/1.pak");
					loadScene("/1.s");
					loadState = 3;
					if(saveData[0] > 0)
						musicOne.play(true);
					recordstore.closeRecordStore();
					return;
				}
				loadState = 5;
				scriptLines.removeAllElements();
				loadedPak = " ";
				startLoading("");
				repaintScreen();
				byte record[] = recordstore.getRecord(1);
				ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(record);
				DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
				// Fields are read in exactly the order saveRoleData writes them; changing one side
				// without the other breaks every existing save.
				player.money = datainputstream.readLong();
				player.stamina = datainputstream.readShort();
				player.charm = datainputstream.readShort();
				player.mood = datainputstream.readShort();
				player.fondnessA = datainputstream.readShort();
				player.fondnessB = datainputstream.readShort();
				player.fondnessC = datainputstream.readShort();
				player.metA = datainputstream.readBoolean();
				player.metB = datainputstream.readBoolean();
				player.metC = datainputstream.readBoolean();
				vaultMember = datainputstream.readBoolean();
				buddhaMember = datainputstream.readBoolean();
				tipCounter = datainputstream.readShort();
				girlsWon = datainputstream.readShort();
				cursorX = datainputstream.readShort();
				cursorY = datainputstream.readShort();
				hasSave = true;
				scriptPos = 0;
				loadMap("/1.pak");
				// A restored game runs scene script 0 instead of the new-game script 1.
				loadScene("/0.s");
				datainputstream.close();
				recordstore.closeRecordStore();
			}
			catch(Exception exception) { }
			System.gc();
			loadState = 3;
			return;
		}
		newGame = true;
		loadMap("/1.pak");
		loadScene("/1.s");
		loadState = 3;
		if(saveData[0] > 0)
			musicOne.play(true);
	}

	/**
	 * Returns false when the save could not be written.
	 */
	public boolean saveRoleData()
	{
		// Rewrites the role-list entry under its own name before the save record is written.
		renameRecord(roleName, roleName);
		try
		{
			ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
			DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
			// Layout: long money, six shorts (stamina, charm, mood, three fondness values), five
			// booleans (three met flags, two memberships), then four shorts (tip counter, girls
			// won, cursor x, cursor y).
			dataoutputstream.writeLong(player.money);
			dataoutputstream.writeShort(player.stamina);
			dataoutputstream.writeShort(player.charm);
			dataoutputstream.writeShort(player.mood);
			dataoutputstream.writeShort(player.fondnessA);
			dataoutputstream.writeShort(player.fondnessB);
			dataoutputstream.writeShort(player.fondnessC);
			dataoutputstream.writeBoolean(player.metA);
			dataoutputstream.writeBoolean(player.metB);
			dataoutputstream.writeBoolean(player.metC);
			dataoutputstream.writeBoolean(vaultMember);
			dataoutputstream.writeBoolean(buddhaMember);
			dataoutputstream.writeShort(tipCounter);
			dataoutputstream.writeShort(girlsWon);
			dataoutputstream.writeShort(cursorX);
			dataoutputstream.writeShort(cursorY);
			RecordStore recordstore = RecordStore.openRecordStore((new StringBuffer()).append("ROLE").append(roleName).toString(), true);
			// Each role keeps a single record with id 1, overwritten on later saves.
			if(recordstore.getNumRecords() > 0)
				recordstore.setRecord(1, bytearrayoutputstream.toByteArray(), 0, bytearrayoutputstream.toByteArray().length);
			else
				recordstore.addRecord(bytearrayoutputstream.toByteArray(), 0, bytearrayoutputstream.toByteArray().length);
			dataoutputstream.close();
			recordstore.closeRecordStore();
		}
		catch(Exception exception)
		{
			return false;
		}
		return true;
	}

	/**
	 * Frees every actor except the player in slot 0 and replaces the image cache. The old arrays
	 * are set to null before gc so they can be collected before the new ones are allocated.
	 */
	public static void clearCache()
	{
		for(int i = 1; i < actorCount; i++)
			actors[i] = null;

		cacheNames = null;
		cacheImages = (Image[][])null;
		System.gc();
		cacheNames = new String[cacheSize];
		cacheImages = new Image[cacheSize][1];
		cacheCount = 0;
	}

	/**
	 * Switches to loading screen 13 and opens a new pack only when pak differs from the loaded
	 * one; asking for the same pak keeps tiles, cache and pack.
	 */
	public void loadMap(String pak)
	{
		screenState = 13;
		pendingPak = pak;
		if(loadedPak.compareTo(pak) == 0)
			return;
		clearTiles();
		clearCache();
		resPack = null;
		System.gc();
		loadedPak = pak;
		resPack = new ResourceLoader(pak, true);
	}

	/**
	 * Converts the scroll offset into the first visible column; the guard avoids dividing by zero
	 * before a map has loaded.
	 */
	public final int scrollColumn()
	{
		if(tileW <= 0)
			return 0;
		else
			return Math.abs(scrollX) / tileW;
	}

	public final int scrollRow()
	{
		if(tileH <= 0)
			return 0;
		else
			return Math.abs(scrollY) / tileH;
	}

	/**
	 * One extra column is drawn to cover a partly visible tile, except when the map's right edge
	 * lies exactly on the screen edge.
	 */
	public final int visibleColumns()
	{
		if(mapCols * tileW + scrollX == canvasWidth)
			return screenCols;
		else
			return screenCols + 1;
	}

	public final int visibleRows()
	{
		if(mapRows * tileH + scrollY == canvasHeight)
			return screenRows;
		else
			return screenRows + 1;
	}

	public final byte tileAt(int col, int row, int layer)
	{
		return tileValue(mapCols * row + col, layer);
	}

	/**
	 * The absolute value strips the impassable sign, leaving the image number plus one, with 0
	 * meaning an empty cell.
	 */
	public final byte tileValue(int tile, int layer)
	{
		return (byte)Math.abs(mapData[tile * 2 + layer + 4]);
	}

	public byte readByte()
	{
		byte value = mapData[readPos];
		readPos++;
		return value;
	}

	/**
	 * Parses room file "/room.m" from the current pack: header, skipped tile grid, exit table, one
	 * flag byte. Then it loads the tile set and works out how many tiles fit on screen. The player
	 * is reset into slot 0 and every other actor is removed.
	 */
	public boolean loadRoom(int room, String tileSet)
	{
		sceneIndex = room;
		loadState = 4;
		scrollY = 0;
		scrollX = 0;
		effectCount = 0;
		actorCount = 1;
		lastScript = currentScript;
		exitTargets = null;
		clearCache();
		nextActorId = 0;
		effectImages = new Image[maxEffects];
		actors[0] = player;
		player.reset();
		readPos = 0;
		mapData = resPack.loadBytes((new StringBuffer()).append("/").append(room).append(".m").toString());
		mapCols = readByte();
		mapRows = readByte();
		tileW = readByte();
		tileH = readByte();
		// The tiles stay in mapData to be read in place, so parsing jumps over them.
		readPos += mapCols * mapRows * layerCount;
		byte exitCount = readByte();
		exitTargets = new String[exitCount];
		exitTiles = new int[exitCount];
		int index = 0;
		for(int i = 0; i < exitCount; i++)
		{
			// Each exit starts with a two-byte big-endian tile index, followed by a length byte
			// and that many bytes of script name.
			int tile = readByte() << 8 | readByte() & 0xff;
			byte length = readByte();
			exitTiles[index] = tile;
			String target = new String(mapData, readPos, length);
			readPos += length;
			exitTargets[index] = target;
			index++;
		}

		mapFlag = readByte();
		loadTiles(tileSet);
		tileSetName = tileSet;
		// Integer division, so a 128-pixel canvas with 16-pixel tiles gives 8 columns.
		screenCols = canvasWidth / tileW;
		screenRows = canvasHeight / tileH;
		loadState = 3;
		return true;
	}

	public void clearTiles()
	{
		tileImages = null;
		overlayA = null;
		overlayB = null;
		frameBuffer = null;
		overlayC = null;
	}

	public void loadTiles(String path)
	{
		clearTiles();
		System.gc();
		Image image = resPack.loadImage(path);
		// Tile sets missing from the room pack are taken from the shared pack.
		if(image == null)
			image = shopPack.loadImage(path);
		tileImages = splitImage(image, tileW, tileH);
	}

	/**
	 * Returns the index into exitTiles and exitTargets of the exit on tile, or -1 when none.
	 */
	public int findExit(int tile)
	{
		for(int i = 0; i < exitTiles.length; i++)
			if(tile == exitTiles[i] && exitTargets[i] != null)
				return i;

		return -1;
	}

	/**
	 * Key 6, code 5 and the number 5 key all count as confirm; callers pass the absolute key code.
	 */
	public static boolean isConfirmKey(int keyCode)
	{
		int key = Math.abs(keyCode);
		if(key != 6 && key != KEY_NUM5 && key != 5)
			return false;
		else
			return true;
	}

	public void keyPressed(int keyCode)
	{
		if(screenState == -1)
			return;
		int key = Math.abs(keyCode);
		// showMenu is set while a load runs, so keys are ignored until finishLoading clears it.
		if(showMenu)
			return;
		switch(screenState)
		{
		case 11:
			handleGameKey(key);
			break;

		case 12:
			// showMessage paused the script with loadState 4; setting 3 lets processScript
			// continue after the message.
			if(isConfirmKey(key))
			{
				setLoadState(3);
				// A win that happened while the message was up shows the reward screen before play
				// continues.
				if(girlWon)
				{
					girlWon = false;
					showReward();
				} else
				if(roomBg == null)
					screenState = 11;
				else
					screenState = 105;
			}
			break;

		case 14:
			screenState = returnState;
			break;

		case 15:
			if(isConfirmKey(key))
			{
				saveRoleData();
				returnState = 11;
				returnToTitle();
			}
			break;

		case 18:
			pauseMenu.handleKey(key);
			// Other keys go to the menu first; key 7 then closes it and returns to the saved
			// screen.
			if(key == 7)
			{
				pauseMenu = null;
				screenState = returnState;
				returnState = -1;
			}
			break;

		case 19:
			extraMenu.handleKey(key);
			if(key == 7)
			{
				extraMenu = null;
				screenState = returnState;
				returnState = -1;
			}
			break;

		case 38:
			roleList.handleKey(key);
			if(key == 7)
			{
				roleList = null;
				screenState = 101;
			}
			break;

		case 39:
			roleMenuList.handleKey(key);
			if(key == 7)
			{
				roleMenuList = null;
				screenState = 38;
				roleList.activate();
			}
			break;

		case 101:
			handleHomeKey(key);
			break;

		case 102:
			// Keys are ignored until gameOverTimer passes 5 frames, the same point at which
			// drawGameOver shows the image.
			if(gameOverTimer > 5)
			{
				returnState = 11;
				returnToTitle();
			}
			break;

		case 103:
			// Keys are ignored for 3 seconds so the flash and the reward image show first.
			if(System.currentTimeMillis() - rewardTime > 3000L)
				if(girlsWon < 3)
				{
					if(key == 7)
					{
						screenState = 15;
						rewardA = null;
						rewardB = null;
						rewardC = null;
						System.gc();
					} else
					if(key == 6)
					{
						screenState = 11;
						rewardA = null;
						rewardB = null;
						rewardC = null;
						System.gc();
						fadeColor = -1;
					}
				} else
				{
					screenState = 15;
					rewardA = null;
					rewardB = null;
					rewardC = null;
					System.gc();
				}
			break;

		case 105:
			handleStreetKey(key);
			break;

		case 106:
			if(customerMenu != null)
			{
				customerMenu.handleKey(key);
				if(key == 7)
				{
					customerMenu = null;
					screenState = 11;
				}
			} else
			if(bossMenu != null)
			{
				bossMenu.handleKey(key);
				if(key == 7)
				{
					bossMenu = null;
					screenState = 11;
				}
			}
			break;

		case 108:
			handleBetKey(key);
			break;

		case 110:
			if(buyMenu != null)
			{
				buyMenu.handleKey(key);
				if(key == 7)
				{
					buyMenu = null;
					screenState = 11;
				}
			}
			break;

		case 111:
			handleTreatKey(key);
			break;

		case 112:
			// The treat result stays up until confirm.
			if(key == 5 || key == KEY_NUM5)
				screenState = 11;
			break;

		case 113:
			handleWineKey(key);
			break;

		case 114:
			if(girlMenu != null)
				girlMenu.handleKey(key);
			if(key == 7)
			{
				girlMenu = null;
				screenState = 11;
			}
			break;

		// Any key leaves the fondness screen and releases its three portraits.
		case 115:
			wineA = null;
			wineB = null;
			wineC = null;
			System.gc();
			screenState = returnState;
			break;

		case 116:
			handleVenueConfirm(key);
			break;

		case 117:
			handleWorkKey(key);
			break;

		case 118:
			// Keys are ignored until the working animation has run 3.5 seconds.
			if(System.currentTimeMillis() - workStart > 3500L)
				screenState = 11;
			break;

		case 119:
			if(dateMenu != null)
				dateMenu.handleKey(key);
			if(key == 7)
			{
				dateMenu = null;
				girlMenu = null;
				screenState = 11;
			}
			break;

		case 120:
			if(drinkMenu != null)
				drinkMenu.handleKey(key);
			if(key == 7)
			{
				drinkMenu = null;
				girlMenu = null;
				screenState = 11;
			}
			break;

		case 121:
			if(giftMenu != null)
				giftMenu.handleKey(key);
			if(key == 7)
			{
				giftMenu = null;
				girlMenu = null;
				screenState = 11;
			}
			break;

		case 122:
			if(gameMenuList != null)
				gameMenuList.handleKey(key);
			if(key == 7)
			{
				gameMenuList = null;
				girlMenu = null;
				screenState = 11;
			}
			break;

		case 123:
			if(venuePicker != null)
				venuePicker.handleKey(key);
			if(key == 7)
			{
				venuePicker = null;
				girlMenu = null;
				screenState = 11;
			}
			break;

		case 126:
			// A show already seen this visit only offers confirm to leave.
			if(watched)
			{
				if(key == 5 || key == KEY_NUM5)
					screenState = 11;
				break;
			}
			if(!watching)
			{
				if(key == 5 || key == KEY_NUM5)
				{
					watching = true;
					activityStart = System.currentTimeMillis();
				}
				if(key == 7)
				{
					screenState = 11;
					onDate = false;
				}
				break;
			}
			// The show must run 3.5 seconds before confirm counts.
			if(System.currentTimeMillis() - activityStart > 3500L && (key == 5 || key == KEY_NUM5))
			{
				switch(sceneIndex)
				{
				case 2:
				case 3:
				case 4:
					addMood(1);
					break;

				case 5:
				case 6:
					addMood(2);
					break;
				}
				if(onDate)
					switch(girlIndex)
					{
					case 1:
						// Dates in scenes 5 and 6 give 5 fondness and scenes 2 to 4 give 3: (5 -
						// 1) >> 2 << 1 is 2, while (3 - 1) >> 2 << 1 is 0.
						addFondnessA(3 + (sceneIndex - 1 >> 2 << 1));
						break;

					case 2:
						addFondnessB(3 + (sceneIndex - 1 >> 2 << 1));
						break;

					case 3:
						addFondnessC(3 + (sceneIndex - 1 >> 2 << 1));
						break;
					}
				addStamina(-5);
				if(girlWon)
				{
					girlWon = false;
					showReward();
				} else
				{
					screenState = 11;
				}
				onDate = false;
				watched = true;
			}
			break;
		}
	}

	private void handleVenueConfirm(int key)
	{
		// Fee index is currentVenue - 2, so venue 2 costs 20 and venue 6 costs 8000; venue 1 never
		// reaches this screen.
		int fees[] = {
			20, 30, 100, 3000, 8000
		};
		// hasMoney shows its own refusal message when cash is short.
		if((key == 5 || key == KEY_NUM5) && hasMoney(fees[currentVenue - 2]))
		{
			streetMusic.stopPlayer();
			addMoney(-fees[currentVenue - 2]);
			roomBg = null;
			System.gc();
			loadScene((new StringBuffer()).append("/").append(currentVenue).append(".s").toString());
			if(soundLevel > 0)
				musicFor(currentVenue).play(true);
			// Venues 5 and 6 charge a one-time membership; later visits skip this screen.
			if(currentVenue == 5)
				vaultMember = true;
			else
			if(currentVenue == 6)
				buddhaMember = true;
		}
		if(key == 7)
			screenState = 105;
	}

	private void handleTreatKey(int key)
	{
		// 53 is the key code of the number 5 key.
		if(key != 5 && key != 53)
		{
			if(key == 7)
				screenState = 11;
		} else
		if(hasMoney(50))
		{
			// Paying 50 marks the girl as met, which unlocks her menu on later meetings.
			if(girlIndex == 1)
				player.metA = true;
			if(girlIndex == 2)
				player.metB = true;
			if(girlIndex == 3)
				player.metC = true;
			addMoney(-50);
			addCharm(1);
			screenState = 112;
		}
	}

	/**
	 * Each job costs fixed stamina and pays a base wage adjusted by scaledPay; drawWorking shows
	 * the same numbers.
	 */
	private void handleWorkKey(int key)
	{
		if(key == 5 || key == KEY_NUM5)
		{
			worked = true;
			switch(jobType)
			{
			case 1:
				addStamina(-20);
				addMoney(scaledPay(120));
				break;

			case 2:
				addStamina(-30);
				addMoney(scaledPay(100));
				break;

			case 3:
				addStamina(-25);
				addMoney(scaledPay(60));
				break;

			case 4:
				addStamina(-30);
				addMoney(scaledPay(80));
				break;

			case 5:
				addStamina(-25);
				addMoney(scaledPay(80));
				break;

			case 6:
				addStamina(-15);
				addMoney(scaledPay(80));
				break;
			}
			workStart = System.currentTimeMillis();
			screenState = 118;
		}
		if(key == 7)
			screenState = 11;
	}

	private void handleBetKey(int key)
	{
		switch(betStage)
		{
		case 50:
			if(key == 5 || key == KEY_NUM5)
				if(withGirl)
				{
					// With a girl there is no stake, so digit entry is skipped.
					betStage = BET_CHOOSE;
				} else
				{
					betStage = BET_INPUT;
					for(int i = 0; i < 5; i++)
						betDigits[i] = 0;

				}
			if(key == 7)
			{
				screenState = 11;
				clearBetImages();
			}
			break;

		case 51:
			switch(key)
			{
			case 1:
			case KEY_NUM2:
				// Digits wrap from 9 to 0 and back, and the cursor wraps between positions 0 and
				// 4.
				betDigits[digitCursor]++;
				if(betDigits[digitCursor] > 9)
					betDigits[digitCursor] = 0;
				break;

			case 2:
			case KEY_NUM8:
				betDigits[digitCursor]--;
				if(betDigits[digitCursor] < 0)
					betDigits[digitCursor] = 9;
				break;

			case 3:
			case KEY_NUM4:
				digitCursor--;
				if(digitCursor < 0)
					digitCursor = 4;
				break;

			case 4:
			case KEY_NUM6:
				digitCursor++;
				if(digitCursor > 4)
					digitCursor = 0;
				break;

			case 5:
			case KEY_NUM5:
				// Digits 0,0,1,5,0 give 150.
				betAmount = betDigits[0] * 10000 + betDigits[1] * 1000 + betDigits[2] * 100 + betDigits[3] * 10 + betDigits[4];
				// The stake must be non-zero and no more than the cash held; it is taken before
				// the game, so the payouts below include the returned stake.
				if(betAmount <= player.money && betAmount != 0 && player.money > 0L)
				{
					player.money -= betAmount;
					betStage = BET_CHOOSE;
					selection = 1;
				} else
				{
					betStage = BET_ERROR;
					errorTime = System.currentTimeMillis();
				}
				break;

			case 7:
				screenState = 11;
				clearBetImages();
				addStamina(-2);
				break;
			}
			break;

		case 52:
			if(betGame == 1)
				switch(key)
				{
				case 3:
				case KEY_NUM4:
					selection = 1;
					break;

				case 4:
				case KEY_NUM6:
					selection = 2;
					break;

				case 5:
				case KEY_NUM5:
					betStage = BET_ROLL;
					rollStart = System.currentTimeMillis();
					// Each value is 0 to 5, standing for 1 to 6 pips.
					dice[0] = (rng.nextInt() >>> 1) % 6;
					dice[1] = (rng.nextInt() >>> 1) % 6;
					dice[2] = (rng.nextInt() >>> 1) % 6;
					break;
				}
			else
			if(betGame == 2)
				switch(key)
				{
				case 1:
				case 2:
				case KEY_NUM2:
				case KEY_NUM8:
					// Up and down move between the two rows of three cards: 2 becomes 5, 5 becomes
					// 2.
					if(selection < 4)
						selection += 3;
					else
						selection -= 3;
					break;

				case 3:
				case KEY_NUM4:
					selection--;
					if(selection < 1)
						selection = 6;
					break;

				case 4:
				case KEY_NUM6:
					selection++;
					if(selection > 6)
						selection = 1;
					break;

				case 5:
				case KEY_NUM5:
					// The chosen card only moves the marker; the result is a one-in-three random
					// draw.
					cardWin = (rng.nextInt() >>> 1) % 3 == 0;
					if(cardWin)
					{
						betResult = 0;
						if(withGirl)
						{
							addCharm(1);
							addMood(2);
							switch(girlIndex)
							{
							case 1:
								addFondnessA(4);
								break;

							case 2:
								addFondnessB(4);
								break;

							case 3:
								addFondnessC(4);
								break;
							}
						} else
						{
							// Four times the stake comes back: the stake plus three times it, so
							// 100 staked returns 400.
							addMoney(betAmount << 2);
							if((rng.nextInt() >>> 1 & 1) == 0)
								addMood(1);
						}
					} else
					{
						betResult = 1;
						if(withGirl)
						{
							switch(girlIndex)
							{
							case 1:
								addFondnessA(-1);
								break;

							case 2:
								addFondnessB(-1);
								break;

							case 3:
								addFondnessC(-1);
								break;
							}
						} else
						if((rng.nextInt() >>> 1 & 1) == 0)
							addMood(-2);
					}
					betStage = BET_RESULT;
					break;
				}
			break;

		case 54:
			// Games with a girl end after one round; the result key either shows the reward or
			// returns to the room.
			if(withGirl)
			{
				if(girlWon)
				{
					girlWon = false;
					showReward();
				} else
				{
					screenState = 11;
				}
				withGirl = false;
				clearBetImages();
				addStamina(-5);
				break;
			}
			// Against a customer any key other than 7 starts a new round with cleared digits.
			if(key != 7)
			{
				betStage = BET_INPUT;
				for(int i = 0; i < 5; i++)
					betDigits[i] = 0;

				break;
			}
			screenState = 11;
			clearBetImages();
			addStamina(-2);
			break;
		}
	}

	private void handleWineKey(int key)
	{
		switch(wineStage)
		{
		case 61:
			// The first confirm loads the game images and shows the instructions; the next key
			// starts pouring and uses up the job for this visit.
			if(!wineStarted)
			{
				if(key == 5 || key == KEY_NUM5)
				{
					wineStarted = true;
					bottleImg = shopPack.loadImage("/jb.png");
					choiceImages = splitImage(shopPack.loadImage("/jp.png"), 49, 26);
					arrowImg = shopPack.loadImage("/jh.png");
					arrowImg2 = shopPack.loadImage("/jj.png");
					tickImg = shopPack.loadImage("/k.png");
				} else
				if(key == 7)
					screenState = 11;
			} else
			{
				worked = true;
				wineStage = WINE_POUR;
			}
			break;

		case 62:
			switch(key)
			{
			case 1:
			case KEY_NUM2:
				selection--;
				if(selection < 0)
					selection = 2;
				break;

			case 2:
			case KEY_NUM8:
				selection++;
				if(selection > 2)
					selection = 0;
				break;

			case 5:
			case KEY_NUM5:
				pouring = true;
				break;
			}
			break;

		case 63:
			// Scores of 100 and up may raise mood and charm, scores under 40 may lower them, and
			// any score is paid through scaledPay.
			if(wineScore >= 100)
			{
				if((rng.nextInt() >>> 1 & 3) < 2)
					addMood(1);
				if((rng.nextInt() >>> 1 & 3) == 0)
					addCharm(1);
			} else
			if(wineScore < 40)
			{
				if((rng.nextInt() >>> 1 & 3) < 2)
					addMood(-1);
				if((rng.nextInt() >>> 1 & 3) == 0)
					addCharm(-1);
			}
			addMoney(scaledPay(wineScore));
			screenState = 11;
			clearBetImages();
			addStamina(-15);
			break;
		}
	}

	private void handleStreetKey(int key)
	{
		switch(key)
		{
		case 1:
		case KEY_NUM2:
			// The four held-direction flags move the street cursor in moveCursor until keyReleased
			// clears them.
			soundOn = true;
			break;

		case 2:
		case KEY_NUM8:
			gameOver = true;
			break;

		case 3:
		case KEY_NUM4:
			paused = true;
			break;

		case 4:
		case KEY_NUM6:
			hasFocus = true;
			break;

		case 5:
		case KEY_NUM5:
			// Confirm does nothing unless the cursor is over a venue.
			if(currentVenue == 0)
				return;
			if(currentVenue == 1)
			{
				streetMusic.stopPlayer();
				loadScene("/1.s");
				roomBg = null;
				System.gc();
				if(soundLevel > 0)
					musicOne.play(true);
			} else
			if(currentVenue == 5)
			{
				if(!vaultMember)
				{
					screenState = 116;
				} else
				{
					streetMusic.stopPlayer();
					loadScene("/5.s");
					roomBg = null;
					System.gc();
					if(soundLevel > 0)
						musicFive.play(true);
				}
			} else
			if(currentVenue == 6)
			{
				if(!buddhaMember)
				{
					screenState = 116;
				} else
				{
					streetMusic.stopPlayer();
					loadScene("/6.s");
					roomBg = null;
					System.gc();
					if(soundLevel > 0)
						musicSix.play(true);
				}
			} else
			{
				screenState = 116;
			}
			// Higher charm narrows jobRoll toward 0 and 1, so charming players are offered the
			// mixing game more often.
			if(player.charm < 40)
				jobRoll = rng.nextInt() >>> 1 & 7;
			else
			if(player.charm < 70)
				jobRoll = rng.nextInt() >>> 1 & 3;
			else
				jobRoll = rng.nextInt() >>> 1 & 1;
			// Show, chat and drink limits reset on each visit to a venue.
			watched = false;
			watching = false;
			chatted = false;
			drank = false;
			// Every visit made while short of money costs mood: under 400 loses 2 and under 1000
			// loses 1.
			if(player.money < 400L)
				addMood(-2);
			else
			if(player.money < 1000L)
				addMood(-1);
			break;

		case 6:
			returnState = 105;
			showPauseMenu();
			break;

		case 7:
			returnState = 105;
			showExtraMenu();
			break;
		}
	}

	private void handleGameKey(int key)
	{
		switch(key)
		{
		case 1:
		case KEY_NUM2:
			soundOn = true;
			player.faceDir = 1;
			break;

		case 2:
		case KEY_NUM8:
			gameOver = true;
			player.faceDir = 6;
			break;

		case 3:
		case KEY_NUM4:
			paused = true;
			player.faceDir = 2;
			break;

		case 4:
		case KEY_NUM6:
			hasFocus = true;
			player.faceDir = 5;
			break;

		case 5:
		case KEY_NUM5:
			// Confirm acts only once the scene script has finished (loadState 5), and only when
			// the last move attempt was blocked.
			if(!canMove(player) && loadState == 5)
				if(!blockedByTile)
				{
					if(actorById(touchedId) != null)
					{
						actorById(touchedId).face(player.moveDir);
						loadScript(resPack, actorById(touchedId).script);
						setLoadState(3);
					}
				} else
				if(blockedTile >= 0 && blockedTile < mapCols * mapRows)
				{
					int exit = findExit(blockedTile);
					if(exit > -1)
					{
						loadScript(resPack, (new StringBuffer()).append("/").append(exitTargets[exit]).toString());
						setLoadState(3);
					}
				}
			break;

		case 6:
			returnState = 11;
			showPauseMenu();
			break;

		case 7:
			returnState = 11;
			showExtraMenu();
			break;

		// The star key opens the fondness screen, which then returns to play.
		case KEY_STAR:
			returnState = 11;
			screenState = 115;
			wineA = shopPack.loadImage("/g1.png");
			wineB = shopPack.loadImage("/g2.png");
			wineC = shopPack.loadImage("/g3.png");
			break;
		}
		updateHero();
		idleCounter = 0;
	}

	private void handleHomeKey(int key)
	{
		// The menu moves its selection first, so the confirm below reads the entry that is
		// highlighted after the key.
		mainMenu.handleKey(key);
		if(isConfirmKey(key))
		{
			switch(mainMenu.selectedIndex())
			{
			case 0:
				backImage = null;
				System.gc();
				showRoleList();
				screenState = 38;
				break;

			case 1:
				// Sound cycles 0, 1, 2, 3, 0; going from 0 to 1 starts the music, the higher
				// levels change the volume, and wrapping to 0 stops it.
				soundLevel++;
				if(soundLevel > 3)
				{
					soundLevel = 0;
					titleMusic.stopPlayer();
				} else
				if(soundLevel == 1)
					titleMusic.play(true);
				else
					titleMusic.setVolume();
				saveData[0] = soundLevel;
				saveSettings();
				break;

			case 2:
			case 3:
				// Help and About share HelpForm, with page 0 or 1.
				new HelpForm(mainMenu.selectedIndex() - 2);
				break;

			case 4:
				screenState = -1;
				titleMusic.stopPlayer();
				GameMidlet.quit();
				break;
			}
			if(screenState != -1)
				repaint();
		}
	}

	protected void keyReleased(int keyCode)
	{
		Math.abs(keyCode);
		if(screenState == -1)
			return;
		// Releasing any key stops pouring and clears every held-direction flag, so movement lasts
		// only while a key is held.
		pouring = false;
		running = false;
		hasFocus = false;
		paused = false;
		gameOver = false;
		soundOn = false;
		needRedraw = false;
	}

	/**
	 * Builds the role list with a fixed "new role" entry at index 0 and the stored names after it,
	 * showing at most five rows at a time.
	 */
	private void showRoleList()
	{
		String entries[] = new String[1];
		entries[0] = "新建角色";
		try
		{
			RecordStore recordstore = RecordStore.openRecordStore("RLS", true);
			if(recordstore.getNumRecords() > 0)
			{
				entries = new String[recordstore.getNumRecords() + 1];
				entries[0] = "新建角色";
				for(int i = 0; i < recordstore.getNumRecords(); i++)
				{
					byte record[] = recordstore.getRecord(i + 1);
					ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(record);
					DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
					entries[i + 1] = datainputstream.readUTF();
					datainputstream.close();
					bytearrayinputstream.close();
				}
			}
			recordstore.closeRecordStore();
		}
		catch(Exception exception) { }
		// newest roles first
		int last = entries.length - 1;
		// Reverses entries 1 to last in place: [new, a, b, c] with last 3 swaps 1 and 3 to give
		// [new, c, b, a].
		for(int i = 1; i <= last / 2; i++)
		{
			String swap = entries[i];
			entries[i] = entries[last - i + 1];
			entries[last - i + 1] = swap;
		}

		int rows = entries.length;
		if(rows > 5)
			rows = 5;
		roleList = new ListMenu("选择角色", entries, 0, 0, rows, 1, 90);
		roleList.labelAlign = 1;
		roleList.centerY();
		roleList.activate();
	}

	public void setLoadState(int state)
	{
		loadState = state;
	}

	/**
	 * Routes a ListMenu selection to the handler for the menu that sent it, comparing by identity.
	 */
	public void onItem(Object source, int row, int index)
	{
		if(source == pauseMenu)
			handlePauseAction(index);
		if(source == extraMenu)
			handleExtraChoice(index);
		else
		if(source == roleList)
			openRoleMenu();
		else
		if(source == roleMenuList)
			switch(index)
			{
			// Title assets are released before loading the role, to free memory for the game pack.
			case 0:
				roleList = null;
				titleImage = null;
				mainMenu = null;
				titleShadow = null;
				bgA = null;
				bgB = null;
				logo = null;
				System.gc();
				screenState = 99;
				loadRole(hasSave);
				break;

			case 1:
				deleteRole(roleName);
				roleMenuList = null;
				showRoleList();
				screenState = 38;
				break;
			}
		else
		if(source == customerMenu)
			handleCustomerChoice(customerMenu.selectedIndex());
		else
		if(source == bossMenu)
			handleBossChoice(bossMenu.selectedIndex());
		else
		if(source == girlMenu)
			handleGirlAction(girlMenu.selectedIndex());
		else
		if(source == dateMenu)
			startChat(dateMenu.selectedIndex());
		else
		if(source == drinkMenu)
			startDrink(drinkMenu.selectedIndex());
		else
		if(source == giftMenu)
			giveGift(giftMenu.selectedIndex());
		else
		if(source == gameMenuList)
			startGirlGame(gameMenuList.selectedIndex());
		else
		if(source == venuePicker)
			inviteToVenue(venuePicker.selectedIndex());
		else
		if(source == buyMenu)
			handleBuy(buyMenu.selectedIndex());
	}

	/**
	 * Charges for the chosen drink or food and applies its stat changes, then shows a message
	 * listing them.
	 */
	private void handleBuy(int item)
	{
		String bought = "购买";
		String cash = "现金";
		String changes[] = {
			"增加", "减少"
		};
		String stats[] = {
			"体力", "魅力", "心情"
		};
		String amounts[] = {
			"1", "2", "3", "5", "10", "20", "30", "50", "60", "100", 
			"150", "200", "300"
		};
		// Cases are shopLevel*10 + item, so shop 2 item 1 is 21. An item sold at several levels
		// shares one case, such as beer at 11 and 20. The message lists the cash spent and the
		// stat gains, built from amounts.
		switch(shopLevel * 10 + item)
		{
		case 10:
			if(hasMoney(10))
			{
				addStamina(5);
				addMoney(-10);
				// The message takes amounts by index: 4 is 10 and 3 is 5, giving "cash down 10,
				// stamina up 5".
				showMessage((new StringBuffer()).append(bought).append("矿泉水").toString(), (new StringBuffer()).append(cash).append(changes[1]).append(amounts[4]).append(",").append(stats[0]).append(changes[0]).append(amounts[3]).append("。").toString(), 3);
			}
			break;

		case 11:
		case 20:
			if(hasMoney(20))
			{
				addStamina(5);
				addMood(1);
				addMoney(-20);
				showMessage((new StringBuffer()).append(bought).append("扎啤").toString(), (new StringBuffer()).append(cash).append(changes[1]).append(amounts[5]).append(",").append(stats[0]).append(changes[0]).append(amounts[3]).append(",").append(stats[2]).append(changes[0]).append(amounts[0]).append("。").toString(), 3);
			}
			break;

		case 12:
		case 21:
			if(hasMoney(30))
			{
				addStamina(20);
				addMoney(-30);
				showMessage((new StringBuffer()).append(bought).append("汉堡").toString(), (new StringBuffer()).append(cash).append(changes[1]).append(amounts[6]).append(",").append(stats[0]).append(changes[0]).append(amounts[5]).append("。").toString(), 3);
			}
			break;

		case 13:
		case 30:
			if(hasMoney(50))
			{
				addStamina(10);
				addMood(3);
				addMoney(-50);
				showMessage((new StringBuffer()).append(bought).append("威士忌").toString(), (new StringBuffer()).append(cash).append(changes[1]).append(amounts[7]).append(",").append(stats[0]).append(changes[0]).append(amounts[4]).append(",").append(stats[2]).append(changes[0]).append(amounts[2]).append("。").toString(), 3);
			}
			break;

		case 14:
		case 23:
			if(hasMoney(100))
			{
				addMood(3);
				addCharm(1);
				addMoney(-100);
				showMessage((new StringBuffer()).append(bought).append("芝华士").toString(), (new StringBuffer()).append(cash).append(changes[1]).append(amounts[9]).append(",").append(stats[2]).append(changes[0]).append(amounts[2]).append(",").append(stats[1]).append(changes[0]).append(amounts[0]).append("。").toString(), 3);
			}
			break;

		case 22:
		case 31:
			if(hasMoney(60))
			{
				addStamina(50);
				addMoney(-60);
				showMessage((new StringBuffer()).append(bought).append("比萨").toString(), (new StringBuffer()).append(cash).append(changes[1]).append(amounts[8]).append(",").append(stats[0]).append(changes[0]).append(amounts[7]).append("。").toString(), 3);
			}
			break;

		case 24:
			if(hasMoney(150))
			{
				addMood(5);
				addCharm(1);
				addMoney(-150);
				showMessage((new StringBuffer()).append(bought).append("人头马").toString(), (new StringBuffer()).append(cash).append(changes[1]).append(amounts[10]).append(",").append(stats[2]).append(changes[0]).append(amounts[3]).append(",").append(stats[1]).append(changes[0]).append(amounts[0]).append("。").toString(), 3);
			}
			break;

		case 32:
			if(hasMoney(100))
			{
				addStamina(80);
				addMoney(-100);
				showMessage((new StringBuffer()).append(bought).append("牛排").toString(), (new StringBuffer()).append(cash).append(changes[1]).append(amounts[9]).append(",").append(stats[0]).append(changes[0]).append("80。").toString(), 3);
			}
			break;

		case 33:
			if(hasMoney(200))
			{
				addMood(5);
				addCharm(2);
				addMoney(-200);
				showMessage((new StringBuffer()).append(bought).append("玛爹利").toString(), (new StringBuffer()).append(cash).append(changes[1]).append(amounts[11]).append(",").append(stats[2]).append(changes[0]).append(amounts[3]).append(",").append(stats[1]).append(changes[0]).append(amounts[1]).append("。").toString(), 3);
			}
			break;

		case 34:
			if(hasMoney(300))
			{
				addMood(8);
				addCharm(3);
				addMoney(-300);
				showMessage((new StringBuffer()).append(bought).append("路易13").toString(), (new StringBuffer()).append(cash).append(changes[1]).append(amounts[12]).append(",").append(stats[2]).append(changes[0]).append("8").append(",").append(stats[1]).append(changes[0]).append(amounts[2]).append("。").toString(), 3);
			}
			break;
		}
	}

	/**
	 * Opens the activity sub-menu for the chosen row. Chat and drink are limited to one each per
	 * visit by the chatted and drank flags.
	 */
	private void handleGirlAction(int action)
	{
		switch(action)
		{
		case 0:
			if(chatted)
			{
				showMessage((new StringBuffer()).append(girlNames[girlIndex - 1]).append("：").toString(), "我们聊了很久了！", 1);
				break;
			}
			screenState = 119;
			dateMenu = new ListMenu(null, dateTopics, 0, 0, 5, 1, 70);
			break;

		case 1:
			if(drank)
			{
				showMessage((new StringBuffer()).append(girlNames[girlIndex - 1]).append("：").toString(), "我们喝了很多了！", 1);
				break;
			}
			screenState = 120;
			drinkMenu = new ListMenu(null, drinkPriceD, 0, 0, 5, 1, 80);
			drinkMenu.labelAlign = 1;
			drinkMenu.centerY();
			drinkMenu.centerX();
			break;

		case 2:
			screenState = 121;
			giftMenu = new ListMenu(null, giftPrices, 0, 20, 5, 1, 80);
			giftMenu.labelAlign = 1;
			giftMenu.centerY();
			giftMenu.centerX();
			break;

		case 3:
			screenState = 122;
			gameMenuList = new ListMenu(null, gameMenu, 0, 20, 3, 1, 70);
			break;

		case 4:
			screenState = 123;
			// Six venues shown in three rows of two columns.
			venuePicker = new ListMenu("请选择地点:", venueNames, 0, 0, 3, 2, 50);
			venuePicker.centerX();
			break;
		}
	}

	/**
	 * The reaction is decided later in drawChatting, after 3.5 seconds.
	 */
	private void startChat(int topic)
	{
		choice = topic;
		screenState = 124;
		activityStart = System.currentTimeMillis();
		addStamina(-2);
		chatted = true;
	}

	private void startDrink(int drink)
	{
		choice = drink;
		// Drink prices are 20, 50, 80, 110 and 140 for choices 0 to 4; the money is taken when the
		// reaction is shown.
		if(hasMoney(20 + drink * 30))
		{
			screenState = 125;
			activityStart = System.currentTimeMillis();
			drank = true;
		}
	}

	private void giveGift(int gift)
	{
		// Choices 0..3 cost 50, 100, 150 and 200. Choice 4 adds another 100 through (gift & 4) * 25
		// to reach 350, which matches giftPrices.
		int price = gift * 50 + 50 + (gift & 4) * 25;
		if(!hasMoney(price))
			return;
		choice = gift;
		switch(girlIndex)
		{
		case 1:
			switch(choice)
			{
			case 0:
			case 2:
			case 3:
				// Liked gifts always give 1 fondness for the dearer item, otherwise 1 when tick &
				// 7 is below 5 + choice: a 5 in 8 chance for the cheapest.
				showMessage((new StringBuffer()).append(girlNames[0]).append("：").toString(), giftReplies[1], 1);
				if(choice == 3)
					addFondnessA(1);
				else
					addFondnessA((tick & 7) < 5 + choice ? 1 : 0);
				addMood(1);
				break;

			case 1:
				showMessage((new StringBuffer()).append(girlNames[0]).append("：").toString(), giftReplies[2], 1);
				break;

			case 4:
				showMessage((new StringBuffer()).append(girlNames[0]).append("：").toString(), giftReplies[0], 1);
				addFondnessA(4);
				addMood(2);
				break;
			}
			break;

		case 2:
			switch(choice)
			{
			case 0:
			case 2:
			case 4:
				showMessage((new StringBuffer()).append(girlNames[1]).append("：").toString(), giftReplies[1], 1);
				if(choice == 4)
					addFondnessB(1);
				else
					addFondnessB((tick & 7) < 5 + choice ? 1 : 0);
				addMood(1);
				break;

			case 1:
				showMessage((new StringBuffer()).append(girlNames[1]).append("：").toString(), giftReplies[2], 1);
				break;

			case 3:
				showMessage((new StringBuffer()).append(girlNames[1]).append("：").toString(), giftReplies[0], 1);
				addFondnessB(4);
				addMood(2);
				break;
			}
			break;

		case 3:
			switch(choice)
			{
			case 0:
			case 2:
				showMessage((new StringBuffer()).append(girlNames[2]).append("：").toString(), giftReplies[1], 1);
				addFondnessC((tick & 7) < 5 + choice ? 1 : 0);
				addMood(1);
				break;

			case 1:
				showMessage((new StringBuffer()).append(girlNames[2]).append("：").toString(), giftReplies[0], 1);
				addFondnessC(4);
				addMood(2);
				break;

			case 3:
			case 4:
				showMessage((new StringBuffer()).append(girlNames[2]).append("：").toString(), giftReplies[2], 1);
				break;
			}
			break;
		}
		addMoney(-price);
	}

	/**
	 * Starts a dice or card game in which the girl's fondness is at stake instead of cash.
	 */
	private void startGirlGame(int game)
	{
		switch(game)
		{
		case 0:
			screenState = 108;
			betStage = BET_INTRO;
			bgBar = shopPack.loadImage("/bg.png");
			cupImages = splitImage(shopPack.loadImage("/cup.png"), 46, 47);
			stopImg = shopPack.loadImage("/stop.png");
			pointImg = shopPack.loadImage("/point.png");
			betGame = 1;
			withGirl = true;
			break;

		case 1:
			screenState = 108;
			betStage = BET_INTRO;
			bgBar = shopPack.loadImage("/bg.png");
			chipImg = shopPack.loadImage("/j.png");
			cardImages = splitImage(shopPack.loadImage("/card.png"), 21, 26);
			cardBack = shopPack.loadImage("/card2.png");
			betGame = 2;
			withGirl = true;
			break;
		}
	}

	/**
	 * Moves the date to another venue: stops the current music, frees the room, runs that venue's
	 * scene script and starts its music. onDate stays set, so the next scene render opens the show
	 * screen.
	 */
	private void moveToVenue(int venue)
	{
		musicFor(sceneIndex).stopPlayer();
		clearCache();
		clearTiles();
		System.gc();
		addStamina(-5);
		worked = false;
		watched = false;
		watching = false;
		// Arriving tired or broke costs 2 mood and 1 charm.
		if(player.stamina < 10 || player.money < 10L)
		{
			addMood(-2);
			addCharm(-1);
		}
		loadScene((new StringBuffer()).append("/").append(venue).append(".s").toString());
		if(soundLevel > 0)
			musicFor(venue).play(true);
		currentVenue = venue;
	}

	/**
	 * Each girl refuses one paid venue, and the free first venue (place 0) is always refused. The
	 * other places charge for two tickets after moving; places 4 and 5 need membership instead of
	 * a fee.
	 */
	private void inviteToVenue(int place)
	{
		onDate = true;
		boolean refused = false;
		switch(place)
		{
		case 0:
			refused = true;
			break;

		case 1:
			// When hasMoney fails it has already shown a message and ended the date, so refused
			// stays false and no second message appears.
			if(hasMoney(40))
			{
				if(girlIndex != 2)
				{
					moveToVenue(place + 1);
					addMoney(-40);
					return;
				}
				refused = true;
			}
			break;

		case 2:
			if(hasMoney(60))
			{
				if(girlIndex != 3)
				{
					moveToVenue(place + 1);
					addMoney(-60);
					return;
				}
				refused = true;
			}
			break;

		case 3:
			if(hasMoney(200))
			{
				if(girlIndex != 1)
				{
					moveToVenue(place + 1);
					addMoney(-200);
					return;
				}
				refused = true;
			}
			break;

		case 4:
			if(vaultMember)
			{
				moveToVenue(place + 1);
				break;
			}
			showMessage("对不起!", "您不是藏库会员!", 2);
			onDate = false;
			break;

		case 5:
			if(buddhaMember)
			{
				moveToVenue(place + 1);
				break;
			}
			showMessage("对不起!", "您不是佛头会员!", 2);
			onDate = false;
			break;
		}
		if(place != 4 && place != 5 && refused)
		{
			onDate = false;
			showMessage((new StringBuffer()).append(girlNames[girlIndex - 1]).append(":").toString(), "我不想去那里!", 2);
		}
	}

	private void handleExtraChoice(int index)
	{
		switch(index)
		{
		case 0:
			screenState = 115;
			wineA = shopPack.loadImage("/g1.png");
			wineB = shopPack.loadImage("/g2.png");
			wineC = shopPack.loadImage("/g3.png");
			break;

		case 1:
			screenState = 14;
			break;

		case 2:
			// Index 2 opens the forum page on the display, taking over from this canvas.
			bbsPage = new BbsPage(GameMidlet.display);
			bbsPage.showBoard(9);
			break;
		}
	}

	private void handlePauseAction(int index)
	{
		switch(index)
		{
		case 0:
			pauseMenu = null;
			screenState = returnState;
			break;

		case 1:
			pauseMenu = null;
			if(!saveRoleData())
			{
				showMessage("对不起!", "保存失败!", 2);
				break;
			}
			// The save notice is drawn for 15 frames, and then screen 107 returns to returnState.
			saveNoticeTimer = 15;
			screenState = 107;
			break;

		case 2:
			// Cycles the level like the title menu, but controls the street or scene music
			// depending on where the pause menu will return.
			soundLevel++;
			if(soundLevel > 3)
			{
				soundLevel = 0;
				if(returnState == 105)
					streetMusic.stopPlayer();
				else
					musicFor(sceneIndex).stopPlayer();
			} else
			if(soundLevel == 1)
			{
				if(returnState == 105)
					streetMusic.play(true);
				else
					musicFor(sceneIndex).play(true);
			} else
			if(returnState == 105)
				streetMusic.setVolume();
			else
				musicFor(sceneIndex).setVolume();
			saveData[0] = soundLevel;
			saveSettings();
			updateSoundLabel();
			break;

		case 3:
			saveRoleData();
			returnToTitle();
			break;
		}
	}

	/**
	 * Index 0 opens a form to create a role; any other index selects a role by the first word of
	 * its entry and opens the enter-or-delete menu.
	 */
	private void openRoleMenu()
	{
		if(roleList.selectedIndex() == 0)
		{
			Form form = new Form("\u65B0\u5EFA\u89D2\u8272");
			nameField = new TextField("\u8F93\u5165\u73A9\u5BB6\u540D\u5B57\uFF1A", "", 8, TextField.ANY);
			form.append(nameField);
			form.addCommand(okCommand);
			form.addCommand(backCommand);
			form.setCommandListener(this);
			GameMidlet.display.setCurrent(form);
		} else
		{
			roleEntry = roleList.items[roleList.selectedIndex()];
			roleName = splitField(roleEntry, 1, " ");
			// A role has a save when its own "ROLE" + name store holds a record.
			hasSave = hasRecord((new StringBuffer()).append("ROLE").append(roleName).toString());
			String entries[] = new String[roleMenu.length];
			for(int i = 0; i < roleMenu.length; i++)
				entries[i] = roleMenu[i];

			roleMenuList = new ListMenu(null, entries, 22, 12, roleMenu.length, 1, 52);
			roleMenuList.labelAlign = 1;
			roleMenuList.centerY();
			roleMenuList.activate();
			roleMenuList.setVisible(true);
			screenState = 39;
		}
	}

	private void handleCustomerChoice(int index)
	{
		switch(index)
		{
		case 0:
			showMessage(customerName, customerText, 2);
			break;

		case 1:
			// Customer types 1 and 2 play dice and type 3 plays cards, matching the second entry
			// of the menus built in openCustomerMenu.
			switch(customerType)
			{
			case 1:
			case 2:
				screenState = 108;
				betStage = BET_INTRO;
				bgBar = shopPack.loadImage("/bg.png");
				cupImages = splitImage(shopPack.loadImage("/cup.png"), 46, 47);
				chipImg = shopPack.loadImage("/j.png");
				cardBg = shopPack.loadImage("/cbg.png");
				stopImg = shopPack.loadImage("/stop.png");
				pointImg = shopPack.loadImage("/point.png");
				numImages = splitImage(shopPack.loadImage("/num.png"), 7, 10);
				betGame = 1;
				withGirl = false;
				return;

			case 3:
				screenState = 108;
				betStage = BET_INTRO;
				bgBar = shopPack.loadImage("/bg.png");
				chipImg = shopPack.loadImage("/j.png");
				cardImages = splitImage(shopPack.loadImage("/card.png"), 21, 26);
				cardBack = shopPack.loadImage("/card2.png");
				cardBg = shopPack.loadImage("/cbg.png");
				numImages = splitImage(shopPack.loadImage("/num.png"), 7, 10);
				betGame = 2;
				withGirl = false;
				return;
			}
			break;
		}
	}

	private void handleBossChoice(int index)
	{
		String s = "酒吧老板:";
		switch(index)
		{
		case 0:
			showMessage(s, customerText, 2);
			break;

		case 1:
			showBuyMenu();
			break;

		case 2:
			// jobRoll 0 or 1 starts the mixing game; 2 to 7 offers job types 1 to 6.
			if(!worked)
			{
				switch(jobRoll)
				{
				case 0:
				case 1:
					startWineGame();
					return;

				default:
					offerJob(jobRoll - 1);
					return;
				}
			}
			showMessage(s, "你已经工作过了!", 2);
			break;
		}
	}

	/**
	 * Paints synchronously: serviceRepaints waits until paint has run for this frame.
	 */
	public void repaintScreen()
	{
		if(screenState == -1)
			return;
		repaint();
		serviceRepaints();
	}

	public void updateHero()
	{
		switch(player.state)
		{
		default:
			return;
		}
	}

	/**
	 * Moves the player up to steps pixels, checking before each step whether the tile under the
	 * player's centre is a new exit and, if so, running its script. Returns false if any step was
	 * blocked.
	 */
	public boolean tryMove(int dir, int steps)
	{
		player.face(dir);
		boolean moved = true;
		for(int i = 0; i < steps; i++)
		{
			// The probe point is the centre of the hit box, pushed down by i + 1 pixels.
			int tile = tileIndex(player.posX + player.boxX + (player.boxWidth >> 1), player.posY + player.boxY + (player.boxHeight >> 1) + i + 1);
			int exit = findExit(tile);
			if(exit != -1 && lastTile != tile && loadState == 5)
			{
				loadScript(resPack, (new StringBuffer()).append("/").append(exitTargets[exit]).toString());
				loadState = 3;
			}
			lastTile = tile;
			if(dir == 2)
				player.backDir = 5;
			if(dir == 5)
				player.backDir = 2;
			if(dir == 1)
				player.backDir = 6;
			if(dir == 6)
				player.backDir = 1;
			if(canMove(player))
				moveOneStep(dir);
			else
				moved = false;
		}

		return moved;
	}

	/**
	 * Passes tryMove the scroll-side code: in scrollBy and moveOneStep, 5 moves the view and
	 * player left, 2 right, 1 down and 6 up, while faceDir uses 2 for left and 5 for right.
	 */
	private void handleDirection(int steps)
	{
		if(paused)
		{
			player.faceDir = 2;
			tryMove(5, steps);
		} else
		if(hasFocus)
		{
			player.faceDir = 5;
			tryMove(2, steps);
		} else
		if(soundOn)
		{
			player.faceDir = 1;
			tryMove(6, steps);
		} else
		if(gameOver)
		{
			player.faceDir = 6;
			tryMove(1, steps);
		}
	}

	/**
	 * State 0 is standing and 3 is walking; the player walks while any direction flag is held,
	 * moving actor.speed pixels per frame.
	 */
	private void updatePlayer(Sprite2 actor)
	{
		switch(actor.state)
		{
		case 0:
			if(paused || hasFocus || soundOn || gameOver)
				actor.setState((byte)3);
			break;

		case 3:
			if(!paused && !hasFocus && !soundOn && !gameOver)
				actor.setState((byte)0);
			handleDirection(actor.speed);
			break;
		}
	}

	/**
	 * Moves only one axis per frame, with left taking priority, and keeps the cursor within
	 * roughly 2 to 120 across and 2 to 116 down.
	 */
	private void moveCursor()
	{
		if(paused && cursorX > 2)
			cursorX -= 5;
		else
		if(hasFocus && cursorX < 120)
			cursorX += 5;
		else
		if(soundOn && cursorY > 2)
			cursorY -= 5;
		else
		if(gameOver && cursorY < 116)
			cursorY += 5;
		currentVenue = venueAt(cursorX, cursorY);
	}

	/**
	 * Fixed hit boxes over the street image; each returns the venue number, 0 outside all of them.
	 */
	private byte venueAt(int x, int y)
	{
		if(x > 97 && x < 124 && y > 34 && y < 64)
			return 6;
		if(x > 39 && x < 68 && y > 52 && y < 74)
			return 5;
		if(x > 3 && x < 35 && y > 36 && y < 65)
			return 4;
		if(x > 5 && x < 30 && y > 87 && y < 111)
			return 1;
		if(x > 47 && x < 72 && y > 93 && y < 114)
			return 2;
		if(x > 99 && x < 128 && y > 86 && y < 112)
			return 3;
		return 0;
	}

	/**
	 * Idle actors below type 11 start walking with a 1 in 32 chance per frame; walking actors
	 * change direction with a 1 in 32 chance and stop with a 1 in 16 chance.
	 */
	public void updateActor(Sprite2 actor)
	{
		switch(actor.state)
		{
		case 0:
			if((rng.nextInt() & 0x1f) == 0 && canMove(actor) && actor.type < 11)
				actor.setState((byte)3);
			break;

		case 3:
			if((rng.nextInt() >>> 1 & 0x1f) == 1)
				randomizeDirection(actor);
			if((rng.nextInt() >>> 1 & 0xf) == 2)
				actor.setState((byte)0);
			walkActor(actor, actor.moveDir, actor.speed);
			break;
		}
	}

	private void randomizeDirection(Sprite2 actor)
	{
		switch(rng.nextInt() >>> 1 & 3)
		{
		case 0:
			actor.moveDir = 2;
			actor.faceDir = 2;
			break;

		case 1:
			actor.moveDir = 5;
			actor.faceDir = 5;
			break;

		case 2:
			actor.moveDir = 1;
			actor.faceDir = 1;
			break;

		case 3:
			actor.moveDir = 6;
			actor.faceDir = 6;
			break;
		}
	}

	protected void paint(Graphics g1)
	{
		try
		{
			// Each frame starts with the small font and a default colour; any exception during
			// painting is dropped and the frame is skipped.
			g1.setFont(smallFont);
			g1.setColor(185, 89, 10);
			switch(screenState)
			{
			case 11:
				drawScene(g1);
				break;

			case 12:
				if(roomBg == null)
					drawScene(g1);
				drawMessage(g1);
				break;

			case 13:
				drawLoading(g1);
				break;

			case 14:
				g1.setColor(16777215);
				g1.fillRect(0, 0, canvasWidth, canvasHeight);
				g1.drawImage(panelImage, 10, 5, 0);
				g1.fillRect(54, 5, canvasWidth, 22);
				g1.drawImage(panelImage, -34, 30, 0);
				g1.fillRect(0, 30, 10, 2);
				g1.fillRect(50, 30, 59, 2);
				g1.drawImage(panelImage, -74, 55, 0);
				g1.fillRect(0, 55, 10, 22);
				drawText(g1, "体力", 60, 10, 0, 16711680);
				drawText(g1, "魅力", 60, 35, 0, 16711680);
				drawText(g1, "心情", 60, 60, 0, 16711680);
				g1.drawImage(coinIcon, 10, 85, 0);
				drawText(g1, "现金", 100, 90, 0, 16711680);
				g1.drawImage(handImage, 15, 110, 0);
				drawText(g1, "出口位置", 40, 110, 0, 16711680);
				break;

			case 15:
				g1.setFont(bigFont);
				g1.setColor(0);
				g1.fillRect(0, 0, canvasWidth, canvasHeight);
				g1.setColor(16777215);
				g1.drawString("完成游戏", 20, creditsY, 0);
				g1.drawString((new StringBuffer()).append("现金：").append(player.money).toString(), 5, creditsY + 40, 0);
				g1.drawString((new StringBuffer()).append("体力：").append(player.stamina).toString(), 5, creditsY + 70, 0);
				g1.drawString((new StringBuffer()).append("魅力：").append(player.charm).toString(), 5, creditsY + 100, 0);
				g1.drawString((new StringBuffer()).append("心情：").append(player.mood).toString(), 5, creditsY + 130, 0);
				g1.drawString((new StringBuffer()).append("追到").append(girlsWon).append("个美女").toString(), 5, creditsY + 180, 0);
				g1.drawString("示例工作室", 0, creditsY + 280, 0);
				g1.drawString("© 2006年出品", 10, creditsY + 320, 0);
				break;

			case 18:
				if(frameBuffer != null)
					drawScene(g1);
				else
				if(roomBg != null)
					drawStreet(g1);
				if(pauseMenu != null)
				{
					g1.setFont(smallFont);
					pauseMenu.paint(g1);
				}
				break;

			case 19:
				if(frameBuffer != null)
					drawScene(g1);
				else
				if(roomBg != null)
					drawStreet(g1);
				if(extraMenu != null)
				{
					g1.setFont(smallFont);
					extraMenu.paint(g1);
				}
				break;

			case 38:
				drawTitle(g1);
				if(roleList != null)
					roleList.paint(g1);
				break;

			case 39:
				drawTitle(g1);
				if(roleMenuList != null)
					roleMenuList.paint(g1);
				break;

			case 100:
				drawSplash(g1);
				break;

			case 101:
				drawTitle(g1);
				break;

			case 102:
				drawGameOver(g1);
				break;

			// For the first 1.5 seconds the screen is filled with a flash colour instead of the
			// reward.
			case 103:
				if(System.currentTimeMillis() - rewardTime < 1500L)
				{
					BbsUtil.fillColor(g1, 1627389951, 0, 0, getWidth(), getHeight());
					break;
				}
				g1.drawImage(rewardA, 45, 11, 0);
				if(girlsWon > 1)
					g1.drawImage(rewardB, 33, 0, 0);
				if(girlsWon > 2)
					g1.drawImage(rewardC, 0, 70, 0);
				if(girlsWon < 3)
				{
					drawText(g1, (new StringBuffer()).append("追到").append(girlsWon).append("个美女").toString(), 40, 78, 0, 16711680);
					drawText(g1, "还要继续吗？", 35, 95, 0, 16711680);
					drawText(g1, "继续", 2, 113, 0, 16711680);
					drawText(g1, "完成", 95, 113, 0, 16711680);
				} else
				{
					drawText(g1, "追到所有美女", 10, 80, 0, 16711680);
				}
				BbsUtil.fillColor(g1, fadeColor, 0, 0, getWidth(), getHeight());
				// Starting from -1, each frame subtracts 0x11000000 from fadeColor; after 15
				// frames the top byte reaches 0 and the value is 16777215, which ends the fade.
				if(fadeColor < 0 || fadeColor > 16777215)
					fadeColor -= 285212672;
				break;

			case 105:
				drawStreet(g1);
				break;

			case 106:
				drawScene(g1);
				if(customerMenu != null)
				{
					g1.setFont(smallFont);
					customerMenu.paint(g1);
				} else
				if(bossMenu != null)
				{
					g1.setFont(smallFont);
					bossMenu.paint(g1);
				}
				break;

			case 107:
				// Drawn for saveNoticeTimer frames, counting down in paint itself.
				if(saveNoticeTimer > 0)
				{
					g1.setColor(16777215);
					g1.fillRoundRect(30, 40, smallFont.stringWidth("保存成功") + 20, 30, 15, 15);
					g1.setColor(16711680);
					g1.drawRoundRect(30, 40, smallFont.stringWidth("保存成功") + 20, 30, 15, 15);
					g1.drawString("保存成功", 40, 45, 0);
					saveNoticeTimer--;
				} else
				{
					screenState = returnState;
				}
				break;

			case 108:
				drawBet(g1);
				break;

			case 110:
				drawScene(g1);
				if(buyMenu != null)
				{
					g1.setFont(smallFont);
					buyMenu.paint(g1);
				}
				break;

			case 111:
				drawScene(g1);
				drawTreatPrompt(g1);
				break;

			case 112:
				drawScene(g1);
				drawTreatDone(g1);
				break;

			case 113:
				drawWine(g1);
				break;

			case 114:
				drawScene(g1);
				drawGirlMenu(g1);
				break;

			case 115:
				drawFondness(g1);
				break;

			case 116:
				drawStreet(g1);
				drawVenueFee(g1);
				break;

			case 117:
				drawScene(g1);
				drawJobOffer(g1);
				break;

			case 118:
				drawWorking(g1);
				break;

			case 119:
				drawScene(g1);
				if(dateMenu != null)
				{
					g1.setFont(smallFont);
					dateMenu.paint(g1);
				}
				break;

			case 120:
				drawScene(g1);
				if(drinkMenu != null)
				{
					g1.setFont(smallFont);
					drinkMenu.paint(g1);
				}
				break;

			case 121:
				drawScene(g1);
				if(giftMenu != null)
				{
					g1.setFont(smallFont);
					giftMenu.paint(g1);
				}
				break;

			case 122:
				drawScene(g1);
				if(gameMenuList != null)
				{
					g1.setFont(smallFont);
					gameMenuList.paint(g1);
				}
				break;

			case 123:
				drawScene(g1);
				if(venuePicker != null)
				{
					g1.setFont(smallFont);
					venuePicker.paint(g1);
				}
				break;

			case 124:
				drawScene(g1);
				drawChatting(g1);
				break;

			case 125:
				drawScene(g1);
				drawDrinking(g1);
				break;

			case 126:
				drawScene(g1);
				drawShow(g1);
				break;
			}
		}
		catch(Exception exception) { }
	}

	/**
	 * Has three phases: the offer before watching, a dotted progress line for 3.5 seconds, then
	 * the result text; key handling in keyPressed advances the phases.
	 */
	private void drawShow(Graphics g1)
	{
		drawPanel(g1, 0, 30, 128, 55);
		if(watched)
		{
			drawText(g1, "你今天已经看过了！", 10, 45, 0, 16711680);
			drawText(g1, "下次再看吧！", 10, 65, 0, 16711680);
		} else
		if(!watching)
		{
			drawText(g1, (new StringBuffer()).append("要").append(onDate ? "一起" : "").append("看").append(performanceNames[sceneIndex - 2]).append("吗？").toString(), 5, 45, 0, 16711680);
			drawText(g1, "5键确认,右软键返回", 5, 65, 0, 16711680);
		} else
		{
			long elapsed = System.currentTimeMillis() - activityStart;
			if(elapsed < 3500L)
			{
				drawText(g1, (new StringBuffer()).append("正在看").append(performanceNames[sceneIndex - 2]).append("！").toString(), 20, 45, 0, 16711680);
				// One dot every 512 ms, giving six dots by the 3.5-second mark.
				for(int i = 0; i < elapsed >> 9; i++)
					drawText(g1, "。", 20 + (i << 3), 65, 0, 16711680);

			} else
			if(onDate)
			{
				drawText(g1, (new StringBuffer()).append(girlNames[girlIndex - 1]).append(":").toString(), 15, 45, 0, 16776960);
				drawText(g1, "今天玩的真开心！", 5, 65, 0, 16776960);
			} else
			{
				drawText(g1, (new StringBuffer()).append("").append(performanceNames[sceneIndex - 2]).append("真不错！").toString(), 5, 45, 0, 16711680);
				drawText(g1, "(心情增加)", 5, 65, 0, 16711680);
			}
		}
	}

	/**
	 * After 3.5 seconds this method, although a paint step, applies the girl's reaction and
	 * charges the drink. The showMessage call switches the screen to 12, so the effect runs once.
	 */
	private void drawDrinking(Graphics g1)
	{
		long elapsed = System.currentTimeMillis() - activityStart;
		if(elapsed < 3500L)
		{
			drawPanel(g1, 0, 30, 128, 50);
			drawText(g1, "一起喝酒！", 20, 40, 0, 16711680);
			for(int i = 0; i < elapsed >> 9; i++)
				drawText(g1, "。", 20 + (i << 3), 60, 0, 16711680);

			return;
		}
		switch(girlIndex)
		{
		case 1:
			switch(choice)
			{
			case 0:
			case 2:
			case 3:
				showMessage((new StringBuffer()).append(girlNames[0]).append("：").toString(), drinkReplies[1], 1);
				if(choice == 3)
					addFondnessA(1);
				else
					addFondnessA((tick & 7 - (choice << 1)) < 5 - choice ? 1 : 0);
				addMood(1);
				break;

			case 1:
				showMessage((new StringBuffer()).append(girlNames[0]).append("：").toString(), drinkReplies[2], 1);
				addMood(-2);
				break;

			case 4:
				showMessage((new StringBuffer()).append(girlNames[0]).append("：").toString(), drinkReplies[0], 1);
				addFondnessA(3);
				addMood(1);
				break;
			}
			break;

		case 2:
			switch(choice)
			{
			case 0:
			case 2:
			case 4:
				showMessage((new StringBuffer()).append(girlNames[1]).append("：").toString(), drinkReplies[1], 1);
				if(choice == 4)
					addFondnessB(1);
				else
					addFondnessB((tick & 7 - (choice << 1)) < 5 - choice ? 1 : 0);
				addMood(1);
				break;

			case 1:
				showMessage((new StringBuffer()).append(girlNames[1]).append("：").toString(), drinkReplies[2], 1);
				addMood(-2);
				break;

			case 3:
				showMessage((new StringBuffer()).append(girlNames[1]).append("：").toString(), drinkReplies[0], 1);
				addFondnessB(3);
				addMood(1);
				break;
			}
			break;

		case 3:
			switch(choice)
			{
			case 0:
			case 2:
				showMessage((new StringBuffer()).append(girlNames[2]).append("：").toString(), drinkReplies[1], 1);
				addFondnessC((tick & 7 - (choice << 1)) < 5 - choice ? 1 : 0);
				addMood(1);
				break;

			case 1:
				showMessage((new StringBuffer()).append(girlNames[2]).append("：").toString(), drinkReplies[0], 1);
				addFondnessC(3);
				addMood(1);
				break;

			case 3:
			case 4:
				showMessage((new StringBuffer()).append(girlNames[2]).append("：").toString(), drinkReplies[2], 1);
				addMood(-2);
				break;
			}
			break;
		}
		// Same price formula as startDrink: choice 4 costs 140.
		addMoney(-(choice * 30 + 20));
	}

	/**
	 * Like drawDrinking, applies the chat result from inside paint after 3.5 seconds; showMessage
	 * moves the screen away so it runs once. Each girl has one favourite topic worth 2 fondness
	 * and one disliked topic costing 1 fondness and 2 mood.
	 */
	private void drawChatting(Graphics g1)
	{
		long elapsed = System.currentTimeMillis() - activityStart;
		if(elapsed < 3500L)
		{
			drawPanel(g1, 0, 40, 128, 50);
			drawText(g1, "聊天中!", 30, 50, 0, 16711680);
			for(int i = 0; i < elapsed >> 9; i++)
				drawText(g1, "。", 30 + (i << 3), 65, 0, 16711680);

			return;
		}
		switch(girlIndex)
		{
		case 1:
			switch(choice)
			{
			case 0:
			case 2:
			case 4:
				addFondnessA(1);
				showMessage((new StringBuffer()).append(girlNames[0]).append("：").toString(), chatReplies[1], 1);
				addMood(1);
				break;

			case 1:
				showMessage((new StringBuffer()).append(girlNames[0]).append("：").toString(), chatReplies[0], 1);
				addFondnessA(2);
				addMood(1);
				break;

			case 3:
				showMessage((new StringBuffer()).append(girlNames[0]).append("：").toString(), chatReplies[2], 1);
				addFondnessA(-1);
				addMood(-2);
				break;
			}
			break;

		case 2:
			switch(choice)
			{
			case 0:
			case 3:
			case 4:
				addFondnessB(1);
				showMessage((new StringBuffer()).append(girlNames[1]).append("：").toString(), chatReplies[1], 1);
				addMood(1);
				break;

			case 1:
				showMessage((new StringBuffer()).append(girlNames[1]).append("：").toString(), chatReplies[2], 1);
				addFondnessB(-1);
				addMood(-2);
				break;

			case 2:
				showMessage((new StringBuffer()).append(girlNames[1]).append("：").toString(), chatReplies[0], 1);
				addMood(1);
				addFondnessB(2);
				break;
			}
			break;

		case 3:
			switch(choice)
			{
			case 0:
			case 1:
			case 4:
				addFondnessC(1);
				showMessage((new StringBuffer()).append(girlNames[2]).append("：").toString(), chatReplies[1], 1);
				addMood(1);
				break;

			case 2:
				showMessage((new StringBuffer()).append(girlNames[2]).append("：").toString(), chatReplies[2], 1);
				addFondnessC(-1);
				addMood(-2);
				break;

			case 3:
				showMessage((new StringBuffer()).append(girlNames[2]).append("：").toString(), chatReplies[0], 1);
				addFondnessC(2);
				addMood(1);
				break;
			}
			break;
		}
	}

	private void drawGirlMenu(Graphics g1)
	{
		if(girlMenu != null)
		{
			g1.setFont(smallFont);
			girlMenu.paint(g1);
		}
	}

	private void drawFondness(Graphics g1)
	{
		BbsUtil.fillColor(g1, -1325400065, 0, 0, canvasWidth, canvasHeight);
		if(player.metA)
		{
			g1.drawImage(wineA, 2, 6, 0);
			drawText(g1, (new StringBuffer()).append("").append(girlNames[0]).append("好感度:").append(player.fondnessA).toString(), 35, 7, 0, 16711680);
			g1.setColor(16711680);
			// Fondness 0 to 100 is halved into a bar up to 50 pixels inside a 51-pixel frame.
			g1.fillRect(40, 25, player.fondnessA >> 1, 10);
			g1.setColor(0);
			g1.drawRect(39, 24, 51, 11);
		}
		if(player.metB)
		{
			g1.drawImage(wineB, 2, 49, 0);
			drawText(g1, (new StringBuffer()).append("").append(girlNames[1]).append("好感度:").append(player.fondnessB).toString(), 35, 50, 0, 16711680);
			g1.setColor(16711680);
			g1.fillRect(40, 68, player.fondnessB >> 1, 10);
			g1.setColor(0);
			g1.drawRect(39, 67, 51, 11);
		}
		if(player.metC)
		{
			g1.drawImage(wineC, 2, 92, 0);
			drawText(g1, (new StringBuffer()).append("").append(girlNames[2]).append("好感度:").append(player.fondnessC).toString(), 35, 91, 0, 16711680);
			g1.setColor(16711680);
			g1.fillRect(40, 105, player.fondnessC >> 1, 10);
			g1.setColor(0);
			g1.drawRect(39, 104, 51, 11);
		}
		if(!player.metA && !player.metB && !player.metC)
			drawText(g1, "还没有认识女孩子!", 5, 60, 0, 16711680);
	}

	private void drawJobOffer(Graphics g1)
	{
		drawPanel(g1, 0, 30, canvasWidth, 55);
		switch(jobType)
		{
		case 1:
			drawText(g1, "实习领班想做吗?", 10, 40, 0, 16711680);
			break;

		case 2:
			drawText(g1, "推销啤酒会做吗?", 10, 40, 0, 16711680);
			break;

		case 3:
			drawText(g1, "厨房要人洗杯子!", 10, 40, 0, 16711680);
			break;

		case 4:
			drawText(g1, "我们需要搬运工!", 10, 40, 0, 16711680);
			break;

		case 5:
			drawText(g1, "门口需要保安!", 10, 40, 0, 16711680);
			break;

		case 6:
			drawText(g1, "临时服务员做吗?", 10, 40, 0, 16711680);
			break;
		}
		drawText(g1, "5键确认,右软键返回", 5, 60, 0, 16711680);
	}

	private void drawWorking(Graphics g1)
	{
		drawPanel(g1, 0, 30, canvasWidth, 55);
		long elapsed = System.currentTimeMillis() - workStart;
		if(elapsed < 3500L)
		{
			drawText(g1, "工作中!", 30, 40, 0, 16711680);
			for(int i = 0; i < elapsed >> 9; i++)
				drawText(g1, "。", 30 + (i << 3), 58, 0, 16711680);

			return;
		}
		switch(jobType)
		{
		case 1:
			drawText(g1, "消耗体力20点,", 5, 40, 0, 16711680);
			drawText(g1, (new StringBuffer()).append("得到现金").append(scaledPay(120)).append("元!").toString(), 5, 60, 0, 16711680);
			break;

		case 2:
			drawText(g1, "消耗体力30点,", 5, 40, 0, 16711680);
			drawText(g1, (new StringBuffer()).append("得到现金").append(scaledPay(100)).append("元!").toString(), 5, 60, 0, 16711680);
			break;

		case 3:
			drawText(g1, "消耗体力25点,", 5, 40, 0, 16711680);
			drawText(g1, (new StringBuffer()).append("得到现金").append(scaledPay(60)).append("元!").toString(), 5, 60, 0, 16711680);
			break;

		case 4:
			drawText(g1, "消耗体力30点,", 5, 40, 0, 16711680);
			drawText(g1, (new StringBuffer()).append("得到现金").append(scaledPay(80)).append("元!").toString(), 5, 60, 0, 16711680);
			break;

		case 5:
			drawText(g1, "消耗体力25点,", 5, 40, 0, 16711680);
			drawText(g1, (new StringBuffer()).append("得到现金").append(scaledPay(80)).append("元!").toString(), 5, 60, 0, 16711680);
			break;

		case 6:
			drawText(g1, "消耗体力15点,", 5, 40, 0, 16711680);
			drawText(g1, (new StringBuffer()).append("得到现金").append(scaledPay(80)).append("元!").toString(), 5, 60, 0, 16711680);
			break;
		}
	}

	private void drawVenueFee(Graphics g1)
	{
		drawPanel(g1, 0, 30, 128, 40);
		String fees[] = {
			"20", "30", "100", "3000", "8000"
		};
		switch(currentVenue)
		{
		case 2:
		case 3:
		case 4:
			// venueNames is indexed from venue 1 and the fees from venue 2.
			drawText(g1, (new StringBuffer()).append(venueNames[currentVenue - 1]).append("门票").append(fees[currentVenue - 2]).append("元!").toString(), 5, 35, 0, 16711680);
			break;

		case 5:
		case 6:
			drawText(g1, (new StringBuffer()).append(venueNames[currentVenue - 1]).append("入会费").append(fees[currentVenue - 2]).append("元!").toString(), 5, 35, 0, 16711680);
			break;
		}
		drawText(g1, "5键确认,右软键返回", 5, 50, 0, 16711680);
	}

	private void drawSplash(Graphics g1)
	{
		g1.setColor(16777215);
		g1.fillRect(0, 0, canvasWidth, canvasHeight);
		if(backImage != null)
			g1.drawImage(backImage, canvasWidth - backImage.getWidth() >> 1, canvasHeight - backImage.getHeight() >> 1, 20);
	}

	private void drawTitle(Graphics g1)
	{
		// Swaps between the two background images every tick and mirrors each into the other three
		// quadrants.
		if((tick & 1) == 0)
		{
			g1.drawImage(bgA, 0, 0, 0);
			drawFlipped(g1, bgA, bgA.getWidth(), bgA.getHeight(), BbsUtil.FLIP_BOTH);
			drawFlipped(g1, bgA, bgA.getWidth(), 0, BbsUtil.FLIP_HORIZONTAL);
			drawFlipped(g1, bgA, 0, bgA.getHeight(), BbsUtil.FLIP_VERTICAL);
		} else
		{
			g1.drawImage(bgB, 0, 0, 0);
			drawFlipped(g1, bgB, bgB.getWidth(), bgB.getHeight(), BbsUtil.FLIP_BOTH);
			drawFlipped(g1, bgB, bgB.getWidth(), 0, BbsUtil.FLIP_HORIZONTAL);
			drawFlipped(g1, bgB, 0, bgB.getHeight(), BbsUtil.FLIP_VERTICAL);
		}
		g1.drawImage(titleImage, canvasWidth - titleImage.getWidth() >> 1, 14, 20);
		if((tick & 1) == 0)
			g1.drawImage(titleShadow, (canvasWidth - titleImage.getWidth() >> 1) + 11, 39, 20);
		g1.drawImage(logo, canvasWidth - logo.getWidth() >> 1, 87, 20);
		// Shows only the highlighted main menu entry, centred; for the sound entry the level name
		// is drawn 30 pixels to the right.
		drawText(g1, mainMenuItems[mainMenu.selectedIndex()], (canvasWidth - textWidth(mainMenuItems[mainMenu.selectedIndex()], smallFont)) / 2, 93, 0, 16777215);
		if(mainMenu.selectedIndex() == 1)
			drawText(g1, volumeNames[saveData[0]], (canvasWidth - textWidth(mainMenuItems[mainMenu.selectedIndex()], smallFont)) / 2 + 30, 93, 0, 16777215);
	}

	private void drawLoading(Graphics g1)
	{
		g1.setColor(0);
		g1.fillRect(0, 0, canvasWidth, canvasHeight);
		g1.setColor(16777215);
		g1.drawString("加载中...", 5, 5, 20);
		// New games show the intro; other loads show the current venue's name and slogan once the
		// script is longer than two lines.
		if(newGame)
		{
			g1.setColor(16711680);
			drawText(g1, "从现在开始", 35, 30, 16777215, 16711680);
			drawText(g1, "进入三里屯", 35, 55, 16777215, 16711680);
			g1.drawImage(player.bodyFrames[1], 35, 85, 0);
			g1.drawImage(player.legFrames[3], 35, 96, 0);
		} else
		if(loadTotal > 2)
		{
			drawText(g1, venueNames[currentVenue - 1], canvasWidth - smallFont.stringWidth(venueNames[currentVenue - 1]) >> 1, 25, 16777215, 16711680);
			switch(currentVenue)
			{
			case 1:
				drawText(g1, "完全免费的酒吧", 25, 45, 16777215, 16711680);
				break;

			case 2:
				drawText(g1, "精彩的原创", 35, 45, 16777215, 16711680);
				drawText(g1, "乐队演出!", 35, 65, 16777215, 16711680);
				break;

			case 3:
				drawText(g1, "美酒与足球", 35, 45, 16777215, 16711680);
				drawText(g1, "的完美融合", 35, 65, 16777215, 16711680);
				break;

			case 4:
				drawText(g1, "用老电影让你", 30, 45, 16777215, 16711680);
				drawText(g1, "穿梭于时空隧道", 30, 65, 16777215, 16711680);
				break;

			case 5:
				drawText(g1, "“四大名旦”", 40, 45, 16777215, 16711680);
				drawText(g1, "轮流演出。", 40, 65, 16777215, 16711680);
				break;

			case 6:
				drawText(g1, "人间的神秘境界，", 25, 45, 16777215, 16711680);
				break;
			}
		}
		if(loadTotal <= 0)
			return;
		g1.setColor(0);
		if(loadTotal > 2)
		{
			g1.setColor(16777215);
			// scriptPos 30 of loadTotal 60 shows 50%.
			g1.drawString((new StringBuffer()).append(scriptPos * 100 / loadTotal).append("%").toString(), 55, 100, 0);
		}
		// Keeps requesting repaints while loading so the percentage updates.
		repaint();
	}

	/**
	 * On the first call after a room loads it renders both tile layers and the effects into
	 * frameBuffer, frees the tile and effect images, and uses that frame to show a tip or start
	 * the show. Later calls blit the buffer, then add the blinking overlays, the actors sorted by
	 * depth and the status bar.
	 */
	private void drawScene(Graphics g1)
	{
		if(tileW != 0 && tileH != 0 && screenState != 13)
		{
			if(frameBuffer == null)
			{
				// render the static map once into a buffer
				frameBuffer = Image.createImage(canvasWidth, canvasHeight);
				Graphics buffer = frameBuffer.getGraphics();
				buffer.setColor(0);
				buffer.fillRect(0, 0, canvasWidth, canvasHeight);
				int firstCol = scrollColumn();
				int firstRow = scrollRow();
				int cols = visibleColumns();
				int rows = visibleRows();
				for(int row = firstRow; row < firstRow + rows; row++)
				{
					for(int col = firstCol; col < firstCol + cols; col++)
					{
						if(row < mapRows && col < mapCols && row >= 0 && col >= 0)
						{
							// Tile byte 0 is an empty cell; other values are image index plus one.
							if(tileAt(col, row, 0) != 0)
								drawImg(buffer, tileImages[tileAt(col, row, 0) - 1], col * tileW + scrollX, row * tileH + scrollY);
							if(tileAt(col, row, 1) != 0)
								drawImg(buffer, tileImages[tileAt(col, row, 1) - 1], col * tileW + scrollX, row * tileH + scrollY);
						}
					}

				}

				if(effectImages[0] != null)
				{
					for(int i = 0; i < effectCount; i++)
						if(effectX[i] + scrollX > -effectImages[i].getWidth() && effectX[i] + scrollX < canvasWidth)
							buffer.drawImage(effectImages[i], effectX[i] + scrollX, effectY[i], 0);

				}
				tileImages = null;
				effectImages = null;
				// A date arriving at a venue goes straight to the show screen.
				if(onDate)
				{
					g1.drawImage(frameBuffer, 0, 0, 0);
					screenState = 126;
				} else
				if(tipCounter < 6)
				{
					// The first six renders show tips 0, 1 and 2 on the even counts only.
					if((tipCounter & 1) == 0)
					{
						g1.drawImage(frameBuffer, 0, 0, 0);
						showMessage("提示:", tipTexts[tipCounter >> 1], 3);
					}
					tipCounter++;
				} else
				{
					if(tipCounter == 15)
					{
						g1.drawImage(frameBuffer, 0, 0, 0);
						showMessage("提示:", tipTexts[3], 3);
					} else
					if(tipCounter == 20)
					{
						g1.drawImage(frameBuffer, 0, 0, 0);
						showMessage("提示:", tipTexts[7], 3);
					} else
					if(player.money < 10L)
					{
						g1.drawImage(frameBuffer, 0, 0, 0);
						showMessage("提示:", tipTexts[5], 3);
					} else
					if(player.stamina < 10)
					{
						g1.drawImage(frameBuffer, 0, 0, 0);
						showMessage("提示:", tipTexts[4], 3);
					} else
					if(player.mood < 10)
					{
						g1.drawImage(frameBuffer, 0, 0, 0);
						showMessage("提示:", tipTexts[6], 3);
					}
					if(tipCounter < 100)
						tipCounter++;
				}
				return;
			}
			g1.drawImage(frameBuffer, 0, 0, 0);
			// Overlays blink on different tick patterns: A on 5 of every 8 frames, B on 2 of every
			// 4, C on the second half of every 512.
			if(overlayA != null && (tick & 7) > 2)
				g1.drawImage(overlayA, overlayAX, overlayAY, 0);
			if(overlayB != null && (tick & 3) < 2)
				g1.drawImage(overlayB, overlayBX, overlayBY, 0);
			if(overlayC != null && (tick & 0x1ff) > 255)
				g1.drawImage(overlayC, overlayCX, overlayCY, 0);
			// draw actors sorted by their bottom edge
			int count = actorCount;
			int depth[] = new int[count];
			int order[] = new int[count];
			boolean firstPass = true;
			Sprite2 first = actorAt(0);
			depth[0] = first.posY + first.height;
			order[0] = 0;
			// A selection sort by bottom edge (posY + height); depths and original indexes are
			// filled on the first inner pass, then the smallest remaining is swapped into place
			// and drawn, so lower actors are drawn over higher ones.
			for(int i = 0; i <= count - 1; i++)
			{
				if(i < count - 1)
				{
					int minDepth = depth[i];
					int minOrder = order[i];
					int minIndex = i;
					for(int j = i + 1; j < count; j++)
					{
						if(firstPass)
						{
							Sprite2 other = actorAt(j);
							depth[j] = other.posY + other.height;
							order[j] = j;
						}
						if(depth[j] < minDepth)
						{
							minDepth = depth[j];
							minOrder = order[j];
							minIndex = j;
						}
					}

					firstPass = false;
					depth[minIndex] = depth[i];
					depth[i] = minDepth;
					order[minIndex] = order[i];
					order[i] = minOrder;
				}
				Sprite2 current = actorAt(order[i]);
				if(current.active && isOnScreen(current))
					current.paint(g1, scrollX, scrollY);
			}

			// The exit hint hand bobs by up to 3 pixels and is placed by scene.
			switch(sceneIndex)
			{
			case 1:
				g1.drawImage(handImage, 120, 93 + (tick & 3), 0);
				break;

			case 2:
			case 5:
				g1.drawImage(handImage, 2, 85 + (tick & 3), 0);
				break;

			case 3:
			case 4:
			case 6:
				g1.drawImage(handImage, 115, 85 + (tick & 3), 0);
				break;
			}
			g1.drawImage(panelImage, 0, canvasHeight - panelImage.getHeight(), 0);
			if((tick & 7) > 3)
				g1.drawImage(panelImage2, 0, canvasHeight - panelImage.getHeight(), 0);
			g1.drawImage(coinIcon, canvasWidth - coinIcon.getWidth() - 4, 2, 0);
			g1.setColor(248, 184, 248);
			g1.drawString((new StringBuffer()).append("").append(player.stamina).toString(), 23, canvasHeight - 13, 0);
			g1.drawString((new StringBuffer()).append("").append(player.charm).toString(), 63, canvasHeight - 13, 0);
			g1.drawString((new StringBuffer()).append("").append(player.mood).toString(), 105, canvasHeight - 13, 0);
			if(player.stamina < 10 && (tick & 3) > 1)
			{
				g1.setColor(16711680);
				g1.drawString((new StringBuffer()).append("").append(player.stamina).toString(), 23, canvasHeight - 13, 0);
			}
			if(player.mood < 10 && (tick & 3) > 1)
			{
				g1.setColor(16711680);
				g1.drawString((new StringBuffer()).append("").append(player.mood).toString(), 105, canvasHeight - 13, 0);
			}
			g1.setColor(16776960);
			// Money blinks when it is 10 or less.
			if(player.money > 10L || (tick & 3) > 1)
				g1.drawString((new StringBuffer()).append("").append(player.money).toString(), 117, 7, 24);
			// Stats 0 to 100 scale to bars 28 pixels wide: mood 50 gives 14 pixels.
			g1.fillRect(90, canvasHeight - panelImage.getHeight() + 2, (28 * player.mood) / 100, 2);
			g1.setColor(91, 200, 10);
			g1.fillRect(9, canvasHeight - panelImage.getHeight() + 2, (28 * player.stamina) / 100, 2);
			g1.setColor(16, 248, 248);
			g1.fillRect(50, canvasHeight - panelImage.getHeight() + 2, (28 * player.charm) / 100, 2);
		}
	}

	private void drawMessage(Graphics g1)
	{
		int offset = 0;
		// The panel grows 20 pixels for each wrapped line beyond the first.
		drawPanel(g1, 0, 10, canvasWidth, 50 + (messageLines.length - 1) * 20);
		int color;
		switch(messageStyle)
		{
		case 1:
			color = 16318711;
			break;

		case 3:
			color = 16245506;
			break;

		default:
			color = 16187913;
			break;
		}
		drawText(g1, (new StringBuffer()).append("").append(messageTitle).toString(), 10 + offset, 15, 0, color);
		for(int line = messageFirstLine; line < messageLines.length; line++)
		{
			drawText(g1, messageLines[line], 15 + offset, 35 + (line - messageFirstLine) * 20, 0, color);
		}

	}

	private void drawTreatPrompt(Graphics g1)
	{
		drawPanel(g1, 0, 30, 128, 50);
		drawText(g1, "要请美女喝酒吗?", 15, 40, 0, 16245506);
		drawText(g1, "5键确认,右软键返回", 10, 60, 0, 16245506);
	}

	private void drawTreatDone(Graphics g1)
	{
		drawPanel(g1, 10, 30, 108, 50);
		drawText(g1, "喝酒花费50元", 15, 40, 0, 16245506);
		drawText(g1, (new StringBuffer()).append("认识").append(girlNames[girlIndex - 1]).append("!").toString(), 15, 60, 0, 16245506);
	}

	/**
	 * The street is drawn only when its background is loaded; the hovered venue's area flashes
	 * behind the transparent map on 5 of every 8 frames.
	 */
	private void drawStreet(Graphics g1)
	{
		if(roomBg == null)
			return;
		g1.setColor(177, 3, 11);
		g1.fillRect(0, 0, canvasWidth, canvasHeight);
		g1.setColor(1, 223, 237);
		if(currentVenue > 0 && (tick & 7) > 2)
			switch(currentVenue)
			{
			case 1:
				g1.fillRect(0, 95, 34, 28);
				break;

			case 2:
				g1.fillRect(45, 100, 32, 27);
				break;

			case 3:
				g1.fillRect(97, 94, 31, 27);
				break;

			case 4:
				g1.fillRect(1, 42, 37, 31);
				break;

			case 5:
				g1.fillRect(37, 59, 34, 30);
				break;

			case 6:
				g1.fillRect(92, 19, 36, 58);
				break;
			}
		g1.drawImage(roomBg, 0, 0, 0);
		g1.drawImage(coinIcon, canvasWidth - coinIcon.getWidth() - 4, 2, 0);
		g1.setColor(16776960);
		g1.drawString((new StringBuffer()).append("").append(player.money).toString(), 117, 7, 24);
		if(currentVenue > 0)
		{
			g1.setColor(16777215);
			g1.drawString(venueNames[currentVenue - 1], 2, 2, 0);
		}
		g1.drawImage(handImage, cursorX, cursorY - 8 + (tick & 3), 0);
	}

	public Sprite2 actorAt(int index)
	{
		return actors[index];
	}

	/**
	 * Tests whether actor can take one step in its moveDir. Nine points of the shifted hit box are
	 * checked against impassable tiles, then seven points against every other visible actor.
	 * blockedTile, blockedByTile and touchedId are left set for the confirm key to use.
	 */
	public boolean canMove(Sprite2 actor)
	{
		// The player may not walk right off the screen's right edge.
		if(actor.equals(player) && player.drawX > canvasWidth - player.width && player.faceDir == 5)
			return false;
		blockedTile = -1;
		blockedByTile = false;
		int boxLeft = actor.posX + actor.boxX;
		int boxTop = actor.posY + actor.boxY;
		int left = actor.posX;
		int top = actor.posY;
		switch(actor.moveDir)
		{
		case 1:
			boxTop -= actor.step;
			top -= actor.step;
			break;

		case 2:
			boxLeft -= actor.step;
			left -= actor.step;
			break;

		case 5:
			boxLeft += actor.step;
			left += actor.step;
			break;

		case 6:
			boxTop += actor.step;
			top += actor.step;
			break;
		}
		// Steps that would leave the map fail, and for the player they clear touchedId.
		if(left >= 0 && top >= 0 && left + actor.width < mapCols * tileW && top + actor.height < mapRows * tileH)
		{
			int tile = tileIndex(boxLeft + (actor.boxWidth >> 1), boxTop);
			blockedTile = tile;
			if(!isPassable(tile))
			{
				blockedByTile = true;
				return false;
			}
			tile = tileIndex(boxLeft + (actor.boxWidth >> 1), boxTop + actor.boxHeight);
			blockedTile = tile;
			if(!isPassable(tile))
			{
				blockedByTile = true;
				return false;
			}
			tile = tileIndex(boxLeft, boxTop + (actor.boxHeight >> 1));
			blockedTile = tile;
			if(!isPassable(tile))
			{
				blockedByTile = true;
				return false;
			}
			tile = tileIndex(boxLeft + actor.boxWidth, boxTop + (actor.boxHeight >> 1));
			blockedTile = tile;
			if(!isPassable(tile))
			{
				blockedByTile = true;
				return false;
			}
			tile = tileIndex(boxLeft, boxTop);
			blockedTile = tile;
			if(!isPassable(tile))
			{
				blockedByTile = true;
				return false;
			}
			tile = tileIndex(boxLeft + actor.boxWidth, boxTop);
			blockedTile = tile;
			if(!isPassable(tile))
			{
				blockedByTile = true;
				return false;
			}
			tile = tileIndex(boxLeft + actor.boxWidth, boxTop + actor.boxHeight);
			blockedTile = tile;
			if(!isPassable(tile))
			{
				blockedByTile = true;
				return false;
			}
			tile = tileIndex(boxLeft, boxTop + actor.boxHeight);
			blockedTile = tile;
			if(!isPassable(tile))
			{
				blockedByTile = true;
				return false;
			}
			tile = tileIndex(boxLeft + (actor.boxWidth >> 1), boxTop + (actor.boxHeight >> 1));
			blockedTile = tile;
			if(!isPassable(tile))
			{
				blockedByTile = true;
				return false;
			}
			int free = 1;
			for(int i = 0; i < actorCount; i++)
			{
				Sprite2 other = actors[i];
				if(!other.equals(actor) && isOnScreen(actors[i]) && actor.active)
				{
					if(other.contains(boxLeft, boxTop))
						free = 0;
					else
					if(other.contains(boxLeft + actor.boxWidth, boxTop))
						free = 0;
					else
					if(other.contains(boxLeft, boxTop + actor.boxHeight))
						free = 0;
					else
					if(other.contains(boxLeft + actor.boxWidth, boxTop + actor.boxHeight))
						free = 0;
					else
					if(other.contains(boxLeft + (actor.boxWidth >> 1), boxTop + (actor.boxHeight >> 1)))
						free = 0;
					else
					if(other.contains(boxLeft + (actor.boxWidth >> 1), boxTop))
						free = 0;
					else
					if(other.contains(boxLeft + (actor.boxWidth >> 1), boxTop + actor.boxHeight))
						free = 0;
					if(free == 0)
					{
						// An actor running into the player records its own id.
						if(!actor.equals(player) && i == 0 && loadState == 5)
							touchedId = actor.id;
						if(actor.equals(player))
						{
							// The bumped actor turns toward the player, so talking to it faces the
							// right way.
							touchedId = other.id;
							if(actorById(touchedId) != null && loadState == 5)
								actorById(touchedId).face(player.moveDir);
						}
						return false;
					}
				}
			}

			return true;
		}
		if(actor.id == 0)
			touchedId = -1;
		return false;
	}

	/**
	 * pauseMenu must already exist; its copied items array is edited so the static labels stay
	 * unchanged.
	 */
	public void updateSoundLabel()
	{
		String level = volumeNames[soundLevel];
		pauseMenu.items[2] = (new StringBuffer()).append(pauseMenuItems[2]).append(level).toString();
	}

	/**
	 * Walks a non-player actor; one that steps onto an exit tile while not facing up is
	 * deactivated and no longer drawn. A blocked step picks a random direction.
	 */
	public void walkActor(Sprite2 actor, int dir, int steps)
	{
		actor.moveDir = (byte)dir;
		for(int i = 0; i < steps; i++)
		{
			int tile = tileIndex(actor.posX + actor.boxX + (actor.boxWidth >> 1), actor.posY + actor.boxY + (actor.boxHeight >> 1) + i + 1);
			if(findExit(tile) != -1 && lastTile != tile && loadState == 5 && actor.faceDir != 1)
				actor.active = false;
			else
			if(canMove(actor))
				switch(actor.moveDir)
				{
				case 1:
					actor.posY -= actor.step;
					break;

				case 2:
					actor.posX -= actor.step;
					break;

				case 5:
					actor.posX += actor.step;
					break;

				case 6:
					actor.posY += actor.step;
					break;
				}
			else
				randomizeDirection(actor);
		}

	}

	/**
	 * A tile is passable only when no layer's byte for it is negative.
	 */
	public static boolean isPassable(int tile)
	{
		for(int layer = 0; layer < layerCount; layer++)
			if(mapData[(tile << 1) + layer + 4] < 0)
				return false;

		return true;
	}

	/**
	 * Pixel 40, 20 on a 16 by 16 grid with 10 columns gives tile 1 * 10 + 2 = 12.
	 */
	public static int tileIndex(int x, int y)
	{
		return (y / tileH) * mapCols + x / tileW;
	}

	public static boolean isOnScreen(Sprite2 actor)
	{
		return actor.posX + actor.width > Math.abs(scrollX) && actor.posY + actor.height > Math.abs(scrollY) && actor.posX < Math.abs(scrollX) + canvasWidth && actor.posY < Math.abs(scrollY) + canvasHeight;
	}

	/**
	 * Scrolls only when the player's screen centre has reached the middle in the direction of
	 * travel; the horizontal middle is set 5 pixels left of centre.
	 */
	public boolean shouldScroll(int dir)
	{
		int centerX = player.screenX + (player.width >> 1);
		int centerY = player.screenY + (player.height >> 1);
		int midX = (canvasWidth >> 1) - 5;
		int midY = canvasHeight >> 1;
		if(dir == 2)
			return centerX >= midX;
		if(dir == 5)
			return centerX <= midX;
		if(dir == 1)
			return centerY >= midY;
		if(dir == 6)
			return centerY <= midY;
		return true;
	}

	public Sprite2 actorById(int id)
	{
		try
		{
			int index = indexOfActor(id);
			return actors[index];
		}
		catch(Exception exception)
		{
			return null;
		}
	}

	/**
	 * Linear search over live slots; a missing id gives -1, which makes actorById catch the bad
	 * index and return null.
	 */
	public static int indexOfActor(int id)
	{
		for(int i = 0; i < actorCount; i++)
			if(actors[i].id == id)
				return i;

		return -1;
	}

	/**
	 * Direction codes are from the scroll's side: 2 moves the view right and the limit reached is
	 * canvasWidth minus map width. With a 320-pixel map on a 128-pixel canvas, scrollX stops at
	 * -192. Returns false at the limit so the player moves on screen instead.
	 */
	public boolean scrollBy(int dir, int amount)
	{
		switch(dir)
		{
		case 1:
			if(scrollY - amount > canvasHeight - mapRows * tileH - amount)
			{
				scrollY -= amount;
				return true;
			}
			return false;

		case 2:
			if(scrollX - amount > canvasWidth - mapCols * tileW - amount)
			{
				scrollX -= amount;
				scrollSteps++;
				// Every fifth horizontal step moves parallaxOffset by one.
				if(scrollSteps % 5 == 0)
					parallaxOffset--;
				return true;
			}
			return false;

		case 5:
			if(scrollX < 0)
			{
				scrollX += amount;
				scrollSteps--;
				if(scrollSteps % 5 == 0)
					parallaxOffset++;
				return true;
			}
			return false;

		case 6:
			if(scrollY < 0)
			{
				scrollY += amount;
				return true;
			}
			return false;

		default:
			return true;
		}
	}

	public void moveOneStep(int dir)
	{
		if(shouldScroll(dir))
		{
			if(scrollBy(dir, player.step))
				player.shift(dir);
			else
				player.moveWithin(dir, 0, 0, canvasWidth, canvasHeight);
		} else
		{
			player.moveWithin(dir, 0, 0, canvasWidth, canvasHeight);
		}
	}

	/**
	 * Walks the player one pixel at a time from the origin to the target tile, so scrolling and
	 * screen position end up exactly as if the player had walked there; step is restored
	 * afterwards.
	 */
	public void placePlayer(int col, int row)
	{
		loadState = 4;
		scrollY = 0;
		scrollX = 0;
		player.reset();
		player.backDir = 6;
		int oldStep = player.step;
		player.step = 1;
		for(int i = 0; i < col * tileW; i++)
			moveOneStep(2);

		for(int i = 0; i < row * tileH; i++)
			moveOneStep(1);

		player.step = oldStep;
		loadState = 3;
	}

	/**
	 * Wraps the text to the canvas width minus 35 pixels, switches to the message screen and
	 * pauses the script with loadState 4 until it is dismissed.
	 */
	public void showMessage(String title, String text, int style)
	{
		messageFirstLine = 0;
		messageTitle = title;
		messageStyle = style;
		messageLines = wrapText(text, canvasWidth - 35);
		screenState = 12;
		setLoadState(4);
	}

	/**
	 * Releases the game pack, map, actors and images, stops the music of the screen returnState
	 * names, and rebuilds the title from the main pack. returnState must be set first so the right
	 * music stops.
	 */
	public void returnToTitle()
	{
		screenState = 13;
		repaintScreen();
		loadedPak = " ";
		tileSetName = null;
		tileImages = null;
		exitTargets = null;
		clearCache();
		clearTiles();
		roomBg = null;
		mapData = null;
		pauseMenu = null;
		resPack = null;
		panelImage = null;
		panelImage2 = null;
		coinIcon = null;
		effectImages = null;
		if(returnState == 11)
			musicFor(sceneIndex).stopPlayer();
		else
		if(returnState == 105)
			streetMusic.stopPlayer();
		player = null;
		handImage = null;
		System.gc();
		resPack = new ResourceLoader("/ma.pak", true);
		loadImages();
	}

	/**
	 * Creates an actor of the given type at a tile position. Types below 10 are remapped by a
	 * random roll and the scene group (rooms below 4, or 4 and up), and some rolls return null so
	 * no actor appears. On a date, type 1 becomes the dated girl.
	 */
	public Sprite2 spawnActor(int type, int dir, int col, int row)
	{
		int kind = type;
		int roll = rng.nextInt() >>> 1 & 3;
		if(kind == 1 && onDate)
			kind = girlIndex;
		else
		if(kind < 10)
			if(sceneIndex < 4)
				switch(kind)
				{
				// In early rooms type 1 becomes girl 1 on roll 0, girl 2 or 3 by tick parity on
				// roll 1, and nothing on rolls 2 and 3.
				case 1:
					if(roll == 0)
						kind = 1;
					else
					if(roll == 1)
						kind = (tick & 1) + 2;
					else
						return null;
					break;

				case 2:
					if(roll == 0)
						kind = 4;
					else
					if(roll == 1)
						kind = 5;
					else
					if(roll == 2)
						kind = 6;
					else
						return null;
					break;

				case 3:
					if(roll == 0)
						kind = 21;
					else
					if(roll == 1)
						kind = 22;
					else
						return null;
					break;
				}
			else
				switch(kind)
				{
				case 1:
					if(roll == 0)
						kind = 2;
					else
					if(roll == 1)
						kind = 3;
					else
					if(roll == 2)
						kind = tick % 3 + 1;
					else
						return null;
					break;

				case 2:
					if(roll == 0)
						kind = 9;
					else
					if(roll == 1)
						kind = 8;
					else
					if(roll == 2)
						kind = 6;
					else
						return null;
					break;

				case 3:
					if(roll == 0)
						kind = 23;
					else
					if(roll == 1)
						kind = 24;
					else
						return null;
					break;
				}
		// Ids start at 1; id 0 is left for the player.
		nextActorId++;
		loadState = 4;
		actorCount++;
		actors[actorCount - 1] = new Sprite2(kind, nextActorId);
		actors[actorCount - 1].setDirection(dir);
		actors[actorCount - 1].posX = col * tileW;
		actors[actorCount - 1].posY = row * tileH;
		loadState = 3;
		return actors[actorCount - 1];
	}

	/**
	 * Starts a loading screen from the 'H' script command: shows screen 13, restarts the splash
	 * tick count and blocks keys through showMenu.
	 */
	public void startLoading(String text)
	{
		loadingText = text;
		loadTick = 0;
		effectCount = 0;
		screenState = 13;
		showMenu = true;
		loadFinished = false;
		effectImages = null;
		System.gc();
		repaintScreen();
	}

	/**
	 * Ends a load from the 'I' command; it goes to the room screen only when no street background
	 * is loaded, because the street screen is set by enterStreet itself.
	 */
	public void finishLoading()
	{
		newGame = false;
		if(hasSave)
			hasSave = false;
		if(player.stamina < 0)
			player.stamina = 0;
		if(roomBg == null)
			screenState = 11;
		repaintScreen();
		loadFinished = true;
		showMenu = false;
	}

	public void initVectors()
	{
		variables = new Vector();
		scriptLines = new Vector();
	}

	/**
	 * Reads a script from loader, or from the shared pack when loader lacks it, splits it at
	 * carriage returns into trimmed non-blank lines, and rewinds scriptPos. loadTotal is the index
	 * of the first line starting with '4' or 'I', or the line count if none, and drawLoading uses
	 * it for the percentage.
	 */
	private boolean loadScript(ResourceLoader loader, String path)
	{
		loadTotal = 0;
		if(path == null)
			return false;
		if(loader.findEntry(path) < 0)
			loader = shopPack;
		loadState = 4;
		currentScript = path;
		// A trailing carriage return ensures the last line is flushed.
		String text = (new StringBuffer()).append(loader.readText(path)).append('\r').toString();
		int start = 0;
		scriptPos = 0;
		scriptLines.removeAllElements();
		for(int i = 0; i < text.length(); i++)
			if(text.charAt(i) == '\r')
			{
				String line = new String(text.substring(start, i).trim());
				start = i;
				if(line.trim().length() > 0)
				{
					if((line.charAt(0) == '4' || line.charAt(0) == 'I') && loadTotal == 0)
						loadTotal = scriptLines.size();
					scriptLines.addElement(line);
				}
			}

		if(loadTotal == 0)
			loadTotal = scriptLines.size();
		System.gc();
		loadState = 3;
		return true;
	}

	/**
	 * previousPak records the pak that was pending when this scene started.
	 */
	private void loadScene(String path)
	{
		previousPak = pendingPak;
		loadState = 5;
		loadScript(resPack, path);
	}

	/**
	 * Runs one script line: a line ending with ':' is a label and is skipped; otherwise the first
	 * character picks the command and the rest is a comma list read by stringArg and intArg.
	 */
	public final boolean runCommand(String s)
	{
		if(s.charAt(s.length() - 1) == ':')
			return true;
		lastDebugInfo = (new StringBuffer()).append("CID:").append((int)s.charAt(0)).append("[").append(s).append("]").toString();
		switch(s.charAt(0))
		{
		case '0':
			placePlayer(intArg(s, 1), intArg(s, 2));
			break;

		case '3':
			loadRoom(intArg(s, 1), stringArg(s, 2));
			break;

		case '6':
			loadScene(stringArg(s, 1));
			break;

		case '<':
			spawnActor(intArg(s, 1), parseDirection(stringArg(s, 2).toLowerCase()), intArg(s, 3), intArg(s, 4));
			break;

		case 'H':
			startLoading(stringArg(s, 1));
			break;

		case 'I':
			finishLoading();
			break;

		case 'M':
			loadMap(stringArg(s, 1));
			break;

		case 'f':
			enterStreet();
			break;

		case 'g':
			setOverlayA(stringArg(s, 1), intArg(s, 2), intArg(s, 3));
			break;

		case 'h':
			{
				// Fields 2 to 11 hold ten possible lines of customer chat, one chosen at random;
				// field 12 is the customer type.
				int textIndex = (rng.nextInt() >>> 1) % 10 + 2;
				openCustomerMenu(stringArg(s, 1), stringArg(s, textIndex), intArg(s, 12));
				break;
			}

		case 'j':
			{
				int textIndex = (rng.nextInt() >>> 1) % 6;
				// Fields 2 to 7 hold six possible lines for the bar owner.
				openBossMenu(intArg(s, 1), stringArg(s, textIndex + 2));
				break;
			}

		case 'k':
			openGirlMenu(intArg(s, 1));
			break;

		case 'l':
			addEffect(stringArg(s, 1), intArg(s, 2), intArg(s, 3));
			break;

		case 'm':
			setOverlayC(stringArg(s, 1), intArg(s, 2), intArg(s, 3));
			break;

		case 'o':
			showShowPrompt();
			break;

		case 'p':
			setOverlayB(stringArg(s, 1), intArg(s, 2), intArg(s, 3));
			break;
		}
		repaintScreen();
		return true;
	}

	private void showShowPrompt()
	{
		screenState = 126;
	}

	public int parseDirection(String s)
	{
		char first = s.charAt(0);
		if(first == 'l')
			return 2;
		if(first == 'r')
			return 5;
		if(first == 'u')
			return 1;
		return 6;
	}

	/**
	 * Returns the index of the variable whose name matches ignoring case, or -1.
	 */
	public final int findVariable(String name)
	{
		for(int i = 0; i < variables.size(); i++)
			if(((ScriptVar)variables.elementAt(i)).name.toLowerCase().compareTo(name.toLowerCase()) == 0)
				return i;

		return -1;
	}

	public final int variableValue(String name)
	{
		for(int i = 0; i < variables.size(); i++)
		{
			ScriptVar variable = (ScriptVar)variables.elementAt(i);
			if(variable.name.toLowerCase().compareTo(name.toLowerCase()) == 0)
				return variable.value;
		}

		return 0;
	}

	/**
	 * Field 1 is the first comma-separated item after the command character; a comma is appended
	 * so the last item is closed, and any failure returns null.
	 */
	public final String stringArg(String s, int index)
	{
		try
		{
			String body = new String(s.substring(1, s.length()).trim());
			return splitField((new StringBuffer()).append(body).append(",").toString(), index, ",");
		}
		catch(Exception exception)
		{
			return null;
		}
	}

	/**
	 * A name that matches a script variable gives that variable's value; otherwise the field is
	 * parsed as a number, and anything invalid gives 0.
	 */
	public final int intArg(String s, int index)
	{
		try
		{
			String arg = stringArg(s, index).trim();
			if(findVariable(arg) >= 0)
				return variableValue(arg);
			return parseInt(stringArg(s, index));
		}
		catch(Exception exception)
		{
			return 0;
		}
	}

	/**
	 * Each call runs one line; when the lines are used up it marks the scene idle with loadState 5
	 * and clears the list and loadTotal.
	 */
	public final void processScript()
	{
		if(loadState == 3)
			if(scriptPos < scriptLines.size())
			{
				runCommand((String)scriptLines.elementAt(scriptPos));
				scriptPos++;
			} else
			{
				loadState = 5;
				scriptLines.removeAllElements();
				loadTotal = 0;
			}
	}

	public static void drawPanel(Graphics g1, int x, int y, int w, int h)
	{
		g1.setColor(0);
		g1.fillRect(x + 3, y + 3, w - 6, h - 6);
		// The top and bottom edges are clipped so repeated edge tiles do not spill past the panel.
		g1.setClip(x - 3, y, w - 4, h);
		for(int i = 0; i < w / frameTiles[1].getWidth() + 1; i++)
		{
			drawImg(g1, frameTiles[1], x + frameTiles[1].getWidth() * i + 4, y);
			drawImg(g1, frameTiles[7], x + frameTiles[1].getWidth() * i + 4, y + h - frameTiles[7].getHeight());
		}

		g1.setClip(x, y + 3, w, h - 6);
		for(int i = 0; i < h / frameTiles[3].getHeight() + 1; i++)
		{
			drawImg(g1, frameTiles[3], x, y + frameTiles[3].getHeight() * i);
			drawImg(g1, frameTiles[5], x + w - frameTiles[5].getWidth(), y + frameTiles[5].getHeight() * i);
		}

		// The full canvas clip is restored before the corners so they draw over the edges.
		g1.setClip(0, 0, canvasWidth, canvasHeight);
		drawImg(g1, frameTiles[0], x, y);
		drawImg(g1, frameTiles[2], x + w - frameTiles[2].getWidth(), y);
		drawImg(g1, frameTiles[6], x, y + h - frameTiles[6].getHeight());
		drawImg(g1, frameTiles[8], x + w - frameTiles[8].getWidth(), y + h - frameTiles[8].getHeight());
	}

	/**
	 * Returns the 1-based field of s between separators, or null when there are fewer fields:
	 * splitField("a b c", 2, " ") is "b".
	 */
	public static String splitField(String s, int field, String separator)
	{
		int start = fieldStart(s, field, separator);
		if(start == -1)
			return null;
		else
			return new String(s.substring(start, fieldEnd(s, field, separator)));
	}

	/**
	 * Returns the start of field 1 at 0, and of field n just after the (n-1)th separator.
	 */
	public static int fieldStart(String s, int field, String separator)
	{
		if(field == 1)
			return 0;
		int pos = 0;
		int count = 1;
		do
		{
			int index = s.indexOf(separator, pos);
			count++;
			if(index == -1)
				return -1;
			pos = index + separator.length();
		} while(count != field);
		return pos;
	}

	/**
	 * Returns the index of the field-th separator, or the string length when there are fewer.
	 */
	public static int fieldEnd(String s, int field, String separator)
	{
		int count = 0;
		int pos = 0;
		while(true)
		{
			int index = s.indexOf(separator, pos);
			count++;
			if(index == -1)
				return s.length();
			if(count == field)
				return index;
			pos = index + separator.length();
		}
	}

	public static int parseInt(String s)
	{
		try
		{
			return Integer.valueOf(s).intValue();
		}
		catch(Exception exception)
		{
			return 0;
		}
	}

	public void showPauseMenu()
	{
		screenState = 18;
		// Copies the labels so updateSoundLabel can rewrite the sound entry without changing the
		// static array.
		String items[] = new String[pauseMenuItems.length];
		for(int i = 0; i < pauseMenuItems.length; i++)
			items[i] = pauseMenuItems[i];

		pauseMenu = new ListMenu(null, items, 0, 0, pauseMenuItems.length, 1, 80);
		updateSoundLabel();
		pauseMenu.centerY();
		pauseMenu.centerX();
		pauseMenu.activate();
		pauseMenu.setVisible(true);
		repaintScreen();
	}

	public static void showExtraMenu()
	{
		screenState = 19;
		String items[] = new String[extraMenuItems.length];
		for(int i = 0; i < extraMenuItems.length; i++)
			items[i] = extraMenuItems[i];

		extraMenu = new ListMenu(null, items, 0, 20, extraMenuItems.length, 1, 80);
	}

	/**
	 * Draws image at x, y with a Sprite transform, creating a new Sprite on each call.
	 */
	public static void drawFlipped(Graphics g1, Image image, int x, int y, int transform)
	{
		flipSprite = new Sprite(image, image.getWidth(), image.getHeight());
		flipSprite.setTransform(transform);
		flipSprite.setPosition(x, y);
		flipSprite.paint(g1);
	}

	public static void drawShadow(Graphics g1, int x, int y)
	{
		g1.setColor(0);
		g1.fillArc(x, y, 15, 8, 0, 360);
	}

	/**
	 * Leaves a room for the street map from the 'f' script command: stops scene music, frees the
	 * room, loads the street image and starts street music. Walking out costs 5 stamina, and 3
	 * mood and 1 charm more when already tired or broke.
	 */
	private void enterStreet()
	{
		if(sceneIndex > 0)
			musicFor(sceneIndex).stopPlayer();
		screenState = 13;
		repaint();
		clearCache();
		clearTiles();
		System.gc();
		roomBg = shopPack.loadImage("/1.png");
		screenState = 105;
		if(soundLevel > 0)
			streetMusic.play(true);
		addStamina(-5);
		worked = false;
		if(player.stamina < 10 || player.money < 10L)
		{
			addMood(-3);
			addCharm(-1);
		}
	}

	private void setOverlayA(String path, int x, int y)
	{
		overlayA = resPack.loadImage(path);
		overlayAX = x;
		overlayAY = y;
	}

	private void setOverlayB(String path, int x, int y)
	{
		overlayB = resPack.loadImage(path);
		overlayBX = x;
		overlayBY = y;
	}

	private void setOverlayC(String path, int x, int y)
	{
		overlayC = resPack.loadImage(path);
		overlayCX = x;
		overlayCY = y;
	}

	private void openCustomerMenu(String name, String text, int type)
	{
		customerType = type;
		customerName = name;
		customerText = text;
		bossMenu = null;
		screenState = 106;
		// Each customer encounter has a 2 in 8 chance of costing 1 stamina.
		if((rng.nextInt() >>> 1 & 7) < 2)
			addStamina(-1);
		switch(customerType)
		{
		case 1:
		case 2:
			customerMenu = new ListMenu(null, chatMenu, 0, 20, 2, 1, 100);
			break;

		case 3:
			customerMenu = new ListMenu(null, gameMenuA, 0, 20, 2, 1, 100);
			break;
		}
	}

	private void openBossMenu(int level, String text)
	{
		customerText = text;
		customerMenu = null;
		screenState = 106;
		// Owner levels 1 and 2 give shop 1, 3 and 4 give shop 2, and 5 and above give shop 3.
		if(level < 3)
			shopLevel = 1;
		else
		if(level > 4)
			shopLevel = 3;
		else
			shopLevel = 2;
		bossMenu = new ListMenu(null, workMenu, 0, 20, 3, 1, 80);
	}

	/**
	 * A girl not yet met shows the treat screen; a met girl shows a menu whose length grows with
	 * fondness.
	 */
	private void openGirlMenu(int girl)
	{
		int options = 0;
		girlIndex = girl;
		switch(girl)
		{
		case 1:
			if(player.metA)
			{
				screenState = 114;
				// Fondness 0 to 19 gives two entries, 20 to 39 three, up to 60 and above, which
				// gives all five.
				options = 2 + player.fondnessA / 20;
				break;
			}
			screenState = 111;
			return;

		case 2:
			if(player.metB)
			{
				screenState = 114;
				options = 2 + player.fondnessB / 20;
				break;
			}
			screenState = 111;
			return;

		case 3:
			if(player.metC)
			{
				screenState = 114;
				options = 2 + player.fondnessC / 20;
				break;
			}
			screenState = 111;
			return;
		}
		int count = options > 5 ? 5 : options;
		String items[] = new String[count];
		for(int i = 0; i < count; i++)
			items[i] = talkMenu[i];

		// The girl's name is shown as a title only when the menu is short enough to leave room for
		// it.
		girlMenu = new ListMenu(count > 3 ? null : girlNames[girlIndex - 1], items, 0, 0, count, 1, 80);
	}

	private void drawBet(Graphics g1)
	{
		g1.setColor(0);
		g1.fillRect(0, 0, canvasWidth, canvasHeight);
		g1.drawImage(bgBar, 0, 0, 0);
		drawFlipped(g1, bgBar, bgBar.getWidth(), 0, BbsUtil.FLIP_HORIZONTAL);
		drawFlipped(g1, bgBar, bgBar.getWidth(), bgBar.getHeight(), BbsUtil.FLIP_BOTH);
		drawFlipped(g1, bgBar, 0, bgBar.getHeight(), BbsUtil.FLIP_VERTICAL);
		// Cash is shown only in games against customers, where money is at stake.
		if(!withGirl)
		{
			g1.setColor(16777215);
			g1.drawString((new StringBuffer()).append("现金: ").append(player.money).toString(), 20, 108, 0);
		}
		switch(betGame)
		{
		case 1:
			drawDice(g1);
			break;

		case 2:
			drawCards(g1);
			break;
		}
	}

	private void drawGameOver(Graphics g1)
	{
		BbsUtil.fillColor(g1, -1593835521, 0, 0, canvasWidth, canvasHeight);
		if(gameOverImage != null && gameOverTimer > 5)
		{
			drawText(g1, "体力心情过低", 30, 5, 0, 16711680);
			drawText(g1, "任意键退出!", 40, 110, 0, 16711680);
			g1.drawImage(gameOverImage, canvasWidth - gameOverImage.getWidth() >> 1, canvasHeight - gameOverImage.getHeight() >> 1, 0);
		}
	}

	private void drawDice(Graphics g1)
	{
		switch(betStage)
		{
		case 50:
			drawPanel(g1, 10, 20, 108, 35);
			drawText(g1, "猜大小,5键确认", 15, 30, 0, 16711680);
			break;

		case 51:
			{
				int left = canvasWidth - cardBg.getWidth() >> 1;
				int top = canvasHeight - cardBg.getHeight() >> 1;
				g1.drawImage(cardBg, left, top, 0);
				for(int i = 0; i < 5; i++)
				{
					g1.setColor(105, 0, 140);
					g1.fillRect(left + 9 + 15 * i, top + 12, 14, 22);
					g1.setColor(0);
					g1.drawRect(left + 9 + 15 * i, top + 12, 14, 22);
				}

				for(int i = 0; i < 5; i++)
				{
					g1.drawImage(numImages[betDigits[i]], left + 13 + 15 * i, top + 19, 0);
					if(i == digitCursor)
					{
						g1.drawImage(chipImg, left + 8 + 15 * i, top - 2 - chipImg.getHeight(), 0);
						drawFlipped(g1, chipImg, left + 8 + 15 * i, top + 2 + cardBg.getHeight(), BbsUtil.FLIP_BOTH);
					}
				}

				break;
			}

		case 52:
			drawPanel(g1, 10, 30, 108, 60);
			drawText(g1, "请选择:", 45, 38, 0, 16711680);
			drawText(g1, "大", 40, 58, 0, 16711680);
			drawText(g1, "小", 75, 58, 0, 16711680);
			// The marker x is 35 * selection - 10: 25 under "big" for 1 and 60 under "small" for
			// 2.
			g1.fillArc(35 * selection - 10, 60, 10, 10, 0, 360);
			break;

		case 53:
			rollDice(g1);
			break;

		case 54:
			if(withGirl)
			{
				drawGirlReply(g1);
			} else
			{
				drawPanel(g1, 20, 75, 88, 50);
				drawText(g1, "任意键继续", 30, 80, 0, 16711680);
				drawText(g1, "右软键退出", 30, 100, 0, 16711680);
			}
			drawText(g1, winLoseTexts[betResult], 10, 8, 16776960, 16711680);
			for(int die = 0; die < 3; die++)
			{
				int x = 30 * (die + 1);
				int y = 40;
				g1.drawImage(stopImg, x, y, 0);
				// A die value of 0 to 5 draws 1 to 6 pips.
				switch(dice[die])
				{
				case 0:
					g1.drawImage(pointImg, x + 9, y + 9, 0);
					break;

				case 1:
					g1.drawImage(pointImg, x + 9, y + 5, 0);
					g1.drawImage(pointImg, x + 9, y + 14, 0);
					break;

				case 2:
					g1.drawImage(pointImg, x + 9, y + 9, 0);
					g1.drawImage(pointImg, x + 4, y + 4, 0);
					g1.drawImage(pointImg, x + 14, y + 14, 0);
					break;

				case 3:
					g1.drawImage(pointImg, x + 4, y + 4, 0);
					g1.drawImage(pointImg, x + 14, y + 14, 0);
					g1.drawImage(pointImg, x + 4, y + 14, 0);
					g1.drawImage(pointImg, x + 14, y + 4, 0);
					break;

				case 4:
					g1.drawImage(pointImg, x + 9, y + 9, 0);
					g1.drawImage(pointImg, x + 4, y + 4, 0);
					g1.drawImage(pointImg, x + 14, y + 14, 0);
					g1.drawImage(pointImg, x + 4, y + 14, 0);
					g1.drawImage(pointImg, x + 14, y + 4, 0);
					break;

				case 5:
					g1.drawImage(pointImg, x + 4, y + 3, 0);
					g1.drawImage(pointImg, x + 14, y + 3, 0);
					g1.drawImage(pointImg, x + 4, y + 9, 0);
					g1.drawImage(pointImg, x + 14, y + 9, 0);
					g1.drawImage(pointImg, x + 4, y + 15, 0);
					g1.drawImage(pointImg, x + 14, y + 15, 0);
					break;
				}
			}

			break;

		case 55:
			drawBetError(g1);
			break;
		}
	}

	private void drawCards(Graphics g1)
	{
		switch(betStage)
		{
		case 50:
			drawPanel(g1, 5, 10, 118, 105);
			drawText(g1, "6张牌里有4张黑桃", 10, 15, 0, 16711680);
			drawText(g1, "2张红桃, 如果你能", 10, 35, 0, 16711680);
			if(withGirl)
			{
				drawText(g1, "翻开红桃, 就算你赢!", 10, 55, 0, 16711680);
			} else
			{
				drawText(g1, "翻开红桃, 我赔你3", 10, 55, 0, 16711680);
				drawText(g1, "倍赌资!", 10, 75, 0, 16711680);
			}
			drawText(g1, "5键确认,右软键返回", 10, 95, 0, 16711680);
			break;

		case 51:
			{
				int left = canvasWidth - cardBg.getWidth() >> 1;
				int top = canvasHeight - cardBg.getHeight() >> 1;
				g1.drawImage(cardBg, left, top, 0);
				for(int i = 0; i < 5; i++)
				{
					g1.setColor(105, 0, 140);
					g1.fillRect(left + 9 + 15 * i, top + 12, 14, 22);
					g1.setColor(0);
					g1.drawRect(left + 9 + 15 * i, top + 12, 14, 22);
				}

				for(int i = 0; i < 5; i++)
				{
					g1.drawImage(numImages[betDigits[i]], left + 13 + 15 * i, top + 19, 0);
					if(i == digitCursor)
					{
						g1.drawImage(chipImg, left + 8 + 15 * i, top - 2 - chipImg.getHeight(), 0);
						drawFlipped(g1, chipImg, left + 8 + 15 * i, top + 2 + cardBg.getHeight(), BbsUtil.FLIP_BOTH);
					}
				}

				break;
			}

		case 52:
			{
				int cardW = cardBack.getWidth() << 1;
				int cardH = cardBack.getHeight() << 1;
				// Card 5 is column (5 - 1) % 3 = 1 and row (5 - 1) / 3 = 1.
				int pickX = ((selection - 1) % 3) * cardW;
				int pickY = ((selection - 1) / 3) * cardH;
				for(int row = 0; row < 2; row++)
				{
					for(int col = 0; col < 3; col++)
						g1.drawImage(cardBack, 10 + cardW * col, 15 + row * cardH, 0);

				}

				g1.drawImage(chipImg, 12 + pickX, 17 + pickY + (cardH >> 1), 0);
				drawFlipped(g1, chipImg, 12 + pickX, 14 + pickY - chipImg.getHeight(), BbsUtil.FLIP_BOTH);
				break;
			}

		case 54:
			if(withGirl)
			{
				drawGirlReply(g1);
			} else
			{
				drawPanel(g1, 20, 75, 88, 50);
				drawText(g1, "任意键继续", 30, 80, 0, 16711680);
				drawText(g1, "右软键退出", 30, 100, 0, 16711680);
			}
			drawText(g1, winLoseTexts[betResult], 10, 8, 16776960, 16711680);
			g1.drawImage(cardImages[betResult], 50, 35, 0);
			break;

		case 55:
			drawBetError(g1);
			break;
		}
	}

	private void drawBetError(Graphics g1)
	{
		drawPanel(g1, 10, 20, 108, 35);
		if(player.money <= 0L)
			drawText(g1, "你没钱了!", 30, 30, 0, 16711680);
		else
		if(betAmount == 0)
			drawText(g1, "请下赌注!", 30, 30, 0, 16711680);
		else
			drawText(g1, "你现金不够!", 15, 30, 0, 16711680);
		// The message stays for one second; then a player with no money leaves the game and one
		// with money goes back to entering a stake.
		if(System.currentTimeMillis() - errorTime > 1000L)
		{
			if(player.money <= 0L)
			{
				screenState = 11;
				clearBetImages();
			}
			betStage = BET_INPUT;
		}
	}

	private void drawGirlReply(Graphics g1)
	{
		drawPanel(g1, 0, 70, 128, 46);
		drawText(g1, (new StringBuffer()).append(girlNames[girlIndex - 1]).append(":").toString(), 5, 73, 0, 16318711);
		drawText(g1, gameReplies[betResult], 5, 93, 0, 16318711);
	}

	/**
	 * Shakes the cup by alternating its transform each tick, and after 2.5 seconds settles the
	 * bet.
	 */
	private void rollDice(Graphics g1)
	{
		drawFlipped(g1, cupImages[0], 40, 30, (tick & 1) << 1);
		if(System.currentTimeMillis() - rollStart > 2500L)
		{
			betStage = BET_RESULT;
			// Stored values are pips minus one, so a sum above 7 means more than 10 pips: values
			// 3, 4 and 2 (4, 5 and 3 pips) sum to 9 and win for "big".
			if(dice[0] + dice[1] + dice[2] > 7 && selection == 1 || dice[0] + dice[1] + dice[2] <= 7 && selection == 2)
			{
				betResult = 0;
				if(withGirl)
				{
					addCharm(1);
					addMood(2);
					switch(girlIndex)
					{
					case 1:
						addFondnessA(2);
						break;

					case 2:
						addFondnessB(2);
						break;

					case 3:
						addFondnessC(2);
						break;
					}
				} else
				{
					// Double the stake comes back, which returns the stake taken at input plus the
					// same amount.
					addMoney(betAmount * 2);
					if((rng.nextInt() >>> 1 & 1) == 0)
						addMood(1);
				}
				return;
			}
			betResult = 1;
			if(withGirl)
			{
				switch(girlIndex)
				{
				case 1:
					addFondnessA(-1);
					break;

				case 2:
					addFondnessB(-1);
					break;

				case 3:
					addFondnessC(-1);
					break;
				}
			} else
			if((rng.nextInt() >>> 1 & 1) == 0)
				addMood(-2);
		}
	}

	private void startWineGame()
	{
		screenState = 113;
		wineStage = WINE_INTRO;
		wineStarted = false;
		selection = 0;
		pourA = 0;
		pourB = 0;
		pourC = 0;
		pouring = false;
		shakeUp = true;
		shakeOffset = 0;
		// ratioA is 1 to 8 and ratioB is 1 to 9 - ratioA, so ratioC = 10 - ratioA - ratioB is at
		// least 1.
		ratioA = (rng.nextInt() >>> 1 & 7) + 1;
		ratioB = (rng.nextInt() >>> 1) % (9 - ratioA) + 1;
		ratioC = 10 - ratioA - ratioB;
		wineScore = 0;
	}

	private void drawWine(Graphics g1)
	{
		switch(wineStage)
		{
		case 61:
			drawPanel(g1, 0, 30, canvasWidth, 65);
			if(!wineStarted)
			{
				drawText(g1, "我们需要调酒师,", 20, 35, 0, 16711680);
				drawText(g1, "你要来试一下吗?", 20, 55, 0, 16711680);
				drawText(g1, "5键确认,右软键返回", 10, 75, 0, 16711680);
				break;
			}
			drawText(g1, "按照左边比例,", 20, 35, 0, 16711680);
			drawText(g1, "选择好瓶子,", 20, 55, 0, 16711680);
			drawText(g1, "按5键倒酒!", 20, 75, 0, 16711680);
			break;

		case 62:
			g1.setColor(20736);
			g1.fillRect(0, 0, canvasWidth, canvasHeight);
			g1.setColor(16776960);
			g1.drawString((new StringBuffer()).append("").append(ratioA).toString(), 2, 15, 0);
			g1.drawString((new StringBuffer()).append("").append(ratioB).toString(), 2, 55, 0);
			g1.drawString((new StringBuffer()).append("").append(ratioC).toString(), 2, 95, 0);
			for(int i = 0; i < 3; i++)
				g1.drawImage(choiceImages[i], 94 - (selection == i ? 15 : 0), 10 + 30 * i, 0);

			// The glass bar beside the selected bottle rises with the total poured so far.
			g1.drawImage(arrowImg, 58, 33 + selection * 30, 0);
			g1.fillRect(50, 67 + selection * 30 - (pourA + pourB + pourC), 4, pourA + pourB + pourC);
			g1.drawImage(tickImg, 43, 35 + selection * 30, 0);
			if(pouring)
				g1.drawImage(arrowImg2, 70, 20 + selection * 30, 0);
			g1.setColor(16711680);
			g1.fillRect(17, 35 - pourA, 4, pourA);
			g1.fillRect(17, 75 - pourB, 4, pourB);
			g1.fillRect(17, 115 - pourC, 4, pourC);
			for(int i = 0; i < 3; i++)
				g1.drawImage(tickImg, 10, 3 + 40 * i, 0);

			break;

		case 63:
			g1.setColor(20736);
			g1.fillRect(0, 0, canvasWidth, canvasHeight);
			g1.setColor(16711680);
			g1.fillRect(17, 35 - pourA, 4, pourA);
			g1.fillRect(17, 75 - pourB, 4, pourB);
			g1.fillRect(17, 115 - pourC, 4, pourC);
			for(int i = 0; i < 3; i++)
				g1.drawImage(tickImg, 10, 3 + 40 * i, 0);

			g1.drawImage(bottleImg, 55, 30, 0);
			if(wineScore >= 200)
				drawText(g1, "极品鸡尾酒", 30, 85, 0, 16776960);
			else
			if(wineScore >= 100)
				drawText(g1, "高级鸡尾酒", 30, 85, 0, 16776960);
			else
			if(wineScore >= 40)
				drawText(g1, "普通鸡尾酒", 30, 85, 0, 16776960);
			else
				drawText(g1, "不知调出什么", 30, 85, 0, 16776960);
			drawText(g1, (new StringBuffer()).append("获得现金").append(scaledPay(wineScore)).append("元").toString(), 30, 105, 0, 16776960);
			break;

		case 64:
			g1.setColor(20736);
			g1.fillRect(0, 0, canvasWidth, canvasHeight);
			g1.setColor(16711680);
			g1.fillRect(17, 35 - pourA, 4, pourA);
			g1.fillRect(17, 75 - pourB, 4, pourB);
			g1.fillRect(17, 115 - pourC, 4, pourC);
			for(int i = 0; i < 3; i++)
				g1.drawImage(tickImg, 10, 3 + 40 * i, 0);

			if(System.currentTimeMillis() - rollStart < 1700L)
				g1.drawImage(arrowImg, 50, 40 + shakeOffset, 0);
			// The arrow moves 3 pixels down and back on alternate frames to show shaking.
			shakeOffset += shakeUp ? 3 : -3;
			shakeUp = !shakeUp;
			if(System.currentTimeMillis() - rollStart > 2000L)
			{
				wineStage = WINE_RESULT;
				// score by how close each pour is to its target ratio
				wineScore = 170 - (Math.abs(pourA - (ratioA << 4) / 5) << 4) - (Math.abs(pourB - (ratioB << 4) / 5) << 3) - (Math.abs(pourC - (ratioC << 4) / 5) << 3);
				if(pourA == (ratioA << 4) / 5)
					wineScore += 10;
				if(pourB == (ratioB << 4) / 5)
					wineScore += 10;
				if(pourC == (ratioC << 4) / 5)
					wineScore += 10;
				if(wineScore < 0)
					wineScore = 0;
			}
			break;
		}
	}

	private void showBuyMenu()
	{
		String lists[][] = {
			drinkPriceA, drinkPriceB, drinkPriceC
		};
		screenState = 110;
		buyMenu = new ListMenu(null, lists[shopLevel - 1], 0, 0, 5, 1, 80);
		buyMenu.labelAlign = 1;
		buyMenu.centerY();
		buyMenu.centerX();
	}

	/**
	 * While stamina is below 10, mood drops every 64 ticks and charm every 128; with both stamina
	 * and mood at 0 the game ends.
	 */
	private void drainWhenTired()
	{
		if((tick & 0x3f) == 0)
			addMood(-1);
		if((tick & 0x7f) == 100)
			addCharm(-1);
		if(player.stamina <= 0 && player.mood <= 0)
		{
			gameOverTimer = 0;
			screenState = 102;
			repaint();
			clearTiles();
			System.gc();
			gameOverImage = shopPack.loadImage("/over.png");
		}
	}

	/**
	 * While money is below 10, mood drops every 128 ticks and charm every 256.
	 */
	private void drainWhenBroke()
	{
		if((tick & 0x7f) == 0)
			addMood(-1);
		if((tick & 0xff) == 30)
			addCharm(-1);
	}

	private void clearBetImages()
	{
		bgBar = null;
		cupImages = null;
		chipImg = null;
		cardBg = null;
		stopImg = null;
		pointImg = null;
		numImages = null;
		cardImages = null;
		cardBack = null;
		bottleImg = null;
		choiceImages = null;
		arrowImg = null;
		arrowImg2 = null;
		tickImg = null;
		System.gc();
	}

	/**
	 * Money stays between 0 and 999999; the other add methods keep their stat between 0 and 100.
	 */
	private void addMoney(int amount)
	{
		player.money += amount;
		if(player.money > 999999L)
			player.money = 999999L;
		if(player.money < 0L)
			player.money = 0L;
	}

	private void addStamina(int amount)
	{
		player.stamina += amount;
		if(player.stamina > 100)
			player.stamina = 100;
		if(player.stamina < 0)
			player.stamina = 0;
	}

	private void addCharm(int amount)
	{
		player.charm += amount;
		if(player.charm > 100)
			player.charm = 100;
		if(player.charm < 0)
			player.charm = 0;
	}

	private void addMood(int amount)
	{
		player.mood += amount;
		if(player.mood > 100)
			player.mood = 100;
		if(player.mood < 0)
			player.mood = 0;
	}

	/**
	 * Counts another girl won and loads one reward image per girl won; the third frees the room
	 * first to make space for the largest image.
	 */
	private void showReward()
	{
		girlsWon++;
		screenState = 103;
		rewardA = shopPack.loadImage("/v1.png");
		if(girlsWon > 1)
			rewardB = shopPack.loadImage("/v2.png");
		if(girlsWon > 2)
		{
			clearCache();
			clearTiles();
			System.gc();
			rewardC = shopPack.loadImage("/v3.png");
		}
		rewardTime = System.currentTimeMillis();
	}

	private void addFondnessA(int amount)
	{
		// At 100 the value is locked, so a girl already won cannot lose fondness or set girlWon
		// again.
		if(player.fondnessA == 100)
			return;
		player.fondnessA += amount;
		if(player.fondnessA >= 100)
		{
			player.fondnessA = 100;
			girlWon = true;
		}
		if(player.fondnessA < 0)
			player.fondnessA = 0;
	}

	private void addFondnessB(int amount)
	{
		if(player.fondnessB == 100)
			return;
		player.fondnessB += amount;
		if(player.fondnessB >= 100)
		{
			player.fondnessB = 100;
			girlWon = true;
		}
		if(player.fondnessB < 0)
			player.fondnessB = 0;
	}

	private void addFondnessC(int amount)
	{
		if(player.fondnessC == 100)
			return;
		player.fondnessC += amount;
		if(player.fondnessC >= 100)
		{
			player.fondnessC = 100;
			girlWon = true;
		}
		if(player.fondnessC < 0)
			player.fondnessC = 0;
	}

	/**
	 * Besides returning the answer, a shortfall shows a message and, during a date, ends the date.
	 */
	private boolean hasMoney(int amount)
	{
		if(player.money >= amount)
			return true;
		if(onDate)
		{
			onDate = false;
			showMessage("现金不足!", "不够买两张门票!", 2);
		} else
		{
			showMessage("对不起!", "您的现金不够!", 2);
		}
		return false;
	}

	/**
	 * Reuses an image already loaded for an earlier effect with the same path, so repeated
	 * decorations are decoded once.
	 */
	private void addEffect(String path, int x, int y)
	{
		int found = -1;
		for(int i = 0; i < effectCount; i++)
			if(path.compareTo(effectNames[i]) == 0)
			{
				found = i;
				break;
			}

		if(found == -1)
		{
			effectNames[effectCount] = path;
			effectImages[effectCount] = resPack.loadImage(path);
		} else
		{
			effectNames[effectCount] = path;
			effectImages[effectCount] = effectImages[found];
		}
		effectX[effectCount] = x;
		effectY[effectCount] = y;
		effectCount++;
	}

	private void offerJob(int type)
	{
		screenState = 117;
		jobType = type;
	}

	/**
	 * Scenes 1 to 6 each have their own music; any other number returns null, so callers check
	 * sceneIndex first.
	 */
	private SoundPlayer musicFor(int scene)
	{
		switch(scene)
		{
		case 1:
			return musicOne;

		case 2:
			return musicTwo;

		case 3:
			return musicThree;

		case 4:
			return musicFour;

		case 5:
			return musicFive;

		case 6:
			return musicSix;

		default:
			return null;
		}
	}

	/**
	 * Mood below 40 cuts pay to 80 percent and above 80 raises it to 120 percent. Charm above 16
	 * then scales it by charm / 16: base 120 at mood 50 and charm 32 pays 120 * 32 * 64 >> 10 =
	 * 240.
	 */
	private int scaledPay(int base)
	{
		int pay = player.mood < 40 ? (base * 800) / 1000 : base;
		int bonus = player.mood > 80 ? (pay * 1200) / 1000 : pay;
		if(player.charm > 16)
			return (player.charm << 6) * bonus >> 10;
		return bonus;
	}

	/**
	 * Rebuilds the role list without name: reads every entry, deletes the store, and re-adds the
	 * kept entries in their old order; it also deletes the role's save store.
	 */
	public void deleteRole(String name)
	{
		int kept = 0;
		try
		{
			RecordStore recordstore = RecordStore.openRecordStore("RLS", true);
			int count = recordstore.getNumRecords();
			if(count <= 0)
			{
				recordstore.closeRecordStore();
				return;
			}
			// The kept list is sized for removing one entry, so name is expected to match exactly
			// one record.
			recordNames = new String[count - 1];
			for(int i = 0; i < count; i++)
			{
				byte record[] = recordstore.getRecord(i + 1);
				ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(record);
				DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
				String entry = datainputstream.readUTF();
				datainputstream.close();
				bytearrayinputstream.close();
				if(!splitField(entry, 1, " ").equals(name))
				{
					recordNames[kept] = entry;
					kept++;
				}
			}

			recordstore.closeRecordStore();
			RecordStore.deleteRecordStore("RLS");
		}
		catch(Exception exception) { }
		try
		{
			// Opening with create first ensures the store exists, so the delete that follows does
			// not fail on a role that was never saved.
			RecordStore.openRecordStore((new StringBuffer()).append("ROLE").append(name).toString(), true).closeRecordStore();
			RecordStore.deleteRecordStore((new StringBuffer()).append("ROLE").append(name).toString());
		}
		catch(Exception exception) { }
		try
		{
			RecordStore recordstore = RecordStore.openRecordStore("RLS", true);
			for(int i = 0; i < recordNames.length; i++)
			{
				ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
				DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
				dataoutputstream.writeUTF(recordNames[i]);
				byte bytes[] = bytearrayoutputstream.toByteArray();
				recordstore.addRecord(bytes, 0, bytes.length);
				dataoutputstream.close();
				bytearrayoutputstream.close();
			}

			recordstore.closeRecordStore();
		}
		catch(Exception exception) { }
	}
}
