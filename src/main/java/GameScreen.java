/*
 * Runs a whole handset game on one canvas. screenState picks the current screen, paintScreen
 * paints that screen each frame, and most paint methods then call their own input handler;
 * pollInput latches one key into keyState and lets dispatchScreen handle a few states directly.
 * Handlers clear the latched keys with resetInputPoll after acting, so one press acts once. In
 * state 12 the game scrolls a tile map, moves entities along three lanes and lets the player fire
 * a beam from a cannon to capture them; a level ends on a countdown or on a civilian limit.
 * Millisecond accumulators turn wall-clock time into level seconds and into evenly spread alien
 * and timer-bonus spawns. Record 0 keeps the high-score list as "#name,score#..." and record 1
 * keeps saved progress, while the leaderboard screens first fetch a number from one URL and then
 * submit or fetch scores with it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameScreen extends GameCanvas implements Tables
{

    public boolean motoKeys = false; // handsets with swapped soft keys
    public int modeFlag = 0; // Flag for mode
    /**
     * Set by the interrupt event and cleared only by event 5. While it is set, checkInterruptPause
     * sends any frame of gameplay back to the pause menu.
     */
    boolean interrupted = false;
    /**
     * Holds two records: 0 is the high-score list and 1 is the saved progress. load returns the
     * text "NULL" when a record is absent, and the readers here test for that text.
     */
    RecordStoreWrapper recordStore;
    /**
     * Shared HTTP request. paintLeaderboardRequest starts it once and then polls its done flag on
     * later frames.
     */
    NetworkRequest request;
    boolean hasSavedGame = false;
    int int_skipname = 0;
    /**
     * Score carried over from earlier levels, read from record 1 by loadSavedGame. finalScore adds
     * the current level's totalScore to it.
     */
    int grandTotal = 0;
    /**
     * Stored as the third field of record 1. saveNameScore writes progress at most once while it
     * is false, and then sets it.
     */
    boolean submitted = false;
    public boolean leaderboardEnabled = false;
    public String leaderboardUrl = null;
    public String midnUrl = null;
    public String gameId = null;
    /**
     * True when the leaderboard property is absent, or when it is "true" but any of the URL,
     * number URL or game id is missing.
     */
    public boolean leaderboardOff = false;
    public String phoneNumber = null;
    private int levelCounter;
    /**
     * Raised by updateLevelTimer when timeLeft reaches zero, or by the cheat key. checkLevelEnd
     * then ends the level on the same frame.
     */
    private boolean timeUp;
    /**
     * Level result including the time bonus and the win bonus, set by applyTimeBonus. saveProgress
     * adds it to grandTotal.
     */
    public int totalScore = 0;
    /**
     * Live score of the current level, recomputed every frame by updateLevelScore and drawn in the
     * HUD.
     */
    public int levelScore = 0;
    public String playerName = "";
    /**
     * grandTotal plus totalScore. This is the value shown on name entry, stored in the high-score
     * list and sent to the leaderboard.
     */
    public int finalScore = 0;
    int[] tempRect;
    /**
     * Per-entity box offsets x, y, width and height. They are refreshed while the entity moves,
     * and traceBeam adds them to the entity position to build hit boxes.
     */
    int[][] entityBounds;
    /**
     * Scratch bounding boxes. paintCannon reallocates them every frame and allocateEntities at
     * level load, and updateEntities reads entity bounds into them.
     */
    private BoundingBox[] rectBuffer;
    int motionTick = 0;
    /**
     * Frame index into the soft key sprite set for the left corner; -1 hides the key.
     */
    int softKeyLeft = -1;
    /**
     * Right corner frame; -1 hides it. handleLanguageMenu honours back only when this is not -1.
     */
    int softKeyRight = -1;
    int stateCounter = 0;
    TiledBackground tileMap;
    int tileWidth;
    int tileHeight;
    int mapCols;
    int mapRows;
    int mapPixelHeight = 0;
    int mapX = 0;
    int mapY = 0;
    /**
     * Amount the map is scrolled down so that its bottom meets the screen bottom. Lane and cannon
     * y values read from the map are shifted up by it.
     */
    int mapYOffset = 0;
    private StringTable textTable;
    /**
     * Latched key flags indexed by key code. updateKeyState sets at most one per poll, and they
     * stay set until resetInputPoll clears them all.
     */
    boolean[] keyState;
    SpriteFrame[] hudImages;
    AnimatedSprite hudSprite;
    SpriteSet hudSpriteSet;
    SpriteFrame[] cutsceneImages;
    AnimatedSprite cutsceneSprite;
    SpriteSet cutsceneSpriteSet;
    SpriteFrame[] softKeyImages;
    AnimatedSprite softKeySprite;
    SpriteSet softKeySpriteSet;
    private BitmapFont smallFont;
    private SpriteFrame[] smallFontData;
    private BitmapFont largeFont;
    public SpriteFrame[] largeFontData;
    private BitmapFont hudFont;
    public SpriteFrame[] hudFontData;
    /**
     * Wraps and paints the panel text. showMessage fills it, and the panel helpers scroll it by
     * textScroll lines.
     */
    TextWrapper textPrinter;
    int pageIndex = 0;
    SoundManager soundManager;
    /**
     * Up to six characters of the name being entered.
     */
    StringBuffer nameBuffer;
    int nameKeyState = 0;
    /**
     * Frames since the last multi-tap press, capped at 30. At 30 the next press starts a new
     * letter instead of cycling the last one.
     */
    int keyRepeatTimer = 0;
    /**
     * Insert position in nameBuffer, from 0 up to its length.
     */
    int nameCursor = 0;
    /**
     * Index of the last number key used for multi-tap; -1 means none.
     */
    int lastNameKey = -1;
    /**
     * Position within KEY_CHARS[nameKey] of the letter inserted last.
     */
    int charCycleIndex = -1;
    int nameKey = -1;
    /**
     * Frame counter for the blinking name cursor, notice text and highlighted score row. The
     * blinking item is hidden whenever the counter is a multiple of blinkPeriod.
     */
    int blinkTimer = 0;
    int blinkPeriod = 6;
    /**
     * Loading step for state 7. paintLevelLoading acts at fixed values, and paintLoadingBar draws
     * the value as a fraction of 40.
     */
    int loadProgress = 0;
    /**
     * While true the game world is frozen and the bonus info panel is drawn over it. initLevel
     * clears it, showBonusInfo sets it, and handleInfoDismiss clears it again.
     */
    public boolean paused = true;
    /**
     * 1 civilian, 2 accuracy bonus, 3 timer bonus, copied from the captured entity's type column.
     * It selects texts 91 to 93.
     */
    public int bonusInfoType = 0;
    /**
     * Question shown by the confirm dialog in state 28. The text id is 52 plus this value, and
     * handleConfirmDialog switches on it.
     */
    public int selectedOption = 0;
    boolean showNameError = false;
    /**
     * Frames spent in the current state, so that a sound starts only on the first frame.
     */
    int stateFrames = 0;
    /**
     * Zero-based level, used as the row index into PARAMETER_TABLE and LEVEL_SPRITE_IDS.
     */
    public int levelIndex = 0;
    /**
     * Starts at 8, the boot loading screen. paintScreen switches on this value, and most methods
     * here assign it.
     */
    public int screenState = 8;
    /**
     * True when record 1 exists. When it is false, the options menu strikes out the erase item and
     * skips over it.
     */
    boolean progressSaved = false;
    /**
     * Screen to return to from help, high scores, the language menu and the leaderboard. A value
     * of 8 marks the first run from boot.
     */
    public int previousScreen = screenState;
    /**
     * State saved when the canvas takes an unsupported size. onSizeChanged restores it when a
     * supported size returns.
     */
    public int savedScreen = screenState;
    /**
     * Layout size. onSizeChanged pins it to 128 by 160 whenever a supported size is seen.
     */
    public int screenWidth = 0;
    public int screenHeight = 0;
    /**
     * Frame counter for the boot loading screen and for the title prompt blink.
     */
    public int introTicks = 0;
    public int menuScroll = 0;
    public int menuTop = 0;
    public int menuCursor = 0;
    /**
     * First wrapped line shown in the current text panel, reset to 0 by refreshMenuTitle.
     */
    public int textScroll = 0;
    /**
     * Index of the active text table. It is also the row of the language menu.
     */
    public int languageIndex = 0;
    /**
     * Top of the text area last laid out by a panel helper or a score screen.
     */
    public int textY = 0;
    public int textX = 0;
    // enemyData columns: 0 speed, 1 x * 10, 2 y, 3 direction, 4 state, 5 sprite set, 6 type
    SpriteFrame[][] enemyImages;
    SpriteSet[] enemySpriteSets;
    AnimatedSprite[] enemySprites;
    /**
     * State column values are 1 moving, 2 playing its capture animation, 3 handed to a capture
     * effect and hidden, and 4 free slot. Type column values are 0 alien, 1 civilian, 2 accuracy
     * bonus and 3 timer bonus.
     */
    int[][] enemyData;
    /**
     * Y of the three spawn lanes, already shifted by mapYOffset and filled by onLocalEntity.
     */
    private int[] laneY = new int[3];
    /**
     * Number of lanes read so far, reset by loadLevelMap.
     */
    private int laneCount = 0;
    private int spawnTick = 0;
    private int baseDelay = 30;
    private int alienUpdateDelay = 30;
    private int bonusDelay = 30;
    private int alienSpawnCount = 0;
    private int spawnIndex = 0;
    private int civilianSpawnCount = 0;
    private int accuracySpawnCount = 0;
    private int timerSpawnCount = 0;
    /**
     * Civilian sprite used last, so that spawnEntity can step past it.
     */
    private int lastCivilianType = 0;
    /**
     * Accuracy bonuses spawned in this level, limited by column 3 of PARAMETER_TABLE.
     */
    private int accuracyBonusSpawned = 0;
    /**
     * Set when an alien escapes or a civilian is captured. The next civilian spawn then brings an
     * accuracy bonus along with it.
     */
    private boolean pendingBonus = false;
    private boolean bonusQueued = false;
    private int bonusQueueCount = 0;
    private boolean bonusActive = false;
    private boolean bonusExpired = false;
    private int tickCount = 0;
    private int spawnGap = 10;
    /**
     * Civilian slot allowance. initLevel sets it equal to alienMaxCount, and allocateEntities
     * counts it.
     */
    public int civilianMaxCount = 0;
    public int alienTargetCount = 0;
    public int alienMaxCount = 0;
    public int bonusAccuracyMaxCount = 0;
    public int bonusTimerMaxCount = 0;
    /**
     * Sum of all spawn limits for the level.
     */
    public int totalSpawnCount = 0;
    /**
     * Alien and civilian spawns per bonus, computed and logged by initLevel.
     */
    public int bonusLoopCount = 0;
    private int bonusLoopIndex = 0;
    /**
     * Set by the fire key and consumed by the next paintNeedle, so each press traces the beam with
     * capture once.
     */
    public boolean fireRequested = false;
    /**
     * Beam origin, recomputed each frame by paintCannon from the cannon's current frame.
     */
    public int cannonX = 0;
    public int cannonY = 0;
    /**
     * Distance from the cannon to the hit point found by traceBeam, or screenHeight when nothing
     * is hit.
     */
    public int beamLength = 0;
    public int beamPulseDir = 1;
    /**
     * Extra beam length that rises to 7 and falls back to -1 while the game runs.
     */
    public int beamPulse = 0;
    SpriteFrame[] cannonImages;
    /**
     * Cannon position from the level's marker entity. cannonBaseY is shifted up by mapYOffset.
     */
    int cannonBaseX = 0;
    int cannonBaseY = 0;
    /**
     * Frame counter for the menu highlight, wrapping after 10. The highlight bar and the
     * more-games label show while its value modulo menuBlinkPeriod is under 5.
     */
    int menuBlink = 0;
    int menuBlinkPeriod = 10;
    /**
     * Aliens captured this level. Reaching column 1 of PARAMETER_TABLE is needed to win.
     */
    public int alienCaptureCounter = 0;
    /**
     * Civilians captured. Reaching civilianMaxCaptureCounter ends the level as a loss.
     */
    public int civilianCaptureCounter = 0;
    public int civilianMaxCaptureCounter = 0;
    public int accuracyBonusCount = 0;
    public int timerBonusCount = 0;
    /**
     * While true, a chevron trail is drawn and traceBeam runs every frame without capturing, so
     * beamLength follows the targets.
     */
    public boolean trackingBeam = false;
    /**
     * Level second below which the tracking beam switches off.
     */
    public int trackingEndTime = 0;
    public int trackingPulse = 0;
    /**
     * Set when the locale property is "multi". The language menu is then shown at start and
     * offered in options.
     */
    public boolean multiLanguage;
    int panelWidth = 0;
    int panelHeight = 0;
    int panelX = 0;
    int panelY = 0;
    /**
     * Arc size of the rounded score panel.
     */
    int panelCorner = 40;
    boolean nameEntryEnabled = false;
    boolean jumpLogoEnabled;
    boolean clientLogoEnabled;
    boolean moreGamesEnabled;
    boolean startNoteEnabled;
    String moreGamesName;
    String startNoteText;
    String upsellUrl;
    /**
     * Set from the cheat property. It fills the alien count every frame and lets a key end the
     * level.
     */
    boolean cheatEnabled = false;
    /**
     * Size of soft key frame 3 plus a 2-pixel margin. softKeyHeight shrinks the cutscene area.
     */
    int softKeyWidth;
    int softKeyHeight;
    /**
     * True while the size warning is up. It tells onSizeChanged to restore savedScreen.
     */
    public boolean resizedFlag = false;
    Image logoImage = null;
    Image jumpLogoImage = null;
    Image splashImage = null;
    /**
     * Fixed at 0, 1 and 2, matching the splash, client logo and jump logo states.
     */
    final int startState;
    final int jumpState;
    final int splashState;
    /**
     * Key index recorded by updateKeyState; -99 means no key is tracked.
     */
    byte lastKey;
    /**
     * Frames the name error text has been shown, up to 50.
     */
    private int nameErrorTicks;
    /**
     * Menu rows to restore when leaving the options menu, the language menu and the high-score
     * submenu.
     */
    int optionsReturnIndex;
    int returnMenuIndex;
    int mainMenuIndex;
    long timeStartMs;
    long timeStamp;
    int unusedLong;
    public int frameTick;
    int nameBoxWidth;
    int nameBoxHeight;
    int nameBoxX;
    int nameBoxY;
    /**
     * Text fetched from the number URL. parseMsisdn cuts it down to the part after the colon.
     */
    String msisdn;
    String submittedName;
    /**
     * True while a request is in flight. It is set when the request starts and cleared when its
     * done flag is seen or the player backs out.
     */
    public boolean submitPending;
    public boolean hasMsisdn;
    /**
     * 0 submits finalScore and 1 fetches the board. It selects both the request and the prompt
     * text.
     */
    public int leaderboardMode;
    /**
     * Text id of the leaderboard result: 76, 77 or 78, as set by paintLeaderboardRequest.
     */
    int resultCode;
    /**
     * Level seconds left. updateLevelTimer counts it down and timer bonuses raise it.
     */
    public int timeLeft;
    public int levelTimeMax;
    /**
     * Wall-clock stamp for the level timer and the logo delay; 0 means stamp on the next call.
     */
    public long lastTickMs;
    /**
     * Milliseconds collected toward the next level second, keeping any surplus above 1000.
     */
    long timeAccumulator;
    long timeRemainder;
    long pauseTimeMs;
    long pauseRemainder;
    /**
     * Accumulator for updateSecondTimer, wrapped to 0 at 1000 ms.
     */
    long pauseAccumulator;
    /**
     * Stamp for updateSecondTimer; 0 means restamp.
     */
    long lastSecondMs;
    /**
     * Alien spawn clock: a stamp, the milliseconds collected, extra time carried in, the gap
     * between spawns and the number spawned so far.
     */
    public long lastAlienTickMs;
    public long alienTimeAccum;
    public long alienTimeRemainder;
    public int alienSpawnInterval;
    public int alienSpawned;
    /**
     * The same clock for timer bonuses.
     */
    public long lastBonusTickMs;
    public long bonusTimeAccum;
    public long bonusTimeRemainder;
    public int bonusSpawnInterval;
    public int bonusSpawned;
    /**
     * alienTimeRemainder captured when the player pauses. resetTimers feeds it back in on resume.
     */
    long savedElapsedMs;
    /**
     * Text trail of system events: "1:" for interrupt, "2:" for resume, "3:" for audio resume.
     */
    public static String logBuffer = "";
    int dialogFlagA;
    int dialogFlagB;
    public int sweepRadius;
    public int sweepRadiusMax;
    /**
     * Needle direction in degrees. It starts at 270 and swings between 249 and 291 on later
     * levels.
     */
    public int needleAngle;
    /**
     * Step of the swing, -1 or 1.
     */
    public int needleDir;
    /**
     * 0 keeps the needle still and 1 makes it swing. selectNeedleGroup chooses it from levelIndex.
     */
    public int needleGroup;
    /**
     * Flipped every blinkPeriodMax frames by paintBeam.
     */
    boolean blinkOn;
    int blinkCounter;
    int blinkPeriodMax;
    /**
     * Whether each bonus type's info page has been shown in this game. resetBonusFlags clears
     * them.
     */
    boolean civilianInfoShown;
    boolean bonusHitB;
    boolean timerInfoShown;
    boolean accuracyInfoShown;
    public int hudMargin;
    public int hudX;
    public int hudY;
    public int maxLives;
    public int maxDeaths;
    public int deathCount;
    public int frameDelay;
    public boolean paused2;
    public int speed;
    public int slot;
    public int sprintSpeed;
    /**
     * X of the map's repeat marker. clampMapView jumps the view back to it when the view reaches
     * the map's end.
     */
    int mapRepeatX;
    /**
     * Cutscene layout set by loadCutscene. virtualWidth also sizes the text on the objective,
     * level complete and level failed screens.
     */
    public int cutsceneOffsetX;
    public int cutsceneY;
    public int virtualWidth;
    public int virtualHeight;
    /**
     * String ids of the current menu's rows, built by buildMenuItems.
     */
    int[] menuItemIds;
    int menuItemCount;
    /**
     * Screen state the menu rows were last built for. A different state forces a rebuild.
     */
    int lastMenuState;
    /**
     * First score row shown, and the number of rows that fit in the panel.
     */
    int scrollTop;
    int visibleLines;
    int scoreX;
    int nameX;
    /**
     * False when no high-score record exists, which shows the empty-list message instead of rows.
     */
    boolean hasScores;
    /**
     * Row of the player's own score in the online list: -1 when there is no name, 99 when the
     * score is not listed.
     */
    int highlightRow;
    /**
     * Name and score searched for in the online list, filled by loadCurrentScore.
     */
    String currentScoreName;
    int currentScore;
    /**
     * Parallel arrays parsed from a "#name,score#" list.
     */
    String scoreNames[];
    int scoreValues[];
    SpriteSet cannonSpriteSet;
    AnimatedSprite cannonSprite;
    /**
     * Last lane and direction used, so that spawnEntity rotates lanes and alternates sides; -1
     * means none yet.
     */
    public int lastLane;
    public int lastDir;
    public int lastSpawnAlt;
    /**
     * Slot, start x and spacing percent of the most recent civilian. Index -1 lets the next
     * civilian spawn at once.
     */
    int lastCivilianIndex;
    int lastCivilianStartX;
    int lastCivilianRange;
    /**
     * Frames of gameplay in the current level.
     */
    int count;
    /**
     * Ten capture effect slots.
     */
    public int[][] effectTable;
    /**
     * Tileset image id from the level header, used when the map size arrives.
     */
    int tilesetImageId;
    /**
     * Scenery images for the current map, chosen by onLocalHeader.
     */
    SpriteFrame entitySprites[];

    /**
     * Only sets defaults. Fonts, sound and records are set up later by onSystemEvent and the boot
     * loading screen, and screenState starts at 8 from its field initializer.
     */
    public GameScreen(MIDlet midlet)
    {
        super(midlet);
        startState = 0;
        jumpState = 1;
        splashState = 2;
        lastKey = -99;
        nameErrorTicks = 0;
        timeStartMs = 0L;
        timeStamp = 0L;
        unusedLong = 0;
        frameTick = 0;
        msisdn = null;
        submittedName = "guest";
        submitPending = false;
        hasMsisdn = false;
        leaderboardMode = 0;
        timeLeft = 0;
        levelTimeMax = 0;
        lastTickMs = 0L;
        timeAccumulator = 0L;
        timeRemainder = 0L;
        pauseTimeMs = 0L;
        pauseRemainder = 0L;
        pauseAccumulator = 0L;
        lastSecondMs = 0L;
        lastAlienTickMs = 0L;
        alienTimeAccum = 0L;
        alienTimeRemainder = 0L;
        alienSpawnInterval = 0;
        alienSpawned = 0;
        lastBonusTickMs = 0L;
        bonusTimeAccum = 0L;
        bonusTimeRemainder = 0L;
        bonusSpawnInterval = 0;
        bonusSpawned = 0;
        savedElapsedMs = 0L;
        dialogFlagA = 0;
        dialogFlagB = 0;
        sweepRadius = 100;
        sweepRadiusMax = 100;
        needleAngle = 270;
        needleDir = -1;
        needleGroup = 0;
        blinkOn = true;
        blinkCounter = 0;
        blinkPeriodMax = 5;
        civilianInfoShown = false;
        bonusHitB = false;
        timerInfoShown = false;
        accuracyInfoShown = false;
        hudMargin = 0;
        hudX = 0;
        hudY = 0;
        maxLives = 3;
        maxDeaths = 3;
        deathCount = 0;
        frameDelay = 30;
        paused2 = false;
        speed = 1;
        slot = 0;
        sprintSpeed = 2;
        mapRepeatX = 0;
        cutsceneOffsetX = 0;
        cutsceneY = 0;
        virtualWidth = 240;
        virtualHeight = 103;
        lastMenuState = -1;
        highlightRow = 0;
        lastLane = -1;
        lastDir = -1;
        lastSpawnAlt = -1;
        lastCivilianIndex = 0;
        lastCivilianStartX = 0;
        lastCivilianRange = 0;
        count = 0;
    }

    /**
     * Handles platform events by code: 0 start-up, 1 interrupt, 2 resume, 5 audio resume, 3 exit,
     * 4 size change. The base class handler runs after each one.
     */
    public void onSystemEvent(int i)
    {
        // The screen size must be known before the panel layout, and the fonts must be loaded
        // before the text wrapper and any drawn string. The key array is sized by KEY_COUNT.
        if(i == 0)
        {
            log("Event System Start");
            screenWidth = getScreenWidth();
            screenHeight = getScreenHeight();
            loadFonts();
            textPrinter = new TextWrapper(this);
            updatePanelLayout();
            keyState = new boolean[KEY_COUNT];
            initEffectTable();

            recordStore = new RecordStoreWrapper(this);

            // The leaderboard needs the property to read "true" in any case and all three values
            // to be present. An absent property sets leaderboardOff; any other value leaves both
            // flags false.
            String str_leaderboard = midlet.getAppProperty("LeaderBoard-Enabled");
            if(str_leaderboard != null){
                if(str_leaderboard.toLowerCase().equals("true")){
                    leaderboardEnabled = true;
                    leaderboardUrl = midlet.getAppProperty("Leaderboard-URL");
                    midnUrl = midlet.getAppProperty("MidnURL");
                    gameId = midlet.getAppProperty("gameid");

                    if(leaderboardUrl == null || midnUrl == null || gameId == null){
                        leaderboardOff = true;
                    }
                }
            }
            else{
                leaderboardOff = true;
            }

            // upsell settings, with or without the Glu- prefix
            String str_upselltype = midlet.getAppProperty("Glu-Upsell-Enabled");
            // More games appears only when the enable key is "true", the wap type is "2" and the
            // URL is not blank. The unprefixed keys are read only when the prefixed enable key is
            // absent.
            if(str_upselltype != null){
                if(str_upselltype.toLowerCase().equals("true")){
                    String waptype = midlet.getAppProperty("Glu-Wap-Type");
                    if(waptype != null && waptype.equals("2")){
                        upsellUrl = midlet.getAppProperty("Glu-Upsell-URL");
                        if(upsellUrl != null && !upsellUrl.trim().equals("")){
                            moreGamesEnabled = true;
                            moreGamesName = midlet.getAppProperty("More-Games-Name");
                        }
                    }
                }
            }
            else
            {
                String upsellEnabled = midlet.getAppProperty("Upsell-Enabled");
                if(upsellEnabled != null && upsellEnabled.toLowerCase().equals("true")){
                    String waptype = midlet.getAppProperty("Wap-Type");
                    if(waptype != null && waptype.equals("2")){
                        upsellUrl = midlet.getAppProperty("Upsell-URL");
                        if(upsellUrl != null && !upsellUrl.trim().equals("")){
                            moreGamesEnabled = true;
                            moreGamesName = midlet.getAppProperty("More-Games-Name");
                        }
                    }
                }
            }

            request = new NetworkRequest(this);

            // Name entry is turned on only by the value "false". When the property is absent or
            // holds any other value, it stays off.
            String str_checkName = midlet.getAppProperty("Bypass-Enter-Name");
            if(str_checkName != null){
                if(str_checkName.toLowerCase().equals("false"))
                    nameEntryEnabled = true;
            }else
                nameEntryEnabled = false;
            loadMotoKeys();

            // The prefixed locale key wins over the plain one. "multi" leaves the choice to the
            // language menu. A value that matches no LANGUAGES entry keeps languageIndex as it
            // was, which is 0 on start-up.
            String locale = midlet.getAppProperty("Glu-Locale");
            if(locale == null){
                locale = midlet.getAppProperty("Locale");
            }
            if(locale != null && locale.toLowerCase().equals("multi")){
                multiLanguage = true;
                languageIndex = 0;
            }
            else if(locale != null)
            {
                for(int i1 = 0; i1 < LANGUAGES.length; i1++){
                    if(locale.toLowerCase().equals(LANGUAGES[i1].toLowerCase())){
                        languageIndex = i1;
                        break;
                    }
                }
            }
            else
                languageIndex = 0;
            // Loaded after languageIndex is final, so every later getString uses that language.
            loadTextTable(languageIndex);

            String str_clientLogo = midlet.getAppProperty("Client-Logo-Enabled");
            if(str_clientLogo != null && str_clientLogo.toLowerCase().equals("true"))
            {
                clientLogoEnabled = true;
            }

            String str_jumpLogo = midlet.getAppProperty("Jump-Logo-Enabled");
            if(str_jumpLogo != null && str_jumpLogo.toLowerCase().equals("true")){
                jumpLogoEnabled = true;
            }

            // A start note needs both the flag "true" in exact case and its text.
            String str_startNoteText = midlet.getAppProperty("Start-Note");
            if(str_startNoteText != null && str_startNoteText.equals("true")){
                startNoteText = midlet.getAppProperty("Start-Note-Text");
                if(startNoteText != null)
                    startNoteEnabled = true;
            }
            //cheat code setup
            String str_cheatcode = midlet.getAppProperty("cheat");
            // Only "true" in exact case enables the cheat.
            if(str_cheatcode != null && str_cheatcode.equals("true")){
                cheatEnabled = true;
            }
        }
        else if(i == 1)
        {
            log("System event Interrupt");
            GameScreen.logBuffer = GameScreen.logBuffer + "1:";
            // An interrupt during gameplay stops all sound and moves to the pause menu. On other
            // screens only the flag is kept.
            interrupted = true;
            if(screenState == 12)
            {
                soundManager.stopAll();
                screenState = 10;
                resetInputPoll(12);
            }
        }
        else if(i == 2)
        {
            GameScreen.logBuffer = GameScreen.logBuffer + "2:";
            log("System event RESUME");
            // Zeroing these stamps makes the next timer calls restamp, so time spent suspended is
            // counted neither as level time nor as alien spawn time.
            lastTickMs = 0L;
            lastAlienTickMs = 0L;
        }
        else if(i == 5)
        {
            GameScreen.logBuffer = GameScreen.logBuffer + "3:";
            // Clearing the flag lets gameplay resume from the pause menu without being sent back.
            interrupted = false;
            log("System event Resume audio");
        }
        else if(i == 3)
        {
            log("System event Exit");
        }
        else if(i == 4)
        {
            log("System event Canvas size changed");
        }
        super.onSystemEvent(i);
    }

    /**
     * Runs at the start of every paint. A width of 128 or a height of 160 counts as supported and
     * pins the layout to 128 by 160. Any other size saves the state and shows the size warning
     * until a supported size returns. Example: a 176 by 208 canvas enters state 11 with the old
     * state in savedScreen; a later 128 by 160 canvas restores it.
     */
    public void onSizeChanged()
    {
        int w = getScreenWidth();
        int h = getScreenHeight();
        if(160 == h || 128 == w)
        {
            screenWidth = 128;
            screenHeight = 160;
            updatePanelLayout();
            if(resizedFlag)
            {
                resizedFlag = false;
                screenState = savedScreen;
                // Gameplay does not resume directly after a resize; it comes back as the pause
                // menu.
                if(screenState == 12)
                    screenState = 10;
                // Title music restarts when the title was the saved screen.
                if(soundManager != null && soundManager.isEnabled() && screenState == 3)
                    soundManager.play(3);
                updateSoftKeys();
                refreshMenuTitle();
            }
        }
        else{
            screenWidth = w;
            screenHeight = h;
            // The guard keeps savedScreen from being overwritten with 11 on later frames of the
            // warning.
            if(screenState != 11)
            {
                resizedFlag = true;
                savedScreen = screenState;
                stateFrames = 0;
                screenState = 11;
                refreshMenuTitle();
                if(soundManager != null && soundManager.isEnabled())
                    soundManager.stopAll();
            }
        }
    }

    public void loadMotoKeys()
    {
        String str_keysSupport = midlet.getAppProperty("Moto-Keys");
        if(str_keysSupport != null && str_keysSupport.toLowerCase().equals("true")){
            motoKeys = true;
        }
    }

    public void updatePanelLayout()
    {
        // The panel is 87% wide and 78% high and centred. Example on 128 by 160: width 111, height
        // 124, x 64 - 55 = 9, y 80 - 62 = 18.
        panelWidth = this.screenWidth * 87 / 100;
        panelHeight = this.screenHeight * 78 / 100;
        panelX = (this.screenWidth >> 1) - (panelWidth >> 1);
        panelY = (this.screenHeight >> 1) - (panelHeight >> 1);
    }

    public void loadClientLogos()
    {
        // Only the enabled logos are loaded, so paintLogo has an image for state 1 and state 2.
        if(clientLogoEnabled)
            logoImage = ResourceLoader.getImage(32768);
        if(jumpLogoEnabled)
            jumpLogoImage = ResourceLoader.getImage(31744);
    }

    public void loadSplashImage()
    {
        // Title image. handleTitleScreen drops it again once the player moves on.
        splashImage = ResourceLoader.getImage(33792);
    }

    public void initSound()
    {
        // Called at boot tick 10. Channel 3 is stopped right after setup.
        soundManager = new SoundManager(this);
        soundManager.init();
        soundManager.stop(3);
    }

    public void onNoopHook(int i)
    {
    }

    /**
     * @TAGS:SOUND
     * @PARAM
     *  mode = Desired mode from _OFF, _ON, _VIB
     */
    public void setSfxMode(int mode) {
        // Drives channel 3: 0 stops it, 1 plays it, 2 calls vibrate on it. Other values do
        // nothing.
        switch(mode) {
            case 0:
                soundManager.stop(3);
            break;

            case 1:
                soundManager.play(3);
            break;

            case 2:
                soundManager.vibrate(3);
            break;
        }
    }
    /**
     @TAGS:SOUND
     @PARAM
     mode = Desired mode from _OFF, _ON, _VIB
      */
    public void setMusicMode(int mode) {
        // Same mapping for channel 1.
        switch(mode) {
            case 0:
                soundManager.stop(1);
            break;

            case 1:
                soundManager.play(1);
            break;

            case 2:
                soundManager.vibrate(1);
            break;
        }
    }

    public void onUnusedKey(int i)
    {
    }

    /**
     @TAGS:SOUND
     @PARAM
     mode = Desired mode from _OFF, _ON, _VIB
      */
    public void setVoiceMode(int mode) {
        // Same mapping for channel 2.
        switch(mode) {
            case 0:
                soundManager.stop(2);
            break;

            case 1:
                soundManager.play(2);
            break;

            case 2:
                soundManager.vibrate(2);
            break;
        }
    }
    /**
     @TAGS:SOUND
     @PARAM
     mode = Desired mode from _OFF, _ON, _VIB
      */
    public void setAmbientMode(int mode) {
        // Same mapping for channel 0.
        switch(mode) {
            case 0:
                soundManager.stop(0);
            break;

            case 1:
                soundManager.play(0);
            break;

            case 2:
                soundManager.vibrate(0);
            break;
        }
    }

    public void pollInput()
    {
        // Per input tick: fix the tick rate, read the motion tick that animations advance by,
        // collect key events, latch one key, then run the handler for the states dispatchScreen
        // covers. Other states read input from the handler their paint method calls.
        setTickRate(70);
        motionTick = getMotionTick();
        pollKeyEvents();
        updateKeyState();
        dispatchScreen();
    }

    public void updateKeyState()
    {
        // Only the lowest-index key that is down gets latched on each poll.
        if(anyKeyDown())
        {
            for(byte key = 0; key < KEY_COUNT; key++)
                if(isKeyDown(key))
                {
                    lastKey = key;
                    keyState[key] = true;
                    return;
                }
            return;
        }
        // Once the tracked key is released, the tracking ends and every latch is cleared.
        if(isKeyReleased(lastKey))
        {
            lastKey = -99;
            resetInputPoll(-99);
        }
    }

    public void clearKeyState()
    {
        for(byte key = 0; key < KEY_COUNT; key++)
            keyState[key] = false;
    }

    /**
     * The argument is not read. Every call clears the poll state and all latched keys, so the same
     * press is not handled again by a later handler.
     */
    public void resetInputPoll(int state)
    {
        clearPollState();
        clearKeyState();
    }

    public void dispatchScreen()
    {
        // States in this switch also call their handler from their paint method on most screens.
        // The first call that acts clears the keys, so the second finds nothing to act on.
        switch(screenState)
        {
        case 3:
            handleTitleScreen();
            break;
        case 24:
            handleScoreNotice();
            break;
        case 25:
            handleScoresScroll();
            break;
        case 27:
            handleLevelFailed();
            break;
        case 28:
            handleConfirmDialog();
            break;
        case 29:
            handleGameComplete();
            break;
        case 30:
            handleScoresInput();
            break;
        default:
            break;
        }
    }

    public void handleLevelFailed()
    {
        // Continue restarts the same level from its objective screen, because levelIndex is not
        // advanced after a loss. Back ends the run and offers name entry when the score qualifies.
        if(isSoftKeyLeftHeld() || isAcceptHeld() || isMenuSelectHeld())
        {
            soundManager.stopAll();
            resetInputPoll(16);
            screenState = 15;
            refreshMenuTitle();
            updateSoftKeys();
            log("Move to Level Objective");
        } else
        if(isBackHeld())
        {
            soundManager.stopAll();
            onUnusedKey(2);
            onNoopHook(2);
            setVoiceMode(2);
            setAmbientMode(2);
            // checkHighScore chooses between name entry and the main menu.
            checkHighScore();
            resetInputPoll(27);
        }
    }

    public void checkHighScore()
    {
        // Decides whether finalScore enters the high-score list. No record, or a list with fewer
        // than ten entries, always qualifies; otherwise the score must be strictly above the last
        // entry. Example: a full list ending at 500 with finalScore 500 goes straight to the main
        // menu.
        String highscore_str = recordStore.load(0);
        if(highscore_str.equals("NULL"))
        {
            // nameEntryEnabled initialised in onstart
            if(nameEntryEnabled)
            {
                resetNameBuffer();
                screenState = 13;
            } else
            {
                screenState = 4;
            }
            updateSoftKeys();
            resetInputPoll(27);
        } else
        {
            // Fills scoreNames and scoreValues, which findScoreRank and insertScoreRecord reuse
            // after name entry.
            parseScoreList(highscore_str);
            // a table of fewer than ten takes any score
            if(scoreValues.length < 10 || scoreValues[scoreValues.length - 1] < finalScore)
            {
                if(nameEntryEnabled)
                {
                    resetNameBuffer();
                    screenState = 13;
                } else
                {
                    screenState = 4;
                }
                updateSoftKeys();
                resetInputPoll(27);
            } else
            {
                screenState = 4;
                updateSoftKeys();
                resetInputPoll(27);
            }
        }
    }

    public void saveNameScore()
    {
        // Writes the entered name with finalScore into record 0. A first score creates
        // "#name,score#"; otherwise findScoreRank places it, and the list is either rebuilt or
        // appended to.
        playerName = nameBuffer.toString();
        String str = recordStore.load(0);

        if(str.equals("NULL"))
        {
            str = "#" + playerName + "," + finalScore + "#";
            recordStore.save(0, str);
        } else
        {
            // Relies on the arrays parsed by checkHighScore from this record. Example: scores 900,
            // 700, 400 with 300 give rank 4, past the end, so "name,300#" is appended; 800 gives
            // rank 2 and goes through insertScoreRecord.
            int rank = findScoreRank();
            if(rank <= 10)
            {
                // below every score of a table with room: the score is added at its end
                str = rank > scoreValues.length ? str + playerName + "," + finalScore + "#" : insertScoreRecord(str, playerName, finalScore, rank);
                recordStore.save(0, str);
            }
        }

        log(new StringBuffer("String written in rms is").append(str).toString());
        // Progress is saved once per game with totalScore zeroed, so record 1 keeps grandTotal;
        // levelIndex must be below 19.
        if(!submitted && levelIndex < 19)
        {
            submitted = true;
            totalScore = 0;
            saveProgress();
        }
    }

    public String insertScoreRecord(String record, String newName, int newScore, int rank)
    {
        // Inserts at the 1-based rank by shifting later entries down one place in the parsed
        // arrays, then rebuilds the text. The last entry drops off the arrays. A list under ten
        // gets it appended again and so grows by one, while a full list loses it. Example: A 900,
        // B 700, C 400 with X 800 at rank 2 gives A 900, X 800, B 700, then C 400 appended.
        String lastName = scoreNames[scoreNames.length - 1];
        int lastScore = scoreValues[scoreNames.length - 1];
        for(int k = scoreNames.length - 1; k >= rank; k--)
        {
            scoreNames[k] = scoreNames[k - 1];
            scoreValues[k] = scoreValues[k - 1];
        }

        scoreNames[rank - 1] = newName;
        scoreValues[rank - 1] = newScore;
        String result = "#";
        for(int l = 0; l < scoreNames.length; l++)
            result = result + scoreNames[l] + "," + scoreValues[l] + "#";
        if(scoreNames.length < 10){
            result = result + lastName + "," + lastScore + "#";
        }
        return result;
    }

    public int findScoreRank()
    {
        // 1-based place of the first stored score lower than finalScore, so an equal score ranks
        // after the existing one. With no lower score the place is one past the end, capped at 10.
        // Example: 900, 700, 400 with 700 gives 3.
        for(int i = 0; i < scoreValues.length; i++)
            if(scoreValues[i] < finalScore)
                return i + 1;

        return Math.min(scoreValues.length + 1, 10);
    }

    public void saveProgress()
    {
        // Record 1 text is "level,total,flag". Example: levelIndex 3, grandTotal 1200, totalScore
        // 800 and not submitted gives "3,2000,0".
        String s = levelIndex + "," + (grandTotal + totalScore) + "," + (submitted ? 1 : 0);
        log(new StringBuffer("Saved  String ::").append(s).toString());
        recordStore.save(1, s);
        progressSaved = true;
    }

    public void handleLevelComplete()
    {
        if(isSoftKeyLeftHeld() || isAcceptHeld() || isMenuSelectHeld())
        {
            resetInputPoll(26);
            soundManager.stopAll();
            // levelIndex was already advanced by checkLevelEnd, so a value under 20 continues to
            // the next objective and 20 goes to the game-complete screen.
            if(levelIndex < 20)
            {
                screenState = 15;
                refreshMenuTitle();
            } else
            {
                screenState = 29;
                releaseLevelResources();
                refreshMenuTitle();
            }
        }
        updateSoftKeys();
    }

    public void handleScoreNotice()
    {
        // Any confirm key returns to the main menu.
        if(isSoftKeyLeftHeld() || isMenuSelectHeld() || isAcceptHeld())
        {
            screenState = 4;
            resetInputPoll(24);
        }
    }

    public void handleConfirmDialog()
    {
        // Confirm keys take the first answer to the question in selectedOption and back takes the
        // second. The method runs from both dispatchScreen and paintConfirmDialog, and the reset
        // inside the first call that acts keeps the second from acting again.
        if(isSoftKeyLeftHeld() || isMenuSelectHeld() || isAcceptHeld())
        {
            resetInputPoll(28);
            switch(selectedOption)
            {
                // enable sound and show the title
                case 0:
                    // Yes to sound: the title image loads, sound turns on and the title music
                    // starts.
                    loadSplashImage();
                    soundManager.setEnabled(true);
                    soundManager.play(3);
                    screenState = 3;
                    break;

                // continue from the saved level
                case 1:
                    screenState = 15;
                    refreshMenuTitle();
                    updateSoftKeys();
                    break;

                // submit the score to the leaderboard
                case 2:
                    leaderboardMode = 0;
                    screenState = 31;
                    refreshMenuTitle();
                    updateSoftKeys();
                    break;

                // quit the level to the main menu
                case 4:
                    // Quits the level: the sound modes go off, level and map sprites are freed,
                    // and the cutscene is reloaded for later screens.
                    onUnusedKey(0);
                    onNoopHook(0);
                    setVoiceMode(0);
                    setAmbientMode(0);
                    releaseLevelResources();
                    releaseMapResources();
                    loadCutscene();
                    screenState = 4;
                    menuCursor = 0;
                    break;

                // erase game data
                case 5:
                    log("Need to write logic to erase game data");
                    // Deletes only record 1; the high-score record stays.
                    recordStore.delete(1);
                    progressSaved = false;
                    screenState = 22;
                    menuCursor = 0;
                    break;

                // exit the game
                case 6:
                    quit(3);
                    updateSoftKeys();
                    break;

                // more games
                case 7:
                    // Opens the upsell URL through the platform.
                    platformRequest(upsellUrl);
                    screenState = 4;
                    break;

                default:
                    break;
            }
        } else
        if(isBackHeld())
        {
            resetInputPoll(28);
            switch(selectedOption)
            {
                case 0:
                    // No to sound: the title is shown with sound off.
                    loadSplashImage();
                    soundManager.setEnabled(false);
                    screenState = 3;
                    break;

                // start over instead of continuing
                case 1:
                    // Starting over clears progress and the info-page flags before the new-game
                    // intro.
                    levelIndex = 0;
                    grandTotal = 0;
                    submitted = false;
                    resetBonusFlags();
                    recordStore.delete(1);
                    progressSaved = false;
                    screenState = 14;
                    refreshMenuTitle();
                    updateSoftKeys();
                    break;

                case 2:
                    screenState = 4;
                    break;

                case 4:
                    // Cancelling the quit returns to the pause menu.
                    screenState = 10;
                    break;

                case 5:
                    screenState = 22;
                    break;

                case 6:
                    screenState = 4;
                    break;

                case 7:
                    screenState = 4;
                    break;

                default:
                    break;
            }
            updateSoftKeys();
        }
        updateSoftKeys();
    }

    public void handleLanguageMenu(int first, int last)
    {
        // Rows are language ids first to last, so the cursor wraps over last - first + 1
        // positions; with 81 to 87 that is 0 to 6. The chosen row index becomes languageIndex
        // directly, so the row order must match the cases of loadTextTable.
        if(isUpHeld() || isKey2Held())
        {
            menuCursor--;
            if(menuCursor < 0)
                menuCursor = last - first;
            resetInputPoll(32);
        } else
        if(isDownHeld() || isKey8Held())
        {
            menuCursor++;
            if(menuCursor > last - first)
                menuCursor = 0;
            resetInputPoll(32);
        } else
        if(isSoftKeyLeftHeld() || isMenuSelectHeld() || isAcceptHeld())
        {
            resetInputPoll(32);
            languageIndex = menuCursor;
            loadTextTable(menuCursor);
            // previousScreen 8 means the menu was reached from boot loading, so the logo chain
            // follows; otherwise the options menu comes back.
            if(previousScreen == 8)
            {
                goToNextScreen();
            } else
            {
                screenState = 22;
                menuCursor = returnMenuIndex;
            }
        } else
        if(softKeyRight != -1 && isBackHeld())
        {
            // Back is honoured only while a right soft key is shown. updateSoftKeys hides that key
            // on the first run from boot.
            log("Here moving back to main menbu");
            menuCursor = returnMenuIndex;
            screenState = 22;
            updateSoftKeys();
            resetInputPoll(9);
        }
        updateSoftKeys();
    }

    public void handleMainMenu(int first, int last)
    {
        // Rows come from menuItemIds, which paintMenuItems builds; first and last are not read
        // here. Up and down wrap around and restart the highlight blink, and confirm acts on the
        // row's string id.
        if(isUpHeld() || isKey2Held())
        {
            menuCursor--;
            if(menuCursor < 0)
                menuCursor = menuItemCount - 1;
            menuBlink = 0;
            resetInputPoll(4);
        } else
        if(isDownHeld() || isKey8Held())
        {
            menuCursor++;
            if(menuCursor >= menuItemCount)
                menuCursor = 0;
            menuBlink = 0;
            resetInputPoll(4);
        } else
        if(isAcceptHeld() || isMenuSelectHeld() || isSoftKeyLeftHeld())
        {
            resetInputPoll(4);
            switch(menuItemIds[menuCursor])
            {
                // new game
                case 2:
                    // loadSavedGame also sets levelIndex, grandTotal and submitted from record 1,
                    // so continuing needs no further loading.
                    loadSavedGame();
                    loadCutscene();
                    // With a save, the dialog asks whether to continue (option 1); its back answer
                    // starts over.
                    if(hasSavedGame)
                    {
                        textScroll = 0;
                        screenState = 28;
                        setSelectedOption(1);
                        refreshMenuTitle();
                        break;
                    }
                    resetBonusFlags();
                    screenState = 14;
                    refreshMenuTitle();
                    updateSoftKeys();
                    break;

                // high scores
                case 3:
                    mainMenuIndex = menuCursor;
                    // With the leaderboard on, a submenu chooses between local and online scores.
                    if(leaderboardEnabled)
                    {
                        screenState = 23;
                        menuCursor = 0;
                        break;
                    }
                    previousScreen = screenState;
                    prepareScoreScreen();
                    screenState = 30;
                    break;

                // options
                case 4:
                    optionsReturnIndex = menuCursor;
                    menuCursor = 0;
                    if(recordStore.load(1).equals("NULL"))
                    {
                        progressSaved = false;
                    } else
                    {
                        progressSaved = true;
                    }
                    screenState = 22;
                    break;

                // help
                case 5:
                    previousScreen = screenState;
                    screenState = 5;
                    refreshMenuTitle();
                    break;

                // about
                case 6:
                    previousScreen = screenState;
                    screenState = 9;
                    refreshMenuTitle();
                    break;

                // more games
                case 7:
                    textScroll = 0;
                    screenState = 28;
                    setSelectedOption(7);
                    refreshMenuTitle();
                    break;

                default:
                    break;
            }
        } else
        if(isBackHeld())
        {
            resetInputPoll(4);
            screenState = 28;
            setSelectedOption(6);
            refreshMenuTitle();
        }
        updateSoftKeys();
    }

    public String buildLevelTitle()
    {
        // Replaces the first '#' of text 43 with column 1 of PARAMETER_TABLE for this level, which
        // is the alien target; the text must contain '#'. Example: "a # b" with a target of 8
        // becomes "a 8 b".
        String title = textTable.getString(43);
        final int POUND_INDEX = title.indexOf("#");
        title = title.substring(0, POUND_INDEX) +
        PARAMETER_TABLE[levelIndex][1] +
        title.substring(POUND_INDEX + 1, title.length());

        return title;
    }

    public void refreshMenuTitle()
    {
        // Loads the wrapped text for the states that show a text panel and rewinds it to the top;
        // states without a case keep the previous text. Most widths leave 10% of the screen, state
        // 11 leaves 5% on each side, and the objective and result screens measure from
        // virtualWidth.
        textScroll = 0;
        switch(screenState)
        {
            case 5:
            case 16:
            {
                final int PADDING = percentOf(screenWidth, 10);
                showMessage(textTable.getString(18), screenWidth - PADDING, largeFont);
                break;
            }

            case 9:
            {
                final int PADDING = percentOf(screenWidth, 10);
                showMessage(textTable.getString(49), screenWidth - PADDING, largeFont);
                break;
            }

            case 11:
            {
                final int PADDING = screenWidth * 5 / 100;
                final int TEXT_WIDTH = screenWidth - (PADDING << 1);
                showMessage(textTable.getString(72), TEXT_WIDTH, largeFont);
                break;
            }

            case 12:
            {
                int PADDING = percentOf(screenWidth, 10);
                // Bonus types 1 to 3 map to texts 91 to 93.
                showMessage(textTable.getString(91 + bonusInfoType - 1), screenWidth - PADDING, largeFont);
                break;
            }

            case 14:
            {
                final int PADDING = percentOf(screenWidth, 10);
                showMessage(textTable.getString(46), screenWidth - PADDING, largeFont);
                break;
            }
            case 15:
            {
                final int PADDING = percentOf(virtualWidth, 10);
                showMessage(buildLevelTitle(), virtualWidth - PADDING, largeFont);
                break;
            }
            case 26:
            {
                final int PADDING = percentOf(virtualWidth, 10);
                showMessage(textTable.getString(64), virtualWidth - PADDING, largeFont);
                break;
            }

            case 27:
            {
                final int PADDING = percentOf(virtualWidth, 10);
                showMessage(textTable.getString(65), virtualWidth - PADDING, largeFont);
                break;
            }
            case 28:
            {
                final int PADDING = percentOf(screenWidth, 10);
                // Question text is 52 plus selectedOption.
                showMessage(textTable.getString(52 + selectedOption), screenWidth - PADDING, largeFont);
                break;
            }

            case 29:
            {
                final int PADDING = percentOf(screenWidth, 10);
                showMessage(textTable.getString(67), screenWidth - PADDING, largeFont);
                break;
            }

            case 31:
            {
                final int PADDING = percentOf(screenWidth, 10);
                showMessage(textTable.getString(leaderboardMode == 0 ? 94 : 95), screenWidth - PADDING, largeFont);
                break;
            }

            case 33:
            {
                final int PADDING = percentOf(screenWidth, 10);
                showMessage(textTable.getString(resultCode), screenWidth - PADDING, largeFont);
                break;
            }

            case 34:
            {
                final int PADDING = percentOf(screenWidth, 10);
                showMessage(startNoteText, screenWidth - PADDING, largeFont);
                break;
            }

            default:
                break;
        }//end switch
    }

    public void handlePauseMenu(int i, int j)
    {
        // Same row handling as the main menu; i and j are not read. Resuming frees the cutscene
        // sprites and calls resetTimers, so paused time is not counted.
        if(isUpHeld() || isKey2Held())
        {
            menuCursor--;
            if(menuCursor < 0)
                menuCursor = menuItemCount - 1;
            resetInputPoll(10);
        } else
        if(isDownHeld() || isKey8Held())
        {
            menuCursor++;
            if(menuCursor >= menuItemCount)
                menuCursor = 0;
            resetInputPoll(10);
        } else
        if(isAcceptHeld() || isMenuSelectHeld() || isSoftKeyLeftHeld())
        {
            resetInputPoll(10);
            switch(menuItemIds[menuCursor])
            {
                // resume
                case 13:
                    stateFrames = 0;
                    screenState = 12;
                    releaseCutsceneResources();
                    resetTimers();
                    break;

                // sound toggle
                case 14:
                    // Toggles sound; turning it on also starts channel 1.
                    if(!soundManager.isEnabled())
                    {
                        soundManager.setEnabled(true);
                        setMusicMode(1);
                        break;
                    }
                    soundManager.setEnabled(false);
                    break;

                // help
                case 16:
                    previousScreen = screenState;
                    screenState = 5;
                    refreshMenuTitle();
                    break;

                // quit to main menu
                case 17:
                    log("PAGE LEVEL DATA CONFRMATION TEXT");
                    previousScreen = screenState;
                    textScroll = 0;
                    screenState = 28;
                    // Option 4 asks whether to quit; its back answer returns here.
                    setSelectedOption(4);
                    refreshMenuTitle();
                    break;

                default:
                    break;
            }
        }
        updateSoftKeys();
    }

    public void handleOptionsMenu(int i, int j)
    {
        // The erase row can need skipping in either direction, so one extra step is taken the same
        // way the cursor moved.
        if(isUpHeld() || isKey2Held())
        {
            menuCursor--;
            if(menuCursor < 0)
                menuCursor = menuItemCount - 1;
            // the erase option is skipped when nothing is saved
            if(!progressSaved && menuItemIds[menuCursor] == 11)
            {
                menuCursor--;
                if(menuCursor < 0)
                    menuCursor = menuItemCount - 1;
            }
            menuBlink = 0;
            resetInputPoll(22);
        } else
        if(isDownHeld() || isKey8Held())
        {
            menuCursor++;
            if(menuCursor >= menuItemCount)
                menuCursor = 0;
            if(!progressSaved && menuItemIds[menuCursor] == 11)
            {
                menuCursor++;
                if(menuCursor >= menuItemCount)
                    menuCursor = 0;
            }
            menuBlink = 0;
            resetInputPoll(22);
        } else
        if(isAcceptHeld() || isMenuSelectHeld() || isSoftKeyLeftHeld())
        {
            resetInputPoll(22);
            switch(menuItemIds[menuCursor])
            {
                // sound toggle
                case 9:
                    if(!soundManager.isEnabled())
                    {
                        soundManager.setEnabled(true);
                        setMusicMode(1);
                        break;
                    }
                    soundManager.setEnabled(false);
                    break;

                // erase game data
                case 11:
                    previousScreen = screenState;
                    textScroll = 0;
                    screenState = 28;
                    setSelectedOption(5);
                    refreshMenuTitle();
                    break;

                // language
                case 12:
                    // The language menu opens with the current language highlighted and returns to
                    // this row.
                    returnMenuIndex = menuCursor;
                    previousScreen = screenState;
                    menuCursor = languageIndex;
                    screenState = 32;
                    break;

                default:
                    break;
            }
        } else
        if(isBackHeld())
        {
            // Back restores the main menu row that opened options.
            menuCursor = optionsReturnIndex;
            screenState = 4;
            resetInputPoll(22);
        }
        updateSoftKeys();
    }

    public void handleLeaderboardMenu(int i, int j)
    {
        if(isUpHeld() || isKey2Held())
        {
            log("Up pressed");
            menuCursor--;
            if(menuCursor < 0)
                menuCursor = menuItemCount - 1;
            resetInputPoll(23);
        } else
        if(isDownHeld() || isKey8Held())
        {
            log("Down pressed");
            menuCursor++;
            if(menuCursor >= menuItemCount)
                menuCursor = 0;
            resetInputPoll(23);
        } else
        if(isAcceptHeld() || isMenuSelectHeld() || isSoftKeyLeftHeld())
        {
            resetInputPoll(23);
            // Recorded before the switch, so that local scores and the leaderboard request both
            // return to this submenu.
            previousScreen = screenState;
            switch(menuItemIds[menuCursor])
            {
                // local high scores
                case 60:
                    prepareScoreScreen();
                    screenState = 30;
                    updateSoftKeys();
                    break;

                // online leaderboard
                case 61:
                    leaderboardMode = 1;
                    screenState = 31;
                    refreshMenuTitle();
                    updateSoftKeys();
                    break;

                default:
                    break;
            }
        } else
        if(isBackHeld())
        {
            menuCursor = mainMenuIndex;
            screenState = 4;
            resetInputPoll(23);
        }
        updateSoftKeys();
    }

    public void handleHelpScreen()
    {
        if(isBackHeld())
        {
            // Returns to whichever menu opened help, main or pause.
            screenState = previousScreen;
            updateSoftKeys();
            resetInputPoll(5);
        }
    }

    public void handleAboutScreen()
    {
        if(isBackHeld())
        {
            // About always returns to the main menu.
            screenState = 4;
            updateSoftKeys();
            resetInputPoll(9);
        }
    }

    public void handleTitleScreen()
    {
        // Any confirm key leaves the title: sound modes are set, the main menu is shown, and the
        // title image is released for garbage collection.
        if(isMenuSelectHeld() || isAcceptHeld())
        {
            resetInputPoll(1);
            soundManager.stopAll();
            setSfxMode(2);
            setMusicMode(0);
            menuCursor = 0;
            screenState = 4;
            introTicks = 0;
            updateSoftKeys();
            splashImage = null;
            System.gc();
        }
    }

    public void log(String s)
    {
        System.out.println(s);
    }

    public void checkInterruptPause()
    {
        // Catches interrupts that land mid-game. interrupted stays set until event 5, so until
        // then any return to gameplay is sent back to the pause menu on the next paint.
        if(screenState == 12 && interrupted)
        {
            stateFrames = 0;
            screenState = 10;
        }
    }

    public void paintScreen(Graphics g)
    {
        // The size check runs first, so an unsupported size switches to the warning before
        // anything is painted. Soft keys are drawn last, over every screen.
        onSizeChanged();
        checkInterruptPause();
        frameTick++;
        switch(screenState)
        {
            case 0:
                paintSplash(g);
                smallFont.drawString(g, "SPLASH PAGE", screenWidth >> 1, screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
                break;
            case 1:
                paintLogo(g);
                // After 2.5 s the client logo is dropped and either the jump logo or the sound
                // question follows. lastTickMs is zeroed so the next delay starts fresh.
                if(isLogoTimeElapsed())
                {
                    logoImage = null;
                    System.gc();
                    if(jumpLogoEnabled)
                    {
                        screenState = 2;
                        lastTickMs = 0L;
                        break;
                    }
                    screenState = 28;
                    setSelectedOption(0);
                    refreshMenuTitle();
                    lastTickMs = 0L;
                }
                break;
            case 2:
                paintLogo(g);
                if(isLogoTimeElapsed())
                {
                    jumpLogoImage = null;
                    System.gc();
                    screenState = 28;
                    setSelectedOption(0);
                    refreshMenuTitle();
                    lastTickMs = 0L;
                }
                break;
            case 3:
                paintTitle(g);
                break;
            case 4:
                paintMainMenu(g);
                break;
            case 5:
                paintHelp(g);
                break;
            case 7:
                paintLevelLoading(g);
                break;
            case 8:
                paintLoading(g);
                break;
            case 9:
                paintAbout(g);
                break;
            case 10:
                paintPauseMenu(g);
                break;
            case 11:
                paintSizeWarning(g);
                break;
            case 12:
                paintGame(g);
                break;
            case 13:
                paintEnterName(g);
                break;
            case 14:
                paintNewGameIntro(g);
                break;
            case 15:
                paintLevelObjective(g);
                break;
            case 16:
                paintHowToPlay(g);
                break;
            case 20:
                paintSoundPrompt(g);
                break;
            case 22:
                paintOptionsMenu(g);
                break;
            case 23:
                paintLeaderboardMenu(g);
                break;
            case 24:
                paintScoreNotice(g);
                break;
            case 25:
                paintOnlineScores(g);
                break;
            case 26:
                paintLevelComplete(g);
                break;
            case 27:
                paintLevelFailed(g);
                break;
            case 28:
                paintConfirmDialog(g);
                break;
            case 29:
                paintGameComplete(g);
                break;
            case 30:
                paintHighScores(g);
                break;
            case 31:
                paintLeaderboardRequest(g);
                break;
            case 32:
                paintLanguageMenu(g);
                break;
            case 33:
                paintLeaderboardResult(g);
                break;
            case 34:
                paintStartNote(g);
                break;
            default:
                break;
        }
        paintSoftKeys(g);
    }

    public boolean isLogoTimeElapsed()
    {
        // The first call with lastTickMs at 0 stamps the time. Later calls return true once 2500
        // ms have passed since that stamp.
        long currentTimeMillis = System.currentTimeMillis();
        if(lastTickMs == 0L)
        {
            lastTickMs = currentTimeMillis;
        }
        if(currentTimeMillis - lastTickMs >= 2500L)
        {
            return true;
        }
        return false;
    }

    public void updateSoftKeys()
    {
        // Values are frame indices into the soft key sprite set, and -1 hides a corner. Gameplay
        // shows a different left key while paused, and the language menu offers no back key when
        // it was opened from boot.
        switch(screenState)
        {
            case 4:
                softKeyLeft = 5;
                softKeyRight = 0;
                break;
            case 5:
                softKeyLeft = -1;
                softKeyRight = 3;
                break;
            case 9:
                softKeyLeft = -1;
                softKeyRight = 3;
                break;
            case 10:
                softKeyLeft = 5;
                softKeyRight = -1;
                break;
            case 12:
                if(paused)
                {
                    softKeyLeft = 5;
                    softKeyRight = -1;
                    break;
                }
                softKeyLeft = 4;
                softKeyRight = -1;
                break;
            case 13:
                softKeyLeft = 5;
                softKeyRight = 1;
                break;
            case 14:
                softKeyLeft = -1;
                softKeyRight = 6;
                break;
            case 15:
                softKeyLeft = 7;
                softKeyRight = -1;
                break;
            case 16:
                softKeyLeft = 7;
                softKeyRight = 1;
                break;
            case 20:
                softKeyLeft = 5;
                softKeyRight = 3;
                break;
            case 22:
                softKeyLeft = 5;
                softKeyRight = 3;
                break;
            case 23:
                softKeyLeft = 5;
                softKeyRight = 3;
                break;
            case 24:
                softKeyLeft = 5;
                softKeyRight = -1;
                break;
            case 25:
                softKeyLeft = -1;
                softKeyRight = 1;
                break;
            case 26:
                softKeyLeft = 5;
                softKeyRight = -1;
                break;
            case 27:
                softKeyLeft = 5;
                softKeyRight = 2;
                break;
            case 28:
                softKeyLeft = 5;
                softKeyRight = 2;
                break;
            case 29:
                softKeyLeft = -1;
                softKeyRight = 6;
                break;
            case 30:
                softKeyLeft = -1;
                softKeyRight = 3;
                break;
            case 31:
                softKeyLeft = -1;
                softKeyRight = 2;
                break;
            case 32:
                if(previousScreen == 8)
                {
                    softKeyLeft = 5;
                    softKeyRight = -1;
                    break;
                }
                softKeyLeft = 5;
                softKeyRight = 3;
                break;
            case 33:
                softKeyLeft = 5;
                softKeyRight = -1;
                break;
            case 34:
                softKeyLeft = 5;
                softKeyRight = -1;
                break;
            default:
                softKeyLeft = -1;
                softKeyRight = -1;
                break;
        }
    }

    public void paintSoftKeys(Graphics g)
    {
        // The left frame is drawn at the bottom-left and the right frame at the bottom-right. With
        // motoKeys the corners swap and each frame index is raised by 8. Example: left frame 5
        // becomes frame 13, drawn at the right corner.
        int leftX = 0;
        int leftY = this.screenHeight;
        int rightX = this.screenWidth;
        int rightY = this.screenHeight;
        int leftFrame = this.softKeyLeft;
        int rightFrame = this.softKeyRight;
        // swapped soft keys use the mirrored frames
        if(motoKeys)
        {
            rightX = 0;
            rightY = this.screenHeight;
            leftX = this.screenWidth;
            leftY = this.screenHeight;
            if(this.softKeyLeft != -1)
            {
                leftFrame += 8;
            }
            if(this.softKeyRight != -1)
            {
                rightFrame += 8;
            }
        }
        if(this.softKeyLeft != -1)
        {
            softKeySpriteSet.paintFrame(g, leftFrame, leftX, leftY, 0);
        }
        if(this.softKeyRight != -1)
        {
            softKeySpriteSet.paintFrame(g, rightFrame, rightX, rightY, 0);
        }
    }

    public void paintStartNote(Graphics g)
    {
        // Start note text fills the screen with 5% margins; confirm moves on.
        fillScreen(g, 0);
        int padding = percentOf(screenWidth, 5);
        paintScrollText(g, padding, 0, screenWidth - padding, screenHeight, false);
        handleStartNote();
    }

    public void handleStartNote()
    {
        // From the start note, the language menu comes next when several languages ship; otherwise
        // the logo chain.
        if(isSoftKeyLeftHeld() || isAcceptHeld() || isMenuSelectHeld())
        {
            resetInputPoll(34);
            if(multiLanguage)
            {
                menuCursor = languageIndex;
                screenState = 32;
            } else
            {
                goToNextScreen();
            }
            updateSoftKeys();
        }
    }

    public int getNameCursorX()
    {
        // X of the cursor: the left edge of the centred name plus the width of the text before
        // nameCursor. Example: a name 30 wide on a 128 screen starts at 49; with 12 pixels before
        // the cursor it is 61.
        int width = smallFont.bufferWidth(nameBuffer);
        int offset = smallFont.stringWidth(nameBuffer.toString().substring(0, nameCursor));
        return (screenWidth >> 1) - (width >> 1) + offset;
    }

    public int percentOf(int value, int percent)
    {
        // Integer percent, truncated: 87% of 128 is 111.
        return value * percent / 100;
    }

    public void drawPanel(Graphics g, int x, int y, int w, int h, int fillColor, int borderColor)
    {
        // Corner arcs are 15% of the width in both directions, each cut to half the side minus 2
        // when too large. Example: 100 by 20 gives arcs 15 wide and 8 high.
        int arcW = w * 15 / 100;
        int arcH = w * 15 / 100;
        if(arcW > w >> 1)
        {
            arcW = (w >> 1) - 2;
        }
        if(arcH > h >> 1)
        {
            arcH = (h >> 1) - 2;
        }
        g.setColor(fillColor);
        g.fillRoundRect(x, y, w, h, arcW, arcH);
        g.setColor(borderColor);
        g.drawRoundRect(x, y, w, h, arcW, arcH);
    }

    public void paintLoadingBar(Graphics g)
    {
        // Shows progress out of 40 across three quarters of the width, starting one eighth in.
        // State 7 uses loadProgress and boot uses introTicks. Example on 128 wide: 20 of 40 fills
        // 48 of 96 pixels from x 16.
        int progress = screenState == 7 ? loadProgress : introTicks;
        int barHeight = percentOf(screenHeight, 5);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        int barWidth = progress * (screenWidth - screenWidth / 4) / 40;
        g.setColor(65280);
        g.fillRect(screenWidth / 8, (screenHeight >> 1) - (barHeight >> 1), barWidth, barHeight);
        g.setColor(16777215);
        g.drawRect(screenWidth / 8, (screenHeight >> 1) - (barHeight >> 1), screenWidth - screenWidth / 4, barHeight);
        largeFont.drawString(g, textTable.getString(25), screenWidth >> 1, (screenHeight >> 1) + barHeight, Graphics.TOP | Graphics.HCENTER);
    }

    public void paintLoading(Graphics g)
    {
        // Boot loading, one step per frame. At 10 sound and the enabled logos load, at 15 the HUD
        // and soft key sprites, and after 40 the start note, the language menu or the logo chain
        // follows, in that order of preference.
        fillScreen(g, 0);
        paintLoadingBar(g);
        introTicks++;
        if(introTicks == 10)
        {
            log("Loading sounds");
            initSound();
            if(clientLogoEnabled || jumpLogoEnabled)
            {
                loadClientLogos();
            }
        } else if(introTicks == 15)
        {
            loadHudSprites();
            loadSoftKeySprites();
        } else if(introTicks != 20 && introTicks > 40)
        {
            introTicks = 0;
            // previousScreen becomes 8, so the language menu knows it came from boot.
            previousScreen = screenState;
            if(startNoteEnabled)
            {
                screenState = 34;
                refreshMenuTitle();
            } else if(multiLanguage)
            {
                menuCursor = languageIndex;
                screenState = 32;
            } else
            {
                goToNextScreen();
            }
            updateSoftKeys();
        }
    }

    public void goToNextScreen()
    {
        // Logo chain: the client logo, else the jump logo, else the sound question (confirm option
        // 0).
        if(clientLogoEnabled)
        {
            screenState = 1;
            lastTickMs = 0L;
        } else if(jumpLogoEnabled)
        {
            screenState = 2;
        } else
        {
            screenState = 28;
            setSelectedOption(0);
            refreshMenuTitle();
        }
    }

    public void paintConfirmDialog(Graphics g)
    {
        paintDialogBackground(g);
        int padding = percentOf(screenWidth, 10);
        paintTextPanel(g, 0, 0, screenWidth, screenHeight, padding);
        handleConfirmDialog();
    }

    public void paintSoundPrompt(Graphics g)
    {
        fillScreen(g, 0);
        smallFont.drawString(g, textTable.getString(52), screenWidth >> 1, screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
        handleSoundPrompt();
    }

    public void handleSoundPrompt()
    {
        // Both answers lead to the main menu.
        if(isSoftKeyLeftHeld() || isMenuSelectHeld() || isAcceptHeld())
        {
            resetInputPoll(20);
            log("Sound is Enable");
            screenState = 4;
            updateSoftKeys();
        } else
        if(isBackHeld())
        {
            resetInputPoll(20);
            log("Sound is Disable");
            screenState = 4;
            updateSoftKeys();
        }
    }

    public void paintEnterName(Graphics g)
    {
        // Centres a block of five text lines and ten gaps, with the gap sized so the block fills
        // half the height. Example: height 160 and font height 10 give a gap of (80 - 50) / 10 = 3
        // and a top y of 80 - 40 = 40.
        int height = smallFont.getHeight();
        int rows = 10;
        int lines = 5;
        fillScreen(g, 0);
        int gap = ((screenHeight >> 1) - height * lines) / rows;
        int centerX = screenWidth >> 1;
        int y = (screenHeight >> 1) - (gap * rows + height * lines >> 1);
        smallFont.drawString(g, textTable.getString(37), centerX, y, Graphics.TOP | Graphics.HCENTER);
        int scoreY = y + ((gap << 1) + height);
        smallFont.drawString(g, String.valueOf(finalScore), centerX, scoreY, Graphics.TOP | Graphics.HCENTER);
        int promptY = scoreY + (gap + height);
        smallFont.drawString(g, textTable.getString(68), centerX, promptY, Graphics.TOP | Graphics.HCENTER);
        int boxTop = promptY + (gap << 1) + height;
        // The box fits six wide letters plus the cursor.
        nameBoxWidth = smallFont.charWidth('W') * 6 + smallFont.charWidth('|');
        nameBoxX = (screenWidth >> 1) - (nameBoxWidth >> 1);
        nameBoxY = boxTop - gap;
        nameBoxHeight = smallFont.getHeight() + gap;
        int textLineY = nameBoxY + (nameBoxHeight >> 1) - (height >> 1);
        g.setColor(8421504);
        g.fillRect(nameBoxX, nameBoxY, nameBoxWidth, nameBoxHeight);
        // The buffer is created on the first paint if it is missing, before getNameCursorX reads
        // it.
        if(nameBuffer != null)
        {
            smallFont.drawString(g, nameBuffer.toString(), screenWidth >> 1, textLineY, Graphics.TOP | Graphics.HCENTER);
        } else
        {
            nameBuffer = new StringBuffer("");
        }
        int cursorX = getNameCursorX();
        blinkTimer++;
        if(blinkTimer > 2000)
        {
            blinkTimer = 0;
        }
        // The cursor is hidden for one frame in every blinkPeriod.
        if(blinkTimer % blinkPeriod != 0)
        {
            smallFont.drawChar(g, '|', cursorX, textLineY, Graphics.TOP | Graphics.HCENTER);
        }
        // Counts frames since the last multi-tap press, up to 30.
        if(keyRepeatTimer < 30)
        {
            keyRepeatTimer++;
        }
        // The error text stays up for 50 frames.
        if(showNameError)
        {
            if(nameErrorTicks < 50)
            {
                textPrinter.setText(smallFont, textTable.getString(63), screenWidth);
                textPrinter.paint(g, 0, textLineY + height + (gap << 1), Graphics.TOP | Graphics.HCENTER);
                nameErrorTicks++;
            } else
            {
                showNameError = false;
            }
        }
        handleNameInput();
    }

    public void setSelectedOption(int selectedOption)
    {
        this.selectedOption = selectedOption;
    }

    public void resetNameBuffer()
    {
        nameBuffer = new StringBuffer();
        nameKeyState = -1;
        keyRepeatTimer = 0;
        nameCursor = 0;
        lastNameKey = -1;
        charCycleIndex = -1;
        nameKey = -1;
    }

    // checks the name against the list of names that may not be used
    public boolean isBlockedName(String s)
    {
        // Blocked names come from a resource, one per line. The last character of each line is
        // dropped before a case-insensitive compare, and a line is tested only when its newline is
        // reached.
        byte[] bytes = ResourceLoader.getBytes(17408);
        String list = new String(bytes);
        String line = "";
        for(int i = 0; i < list.length(); i++)
        {
            char charAt = list.charAt(i);
            if(charAt != '\n')
            {
                line = line + charAt;
            } else
            {
                if(line.substring(0, line.length() - 1).toLowerCase().equals(s.toLowerCase()))
                {
                    return true;
                }
                line = "";
            }
        }
        return false;
    }

    // multi-tap name entry on the number keys
    public void handleNameInput()
    {
        // getNumericKey gives 1 to 10, so key is 0 to 9 into KEY_CHARS, or -2 when nothing is
        // held. -2 never matches lastNameKey's value of -1 for none.
        int key = getNumericKey() - 1;
        // Enters for a new key press while the cursor is under six, or for a repeat of the last
        // key before its 30-frame timeout ends.
        if(key >= 0 && nameCursor < 6 || lastNameKey == key && keyRepeatTimer != 30)
        {
            nameKey = key;
            // A different key inserts its first letter at the cursor and starts its timeout.
            if(lastNameKey != key && nameBuffer.length() < 6 && keyRepeatTimer <= 30)
            {
                charCycleIndex = 0;
                keyRepeatTimer = 0;
                lastNameKey = key;
                if(nameKey >= 0 && charCycleIndex >= 0 && nameKey < KEY_CHARS.length && charCycleIndex < KEY_CHARS[nameKey].length)
                {
                    nameBuffer = nameBuffer.insert(nameCursor, KEY_CHARS[nameKey][charCycleIndex]);
                    nameCursor++;
                }
            } else if(keyRepeatTimer >= 30)
            {
                // The same key after the timeout inserts its first letter as a new letter.
                charCycleIndex = 0;
                keyRepeatTimer = 0;
                if(nameKey >= 0 && charCycleIndex >= 0 && nameKey < KEY_CHARS.length && charCycleIndex < KEY_CHARS[nameKey].length && nameBuffer.length() < 6)
                {
                    nameBuffer = nameBuffer.insert(nameCursor, KEY_CHARS[nameKey][charCycleIndex]);
                    nameCursor++;
                }
            } else
            {
                // The same key within the timeout replaces the letter before the cursor with the
                // next letter on that key, wrapping around. Example: two quick presses of key
                // index k leave KEY_CHARS[k][1].
                charCycleIndex++;
                if(charCycleIndex >= KEY_CHARS[nameKey].length)
                {
                    charCycleIndex = 0;
                }
                if(nameKey >= 0 && charCycleIndex >= 0 && nameKey < KEY_CHARS.length && charCycleIndex < KEY_CHARS[nameKey].length)
                {
                    nameCursor--;
                    if(nameCursor >= 0)
                    {
                        nameBuffer = nameBuffer.deleteCharAt(nameCursor);
                        nameBuffer = nameBuffer.insert(nameCursor, KEY_CHARS[nameKey][charCycleIndex]);
                    }
                    nameCursor++;
                    keyRepeatTimer = 0;
                }
            }
            resetInputPoll(13);
        }
        if(isCursorLeftHeld())
        {
            resetInputPoll(13);
            nameCursor--;
            // Moving the cursor ends the multi-tap, so the next press inserts a new letter.
            keyRepeatTimer = 30;
            if(nameCursor < 0)
            {
                nameCursor = 0;
            }
        } else if(isCursorRightHeld())
        {
            resetInputPoll(13);
            nameCursor++;
            keyRepeatTimer = 30;
            if(nameCursor > nameBuffer.length())
            {
                nameCursor = nameBuffer.length();
            }
        } else if(isDeleteHeld() || isClearHeld())
        {
            resetInputPoll(13);
            // Deletes the letter before the cursor; at the start nothing changes.
            nameCursor--;
            if(nameCursor >= 0 && nameCursor < nameBuffer.length())
            {
                nameBuffer = nameBuffer.deleteCharAt(nameCursor);
                lastNameKey = -1;
            } else
            {
                nameCursor++;
            }
        }
        if(isSoftKeyLeftHeld() || isAcceptHeld())
        {
            resetInputPoll(13);
            // An empty name shows the error; a blocked name shows it and clears the buffer.
            if(nameBuffer.length() == 0)
            {
                showNameError = true;
                screenState = 13;
                nameErrorTicks = 0;
            } else
            {
                if(isBlockedName(nameBuffer.toString()))
                {
                    showNameError = true;
                    resetNameBuffer();
                    screenState = 13;
                    nameErrorTicks = 0;
                } else
                {
                    // Option 2 is set so that, with the leaderboard on, the dialog offers score
                    // submission. saveNameScore reads the buffer before it is cleared.
                    setSelectedOption(2);
                    showNameError = false;
                    saveNameScore();
                    resetNameBuffer();
                    previousScreen = 13;
                    if(leaderboardEnabled)
                    {
                        screenState = 28;
                        setSelectedOption(2);
                        refreshMenuTitle();
                    } else
                    {
                        screenState = 4;
                    }
                }
                updateSoftKeys();
            }
        } else if(isBackHeld())
        {
            // Back discards the name, and the score is not saved.
            resetInputPoll(13);
            setMusicMode(0);
            resetNameBuffer();
            screenState = 4;
            updateSoftKeys();
        }
        // Keeps the buffer at six characters at most.
        if(nameBuffer.length() > 5)
        {
            nameBuffer.setLength(6);
        }
    }

    public void paintLeaderboardRequest(Graphics g)
    {
        // Two phases, polled once per frame. Without a number, one request to midnUrl fetches it
        // and parseMsisdn checks it. With a number, one request submits finalScore under
        // playerName (mode 0) or asks for the board (mode 1), and the reply leads to the result
        // screen or the online list.
        paintDialogBackground(g);
        int padding = percentOf(screenWidth, 10);
        paintTextPanel(g, 0, 0, screenWidth, screenHeight, padding);
        if(msisdn != null && hasMsisdn)
        {
            if(!submitPending)
            {
                log("Request submit score Initiated");
                submitPending = true;
                submittedName = playerName;
                String url = leaderboardUrl;
                if(leaderboardMode == 0)
                {
                    // Query values are joined in as plain text.
                    url = url + "?ac=SubmitScore&midn=" + msisdn + "&gameid=" + gameId + "&name=" + submittedName + "&score=" + finalScore;
                } else if(leaderboardMode == 1)
                {
                    url = url + "?ac=ScoreBoard&midn=" + msisdn + "&gameid=" + gameId;
                }
                request.sendRequest(url, null, 0);
            } else if(request.done)
            {
                submitPending = false;
                // a request that failed has no reply
                String response = request.responseCode < 0 ? null : request.getResponse().trim();
                if(response != null)
                {
                    if(leaderboardMode == 0)
                    {
                        // Reply status "yes" in any case gives 76, "NO" in any case gives 77, and
                        // anything else gives 78.
                        String status = parseResponseStatus(response);
                        if(status.toLowerCase().equals("yes"))
                        {
                            resultCode = 76;
                        } else if(status.toUpperCase().equals("NO"))
                        {
                            resultCode = 77;
                        } else
                        {
                            resultCode = 78;
                        }
                        screenState = 33;
                        refreshMenuTitle();
                        updateSoftKeys();
                    } else if(leaderboardMode == 1)
                    {
                        // The board reply is parsed as a "#name,score#" list.
                        showOnlineScores(response);
                        screenState = 25;
                    }
                    updateSoftKeys();
                } else
                {
                    resultCode = 78;
                    screenState = 33;
                    refreshMenuTitle();
                    updateSoftKeys();
                }
            }
        } else
        {
            log("Need to fetch Mobile Number");
            if(!submitPending)
            {
                log("Request Initiated");
                submitPending = true;
                request.sendRequest(midnUrl, null, 0);
            } else if(request.done)
            {
                msisdn = request.getResponse().trim();
                parseMsisdn();
                submitPending = false;
                // With a number found, the next frame starts the score request.
                if(!hasMsisdn)
                {
                    resultCode = 78;
                    screenState = 33;
                    refreshMenuTitle();
                    updateSoftKeys();
                }
            }
        }
        handleLeaderboardBack();
    }

    public void handleLeaderboardBack()
    {
        // Back cancels polling and returns to the leaderboard submenu when that submenu opened
        // this screen, else to the main menu.
        if(isBackHeld())
        {
            resetInputPoll(31);
            // the next visit sends its own request
            submitPending = false;
            if(previousScreen == 23)
            {
                screenState = 23;
            } else
            {
                screenState = 4;
            }
        }
    }

    public void paintLeaderboardResult(Graphics g)
    {
        // After a submit that got a reply (76 or 77), and with the leaderboard on, the board is
        // fetched next. Errors and board views go back instead.
        paintDialogBackground(g);
        int padding = percentOf(screenWidth, 10);
        paintTextPanel(g, 0, 0, screenWidth, screenHeight, padding);
        if(isSoftKeyLeftHeld() || isMenuSelectHeld() || isAcceptHeld())
        {
            resetInputPoll(33);
            if(leaderboardMode == 0)
            {
                if(resultCode == 78)
                {
                    screenState = 4;
                } else if(leaderboardEnabled)
                {
                    leaderboardMode = 1;
                    screenState = 31;
                    refreshMenuTitle();
                } else
                {
                    screenState = 4;
                }
            } else if(leaderboardMode == 1)
            {
                if(previousScreen == 23)
                {
                    screenState = 23;
                } else
                {
                    screenState = 4;
                }
            }
            updateSoftKeys();
        }
    }

    // the number follows the first colon of the response
    public void parseMsisdn()
    {
        // Example: "x:12345" gives "12345" and hasMsisdn true. No colon, or a colon as the last
        // character, gives false.
        int colonIndex = msisdn.indexOf(':', 0);
        log(new StringBuffer("colonIndex ::").append(colonIndex).append(" Length::").append(msisdn.length()).toString());
        if(colonIndex != -1 && colonIndex != msisdn.length() - 1)
        {
            msisdn = msisdn.substring(colonIndex + 1).trim();
            hasMsisdn = true;
        } else
        {
            hasMsisdn = false;
        }
    }

    public String parseResponseStatus(String s)
    {
        // Returns the text before the first '#', or "NULL" for null or empty input. Example:
        // "yes#more" gives "yes".
        if(s != null && s.length() > 0)
        {
            // a reply with no '#' is all status
            return s.indexOf('#') < 0 ? s : s.substring(0, s.indexOf('#'));
        }
        return "NULL";
    }

    public void scrollMap()
    {
        // Two pixels per unpaused game frame; clampMapView wraps the view.
        mapX += 2;
    }

    public void updateLevelTimer()
    {
        // Turns wall time into level seconds. Elapsed milliseconds collect, and when they exceed
        // 1000 one second is taken off and the surplus kept, so at most one second goes per call.
        // Example: 70 ms frames reach 1050 after fifteen frames, timeLeft drops by one and 50 ms
        // carry over. A zero stamp only stamps.
        long currentTimeMillis = System.currentTimeMillis();
        if(lastTickMs != 0L)
        {
            long elapsed = currentTimeMillis - lastTickMs;
            timeAccumulator += elapsed;
            if(timeAccumulator + timeRemainder > 1000L)
            {
                timeLeft--;
                timeAccumulator = timeAccumulator + timeRemainder - 1000L;
                if(timeLeft <= 0)
                {
                    log("Time Up");
                    timeUp = true;
                }
            }
            lastTickMs = currentTimeMillis;
            timeRemainder = 0L;
        } else
        {
            lastTickMs = currentTimeMillis;
        }
    }

    public void updateSecondTimer()
    {
        // Collects elapsed time and wraps it to 0 each time it reaches 1000 ms.
        long currentTimeMillis = System.currentTimeMillis();
        if(lastSecondMs != 0L)
        {
            long elapsed = currentTimeMillis - lastSecondMs;
            pauseAccumulator += elapsed;
            if(pauseAccumulator >= 1000L)
            {
                pauseAccumulator = 0L;
            }
            lastSecondMs = currentTimeMillis;
        } else
        {
            lastSecondMs = currentTimeMillis;
        }
    }

    public void updateAlienSpawnInterval()
    {
        // Spreads the aliens still to come over the time left, and the +1 keeps the divisor above
        // zero. Example: 60 s with 10 aliens to go gives 60000 / 11 = 5454 ms. It is recomputed at
        // level start and after each timer bonus.
        alienSpawnInterval = timeLeft * 1000 / (alienMaxCount - alienSpawned + 1);
    }

    public void updateBonusSpawnInterval()
    {
        // Same spreading for timer bonuses.
        bonusSpawnInterval = timeLeft * 1000 / (bonusTimerMaxCount - bonusSpawned + 1);
    }

    public boolean shouldSpawnBonus()
    {
        // Same clock pattern as shouldSpawnAlien, for timer bonuses.
        boolean spawn = false;
        if(bonusSpawned >= bonusTimerMaxCount)
        {
            return false;
        }
        long currentTimeMillis = System.currentTimeMillis();
        if(lastBonusTickMs != 0L)
        {
            long elapsed = currentTimeMillis - lastBonusTickMs;
            bonusTimeAccum += elapsed;
            if(bonusTimeAccum + bonusTimeRemainder > bonusSpawnInterval)
            {
                bonusTimeAccum = bonusTimeAccum + bonusTimeRemainder - bonusSpawnInterval;
                bonusSpawned++;
                spawn = true;
            }
            lastBonusTickMs = currentTimeMillis;
            bonusTimeRemainder = 0L;
        } else
        {
            lastBonusTickMs = currentTimeMillis;
        }
        return spawn;
    }

    public boolean shouldSpawnAlien()
    {
        // True at most once per call, when the collected time passes alienSpawnInterval, keeping
        // the surplus; false after alienMaxCount spawns. The carried-in alienTimeRemainder is
        // added once and then cleared.
        boolean spawn = false;
        if(alienSpawned >= alienMaxCount)
        {
            return false;
        }
        long currentTimeMillis = System.currentTimeMillis();
        if(lastAlienTickMs != 0L)
        {
            long elapsed = currentTimeMillis - lastAlienTickMs;
            alienTimeAccum += elapsed;
            if(alienTimeAccum + alienTimeRemainder > alienSpawnInterval)
            {
                alienTimeAccum = alienTimeAccum + alienTimeRemainder - alienSpawnInterval;
                alienSpawned++;
                spawn = true;
            }
            lastAlienTickMs = currentTimeMillis;
            alienTimeRemainder = 0L;
        } else
        {
            lastAlienTickMs = currentTimeMillis;
        }
        return spawn;
    }

    public void resetTimers()
    {
        // Zeroes every stamp so the next timer calls restamp instead of counting paused time, and
        // restores the alien time saved at pause.
        lastTickMs = 0L;
        lastAlienTickMs = 0L;
        alienTimeRemainder = savedElapsedMs;
        lastBonusTickMs = 0L;
        lastSecondMs = 0L;
    }

    public void checkTrackingExpired()
    {
        // Switches off once timeLeft falls below trackingEndTime. Example: a capture at 40 s sets
        // 35, so the beam goes at 34 s; a timer bonus raises both values by 5.
        if(trackingBeam && trackingEndTime > timeLeft)
        {
            trackingEndTime = 0;
            trackingBeam = false;
        }
    }

    // a quarter of the value, rounded up
    public int quarterCeil(int value)
    {
        // Scales by 10 before dividing by four, so the tenths digit shows any remainder. Example:
        // 9 gives 90 >> 2 = 22, remainder 2, so 3; 8 gives 20, so exactly 2.
        int scaled = value * 10 >> 1 >> 1;
        int remainder = scaled % 10;
        int result = scaled / 10;
        if(remainder > 0)
        {
            result++;
        }
        return result;
    }

    public void paintHud(Graphics g)
    {
        // The level timer advances only here and only while unpaused, so the countdown runs only
        // while gameplay paints. Frame 11 is the HUD panel; its boxes are slots 0 time, 1
        // civilians left, 2 aliens captured and 3 level score, each text centred in its box and
        // lifted by a quarter of the font height.
        if(!paused)
        {
            updateLevelTimer();
        }
        int originX = screenWidth >> 1;
        int originY = 0;
        hudSpriteSet.paintFrame(g, 11, screenWidth >> 1, 0, 0);
        SpritePart frame = hudSpriteSet.getFrame(11);
        int rectCount = frame.getBoxCount();
        BoundingBox[] rects = BoundingBox.ensureArray(null, 5);
        for(int slotIndex = 0; slotIndex < rectCount; slotIndex++)
        {
            frame.getBoxes(0, rects, slotIndex);
            BoundingBox rect = rects[0];
            switch(slotIndex)
            {
                case 0:
                {
                    int offset = quarterCeil(hudFont.getHeight());
                    int y = originY + rect.y + (rect.height >> 1) - offset;
                    hudFont.drawString(g, String.valueOf(timeLeft), originX + rect.x + (rect.width >> 1), y, Graphics.TOP | Graphics.HCENTER);
                    break;
                }
                case 1:
                {
                    int offset = quarterCeil(hudFont.getHeight());
                    int y = originY + rect.y + (rect.height >> 1) - offset;
                    // Example: a limit of 3 with 1 captured shows "2/3"; the count never goes
                    // below 0.
                    int civiliansLeft = PARAMETER_TABLE[levelIndex][2] - civilianCaptureCounter;
                    if(civiliansLeft < 0)
                    {
                        civiliansLeft = 0;
                    }
                    hudFont.drawString(g, civiliansLeft + "/" + PARAMETER_TABLE[levelIndex][2],
                            originX + rect.x + (rect.width >> 1), y, Graphics.TOP | Graphics.HCENTER);
                    break;
                }
                case 2:
                {
                    int offset = quarterCeil(hudFont.getHeight());
                    int y = originY + rect.y + (rect.height >> 1) - offset;
                    int captured = this.alienCaptureCounter;
                    // Capped so that extra captures show as the target, for example "8/8".
                    if(captured > PARAMETER_TABLE[levelIndex][1])
                    {
                        captured = PARAMETER_TABLE[levelIndex][1];
                    }
                    hudFont.drawString(g, captured + "/" + PARAMETER_TABLE[levelIndex][1],
                            originX + rect.x + (rect.width >> 1), y, Graphics.TOP | Graphics.HCENTER);
                    break;
                }
                case 3:
                {
                    int offset = quarterCeil(hudFont.getHeight());
                    int y = originY + rect.y + (rect.height >> 1) - offset;
                    hudFont.drawString(g, String.valueOf(levelScore), originX + rect.x + (rect.width >> 1), y, Graphics.TOP | Graphics.HCENTER);
                    break;
                }
                default:
                    break;
            }
        }
    }

    public void updateSoundStart()
    {
        // Calls onNoopHook(1) on the second call after stateFrames is zeroed; counting stops at 2.
        if(stateFrames == 1)
        {
            onNoopHook(1);
        }
        if(stateFrames <= 1)
        {
            stateFrames++;
        }
    }

    public void paintGame(Graphics g)
    {
        // One game frame, in order: map, cannon (sets the beam origin), entities, needle and beam
        // (may capture), capture effects (score), tracking expiry, score, HUD (timer), then the
        // level-end check. Paused frames draw the info panel over the frozen world and wait for it
        // to be dismissed.
        count++;
        if(soundManager.isEnabled())
        {
            updateSoundStart();
        }
        updateSecondTimer();
        paintMap(g);
        paintCannon(g);
        paintEntities(g);
        paintNeedle(g);
        paintEffects(g);
        checkTrackingExpired();
        updateLevelScore();
        paintHud(g);
        checkLevelEnd();
        if(paused)
        {
            paintBonusInfo(g);
            handleInfoDismiss();
        } else
        {
            scrollMap();
            // checkLevelEnd may already have left state 12 and freed sprites, so game input is
            // read only while still in gameplay.
            if(screenState == 12)
            {
                handleGameInput();
            } else
            {
                resetInputPoll(12);
            }
        }
    }

    public void checkLevelEnd()
    {
        // Ends the level when time is up or the civilian limit is reached. It counts as won only
        // with the alien target met and the civilian limit not reached; a win saves the next
        // level, while a loss keeps levelIndex and also frees the map. With the cheat on, the
        // target is met every frame.
        if(cheatEnabled)
        {
            alienCaptureCounter = PARAMETER_TABLE[levelIndex][1];
        }
        if(timeUp || civilianCaptureCounter >= civilianMaxCaptureCounter)
        {
            if(soundManager.isPlaying())
            {
                soundManager.play(-1);
                soundManager.stopAll();
            }
            log(levelIndex + " alienCaptureCounter ::" + alienCaptureCounter + " winCount ::"
                    + PARAMETER_TABLE[levelIndex][1] + " civilianCaptureCounter ::" + civilianCaptureCounter
                    + " civilianMaxCaptureCounter ::" + civilianMaxCaptureCounter);
            if(alienCaptureCounter >= PARAMETER_TABLE[levelIndex][1] && civilianCaptureCounter < civilianMaxCaptureCounter)
            {
                applyTimeBonus(true);
                updateFinalScore();
                // updateFinalScore has just reloaded record 1, so this increment counts from the
                // saved level. Example: saved "2,1500,0" with totalScore 800 gives finalScore
                // 2300, levelIndex 3 and record "3,2300,0".
                levelIndex++;
                saveProgress();
                screenState = 26;
                stateFrames = 0;
                releaseLevelResources();
                loadCutscene();
                refreshMenuTitle();
                updateSoftKeys();
            } else
            {
                applyTimeBonus(false);
                updateFinalScore();
                screenState = 27;
                stateFrames = 0;
                releaseLevelResources();
                releaseMapResources();
                loadCutscene();
                refreshMenuTitle();
                updateSoftKeys();
            }
        }
    }

    public void updateFinalScore()
    {
        // Reloading record 1 also resets levelIndex and submitted to their saved values; then this
        // level's totalScore is added to the saved total.
        loadSavedGame();
        finalScore = grandTotal + totalScore;
    }

    public void updateLevelScore()
    {
        // 500 per alien and 10 per bonus. Example: 6 aliens and 2 bonuses give 3020.
        levelScore = alienCaptureCounter * 10 * 50 + (accuracyBonusCount + timerBonusCount) * 10;
    }

    public void applyTimeBonus(boolean won)
    {
        // A win adds 100 per second left to levelScore and 100 more to totalScore; a loss keeps
        // levelScore as it is. Example: 3020 with 12 s left gives 4220 and a totalScore of 4320.
        int timeBonus = won ? timeLeft * 100 : 0;
        log("Level score " + levelScore + " timeBonus ::" + timeBonus + "totalLevelTime ::" + timeLeft);
        levelScore += timeBonus;
        totalScore = levelScore + (won ? 100 : 0);
    }

    public void handleInfoDismiss()
    {
        // Dismissing the info page zeroes the timer stamps, so reading time does not count.
        if(isSoftKeyLeftHeld() || isAcceptHeld() || isMenuSelectHeld())
        {
            resetTimers();
            paused = false;
            updateSoftKeys();
            resetInputPoll(12);
        }
    }

    public void showBonusInfo()
    {
        // Freezes play and loads the info text for bonusInfoType, through the state 12 case of
        // refreshMenuTitle.
        paused = true;
        refreshMenuTitle();
        updateSoftKeys();
    }

    public void handleGameInput()
    {
        // Fire only sets a flag, which paintNeedle traces on the next frame. Pausing keeps
        // alienTimeRemainder for resetTimers.
        if(isMenuSelectHeld() || isAcceptHeld())
        {
            resetInputPoll(12);
            fireRequested = true;
        } else if(isSoftKeyLeftHeld())
        {
            soundManager.stopAll();
            stateFrames = 0;
            savedElapsedMs = alienTimeRemainder;
            screenState = 10;
            resetInputPoll(12);
        } else if(cheatEnabled && isCheatKeyHeld())
        {
            resetInputPoll(12);
            timeUp = true;
        }
    }

    public void initNeedle()
    {
        // Both needle groups start at 270 degrees stepping down, and the pulse restarts rising.
        beamPulseDir = 1;
        selectNeedleGroup();
        switch(needleGroup)
        {
            case 0:
                needleAngle = 270;
                needleDir = -1;
                break;
            case 1:
                needleAngle = 270;
                needleDir = -1;
                break;
            default:
                break;
        }
    }

    public void selectNeedleGroup()
    {
        // Levels 0 to 4 use the still needle and later levels the swinging one.
        needleGroup = levelIndex < 5 ? 0 : 1;
    }

    public void paintNeedle(Graphics g)
    {
        // A fire trace starts 5 degrees below the needle, so its three rays cover needle - 5,
        // needle and needle + 5. The flag is cleared at the end, so a press fires once.
        switch(needleGroup)
        {
            case 0:
                if(fireRequested)
                {
                    traceBeam(needleAngle - 5, true);
                }
                paintBeam(g);
                break;
            case 1:
                // the needle swings between 250 and 290 degrees
                if(!paused)
                {
                    if(needleDir == -1)
                    {
                        needleAngle--;
                        // Turns only after passing a limit, so the needle actually runs from 249
                        // to 291.
                        if(needleAngle < 250)
                        {
                            needleDir = 1;
                        }
                    } else if(needleDir == 1)
                    {
                        needleAngle++;
                        if(needleAngle > 290)
                        {
                            needleDir = -1;
                        }
                    }
                }
                if(fireRequested)
                {
                    traceBeam(needleAngle - 5, true);
                }
                paintBeam(g);
                break;
            default:
                break;
        }
        if(fireRequested)
        {
            fireRequested = false;
        }
    }

    public void paintBeam(Graphics g)
    {
        // Draws a fan of eleven lines one degree apart, from needle - 5 to needle + 5. Their
        // length is 15 when idle or beamLength on a fire frame, plus a pulse that bounces between
        // -1 and 7 while unpaused. With tracking on it also draws chevrons every 6 pixels along
        // the needle and refreshes beamLength each frame without capturing.
        int length = fireRequested ? beamLength : 15;
        if(!paused)
        {
            if(beamPulseDir == 1)
            {
                beamPulse++;
                if(beamPulse >= 7)
                {
                    beamPulseDir = -1;
                }
            } else if(beamPulseDir == -1)
            {
                beamPulse--;
                if(beamPulse < 0)
                {
                    beamPulseDir = 1;
                }
            }
        }
        int radius = length + beamPulse;
        for(int ray = 0; ray <= 10; ray++)
        {
            int endX = this.cannonX + radius * cos(needleAngle - (5 - ray)) / 10000;
            int endY = this.cannonY - radius * sin(needleAngle - (5 - ray)) / 10000;
            g.setColor(65280);
            g.drawLine(this.cannonX, this.cannonY, endX, endY);
        }
        if(trackingBeam)
        {
            int endY = this.cannonY - beamLength * sin(needleAngle) / 10000;
            int beamX = this.cannonX;
            int beamY = this.cannonY;
            if(!paused)
            {
                trackingPulse++;
                // A two-chevron highlight moves along the trail and starts again from the cannon.
                if(trackingPulse > (endY - this.cannonY) / 6)
                {
                    trackingPulse = 0;
                }
            }
            for(int segment = 1; segment <= (endY - this.cannonY) / 6; segment++)
            {
                int leftX = beamX - 2 * cos(needleAngle - 90) / 10000;
                int rightX = beamX + 2 * cos(needleAngle - 90) / 10000;
                int leftY = beamY + 2 * sin(needleAngle - 90) / 10000;
                int rightY = beamY - 2 * sin(needleAngle - 90) / 10000;
                int tipY = this.cannonY - sin(needleAngle) * (6 + 6 * segment) / 10000;
                int tipX = this.cannonX + cos(needleAngle) * (6 + 6 * segment) / 10000;
                beamY = this.cannonY - sin(needleAngle) * (6 + 6 * segment - 0) / 10000;
                beamX = this.cannonX + cos(needleAngle) * (6 + 6 * segment - 0) / 10000;
                // Segments just past trackingPulse get the first colour and the rest get the
                // second.
                if(segment > trackingPulse && segment < trackingPulse + 3)
                {
                    g.setColor(65280);
                } else
                {
                    g.setColor(16711680);
                }
                g.drawLine(leftX, leftY, tipX, tipY);
                g.drawLine(rightX, rightY, tipX, tipY);
            }
            traceBeam(needleAngle - 5, false);
        }
        // blinkOn flips every blinkPeriodMax frames.
        if(blinkCounter >= blinkPeriodMax)
        {
            blinkCounter = 0;
            blinkOn = !blinkOn;
        }
        blinkCounter++;
    }

    public int slope(int x1, int y1, int x2, int y2)
    {
        // Integer slope, truncated toward zero; callers check isVertical first.
        return (y2 - y1) / (x2 - x1);
    }

    public int intercept(int slope, int x, int y)
    {
        // Y where the line meets x = 0, from the truncated slope.
        return y - slope * x;
    }

    public boolean isVertical(int x1, int x2)
    {
        if(x2 - x1 == 0)
        {
            return true;
        }
        return false;
    }

    // casts three rays from the cannon and captures the nearest moving entity hit
    public void traceBeam(int angle, boolean capture)
    {
        // Each ray is a 50-pixel segment that only sets a direction; the line is then tested
        // against the middle row of each entity's box. The first ray with a hit ends the search,
        // and among its hits the one with the smallest lane y wins.
        int hitFound = 0;
        int rayLength = 50;
        int rays = 3;
        int maxHits = 10;
        int[][] hits = new int[maxHits][3];
        for(int ray = 0; ray < rays; ray++)
        {
            if(hitFound == 0)
            {
                hitFound = 0;
                int hitCount = 0;
                int rayAngle = angle + ray * 5;
                int startX = this.cannonX;
                int startY = this.cannonY;
                int endX = this.cannonX + rayLength * cos(rayAngle) / 10000;
                // Screen y grows downward, hence the minus on the sine term.
                int endY = this.cannonY - rayLength * sin(rayAngle) / 10000;
                int lineSlope = 0;
                int lineIntercept = 0;
                boolean vertical = isVertical(startX, endX);
                if(!vertical)
                {
                    lineSlope = slope(startX, startY, endX, endY);
                    lineIntercept = intercept(lineSlope, startX, startY);
                }
                for(int e = 0; e < entityBounds.length; e++)
                {
                    // Entities in state 3 cannot be hit. Each miss and each state 3 entity resets
                    // beamLength to the full screen height until a hit overrides it.
                    if(enemyData[e][4] == 3)
                    {
                        beamLength = screenHeight;
                    } else
                    {
                        int boxX = enemyData[e][1] / 10 + entityBounds[e][0];
                        int boxY = enemyData[e][2] + entityBounds[e][1];
                        int midY = boxY + (entityBounds[e][3] >> 1);
                        // X where the ray crosses the middle row of the box.
                        int lineX = vertical ? startX : (midY - lineIntercept) / lineSlope;
                        // Only moving entities, state 1, count as hits.
                        if(containsPoint(boxX, boxY, entityBounds[e][2], entityBounds[e][3], lineX, midY) && enemyData[e][4] == 1)
                        {
                            hitFound = 1;
                            hits[hitCount][0] = e;
                            hits[hitCount][1] = enemyData[e][2];
                            hits[hitCount][2] = midY;
                            hitCount++;
                        } else
                        {
                            beamLength = screenHeight;
                        }
                    }
                }
                if(hitFound != 0)
                {
                    // Forces the ray loop to end after this ray.
                    ray = rays;
                    int nearestY = screenHeight << 1;
                    int nearest = -99;
                    for(int h = 0; h < hitCount; h++)
                    {
                        if(nearestY > hits[h][1])
                        {
                            nearest = h;
                            nearestY = hits[h][1];
                        }
                    }
                    // The beam is cut at the middle of the chosen entity.
                    beamLength = hits[nearest][2] - this.cannonY;
                    // Captures only when fired and asked to; tracking traces pass false.
                    if(fireRequested && capture)
                    {
                        int target = hits[nearest][0];
                        // the first capture of each bonus type shows its info page
                        if(enemyData[target][6] == 1 && !civilianInfoShown)
                        {
                            civilianInfoShown = true;
                            bonusInfoType = enemyData[target][6];
                            showBonusInfo();
                        } else if(enemyData[target][6] == 2 && !accuracyInfoShown)
                        {
                            accuracyInfoShown = true;
                            bonusInfoType = enemyData[target][6];
                            showBonusInfo();
                        } else if(enemyData[target][6] == 3 && !timerInfoShown)
                        {
                            timerInfoShown = true;
                            bonusInfoType = enemyData[target][6];
                            showBonusInfo();
                        }
                        captureEntity(target);
                    }
                }
            }
        }
    }

    public void captureEntity(int index)
    {
        // State 2 plays the capture animation, and paintEntities hands the entity to a capture
        // effect afterwards. Transform 2 mirrors entities that move left.
        enemyData[index][4] = 2;
        enemySprites[index].setSpriteSet(enemySpriteSets[enemyData[index][5]]);
        enemySprites[index].setAnimation(animationForState(enemyData[index][4]));
        enemySprites[index].setTransform(enemyData[index][3] == -1 ? 2 : 0);
    }

    public boolean containsPoint(int x, int y, int w, int h, int px, int py)
    {
        // Edges on x are inclusive; on y the bottom edge is exclusive.
        if(px >= x && px <= x + w && py >= y && py < y + h)
        {
            return true;
        }
        return false;
    }

    public void paintCannon(Graphics g)
    {
        // The beam origin is the bottom-right corner of the first box of the current frame, plus
        // that box's column and row offsets and the cannon base. It is recomputed every frame
        // because the animation changes frame.
        cannonSprite.paint(g);
        if(!paused)
        {
            cannonSprite.update(this.motionTick);
        }
        SpritePart frame = cannonSprite.getCurrentFrame();
        rectBuffer = BoundingBox.ensureArray(null, 5);
        frame.getBoxes(0, rectBuffer, 0);
        BoundingBox rect = rectBuffer[0];
        int x1 = rect.x;
        int y = rect.y;
        int width = rect.width;
        int height = rect.height;
        int offsetX = rect.columnOffset(0);
        int offsetY = rect.rowOffset(0);
        cannonX = cannonBaseX + (offsetX + x1 + width);
        cannonY = cannonBaseY + (offsetY + y + height);
    }

    // returns entity indices ordered by their y position
    public int[][] sortEntitiesByY(int size)
    {
        int[][] order = new int[size][2];
        for(int i = 0; i < size; i++)
        {
            order[i][0] = i;
            order[i][1] = enemyData[i][2];
        }
        // Bubble sort by y; equal y values keep index order. Example: y 80, 40, 80 gives order 1,
        // 0, 2.
        for(int pass = 0; pass < size; pass++)
        {
            for(int k = 1; k < size - pass; k++)
            {
                if(order[k - 1][1] > order[k][1])
                {
                    int index = order[k - 1][0];
                    int y = order[k - 1][1];
                    order[k - 1][0] = order[k][0];
                    order[k - 1][1] = order[k][1];
                    order[k][0] = index;
                    order[k][1] = y;
                }
            }
        }
        return order;
    }

    public void paintEntities(Graphics g)
    {
        // Paints in y order, so lower lanes overlap upper ones. When update returns false for a
        // state 2 entity, the entity moves to state 3 and a capture effect starts from its
        // position; entities move after painting.
        int[][] order = sortEntitiesByY(enemyData.length);
        for(int i = 0; i < enemyData.length; i++)
        {
            int index = order[i][0];
            if(enemyData[index][4] < 3)
            {
                if(!paused && !enemySprites[index].update(motionTick) && enemyData[index][4] == 2)
                {
                    addEffect(0, index, enemyData[index][1], enemyData[index][2]);
                    enemyData[index][4] = 3;
                }
                enemySprites[index].paint(g);
            }
        }
        if(!paused)
        {
            updateEntities();
        }
    }

    public int randomInt(int bound)
    {
        // Returns 0 to bound - 1, or 0 for a bound of 0. A new generator is made per call, and the
        // remainder is made non-negative.
        FastRandom random = new FastRandom();
        int value = bound == 0 ? 0 : random.nextInt() % bound;
        return value < 0 ? value * -1 : value;
    }

    public void updateEntities()
    {
        // Per frame: a civilian when spacing allows, with an accuracy bonus added when one is
        // pending and the level quota allows; then an alien, or, only if no alien is due, a timer
        // bonus; then movement.
        tickCount++;
        if(canSpawnCivilian())
        {
            int type = 1;
            if(pendingBonus && accuracyBonusSpawned < PARAMETER_TABLE[levelIndex][3])
            {
                accuracyBonusSpawned++;
                pendingBonus = false;
                type = 2;
                spawnEntity(spawnIndex, 1);
                spawnIndex++;
            }
            // spawnEntity takes the first free slot, so spawnIndex matters only when no slot is
            // free.
            spawnEntity(spawnIndex, type);
            spawnIndex++;
        }
        if(shouldSpawnAlien())
        {
            spawnEntity(spawnIndex, 0);
            spawnIndex++;
        } else if(shouldSpawnBonus())
        {
            spawnEntity(spawnIndex, 3);
            spawnIndex++;
        }
        for(int i = 0; i < enemyData.length; i++)
        {
            if(enemyData[i][4] == 1)
            {
                // X is kept in tenths of a pixel. Example: speed 12 moving left lowers x by 12,
                // which is 1.2 pixels.
                enemyData[i][1] = enemyData[i][1] + enemyData[i][0] * enemyData[i][3];
                enemySprites[i].setX(enemyData[i][1] / 10);
                enemySprites[i].setY(enemyData[i][2]);
                enemySprites[i].getBounds(rectBuffer, 0);
                BoundingBox rect = rectBuffer[0];
                entityBounds[i][0] = rect.x;
                entityBounds[i][1] = rect.y;
                entityBounds[i][2] = rect.width;
                entityBounds[i][3] = rect.height;
                if(enemyData[i][4] != 4)
                {
                    // More than 50 pixels past the far edge the entity is freed, and an escaped
                    // alien queues an accuracy bonus.
                    if(enemyData[i][3] == -1 && enemyData[i][1] / 10 < -50)
                    {
                        enemyData[i][4] = 4;
                        if(enemyData[i][6] == 0)
                        {
                            pendingBonus = true;
                        }
                    } else if(enemyData[i][3] == 1 && enemyData[i][1] / 10 > screenWidth + 50)
                    {
                        enemyData[i][4] = 4;
                        if(enemyData[i][6] == 0)
                        {
                            pendingBonus = true;
                        }
                    }
                }
            }
        }
    }

    public void paintMap(Graphics g)
    {
        // Clamps before setView so the tile map never paints past its edges.
        clampMapView();
        tileMap.setView(mapX, mapY);
        tileMap.paint(g);
    }

    public void clampMapView()
    {
        // Past the right end the view jumps back to the repeat marker less a screen width plus 2,
        // so the map loops. Example: a marker at 600 on a 128 screen gives mapX 474. The vertical
        // view is clamped to the map.
        if(mapX + screenWidth > mapCols * tileWidth)
        {
            mapX = mapRepeatX - screenWidth + 2;
            log("After mapX ::" + mapX);
        } else if(mapX < 0)
        {
            mapX = 0;
        }
        if(mapY + screenHeight > mapRows * tileHeight)
        {
            mapY = mapRows * tileHeight - screenHeight;
            log("Exceeding map height");
        } else if(mapY < 0)
        {
            mapY = 0;
        }
    }

    public void setWrappedText(String s, int width, BitmapFont font)
    {
        textPrinter.setText(font, s, width);
        textPrinter.setLineSpacing(3);
    }

    public void loadFonts()
    {
        // Three fonts from three image lists: large for titles and menus, hud for the game panel,
        // small for lists and name entry.
        largeFontData = ResourceLoader.loadImages(14338);
        largeFont = BitmapFont.create(largeFontData);
        hudFontData = ResourceLoader.loadImages(14336);
        hudFont = BitmapFont.create(hudFontData);
        smallFontData = ResourceLoader.loadImages(14337);
        smallFont = BitmapFont.create(smallFontData);
    }

    public void loadLevelMap()
    {
        // Five maps cycle with levelIndex % 5. laneCount restarts at zero because onLocalEntity
        // appends lanes at that index, and the view is reset once mapYOffset is known.
        laneCount = 0;
        mapX = 0;
        switch(levelIndex % 5)
        {
            case 0:
                loadLevel(8195);
                break;
            case 1:
                loadLevel(9219);
                break;
            case 2:
                loadLevel(11267);
                break;
            case 3:
                loadLevel(12291);
                break;
            case 4:
                loadLevel(10243);
                break;
            default:
                break;
        }
        resetMapView();
    }

    public void resetMapView()
    {
        // The view starts at the left edge, scrolled down by mapYOffset.
        mapX = 0;
        mapY = mapYOffset;
    }

    public void loadSoftKeySprites()
    {
        // Soft key size is measured from frame 3; the loader cache is released once the images are
        // attached.
        softKeyImages = ResourceLoader.loadImages(15361);
        softKeySpriteSet = ResourceLoader.loadSpriteSet(15360);
        ResourceLoader.releaseCache();
        softKeySpriteSet.setImages(softKeyImages);
        SpritePart frame = softKeySpriteSet.getFrame(3);
        softKeyWidth = frame.width + 2;
        softKeyHeight = frame.height + 2;
        softKeySprite = new AnimatedSprite();
        softKeySprite.setSpriteSet(softKeySpriteSet);
    }

    public void loadHudSprites()
    {
        hudImages = ResourceLoader.loadImages(7169);
        hudSpriteSet = ResourceLoader.loadSpriteSet(7168);
        ResourceLoader.releaseCache();
        hudSpriteSet.setImages(hudImages);
        hudSprite = new AnimatedSprite();
        hudSprite.setSpriteSet(hudSpriteSet);
    }

    public void loadCutscene()
    {
        // The cutscene area is the full width by the top half less the soft key height, so
        // loadSoftKeySprites must have run first. Example: 160 high with a softKeyHeight of 14
        // gives 66.
        log("Here at load cutscene method");
        cutsceneImages = ResourceLoader.loadImages(13313);
        cutsceneSpriteSet = ResourceLoader.loadSpriteSet(13312);
        ResourceLoader.releaseCache();
        cutsceneSpriteSet.setImages(cutsceneImages);
        cutsceneSprite = new AnimatedSprite();
        cutsceneSprite.setSpriteSet(cutsceneSpriteSet);
        virtualWidth = screenWidth;
        virtualHeight = (screenHeight >> 1) - softKeyHeight;
        cutsceneOffsetX = 0;
        cutsceneY = screenHeight >> 1;
    }

    public void loadTextTable(int language)
    {
        // Maps a language index to a string table; an unknown index keeps the current table.
        switch(language)
        {
            case 0:
                textTable = ResourceLoader.loadStringTable(16384);
                break;
            case 1:
                textTable = ResourceLoader.loadStringTable(16385);
                break;
            case 2:
                textTable = ResourceLoader.loadStringTable(16387);
                break;
            case 3:
                textTable = ResourceLoader.loadStringTable(16386);
                break;
            case 4:
                textTable = ResourceLoader.loadStringTable(16390);
                break;
            case 5:
                textTable = ResourceLoader.loadStringTable(16388);
                break;
            case 6:
                textTable = ResourceLoader.loadStringTable(16389);
                break;
            default:
                break;
        }
        ResourceLoader.releaseCache();
    }

    public void fillBackground(Graphics g)
    {
        g.setColor(37702);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    public void paintPanel(Graphics g)
    {
        // Rounded panel at the position set by updatePanelLayout.
        g.setColor(0);
        g.fillRoundRect(panelX, panelY, panelWidth, panelHeight, panelCorner, panelCorner);
        g.setColor(16777215);
        g.drawRoundRect(panelX, panelY, panelWidth, panelHeight, panelCorner, panelCorner);
    }

    public void paintDialogBackground(Graphics g)
    {
        fillBackground(g);
    }

    public void paintPanelScreen(Graphics g)
    {
        fillBackground(g);
        paintPanel(g);
    }

    public void paintLogo(Graphics g)
    {
        // State 1 shows the client logo and state 2 the jump logo.
        fillScreen(g, 16777215);
        drawImage(g, screenState == 1 ? logoImage : jumpLogoImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
    }

    public void paintSplash(Graphics g)
    {
        fillScreen(g, 0);
    }

    public void paintTitle(Graphics g)
    {
        drawImage(g, splashImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
        introTicks++;
        // The prompt shows for the first half of each blinkPeriod: with 6, three frames on and
        // three off.
        if(introTicks % blinkPeriod < blinkPeriod >> 1)
        {
            largeFont.drawString(g, textTable.getString(1), screenWidth >> 1, screenHeight - screenHeight / 10, Graphics.BASELINE | Graphics.HCENTER);
        }
    }

    public void paintMainMenu(Graphics g)
    {
        fillBackground(g);
        paintMenuTitle(g);
        // Main menu ids run 2 to 7 with more games, else 2 to 6.
        if(moreGamesEnabled)
        {
            paintMenuItems(g, 2, 7);
            handleMainMenu(2, 7);
        } else
        {
            paintMenuItems(g, 2, 6);
            handleMainMenu(2, 6);
        }
    }

    public void paintLanguageMenu(Graphics g)
    {
        fillBackground(g);
        paintMenuTitle(g);
        paintMenuItems(g, 81, 87);
        handleLanguageMenu(81, 87);
    }

    public void paintOptionsMenu(Graphics g)
    {
        fillBackground(g);
        paintMenuTitle(g);
        // The language row 12 appears only when several languages ship.
        int last = multiLanguage ? 12 : 11;
        paintMenuItems(g, 9, last);
        handleOptionsMenu(9, last);
    }

    public void paintLeaderboardMenu(Graphics g)
    {
        fillBackground(g);
        paintMenuTitle(g);
        paintMenuItems(g, 60, leaderboardEnabled ? 61 : 60);
        handleLeaderboardMenu(60, leaderboardEnabled ? 61 : 60);
    }

    public void paintPauseMenu(Graphics g)
    {
        fillBackground(g);
        paintMenuTitle(g);
        paintMenuItems(g, 13, 17);
        handlePauseMenu(13, 17);
    }

    public void paintMenuTitle(Graphics g)
    {
        // Title text by state; any other state uses text 0.
        int titleId = 0;
        switch(screenState)
        {
            case 4:
                titleId = 28;
                break;
            case 10:
                titleId = 30;
                break;
            case 22:
                titleId = 90;
                break;
            case 23:
                titleId = 89;
                break;
            case 32:
                titleId = 88;
                break;
            default:
                break;
        }
        int y = screenHeight >> 3;
        largeFont.drawString(g, textTable.getString(titleId), screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
    }

    public void buildMenuItems(int first, int last)
    {
        // Builds consecutive ids from first to last. In the pause (10) and options (22) menus,
        // reaching id 14 or 9 raises first, so every later row skips one id, and the count drops
        // by one. Example: pause 13 to 17 gives 13, 14, 16, 17; options 9 to 11 gives 9, 11.
        menuItemCount = last - first + 1;
        menuItemIds = new int[menuItemCount];
        for(int k = 0; k < menuItemCount; k++)
        {
            menuItemIds[k] = first + k;
            if((screenState == 10 || screenState == 22) && (menuItemIds[k] == 14 || menuItemIds[k] == 9) && lastMenuState != screenState)
            {
                first++;
                lastMenuState = screenState;
            }
        }
        if(screenState == 10 || screenState == 22)
        {
            menuItemCount--;
        }
    }

    public void paintMenuItems(Graphics g, int first, int last)
    {
        // Rows are rebuilt only when the state changes. The block is centred with 2 pixels between
        // rows. Example: five rows of height 12 on 160 give a start of 46 + 6 = 52, with rows at
        // 48 + 14 * row.
        if(lastMenuState != screenState)
        {
            buildMenuItems(first, last);
            lastMenuState = screenState;
        }
        int height = largeFont.getHeight();
        int startY = (screenHeight - (menuItemCount * height + (menuItemCount - 1) * 2) >> 1) + (height >> 1);
        for(int row = 0; row < menuItemCount; row++)
        {
            int y = startY + row * (height + 2) - ((largeFont.getHeight() >> 1) - 2);
            if(row == menuCursor)
            {
                // The counter runs 0 to 10, and the bar shows while it is under 5 modulo
                // menuBlinkPeriod.
                menuBlink++;
                if(menuBlink > 10)
                {
                    menuBlink = 0;
                }
                if(menuBlink % menuBlinkPeriod < 5)
                {
                    g.setColor(65280);
                    g.fillRect(0, y - 2, screenWidth, height + 2);
                }
            }
            String label = textTable.getString(menuItemIds[row]);
            if(menuItemIds[row] != 9 && menuItemIds[row] != 14)
            {
                if(menuItemIds[row] == 11 && !progressSaved)
                {
                    // struck through when there is nothing to erase
                    int textHeight = largeFont.stringHeight(textTable.getString(11));
                    int textWidth = largeFont.stringWidth(textTable.getString(11));
                    largeFont.drawString(g, textTable.getString(menuItemIds[row]), screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
                    g.setColor(16711680);
                    int strikeY = y + (textHeight >> 1);
                    g.drawLine((screenWidth >> 1) - (textWidth >> 1), strikeY, (screenWidth >> 1) + (textWidth >> 1), strikeY);
                    g.drawLine((screenWidth >> 1) - (textWidth >> 1), strikeY + 1, (screenWidth >> 1) + (textWidth >> 1), strikeY + 1);
                } else if(menuItemIds[row] == 7)
                {
                    if(menuBlink % menuBlinkPeriod < 5)
                    {
                        largeFont.drawString(g, moreGamesName != null ? moreGamesName : textTable.getString(menuItemIds[row]), screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
                    }
                } else
                {
                    largeFont.drawString(g, textTable.getString(menuItemIds[row]), screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
                }
            } else
            {
                // Sound rows show on or off after their label.
                int stateText = soundManager.isEnabled() ? 26 : 27;
                String text = label + " " + textTable.getString(stateText);
                largeFont.drawString(g, text, screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    public void showMessage(String s, int width, BitmapFont font)
    {
        // Panel text is always wrapped with 3 pixels between lines.
        setWrappedText(s, width, font);
        textPrinter.setLineSpacing(3);
    }

    public void paintTextBox(Graphics g, int x, int y, int w, int h, int padding, boolean hasTitle, String title)
    {
        // Shows at most 3% of screenHeight lines, for example 4 at 160, centred, with two extra
        // line heights for an optional title. When the text overflows, one fewer line is clipped
        // and one more scroll step is allowed. Example: 10 lines with 4 visible give 7 steps. Up
        // and down scroll here, so screens that use it need no scroll handling of their own.
        int lineCount = textPrinter.getLineCount();
        int lineHeight = textPrinter.getLineHeight();
        int maxLines = screenHeight * 3 / 100;
        int visible = maxLines;
        if(lineCount < maxLines)
        {
            visible = lineCount;
        }
        int textLines = visible;
        if(hasTitle)
        {
            visible += 2;
        }
        int boxTextHeight = visible * lineHeight;
        int halfLine = lineHeight >> 1;
        int boxY = y + ((h >> 1) - (boxTextHeight >> 1)) - halfLine;
        int boxX = x + (padding >> 1 >> 1);
        int boxW = w - (padding >> 1);
        int boxH = boxTextHeight + (halfLine << 1);
        int clipY = boxY + halfLine;
        int clipH = boxH - (halfLine << 1);
        drawPanel(g, boxX, boxY, boxW, boxH, 0, 16777215);
        textY = y + ((h >> 1) - (boxTextHeight >> 1)) + (lineHeight >> 1 >> 1);
        this.textX = x + (padding >> 1);
        int hiddenLines = lineCount - textLines;
        if(hasTitle)
        {
            if(title != null)
            {
                largeFont.drawString(g, title, x + (w >> 1), boxY + (halfLine + (lineHeight << 1) >> 1) - (largeFont.getHeight() >> 1 >> 1), Graphics.TOP | Graphics.HCENTER);
            }
            textY += lineHeight << 1;
            clipY += lineHeight << 1;
            clipH -= lineHeight << 1;
        }
        if(textLines < lineCount)
        {
            clipH -= lineHeight;
            hiddenLines++;
        }
        // The clip keeps scrolled lines inside the box and is restored to the whole screen right
        // after.
        g.setClip(this.textX, clipY, w, clipH);
        textPrinter.paint(g, this.textX, textY - textScroll * lineHeight, Graphics.TOP | Graphics.HCENTER);
        int maxScroll = hiddenLines;
        g.setClip(0, 0, screenWidth, screenHeight);
        if(isDownHeld() || isKey8Held())
        {
            resetInputPoll(5);
            if(textScroll < maxScroll)
            {
                textScroll++;
            }
        } else if(isUpHeld() || isKey2Held())
        {
            resetInputPoll(5);
            if(textScroll > 0)
            {
                textScroll--;
            }
        }
        // Frame 6 marks more text below and frame 7 more above.
        if(textScroll < maxScroll)
        {
            hudSpriteSet.paintFrame(g, 6, screenWidth >> 1, boxY + boxH - halfLine, 0);
        }
        if(textScroll > 0)
        {
            hudSpriteSet.paintFrame(g, 7, screenWidth >> 1, boxY + boxH - halfLine, 0);
        }
    }

    public void paintTextPanel(Graphics g, int x, int y, int w, int h, int padding)
    {
        // Like paintTextBox, but fixed at five lines, with no title and no overflow adjustment.
        // Example: 8 lines allow 3 steps.
        int lineCount = textPrinter.getLineCount();
        int lineHeight = textPrinter.getLineHeight();
        int maxLines = 5;
        int visible = maxLines;
        if(lineCount < maxLines)
        {
            visible = lineCount;
        }
        int textHeight = visible * lineHeight;
        drawPanel(g, x + (padding >> 1 >> 1), y + ((h >> 1) - (textHeight >> 1)) - (lineHeight >> 1), w - (padding >> 1), lineHeight * visible + lineHeight, 0,
                16777215);
        textY = y + ((h >> 1) - (textHeight >> 1)) + (lineHeight >> 1 >> 1);
        this.textX = x + (padding >> 1);
        g.setClip(this.textX, textY, w, textHeight);
        textPrinter.paint(g, this.textX, textY - textScroll * lineHeight, Graphics.TOP | Graphics.HCENTER);
        g.setClip(0, 0, screenWidth, screenHeight);
        int maxScroll = lineCount - visible;
        if(isDownHeld() || isKey8Held())
        {
            resetInputPoll(5);
            if(textScroll < maxScroll)
            {
                textScroll++;
            }
        } else if(isUpHeld() || isKey2Held())
        {
            resetInputPoll(5);
            if(textScroll > 0)
            {
                textScroll--;
            }
        }
        if(textScroll < maxScroll)
        {
            hudSpriteSet.paintFrame(g, 6, screenWidth >> 1, y + h - lineHeight, 0);
        }
        if(textScroll > 0)
        {
            hudSpriteSet.paintFrame(g, 7, screenWidth >> 1, y + h - lineHeight, 0);
        }
    }

    public void paintScrollText(Graphics g, int x, int y, int w, int h, boolean compact)
    {
        // Full-height text. The line count is taken as one higher; when the text does not fit, two
        // rows stay free, four when compact. Example: 160 high with 12-pixel lines fits 13, so 20
        // lines (21 counted) show 11 with 9 scroll steps.
        int lineCount = textPrinter.getLineCount() + 1;
        int lineHeight = textPrinter.getLineHeight();
        int fit = h / lineHeight;
        int visible = fit;
        if(lineCount < fit)
        {
            visible = lineCount;
        } else
        {
            visible -= 2;
            if(compact)
            {
                visible -= 2;
            }
        }
        int textHeight = visible * lineHeight;
        textY = y + ((h >> 1) - (textHeight >> 1));
        this.textX = x;
        g.setClip(this.textX, textY, w, textHeight);
        textPrinter.paint(g, this.textX, textY - textScroll * lineHeight, Graphics.TOP | Graphics.HCENTER);
        int maxScroll = lineCount - visible - 1;
        g.setClip(0, 0, screenWidth, screenHeight);
        if(isDownHeld() || isKey8Held())
        {
            resetInputPoll(5);
            if(textScroll < maxScroll)
            {
                textScroll++;
            }
        } else if(isUpHeld() || isKey2Held())
        {
            resetInputPoll(5);
            if(textScroll > 0)
            {
                textScroll--;
            }
        }
        if(textScroll < maxScroll)
        {
            hudSpriteSet.paintFrame(g, 6, screenWidth >> 1, y + h - lineHeight, 0);
        }
        if(textScroll > 0)
        {
            hudSpriteSet.paintFrame(g, 7, screenWidth >> 1, y + h - lineHeight, 0);
        }
    }

    public void paintLevelObjective(Graphics g)
    {
        // Cutscene frame 2 sits behind the objective text; confirm starts level loading.
        fillBackground(g);
        cutsceneSpriteSet.paintFrame(g, 2, screenWidth >> 1, screenHeight >> 1, 0);
        int padding = percentOf(virtualWidth, 10);
        paintTextBox(g, 0, 0, screenWidth, screenHeight, padding, false, null);
        handleLevelObjective();
    }

    public void handleLevelObjective()
    {
        if(isSoftKeyLeftHeld() || isAcceptHeld() || isMenuSelectHeld())
        {
            // Loading restarts from step 0.
            resetInputPoll(16);
            screenState = 7;
            loadProgress = 0;
            updateSoftKeys();
        }
    }

    public void paintHowToPlay(Graphics g)
    {
        paintDialogBackground(g);
        int padding = percentOf(screenWidth, 10);
        paintTextBox(g, 0, 0, screenWidth, screenHeight, padding, false, null);
        handleHowToPlay();
    }

    public void handleHowToPlay()
    {
        // Back returns to the main menu; confirm goes to the level objective.
        if(isBackHeld())
        {
            resetInputPoll(16);
            screenState = 4;
            updateSoftKeys();
            log("Move to how to play");
        } else if(isSoftKeyLeftHeld() || isMenuSelectHeld() || isAcceptHeld())
        {
            resetInputPoll(16);
            screenState = 15;
            refreshMenuTitle();
            updateSoftKeys();
            log("Move to Level Objective");
        }
    }

    public void paintBonusInfo(Graphics g)
    {
        // Drawn over the frozen game frame with no background fill.
        int padding = percentOf(screenWidth, 10);
        paintTextPanel(g, 0, 0, screenWidth, screenHeight, padding);
    }

    public void paintNewGameIntro(Graphics g)
    {
        paintDialogBackground(g);
        int padding = percentOf(screenWidth, 10);
        paintTextBox(g, 0, 0, screenWidth, screenHeight, padding, false, null);
        handleNewGameIntro();
    }

    public void paintLevelFailed(Graphics g)
    {
        // Level failed: sound 0 plays on the first frame only, with cutscene frame 1 behind the
        // text.
        stateFrames++;
        if(stateFrames == 1 && soundManager.isEnabled())
        {
            soundManager.play(0);
        }
        fillBackground(g);
        cutsceneSpriteSet.paintFrame(g, 1, screenWidth >> 1, screenHeight >> 1, 0);
        int padding = percentOf(virtualWidth, 10);
        paintTextBox(g, 0, 0, screenWidth, screenHeight, padding, false, null);
        handleLevelFailed();
    }

    public void paintLevelComplete(Graphics g)
    {
        // Level complete: sound 2 plays on the first frame, with cutscene frame 0 behind the text.
        stateFrames++;
        if(soundManager.isEnabled() && stateFrames == 1)
        {
            soundManager.play(2);
        }
        fillBackground(g);
        cutsceneSpriteSet.paintFrame(g, 0, screenWidth >> 1, screenHeight >> 1, 0);
        int padding = percentOf(virtualWidth, 10);
        paintTextBox(g, 0, 0, screenWidth, screenHeight, padding, false, null);
        handleLevelComplete();
    }

    public void paintGameComplete(Graphics g)
    {
        paintDialogBackground(g);
        int padding = percentOf(screenWidth, 10);
        paintTextBox(g, 0, 0, screenWidth, screenHeight, padding, false, null);
        handleGameComplete();
    }

    public void handleGameComplete()
    {
        // Only back leaves. The finished game's progress record is deleted before the high-score
        // check.
        if(isBackHeld())
        {
            soundManager.stopAll();
            onNoopHook(2);
            setVoiceMode(2);
            setAmbientMode(2);
            onUnusedKey(2);
            resetInputPoll(29);
            log("Deleting record");
            recordStore.delete(1);
            hasSavedGame = false;
            checkHighScore();
        }
    }

    public void handleNewGameIntro()
    {
        // Back and confirm both go on to how-to-play.
        if(isBackHeld() || isMenuSelectHeld() || isAcceptHeld())
        {
            resetInputPoll(14);
            screenState = 16;
            refreshMenuTitle();
            updateSoftKeys();
            log("Move to how to play");
        }
    }

    public void paintAbout(Graphics g)
    {
        paintDialogBackground(g);
        int padding = percentOf(screenWidth, 10);
        paintTextBox(g, 0, 0, screenWidth, screenHeight, padding, true, textTable.getString(48));
        handleAboutScreen();
    }

    public void paintHelp(Graphics g)
    {
        paintDialogBackground(g);
        int padding = percentOf(screenWidth, 10);
        paintTextBox(g, 0, 0, screenWidth, screenHeight, padding, true, textTable.getString(50));
        handleHelpScreen();
    }

    public void showOnlineScores(String s)
    {
        // Lays out the online list like the local one, parses the reply and finds the player's
        // row.
        nameX = 10 + (panelWidth >> 2);
        scoreX = screenWidth - (10 + (panelWidth >> 2));
        textY = (screenHeight >> 1) - (panelHeight >> 1) + 10;
        textX = (screenWidth >> 1) - (panelWidth >> 1) + 10;
        // Rows that fit are the panel height in small-font lines less 8. Example: 124 with a
        // 10-pixel font gives 4.
        visibleLines = panelHeight / smallFont.getHeight() - 8;
        scrollTop = 0;
        parseScoreList(s);
        hasScores = true;
        highlightRow = findPlayerRank();
    }

    public int findPlayerRank()
    {
        // Returns -1 when there is no name to look for, the row index when both name and score
        // match, and 99 when not found.
        loadCurrentScore();
        if(currentScoreName.equals("#"))
        {
            return -1;
        }
        for(int i = 0; i < scoreNames.length; i++)
        {
            if(scoreNames[i].equals(currentScoreName) && scoreValues[i] == currentScore)
            {
                return i;
            }
        }
        return 99;
    }

    public void paintOnlineScores(Graphics g)
    {
        // Online list: a title, column headers, a rule, then rows with scroll arrows, or an empty
        // message.
        if(savedScreen == 30)
        {
            savedScreen = 4;
            prepareScoreScreen();
        }
        paintPanelScreen(g);
        largeFont.drawString(g, textTable.getString(33), screenWidth >> 1, textY, Graphics.TOP | Graphics.HCENTER);
        smallFont.drawString(g, textTable.getString(34), nameX, textY + largeFont.getHeight(), Graphics.TOP | Graphics.HCENTER);
        smallFont.drawString(g, textTable.getString(35), scoreX, textY + largeFont.getHeight(), Graphics.TOP | Graphics.HCENTER);
        g.setColor(11271964);
        g.drawLine(textX, textY + largeFont.getHeight() + smallFont.getHeight(), screenWidth - textX, textY + largeFont.getHeight() + smallFont.getHeight());
        if(hasScores)
        {
            if(scoreNames.length < visibleLines)
            {
                paintOnlineScoreRows(g, 0, scoreNames.length);
            } else
            {
                paintOnlineScoreRows(g, scrollTop, visibleLines + scrollTop);
                if(scrollTop < scoreNames.length - visibleLines)
                {
                    hudSpriteSet.paintFrame(g, 6, screenWidth >> 1, screenHeight - 10, 0);
                }
                if(scrollTop > 0)
                {
                    hudSpriteSet.paintFrame(g, 7, screenWidth >> 1, screenHeight - 10, 0);
                }
            }
        } else
        {
            smallFont.drawString(g, textTable.getString(75), screenWidth >> 1, screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
        }
        handleScoresScroll();
    }

    public void handleScoresScroll()
    {
        // Back always goes to the main menu; scrolling stops at scoreNames.length - visibleLines.
        if(isBackHeld())
        {
            screenState = 4;
            updateSoftKeys();
            resetInputPoll(25);
        } else if(isUpHeld() || isKey2Held())
        {
            if(scrollTop > 0)
            {
                scrollTop--;
            }
            resetInputPoll(25);
        } else if(isDownHeld() || isKey8Held())
        {
            if(scrollTop < scoreNames.length - visibleLines)
            {
                scrollTop++;
            }
            resetInputPoll(25);
        }
    }

    public void paintOnlineScoreRows(Graphics g, int first, int last)
    {
        if(hasScores)
        {
            for(int row = first; row < last; row++)
            {
                // Row y starts two large-font lines below textY and steps one large-font line per
                // row from first.
                int rowY = textY + largeFont.getHeight() + largeFont.getHeight() * (row + 1) - largeFont.getHeight() * first;
                if(highlightRow != row)
                {
                    smallFont.drawString(g, scoreNames[row], nameX, rowY, Graphics.TOP | Graphics.HCENTER);
                    smallFont.drawString(g, String.valueOf(scoreValues[row]), scoreX, rowY, Graphics.TOP | Graphics.HCENTER);
                } else
                {
                    // the player's own row blinks
                    blinkTimer++;
                    if(blinkTimer > 100)
                    {
                        blinkTimer = 0;
                    }
                    if(blinkTimer % blinkPeriod != 0)
                    {
                        smallFont.drawString(g, scoreNames[row], nameX, rowY, Graphics.TOP | Graphics.HCENTER);
                        smallFont.drawString(g, String.valueOf(scoreValues[row]), scoreX, rowY, Graphics.TOP | Graphics.HCENTER);
                    }
                }
            }
            // A row of 10 or more, including 99 for not listed, shows the player's entry
            // separately at the bottom.
            if(highlightRow >= 10)
            {
                g.setColor(11271964);
                g.drawLine(textX, screenHeight - textY - smallFont.getHeight(), screenWidth - textX, screenHeight - textY - smallFont.getHeight());
                smallFont.drawString(g, currentScoreName, nameX, screenHeight - textY, Graphics.BASELINE | Graphics.HCENTER);
                smallFont.drawString(g, String.valueOf(currentScore), scoreX, screenHeight - textY, Graphics.BASELINE | Graphics.HCENTER);
            }
        }
    }

    // reads the player's name and score from the first stored high score
    public void loadCurrentScore()
    {
        // A name from this session wins; otherwise the first entry of record 0 is parsed. Example:
        // "#AB,500#CD,300#" gives AB and 500; no record gives "#" and 0.
        if(playerName != null && playerName.length() > 0)
        {
            currentScoreName = playerName;
            currentScore = finalScore;
        } else
        {
            String s = recordStore.load(0);
            if(!s.equals("NULL"))
            {
                String name = "";
                int i;
                for(i = 1; i < s.indexOf(','); i++)
                {
                    name = name + s.charAt(i);
                }
                currentScoreName = name;
                String score = "";
                i++;
                for(; i < s.indexOf('#', 1); i++)
                {
                    score = score + s.charAt(i);
                }
                currentScore = parseInt(score, 0);
                return;
            }
            currentScoreName = "#";
            currentScore = 0;
        }
    }

    public void prepareScoreScreen()
    {
        // Column x positions sit 10 pixels plus a quarter of the panel width in from each screen
        // edge; text starts 10 pixels inside the panel.
        nameX = 10 + (panelWidth >> 2);
        scoreX = screenWidth - (10 + (panelWidth >> 2));
        textY = (screenHeight >> 1) - (panelHeight >> 1) + 10;
        textX = (screenWidth >> 1) - (panelWidth >> 1) + 10;
        visibleLines = panelHeight / smallFont.getHeight() - 8;
        scrollTop = 0;
        String s = recordStore.load(0);
        if(!s.equals("NULL"))
        {
            parseScoreList(s);
            hasScores = true;
        } else
        {
            hasScores = false;
        }
    }

    public void paintHighScores(Graphics g)
    {
        // savedScreen 30 means the size warning interrupted this screen, so the layout and list
        // are rebuilt once.
        if(savedScreen == 30)
        {
            savedScreen = 4;
            prepareScoreScreen();
        }
        paintPanelScreen(g);
        largeFont.drawString(g, textTable.getString(69), screenWidth >> 1, textY, Graphics.TOP | Graphics.HCENTER);
        smallFont.drawString(g, textTable.getString(34), nameX, textY + largeFont.getHeight(), Graphics.TOP | Graphics.HCENTER);
        smallFont.drawString(g, textTable.getString(35), scoreX, textY + largeFont.getHeight(), Graphics.TOP | Graphics.HCENTER);
        g.setColor(11271964);
        g.drawLine(textX, textY + largeFont.getHeight() + smallFont.getHeight(), screenWidth - textX, textY + largeFont.getHeight() + smallFont.getHeight());
        if(hasScores)
        {
            if(scoreNames.length < visibleLines)
            {
                paintHighScoreRows(g, 0, scoreNames.length);
            } else
            {
                paintHighScoreRows(g, scrollTop, visibleLines + scrollTop);
            }
        } else
        {
            smallFont.drawString(g, textTable.getString(70), screenWidth >> 1, screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
        }
        handleScoresInput();
    }

    public void handleScoresInput()
    {
        // Back returns to whichever screen opened the list; scrolling works only when there are
        // scores.
        if(isBackHeld())
        {
            screenState = previousScreen;
            updateSoftKeys();
            resetInputPoll(30);
        } else if(hasScores)
        {
            if(isUpHeld() || isKey2Held())
            {
                if(scrollTop > 0)
                {
                    scrollTop--;
                }
                resetInputPoll(30);
            } else if(isDownHeld() || isKey8Held())
            {
                if(scrollTop < scoreNames.length - visibleLines)
                {
                    scrollTop++;
                }
                resetInputPoll(30);
            }
        }
    }

    public void paintHighScoreRows(Graphics g, int first, int last)
    {
        if(hasScores)
        {
            int row;
            for(row = first; row < last; row++)
            {
                smallFont.drawString(g, scoreNames[row], nameX, textY + largeFont.getHeight() + largeFont.getHeight() * (row + 1) - largeFont.getHeight() * first, Graphics.TOP | Graphics.HCENTER);
                smallFont.drawString(g, String.valueOf(scoreValues[row]), scoreX,
                        textY + largeFont.getHeight() + largeFont.getHeight() * (row + 1) - largeFont.getHeight() * first, Graphics.TOP | Graphics.HCENTER);
            }
            // After the loop, row is one past the last row drawn, so the arrows sit just below the
            // list.
            if(scrollTop < scoreNames.length - visibleLines)
            {
                hudSpriteSet.paintFrame(g, 6, screenWidth >> 1,
                        textY + largeFont.getHeight() + hudSpriteSet.getFrame(6).rowOffset(0) + largeFont.getHeight() * (row + 1) - largeFont.getHeight() * first, 0);
            }
            if(scrollTop > 0)
            {
                hudSpriteSet.paintFrame(g, 7, screenWidth >> 1,
                        textY + largeFont.getHeight() + hudSpriteSet.getFrame(7).rowOffset(0) + largeFont.getHeight() * (row + 1) - largeFont.getHeight() * first, 0);
            }
        }
    }

    // parses "#name,score#name,score#..." into scoreNames and scoreValues
    public void parseScoreList(String s)
    {
        // Counts the '#' after the leading one to size the arrays, then reads names up to ',' and
        // scores up to '#'. Example: "#A,5#B,3#" gives two entries. Empty input leaves the arrays
        // as they were.
        int entries = 0;
        int length = s.length();
        if(length > 0)
        {
            for(int i = 1; i < length; i++)
            {
                if(s.charAt(i) == '#')
                {
                    entries++;
                }
            }
            scoreNames = new String[entries];
            scoreValues = new int[entries];
            int pos = 1;
            String token = "";
            int entry = 0;
            while(pos < length)
            {
                char charAt = s.charAt(pos);
                if(charAt != ',' && charAt != '#')
                {
                    token = token + charAt;
                    pos++;
                    continue;
                }
                if(charAt == ',')
                {
                    scoreNames[entry] = token;
                    token = "";
                    pos++;
                    continue;
                }
                if(charAt == '#')
                {
                    scoreValues[entry] = parseInt(token, 0);
                    token = "";
                    pos++;
                    entry++;
                }
            }
        }
    }

    public void paintScoreNotice(Graphics g)
    {
        // Panel with a blinking notice and a score label.
        paintPanelScreen(g);
        blinkTimer++;
        if(blinkTimer > 100)
        {
            blinkTimer = 0;
        }
        if(blinkTimer % blinkPeriod != 0)
        {
            smallFont.drawString(g, textTable.getString(39), screenWidth >> 1, (screenHeight >> 1) - (10 + smallFont.getHeight()), Graphics.TOP | Graphics.HCENTER);
        }
        largeFont.drawString(g, textTable.getString(37), screenWidth >> 1, (screenHeight >> 1) + (largeFont.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
        largeFont.drawString(g, "300", screenWidth >> 1, (screenHeight >> 1) + largeFont.getHeight() + (largeFont.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
    }

    public void paintSizeWarning(Graphics g)
    {
        // Size warning text with 5% margins; the soft keys are refreshed every frame.
        fillScreen(g, 0);
        int padding = screenWidth * 5 / 100;
        paintScrollText(g, padding, 0, screenWidth - (padding << 1), screenHeight, false);
        updateSoftKeys();
    }

    public void loadCannon()
    {
        // The cannon is centred and placed at cannonBaseY, so the map must be loaded first.
        cannonImages = ResourceLoader.loadImageBundle(6147).getImages();
        cannonSpriteSet = ResourceLoader.loadSpriteSet(6144);
        ResourceLoader.releaseCache();
        cannonSpriteSet.setImages(cannonImages);
        cannonSprite = new AnimatedSprite();
        cannonSprite.setSpriteSet(cannonSpriteSet);
        cannonSprite.setX(screenWidth >> 1);
        cannonSprite.setY(cannonBaseY);
        cannonSprite.setAnimation(0);
        cannonSprite.setTransform(0);
        fireRequested = false;
    }

    // loads one sprite set per loading step: level aliens, then civilians, then bonuses
    public void loadEnemySprites(int step)
    {
        // Sprite sets are laid out as the level's alien types, three civilians, then the accuracy
        // and timer bonuses, matching the indexes spawnEntity picks. Each id table row holds image
        // and sprite set ids in pairs.
        int alienTypes = LEVEL_SPRITE_IDS[levelIndex].length / 2;
        int setCount = alienTypes + 3 + 2;
        // Step 22 must come first, since it creates the arrays the later steps fill. Example: two
        // alien types give seven sets, loaded at steps 22 to 28, and steps 29 to 32 load nothing.
        if(step == 22)
        {
            enemyImages = new SpriteFrame[setCount][];
            enemySpriteSets = new SpriteSet[setCount];
        }
        if(step - 22 < setCount)
        {
            int set = step - 22;
            if(set < alienTypes)
            {
                ImageBundle bundle = ResourceLoader.loadImageBundle(LEVEL_SPRITE_IDS[levelIndex][set * 2]);
                enemyImages[set] = bundle.getImages();
                enemySpriteSets[set] = ResourceLoader.loadSpriteSet(LEVEL_SPRITE_IDS[levelIndex][1 + set * 2]);
                ResourceLoader.releaseCache();
                enemySpriteSets[set].setImages(enemyImages[set]);
            } else if(set < alienTypes + 3)
            {
                int civilian = set - alienTypes;
                ImageBundle bundle = ResourceLoader.loadImageBundle(CIVILIAN_SPRITE_IDS[0][civilian * 2]);
                enemyImages[set] = bundle.getImages();
                enemySpriteSets[set] = ResourceLoader.loadSpriteSet(CIVILIAN_SPRITE_IDS[0][1 + civilian * 2]);
                ResourceLoader.releaseCache();
                enemySpriteSets[set].setImages(enemyImages[set]);
            } else
            {
                int bonus = set - (alienTypes + 3);
                ImageBundle bundle = ResourceLoader.loadImageBundle(BONUS_SPRITE_IDS[0][bonus * 2]);
                enemyImages[set] = bundle.getImages();
                enemySpriteSets[set] = ResourceLoader.loadSpriteSet(BONUS_SPRITE_IDS[0][1 + bonus * 2]);
                ResourceLoader.releaseCache();
                enemySpriteSets[set].setImages(enemyImages[set]);
            }
        }
        // Entity slots are rebuilt on every step, so they are fresh after the last one.
        alienSpawnCount = 0;
        spawnTick = 0;
        allocateEntities();
    }

    public void clearEntities()
    {
        for(int i = 0; i < enemyData.length; i++)
        {
            enemyData[i][4] = 4;
        }
    }

    public void allocateEntities()
    {
        // One slot per possible spawn in the level, so initLevel must already have set
        // civilianMaxCount. Example: 10 aliens, 10 civilians and bonuses of 2 and 3 give 25.
        int total = PARAMETER_TABLE[levelIndex][0] + civilianMaxCount + PARAMETER_TABLE[levelIndex][3] + PARAMETER_TABLE[levelIndex][4];
        enemySprites = new AnimatedSprite[total];
        enemyData = new int[total][7];
        entityBounds = new int[total][4];
        tempRect = new int[4];
        rectBuffer = BoundingBox.ensureArray(null, 5);
        clearEntities();
        for(int i = 0; i < total; i++)
        {
            enemySprites[i] = new AnimatedSprite();
        }
    }

    public int abs(int value)
    {
        return value > 0 ? value : value * -1;
    }

    // no new civilian until the last one has moved far enough from where it appeared
    public boolean canSpawnCivilian()
    {
        // Blocks while the last civilian is still moving (state 1 or below) within its spacing of
        // 40 to 69% of the width. Example: 50% on 128 is 64 pixels from where it started.
        if(lastCivilianIndex != -1)
        {
            int range = screenWidth * lastCivilianRange / 100;
            if(abs(lastCivilianStartX - enemyData[lastCivilianIndex][1] / 10) <= range && enemyData[lastCivilianIndex][4] <= 1)
            {
                return false;
            }
            return true;
        }
        return true;
    }

    public void spawnEntity(int index, int type)
    {
        // Fills the first free slot (state 4) with a new entity of the given type, falling back to
        // index. Lanes rotate 0, 1, 2 after a random first lane, and sides strictly alternate
        // because a repeat of the last side is flipped. The entity starts just off the far edge by
        // its frame 2 width and offset.
        for(int i = 0; i < enemyData.length; i++)
        {
            if(enemyData[i][4] == 4)
            {
                index = i;
                break;
            }
        }
        int alienTypes = LEVEL_SPRITE_IDS[levelIndex].length / 2;
        int spriteSet = 0;
        if(type == 0)
        {
            alienSpawnCount++;
            // Aliens pick a random alien set; civilians pick one of three, stepped past the one
            // used last.
            spriteSet = randomInt(alienTypes);
        } else if(type == 1)
        {
            civilianSpawnCount++;
            int civilian = randomInt(3);
            if(civilian == lastCivilianType && ++civilian >= 3)
            {
                civilian = 0;
            }
            lastCivilianType = civilian;
            spriteSet = civilian + alienTypes;
        } else if(type == 2)
        {
            accuracySpawnCount++;
            spriteSet = alienTypes + 3 + 0;
        } else if(type == 3)
        {
            timerSpawnCount++;
            spriteSet = alienTypes + 3 + 1;
        }
        int lane = randomInt(3000) / 1000;
        if(lastLane != -1)
        {
            lane = lastLane;
            if(++lane >= 3)
            {
                lane = 0;
            }
        }
        lastLane = lane;
        if(type != 2 && type != 3)
        {
            // Speed in tenths of a pixel per frame from column 6, times 4/10 for levels 0 to 5 and
            // 3/10 after. Bonuses use level 0's factor times 3/10. Example: a table speed of 10
            // and a factor of 3 at level 2 give 12.
            enemyData[index][0] = SPEED_TABLE[spriteSet > 0 ? 0 : spriteSet] * PARAMETER_TABLE[levelIndex][6] * (levelIndex <= 5 ? 4 : 3) / 10;
        } else
        {
            enemyData[index][0] = SPEED_TABLE[0] * PARAMETER_TABLE[0][6] * 3 / 10;
        }
        enemyData[index][4] = 1;
        enemyData[index][5] = spriteSet;
        enemyData[index][6] = type;
        int direction = randomInt(100) < 50 ? -1 : 1;
        if(direction == lastDir)
        {
            direction = direction == 1 ? -1 : 1;
        }
        lastDir = direction;
        enemyData[index][3] = direction;
        enemySprites[index].setSpriteSet(enemySpriteSets[spriteSet]);
        enemySprites[index].setAnimation(animationForState(enemyData[index][4]));
        // Timer bonuses moving right use the next animation.
        if(type == 3 && direction == 1)
        {
            enemySprites[index].setAnimation(animationForState(enemyData[index][4]) + 1);
        }
        enemySprites[index].setTransform(enemyData[index][3] == -1 ? 2 : 0);
        SpritePart frame = enemySpriteSets[spriteSet].getFrame(2);
        short frameWidth = frame.width;
        short frameOffset = frame.x;
        int startX = enemyData[index][3] == -1 ? screenWidth + (frameWidth + frameOffset) : -(frameWidth + frameOffset);
        if(type == 1)
        {
            this.lastCivilianIndex = index;
            lastCivilianStartX = startX;
            // The next civilian waits until this one has moved 40 to 69% of the width.
            lastCivilianRange = randomInt(30) + 40;
        }
        enemyData[index][1] = startX * 10;
        enemyData[index][2] = laneY[lane];
        enemySprites[index].setX(enemyData[index][1]);
        enemySprites[index].setY(enemyData[index][2]);
    }

    public int animationForState(int state)
    {
        // States 0 and 1 swap animations 0 and 1, state 2 plays 2, and other states play 0.
        int animation = 0;
        switch(state)
        {
            case 0:
                animation = 1;
                break;
            case 1:
                animation = 0;
                break;
            case 2:
                animation = 2;
                break;
            default:
                break;
        }
        return animation;
    }

    // saved game record: "level,grandTotal,submitted"
    public void loadSavedGame()
    {
        // A missing record means a new game at level 0 with no total. Otherwise the text must hold
        // two commas. Example: "3,2300,1" gives level 3, total 2300, submitted true.
        String s = recordStore.load(1);
        if(s.equals("NULL"))
        {
            log("****************************************** No Previous Game");
            hasSavedGame = false;
            log("No record Present as saved game");
            levelIndex = 0;
            grandTotal = 0;
            submitted = false;
        } else
        {
            hasSavedGame = true;
            log("Game data ::" + s);
            log("************************* User has saved game please continue with that.");
            int start = 0;
            int firstComma = s.indexOf(',', start);
            String level = s.substring(start, firstComma);
            log("Level number ::" + level);
            levelIndex = parseInt(level, 0);
            int totalStart = firstComma + 1;
            int secondComma = s.indexOf(',', totalStart);
            String total = s.substring(totalStart, secondComma);
            log("Grand Total ::" + total);
            grandTotal = parseInt(total, 0);
            String status = s.substring(secondComma + 1, s.length());
            log("Submit Status ::" + status);
            submitted = parseInt(status, 0) == 1;
        }
    }

    public void initLevel()
    {
        // Resets the level from its PARAMETER_TABLE row: column 0 aliens to spawn, 1 alien target,
        // 2 civilian limit, 3 and 4 bonus counts, 5 seconds. The spawn clocks are zeroed before
        // the intervals are computed from the new timeLeft.
        paused = false;
        log("Level ::" + (levelIndex + 1));
        count = 0;
        alienCaptureCounter = 0;
        levelCounter = 0;
        accuracyBonusCount = 0;
        timerBonusCount = 0;
        civilianCaptureCounter = 0;
        timeLeft = PARAMETER_TABLE[levelIndex][5];
        levelTimeMax = PARAMETER_TABLE[levelIndex][5];
        civilianMaxCaptureCounter = PARAMETER_TABLE[levelIndex][2];
        lastTickMs = 0L;
        lastSecondMs = 0L;
        timeAccumulator = 0L;
        timeRemainder = 0L;
        timeUp = false;
        trackingBeam = false;
        trackingEndTime = 0;
        stateFrames = 0;
        levelScore = 0;
        alienTargetCount = PARAMETER_TABLE[levelIndex][1];
        alienMaxCount = PARAMETER_TABLE[levelIndex][0];
        civilianMaxCount = alienMaxCount;
        bonusAccuracyMaxCount = PARAMETER_TABLE[levelIndex][3];
        bonusTimerMaxCount = PARAMETER_TABLE[levelIndex][4];
        log("alienMaxCount ::" + alienMaxCount + " civilianMaxCount ::" + civilianMaxCount
                + "  bonusAccuracyMaxCount ::" + bonusAccuracyMaxCount + " bonusTimerMaxCount ::" + bonusTimerMaxCount);
        totalSpawnCount = alienMaxCount + civilianMaxCount + bonusAccuracyMaxCount + bonusTimerMaxCount;
        // Example: 10 aliens, 10 civilians and bonuses of 2 and 3 give 20 / 7 = 2.
        bonusLoopCount = (alienMaxCount + civilianMaxCount) / (bonusAccuracyMaxCount + bonusTimerMaxCount + 2);
        log("bonusLoopCount ::" + bonusLoopCount);
        log("alienUpdateDelay ::" + alienUpdateDelay);
        spawnIndex = 0;
        civilianSpawnCount = 0;
        alienSpawnCount = 0;
        accuracySpawnCount = 0;
        timerSpawnCount = 0;
        clearEffects();
        alienSpawned = 0;
        lastAlienTickMs = 0L;
        alienTimeAccum = 0L;
        alienTimeRemainder = 0L;
        updateAlienSpawnInterval();
        bonusSpawned = 0;
        lastBonusTickMs = 0L;
        bonusTimeAccum = 0L;
        bonusTimeRemainder = 0L;
        updateBonusSpawnInterval();
        bonusDelay = 2;
        lastCivilianIndex = -1;
        lastCivilianStartX = 0;
        bonusActive = false;
        pendingBonus = false;
        bonusQueued = false;
        bonusQueueCount = 0;
        accuracyBonusSpawned = 0;
    }

    public void resetBonusFlags()
    {
        // Called on new game and on start over, so each bonus info page shows once per game.
        civilianInfoShown = false;
        bonusHitB = false;
        timerInfoShown = false;
        accuracyInfoShown = false;
    }

    public void clearEffects()
    {
        for(int i = 0; i < effectTable.length; i++)
        {
            effectTable[i][0] = -1;
        }
    }

    public void releaseLevelResources()
    {
        // Frees the entity and cannon sprites; enemyData keeps its values.
        log("Here in release InGame Resources PAGE::" + screenState);
        enemyImages = null;
        enemySpriteSets = null;
        enemySprites = null;
        cannonImages = null;
        cannonSpriteSet = null;
        cannonSprite = null;
        System.gc();
    }

    public void releaseCutsceneResources()
    {
        cutsceneImages = null;
        cutsceneSpriteSet = null;
        cutsceneSprite = null;
        System.gc();
    }

    public void releaseMapResources()
    {
        // Frees the tile map and its scenery images.
        tileMap = null;
        entitySprites = null;
        System.gc();
    }

    // level resources are loaded a step per frame while the bar fills
    public void paintLevelLoading(Graphics g)
    {
        // Order matters. The map (step 14) sets cannonBaseY and the lanes the cannon (18) and
        // spawns need, initLevel (20) sets the counts that size the entity slots in steps 22 to
        // 32, the needle comes at 37, and state 12 starts after step 40.
        fillBackground(g);
        paintLoadingBar(g);
        loadProgress++;
        if(loadProgress == 10)
        {
            onUnusedKey(0);
            onNoopHook(0);
            setAmbientMode(0);
            setVoiceMode(0);
        } else if(loadProgress == 14)
        {
            releaseCutsceneResources();
            loadLevelMap();
        } else if(loadProgress == 18)
        {
            loadCannon();
        } else if(loadProgress == 20)
        {
            initLevel();
        } else if(loadProgress >= 22 && loadProgress <= 32)
        {
            loadEnemySprites(loadProgress);
        } else if(loadProgress == 37)
        {
            initNeedle();
        } else if(loadProgress > 40)
        {
            loadProgress = 0;
            screenState = 12;
            updateSoftKeys();
        }
    }

    public void initEffectTable()
    {
        // Ten slots, all free (-1).
        effectTable = new int[10][5];
        for(int i = 0; i < effectTable.length; i++)
        {
            effectTable[i][0] = -1;
        }
    }

    // effect row: 0 type (-1 free), 1 entity, 2 x * 10, 3 y, 4 frame
    public void addEffect(int type, int entity, int x, int y)
    {
        // Takes the first free slot; when all ten are busy, nothing is added.
        int i = 0;
        while(i < effectTable.length)
        {
            if(effectTable[i][0] != -1)
            {
                i++;
                continue;
            }
            effectTable[i][0] = type;
            effectTable[i][4] = 0;
            effectTable[i][2] = x;
            effectTable[i][3] = y;
            effectTable[i][1] = entity;
            break;
        }
    }

    public void removeEffect(int index)
    {
        effectTable[index][0] = -1;
    }

    public void paintEffects(Graphics g)
    {
        // Effects advance only while unpaused, and type 0 is the only type drawn.
        if(!paused)
        {
            for(int i = 0; i < effectTable.length; i++)
            {
                switch(effectTable[i][0])
                {
                    case 0:
                        paintCaptureEffect(g, i);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // draws a captured entity being pulled toward the cannon and scores it at the end
    public void paintCaptureEffect(Graphics g, int index)
    {
        // The counter grows by 1 per frame, or by 2 on swinging-needle levels. Past 10 the entity
        // is freed and scored by its type, and the slot is released.
        int spriteSet = enemyData[effectTable[index][1]][5];
        int startX = effectTable[index][2] / 10;
        int startY = effectTable[index][3];
        if(needleGroup == 1)
        {
            effectTable[index][4] += 2;
        } else
        {
            effectTable[index][4]++;
        }
        if(effectTable[index][4] > 10)
        {
            enemyData[effectTable[index][1]][4] = 4;
            if(enemyData[effectTable[index][1]][6] == 0)
            {
                // Clearing the civilian index lets the next civilian spawn at once.
                alienCaptureCounter++;
                lastCivilianIndex = -1;
            } else if(enemyData[effectTable[index][1]][6] == 1)
            {
                pendingBonus = true;
                civilianCaptureCounter++;
            } else if(enemyData[effectTable[index][1]][6] == 2)
            {
                accuracyBonusCount++;
                trackingBeam = true;
                trackingPulse = 0;
                // Tracking lasts until five level seconds have passed.
                trackingEndTime = timeLeft - 5;
            } else if(enemyData[effectTable[index][1]][6] == 3)
            {
                timerBonusCount++;
                // Adds five seconds, and the spawn intervals are spread again over the longer
                // time.
                timeLeft += 5;
                trackingEndTime += 5;
                updateAlienSpawnInterval();
                updateBonusSpawnInterval();
            }
            removeEffect(index);
        }
        // Drawn on frames 2 to 5 along the line to the cannon, at 1/frame of the distance.
        // Example: start y 100 and cannon y 20 give y 60 at frame 2 and 40 at frame 4.
        if(effectTable[index][4] >= 2 && effectTable[index][4] <= 5)
        {
            boolean vertical = isVertical(cannonX, startX);
            int y;
            int x;
            if(!vertical)
            {
                int lineSlope = slope(startX, startY, cannonX, cannonY);
                int lineIntercept = intercept(lineSlope, cannonX, cannonY);
                y = cannonY + (startY - cannonY) / effectTable[index][4];
                x = (y - lineIntercept) / lineSlope;
            } else
            {
                y = cannonY + (startY - cannonY) / effectTable[index][4];
                x = cannonX;
            }
            // The frame comes from frameForResource by the set's resource id; direction -1 draws
            // it mirrored.
            SpritePart frame = enemySpriteSets[spriteSet].getFrame(frameForResource(enemySpriteSets[spriteSet].getResourceId()));
            if(enemyData[effectTable[index][1]][3] == -1)
            {
                frame.drawLayer(g, x, y, 2);
            } else
            {
                frame.drawLayer(g, x, y, 0);
            }
        }
    }

    public int frameForResource(int resourceId)
    {
        // Sets with no listed resource id use frame 0.
        int frame = 0;
        switch(resourceId)
        {
            case 2048:
                frame = 5;
                break;
            case 3072:
                frame = 5;
                break;
            case 3073:
                frame = 1;
                break;
            case 4096:
                frame = 5;
                break;
            case 4097:
                frame = 7;
                break;
            case 4098:
                frame = 1;
                break;
            case 5120:
                frame = 5;
                break;
            case 5121:
                frame = 6;
                break;
            case 6145:
                frame = 3;
                break;
            case 6146:
                frame = 1;
                break;
            default:
                break;
        }
        return frame;
    }

    public void fillScreen(Graphics g, int color)
    {
        g.setColor(color);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    // sine of the angle in degrees, scaled by 10000
    public int sin(int angle)
    {
        // Folds degrees into one quadrant of a 0 to 90 table: odd quadrants read it mirrored, and
        // quadrants 2 and 3 negate the result. The angle must be 0 or more. Example: 250 is
        // quadrant 2 at 70, giving -SIN_TABLE[70].
        int inQuadrant = angle % 90;
        int quadrant = angle / 90;
        int index = quadrant % 2 == 0 ? inQuadrant : 90 - inQuadrant;
        return quadrant > 1 ? -1 * SIN_TABLE[index] : SIN_TABLE[index];
    }

    // cosine of the angle in degrees, scaled by 10000
    public int cos(int angle)
    {
        // Quadrants 1 and 2 negate the result. Example: 100 reads COS_TABLE[80] negated, and 270
        // reads COS_TABLE[90].
        int inQuadrant = angle % 90;
        int quadrant = angle / 90;
        int index = quadrant % 2 == 0 ? inQuadrant : 90 - inQuadrant;
        return quadrant > 0 && quadrant < 3 ? -1 * COS_TABLE[index] : COS_TABLE[index];
    }

    public boolean isClearHeld()
    {
        return keyState[3];
    }

    public boolean isDeleteHeld()
    {
        return keyState[4];
    }

    public boolean isSoftKeyLeftHeld()
    {
        // motoKeys swaps the left soft key with back, so codes 29 and 27 trade places.
        if(motoKeys)
        {
            return keyState[29];
        }
        return keyState[27];
    }

    public boolean isBackHeld()
    {
        if(motoKeys)
        {
            return keyState[27];
        }
        return keyState[29];
    }

    public boolean isAcceptHeld()
    {
        // Any of three key codes counts as accept.
        if(!keyState[28] && !keyState[8] && !keyState[34])
        {
            return false;
        }
        return true;
    }

    public boolean isCursorLeftHeld()
    {
        if(!keyState[2] && !keyState[32])
        {
            return false;
        }
        return true;
    }

    public boolean isCursorRightHeld()
    {
        if(!keyState[5] && !keyState[33])
        {
            return false;
        }
        return true;
    }

    public boolean isUpHeld()
    {
        if(!keyState[1] && !keyState[30])
        {
            return false;
        }
        return true;
    }

    public boolean isDownHeld()
    {
        if(!keyState[6] && !keyState[31])
        {
            return false;
        }
        return true;
    }

    public boolean isMenuSelectHeld()
    {
        return keyState[21];
    }

    public boolean isCheatKeyHeld()
    {
        return keyState[17];
    }

    public boolean isKey2Held()
    {
        return keyState[18];
    }

    public boolean isKey8Held()
    {
        return keyState[24];
    }

    // number keys map to 1..10, -1 when none is held
    public int getNumericKey()
    {
        // The first held code from 16 to 25 wins.
        for(int i = 16; i <= 25; i++)
        {
            if(keyState[i])
            {
                return i - 15;
            }
        }
        return -1;
    }

    public void onGlobalEntity(int globalEntityId)
    {
        log("levelCallbackGlobalEntity :::globalEntityId :: " + globalEntityId);
    }

    public void onLevelHeader(int levelId, int flags, int tilesetImageId, int tileWidth, int tileHeight, int offsetX, int offsetY)
    {
        // Tile size and tileset id are kept for onMapSize.
        this.tilesetImageId = tilesetImageId;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
    }

    public void onLayerHeader(int layer, int count)
    {
    }

    public void onMapSize(int mapCols, int mapRows)
    {
        // Offsets the view so that the map's bottom meets the screen's bottom; smaller maps use 0.
        // Example: 12 rows of 16 on a 160 screen give 32. The tile map is created here, so the
        // header must arrive first.
        this.mapCols = mapCols;
        this.mapRows = mapRows;
        mapPixelHeight = mapRows * tileHeight;
        mapYOffset = mapPixelHeight > screenHeight ? mapPixelHeight - screenHeight : 0;
        tileMap = TiledBackground.create(screenWidth, screenHeight);
        tileMap.init(mapCols, mapRows, ResourceLoader.getImage(tilesetImageId), tileWidth, tileHeight);
    }

    public void onTile(int col, int row, int tile)
    {
        tileMap.setTile(col, row, tile);
    }

    public void onLocalHeader(int localEntityId, int entityCount)
    {
        log("levelCallbackLocalHeader localEntityId ::" + localEntityId + " entityCount::" + entityCount);
        // Map sets 10 to 30 choose their scenery images and entity capacity.
        switch(localEntityId)
        {
            case 10:
                tileMap.allocateEntities(entityCount, false);
                entitySprites = ResourceLoader.loadImages(8192);
                break;
            case 15:
                tileMap.allocateEntities(entityCount, false);
                entitySprites = ResourceLoader.loadImages(9216);
                break;
            case 20:
                tileMap.allocateEntities(entityCount, false);
                entitySprites = ResourceLoader.loadImages(10240);
                break;
            case 25:
                tileMap.allocateEntities(entityCount, false);
                entitySprites = ResourceLoader.loadImages(11264);
                break;
            case 30:
                tileMap.allocateEntities(entityCount, false);
                entitySprites = ResourceLoader.loadImages(12288);
                break;
            default:
                break;
        }
    }

    public void onLocalEntity(int localEntityId, int x, int y)
    {
        log("localEntityId ::" + localEntityId);
        // For marker 3, value 3 sets the repeat x and any other value places the cannon. For map
        // sets, one value per set marks a lane, at most three, shifted up by mapYOffset; other
        // values are scenery drawn from entitySprites.
        switch(localEntityId)
        {
            case 3:
            {
                int gobIndex = readEntityValue(2);
                if(gobIndex == 3)
                {
                    this.mapRepeatX = x;
                } else
                {
                    log("Here Dust Bucket found x::" + x + " y::" + y);
                    cannonBaseX = screenWidth >> 1;
                    cannonBaseY = y - mapYOffset;
                }
                log("gobIndex ::" + gobIndex);
                break;
            }
            case 10:
            {
                int gobIndex = readEntityValue(2);
                if(gobIndex == 2)
                {
                    log("Alien position ::" + laneCount + " x::" + x + " y::" + y);
                    // Example: with an offset of 32, a marker at y 150 gives a lane at 118.
                    laneY[laneCount] = y - mapYOffset;
                    laneCount++;
                    break;
                }
                SpriteFrame sprite = entitySprites[gobIndex];
                tileMap.addEntity(sprite, x, y, 0);
                break;
            }
            case 15:
            {
                int gobIndex = readEntityValue(2);
                if(gobIndex == 2)
                {
                    laneY[laneCount] = y - mapYOffset;
                    laneCount++;
                    break;
                }
                SpriteFrame sprite = entitySprites[gobIndex];
                tileMap.addEntity(sprite, x, y, 0);
                break;
            }
            case 20:
            {
                int gobIndex = readEntityValue(2);
                if(gobIndex == 2)
                {
                    laneY[laneCount] = y - mapYOffset;
                    laneCount++;
                    break;
                }
                SpriteFrame sprite = entitySprites[gobIndex];
                tileMap.addEntity(sprite, x, y, 0);
                break;
            }
            case 25:
            {
                int gobIndex = readEntityValue(1);
                if(gobIndex == 1)
                {
                    laneY[laneCount] = y - mapYOffset;
                    laneCount++;
                    break;
                }
                SpriteFrame sprite = entitySprites[gobIndex];
                tileMap.addEntity(sprite, x, y, 0);
                break;
            }
            case 30:
            {
                int gobIndex = readEntityValue(3);
                if(gobIndex == 5)
                {
                    laneY[laneCount] = y - mapYOffset;
                    laneCount++;
                    break;
                }
                SpriteFrame sprite = entitySprites[gobIndex];
                tileMap.addEntity(sprite, x, y, 0);
                break;
            }
            default:
                log("Here in default");
                break;
        }
        log("End of method");
    }
}
