/*
 * Runs a bubble-shooter game on a MIDP Canvas. A background thread started by the constructor
 * ticks every SLEEP milliseconds: run() applies play input and board rules, then repaints. paint()
 * draws whichever screen the integer gameState selects, and most menu and dialog screens also read
 * keys and switch state there. Stuck bubbles sit in gameBubble on a grid with columns 20 px and
 * rows 18 px apart; fired bubbles travel in movingBubbles until checkMovingBubbleCollision snaps
 * them in, after which run() pops same-colour groups and drops bubbles cut off from the top row.
 * Images pass through a name-keyed cache filled on staged loading screens, saves go to a
 * RecordStore whose layout saveGame and loadGame share, and an SMS prompt built from configuration
 * gates trial time and the continue option on how many messages it records as sent.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class BubbleGame extends Canvas implements Runnable {
    /**
     * Raw key codes that callers pass to isGameActionPressed for the left and right soft keys;
     * isLeftSoftKey and isRightSoftKey also accept 21 and 22 in either sign.
     */
    private static final int KEY_LEFT_SOFT = -6;
    private static final int KEY_RIGHT_SOFT = -7;

    /**
     * Defaults only; the constructor replaces both with the real canvas size after switching to
     * full-screen mode, and nearly every layout offset in the class is computed from them.
     */
    public static short screenWidth = 240;
    public static short screenHeight = 320;
    /**
     * Frame period in milliseconds. run() busy-waits this long per tick, and the same 40 is added
     * to dropTimer, nowTime and the fade progress, so those timers count one tick as 40 ms.
     */
    private static short SLEEP = 40;
    private static String db = "SET_PAO";
    /**
     * Chooses how loadStep 2 prepares the board: 1 restores the saved record when one exists and
     * has not been read yet, 0 builds a fresh board from the start layout. It is also the record
     * number given to saveGame and loadGame, and the loading screen sets it back to 1 once play is
     * about to start.
     */
    private byte saveSlot = 1;
    private String gameName = "";
    private boolean hasSave = false;
    /**
     * Fade settings for state 8: with fadeEnd 1000 ms, fadeStep 10 and 40 ms per frame, drawFade
     * runs 25 frames, alpha falling from 255 to 15 before it reports completion. fadeType 1 goes
     * from opaque to clear, 0 the reverse.
     */
    private static short fadeEnd = 1000;
    private static short fadeStep = 10;
    private static byte fadeType = 1;
    private Font font = null;
    /**
     * Width of one CJK glyph and the font's line height, measured in the constructor; most text
     * layout divides the free width by fontSize to get a character count per line.
     */
    private static byte fontSize = 0;
    private static byte fontHeight = 0;
    private static byte pageSizeX = 18;
    /**
     * Screen state: 1 logos and volume setup, 2 hand-off, 3 title, 4 pause menu, 5 game loading, 6
     * play, 8 fade-in, 9 stage cleared, 10 failed, 12 and 13 confirm dialogs, 14 stage map, 15
     * stage loading, 16 trivia, 17 story, 18 finished, 19 overwrite save, 20 activation needed, 99
     * and 100 SMS prompts, 103 and 104 send results, 110 closing page. paint() draws by it and
     * run() tests it before board updates.
     */
    private static byte gameState = 1;
    /**
     * Aim-guide dots (FlyingShot) built by buildAimGuide(); these are not bubbles.
     */
    private ObjectList aimDots = new ObjectList();
    private static int stepLength = 10;
    /**
     * Aim angle in degrees, 90 straight up; LEFT raises it and RIGHT lowers it by 2 per tick
     * within 20 to 160, and it is stored in the save record.
     */
    private static int angle = 90;
    private boolean running = true;
    /**
     * Single-slot key state written by keyPressed and keyReleased on the event thread and read by
     * both paint() and run(). resetKeyStates clears it, which is how each screen consumes a press
     * so it acts only once.
     */
    private static boolean keyPressed = false;
    private static int gameAction = 0;
    private static int key = 0;
    /**
     * The bubble about to be fired, drawn left of centre, and the preview bubble right of centre.
     * Firing copies next's colour into ready and rolls a new colour for next; the two objects
     * themselves stay in place.
     */
    private Bubble ready = null;
    private Bubble nextBubble = null;
    /**
     * Bubbles in flight; run() refuses to fire while five are already here, and
     * checkMovingBubbleCollision removes each one as it sticks.
     */
    private ObjectList movingBubbles = new ObjectList();
    private Image bg = null;
    private String bgName = "";
    private Image[] stageMarkers = null;
    private Image[] scoreBoard = null;
    private Image[] bubbleImages = null;
    private Image[] leftSpriteFrames = null;
    private Image[] rightSpriteFrames = null;
    /**
     * Bubbles stuck to the board. sortBubbles keeps them in ascending y after every insertion, and
     * their colours and positions are what saveGame writes.
     */
    private ObjectList gameBubble = new ObjectList();
    private ObjectList matchedBubbles = new ObjectList(); // 同色相连待消除的气泡
    private ObjectList fallingBubbles = new ObjectList(); // 正在下落的气泡
    private static int level = 1; // 当前等级
    private static int loadLevel = 1; // 存档中的等级
    private static int score = 0;
    private static int targetScore = 1200; // 升级所需分数
    /**
     * Pattern of the current top row: 0 means its slots are at odd multiples of 10 (10, 30, ...),
     * 1 at multiples of 20. Top-wall snaps follow it, and each timed insertion adds the opposite
     * pattern above (10 bubbles from x 20 when 0, 11 from x 10 when 1) and flips it.
     */
    private static byte rowParity = 0; // 顶行的奇偶排列
    private static byte colorCount = 3; // 控制游戏中的颜色的随机个数
    private static int dropInterval = 12000; // 控制bubble下落的时间长短
    /**
     * Milliseconds since the last row insertion; run() adds SLEEP per play tick and inserts a row
     * once it reaches dropInterval, so 12000 ms means 12000 / 40 = 300 ticks.
     */
    private static int dropTimer = 0;
    /**
     * Frame counter for state 1: below 20 shows the first logo, 20 to 39 the second on white, 40
     * the volume screen. The constructor starts it at 40 for channel type 0 and at 20 for type 1,
     * skipping both logos or the first.
     */
    private byte logoTimer = 0;
    private Image logoImg = null;
    public static int soundVolume = 0;
    /**
     * Messages the SMS prompt asks for. It starts as priceTotal / priceBase, but both billing
     * branches in the constructor then set it to 4 or 2 before openDialog is built.
     */
    private byte maxPlays;
    private int channelType;
    private boolean freeTrial;
    private boolean retryEnabled;
    private static boolean fullVersion;
    private String smsText;
    private String smsAddress;
    private String openPrompt;
    private String lostPrompt;
    private String moreGamesUrl;
    private String helpText;
    private String aboutText;
    private int priceBase;
    private int priceTotal;
    private SmsPrompt openDialog;
    private SmsPrompt lostDialog;
    /**
     * ARGB fill for prompt backgrounds: (117 << 24) + (24 << 16) + (24 << 8) + 100 = 0x75181864, a
     * translucent dark blue over whatever is already drawn.
     */
    private static int fillAlpha = 117;
    private static int fillRed = 24;
    private static int fillGreen = 24;
    private static int fillBlue = 100;
    private static int fillColor = (fillAlpha << 24) + (fillRed << 16) + (fillGreen << 8) + fillBlue;
    public static int extraState = 0;
    private static Font bubbleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private int paragraphFrame;
    /**
     * Vertical offset of prompt-page text, 0 or negative; run() moves it by one small-font line
     * per UP or DOWN in state 99, bounded with wrapLineCount.
     */
    private static int textScroll;
    /**
     * Segment count of the last SMS shifted left by 10, so one segment gives 1024; state 99 only
     * counts a send when it equals exactly 1024.
     */
    private int sendmore;
    private MessageConnection smsConnection = null;
    /**
     * toString() of the last SMS connection; state 99 only counts a send when this text contains
     * an '@'.
     */
    private String sendSuccessInfo = "";
    /**
     * The 22 slots returned by readTextFile; the constructor reads slots 0, 1, 4, 6, 8, 9, 12, 14,
     * 16, 17 and 20 to build addresses, message bodies and prompt text.
     */
    private String[] billingCodes;
    private String freeSmsAddress;
    /**
     * 0 while a first message to freeSmsAddress is still owed, 1 once it has gone or when none is
     * needed. In state 99 it also shifts the sent and remaining counts shown by one.
     */
    private int flag1 = 0;
    private String sendAddress;
    private String response;
    private String sendMessage;
    private String sendConfirm;
    /**
     * True when the chosen response address carried an 'X', meaning the first message goes to
     * freeSmsAddress with sendMessage before the other messages.
     */
    private static boolean isOverMaxByte = false;
    private boolean saveSucceeded = false;
    private static byte pauseMenuIndex = 0;
    /**
     * Rows of the 17 px menu strip shown as the five pause entries; pauseMenuIndex 0 to 4 indexes
     * this array and paint() maps each index to its own action.
     */
    private static byte[] pauseMenuItems = {1, 3, 4, 8, 6};
    private byte stageIndex = 0;
    /**
     * Map pan offsets. From stage index 3 on the map slides left 1 px per frame down to -120, from
     * stage index 5 on it slides down to 40; both are reset to 0 when a game starts from the
     * title.
     */
    private short mapOffsetX;
    private short mapOffsetY;
    private boolean showStageTitle = false;
    private byte stageAnimFrame;
    private Image[] mapImgs;
    private Image[] enterAnims;
    /**
     * Map positions of the eight stage icons; markers, completed-stage images and the entry
     * animation are drawn there plus the pan offsets, with y moved up by 40.
     */
    private int[][] stagePositions = {{2, 288}, {29, 102}, {133, 183}, {174, 222}, {244, 205}, {189, 98}, {223, 6}, {313, 120}};
    private Image dialogbg = null;
    private Image titleImage = null;
    private Image menuImage = null;
    private Image selectorImage = null;
    /**
     * Row of the title menu strip on show. LEFT/UP and RIGHT/DOWN step it while skipping 2, 6, 7
     * and 8, so navigation cycles 0, 1, 3, 4, 5, 9 and wraps at both ends. It starts at 1 when a
     * save exists.
     */
    private byte menuIndex = 0;
    /**
     * Gate for title-menu input, cleared while an overlay or confirm dialog owns the keys and set
     * again when it closes; pauseMenuActive plays the same role for the pause menu.
     */
    private boolean menuActive = true;
    private boolean pauseMenuActive = true;
    private boolean titleLoaded = false;
    private short selectorOffset = 0;
    private Image[] titleBubbleImages = null;
    private Image cursorImage = null;
    private ObjectList titleBubbleList = new ObjectList();
    private byte spawnTimer = 0;
    private Image continueImage = null;
    /**
     * Overlay drawn by drawHelpScreens over the title or pause screen: -1 none, 0 help, 1
     * settings, 2 about, 3 and 4 wait for confirm, 5 save prompt opened from the pause menu.
     */
    private static byte subScreen = -1;
    /**
     * Shown on the about page; the constructor replaces this with aboutText wrapped to the screen.
     */
    private String[] aboutLines = {"\u5e94\u7528\u540d\u79f0\uff1a\u6ce1\u6ce1\u9f99",
            "\u5f00\u53d1\u5546\uff1a\u793a\u4f8b\u6e38\u620f", "\uff08\u793a\u4f8b\uff09\u7f51\u7edc",
            "\u516c\u53f8", "\u7248\u672c\uff1aV1.0.0"};
    /**
     * Help text; drawHelpScreens cuts each entry into a fixed number of characters per line rather
     * than measuring widths.
     */
    private String[] helpLines = {"\u5f53\u4e09\u4e2a\u4ee5\u4e0a\u7684\u6ce1\u6ce1\u7c98\u5728\u4e00\u8d77\u7684\u65f6\u5019\u5c31\u4f1a\u6d88\u5931",
            "\u6bd4\u4e00\u6bd4\u770b\u8c01\u7684\u5206\u6570\u6700\u9ad8\u5427\uff01",
            "4\u952e\u6216\u2190\u952e\uff1a\u5411\u5de6\u7784\u51c6",
            "6\u952e\u6216\u2192\u952e\uff1a\u5411\u53f3\u7784\u51c6",
            "5\u952e\u6216OK\u952e\uff1a\u5c06\u6ce1\u6ce1\u53d1\u5c04\u51fa"};
    /**
     * Seven facts; drawQuiz picks one at random each time the trivia screen opens.
     */
    private String[] triviaTexts = {"\u5728\u80a5\u7682\u6ce1\u6ce1\u6c34\u4e2d\u52a0\u5165\u4e00\u4e9b\u7518\u6cb9\uff0c\u53ef\u4ee5\u4f7f\u6ce1\u6ce1\u4fdd\u6301\u7684\u65f6\u95f4\u66f4\u957f\u4e45\u3002",
            "\u56fd\u9645\u5de8\u661f\u8fc8\u514b\u513f\u6770\u514b\u900a\u6709\u4e00\u53ea\u5f62\u5f71\u4e0d\u79bb\u7684\u7329\u7329\u670b\u53cb\uff0c\u5b83\u7684\u540d\u5b57\u53eb\u201c\u6ce1\u6ce1\u201d\u3002",
            "\u6ce1\u6ce1\u662f\u901a\u8fc7\u5bf9\u5149\u7ebf\u7684\u6298\u5c04\u4ea7\u751f\u51fa\u7f8e\u4e3d\u7684\u989c\u8272\u7684\u3002",
            "\u8428\u59c6\u2022\u5e0c\u601d\u662f\u4e16\u754c\u4e0a\u6700\u5927\u7684\u4eba\u5de5\u6ce1\u6ce1\u5236\u9020\u8005\uff0c\u4ed6\u5236\u9020\u7684\u6ce1\u6ce1\u6700\u5927\u957f\u5ea66.096\u7c73\u3001\u6700\u5927\u5bbd\u5ea6\u548c\u6700\u5927\u9ad8\u5ea6\u5747\u4e3a1.524\u7c73\u3002",
            "\u5176\u5b9e\u6ce1\u6ce1\u4e5f\u4f1a\u53d7\u5230\u5730\u5fc3\u5f15\u529b\u7684\u5f71\u54cd\uff0c\u6240\u4ee5\u5b83\u4eec\u662f\u692d\u5706\u5f62\u7684\u3002",
            "\u6211\u4eec\u5e38\u89c1\u7684\u6ce1\u6cab\u5176\u5b9e\u5c31\u662f\u7531\u65e0\u6570\u7684\u5c0f\u6ce1\u6ce1\u6784\u6210\u7684\u3002",
            "\u6ce1\u6ce1\u4e5f\u662f\u6781\u5c0f\u66f2\u9762\u95ee\u9898\u7684\u7269\u7406\u8be0\u91ca\uff0c\u8fd9\u662f\u6570\u5b66\u548c\u81ea\u7136\u79d1\u5b66\u5728\u8fc7\u53bb15\u5e74\u4e2d\u6709\u5f88\u591a\u7814\u7a76\u7684\u4e00\u4e2a\u9886\u57df\u3002"};
    /**
     * Title shown over the map for each of the eight stages, indexed by stageIndex.
     */
    private String[] stageNames = {"\u7b2c\u4e00\u5173\uff1a\u6797\u4e2d\u5c0f\u5c4b",
            "\u7b2c\u4e8c\u5173\uff1a\u98ce\u8f66\u6751", "\u7b2c\u4e09\u5173\uff1a\u6076\u9b54\u8c37",
            "\u7b2c\u56db\u5173\uff1a\u4e03\u5f69\u7801\u5934", "\u7b2c\u4e94\u5173\uff1a\u661f\u6708\u6e2f",
            "\u7b2c\u516d\u5173\uff1a\u7ea2\u571f\u9ad8\u5730", "\u7b2c\u4e03\u5173\uff1a\u6d53\u70df\u706b\u5c71",
            "\u7b2c\u516b\u5173\uff1a\u6d77\u9a6c\u4e50\u56ed"};
    private int dialogStage;
    /**
     * Speaker label for each story line, parallel to dialogs by stage and line. drawLevelIntro
     * reads only the label's second character to choose which of two names and colour pairs to
     * draw.
     */
    private String[][] speakers = {{"\u5c0f\u5527\uff1a", "\u5c0f\u5471\uff1a", "\u5c0f\u5527\uff1a ", "\u5c0f\u5471\uff1a",
            "\u5c0f\u5527\uff1a"},
            {"\u5c0f\u5471\uff1a", "\u5c0f\u5527\uff1a", "\u5c0f\u5471\uff1a", "\u5c0f\u5527\uff1a"},
            {"\u5c0f\u5527\uff1a", "\u5c0f\u5471\uff1a", "\u5c0f\u5527\uff1a", "\u5c0f\u5471\uff1a",
            "\u5c0f\u5527\uff1a"},
            {"\u5c0f\u5527\uff1a", "\u5c0f\u5471\uff1a", "\u5c0f\u5527\uff1a", "\u5c0f\u5471\uff1a",
            "\u5c0f\u5527\uff1a"},
            {"\u5c0f\u5471\uff1a", "\u5c0f\u5527\uff1a", "\u5c0f\u5471\uff1a", "\u5c0f\u5527\uff1a",
            "\u5c0f\u5471\uff1a"},
            {"\u5c0f\u5527\uff1a", "\u5c0f\u5471\uff1a", "\u5c0f\u5527\uff1a", "\u5c0f\u5471\uff1a",
            "\u5c0f\u5527\uff1a"},
            {"\u5c0f\u5471\uff1a", "\u5c0f\u5527\uff1a", "\u5c0f\u5471\uff1a", "\u5c0f\u5527\uff1a",
            "\u5c0f\u5471\uff1a", "\u5c0f\u5527\uff1a"},
            {"\u5c0f\u5527\uff1a", "\u5c0f\u5471\uff1a", "\u5c0f\u5527\uff1a", "\u5c0f\u5471\uff1a"}};
    /**
     * Story lines per stage, indexed by dialogStage then dialogIndex; each line is wrapped to 146
     * px and paged two lines at a time in state 17.
     */
    private String[][] dialogs = {{"\u5c0f\u5471\uff0c\u4f60\u559c\u6b22\u7f8e\u4e3d\u7684\u6ce1\u6ce1\u5417\uff1f",
            " \u55ef\uff0c\u6211\u5f88\u559c\u6b22\uff0c\u600e\u4e48\u4e86\uff1f\u96be\u9053\u4f60\u60f3\u8981\u5439\u6ce1\u6ce1\u4e86\uff1f",
            "\u6211\u6700\u8fd1\u53d1\u73b0\u4e86\u4e00\u79cd\u5f88\u597d\u73a9\u7684\u6ce1\u6ce1\u6e38\u620f\uff0c\u4f60\u6709\u5174\u8da3\u548c\u6211\u4e00\u8d77\u73a9\u5417\uff1f",
            "\u592a\u597d\u4e86\uff0c\u6211\u6700\u559c\u6b22\u8fd9\u6837\u7684\u6e38\u620f\u4e86\u3002",
            "\u90a3\u6211\u4eec\u8d76\u5feb\u53bb\u51c6\u5907\u5427\uff01\u62ff\u597d\u5de5\u5177\u51fa\u53d1\u54af\uff01"},
            {"\u771f\u662f\u592a\u523a\u6fc0\u4e86\uff0c\u4e0d\u8fc7\u8fd9\u91cc\u597d\u50cf\u5df2\u7ecf\u6ca1\u6709\u6ce1\u6ce1\u4e86\uff0c\u73b0\u5728\u600e\u4e48\u529e\u5462\uff1f",
            "\u6211\u4eec\u6cbf\u7740\u68a6\u5e7b\u5c9b\u524d\u8fdb\uff0c\u524d\u9762\u4e00\u5b9a\u8fd8\u80fd\u627e\u5230\u6709\u6ce1\u6ce1\u7684\u5730\u65b9\u7684\u3002",
            "\u90a3\u8fd8\u7b49\u4ec0\u4e48\uff0c\u73b0\u5728\u8d76\u5feb\u51fa\u53d1\u5427\uff01\u6211\u5df2\u7ecf\u8feb\u4e0d\u53ca\u5f85\u4e86\u3002",
            "\u7b49\u6211\u770b\u770b\u554a\uff01\u597d\uff0c\u51b3\u5b9a\u4e86\uff0c\u6211\u4eec\u5c31\u53bb\u98ce\u8f66\u6751\uff0c\u90a3\u91cc\u80af\u5b9a\u80fd\u627e\u5230\u66f4\u591a\u7684\u6ce1\u6ce1\u3002"},
            {"\u54a6\uff01\u8fd9\u91cc\u6709\u4e2a\u516c\u544a\u724c\uff0c\u6211\u4eec\u53bb\u770b\u770b\u4e0a\u9762\u5199\u7684\u662f\u4ec0\u4e48\u3002",
            "\u4f60\u5feb\u8fc7\u6765\uff0c\u5c0f\u5527\uff01\u8fd9\u4e0a\u9762\u8bf4\u6709\u4e2a\u6ce1\u6ce1\u6311\u6218\u5927\u8d5b\u6b63\u5728\u4e3e\u884c\uff0c\u60f3\u8981\u53c2\u8d5b\u7684\u9009\u624b\u9700\u8981\u53bb\u6076\u9b54\u8c37\u63a5\u53d7\u6311\u6218\u8d44\u683c\u8d5b\u3002",
            "\u771f\u7684\u5417\uff1f\u592a\u597d\u4e86\uff0c\u8fd9\u4e0b\u4e0d\u6101\u6ca1\u6709\u6ce1\u6ce1\u73a9\u4e86\u3002",
            "\u4e0d\u8fc7\uff0c\u6211\u4eec\u80fd\u901a\u8fc7\u8d44\u683c\u8d5b\u5417\uff1f\u6211\u6709\u70b9\u62c5\u5fc3\u3002",
            "\u597d\u4e86\uff0c\u5148\u53bb\u770b\u770b\u518d\u8bf4\uff0c\u4e0d\u8bd5\u8bd5\u600e\u4e48\u4f1a\u77e5\u9053\u5462\uff1f\u51fa\u53d1\u5427\uff01"},
            {"\u5c0f\u5471\uff0c\u8fd9\u771f\u662f\u592a\u523a\u6fc0\u4e86\uff0c\u6211\u4eec\u901a\u8fc7\u4e86\u8d44\u683c\u8d5b\u4e86\uff0c\u63a5\u4e0b\u6765\u5c31\u6709\u66f4\u591a\u7684\u6ce1\u6ce1\u53ef\u4ee5\u73a9\u4e86\u3002",
            "\u53ef\u662f\u6211\u4eec\u4e5f\u662f\u6d89\u9669\u8fc7\u5173\u5462\uff0c\u63a5\u4e0b\u6765\u7684\u6311\u6218\u4e0d\u77e5\u9053\u80fd\u4e0d\u80fd\u5b8c\u6210\u5462\u3002",
            "\u6ca1\u5173\u7cfb\uff0c\u6211\u4eec\u7edd\u5bf9\u53ef\u4ee5\u7684\uff0c\u73b0\u5728\u6211\u5df2\u7ecf\u627e\u5230\u4e00\u4e9b\u8bc0\u7a8d\u4e86\uff0c\u53ea\u8981\u518d\u5b9e\u6218\u4e2d\u591a\u52a0\u7ec3\u4e60\u5c31\u884c\u4e86\u3002",
            "\u53ef\u662f\u6211\u8fd8\u662f\u8fd8\u662f\u5f88\u62c5\u5fc3\uff0c\u6211\u4eec\u771f\u7684\u80fd\u884c\u5417\uff1f\u611f\u89c9\u5c31\u8ddf\u505a\u68a6\u4e00\u6837\u3002",
            "\u6ca1\u95ee\u9898\u7684\uff0c\u6211\u4eec\u7ee7\u7eed\u524d\u8fdb\u5427\uff0c\u53bb\u53c2\u52a0\u4e03\u5f69\u7801\u5934\u7684\u9884\u8d5b\u89d2\u9010\u3002"},
            {"\u5594\uff01\u8fd9\u7b80\u76f4\u8ddf\u505a\u68a6\u4e00\u6837\uff0c\u6ca1\u60f3\u5230\u6211\u4eec\u5c45\u7136\u80fd\u8fd9\u4e48\u987a\u5229\u7684\u5c31\u901a\u8fc7\u4e86\u9884\u8d5b\u3002",
            "\u6211\u5c31\u8bf4\u80fd\u884c\u5427!\u8d44\u683c\u8d5b\u7684\u65f6\u5019\u6211\u4eec\u592a\u7d27\u5f20\u4e86\uff0c\u51fa\u73b0\u4e86\u51e0\u6b21\u5931\u8bef\uff0c\u53ea\u8981\u6211\u4eec\u80fd\u6b63\u5e38\u53d1\u6325\uff0c\u4e00\u5b9a\u80fd\u53d6\u5f97\u5f88\u597d\u7684\u6210\u7ee9\u7684\u3002",
            "\u6211\u73b0\u5728\u5f00\u59cb\u6709\u70b9\u8feb\u4e0d\u53ca\u5f85\u7684\u5fc3\u60c5\u4e86\uff0c\u60f3\u5c3d\u5feb\u53c2\u52a0\u4e0b\u4e00\u6b21\u7684\u6dd8\u6c70\u8d5b\u3002\u5bf9\u4e86\uff0c\u4e0b\u4e00\u573a\u6bd4\u8d5b\u5728\u4ec0\u4e48\u5730\u65b9\u5462\uff1f",
            "\u54c7\uff01\u4e0b\u4e00\u6b21\u7684\u6bd4\u8d5b\u5728\u7f8e\u4e3d\u7684\u661f\u6708\u6e2f\uff0c\u5b9e\u5728\u592a\u597d\u4e86\u3002",
            "\u51fa\u53d1\u54af\uff01"},
            {"\u6ca1\u60f3\u5230\u6211\u4eec\u5c45\u7136\u80fd\u8fdb\u5165\u534a\u51b3\u8d5b\uff0c\u5b9e\u5728\u662f\u592a\u5e78\u8fd0\u4e86\u3002",
            "\u4f60\u771f\u5389\u5bb3\uff0c\u5c0f\u5527\uff0c\u80fd\u548c\u4f60\u4e00\u8d77\u53c2\u52a0\u6ce1\u6ce1\u6bd4\u8d5b\u5b9e\u5728\u662f\u592a\u9ad8\u5174\u4e86\u3002",
            "\u5475\u5475\uff01\u522b\u8fd9\u4e48\u8bf4\uff0c\u4f60\u4e5f\u5f88\u5389\u5bb3\u554a!\u8981\u4e0d\u662f\u6709\u4f60\uff0c\u6211\u4e00\u4e2a\u4eba\u4e5f\u8fdb\u4e0d\u4e86\u534a\u51b3\u8d5b\u554a\u3002",
            "\u6211\u4eec\u8981\u66f4\u52a0\u52aa\u529b\uff0c\u65e2\u7136\u8fdb\u4e86\u534a\u51b3\u8d5b\uff0c\u4e00\u5b9a\u8981\u52a0\u6cb9\u53c2\u52a0\u51b3\u8d5b\uff0c\u6211\u53ef\u4e0d\u60f3\u7559\u4e0b\u9057\u61be\u3002",
            "\u55ef\uff0c\u6211\u4eec\u4e00\u8d77\u52aa\u529b\uff0c\u5411\u51b3\u8d5b\u51fa\u53d1\u3002"},
            {"\u4e0d\u597d\u4e86\uff0c\u5c0f\u5527\uff0c\u542c\u8bf4\u6709\u4eba\u6765\u6ce1\u6ce1\u5927\u8d5b\u6363\u4e71\u3002",
            "\u554a\uff1f\u600e\u4e48\u56de\u4e8b\uff1f\u4f60\u6162\u6162\u8bf4\u7ed9\u6211\u542c\u3002",
            "\u53e6\u5916\u4e00\u7ec4\u51b3\u8d5b\u9009\u624b\u88ab\u6d53\u70df\u706b\u5c71\u7684\u5927\u9b54\u738b\u6293\u53bb\u4e86\uff0c\u4ed6\u8bf4\u53ea\u6709\u80fd\u6218\u80dc\u4ed6\u7684\u4eba\u624d\u6709\u8d44\u683c\u79f0\u4e3a\u6ce1\u6ce1\u9ad8\u624b\u3002",
            "\u592a\u53ef\u6076\u4e86\uff0c\u5c45\u7136\u7528\u8fd9\u6837\u7684\u624b\u6bb5\uff0c\u6709\u672c\u4e8b\u600e\u4e48\u4e0d\u6765\u6b63\u5927\u5149\u660e\u7684\u53c2\u52a0\u6bd4\u8d5b\u3002",
            "\u73b0\u5728\u600e\u4e48\u529e\u554a\uff1f\u5c0f\u5527\uff1f",
            "\u65e2\u7136\u4ed6\u8fd9\u4e48\u8bf4\uff0c\u90a3\u4e48\u6211\u4eec\u5c31\u53bb\u4f1a\u4e00\u4f1a\u8fd9\u4e2a\u53ef\u6076\u7684\u9b54\u738b\uff0c\u770b\u770b\u4ed6\u5230\u5e95\u6709\u591a\u5927\u7684\u672c\u4e8b\u3002"},
            {"\u8fd9\u4e0b\u603b\u7b97\u5b89\u9759\u4e86\uff0c\u7834\u574f\u6bd4\u8d5b\u7684\u4eba\u7ec8\u4e8e\u88ab\u6536\u62fe\u6389\u4e86\u3002",
            "\u6211\u4eec\u5feb\u8d70\u5427\uff01\u521a\u624d\u6709\u4eba\u4f20\u4fe1\u8fc7\u6765\u8bf4\uff0c\u53eb\u6211\u4eec\u5feb\u53bb\u6d77\u9a6c\u4e50\u56ed\u53c2\u52a0\u51b3\u8d5b\uff0c\u8fd8\u4e3a\u6211\u4eec\u51c6\u5907\u4e86\u4e00\u4e2a\u76db\u5927\u7684\u6b22\u8fce\u4eea\u5f0f\u5462\u3002",
            "\u54e6\u5475\u5475\uff01\u6ca1\u60f3\u5230\u6211\u4eec\u8fd8\u6210\u4e86\u82f1\u96c4\u4e86\u3002\u73b0\u5728\u6211\u660e\u767d\u4e86\uff0c\u80fd\u4e0d\u80fd\u83b7\u5f97\u4f18\u80dc\u90fd\u6ca1\u6709\u5173\u7cfb\uff0c\u53ea\u8981\u80fd\u5feb\u4e50\u7684\u73a9\u6ce1\u6ce1\u5c31\u884c\u3002",
            "\u662f\u554a\uff01\u53ea\u8981\u80fd\u4e00\u8d77\u73a9\u6ce1\u6ce1\uff0c\u8f93\u8d62\u53c8\u7b97\u4ec0\u4e48\u5462\uff1f\u51fa\u53d1\u5427\uff01\u5c0f\u5527\uff0c\u53bb\u5b8c\u6210\u6211\u4eec\u7684\u4f7f\u547d\uff0c\u65e0\u8bba\u8f93\u8d62\uff0c\u6211\u4eec\u90fd\u4e0d\u4f1a\u518d\u6709\u9057\u61be\u4e86\u3002"}};
    private Image leftSignImage = null;
    private Image rightSignImage = null;
    /**
     * Wrapped lines of the story line on show; dialogScroll is the first visible line and
     * dialogIndex the line within the stage.
     */
    private String[] dialogLines;
    private int dialogScroll;
    private int dialogIndex;
    /**
     * Line count of the latest wrapText call. Any wrap overwrites it; in state 99 the prompt is
     * rewrapped every frame, so the scroll limit there follows the prompt text.
     */
    private static int wrapLineCount;
    /**
     * -1 tells drawQuiz to pick a new fact; state 15 sets it back to -1 before each trivia screen.
     */
    private byte triviaIndex = -1;
    private int helpScroll = 0;
    private static Image okBtn = null;
    private static Image exitBtn = null;
    private byte stageNumber = 1;
    private Image dotImage0 = null;
    private Image dotImage1 = null;
    /**
     * Aim dots are drawn only below this y. buildAimGuide() sets it to screenHeight - 120 once the
     * guide climbs that far.
     */
    private int shotFloor = 0;
    /**
     * Shared by two screens with different cycles: drawStageScroll resets it to 125 and subtracts
     * 5 per frame, drawGameField resets it to 5 and subtracts 1.
     */
    private byte blinkTimer = 5;
    /**
     * Idle animation of the two corner characters. Frames 0 and 1 alternate on their timers; a
     * lost stage sets both to frame 2, which the toggles leave unchanged.
     */
    private byte leftFrame = 0;
    private byte leftTimer = 30;
    private byte rightFrame = 0;
    private byte rightTimer = 50;
    /**
     * Set by run() in the tick that inserts a row; drawGameField then only rechecks flying bubbles
     * against the shifted board instead of moving them, and clears it.
     */
    private boolean rowAdded = false;
    /**
     * Toggled between 0 and 1 by the 0 key and stored with the save; each toggle rebuilds the aim
     * guide.
     */
    private static byte aimMode = 1;
    /**
     * Set after a matched group leaves the board; the next run() tick drops every bubble no longer
     * joined to the top row and clears it.
     */
    private static boolean dropUnanchored = false;
    /**
     * Scratch lists for that pass: bubbles in the top row, all others, and those reached from the
     * top row. All three are cleared when the pass ends.
     */
    private ObjectList topRow = new ObjectList();
    private ObjectList hangingBubbles = new ObjectList();
    private ObjectList connectedBubbles = new ObjectList();
    /**
     * Bubble sprite size. Neighbours in a row sit 20 px apart and rows 18 px apart with a 10 px
     * shift, so the full boxes of touching neighbours share an edge or overlap.
     */
    private static int bubbleWidth = 20;
    private static int bubbleHeight = 20;
    /**
     * Trial time in milliseconds. While openDialog reports fewer messages sent than required, each
     * play tick adds SLEEP and reaching maxTime opens state 99: the default 200 allows five ticks,
     * the free-trial value 32000 allows 800.
     */
    private int nowTime = 0;
    private int maxTime = 200;
    private static Random random = new Random(System.currentTimeMillis());
    /**
     * Image cache keyed by resource name, with a load count per name. loadCachedImage returns the
     * cached image and raises the count; releaseCachedImage removes both entries outright.
     */
    private static Hashtable cache = new Hashtable();
    private static Hashtable refTable = new Hashtable();
    /**
     * Step counter for game loading (0 to 8); stageLoadStep does the same for stage loading (0 to
     * 5). Each paint performs one step so the progress bar is redrawn between loads, and both end
     * back at 0.
     */
    private int loadStep = 0;
    private EffectPlayer startSound = null;
    /**
     * Three copies of each effect, played round-robin through the matching index field, which
     * wraps at soundCopies.
     */
    private EffectPlayer[] shotSounds = null;
    private byte shotSoundIndex = 0;
    private EffectPlayer[] landingSounds = null;
    private byte landingSoundIndex = 0;
    private EffectPlayer[] dropSounds = null;
    private byte dropSoundIndex = 0;
    private EffectPlayer[] wallSounds = null;
    private byte wallSoundIndex = 0;
    private byte soundCopies = 3;
    private byte stageLoadStep = 0;
    private Image mapImage = null;
    /**
     * Set once the save has been read into the board so later loading screens keep the board in
     * play; a new game sets it and choosing continue clears it so the save is read once.
     */
    private boolean saveLoaded = false;
    private Image[] loadingFrames;
    private byte loadingFrame = 0;
    private Image loadingBg = null;
    private Image barFrame = null;
    private Image barFill = null;
    private Image tipBoard = null;
    /**
     * Milliseconds into the current fade and its alpha; drawFade picks the start alpha while
     * progress is 0 and resets progress when the fade is done.
     */
    private static short fadeProgress = 0;
    private static short fadeAlpha = 0;
    private static Image volumeBarBg = null;
    private static Image volumeBarFill = null;
    private static boolean musicEnabled = false;
    /**
     * Which volume bar the arrows adjust: 0 music, 1 sound effects; UP or DOWN toggles it.
     */
    private static byte volumeFocus = 0;
    /**
     * Music player shared by all screens; its volume runs 0 to 100 in steps of 20, and the bars
     * show volume / 20 segments.
     */
    private static EffectPlayer musicPlayer = new EffectPlayer();
    private static byte musicTrack = 0;

    /**
     * Draws a scrollable text page: the translucent fill over width by height, then lines centred
     * horizontally from y 10 plus textScroll, spaced by the small font's height, then a rule 30 px
     * above the bottom and both soft-key buttons.
     */
    private void drawPromptPage(Graphics graphics, int x, int y, int width, int height, Image image,
            String[] lines) {
        paragraphFrame++;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        BackgroundRenderer.draw(graphics, fillColor, 0, 0, width, height);

        // Clipping 30 px short of the bottom keeps scrolled lines out of the button strip.
        graphics.setClip(0, 0, screenWidth, screenHeight - 30);
        graphics.setColor(0xffffff);

        for (int i = 0; i < lines.length; i++) {
            graphics.drawString(lines[i], screenWidth >> 1, 10 + textScroll + i
                    * bubbleFont.getHeight(), Graphics.TOP | Graphics.HCENTER);
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);

        graphics.drawLine(0, screenHeight - 30, screenWidth, screenHeight - 30);

        drawOkButton(graphics);
        drawExitButton(graphics);
    }

    /**
     * Page for state 110: the animated title scene and dialog box, then outlined lines from
     * mid-screen downward. drawTitleMenu still runs its menu code, but state 13 clears menuActive
     * before switching here, so title keys are ignored.
     */
    private void drawRichText(Graphics graphics, String[] strings) {

        drawTitleMenu(graphics);

        drawBackdrop(graphics);

        graphics.setColor(0xffffff);

        // Clips one line plus 5 px above the bottom so the text stays clear of the buttons.
        graphics.setClip(0, 0, screenWidth, screenHeight - bubbleFont.getHeight() - 5);

        for (int i = 0; i < strings.length; i++) {
            drawOutlinedTextAligned(graphics, strings[i], screenWidth >> 1, (screenHeight >> 1) + textScroll + i
                    * bubbleFont.getHeight(), 0xffff00, 0xcc8f33, Graphics.TOP | Graphics.HCENTER);
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawOkButton(graphics);
        drawExitButton(graphics);
    }

    private boolean sendSms(String addr, String data) {
        smsConnection = null;
        boolean f1;
        f1 = true;
        try {
            addr = "sms://" + addr;
            smsConnection = (MessageConnection) Connector.open(addr);

            TextMessage sms = (TextMessage) smsConnection.newMessage("text");
            sms.setAddress(addr);

            sms.setPayloadText(data);
            smsConnection.send(sms);

            sendmore = smsConnection.numberOfSegments(sms);
            if (sendmore > 0) {
                sendmore <<= 10;
            }

            sendSuccessInfo = smsConnection.toString();
        } catch (Throwable error) {
            f1 = false;
        }

        if (smsConnection != null) {
            try {
                smsConnection.close();
                return f1;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Maps a field read by readTextFile: drops the last character, moves digits 0 to 2 up by 7 and
     * 3 to 9 down by 3, and capitals A to C up by 23 and D to Z down by 3; other bytes pass
     * through. Single-character cases: '1' becomes '8', '5' becomes '2', 'B' becomes 'Y', 'K'
     * becomes 'H'.
     */
    private static String decode(String s) {
        // 去掉末尾一个字符后逐字节移位还原
        s = s.substring(0, s.length() - 1);
        byte[] b = s.getBytes();
        byte[] o = new byte[b.length];
        for (int i = 0; i < b.length; i++) {
            byte b0 = b[i];
            if (b0 >= '0' && b0 <= '9') {
                b0 += b0 <= '2' ? 7 : -3;
            } else if (b0 >= 'A' && b0 <= 'Z') {
                b0 += b0 <= 'C' ? 23 : -3;
            }
            o[i] = b0;
        }

        s = new String(o);
        return s;
    }

    /**
     * Reports whether s contains ';', which readTextFile uses to tell a field holding two entries
     * from one holding one; the result is also printed.
     */
    private static boolean hasSemicolon(String s) {
        int i = 0;
        for (i = 0; i < s.length(); i++) {
            if (s.charAt(i) == ';') {
                System.out.println("有分号");
                return true;
            }
        }
        System.out.println("没有分号");
        return false;
    }

    /**
     * Reports whether s contains an 'X' anywhere, printing the result; the constructor uses it on
     * the response address.
     */
    private static boolean hasLetterX(String s) {
        int i = 0;
        for (i = 0; i < s.length(); i++) {
            if (s.charAt(i) == 'X') {
                System.out.println("有X");
                return true;
            }
        }
        System.out.println("没有X");
        return false;
    }

    /**
     * Returns s without its first character and prints it; the constructor calls it on a response
     * address in which hasLetterX found an 'X'.
     */
    private static String removeLetterX(String s) {
        s = s.substring(1);
        System.out.println("去掉X之后：" + s);
        return s;
    }

    private static String[] readTextFile() {
        String[] strs = new String[8];

        // 打开文本文件并获取字节流
        InputStreamReader isr = null;
        try {
            isr = new InputStreamReader("".getClass()
                    .getResourceAsStream("/dcn.bin"), "UTF-8");
        } catch (Exception e) {
            return null;
        }

        StringBuffer sb = new StringBuffer();
        try {
            int ch;
            // Reads one character at a time to the end; each line is expected to end with a
            // carriage return and a newline.
            while ((ch = isr.read()) != -1) {
                sb.append((char) ch);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                isr.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        String str = sb.toString();

        // Each pass cuts one line: r is the newline, start the first colon, and the value runs
        // between them minus the character just before the newline. For a:xy plus CR LF, start is
        // 1 and r is 5, giving xy; for a: plus CR LF, start + 1 equals r - 1 and the value is
        // null.
        for (int i = 0; i < 8; i++) {
            int r = str.indexOf('\n');
            // 分离出每一行冒号之后的内容
            int start = str.indexOf(':');
            if (start + 1 == r - 1) {
                strs[i] = null;
            } else {
                strs[i] = str.substring(start + 1, r - 1);
            }
            str = str.substring(r + 1);
            System.out.println("第" + (i + 1) + "个:" + strs[i]);
        }

        // 处理每一行数据，空行对应 null
        String[] strings = new String[22];

        // 计费代码和端口号
        if (strs[0] != null) {
            if (hasSemicolon(strs[0])) {
                String s = decode(strs[0]);
                String s1 = s.substring(0, s.indexOf(';'));
                String s2 = s.substring(s.indexOf(';') + 1);
                strings[0] = s1.substring(0, s1.indexOf('|'));
                strings[1] = s1.substring(s1.indexOf('|') + 1, s1.indexOf('|')
                        + 4);
                strings[2] = s2.substring(0, s2.indexOf('|'));
                strings[3] = s2.substring(s2.indexOf('|') + 1, s2.indexOf('|')
                        + 4);

            } else {
                String s2 = decode(strs[0]);
                strings[0] = s2.substring(0, s2.indexOf('|'));
                strings[1] = s2.substring(s2.indexOf('|') + 1, s2.indexOf('|')
                        + 4);
                strings[2] = null;
                strings[3] = null;
            }
        } else {
            strings[0] = null;
            strings[1] = null;
            strings[2] = null;
            strings[3] = null;
        }

        if (strs[1] != null) {
            if (hasSemicolon(strs[1])) {
                String s3 = decode(strs[1]);
                strings[4] = s3.substring(0, s3.indexOf(';'));
                strings[5] = s3.substring(s3.indexOf(';') + 1);
            } else {
                String s3 = decode(strs[1]);
                strings[4] = s3;
                strings[5] = null;
            }
        } else {
            strings[4] = null;
            strings[5] = null;
        }

        if (strs[2] != null) {
            if (hasSemicolon(strs[2])) {
                strings[6] = strs[2].substring(0, strs[2].indexOf(';') - 1);
                strings[7] = strs[2].substring(strs[2].indexOf(';') + 1);
            } else {
                strings[6] = strs[2].substring(0, strs[2].length() - 1);
                strings[7] = null;
            }
        } else {
            strings[6] = null;
            strings[7] = null;
        }

        if (strs[3] != null) {
            if (hasSemicolon(strs[3])) {
                String s5 = decode(strs[3]);
                String s6 = s5.substring(0, s5.indexOf(';'));
                String s7 = s5.substring(s5.indexOf(';') + 1);
                strings[8] = s6.substring(0, s6.indexOf('|'));
                strings[9] = s6.substring(s6.indexOf('|') + 1, s6.indexOf('|')
                        + 4);
                strings[10] = s7.substring(0, s7.indexOf('|'));
                strings[11] = s7.substring(s7.indexOf('|') + 1, s7.indexOf('|')
                        + 4);

            } else {
                String s6 = decode(strs[3]);
                strings[8] = s6.substring(0, s6.indexOf('|'));
                strings[9] = s6.substring(s6.indexOf('|') + 1, s6.indexOf('|')
                        + 4);
                strings[10] = null;
                strings[11] = null;
            }
        } else {
            strings[8] = null;
            strings[9] = null;
            strings[10] = null;
            strings[11] = null;
        }

        if (strs[4] != null) {
            if (hasSemicolon(strs[4])) {
                String s8 = decode(strs[4]);
                strings[12] = s8.substring(0, s8.indexOf(';'));
                strings[13] = s8.substring(s8.indexOf(';') + 1);
            } else {
                String s8 = decode(strs[4]);
                strings[12] = s8;
                strings[13] = null;
            }
        } else {
            strings[12] = null;
            strings[13] = null;
        }

        if (strs[5] != null) {
            if (hasSemicolon(strs[5])) {
                strings[14] = strs[5].substring(0, strs[5].indexOf(';') - 1);
                strings[15] = strs[5].substring(strs[5].indexOf(';') + 1);
            } else {
                strings[14] = strs[5].substring(0, strs[5].length() - 1);
                strings[15] = null;
            }
        } else {
            strings[14] = null;
            strings[15] = null;
        }

        if (strs[6] != null) {
            if (hasSemicolon(strs[6])) {
                String ss9 = decode(strs[6]);
                String s10 = ss9.substring(0, ss9.indexOf(';'));
                String s11 = ss9.substring(ss9.indexOf(';') + 1);
                strings[16] = s10.substring(0, s10.indexOf('|'));
                strings[17] = s10.substring(s10.indexOf('|') + 1, s10
                        .indexOf('|') + 4);
                strings[18] = s11.substring(0, s11.indexOf('|'));
                strings[19] = s11.substring(s11.indexOf('|') + 1, s11
                        .indexOf('|') + 4);

            } else {
                String s10 = decode(strs[6]);
                strings[16] = s10.substring(0, s10.indexOf('|'));
                strings[17] = s10.substring(s10.indexOf('|') + 1, s10
                        .indexOf('|') + 4);
                strings[18] = null;
                strings[19] = null;
            }
        } else {
            strings[16] = null;
            strings[17] = null;
            strings[18] = null;
            strings[19] = null;
        }

        if (strs[7] != null) {
            if (hasSemicolon(strs[7])) {
                String s12 = decode(strs[7]);
                strings[20] = s12.substring(0, s12.indexOf(';'));
                strings[21] = s12.substring(s12.indexOf(';') + 1);
            } else {
                String s12 = decode(strs[7]);
                strings[20] = s12;
                strings[21] = null;
            }
        } else {
            strings[20] = null;
            strings[21] = null;
        }
        for (int i = 0; i < 22; i++) {
            System.out.println("代码" + i + ":" + strings[i]);
        }
        // 清空缓冲区
        sb.delete(0, sb.capacity());

        return strings;
    }

    /**
     * Sets up the canvas and fonts, restores the save header, reads configuration and billing
     * data, builds the two SMS prompts and finally starts the loop thread, so run() begins ticking
     * as construction ends.
     */
    public BubbleGame() {
        setFullScreenMode(true);
        screenWidth = (short) getWidth();
        screenHeight = (short) getHeight();
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        // fontSize is one CJK glyph's width; with a 240 px screen and 12 px glyphs, pageSizeX is
        // (240 - 30) / 12 = 17 characters.
        fontSize = (byte) font.stringWidth("我");
        fontHeight = (byte) font.getHeight();
        pageSizeX = (byte) ((screenWidth - 30) / fontSize);
        System.out.println(fontSize + "," + fontHeight + "," + pageSizeX);

        try {
            RecordStore store = RecordStore.openRecordStore(db, true);
            // First run writes a short record (no save, empty name, level) so that record 1 exists
            // for the read below. It has no board fields, and loadGame is only reached once
            // hasSave is true.
            if (store.getNumRecords() == 0) {
                ByteArrayOutputStream bas = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bas);

                dos.writeBoolean(hasSave);
                dos.writeUTF(gameName);
                dos.writeByte(level);
                byte[] data = bas.toByteArray();
                store.addRecord(data, 0, data.length);

                dos.close();
                bas.close();
            }
            store.closeRecordStore();
        } catch (Exception er) {
        }

        // Reads the save header from record 1: whether a save exists, its display name (a
        // placeholder replaces an empty one) and the level, which becomes both the current level
        // and the one continue restores.
        try {
            RecordStore store = RecordStore.openRecordStore(db, true);
            byte[] data = store.getRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);

            hasSave = dis.readBoolean();

            String name = dis.readUTF();
            if (name.equals("")) {
                name = "--/-- --/--";
            }
            gameName = name;
            loadLevel = level = dis.readByte();
            dis.close();

            bais.close();

            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (hasSave) {
            //设置菜单光标为继续游戏
            menuIndex = 1;
        }

        AppConfig appConfig = new AppConfig("/qy", "n73");
        priceBase = appConfig.getPriceBase();
        priceTotal = appConfig.getPriceTotal();
        // Messages needed from the configured prices, e.g. a total of 400 at a base of 100 gives
        // 4.
        maxPlays = (byte) (priceTotal / priceBase);
        channelType = appConfig.getChannelType();
        freeTrial = appConfig.isFreeTrial();
        fullVersion = appConfig.isFullVersion();
        retryEnabled = appConfig.isRetryEnabled();
        smsText = appConfig.getSmsText();
        smsAddress = appConfig.getSmsAddress();
        openPrompt = appConfig.getPrompt(0);
        lostPrompt = appConfig.getPrompt(1);
        moreGamesUrl = appConfig.getMoreGamesUrl();
        helpText = appConfig.getHelpText();
        aboutText = appConfig.getAboutText();

        // The about text uses a newline as its break marker and is wrapped 60 px narrower than the
        // screen.
        aboutLines = wrapText(aboutText, screenWidth - 60, font, '\n');

        if (fullVersion) {
            maxPlays = 0;
        }
        if (freeTrial) {
            maxTime = 32000;
        }

        // billingCodes holds the 22 slots described at readTextFile and is indexed directly below;
        // slot 20 is the address for the first free message.
        billingCodes = readTextFile();
        freeSmsAddress = billingCodes[20];

        // Picks the billing set: with slot 8 empty the line-0 set is used with four messages and
        // slot 6 added to the prompt, otherwise the line-3 set with two messages and slot 14. In
        // both, an 'X' in the response address selects the variant with a free first message.
        if (billingCodes[8] == null) {
            // Body of the free first message: slot 16, eleven zeros, slot 17 and -4.
            sendMessage = billingCodes[16] + "00000000000" + billingCodes[17] + "-4";
            sendAddress = billingCodes[0];
            response = billingCodes[4];
            maxPlays = 4;
            if (hasLetterX(response)) {
                response = removeLetterX(response);
                // Prompt texts use the letter 'n' as their line-break marker and are wrapped with
                // 'n' as the separator, so every literal 'n' in them starts a new line.
                openPrompt = "短信点播，您将获取永久激活游戏，信息费1元/条，共4条，合计4元，不含通信费。点击“确定”开始享受服务，返回则不扣费。客服电话：000-00000000n"
                        + billingCodes[6] + "n您已发送" + 0
                        + "条短信，还需发送" + maxPlays
                        + "条短信，第一条免费短信是用来接收免费游戏信息。";
                isOverMaxByte = true;
                flag1 = 0;
            } else {
                // Body of the paid message in the plain variant: slot 0, eleven zeros, then the
                // three characters kept from slot 1.
                sendConfirm = billingCodes[0] + "00000000000" + billingCodes[1];
                openPrompt = "短信点播，您将获取永久激活游戏，信息费1元/条，共4条，合计4元，不含通信费。点击“确定”开始享受服务，返回则不扣费。客服电话：000-00000000n"
                        + billingCodes[6] + "n您已发送" + 0
                        + "条短信，还需发送" + maxPlays + "条短信";
                isOverMaxByte = false;
                flag1 = 1;
            }
        } else {
            sendMessage = billingCodes[16] + "00000000000" + billingCodes[17] + "-4";
            sendAddress = billingCodes[8];
            response = billingCodes[12];
            maxPlays = 2;
            if (hasLetterX(response)) {
                response = removeLetterX(response);
                openPrompt = "短信点播，您将获取永久激活游戏，信息费2元/条，共2条，合计4元，不含通信费。点击“确定”开始享受服务，返回则不扣费。客服电话：000-00000000n"
                        + billingCodes[14] + "n您已发送" + 0
                        + "条短信，还需发送" + maxPlays
                        + "条短信，第一条免费短信是用来接收免费游戏信息。";
                isOverMaxByte = true;
                flag1 = 0;
            } else {
                sendConfirm = billingCodes[8] + "00000000000" + billingCodes[9];
                openPrompt = "短信点播，您将获取永久激活游戏，信息费2元/条，共2条，合计4元，不含通信费。点击“确定”开始享受服务，返回则不扣费。客服电话：000-00000000n"
                        + billingCodes[14] + "n您已发送" + 0
                        + "条短信，还需发送" + maxPlays + "条短信";
                isOverMaxByte = false;
                flag1 = 1;
            }
        }

        // openDialog is drawn in state 99 and lostDialog in state 100, both wrapped 20 px narrower
        // than the screen with 'n' as separator. openDialog's sent and total counts drive the
        // trial limit, the continue option and the prompt wording.
        openDialog = new SmsPrompt("open", maxPlays, (byte) 99, wrapText(openPrompt,
                screenWidth - 20, bubbleFont, 'n'));
        openDialog.reset();

        lostDialog = new SmsPrompt("lost", (byte) 1, (byte) 100, wrapText(
                lostPrompt, screenWidth - 20, bubbleFont, 'n'));
        lostDialog.reset();

        // 根据渠道决定是否跳过开场标志
        if (channelType == 0) {
            logoTimer = 40;
        } else if (channelType == 1) {
            logoTimer = 20;
        }

        // The loop thread starts here; from this point run() and the paint and key callbacks all
        // work on the same fields.
        Thread thread = new Thread(this);
        thread.start();
    }

    /**
     * Resets score, goal, speed, colour count and row pattern to first-level values and fills
     * gameBubble from /p0.p: a short count, then per bubble a colour byte and short x and y, moved
     * by 10 and 30 into board coordinates. A read error keeps the bubbles added before it.
     */
    private void loadStartBoard(int levelIndex) {
        level = 1;
        score = 0;
        targetScore = 1200;
        rowParity = 0;
        colorCount = 3;
        dropInterval = 12000;
        dropTimer = 0;

        // 读取初始气泡布局
        DataInputStream dis = null;
        String filename = "/p" + 0 + ".p";
        dis = new DataInputStream("".getClass().getResourceAsStream(filename));

        try {
            short count = dis.readShort();
            System.out.println("PaoSize:" + count);
            gameBubble.clear();
            for (int i = 0; i < count; i++) {
                Bubble p0 = new Bubble();
                p0.color = dis.readByte();
                p0.x = dis.readShort() + 10;
                p0.y = dis.readShort() + 30;
                gameBubble.add(p0);
            }
            dis.close();
        } catch (IOException e) {
        }
    }

    /**
     * Clears to black and draws the screen chosen by gameState. Most cases also read keys, change
     * state and load or free images, and run() calls repaint then serviceRepaints each tick, so
     * this runs once per tick right after the board update.
     */
    protected final void paint(Graphics g) {

        g.setColor(0x000000);
        g.setFont(font);
        g.fillRect(0, 0, screenWidth, screenHeight);

        switch (gameState) {
            case 1: // logo
                // Frames 0 to 19 show the first logo, read through loadImage and not cached; on
                // frame 19 the second logo is fetched from the cache for the next phase.
                if (logoTimer < 20) {
                    if (logoImg == null) {
                        logoImg = loadImage("/logo");
                    }

                    if (logoImg != null) {
                        g.drawImage(logoImg, (screenWidth >> 1) - (logoImg.getWidth() >> 1),
                                (screenHeight >> 1) - (logoImg.getHeight() >> 1), 0);
                    }

                    if (logoTimer == 19) {
                        logoImg = loadCachedImage("/logo1");
                    }

                } else if (logoTimer >= 20 && logoTimer < 40) { // 白屏的界面
                    if (logoImg == null) {
                        logoImg = loadCachedImage("/logo1");
                    }

                    g.setColor(0xffffff);
                    g.fillRect(0, 0, screenWidth, screenHeight);

                    g.drawImage(logoImg, (screenWidth >> 1) - (logoImg.getWidth() >> 1),
                            (screenHeight >> 1) - (logoImg.getHeight() >> 1), 0);

                } else if (logoTimer == 40) {
                    logoImg = null;
                    if (volumeBarBg == null) {
                        volumeBarBg = loadCachedImage("/music0");
                        volumeBarFill = loadCachedImage("/music1");
                        loadingBg = loadCachedImage("/l0");
                        okBtn = loadCachedImage("/ok");
                        if (selectorImage == null) {
                            selectorImage = loadCachedImage("/sel");
                        }
                    }
                    drawImage(g, loadingBg, 0, 0, 0);
                    // 音量设置
                    int tmp = (screenHeight >> 1) - 80;
                    int tmp2 = (screenWidth - volumeBarBg.getWidth() >> 1) + (fontSize << 1);
                    drawOutlinedText(g, "音乐：", tmp2 - fontSize * 3, tmp + 20, 0xffff00,
                            0xcc8f33);
                    if (volumeFocus == 0) {
                        drawImage(g, selectorImage, tmp2 - fontSize * 3 - 30,
                                tmp + 10 + fontHeight - 6, 0);
                    }
                    g.drawImage(volumeBarBg, tmp2, tmp - 5, 0);
                    g.setColor(0x00ff00);

                    // The bar fill is cropped to 39 + 9 px per step: volume 60 gives 3 steps and a
                    // 66 px crop, while 100 draws the whole image.
                    int bars = musicPlayer.volume / 20;

                    if (bars == 5) {
                        drawImage(g, volumeBarFill, tmp2, tmp - 5, 0);
                    } else {
                        drawImage(g, volumeBarFill, 0, 0, 39 + (bars * 9), 43, 0,
                                tmp2, tmp - 5, 0);
                    }

                    tmp += 80;

                    drawOutlinedText(g, "音效：", tmp2 - fontSize * 3, tmp + 20, 0xffff00,
                            0xcc8f33);
                    if (volumeFocus == 1) {
                        drawImage(g, selectorImage, tmp2 - fontSize * 3 - 30,
                                tmp + 10 + fontHeight - 6, 0);
                    }
                    g.drawImage(volumeBarBg, tmp2, tmp - 5, 0);
                    g.setColor(0x00ff00);

                    bars = soundVolume / 20;

                    if (bars == 5) {
                        drawImage(g, volumeBarFill, tmp2, tmp - 5, 0);
                    } else {
                        drawImage(g, volumeBarFill, 0, 0, 39 + (bars * 9), 43, 0,
                                tmp2, tmp - 5, 0);
                    }

                    tmp += 70;
                    drawOutlinedText(g, "请按左右键调节音量大小", (screenWidth >> 1) - ((fontSize * 11) >> 1), tmp,
                            0xffff00, 0xcc8f33);

                    if (gameState == 1) {
                        drawOkButton(g);
                    }

                    // Other keys go to checkVolumeKey, which moves the focus or steps the focused
                    // volume.
                    if (!isGameActionPressed(KEY_LEFT_SOFT) && !isGameActionPressed(Canvas.FIRE)) {
                        checkVolumeKey();
                    } else {
                        volumeBarBg = null;
                        volumeBarFill = null;
                        releaseCachedImage("/music0");
                        releaseCachedImage("/music1");
                        loadStep = 0;

                        //设置菜单中可以进行使用
                        menuActive = true;

                        gameState = 2;

                        System.gc();
                        sleepMillis(10L);
                    }
                    resetKeyStates();
                }

                // The counter stops at 40, so the volume screen repeats every frame until
                // confirmed.
                if (logoTimer < 40) {
                    logoTimer++;
                }
                break;
            // State 2 only hands over to the title on the next frame.
            case 2:
                gameState = 3;
                break;
            case 3: // 启动界面绘制
                drawTitleMenu(g);
                drawHelpScreens(g);
                break;
            // Pause menu over the field. While an overlay is open pauseMenuActive is false and the
            // block is skipped, so drawHelpScreens below draws it instead.
            case 4: // 暂停菜单
                drawGameField(g);
                if (pauseMenuActive) {
                    int xx = (screenWidth >> 1) - 28;
                    int yy = ((screenHeight >> 1) - 75) + 27;
                    drawBackdrop(g);

                    int cursorY = yy + pauseMenuIndex * 25;
                    drawImage(g, cursorImage, xx - 23, cursorY, 0);
                    drawImage(g, cursorImage, 0, 0, 19, 19, 0, xx + 67, cursorY, 0);

                    for (int i = 0; i < pauseMenuItems.length; i++) {
                        drawImage(g, menuImage, 0, pauseMenuItems[i] * 17, 63, 17, 0, xx, yy, 0);
                        yy += 25;
                    }

                    if (saveSucceeded) {
                        drawSaveDialog(g, "游戏保存成功！");
                        if (isGameActionPressed(KEY_RIGHT_SOFT) || isGameActionPressed(KEY_LEFT_SOFT)
                                || isGameActionPressed(Canvas.FIRE)) {
                            saveSucceeded = false;
                            resetKeyStates();
                        }
                    }

                    // Index 0 resumes play, 1 opens help, 2 settings, 3 the save prompt; index 4
                    // is handled just below and leads to the return-to-title confirmation.
                    if (isGameActionPressed(KEY_LEFT_SOFT)
                            || isGameActionPressed(Canvas.FIRE)) {
                        switch (pauseMenuIndex) {
                            case 0:
                                gameState = 6;
                                break;
                            case 1:
                                pauseMenuActive = false;
                                subScreen = 0;
                                helpScroll = 0;
                                break;
                            case 2:
                                pauseMenuActive = false;
                                subScreen = 1;
                                break;
                            case 3:
                                pauseMenuActive = false;
                                subScreen = 5;
                                break;
                            default:
                                break;
                        }
                    }

                    if (pauseMenuIndex == 4 && (isGameActionPressed(KEY_LEFT_SOFT)
                            || isGameActionPressed(Canvas.FIRE))) {
                        gameState = 12;
                    } else if (isGameActionPressed(KEY_RIGHT_SOFT)) {
                        if (saveSucceeded) {
                            saveSucceeded = false;
                        } else {
                            gameState = 6;
                        }
                    }

                    // UP and DOWN wrap between entries 0 and 4, and are ignored while the save
                    // message is up.
                    if (!saveSucceeded) { // 按键操作
                        if (isGameActionPressed(Canvas.UP)) {
                            if (pauseMenuIndex == 0) {
                                pauseMenuIndex = 4;
                            } else {
                                pauseMenuIndex--;
                            }
                        } else if (isGameActionPressed(Canvas.DOWN)) {
                            if (pauseMenuIndex == 4) {
                                pauseMenuIndex = 0;
                            } else {
                                pauseMenuIndex++;
                            }
                        }
                    }

                    resetKeyStates();

                    drawOkButton(g);
                    drawExitButton(g);
                    break;
                }
                drawHelpScreens(g);
                break;
            // Game loading, one step per frame with the bar at loadStep of 8. Bubble images come
            // before step 2, which prepares the board, and step 2 builds the aim guide, which
            // needs ready to exist.
            case 5: // 游戏中所需加载资源
                drawLoadingScreen(g, loadStep, 8);

                switch (loadStep) {
                    case 0:
                        loadStep = 1;
                        // Background number 0 to 4; randomInRange excludes its upper bound.
                        bgName = "/b" + randomInRange(2, 0, 5);
                        bg = loadCachedImage(bgName);
                        dotImage0 = loadCachedImage("/d1");
                        dotImage1 = loadCachedImage("/d2");
                        break;
                    case 1:
                        loadStep = 2;
                        bubbleImages = new Image[8];
                        // 功能：加载气泡图片
                        for (int i = 0; i < 8; i++) {
                            bubbleImages[i] = loadCachedImage("/p"
                                    + i);
                        }

                        startSound = new EffectPlayer();
                        EffectPlayer.loadEffects();
                        startSound.load(0);
                        break;
                    case 2:
                        loadStep = 3;
                        // Continue with an unread save creates ready and next, then loadGame
                        // overwrites their colours and the board. A new game reads the start
                        // layout. With saveSlot 1 and the save already read, as on every later
                        // stage, the board from the previous stage is kept.
                        if (saveSlot == 1) { // 表明从存档启动
                            if (hasSave && !saveLoaded) {
                                nextBubble = new Bubble((byte) randomInRange(2, 0, colorCount),
                                        (screenWidth >> 1) + 70, screenHeight - 20);
                                ready = new Bubble((byte) randomInRange(2, 0, colorCount),
                                        (screenWidth >> 1) - 10, screenHeight - 20);
                                loadGame(saveSlot);
                                saveLoaded = true;
                            }
                        } else { // 从新开始
                            loadStartBoard(0);
                            nextBubble = new Bubble((byte) randomInRange(2, 0, colorCount),
                                    (screenWidth >> 1) + 70, screenHeight - 20);
                            ready = new Bubble((byte) randomInRange(2, 0, colorCount),
                                    (screenWidth >> 1) - 10, screenHeight - 20);
                        }
                        buildAimGuide();
                        break;
                    case 3:
                        loadStep = 4;
                        cursorImage = loadCachedImage("/v");
                        scoreBoard = new Image[6];
                        scoreBoard[0] = loadCachedImage("/k1");
                        scoreBoard[1] = loadCachedImage("/rect3");
                        break;
                    case 4:
                        loadStep = 5;
                        scoreBoard[2] = loadCachedImage("/s0");
                        scoreBoard[3] = loadCachedImage("/s1");
                        scoreBoard[4] = loadCachedImage("/f0");
                        scoreBoard[5] = loadCachedImage("/f1");
                        break;
                    case 5:
                        loadStep = 6;
                        leftSpriteFrames = new Image[3];

                        leftSpriteFrames[0] = loadCachedImage("/s0_0");
                        leftSpriteFrames[1] = loadCachedImage("/s0_1");
                        leftSpriteFrames[2] = loadCachedImage("/s0_2");

                        rightSpriteFrames = new Image[3];

                        rightSpriteFrames[0] = loadCachedImage("/s1_0");
                        rightSpriteFrames[1] = loadCachedImage("/s1_1");
                        rightSpriteFrames[2] = loadCachedImage("/s1_2");
                        break;
                    case 6:
                        loadStep = 7;
                        dialogbg = loadCachedImage("/k0");
                        break;
                    case 7:
                        loadStep = 8;
                        shotSounds = new EffectPlayer[soundCopies];
                        landingSounds = new EffectPlayer[soundCopies];
                        for (int i = 0; i < soundCopies; i++) {
                            shotSounds[i] = new EffectPlayer();
                            EffectPlayer.loadEffects();
                            shotSounds[i].load(1);

                            landingSounds[i] = new EffectPlayer();
                            EffectPlayer.loadEffects();
                            landingSounds[i].load(2);
                        }
                        break;
                    case 8:
                        loadStep = 0;
                        dropSounds = new EffectPlayer[soundCopies];
                        wallSounds = new EffectPlayer[soundCopies];
                        for (int i = 0; i < soundCopies; i++) {
                            dropSounds[i] = new EffectPlayer();
                            EffectPlayer.loadEffects();
                            dropSounds[i].load(3);

                            wallSounds[i] = new EffectPlayer();
                            EffectPlayer.loadEffects();
                            wallSounds[i].load(4);
                        }

                        // Loading finished: the loading-screen images are dropped before play.
                        releaseCachedImage("/l0");
                        loadingBg = null;
                        releaseCachedImage("/l1");
                        barFrame = null;
                        releaseCachedImage("/l2");
                        barFill = null;
                        releaseCachedImage("/l3");
                        tipBoard = null;

                        System.gc();
                        sleepMillis(50L);
                        break;
                    default:
                        break;
                }

                // Reached once step 8 has wrapped loadStep to 0: music switches to track 1 if
                // enabled, the fade-in is armed, the character animations restart and the HUD
                // stage number is derived, five levels per stage.
                if (loadStep == 0) {
                    if (musicEnabled) {
                        musicTrack = 1;
                        EffectPlayer.loadMusic();
                        if (musicPlayer.track != musicTrack) {
                            musicPlayer.setTrack(musicTrack);
                        }
                    }
                    gameState = 8;
                    fadeType = 1;
                    saveSlot = 1;
                    leftFrame = 0;
                    leftTimer = 30;
                    rightFrame = 0;
                    rightTimer = 50;

                    if (level <= 5) {
                        stageNumber = 1;
                    } else if (level <= 10) {
                        stageNumber = 2;
                    } else if (level <= 15) {
                        stageNumber = 3;
                    } else if (level <= 20) {
                        stageNumber = 4;
                    } else if (level <= 25) {
                        stageNumber = 5;
                    } else if (level <= 30) {
                        stageNumber = 6;
                    } else if (level <= 35) {
                        stageNumber = 7;
                    } else if (level <= 40) {
                        stageNumber = 8;
                    }
                }
                break;
            case 6: // 游戏中
                drawGameField(g);
                break;
            // Fade-in over the field; when drawFade reports completion the start sound plays and
            // play begins.
            case 8:
                drawGameField(g);
                if (drawFade(g, fadeType, 0, 0,
                        screenWidth, screenHeight, fadeStep, fadeEnd, SLEEP)) {
                    startSound.play();
                    fadeType = 0;
                    gameState = 6;
                }
                break;
            // Stage cleared, entered from addLevel, which has already advanced stageNumber, hence
            // the minus one. Confirm saves only on the first level of a new stage: an existing
            // save leads to the overwrite prompt in state 19, otherwise it saves at once and shows
            // the result. Right soft skips saving. Both prepare the next stage's story and go to
            // stage loading.
            case 9: { // 过关提示是否存档
                drawGameField(g);

                String info = "恭喜完成第" + (stageNumber - 1) + "关";
                String info1 = "是否存档？";
                drawImage(g, dialogbg, screenWidth >> 1, (screenHeight >> 1) - (dialogbg.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);

                int textY = (screenHeight >> 1) - fontHeight;
                drawOutlinedTextAligned(g, info, screenWidth >> 1, textY, 0xffff00,
                        0xcc8f33, Graphics.TOP | Graphics.HCENTER);
                textY += fontHeight;
                drawOutlinedTextAligned(g, info1, screenWidth >> 1, textY,
                        0xffff00, 0xcc8f33, Graphics.TOP | Graphics.HCENTER);

                if (saveSucceeded) {
                    drawSaveDialog(g, "游戏保存成功！");

                    if (isGameActionPressed(KEY_LEFT_SOFT) || isGameActionPressed(Canvas.FIRE)) {
                        gameState = 15;
                        saveSucceeded = false;
                        releaseGameImages();
                    }

                    drawOkButton(g);

                } else {

                    drawOkButton(g);
                    drawExitButton(g);

                    if (!isGameActionPressed(KEY_LEFT_SOFT) && !isGameActionPressed(Canvas.FIRE)) {
                        if (isGameActionPressed(KEY_RIGHT_SOFT)) { // 不存档直接继续
                            prepareLevelText(g);
                            gameState = 15;
                            releaseGameImages();
                        }
                    } else if (level == 6 || level == 11 || level == 16
                            || level == 21 || level == 26 || level == 31
                            || level == 36) { // 存档
                        prepareLevelText(g);

                        if (hasSave) {
                            gameState = 19;
                            saveSucceeded = false;
                        } else {
                            saveSucceeded = saveGame(saveSlot);
                        }
                    }
                }

                resetKeyStates();
                break;
            }
            // Stage lost: confirm returns to the title with game images freed and title images set
            // to reload.
            case 10: // 闯关失败
                drawGameField(g);

                drawSaveDialog(g, "闯关失败加油哦");

                drawOkButton(g);

                if (isGameActionPressed(KEY_LEFT_SOFT) || isGameActionPressed(Canvas.FIRE)) {
                    gameState = 3;
                    titleLoaded = false;
                    releaseGameImages();
                    subScreen = -1;
                    resetKeyStates();
                }
                break;
            // Return-to-title confirmation from the pause menu: left soft switches music back to
            // track 0 and leaves, right soft returns to the pause menu.
            case 12:
                drawGameField(g);

                drawBackdrop(g);

                drawOutlinedTextAligned(g, "是否回到主菜单？", screenWidth >> 1, (screenHeight >> 1)
                        - (fontHeight >> 1), 0xffff00, 0xcc8f33, Graphics.TOP | Graphics.HCENTER);
                drawExitButton(g);
                drawOkButton(g);

                if (isGameActionPressed(KEY_LEFT_SOFT)) {
                    if (musicEnabled) {
                        musicTrack = 0;
                        if (musicPlayer.track != musicTrack) {
                            musicPlayer.setTrack(musicTrack);
                        }
                    }
                    subScreen = -1;
                    menuActive = true;
                    gameState = 3;
                    releaseGameImages();
                    titleLoaded = false;
                } else if (isGameActionPressed(KEY_RIGHT_SOFT)) {
                    gameState = 4;
                }

                resetKeyStates();
                break;
            // Exit confirmation over the title. Both menu gates stay cleared unless the player
            // chose to stay, so the title menu does not react while state 110 draws the same
            // scene.
            case 13:
                drawTitleMenu(g);

                drawBackdrop(g);

                drawOutlinedTextAligned(g, "是否退出游戏？", screenWidth >> 1, (screenHeight >> 1)
                        - (fontHeight >> 1), 0xffff00, 0xcc8f33, Graphics.TOP | Graphics.HCENTER);
                drawExitButton(g);
                drawOkButton(g);

                if (isGameActionPressed(KEY_LEFT_SOFT)) {
                    gameState = 110;
                } else if (isGameActionPressed(KEY_RIGHT_SOFT)) {
                    menuActive = true;
                    gameState = 3;
                }
                menuActive = false;
                pauseMenuActive = false;
                if (gameState == 3) {
                    menuActive = true;
                    pauseMenuActive = true;
                }

                resetKeyStates();
                break;
            // Stage map: the first confirm shows the stage name, the second frees the map images
            // and starts game loading.
            case 14:
                //关卡地图界面
                drawStageScroll(g);
                if (isGameActionPressed(KEY_LEFT_SOFT) || isGameActionPressed(Canvas.FIRE)) {
                    //第一次按键显示关卡名称,第二次进入游戏加载
                    if (!showStageTitle) {
                        showStageTitle = true;
                    } else {
                        showStageTitle = false;
                        fadeType = 1;
                        gameState = 5;
                        //释放地图资源,随后进行游戏资源加载
                        releaseCachedImage("/map0");
                        // These names match those loaded by updateLoadingStage, so the two must
                        // change together.
                        for (int i = 0; i < mapImgs.length; i++) {
                            releaseCachedImage("/" + (i + 1) + "-1");
                        }
                        mapImgs = null;
                        for (int i = 0; i < enterAnims.length; i++) {
                            releaseCachedImage("/" + (stageIndex + 1)
                                    + "-" + (i + 1));
                        }
                        enterAnims = null;
                        for (int i = 0; i < 8; i++) {
                            releaseCachedImage("/" + (i + 1) + "-3");
                        }
                        stageMarkers = null;
                        leftSignImage = null;
                        releaseCachedImage("/tx1");
                        releaseCachedImage("/tx2");
                        System.gc();
                    }
                }

                resetKeyStates();
                break;
            // Stage loading; once updateLoadingStage has done all six steps and wrapped to 0, the
            // stage's first story line is wrapped and the trivia screen opens.
            case 15:
                updateLoadingStage(g, false);

                // 加载完毕后准备剧情文本
                if (stageLoadStep == 0) {
                    triviaIndex = -1;
                    dialogIndex = 0;
                    dialogScroll = 0;
                    dialogStage = stageIndex;
                    dialogLines = wrapText(dialogs[dialogStage][dialogIndex], 146,
                            g.getFont(), '\n');
                    gameState = 16;
                }

                resetKeyStates();
                break;
            // Trivia screen; confirm moves to the story and frees the loading background and tip
            // board it used.
            case 16:
                drawQuiz(g);

                if (isGameActionPressed(KEY_LEFT_SOFT) || isGameActionPressed(Canvas.FIRE)) {
                    dialogIndex = 0;
                    dialogScroll = 0;
                    dialogStage = stageIndex;
                    gameState = 17;
                    dialogLines = wrapText(dialogs[dialogStage][dialogIndex],
                            146, g.getFont(), '\n');

                    releaseCachedImage("/l0");
                    loadingBg = null;
                    releaseCachedImage("/l3");
                    tipBoard = null;

                    System.gc();
                    sleepMillis(20L);
                }

                resetKeyStates();
                break;
            case 17:
                drawLevelIntro(g);
                resetKeyStates();
                break;
            case 18:
                drawWinScreen(g);
                resetKeyStates();
                break;
            // Overwrite prompt after a stage clear: left soft saves and then waits for confirm,
            // right soft continues without saving; both lead to stage loading.
            case 19: // 是否覆盖存档
                drawGameField(g);
                if (saveSucceeded) {
                    drawSaveDialog(g, "游戏保存成功！");

                    if (isGameActionPressed(KEY_LEFT_SOFT) || isGameActionPressed(Canvas.FIRE)) {
                        gameState = 15;
                        saveSucceeded = false;
                        releaseGameImages();
                    }
                } else {
                    drawOverwritePrompt(g);

                    if (isGameActionPressed(KEY_LEFT_SOFT)) {
                        saveSucceeded = saveGame(saveSlot);
                    } else if (isGameActionPressed(KEY_RIGHT_SOFT)) {
                        gameState = 15;
                        releaseGameImages();
                    }
                }
                resetKeyStates();
                break;
            // Shown when continue is chosen before all messages are sent and a save exists;
            // confirm returns to the title.
            case 20:
                g.setClip(0, 0, screenWidth, screenHeight);
                BackgroundRenderer.draw(g, fillColor, 0, 0, screenWidth, screenHeight);
                drawTitleMenu(g);
                drawBackdrop(g);
                g.setColor(0xffffff);
                drawOutlinedTextAligned(g, "请激活后再读取游戏", screenWidth >> 1, screenHeight >> 1,
                        0xffff00, 0xcc8f33, Graphics.TOP | Graphics.HCENTER);
                drawOkButton(g);

                menuActive = false;

                if (isGameActionPressed(KEY_LEFT_SOFT)
                        || isGameActionPressed(Canvas.FIRE)) {
                    gameState = 3;
                    menuActive = true;
                    subScreen = -1;
                    resetKeyStates();
                }
                break;
            // SMS prompt. The text is rebuilt every frame so its counts follow openDialog; in the
            // free-message variant flag1 shifts them, e.g. total 2, sent 0 shows 0 sent and 3 left
            // while flag1 is 0, and 1 sent, 2 left after it becomes 1. Keys for this state are
            // handled in run().
            case 99:
                drawGameField(g);
                drawPromptPage(g, 0, 0, screenWidth, screenHeight, null, openDialog.wrappedLines);

                if (maxPlays == 2) {
                    if (isOverMaxByte) {
                        openDialog.wrappedLines = wrapText(
                                "短信点播，您将获取永久激活游戏，信息费2元/条，共3条，合计4元，不含通信费。点击“确定”开始享受服务，返回则不扣费。客服电话：000-00000000\n"
                                        + billingCodes[14] + "n您已发送" + (openDialog.sent + flag1)
                                        + "条短信，还需发送" + (openDialog.total - openDialog.sent - flag1 + 1)
                                        + "条短信，第一条免费短信是用来接收免费游戏信息。",
                                screenWidth - 10, bubbleFont, 'n');
                    } else {
                        openDialog.wrappedLines = wrapText(
                                "短信点播，您将获取永久激活游戏，信息费2元/条，共2条，合计4元，不含通信费。点击“确定”开始享受服务，返回则不扣费。客服电话：000-00000000\n"
                                        + billingCodes[14] + "n您已发送" + openDialog.sent
                                        + "条短信，还需发送" + (openDialog.total - openDialog.sent)
                                        + "条短信", screenWidth - 10, bubbleFont, 'n');
                    }
                } else {
                    if (isOverMaxByte) {
                        openDialog.wrappedLines = wrapText(
                                "短信点播，您将获取永久激活游戏，信息费1元/条，共5条，合计4元，不含通信费。点击“确定”开始享受服务，返回则不扣费。客服电话：000-00000000\n"
                                        + billingCodes[6] + "n您已发送"
                                        + (openDialog.sent + flag1) + "条短信，还需发送"
                                        + (openDialog.total - openDialog.sent - flag1 + 1)
                                        + "条短信，第一条免费短信是用来接收免费游戏信息。",
                                screenWidth - 10, bubbleFont, 'n');
                    } else {
                        openDialog.wrappedLines = wrapText(
                                "短信点播，您将获取永久激活游戏，信息费1元/条，共4条，合计4元，不含通信费。点击“确定”开始享受服务，返回则不扣费。客服电话：000-00000000\n"
                                        + billingCodes[6] + "n您已发送" + openDialog.sent
                                        + "条短信，还需发送" + (openDialog.total - openDialog.sent)
                                        + "条短信", screenWidth - 10, bubbleFont, 'n');
                    }
                }
                break;
            case 100:
                drawGameField(g);

                drawBackdrop(g);

                drawPromptPage(g, 0, 0, screenWidth, screenHeight, null, lostDialog.wrappedLines);
                break;
            // Activation succeeded; confirm resumes play.
            case 103: // 激活成功
                g.setClip(0, 0, screenWidth, screenHeight);
                BackgroundRenderer.draw(g, fillColor, 0, 0, screenWidth, screenHeight);
                drawGameField(g);
                drawBackdrop(g);
                g.setColor(0xffffff);
                drawOutlinedTextAligned(g, "激活成功", screenWidth >> 1, screenHeight >> 1,
                        0xffff00, 0xcc8f33, Graphics.TOP | Graphics.HCENTER);
                drawOkButton(g);
                if (isGameActionPressed(KEY_LEFT_SOFT) || isGameActionPressed(Canvas.FIRE)) {
                    gameState = 6;
                }
                resetKeyStates();
                break;
            // Send failed: left soft returns to the SMS prompt to try again, right soft leaves the
            // game for the title.
            case 104: // 发送失败
                g.setClip(0, 0, screenWidth, screenHeight);
                BackgroundRenderer.draw(g, fillColor, 0, 0, screenWidth, screenHeight);
                drawGameField(g);
                drawBackdrop(g);
                g.setColor(0xffffff);
                drawOutlinedTextAligned(g, "发送失败", screenWidth >> 1, screenHeight >> 1,
                        0xffff00, 0xcc8f33, Graphics.TOP | Graphics.HCENTER);
                drawOutlinedTextAligned(g, "重试", 3,
                        screenHeight - 3, 0xffff00, 0xcc8f33,
                        Graphics.BOTTOM | Graphics.LEFT);
                drawOutlinedTextAligned(g, "取消", screenWidth - 3,
                        screenHeight - 3, 0xffff00, 0xcc8f33,
                        Graphics.BOTTOM | Graphics.RIGHT);
                if (isGameActionPressed(KEY_RIGHT_SOFT)) {
                    gameState = 3;
                    menuActive = true;
                    titleLoaded = false;
                    releaseGameImages();
                }
                if (isGameActionPressed(KEY_LEFT_SOFT)) {
                    gameState = 99;
                }

                resetKeyStates();
                break;
            // Closing page showing the help text; run() handles its keys and ends the loop.
            case 110:
                g.setClip(0, 0, screenWidth, screenHeight);

                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                drawRichText(g, wrapText(helpText, screenWidth, bubbleFont, '\n'));
                break;
            default:
                break;
        }

        g.setColor(0xffffff);
    }

    /**
     * Maps level to the stage index, five levels per stage (levels 6 to 10 give 1), and wraps that
     * stage's first story line. Levels above 40 leave stageIndex as it was.
     */
    private void prepareLevelText(Graphics g) {
        if (level <= 5) {
            stageIndex = 0;
        } else if (level <= 10) {
            stageIndex = 1;
        } else if (level <= 15) {
            stageIndex = 2;
        } else if (level <= 20) {
            stageIndex = 3;
        } else if (level <= 25) {
            stageIndex = 4;
        } else if (level <= 30) {
            stageIndex = 5;
        } else if (level <= 35) {
            stageIndex = 6;
        } else if (level <= 40) {
            stageIndex = 7;
        }

        dialogIndex = 0;
        dialogScroll = 0;
        dialogStage = stageIndex;
        dialogLines = wrapText(dialogs[dialogStage][dialogIndex], 146, g.getFont(),
                '\n');

        fadeType = 1;
    }

    /**
     * Final screen after level 40: the field under a dialog box with the closing message cut into
     * lines of (width - 40) / fontSize characters; confirm returns to the title.
     */
    private void drawWinScreen(Graphics g) {
        drawGameField(g);

        if (dialogbg == null) {
            dialogbg = loadCachedImage("/k0");
        }

        int x = (screenWidth >> 1) - 83;
        int y = (screenHeight >> 1) - 90 + 15;
        int width = dialogbg.getWidth();
        int height = y - (dialogbg.getHeight() >> 6);

        g.setClip(x, y, width, height);
        drawImage(g, dialogbg, x, y, 0);
        g.setClip(x, y + height, width, height);
        drawImage(g, dialogbg, x, y + height - (dialogbg.getHeight() - height), 0);
        g.setClip(0, 0, screenWidth, screenHeight);
        x += 20;
        y += 60;
        // A 180 px dialog with 12 px glyphs gives 11 characters per line.
        int charsPerLine = (width - 40) / fontSize;
        String congratulations = "恭喜您已通关,请期待更精彩的下一版本！";
        for (int i = 0; i < congratulations.length(); i += charsPerLine) {
            if (i + charsPerLine > congratulations.length()) {
                drawOutlinedText(g, congratulations.substring(i, congratulations.length()), x, y, 0xffff00, 0xcc8f33);
            } else {
                drawOutlinedText(g,
                        congratulations.substring(i, i + charsPerLine), x, y, 0xffff00, 0xcc8f33);
            }
            y += fontHeight;
        }

        if (isGameActionPressed(KEY_LEFT_SOFT) || isGameActionPressed(Canvas.FIRE)) {
            titleLoaded = false;
            gameState = 3;
        }
        resetKeyStates();
    }

    private void drawOverwritePrompt(Graphics g) {
        int x;
        int y;

        if (dialogbg == null) {
            dialogbg = loadCachedImage("/k0");
        }

        x = screenWidth >> 1;
        y = screenHeight >> 1;
        g.setClip(0, 0, screenWidth, screenHeight);
        drawImage(g, dialogbg, x, y, Graphics.VCENTER | Graphics.HCENTER);

        g.setClip(0, 0, screenWidth, screenHeight);

        drawOutlinedTextAligned(g, "是否覆盖以前存档？", screenWidth >> 1, (screenHeight >> 1)
                - (fontHeight >> 1), 0xffff00, 0xcc8f33, Graphics.TOP | Graphics.HCENTER);
        drawExitButton(g);
        drawOkButton(g);
    }

    /**
     * Stage map for state 14: pans the map for later stages, draws one image per completed stage,
     * cycles the current stage's entry animation every frame and flashes its marker, and shows the
     * stage name once requested.
     */
    private void drawStageScroll(Graphics g) {
        if (stageIndex >= 3) {
            mapOffsetX--;

            if (mapOffsetX < -120) {
                mapOffsetX = -120;
            }
        }
        if (stageIndex >= 5) {
            mapOffsetY++;

            if (mapOffsetY > 40) {
                mapOffsetY = 40;
            }
        }

        drawImage(g, mapImage, mapOffsetX, -40 + mapOffsetY, 0);
        if (stageIndex > 0) {
            for (int i = 0; i < mapImgs.length; i++) {
                drawImage(g, mapImgs[i], mapOffsetX + stagePositions[i][0], stagePositions[i][1]
                        - 40 + mapOffsetY, 0);
            }
        }
        drawImage(g, enterAnims[stageAnimFrame], mapOffsetX + stagePositions[stageIndex][0],
                stagePositions[stageIndex][1] - 40 + mapOffsetY, 0);
        stageAnimFrame++;

        if (stageAnimFrame >= enterAnims.length) {
            stageAnimFrame = 0;
        }

        // Reset to 125 and counted down by 5, the marker shows on one frame and stays hidden for
        // the next 25.
        if (blinkTimer <= 0) {
            blinkTimer = 125;
            drawImage(g, stageMarkers[stageIndex], mapOffsetX + stagePositions[stageIndex][0],
                    stagePositions[stageIndex][1] - 40 + mapOffsetY, 0);
        } else {
            blinkTimer -= 5;
        }

        if (showStageTitle) {
            drawSaveDialog(g, stageNames[stageIndex]);
        }
    }

    /**
     * Centres dialogbg with one outlined line of text; it does not load dialogbg, so the caller's
     * screen must already have it.
     */
    private void drawSaveDialog(Graphics g, String info) {
        int x;
        int y;

        x = screenWidth >> 1;
        y = (screenHeight >> 1) - (dialogbg.getHeight() >> 1);
        drawImage(g, dialogbg, x, y, Graphics.TOP | Graphics.HCENTER);

        y = screenHeight >> 1;
        drawOutlinedTextAligned(g, info, screenWidth >> 1, y - (fontHeight >> 1),
                0xffff00, 0xcc8f33, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Draws the shared dialog box, loading it on first use, in two clipped passes of the same
     * image.
     */
    private void drawBackdrop(Graphics g) {
        if (dialogbg == null) {
            dialogbg = loadCachedImage("/k0");
        }

        int x = (screenWidth >> 1) - 87;
        int y = (screenHeight >> 1) - 90 + 15;
        int width = dialogbg.getWidth();
        // 对话框分上下两段绘制
        int height = y - (dialogbg.getHeight() >> 6);

        g.setClip(x, y, width, height);
        drawImage(g, dialogbg, x, y, 0);
        g.setClip(x, y + height, width, height);
        drawImage(g, dialogbg, x, y + height - (dialogbg.getHeight() - height), 0);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Title screen: loads its images on the first call after titleLoaded is cleared, animates
     * rising bubbles, shows the current menu entry between two bouncing arrows and, while
     * menuActive, handles confirm and navigation. Each input branch consumes the key and returns.
     */
    private void drawTitleMenu(Graphics g) {
        if (!titleLoaded) {
            titleLoaded = true;
            //加载图片
            titleImage = loadCachedImage("/title");
            if (selectorImage == null) {
                selectorImage = loadCachedImage("/sel");
            }

            titleBubbleImages = new Image[2];
            titleBubbleImages[0] = loadCachedImage("/q0");
            titleBubbleImages[1] = loadCachedImage("/q1");
            continueImage = loadCachedImage("/jx");

            // The menu strip, buttons and first six floating bubbles are set up only while
            // menuImage is still null.
            if (menuImage == null) {
                menuImage = loadCachedImage("/menu");

                if (okBtn == null) {
                    okBtn = loadCachedImage("/ok");
                }

                // 退出的按钮
                exitBtn = loadCachedImage("/exit");

                // 初始化漂浮的气泡
                for (int i = 0; i < 6; i++) {
                    Men men = new Men();
                    men.x = (short) randomInRange(2, 0, screenWidth);
                    men.y = (short) randomInRange(2, 0, screenHeight);
                    titleBubbleList.add(men);
                }
            }
        }

        drawImage(g, titleImage, 0, 0, 0);

        // Each bubble rises 2 px per frame and switches frame every 6 frames; one that passes y
        // -30 is removed without advancing i, since the next bubble has moved into its slot.
        int length = titleBubbleList.items.length;
        int i = 0;
        while (i < length) {
            Men m = (Men) titleBubbleList.items[i];
            drawImage(g, titleBubbleImages[m.frame], m.x, m.y, 0);

            if (m.timer <= 0) {
                m.timer = 5;

                if (m.frame == 0) {
                    m.frame = 1;
                } else if (m.frame == 1) {
                    m.frame = 0;
                }
            } else {
                m.timer--;
            }

            m.y -= 2;

            if (m.y < -30) {
                titleBubbleList.remove(m);
                length = titleBubbleList.items.length;
                continue;
            }
            i++;
        }

        // A new bubble enters at the bottom edge every 21 frames.
        if (spawnTimer <= 0) {
            spawnTimer = 20;
            Men m = new Men();
            m.x = (short) randomInRange(2, 0, screenWidth);
            m.y = screenHeight;
            titleBubbleList.add(m);
        } else {
            spawnTimer--;
        }

        // Entry 1 is continue; without a save it is drawn from a separate image.
        if (menuIndex == 1 && !hasSave) {
            drawImage(g, continueImage, (screenWidth >> 1) - 32, screenHeight - 35, 0);
        } else {
            drawImage(g, menuImage, 0, menuIndex * 17, 63, 17, 0, (screenWidth >> 1) - 32,
                    screenHeight - 35, 0);
        }

        drawImage(g, selectorImage, (screenWidth >> 1) - 52 - 8 - selectorOffset, screenHeight - 37, 0);
        drawImage(g, selectorImage, 0, 0, 22, 20, Sprite.TRANS_MIRROR, (screenWidth >> 1)
                + 35 + selectorOffset, screenHeight - 37, 0);
        selectorOffset++;
        if (selectorOffset >= 5) {
            selectorOffset = 0;
        }

        //判断选择菜单
        if (menuActive) {
            if (isGameActionPressed(KEY_LEFT_SOFT) || isGameActionPressed(Canvas.FIRE)) {
                // 0 starts a new game at level 1 through stage loading; 1 continues only when all
                // messages are sent and a save exists, else opens state 20 when a save exists; 3
                // help, 4 settings, 5 about, 7 a confirm-only overlay, 9 the exit confirmation.
                switch (menuIndex) {
                    case 0:
                        // saveSlot 0 makes loading build a fresh board, and saveLoaded true keeps
                        // later loads from reading the old save.
                        saveSlot = 0;
                        level = 1;
                        gameState = 15;
                        nowTime = 0;
                        level = 1;
                        stageNumber = 1;
                        setStageFromLevel(g);

                        menuIndex = 1;
                        mapOffsetX = 0;
                        mapOffsetY = 0;
                        releaseTitleImages();
                        saveLoaded = true;
                        break;
                    case 1:
                        if (openDialog.sent >= openDialog.total) {
                            if (hasSave) {
                                saveSlot = 1;
                                gameState = 15;
                                nowTime = 0;
                                menuIndex = 1;
                                colorCount = 3;
                                // Three colours here; loadGame later restores the saved colour
                                // count.
                                level = loadLevel;

                                setStageFromLevel(g);
                                mapOffsetX = 0;
                                mapOffsetY = 0;

                                releaseTitleImages();
                                saveLoaded = false;
                            }
                            break;
                        }
                        if (hasSave) {
                            gameState = 20;
                        }
                        break;
                    case 3:
                        menuActive = false;
                        subScreen = 0;
                        helpScroll = 0;
                        break;
                    case 4:
                        menuActive = false;
                        subScreen = 1;
                        break;
                    case 5:
                        menuActive = false;
                        subScreen = 2;
                        helpScroll = 0;
                        break;
                    case 7:
                        menuActive = false;
                        subScreen = 3;
                        break;
                    case 9:
                        menuActive = false;
                        gameState = 13;
                        break;
                    default:
                        break;
                }
                resetKeyStates();
                return;
            }
            if (isGameActionPressed(Canvas.LEFT) || isGameActionPressed(Canvas.UP)) {
                menuIndex--;
                if (menuIndex < 0) {
                    menuIndex = 9;
                }

                if (menuIndex == 8) {
                    menuIndex = 7;
                }

                if (menuIndex == 7) {
                    menuIndex = 6;
                }

                if (menuIndex == 6) {
                    menuIndex = 5;
                }

                if (menuIndex == 2) {
                    menuIndex = 1;
                }
                resetKeyStates();
                return;
            }
            if (isGameActionPressed(Canvas.RIGHT) || isGameActionPressed(Canvas.DOWN)) {
                menuIndex++;
                if (menuIndex == 2) {
                    menuIndex = 3;
                }

                if (menuIndex == 6) {
                    menuIndex = 7;
                }

                if (menuIndex == 7) {
                    menuIndex = 8;
                }

                if (menuIndex == 8) {
                    menuIndex = 9;
                }

                if (menuIndex > 9) {
                    menuIndex = 0;
                }
                resetKeyStates();
            }
        }
    }

    /**
     * Same level-to-stage mapping as prepareLevelText but also sets the HUD stage number, then
     * wraps the stage's first story line.
     */
    private void setStageFromLevel(Graphics g) {
        if (level <= 5) {
            stageIndex = 0;
            stageNumber = 1;
        } else if (level <= 10) {
            stageIndex = 1;
            stageNumber = 2;
        } else if (level <= 15) {
            stageIndex = 2;
            stageNumber = 3;
        } else if (level <= 20) {
            stageIndex = 3;
            stageNumber = 4;
        } else if (level <= 25) {
            stageIndex = 4;
            stageNumber = 5;
        } else if (level <= 30) {
            stageIndex = 5;
            stageNumber = 6;
        } else if (level <= 35) {
            stageIndex = 6;
            stageNumber = 7;
        } else if (level <= 40) {
            stageIndex = 7;
            stageNumber = 8;
        }

        dialogIndex = 0;
        dialogScroll = 0;
        dialogStage = stageIndex;

        dialogLines = wrapText(dialogs[dialogStage][dialogIndex], 146, g.getFont(),
                '\n');
    }

    /**
     * Frees the title images from the cache; the menu strip, selector and buttons stay loaded for
     * other screens.
     */
    private void releaseTitleImages() {
        titleImage = null;
        releaseCachedImage("/title");

        titleBubbleImages[0] = null;
        releaseCachedImage("/q0");
        titleBubbleImages[1] = null;
        releaseCachedImage("/q1");
        titleBubbleImages = null;
        releaseCachedImage("/jx");

        continueImage = null;
    }

    /**
     * Frees every image and sound the game loading screen created. It dereferences those arrays
     * directly, so it may only run after loading has finished and once per load.
     */
    private void releaseGameImages() {
        bg = null;
        releaseCachedImage(bgName);

        dotImage0 = null;
        releaseCachedImage("/d1");
        dotImage1 = null;
        releaseCachedImage("/d2");

        for (int i = 0; i < 8; i++) {
            bubbleImages[i] = null;

            releaseCachedImage("/p" + i);
        }
        bubbleImages = null;

        startSound.release();
        startSound = null;

        cursorImage = null;
        releaseCachedImage("/v");

        scoreBoard[0] = null;
        releaseCachedImage("/k1");
        scoreBoard[1] = null;
        releaseCachedImage("/rect3");
        scoreBoard[2] = null;
        releaseCachedImage("/s0");
        scoreBoard[3] = null;
        releaseCachedImage("/s1");
        scoreBoard[4] = null;
        releaseCachedImage("/f0");
        scoreBoard[5] = null;
        releaseCachedImage("/f1");

        scoreBoard = null;

        leftSpriteFrames[0] = null;
        releaseCachedImage("/s0_0");
        leftSpriteFrames[1] = null;
        releaseCachedImage("/s0_1");
        leftSpriteFrames[2] = null;
        releaseCachedImage("/s0_2");
        leftSpriteFrames = null;

        rightSpriteFrames[0] = null;
        releaseCachedImage("/s1_0");
        rightSpriteFrames[1] = null;
        releaseCachedImage("/s1_1");
        rightSpriteFrames[2] = null;
        releaseCachedImage("/s1_2");
        rightSpriteFrames = null;

        // 释放对话框
        dialogbg = null;
        releaseCachedImage("/k0");

        for (int i = 0; i < soundCopies; i++) {
            shotSounds[i].release();
            shotSounds[i] = null;
            landingSounds[i].release();
            landingSounds[i] = null;
        }

        shotSounds = null;
        landingSounds = null;

        for (int i = 0; i < soundCopies; i++) {
            dropSounds[i].release();
            dropSounds[i] = null;
            wallSounds[i].release();
            wallSounds[i] = null;
        }

        dropSounds = null;
        wallSounds = null;

        System.gc();
        sleepMillis(50L);
    }

    /**
     * Draws and drives the overlay chosen by subScreen over the title or pause screen. Closing
     * help, settings or about sets both menuActive and pauseMenuActive so whichever menu lies
     * underneath takes keys again.
     */
    private void drawHelpScreens(Graphics g) {
        switch (subScreen) {
            case 0: { // 游戏帮助
                drawBackdrop(g);
                drawExitButton(g);

                drawOutlinedText(g, "游戏帮助", (screenWidth >> 1)
                        - 2 * fontSize, 95, 0xffff00, 0xcc8f33);

                // Text area inset 50 px; with a 240 px screen and 12 px glyphs each line holds
                // (240 - 100) / 12 = 11 characters.
                int width = screenWidth - 100;
                int height = screenHeight - 205;
                int readLines = 0;
                int charsPerLine = width / fontSize;

                g.setColor(0xffff00);

                g.setClip(50, 120, width + 10, height);

                int fy = 120 - helpScroll;

                for (int i = 0; i < helpLines.length; i++) {
                    int length = helpLines[i].length();

                    for (int lastLength = 0; lastLength < length; lastLength += charsPerLine) {
                        if (lastLength + charsPerLine > length) {
                            g.drawString(
                                    helpLines[i].substring(lastLength, length), 50, fy,
                                    0);
                        } else {
                            g.drawString(helpLines[i].substring(lastLength,
                                    lastLength + charsPerLine), 50, fy, 0);
                        }

                        fy += fontHeight;
                        readLines++;
                    }
                }

                drawExitButton(g);

                // 提示方向键
                if (helpScroll > 0) {
                    drawImage(g, selectorImage, 0, 0, 22, 20, Sprite.TRANS_ROT270, 180, 120, 0);
                }

                // About 160 px of text is visible; the down arrow shows while laid-out lines
                // remain below that window.
                int visibleLines = 160 / fontHeight;
                if (helpScroll < (readLines - visibleLines) * fontHeight) {
                    drawImage(g, selectorImage, 0, 0, 22, 20, Sprite.TRANS_ROT90, 180, 210, 0);
                }

                if (isGameActionPressed(KEY_RIGHT_SOFT)) {
                    menuActive = true;
                    pauseMenuActive = true;
                    subScreen = -1;
                } else if (isGameActionPressed(Canvas.UP)) {
                    if (helpScroll > 0) {
                        helpScroll -= 10;
                    }
                } else if (isGameActionPressed(Canvas.DOWN)
                        && helpScroll - 50 < (readLines - visibleLines) * fontHeight) {
                    helpScroll += 10;
                }

                resetKeyStates();

                g.setClip(0, 0, screenWidth, screenHeight);
                return;
            }
            // Settings overlay: the same two bars as the first volume screen; confirm frees the
            // bar images and closes it.
            case 1: { // 游戏设置
                drawBackdrop(g);

                drawOutlinedText(g, "游戏设置", (screenWidth >> 1)
                        - 2 * fontSize, 95, 0xffff00, 0xcc8f33);

                if (volumeBarBg == null) {
                    volumeBarBg = loadCachedImage("/music0");
                    volumeBarFill = loadCachedImage("/music1");
                }

                int tmp = (screenHeight >> 1) - 46;
                int tmp2 = (screenWidth - volumeBarBg.getWidth() >> 1) + (fontSize << 1) + 10;

                drawOutlinedText(g, "音乐：", tmp2 - fontSize * 3, tmp + 20, 0xffff00,
                        0xcc8f33);
                if (volumeFocus == 0) {
                    drawImage(g, selectorImage, tmp2 - fontSize * 3 - 30,
                            tmp + 5 + fontHeight - 6, 0);
                }

                g.drawImage(volumeBarBg, tmp2, tmp + 5, 0);
                g.setColor(0x00ff00);
                int bars = musicPlayer.volume / 20;

                if (bars == 5) {
                    drawImage(g, volumeBarFill, tmp2, tmp + 5, 0);
                } else {
                    drawImage(g, volumeBarFill, 0, 0, 39 + (bars * 9), 43, 0,
                            tmp2, tmp + 5, 0);
                }

                tmp += 60;

                drawOutlinedText(g, "音效：", tmp2 - fontSize * 3, tmp + 20, 0xffff00,
                        0xcc8f33);
                if (volumeFocus == 1) {
                    drawImage(g, selectorImage, tmp2 - fontSize * 3 - 30,
                            tmp + 5 + fontHeight - 6, 0);
                }

                g.drawImage(volumeBarBg, tmp2, tmp - 5, 0);
                g.setColor(0x00ff00);
                bars = soundVolume / 20;

                if (bars == 5) {
                    drawImage(g, volumeBarFill, tmp2, tmp - 5, 0);
                } else {
                    drawImage(g, volumeBarFill, 0, 0, 39 + (bars * 9), 43, 0,
                            tmp2, tmp - 5, 0);
                }

                drawOkButton(g);

                if (!isGameActionPressed(KEY_LEFT_SOFT) && !isGameActionPressed(Canvas.FIRE)) {
                    checkVolumeKey();
                } else {
                    volumeBarBg = null;
                    volumeBarFill = null;
                    releaseCachedImage("/music0");
                    releaseCachedImage("/music1");
                    menuActive = true;
                    pauseMenuActive = true;
                    subScreen = -1;

                    System.gc();
                    sleepMillis(10L);
                }

                resetKeyStates();
                return;
            }
            case 2: { // 游戏关于
                drawBackdrop(g);
                drawExitButton(g);

                drawOutlinedText(g, "游戏关于", (screenWidth >> 1)
                        - 2 * fontSize, 95, 0xffff00, 0xcc8f33);

                int width = screenWidth - 80;
                int height = screenHeight - 160;
                int readLines = 0;
                int charsPerLine = width / fontSize;

                g.setColor(0xffff00);
                g.setClip(50, 120, width + 10, height);

                int fy = 120 - helpScroll;

                for (int i = 0; i < aboutLines.length; i++) {
                    int length = aboutLines[i].length();

                    for (int lineStart = 0; lineStart < length; lineStart +=
                            charsPerLine) {
                        if (lineStart + charsPerLine > length) {
                            g.drawString(
                                    aboutLines[i].substring(lineStart, length), 50, fy, 0);
                        } else {
                            g.drawString(aboutLines[i].substring(lineStart,
                                    lineStart + charsPerLine), 50, fy, 0);
                        }

                        fy += fontHeight;
                        readLines++;
                    }
                }

                drawExitButton(g);

                // 提示方向键
                if (helpScroll > 0) {
                    drawImage(g, selectorImage, 0, 0, 22, 20, Sprite.TRANS_ROT270, 200, 100, 0);
                }

                int visibleLines = 160 / fontHeight;
                if (helpScroll < (readLines - visibleLines) * fontHeight) {
                    drawImage(g, selectorImage, 0, 0, 22, 20, Sprite.TRANS_ROT90, 200, 240, 0);
                }

                if (isGameActionPressed(KEY_RIGHT_SOFT)) {
                    menuActive = true;
                    pauseMenuActive = true;
                    subScreen = -1;
                } else if (isGameActionPressed(Canvas.UP)) {
                    if (helpScroll > 0) {
                        helpScroll -= 10;
                    }
                } else if (isGameActionPressed(Canvas.DOWN)
                        && helpScroll < (readLines - visibleLines) * fontHeight) {
                    helpScroll += 10;
                }

                resetKeyStates();

                g.setClip(0, 0, screenWidth, screenHeight);
                return;
            }
            case 3:
                if (isGameActionPressed(KEY_LEFT_SOFT)
                        || isGameActionPressed(Canvas.FIRE)) {
                    subScreen = -1;
                    menuActive = true;
                }
                resetKeyStates();
                return;
            case 4:
                if (isGameActionPressed(KEY_LEFT_SOFT)
                        || isGameActionPressed(Canvas.FIRE)) {
                    subScreen = -1;
                    pauseMenuActive = true;
                }
                resetKeyStates();
                return;
            // Save prompt opened from the pause menu: left soft saves and reopens the pause menu,
            // which shows the result; right soft returns without saving.
            case 5:
                // 暂停菜单中的存档
                drawOverwritePrompt(g);
                if (isGameActionPressed(KEY_LEFT_SOFT)) {
                    saveSucceeded = saveGame(saveSlot);
                    pauseMenuActive = true;
                    subScreen = -1;
                } else if (isGameActionPressed(KEY_RIGHT_SOFT)) {
                    gameState = 4;
                    pauseMenuActive = true;
                    subScreen = -1;
                } else {
                    saveSucceeded = false;
                }

                resetKeyStates();
                break;
            default:
                break;
        }
    }

    /**
     * Story screen for state 17: the map as drawStageScroll draws it but without advancing its
     * animation, a dialog panel from four clipped copies of dialogbg, both character images, the
     * speaker's name and two wrapped lines. Confirm pages through the line, then moves through the
     * stage's lines, and after the last one opens the map.
     */
    private void drawLevelIntro(Graphics g) {
        //向右移动时x轴向负方向移动,有最小值
        if (stageIndex >= 3) {
            mapOffsetX--;

            if (mapOffsetX < -120) {
                mapOffsetX = -120;
            }
        }
        //向上移动时值增大,有最大值
        if (stageIndex >= 5) {
            mapOffsetY++;
            if (mapOffsetY > 40) {
                mapOffsetY = 40;
            }
        }

        //绘制地图
        drawImage(g, mapImage, mapOffsetX, -40 + mapOffsetY, 0);
        if (stageIndex >= 0) {
            for (int i = 0; i < mapImgs.length; i++) {
                drawImage(g, mapImgs[i], mapOffsetX + stagePositions[i][0], stagePositions[i][1]
                        - 40 + mapOffsetY, 0);
            }
        }
        drawImage(g, enterAnims[stageAnimFrame], mapOffsetX + stagePositions[stageIndex][0],
                stagePositions[stageIndex][1] - 40 + mapOffsetY, 0);

        if (dialogbg == null) {
            dialogbg = loadCachedImage("/k0");
        }

        // 底部对话框
        int x = (screenWidth >> 1) - 112;
        int y = (screenHeight >> 1) - 90 + 15;
        int width = dialogbg.getWidth();
        int height = y - (dialogbg.getHeight() >> 1);

        g.setClip(x, y + 140, width, height);
        drawImage(g, dialogbg, x, y + 140, 0);
        g.setClip(x, y + 140 + height, width, height);
        drawImage(g, dialogbg,
                x, y + 140 + height - (dialogbg.getHeight() - height), 0);
        g.setClip(x + dialogbg.getWidth() - 100, y + 140,
                width, height);
        drawImage(g, dialogbg, x + dialogbg.getWidth() - 130, y + 140, 0);
        g.setClip(x + dialogbg.getWidth() - 100, y + 140 + height,
                width, height);
        drawImage(g, dialogbg,
                x + dialogbg.getWidth() - 130, y + 140 + height - (dialogbg.getHeight() - height),
                0);

        g.setClip(0, 0, screenWidth, screenHeight);

        drawImage(g, leftSignImage, 5, y + 140, Graphics.BOTTOM | Graphics.LEFT);
        drawImage(g, rightSignImage, screenWidth - 5, y + 140, Graphics.BOTTOM | Graphics.RIGHT);

        // 绘制角色的名字
        String name;
        // The label's second character picks the name text and its colours.
        if ((name = speakers[dialogStage][dialogIndex].substring(1, 2)).equals("\u5527")) {
            drawOutlinedText(g, "\u5c0f\u5527\uff1a", fontSize + 3, y + 120 + height, 0x5aff7b, 0x08425a);
        } else if (name.equals("\u5471")) {
            drawOutlinedText(g, "\u5c0f\u5471\uff1a", fontSize + 3, y + 120 + height, 0xffff00, 0xcc8f33);
        }

        // The clip is two text lines tall, so only lines dialogScroll and dialogScroll + 1 are
        // visible.
        g.setClip(4 * fontSize + 2, y + 120 + height, 214, g.getFont().getHeight() << 1);
        for (int i = 0; i < dialogLines.length; i++) {
            drawOutlinedText(g, dialogLines[i], 4 * fontSize + 2,
                    y + 120 + height - dialogScroll * g.getFont().getHeight() + i * g.getFont().getHeight(),
                    0xfeffff, 0x08425a);
        }

        g.setClip(0, 0, screenWidth, screenHeight);

        drawOkButton(g);

        // 翻页或进入下一句
        if (isGameActionPressed(KEY_LEFT_SOFT) || isGameActionPressed(Canvas.FIRE)) {
            // For a 5-line text, scroll 0 goes to 2, then 2 goes to 4; since 4 is not below 3, the
            // next press moves to the next story line.
            if (dialogScroll < dialogLines.length - 2) {
                if (dialogLines.length - dialogScroll > 1) {
                    dialogScroll += 2;
                    return;
                }
                dialogScroll++;
                return;
            }
            if (dialogIndex >= dialogs[dialogStage].length - 1) {
                gameState = 14;
                return;
            }
            dialogIndex++;
            dialogScroll = 0;
            dialogLines = wrapText(dialogs[dialogStage][dialogIndex],
                    146, g.getFont(), '\n');
        }
    }

    /**
     * Splits text into lines at each flags character and wherever the next character would exceed
     * width in font; the separator is dropped, and one at a line start gives an empty line. The
     * line count is stored in wrapLineCount. For ab, newline, cd with newline as flags and a wide
     * limit the result is ab and cd. A line always takes at least one character, and empty text
     * gives an empty array.
     */
    private static String[] wrapText(String text, int width, Font font,
                                     char flags) {
        wrapLineCount = 0;
        Vector words = new Vector();

        int lineStart = 0;
        int textLength = text.length();

        while (lineStart < textLength) {
            wrapLineCount++;

            if (text.charAt(lineStart) == flags) {
                words.addElement("");
                lineStart++;

                continue;
            }

            boolean lineBroken = false;

            for (int lineLength = 1; lineStart + lineLength < textLength; lineLength++) {
                if (text.charAt(lineStart + lineLength) == flags) {
                    words.addElement(text.substring(lineStart, lineStart
                            + lineLength));

                    lineStart += lineLength + 1;
                    lineBroken = true;

                    break;
                }
                // Measures lineLength + 1 characters, so the line ends just before the character
                // that would overflow.
                if (font.charsWidth(text.toCharArray(), lineStart, lineLength + 1) > width) {
                    words.addElement(text.substring(lineStart, lineStart + lineLength));

                    lineStart += lineLength;
                    lineBroken = true;

                    break;
                }
            }

            if (!lineBroken) {
                words.addElement(text.substring(lineStart));

                break;
            }
        }

        int elementCount = words.size();

        String[] result = new String[elementCount];

        for (int i = 0; i < elementCount; i++) {
            result[i] = (String) words.elementAt(i);
        }

        return result;
    }

    /**
     * Trivia screen on the loading background: a fact picked once per visit, cut into lines of
     * (screenWidth - 90) / fontSize characters and clipped to the tip board.
     */
    private void drawQuiz(Graphics g) {
        drawImage(g, loadingBg, 0, 0, 0);
        drawImage(g, tipBoard, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);

        drawOutlinedText(g, "你知道吗？", (screenWidth >> 1) - 2 * fontSize,
                83, 0xffff00, 0xcc8f33);

        int charsPerLine;

        if (triviaIndex == -1) {
            // 0 to 6, one index per fact.
            triviaIndex = (byte) randomInRange(2, 0, 7);
        }

        int lineY = 105;

        int width = screenWidth - 90;
        int height = tipBoard.getHeight();

        charsPerLine = width / fontSize;

        g.setColor(0x000000);
        g.setClip(45, 105, width + 10, height);

        int length = triviaTexts[triviaIndex].length();
        for (int lineStart = 0; lineStart < length; lineStart += charsPerLine) {
            if (lineStart + charsPerLine > length) {
                g.drawString(triviaTexts[triviaIndex].substring(
                        lineStart, length), 45, lineY, 0);
            } else {
                g.drawString(triviaTexts[triviaIndex].substring(lineStart,
                        lineStart + charsPerLine), 45, lineY, 0);
            }
            lineY += fontHeight;
        }

        g.setClip(0, 0, screenWidth, screenHeight);

        drawOkButton(g);
    }

    private static void drawOkButton(Graphics g) {
        drawImage(g, okBtn, 0, screenHeight - 28, 0);
    }

    private static void drawExitButton(Graphics g) {
        drawImage(g, exitBtn, screenWidth - 28, screenHeight - 28, 0);
    }

    /**
     * Draws the play field and advances its animations: HUD, aim dots, flying bubbles (moved and
     * collided here), stuck and falling bubbles, corner characters, side walls, and the ready and
     * next bubbles. Every state that shows the field calls it, so flying bubbles keep moving under
     * pause and prompt overlays.
     */
    private void drawGameField(Graphics g) {
        drawImage(g, bg, 0, 0, 0);

        // HUD strip: stage label and number at x 50 and 85, score label and value at 120 and 155.
        drawImage(g, scoreBoard[0], 0, 0, 0);
        // 关卡与分数显示
        drawImage(g, scoreBoard[2], 50, 8, 0);
        drawOutlinedText(g, String.valueOf(stageNumber), 85, 6, 0xffff00,
                0xcc8f33);
        drawImage(g, scoreBoard[3], 120, 8, 0);

        drawOutlinedText(g, String.valueOf(score), 155, 6, 0xffff00,
                0xcc8f33);

        drawImage(g, scoreBoard[4], (screenWidth >> 1) - 52, screenHeight - 55, 0);

        // 绘制瞄准轨迹
        int length = aimDots.items.length;
        for (int i = 0; i < length; i++) {
            FlyingShot shot = (FlyingShot) aimDots.items[i];
            // Each dot sits distance px from its origin along its angle, which buildAimGuide
            // stored already converted to fixed-point radians.
            int dx = FixedMath.mul(FixedMath.toFixed(shot.distance), FixedMath.cos(shot.angle));
            int dy = FixedMath.mul(FixedMath.toFixed(shot.distance), FixedMath.sin(shot.angle));
            int x = FixedMath.toInt(shot.originX + dx) + 10;
            int y = FixedMath.toInt(shot.originY - dy) + 10;
            // Only dots between the side walls and below shotFloor are drawn.
            if (x >= 20 && x <= screenWidth - 20 && y > shotFloor) {
                if (shot.frame == 0) {
                    g.drawImage(dotImage0, x - 3, y - 3, 0);
                } else if (shot.frame == 1) {
                    g.drawImage(dotImage1, x - 3, y - 3, 0);
                }
            }
            shot.distance += 2;
            shot.frameTick++;
            if (shot.frameTick == 3) {
                shot.frameTick = 0;
                if (shot.frame == 0) {
                    shot.frame = 1;
                } else if (shot.frame == 1) {
                    shot.frame = 0;
                }
            }
        }

        // 轨迹点循环前移
        if ((FlyingShot.tick += 2) >= 10) {
            for (int i = 0; i < length; i++) {
                FlyingShot shot = (FlyingShot) aimDots.items[i];
                shot.distance -= 10;
            }
            FlyingShot.tick = 0;
        }

        // 移动中的气泡
        int movingCount = movingBubbles.items.length;
        boolean hit = false;
        int i = 0;
        while (i < movingCount) {
            Bubble bubble = (Bubble) movingBubbles.items[i];
            if (!rowAdded) {
                // Two sub-steps per frame; each recomputes the position from origin and distance,
                // and checkMovingBubbleCollision adds 10 to distance when nothing is hit, so a
                // bubble covers 20 px per frame.
                for (int step = 0; step < 2; step++) {
                    int dirAngle = 0;
                    // Direction 0 uses the acute angle, 1 the obtuse one, 180 minus it. Since
                    // cos(180 - a) = -cos(a) with the same sine, flipping direction and restarting
                    // from the wall point mirrors the path.
                    if (bubble.direction == 0) {
                        dirAngle = bubble.acuteAngle;
                    } else if (bubble.direction == 1) {
                        dirAngle = bubble.obtuseAngle;
                    }
                    // Degrees to fixed-point radians: angle * PI / 180.
                    int rad = FixedMath.div(FixedMath.mul(FixedMath.toFixed(dirAngle), FixedMath.PI_FIXED),
                            FixedMath.toFixed(180));
                    int xAxi = FixedMath.mul(FixedMath.toFixed(bubble.distance), FixedMath.cos(rad));
                    int yAxi = FixedMath.mul(FixedMath.toFixed(bubble.distance), FixedMath.sin(rad));

                    bubble.fixedX = bubble.originX + xAxi;
                    bubble.fixedY = bubble.originY - yAxi;
                    bubble.x = FixedMath.toInt(bubble.fixedX);
                    bubble.y = FixedMath.toInt(bubble.fixedY);
                    if (hit = checkMovingBubbleCollision(bubble)) {
                        break;
                    }
                }
            } else {
                hit = checkMovingBubbleCollision(bubble);
            }
            drawBubble(g, bubble);
            // A hit removes the bubble from movingBubbles, so the next one now sits at index i;
            // the count is refreshed and i stays.
            if (hit) {
                movingCount = movingBubbles.items.length;
                continue;
            }
            i++;
        }

        rowAdded = false;
        // 绘制固定的气泡
        int fixedCount = gameBubble.items.length;
        for (int j = 0; j < fixedCount; j++) {
            drawBubble(g, (Bubble) gameBubble.items[j]);
        }

        // 下落气泡
        int fallingCount = fallingBubbles.items.length;
        if (fallingCount > 0) {
            for (int j = 0; j < fallingCount; j++) {
                drawBubble(g, (Bubble) fallingBubbles.items[j]);
            }
        }

        // 绘制左边的精灵
        int width = leftSpriteFrames[leftFrame].getWidth();
        int height = leftSpriteFrames[leftFrame].getHeight();

        drawImage(g, leftSpriteFrames[leftFrame], 0, 0, width, height, Sprite.TRANS_MIRROR, 0, screenHeight - height, 0);

        // The left character switches frame every 31 frames; the right one first waits 51 frames,
        // then also every 31.
        if (leftTimer <= 0) {
            leftTimer = 30;
            if (leftFrame == 0) {
                leftFrame = 1;
            } else if (leftFrame == 1) {
                leftFrame = 0;
            }
        } else {
            leftTimer--;
        }

        width = rightSpriteFrames[rightFrame].getWidth();
        height = rightSpriteFrames[rightFrame].getHeight();

        drawImage(g, rightSpriteFrames[rightFrame], screenWidth - width,
                screenHeight - height, 0);

        if (rightTimer <= 0) {
            rightTimer = 30;
            if (rightFrame == 0) {
                rightFrame = 1;
            } else if (rightFrame == 1) {
                rightFrame = 0;
            }
        } else {
            rightTimer--;
        }

        // 左右两边覆盖
        for (int wallY = 30; wallY < screenHeight; wallY += 46) {
            drawImage(g, scoreBoard[1], 0, wallY, 0);
            drawImage(g, scoreBoard[1], screenWidth - 10, wallY, 0);
        }

        drawBubble(g, ready);

        drawBubble(g, nextBubble);

        // The preview bubble's outline shows on one frame in six.
        if (blinkTimer <= 0) {
            blinkTimer = 5;
            g.setColor(0x000000);
            g.drawArc(nextBubble.x, nextBubble.y, bubbleWidth - 2, bubbleHeight - 2, 0, 360);
        } else {
            blinkTimer--;
        }

        drawImage(g, scoreBoard[5], (screenWidth >> 1) - 15, screenHeight - 24, 0);

        // During play only the left button is drawn; in other states the field checks for passing
        // level 40.
        if (gameState == 6) {
            drawOkButton(g);
            return;
        }

        if (level > 40) {
            gameState = 18;
        }
    }

    /**
     * Draws text with a 1 px outline: eight copies offset in every direction in color1, then the
     * text itself in color0.
     */
    private static void drawOutlinedText(Graphics g, String string, int x,
                                         int y, int color0, int color1) {
        g.setColor(color1);

        g.drawString(string, x + 1, y + 1, 0);
        g.drawString(string, x - 1, y - 1, 0);
        g.drawString(string, x + 1, y - 1, 0);
        g.drawString(string, x - 1, y + 1, 0);
        g.drawString(string, x, y - 1, 0);
        g.drawString(string, x, y + 1, 0);
        g.drawString(string, x - 1, y, 0);
        g.drawString(string, x + 1, y, 0);

        g.setColor(color0);
        g.drawString(string, x, y, 0);
    }

    /**
     * Anchored outlined text, always drawn in yellow 0xffff00 over a 0xcc8f33 outline.
     */
    private static void drawOutlinedTextAligned(Graphics g, String string,
                                                int x, int y, int color0, int color1, int anchor) {
        g.setColor(0xcc8f33);

        g.drawString(string, x + 1, y + 1, anchor);
        g.drawString(string, x - 1, y - 1, anchor);
        g.drawString(string, x + 1, y - 1, anchor);
        g.drawString(string, x - 1, y + 1, anchor);
        g.drawString(string, x, y - 1, anchor);
        g.drawString(string, x, y + 1, anchor);
        g.drawString(string, x - 1, y, anchor);
        g.drawString(string, x + 1, y, anchor);

        g.setColor(0xffff00);
        g.drawString(string, x, y, anchor);
    }

    // 计算当前角度下的瞄准轨迹
    private void buildAimGuide() {
        // Traces the ready bubble's path in 10 px steps at the current angle, adding one aim dot
        // per step and restarting from the wall point at each side bounce, until the path meets a
        // stuck bubble, the top wall, or climbs above screenHeight - 120. Each dot keeps its own
        // origin and angle, so dots after a bounce start from the bounce point.
        Bubble b3 = new Bubble(ready.color, ready.x, ready.y);
        b3.distance = 0;
        b3.direction = 0;
        if (angle < 90) {
            b3.acuteAngle = angle;
            b3.obtuseAngle = 180 - angle;
            b3.direction = 0;
        } else if (angle > 90) {
            b3.obtuseAngle = angle;
            b3.acuteAngle = 180 - angle;
            b3.direction = 1;
        } else {
            b3.acuteAngle = angle;
            b3.obtuseAngle = angle;
            b3.direction = 0;
        }
        // 坐标的定点数表示
        b3.fixedX = b3.originX = FixedMath.toFixed(b3.x);
        b3.fixedY = b3.originY = FixedMath.toFixed(b3.y);
        aimDots.clear();

        boolean hit = false;
        int anglex = 0;

        if (b3.direction == 0) {
            anglex = b3.acuteAngle;
        } else if (b3.direction == 1) {
            anglex = b3.obtuseAngle;
        }
        anglex = FixedMath.div(FixedMath.mul(FixedMath.toFixed(anglex), FixedMath.PI_FIXED),
                FixedMath.toFixed(180));

        b3.fixedX = b3.originX;
        b3.fixedY = b3.originY;

        int len = 10;

        while (!hit) {
            // shotFloor ends as the y of the step before the last one, or screenHeight - 120 when
            // the path climbed that far.
            shotFloor = b3.y;
            int xAxi = FixedMath.mul(FixedMath.toFixed(len), FixedMath.cos(anglex));
            int yAxi = FixedMath.mul(FixedMath.toFixed(len), FixedMath.sin(anglex));
            b3.fixedX = b3.originX + xAxi;
            b3.fixedY = b3.originY - yAxi;
            int realX = FixedMath.toInt(b3.fixedX);
            int realY = FixedMath.toInt(b3.fixedY);

            b3.x = realX;
            b3.y = realY;
            // 记录轨迹点
            FlyingShot fs = new FlyingShot();
            fs.originX = b3.originX;
            fs.originY = b3.originY;
            fs.distance = len;
            fs.angle = anglex;
            len += 10;

            aimDots.add(fs);

            // 检测是否与固定的气泡相碰
            int count = gameBubble.items.length;
            for (int i = 0; i < count; i++) {
                Bubble p = (Bubble) gameBubble.items[i];

                // Boxes are inset 3 px on every side, so only the 14 px cores must touch for a
                // hit.
                if (isCollision(realX + 3, realY + 3, realX + bubbleWidth - 3, realY + bubbleHeight - 3,
                        p.x + 3, p.y + 3, p.x + bubbleWidth - 3, p.y + bubbleHeight - 3)) {
                    hit = true;
                    if (realY < p.y) {
                        if (realX >= p.x) {
                            b3.x = p.x + 20;
                        } else if (realX < p.x) {
                            b3.x = p.x - 20;
                        }

                        b3.y = p.y;
                    } else {
                        if (realX >= p.x) {
                            b3.x = p.x + 10;
                            if (isOccupied(p.x + 10, p.y + 18)) {
                                b3.x = p.x - 10;
                            }
                        } else if (realX < p.x) {
                            b3.x = p.x - 10;
                            if (isOccupied(p.x - 10, p.y + 18)) {
                                b3.x = p.x + 10;
                            }
                        }
                        b3.y = p.y + 18;
                    }

                    break;
                }
            }

            // hitType checks the right wall, then the left, then the top; a side hit sets the new
            // direction and restarts the path from the hit point with len 10.
            if (!hit) {
                byte wallHit = hitType(realX, realY, 10,
                        30, screenWidth - 20);
                if (wallHit == 0) {
                    b3.distance += 10;
                } else if (wallHit == 1) { // 右侧碰撞
                    b3.direction = 1;
                    b3.distance = 10;
                    b3.originX = FixedMath.toFixed(realX);
                    b3.originY = FixedMath.toFixed(realY);

                    if (b3.direction == 0) {
                        anglex = b3.acuteAngle;
                    } else if (b3.direction == 1) {
                        anglex = b3.obtuseAngle;
                    }

                    anglex = FixedMath.div(FixedMath.mul(FixedMath.toFixed(anglex), FixedMath.PI_FIXED),
                            FixedMath.toFixed(180));
                    FixedMath.mul(FixedMath.toFixed(stepLength), FixedMath.cos(anglex));
                    FixedMath.mul(FixedMath.toFixed(stepLength), FixedMath.sin(anglex));

                    b3.fixedX = b3.originX;
                    b3.fixedY = b3.originY;

                    len = 10;
                } else if (wallHit == 2) { // 左侧碰撞
                    b3.direction = 0;
                    b3.distance = 10;
                    b3.originX = FixedMath.toFixed(realX);
                    b3.originY = FixedMath.toFixed(realY);

                    if (b3.direction == 0) {
                        anglex = b3.acuteAngle;
                    } else if (b3.direction == 1) {
                        anglex = b3.obtuseAngle;
                    }

                    anglex = FixedMath.div(FixedMath.mul(FixedMath.toFixed(anglex), FixedMath.PI_FIXED),
                            FixedMath.toFixed(180));
                    FixedMath.mul(FixedMath.toFixed(stepLength), FixedMath.cos(anglex));
                    FixedMath.mul(FixedMath.toFixed(stepLength), FixedMath.sin(anglex));

                    b3.fixedX = b3.originX;
                    b3.fixedY = b3.originY;

                    len = 10;
                } else if (wallHit == 3) { // 顶部碰撞
                    hit = true;
                }
            }
            // 轨迹只画到屏幕下方一段距离
            if (realY < screenHeight - 120) {
                shotFloor = screenHeight - 120;
                hit = true;
            }
        }
    }

    /**
     * Tests one flying bubble against the board: touching a stuck bubble snaps it to a
     * neighbouring slot, the top wall snaps it to a top-row slot, a side wall reflects it. A stuck
     * bubble joins gameBubble, seeds matchedBubbles for run()'s colour search and leaves
     * movingBubbles, and the board is re-sorted. Returns whether it stuck.
     */
    private boolean checkMovingBubbleCollision(Bubble bubble) {
        int realX = bubble.x;
        int realY = bubble.y;
        boolean hit = false;

        int count = gameBubble.items.length;
        for (int i = 0; i < count; i++) {
            Bubble p = (Bubble) gameBubble.items[i];

            if (isCollision(realX + 3, realY + 3, realX + bubbleWidth - 3, realY + bubbleHeight - 3,
                    p.x + 3, p.y + 3, p.x + bubbleWidth - 3, p.y + bubbleHeight - 3)) {
                hit = true;
                // Arriving above the other bubble's y means the same row, 20 px to the side it
                // came from. Otherwise it goes to the row below at x plus or minus 10 and y + 18,
                // switching side when that slot is taken: meeting (100, 48) from (95, 60) gives
                // (90, 66), or (110, 66) if occupied.
                if (realY < p.y) { // 同一行
                    if (realX >= p.x) {
                        bubble.x = p.x + 20;
                    } else if (realX < p.x) {
                        bubble.x = p.x - 20;
                    }

                    bubble.y = p.y;
                } else { // 下一行
                    if (realX >= p.x) {
                        bubble.x = p.x + 10;
                        if (isOccupied(p.x + 10, p.y + 18)) {
                            bubble.x = p.x - 10;
                        }
                    } else if (realX < p.x) {
                        bubble.x = p.x - 10;
                        if (isOccupied(p.x - 10, p.y + 18)) {
                            bubble.x = p.x + 10;
                        }
                    }
                    bubble.y = p.y + 18;
                    // Slots at x 0 and screenWidth - 20 are moved one slot inward.
                    if (bubble.x == 0) {
                        bubble.x = 20;
                    } else if (bubble.x == screenWidth - 20) {
                        bubble.x = screenWidth - 40;
                    }
                }
                // Landing sound, rotating through the three copies.
                landingSounds[landingSoundIndex].play();
                landingSoundIndex++;

                if (landingSoundIndex >= soundCopies) {
                    landingSoundIndex = 0;
                }

                break;
            }
        }

        if (!hit) {
            byte wallHit = hitType(realX, realY, 10,
                    30, screenWidth - 20);
            if (wallHit == 0) {
                // Free flight: distance grows by 10 for the next sub-step.
                bubble.distance += 10;
            } else if (wallHit == 1) { // 右侧碰撞
                bubble.direction = 1;
                bubble.distance = 10;
                bubble.originX = FixedMath.toFixed(realX);
                bubble.originY = FixedMath.toFixed(realY);

                wallSounds[wallSoundIndex].play();
                wallSoundIndex++;

                if (wallSoundIndex >= soundCopies) {
                    wallSoundIndex = 0;
                }
            } else if (wallHit == 2) { // 左侧碰撞
                bubble.direction = 0;
                bubble.distance = 10;
                bubble.originX = FixedMath.toFixed(realX);
                bubble.originY = FixedMath.toFixed(realY);

                wallSounds[wallSoundIndex].play();
                wallSoundIndex++;

                if (wallSoundIndex >= soundCopies) {
                    wallSoundIndex = 0;
                }
            } else if (wallHit == 3) { // 顶部碰撞，吸附到最近的格子
                // Snaps to a top-row slot for the current parity. Parity 0 rounds up only within
                // 4 px of the next multiple of 20, so x=57 becomes 70 and x=45 becomes 50; parity 1
                // takes the nearest multiple of 20, so x=55 becomes 60 and x=45 becomes 40.
                int rem = bubble.x % 20;
                if (rowParity == 0) {
                    int col;
                    if (rem >= 16) {
                        col = (bubble.x + (20 - rem)) / 20;
                    } else if (rem <= 4) {
                        col = (bubble.x - rem) / 20;
                    } else {
                        col = bubble.x / 20;
                    }
                    bubble.x = col * 20 + 10;
                } else if (rowParity == 1) {
                    int col;
                    if (rem >= 10) {
                        col = (bubble.x + (20 - rem)) / 20;
                    } else if (rem <= 4) {
                        col = (bubble.x - rem) / 20;
                    } else {
                        col = bubble.x / 20;
                    }
                    bubble.x = col * 20;
                }
                // Top-row y; the board starts 30 px down, below the HUD.
                bubble.y = 30;

                hit = true;

                wallSounds[wallSoundIndex].play();
                wallSoundIndex++;

                if (wallSoundIndex >= soundCopies) {
                    wallSoundIndex = 0;
                }
            }
        }

        if (hit) {
            gameBubble.add(bubble);
            matchedBubbles.add(bubble);
            movingBubbles.remove(bubble);
            // 固定住后开始进行排序
            sortBubbles();
        }

        return hit;
    }

    /**
     * Exact slot lookup; positions are compared as equal integers, so it relies on every stuck
     * bubble lying on the grid.
     */
    private boolean isOccupied(int tmpx, int tmpy) {
        int count = gameBubble.items.length;
        for (int i = 0; i < count; i++) {
            Bubble p = (Bubble) gameBubble.items[i];

            if (p.x == tmpx && p.y == tmpy) {
                return true;
            }
        }

        return false;
    }

    /**
     * Raises the level and sets its goal, HUD stage, colour count and row interval. Score is
     * cleared only on entering the first level of a new stage, so within a stage a score already
     * past the goal raises the level again at the next scoring event. Levels 6, 11, ..., 36 open
     * the stage-cleared screen and passing 40 opens the final screen.
     */
    private void addLevel() {
        if (++level <= 5) {
            targetScore = 1200;
            stageNumber = 1;
        } else if (level <= 10) {
            targetScore = 1500;
            stageNumber = 2;
        } else if (level <= 15) {
            targetScore = 2000;
            stageNumber = 3;
        } else if (level <= 20) {
            targetScore = 2500;
            stageNumber = 4;
        } else if (level <= 25) {
            targetScore = 3000;
            stageNumber = 5;
        } else if (level <= 30) {
            targetScore = 4000;
            stageNumber = 6;
        } else if (level <= 35) {
            targetScore = 4500;
            stageNumber = 7;
        } else if (level <= 40) {
            targetScore = 5000;
            stageNumber = 8;
        }

        // 改变气泡的下落时间和颜色数
        if (level <= 5) {
            dropInterval = 12000;
            colorCount = 3;
        } else if (level <= 10) {
            dropInterval = 12000;
            colorCount = 4;
        } else if (level <= 15) {
            dropInterval = 12000;
            colorCount = 5;
        } else if (level <= 20) {
            dropInterval = 13000;
            colorCount = 6;
        } else if (level <= 25) {
            dropInterval = 14000;
            colorCount = 7;
        } else if (level <= 30) {
            dropInterval = 15000;
            colorCount = 7;
        } else if (level <= 35) {
            dropInterval = 16000;
            colorCount = 8;
        } else if (level <= 40) {
            dropInterval = 17000;
            colorCount = 8;
        }

        // 每五级进入过关存档界面
        if (level == 6 || level == 11 || level == 16 || level == 21 || level == 26 || level == 31 || level == 36) {
            score = 0;
            gameState = 9;
            saveSucceeded = false;
        }
        if (level > 40) {
            gameState = 18;
        }
    }

    /**
     * Orders gameBubble by ascending y as a selection pass: slot i ends holding the smallest y
     * among slots i onward, swapping as smaller ones are found.
     */
    private void sortBubbles() {
        int length = gameBubble.items.length;
        for (int i = 0; i < length; i++) {
            Bubble p = (Bubble) gameBubble.items[i];

            for (int j = 0; j < length; j++) {
                Bubble p2 = (Bubble) gameBubble.items[j];

                if ((p != p2) && (p.y > p2.y) && (i < j)) {
                    gameBubble.set(i, p2);
                    gameBubble.set(j, p);

                    p = p2;
                }
            }
        }
    }

    /**
     * Classifies a position: 1 right when x + 20 reaches x1 + 10, which with x1 = screenWidth - 20
     * is x of at least 210 on a 240 px screen; 2 left at x of 10 or less; 3 top at y of 30 or
     * less; else 0. Checks run in that order, so a corner counts as a side.
     */
    private static byte hitType(int tmpx, int tmpy, int x0, int y0, int x1) {
        int result = 0;

        if (tmpx + 20 >= x1 + 10) { // 右侧碰撞
            result = 1;
        } else if (tmpx <= 10) { // 左侧碰撞
            result = 2;
        } else if (tmpy <= 30) {
            result = 3;
        }

        return (byte) result;
    }

    /**
     * Inclusive overlap test for boxes (x0,y0)-(x1,y1) and (x2,y2)-(x3,y3), so shared edges count:
     * full 20 px boxes at x 10 and 30 touch, at 10 and 50 they do not. The flood and colour
     * searches in run() rely on this to treat side and diagonal neighbours as connected.
     */
    private static boolean isCollision(int x0, int y0, int x1, int y1, int x2,
                                       int y2, int x3, int y3) {
        if (x0 > x3 || x1 < x2 || y0 > y3 || y1 < y2) {
            return false;
        }

        return true;
    }

    private void drawBubble(Graphics g, Bubble p) {
        drawImage(g, bubbleImages[p.color], p.x, p.y, 0);
    }

    /**
     * Game loop. Each tick busy-waits SLEEP ms, then handles play input, drops unanchored bubbles,
     * resolves colour matches, moves falling bubbles, inserts timed rows, checks loss and trial
     * time, handles the closing and SMS screens, and repaints, waiting for paint() to finish. When
     * running turns false it asks the MIDlet to quit.
     */
    public final void run() {
        while (running) {

            long end = System.currentTimeMillis() + SLEEP;

            while (end > System.currentTimeMillis()) {
                Thread.yield();
            }

            // 按键中的逻辑事件
            if (keyPressed && gameState == 6) {
                if (isGameActionPressed(Canvas.LEFT)) {
                    if (angle < 160) {
                        angle += 2;
                    }
                } else if (isGameActionPressed(Canvas.RIGHT)) {
                    if (angle > 20) {
                        angle -= 2;
                    }
                } else if (isGameActionPressed(Canvas.FIRE)) {
                    // 发射气泡
                    if (movingBubbles.items.length < 5) {
                        Bubble b3 = new Bubble(ready.color, ready.x, ready.y);
                        b3.distance = 0;
                        b3.direction = 0;
                        if (angle < 90) {
                            b3.acuteAngle = angle;
                            b3.obtuseAngle = 180 - angle;
                            b3.direction = 0;
                        } else if (angle > 90) {
                            b3.obtuseAngle = angle;
                            b3.acuteAngle = 180 - angle;
                            b3.direction = 1;
                        } else {
                            b3.acuteAngle = angle;
                            b3.obtuseAngle = angle;
                            b3.direction = 0;
                        }
                        b3.fixedX = b3.originX = FixedMath.toFixed(b3.x);
                        b3.fixedY = b3.originY = FixedMath.toFixed(b3.y);

                        movingBubbles.add(b3);

                        ready.color = nextBubble.color;

                        // Next colour: on 51 of 100 rolls any of colorCount colours, else a second
                        // roll picks the lower half [0, colorCount / 2) or the upper half
                        // [colorCount / 2, colorCount). With 5 colours the halves are 0 to 1 and 2
                        // to 4.
                        if (randomInRange(2, 0, 100) <= 50) {
                            nextBubble.color = (byte) randomInRange(2, 0, colorCount);
                        } else if (randomInRange(2, 0, 100) <= 50) {
                            nextBubble.color = (byte) randomInRange(2, 0, colorCount >> 1);
                        } else {
                            nextBubble.color = (byte) randomInRange(2, colorCount >> 1, colorCount);
                        }

                        resetKeyStates();

                        shotSounds[shotSoundIndex].play();
                        shotSoundIndex++;

                        if (shotSoundIndex >= soundCopies) {
                            shotSoundIndex = 0;
                        }
                    }
                } else if (isGameActionPressed(Canvas.KEY_NUM0)) {
                    if (aimMode == 0) {
                        aimMode = 1;
                        buildAimGuide();
                    } else if (aimMode == 1) {
                        aimMode = 0;
                        buildAimGuide();
                    }
                    resetKeyStates();
                } else if (isGameActionPressed(Canvas.KEY_NUM1)) { // 保存游戏
                    saveGame(saveSlot);
                    resetKeyStates();
                } else if (isGameActionPressed(KEY_LEFT_SOFT)) { // 菜单
                    gameState = 4;
                    pauseMenuIndex = 0;
                    resetKeyStates();
                }
                if (isGameActionPressed(Canvas.LEFT)
                        || isGameActionPressed(Canvas.RIGHT)) {
                    buildAimGuide();
                }
            }

            // Drops bubbles no longer joined to the top row, one tick after a match. Bubbles at y
            // 30 are the anchor row; the search starts from second-row bubbles at y 48 that touch
            // it and absorbs every hanging bubble touching a reached one, growing connectedBubbles
            // while walking it. Unreached bubbles fall, 10 points each.
            if (dropUnanchored) {
                // 按是否在顶行对气泡分组
                int length = gameBubble.items.length;
                for (int i = 0; i < length; i++) {
                    Bubble p = (Bubble) gameBubble.items[i];

                    // Flags from the previous pass are cleared; marked means reached, skipCheck
                    // means reached through a neighbour rather than a top-row test.
                    p.skipCheck = false;
                    p.marked = false;
                    if (p.y > 30) {
                        hangingBubbles.add(p);
                    } else {
                        topRow.add(p);
                    }
                }

                // 从第二行开始查找
                int hangingCount = hangingBubbles.items.length;
                for (int i = 0; i < hangingCount; i++) {
                    Bubble p = (Bubble) hangingBubbles.items[i];

                    if (p.y == 48) {
                        connectedBubbles.add(p);
                    }
                }

                // 从顶部向下扩散，标记所有与顶行相连的气泡
                int connectedCount = connectedBubbles.items.length;
                for (int i = 0; i < connectedCount; i++) {
                    Bubble p = (Bubble) connectedBubbles.items[i];

                    boolean anchored;
                    if (p.y <= 30) {
                        anchored = true;
                    } else if (!p.skipCheck) {
                        anchored = false;
                        int topCount = topRow.items.length;
                        for (int j = 0; j < topCount; j++) {
                            Bubble p2 = (Bubble) topRow.items[j];

                            if (isCollision(p.x, p.y, p.x + bubbleWidth, p.y + bubbleHeight,
                                    p2.x, p2.y, p2.x + bubbleWidth, p2.y + bubbleHeight)) {
                                p.marked = true;
                                anchored = true;
                                break;
                            }
                        }
                    } else {
                        p.skipCheck = false;
                        anchored = true;
                    }

                    if (anchored) {
                        int j = 0;
                        // Hanging bubbles touching p move into connectedBubbles; removal shifts
                        // the next one into index j, hence continue without j++.
                        while (j < hangingBubbles.items.length) {
                            Bubble p2 = (Bubble) hangingBubbles.items[j];

                            if (p2 != p) {
                                if (isCollision(p2.x, p2.y, p2.x + bubbleWidth, p2.y + bubbleHeight,
                                        p.x, p.y, p.x + bubbleWidth, p.y + bubbleHeight)) {
                                    p2.marked = true;
                                    hangingBubbles.remove(p2);
                                    p2.skipCheck = true;
                                    if (connectedBubbles.indexOf(p2) == -1) {
                                        connectedBubbles.add(p2);
                                        connectedCount = connectedBubbles.items.length;
                                    }
                                    continue;
                                }
                                if (p2.y <= 30) {
                                    p2.marked = true;
                                    hangingBubbles.remove(p2);
                                    p2.skipCheck = true;
                                    if (connectedBubbles.indexOf(p2) == -1) {
                                        connectedBubbles.add(p2);
                                        connectedCount = connectedBubbles.items.length;
                                    }
                                    continue;
                                }
                                j++;
                                continue;
                            }
                            j++;
                        }
                    }
                }

                // 没有与顶行相连的气泡做下落处理
                int remaining = hangingBubbles.items.length;
                int dropScore = 0;
                for (int i = 0; i < remaining; i++) {
                    Bubble p = (Bubble) hangingBubbles.items[i];

                    if (!p.marked && p.y > 30) {
                        fallingBubbles.add(p);
                        gameBubble.remove(p);
                        dropScore += 10;
                    } else if (p.marked) {
                        p.marked = false;
                    }
                }

                topRow.clear();
                hangingBubbles.clear();
                connectedBubbles.clear();

                // Dropped bubbles add to the score and may raise the level; the drop sound plays
                // on every pass, including one that drops nothing.
                if ((score += dropScore) >= targetScore) {
                    addLevel();
                }
                dropUnanchored = false;

                dropSounds[dropSoundIndex].play();
                dropSoundIndex++;

                if (dropSoundIndex >= soundCopies) {
                    dropSoundIndex = 0;
                }
            }

            // 查找与新固定气泡同色相连的气泡
            if (matchedBubbles.items.length > 0) {
                for (int i = 0; i < matchedBubbles.items.length; i++) {
                    Bubble p = (Bubble) matchedBubbles.items[i];

                    int count = gameBubble.items.length;
                    for (int j = 0; j < count; j++) {
                        Bubble p2 = (Bubble) gameBubble.items[j];

                        if (matchedBubbles.indexOf(p2) == -1
                                && isCollision(p2.x, p2.y, p2.x + bubbleWidth, p2.y + bubbleHeight,
                                p.x, p.y, p.x + bubbleWidth, p.y + bubbleHeight)
                                && p2.color == p.color) {
                            matchedBubbles.add(p2);
                        }
                    }
                }

                int matchCount = matchedBubbles.items.length;

                // Groups of three or more score n(n - 1) / 2 * 10 - (n - 3) * 10: 30 for 3, 50 for
                // 4, 80 for 5. They leave the board to fall and the unanchored pass is set for the
                // next tick; a smaller group stays and the list is only cleared.
                if (matchCount >= 3) {
                    if ((score += (matchCount * (matchCount - 1) >> 1) * 10 - (matchCount - 3) * 10) >= targetScore) {
                        addLevel();
                    }

                    for (int i = 0; i < matchCount; i++) {
                        Bubble p = (Bubble) matchedBubbles.items[i];
                        gameBubble.remove(p);
                        fallingBubbles.add(p);
                    }

                    dropUnanchored = true;
                }

                // The board changed, so the guide is rebuilt.
                buildAimGuide();
                matchedBubbles.clear();
            }

            // 气泡的下落动画
            int fallingCount = fallingBubbles.items.length;
            if (fallingCount > 0) {
                int i = 0;
                while (i < fallingCount) {
                    Bubble p = (Bubble) fallingBubbles.items[i];

                    if (p.y > screenHeight) {
                        // 移出屏幕后从列表中删除
                        for (int k = i; k < fallingBubbles.items.length - 1; k++) {
                            fallingBubbles.items[k] = fallingBubbles.items[k + 1];
                        }
                        fallingBubbles.items[fallingBubbles.items.length - 1] = null;
                        fallingBubbles.resize(fallingBubbles.items.length - 1);
                        fallingCount = fallingBubbles.items.length;
                        continue;
                    }

                    p.y += 20;
                    i++;
                }
            }

            // 定时整体下移并补充新的一行
            if (gameState == 6 && (dropTimer += SLEEP) >= dropInterval) {
                dropTimer = 0;

                int count = gameBubble.items.length;
                for (int i = 0; i < count; i++) {
                    Bubble p = (Bubble) gameBubble.items[i];
                    p.y += 18;
                }

                if (rowParity == 0) {
                    rowParity = 1;

                    int rowX = 20;
                    for (int i = 0; i < 10; i++) {
                        Bubble p = new Bubble((byte) randomInRange(2, 0, colorCount), rowX, 30);
                        gameBubble.add(p);
                        rowX += 20;
                    }
                } else if (rowParity == 1) {
                    rowParity = 0;
                    int rowX = 10;

                    // 11 bubbles from x 10 reach x 210; 10 bubbles from x 20 reach x 200.
                    for (int i = 0; i < 11; i++) {
                        Bubble p = new Bubble((byte) randomInRange(2, 0, colorCount), rowX, 30);
                        gameBubble.add(p);
                        rowX += 20;
                    }
                }

                sortBubbles();

                buildAimGuide();

                rowAdded = true;
            }

            // Loss once any stuck bubble passes screenHeight - 50. Until openDialog reports all
            // messages sent, play time accumulates, and reaching maxTime opens the SMS prompt.
            if (gameState == 6) {
                // 气泡超过最底线时游戏失败
                int count = gameBubble.items.length;
                for (int i = 0; i < count; i++) {
                    Bubble p = (Bubble) gameBubble.items[i];

                    if (p.y > screenHeight - 50) {
                        gameState = 10;
                        leftFrame = 2;
                        rightFrame = 2;
                        break;
                    }
                }
                // 未激活时试玩时间到则进入激活界面
                if (openDialog.sent < openDialog.total) {
                    nowTime += SLEEP;

                    if (nowTime >= maxTime) {
                        gameState = 99;
                    }
                }
            }

            // Closing page: left soft asks the platform to open moreGamesUrl, and either soft key
            // ends the loop.
            if (gameState == 110) {
                if (isGameActionPressed(KEY_LEFT_SOFT)) {
                    try {
                        MainMIDlet.instance.platformRequest(moreGamesUrl);
                    } catch (Exception er) {
                    }
                    running = false;
                } else if (isGameActionPressed(KEY_RIGHT_SOFT)) {
                    running = false;
                }
                resetKeyStates();
            }

            // 确定时候点播
            if (gameState == 99) {
                if (isGameActionPressed(Canvas.UP) && textScroll < 0) {
                    textScroll += bubbleFont.getHeight();
                }
                if (isGameActionPressed(Canvas.DOWN)
                        && textScroll > -(wrapLineCount * bubbleFont.getHeight() - (screenHeight >> 1))) {
                    textScroll -= bubbleFont.getHeight();
                }

                if (isGameActionPressed(KEY_LEFT_SOFT)) {
                    if (isOverMaxByte) {
                        if (flag1 == 0) {
                            smsAddress = freeSmsAddress;
                            smsText = sendMessage;
                        } else {
                            smsAddress = response;
                            smsText = sendAddress;
                        }
                    } else {
                        smsAddress = response;
                        smsText = sendConfirm;
                    }

                    // One attempt per message still owed. A send counts only when sendSms
                    // succeeds, went as one segment and the connection text holds an '@'; then an
                    // owed free message sets flag1, and otherwise a complete count opens state
                    // 103. Any other outcome sets i to 100 to end the loop and shows state 104.
                    // Without retryEnabled only one attempt is made per press.
                    for (int i = openDialog.sent; i < openDialog.total; i++) {
                        sent: {
                            if (sendSms(smsAddress, smsText) && sendmore == 1024) {
                                // 连接信息中含有 '@' 视为发送成功
                                char[] data = new char[sendSuccessInfo.length()];
                                boolean hasAt = false;
                                for (int j = 0; j < sendSuccessInfo.length(); j++) {
                                    data[j] = sendSuccessInfo.charAt(j);
                                    if (data[j] == '@') {
                                        hasAt = true;
                                        break;
                                    }
                                }

                                if (hasAt) {
                                    sendmore = 0;
                                    sendSuccessInfo = "";

                                    if (isOverMaxByte && flag1 == 0) {
                                        flag1 = 1;
                                        break sent;
                                    }
                                    if (openDialog.isComplete()) {
                                        gameState = 103;
                                    }
                                    break sent;
                                }
                            }

                            // 发送失败则结束循环
                            i = 100;
                            gameState = 104;
                        }
                        if (!retryEnabled) {
                            break;
                        }
                    }

                    resetKeyStates();
                    repaint();
                }
                if (isGameActionPressed(KEY_RIGHT_SOFT)) {
                    gameState = 3;
                    subScreen = -1;
                    menuActive = true;
                    titleLoaded = false;
                    releaseGameImages();
                }

                resetKeyStates();
            }
            // repaint then serviceRepaints runs paint() before the next tick, keeping its state
            // changes and key use in step with this loop.
            repaint();
            serviceRepaints();
        }

        MainMIDlet.instance.quit();
    }

    /**
     * Consumes the current key so a press acts only once; the next keyPressed sets it again.
     */
    private static void resetKeyStates() {
        keyPressed = false;
        gameAction = 0;
        key = 0;
    }

    /**
     * Stores the raw code and its game action; a new press replaces one still held.
     */
    protected final void keyPressed(int key) {
        BubbleGame.key = key;
        gameAction = getGameAction(key);
        keyPressed = true;
    }

    /**
     * Clears the stored key only when the released key matches it by game action or raw code, so
     * releasing some other key leaves a held one active.
     */
    protected final void keyReleased(int key) {
        int gameAction = getGameAction(key);
        if (gameAction == BubbleGame.gameAction) {
            keyPressed = false;
            BubbleGame.gameAction = 0;
            BubbleGame.key = 0;
            return;
        }
        if (BubbleGame.key == key) {
            keyPressed = false;
            BubbleGame.gameAction = 0;
            BubbleGame.key = 0;
        }
    }

    /**
     * gameAction may be a game action or a raw key code (a soft key, KEY_NUM0 or KEY_NUM1). Arrows
     * match by stored game action, soft keys and digits by stored raw code. FIRE matches only when
     * the stored key is not a soft key, '0' or '1'.
     */
    private static boolean isGameActionPressed(int gameAction) {
        switch (BubbleGame.gameAction) {
            case Canvas.UP:
                if (gameAction == Canvas.UP) {
                    return true;
                }
                break;
            case Canvas.LEFT:
                if (gameAction == Canvas.LEFT) {
                    return true;
                }
                break;
            case Canvas.RIGHT:
                if (gameAction == Canvas.RIGHT) {
                    return true;
                }
                break;
            case Canvas.DOWN:
                if (gameAction == Canvas.DOWN) {
                    return true;
                }
                break;
            default:
                break;
        }
        if (isLeftSoftKey(key)) {
            if (isLeftSoftKey(gameAction)) {
                return true;
            }
        } else if (isRightSoftKey(key)) {
            if (isRightSoftKey(gameAction)) {
                return true;
            }
        } else if (key == Canvas.KEY_NUM0) {
            if (gameAction == Canvas.KEY_NUM0) {
                return true;
            }
        } else if (key == Canvas.KEY_NUM1) {
            if (gameAction == Canvas.KEY_NUM1) {
                return true;
            }
        } else if (BubbleGame.gameAction == Canvas.FIRE && gameAction == Canvas.FIRE) {
            return true;
        }
        return false;
    }

    /**
     * Left soft key is -6, or 21 in either sign; isRightSoftKey accepts -7, or 22 in either sign.
     */
    private static boolean isLeftSoftKey(int key) {
        boolean result = false;
        if (key == KEY_LEFT_SOFT) {
            result = true;
        } else {
            if (key < 0) {
                key = -key;
            }
            if (key == 21) {
                result = true;
            }
        }
        return result;
    }

    private static boolean isRightSoftKey(int key) {
        boolean result = false;
        if (key == KEY_RIGHT_SOFT) {
            result = true;
        } else {
            if (key < 0) {
                key = -key;
            }
            if (key == 22) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Returns a value in [min, max) when max - min is positive and min is not negative: a random
     * int's remainder by max - min is raised by min, or if negative lowered by min and negated.
     * For min 2, max 5, a remainder of 1 gives 3 and -1 gives 3. max of 0 or less returns 0, and
     * one random value is discarded per call.
     */
    private static int randomInRange(int mode, int min, int max) {
        if (max <= 0) {
            return 0;
        }
        random.nextInt();
        int result;
        int e = random.nextInt();
        if (e < 0) {
            result = e % (max - min) - min;
        } else {
            result = e % (max - min) + min;
        }

        if (result < 0) {
            result = -result;
        }

        return result;
    }

    /**
     * Returns the cached image for a name, loading name plus .png on first use and counting each
     * request in refTable. When loading fails it prints the name, caches nothing and returns null.
     */
    private static Image loadCachedImage(String string) {
        Image image = null;

        try {
            if (!cache.containsKey(string)) {
                image = Image.createImage(string + ".png");

                cache.put(string, image);

                Byte r = new Byte((byte) 1);
                refTable.put(string, r);
            } else {
                image = (Image) cache.get(string);

                Byte r = (Byte) refTable.get(string);
                r = new Byte((byte) (r.byteValue() + 1));

                refTable.put(string, r);
            }
        } catch (IOException e) {
            System.out.println("LoadImage Err:" + string);
        }
        return image;
    }

    /**
     * Removes the name from both tables at once; callers also null their own fields so the image
     * can be collected.
     */
    private static void releaseCachedImage(String string) {
        cache.remove(string);
        refTable.remove(string);
    }

    // 读取经过打乱处理的图片资源
    private static Image loadImage(String string) {
        // Loads raw resource bytes, swaps the first and second halves, then subtracts 1 to 16 from
        // the first 16 bytes and 17 to 32 from the last 16 before creating the image. For 1000
        // bytes, bytes 500 to 999 move to the front; with an odd length the last byte keeps its
        // place. An IOException yields null.
        DataInputStream dis;
        int length;

        try {
            dis = new DataInputStream(
                    "".getClass().getResourceAsStream(
                            string));

            byte[] imageBytes = new byte[length = dis
                    .available()];
            int j = 1;

            dis.read(imageBytes);

            int tmp = length >> 1;
            byte[] temp = new byte[length];

            System.arraycopy(imageBytes, 0, temp, 0, length);
            System.arraycopy(temp, tmp, imageBytes, 0, tmp);
            System.arraycopy(temp, 0, imageBytes, tmp, tmp);

            for (int i = 0; i < 16; i++) {
                imageBytes[i] -= j;

                j++;
            }

            for (int i = length - 16; i < length; i++) {
                imageBytes[i] -= j;

                j++;
            }

            dis.close();

            return Image.createImage(imageBytes, 0, length);
        } catch (IOException e) {
            System.out.println("LoadImage ERR!!!");
            return null;
        }
    }

    private static void drawImage(Graphics g, Image image, int x, int y,
                                  int anchor) {
        g.drawImage(image, x, y, anchor);
    }

    /**
     * Draws the region (0, srcY, width, height) with the transform at (x, y) anchored top-left;
     * every caller passes 0 for srcX and anchor.
     */
    private static void drawImage(Graphics g, Image image, int srcX, int srcY,
                                  int width, int height, int transform, int x, int y, int anchor) {
        g.drawRegion(image, 0, srcY, width, height, transform, x, y, 0);
    }

    /**
     * Stage loading for state 15, one step per frame with the bar at stageLoadStep of 5:
     * completed-stage map images (one per stage before stageIndex, none on the first), the map,
     * the left character image, the current stage's three entry frames, all eight markers, then
     * the right character image while the bar images are freed. Arrays still loaded are reused.
     */
    private void updateLoadingStage(Graphics g, boolean unused) {
        drawLoadingScreen(g, stageLoadStep, 5);
        switch (stageLoadStep) {
            case 0:
                stageLoadStep = 1;
                if (mapImgs == null) {
                    mapImgs = new Image[stageIndex];
                    for (int i = 0; i < mapImgs.length; i++) {
                        mapImgs[i] = loadCachedImage("/" + (i + 1) + "-1");
                    }
                }
                break;
            case 1:
                stageLoadStep = 2;
                mapImage = loadCachedImage("/map0");
                break;
            case 2:
                stageLoadStep = 3;
                leftSignImage = loadCachedImage("/tx1");
                break;
            case 3:
                stageLoadStep = 4;
                if (enterAnims == null) {
                    enterAnims = new Image[3];
                    for (int i = 0; i < enterAnims.length; i++) {
                        enterAnims[i] = loadCachedImage("/" + (stageIndex + 1) + "-" + (i + 1));
                    }
                }
                break;
            case 4:
                stageLoadStep = 5;
                stageMarkers = new Image[8];
                for (int i = 0; i < 8; i++) {
                    stageMarkers[i] = loadCachedImage("/" + (i + 1) + "-3");
                }
                break;
            case 5:
                stageLoadStep = 0;
                rightSignImage = loadCachedImage("/tx2");
                releaseCachedImage("/l1");
                barFrame = null;
                releaseCachedImage("/l2");
                barFill = null;
                System.gc();
                sleepMillis(50L);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the loading screen, loading its images on first use. Progress is (barWidth / total) *
     * (stage + 1), capped at the bar width: a 230 px bar with total 8 and stage 3 gives 28 * 4 =
     * 112 px and 112 * 100 / 230 = 48 percent. The spinner frame advances each call, and each call
     * then waits 20 ms.
     */
    private void drawLoadingScreen(Graphics g, int stage, int total) {

        if (loadingBg == null) {
            loadingBg = loadCachedImage("/l0");
        }

        if (loadingFrames == null) {
            loadingFrames = new Image[4];
            for (int i = 0; i < loadingFrames.length; i++) {
                loadingFrames[i] = loadCachedImage("/Imgloadxl"
                        + i);
            }
        }

        if (barFrame == null) {
            barFrame = loadCachedImage("/l1");
            barFill = loadCachedImage("/l2");
            tipBoard = loadCachedImage("/l3");
        }

        int width = barFill.getWidth();

        int drawPosX = (width / total) * (stage + 1);

        if (drawPosX > width) {
            drawPosX = width;
        }

        g.setColor(0x181818);
        g.fillRect(0, 0, screenWidth, screenHeight);

        g.setColor(0xffffff);

        drawImage(g, loadingBg, 0, 0, 0);
        drawImage(g, loadingFrames[loadingFrame], drawPosX - 10, 175, 0);

        loadingFrame++;

        if (loadingFrame > 3) {
            loadingFrame = 0;
        }

        // 进度条
        drawImage(g, barFrame, 5, 228, 0);
        drawImage(g, barFill, 0, 0, drawPosX, 25, 0, 5, 228, 0);

        int percent = drawPosX * 100 / width;

        drawOutlinedText(g, percent + "%", (screenWidth >> 1) - 10, screenHeight - 60,
                0xffff00, 0xcc8f33);

        sleepMillis(20L);
    }

    /**
     * Waits by yielding in a loop until ms have passed, holding up the calling thread.
     */
    private static void sleepMillis(long ms) {
        long end = ms + System.currentTimeMillis();

        while (end > System.currentTimeMillis()) {
            Thread.yield();
        }
    }

    // 半透明遮罩渐变，完成时返回 true
    private static boolean drawFade(Graphics g, int type, int x,
                                             int y, int width, int height, int alphaStep, int duration, int elapsed) {
        // Covers the area with black at fadeAlpha in 20-row strips. The first call of a fade sets
        // the start alpha, 255 for type 1 or 0 for type 0; each call adds elapsed to fadeProgress
        // and steps alpha by alphaStep. With the game's values, 25 calls of 40 ms reach 1000, the
        // last drawn at alpha 15, then progress resets and true is returned.
        int[] rgbData = new int[width * 20];

        if (fadeProgress == 0) {
            if (type == 1) { // 由重到轻
                fadeAlpha = 255;
            } else if (type == 0) { // 由轻到重
                fadeAlpha = 0;
            }
        }

        int mask = fadeAlpha << 24;

        for (int i = 0; i < rgbData.length; i++) {
            rgbData[i] = mask;
        }

        for (int i = 0; i < height; i += 20) {
            g.drawRGB(rgbData, 0, width, 0, i + 0, width, 20, true);
        }

        if ((fadeProgress += elapsed) >= duration) {
            fadeProgress = 0;

            return true;
        }

        if (type == 1) {
            fadeAlpha -= alphaStep;
        } else if (type == 0) {
            fadeAlpha += alphaStep;
        }

        return false;
    }

    /**
     * Record layout, in order: boolean save flag, UTF name, level byte, short bubble count, then
     * per bubble a colour byte and short x and y. After that come aimMode byte, angle short, ready
     * and next colour bytes, score, targetScore, dropInterval and dropTimer ints, and rowParity
     * and colorCount bytes. loadGame reads the same order, so both must change together. Bubbles
     * in flight or falling are not stored. Returns whether the record was written; on failure the
     * save flag and saved level keep their old values.
     */
    private boolean saveGame(int index) {
        boolean hadSave = hasSave;
        int wasLevel = loadLevel;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(db, true);

            ByteArrayOutputStream bas = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bas);

            hasSave = true;

            dos.writeBoolean(hasSave);

            dos.writeUTF(gameName);
            // 写入等级
            dos.writeByte(level);
            loadLevel = level;

            int bubblesCount = gameBubble.items.length;

            dos.writeShort(bubblesCount);

            for (int i = 0; i < bubblesCount; i++) {
                Bubble bubble = (Bubble) gameBubble.items[i];

                dos.writeByte(bubble.color);
                dos.writeShort(bubble.x);
                dos.writeShort(bubble.y);
            }

            dos.writeByte(aimMode);

            dos.writeShort(angle);

            dos.writeByte(ready.color);
            dos.writeByte(nextBubble.color);

            dos.writeInt(score);
            dos.writeInt(targetScore);
            dos.writeInt(dropInterval);
            dos.writeInt(dropTimer);

            dos.writeByte(rowParity);
            dos.writeByte(colorCount);

            byte[] record = bas.toByteArray();

            // Record 1 normally exists from the constructor's first-run write, so index 1 replaces
            // it; addRecord is used only when the store holds fewer records than index.
            if (store.getNumRecords() < index) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(index, record, 0, record.length);
            }

            dos.close();
            bas.close();
            store.closeRecordStore();
            return true;
        } catch (Exception er) {
            System.out.println("SaveRecordErr");
            hasSave = hadSave;
            loadLevel = wasLevel;
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }
            return false;
        }
    }

    /**
     * Restores board and play state from record index in the order saveGame writes. ready and
     * nextBubble must already exist, since only their colours are read. A read error is printed,
     * and fields read before it stay changed.
     */
    private void loadGame(int index) {
        try {
            RecordStore store = RecordStore.openRecordStore(db, true);

            if (store.getNumRecords() > 0) {
                byte[] record = store.getRecord(index);
                ByteArrayInputStream bais = new ByteArrayInputStream(record);
                DataInputStream dis = new DataInputStream(bais);
                hasSave = dis.readBoolean();
                gameName = dis.readUTF();
                // 读取等级
                level = dis.readByte();

                short bubblesCount = dis.readShort();

                gameBubble.clear();

                for (int i = 0; i < bubblesCount; i++) {
                    Bubble bubble = new Bubble();

                    bubble.color = dis.readByte();
                    bubble.x = dis.readShort();
                    bubble.y = dis.readShort();

                    gameBubble.add(bubble);
                }

                aimMode = dis.readByte();

                angle = dis.readShort();

                ready.color = dis.readByte();
                nextBubble.color = dis.readByte();

                score = dis.readInt();
                targetScore = dis.readInt();
                dropInterval = dis.readInt();
                dropTimer = dis.readInt();

                rowParity = dis.readByte();
                colorCount = dis.readByte();

                dis.close();
                bais.close();
            } else {
                System.out.println("Load Null");
            }
            store.closeRecordStore();
        } catch (Exception er) {
            er.printStackTrace();
        }
    }

    /**
     * Handles arrows on a volume screen: UP or DOWN switches the focused bar, LEFT and RIGHT move
     * its volume by 20 within 0 to 100. Music reaching 0 while playing is released and disabled;
     * music rising above 0 while stopped is enabled and loaded, using track 0 on the logo or title
     * screens and track 1 on the pause screen.
     */
    private static void checkVolumeKey() {
        if (!isGameActionPressed(Canvas.UP) && !isGameActionPressed(Canvas.DOWN)) {
            if (isGameActionPressed(Canvas.LEFT)) {
                if (volumeFocus == 0) { // 音乐
                    musicPlayer.volume -= 20;
                    if (musicPlayer.volume < 0) {
                        musicPlayer.volume = 0;
                    }

                    musicPlayer.applyVolume();

                    if (musicPlayer.volume <= 0 && musicPlayer.playing) {
                        musicEnabled = false;
                        musicPlayer.release();
                        return;
                    }
                } else if (volumeFocus == 1 && (soundVolume -= 20) < 0) { // 音效
                    soundVolume = 0;
                    return;
                }
            } else if (isGameActionPressed(Canvas.RIGHT)) {
                if (volumeFocus == 0) {
                    musicPlayer.volume += 20;
                    if (musicPlayer.volume > 100) {
                        musicPlayer.volume = 100;
                    }

                    musicPlayer.applyVolume();

                    if (musicPlayer.volume > 0 && !musicPlayer.playing) {
                        musicEnabled = true;
                        EffectPlayer.loadMusic();

                        if (gameState == 1 || gameState == 3) {
                            musicTrack = 0;
                            musicPlayer.setTrack(musicTrack);
                            return;
                        }
                        if (gameState == 4) {
                            musicTrack = 1;
                            musicPlayer.setTrack(musicTrack);
                            return;
                        }
                    }
                } else if (volumeFocus == 1 && (soundVolume += 20) > 100) {
                    soundVolume = 100;
                }
            }
        } else {
            // 上下键切换音乐与音效
            if (volumeFocus == 0) {
                volumeFocus = 1;
                return;
            }
            if (volumeFocus == 1) {
                volumeFocus = 0;
            }
        }
    }
}
