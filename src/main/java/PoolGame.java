/**
 * Runs the program's main loop and the pool match inside it. run() loads saved settings, then
 * every frame opens a new screen whenever pendingState differs from currentState, updates and
 * draws the current screen, and measures the frame rate. In a match, updateGame reads input for
 * whoever's turn it is, steps movement, collisions, cushions and pockets in the shared ballState
 * array, and moves the camera. updateState, updateTurn, resetRound and prepareShot then apply the
 * rules and set up the next turn. The match phase in gameState changes only when applyStateChange
 * copies nextState into it, and it decides which input, camera and hints apply. Shots go to and
 * from a Bluetooth opponent through sendShot and receiveRemote, and a six-entry score table is
 * packed into bytes for saving and for exchange.
 */
final class PoolGame implements Runnable {
    /**
     * Screen number the main loop is running. At the top of every frame run() compares it with
     * pendingState; when they differ it releases renderer resources, copies pendingState in and
     * opens the new screen.
     */
    int currentState;
    /**
     * Screen number asked for by the match or by other classes. The result countdown in
     * updateState and a received quit message leave the match by writing it.
     */
    int pendingState;
    /**
     * The static references here and on the next lines are copied from MMPoolMIDlet by attach().
     * attach must run before run() and before any method that draws, plays sound or reads input.
     */
    private static MMPoolMIDlet midlet;
    private static GameLogic renderer;
    private static MenuScreen scenes;
    private static Bluetooth bluetooth;
    private static TextLoader textTable;
    private static SoundPlayer sound;
    private static ResourcePool resources;
    private static GameScreen screenCanvas;
    /**
     * Rectangle of the on-screen shoot button. drawHint records it each time it draws the button;
     * checkInputTransitions and updateGame hit-test against it, and it keeps its last values on
     * frames where the button is not drawn.
     */
    private int hitX;
    private int hitY;
    private int hitWidth;
    private int hitHeight;
    /**
     * Six-entry score table, kept in descending order by insertHighScore and mergeScores. A score
     * of -1 marks an empty slot, as the constructor's last entry and the fallback in loadScores
     * show.
     */
    String[] playerNames;
    private String[] playerAddresses;
    int[] playerScores;
    /**
     * Second copy of the table. loadScores(true) fills it with a table received over Bluetooth so
     * that mergeScores can fold it into the main one.
     */
    private String[] tmpNames;
    private String[] tmpAddresses;
    private int[] tmpScores;
    /**
     * Saved with the settings and entered as this device's score by insertHighScore. requestState
     * raises it when player 0 wins a game with opponentType 2.
     */
    private int winCount;
    /**
     * Byte image of the score table as laid out by writeScoreTable: a four-byte header, then six
     * entries, each a length-prefixed name, a length-prefixed address and a four-byte
     * little-endian score.
     */
    private byte[] scoreBuffer;
    /**
     * rackBalls sets this and the physics clears it as soon as the cue ball touches any ball.
     * updateState racks again while it is still set when the balls stop, so a shot straight after
     * a rack that touches nothing racks the table again. In practice play updateTurn also sets it
     * once the table is cleared.
     */
    private static boolean rackAgain;
    /**
     * Picks the soft-key label in drawSoftKeys. applyStateChange recomputes it on every phase
     * change.
     */
    private static boolean showHint = false;
    /**
     * Frames left on the result screen. requestState(6) sets it to 50 and updateState counts it
     * down before leaving the match.
     */
    private static int resultTimer;
    /**
     * Match phase run this frame. Code asks for a new phase by writing nextState; applyStateChange
     * copies it in at the end of updateGame and keeps the old value in prevState, which
     * checkAimKeys uses to return to the phase it came from.
     */
    private int gameState;
    private int nextState;
    private int prevState;
    /**
     * Image ids for the touch arrows and shoot button, loaded in the match setup of run() only on
     * touch screens.
     */
    private int arrowLeftImg;
    private int arrowRightImg;
    private int arrowUpImg;
    private int arrowDownImg;
    /**
     * Stays -1 until the banner is loaded. run() loads it at most once, on the first screen change
     * while midlet.showBanner is set.
     */
    private int bannerImg;
    private int shootImg;
    /**
     * Rule set. Mode 2 uses nineBallRackPositions and the lowest-ball rules, mode 0 draws flat
     * sprites and the red and yellow group icons, and mode 1 adds the pocket-choice phase 13.
     */
    public static int gameMode = 1;
    /**
     * Copied into playerSide[1] in every game except type 2, where the sides come from
     * bluetooth.connected. updateTurn handles type 3 as practice.
     */
    public static char opponentType;
    /**
     * Foul code of the last shot, set by updateTurn: 1 when a ball of the other group dropped, 2
     * when the wrong ball was struck first, 5 when nothing was struck and 4 when the cue ball
     * dropped. 0 means no foul.
     */
    private static char foul;
    /**
     * Frames the foul message stays up in phase 4 before updateState resets the round. updateTurn
     * loads it from defaultFoulDelay.
     */
    private static char foulDelay;
    private static char defaultFoulDelay = 20;
    /**
     * Counts how many times phase 6 has been requested.
     */
    private int menuTicks;
    /**
     * Aiming camera for each player, indexed by currentPlayer so each side keeps its own view
     * between turns. updateCamera eases these toward a point behind the cue ball, and applyCamera
     * hands them to the renderer.
     */
    private static int[] cameraX = new int[2];
    private static int[] cameraY = new int[2];
    private static int[] cameraZ = new int[2];
    private static int[] cameraPitch = new int[2];
    private static int[] cameraYaw = new int[2];
    /**
     * Aim per player, stored offset by Integer.MIN_VALUE from the shot direction. shoot() adds
     * Integer.MIN_VALUE once more, and because of int wraparound this gives back the direction the
     * cue ball travels.
     */
    private static int[] cueAngle = new int[2];
    /**
     * Elevation angle of the aiming camera. The aiming keys in phase 0 keep it between 0 and
     * 603979776.
     */
    private static int[] cueElevation = new int[2];
    /**
     * How far behind the cue ball the aiming camera sits, in whole table units. The zoom keys
     * limit it to between minCameraDistance and 500.
     */
    private static int[] cameraDistance = new int[2];
    /**
     * Turning step for the aim. It grows by maxAimStep/8 on each frame a turn key is held, up to
     * maxAimStep, and drops back to maxAimStep/8 when the key is released.
     */
    private static int[] aimStep = new int[2];
    /**
     * While this is above zero, updateCamera places the camera exactly instead of easing it,
     * counting down by one per call.
     */
    private static short[] wobbleTimer = new short[2];
    private static int[] zoomStep = new int[2];
    /**
     * Group each player must pot: 0 not yet chosen, 1 balls 9 to 15, 2 balls 2 to 8, 3 ball 1
     * only. updateTurn assigns 1 and 2 on the first clean pot, and prepareShot moves a player to 3
     * once their own group is empty.
     */
    private static int[] playerGroup = new int[2];
    private static int[] shotCount = new int[2];
    private static int[] pocketCount = new int[2];
    /**
     * Who drives each player: 0 the computer, 1 this device's input, 2 the other device in a game
     * with opponentType 2. The match setup in run() assigns these.
     */
    private static char[] playerSide = new char[2];
    private static boolean[] playerWon = new boolean[2];
    public static String[] playerLabels = new String[2];
    public byte unlockCount;
    /**
     * maxAimStep is the largest aim step, recomputed from the camera distance in each updateCamera
     * call. minCameraDistance is the zoom limit, which the aiming guide sets to minus a fifth of
     * its length.
     */
    private static int maxAimStep;
    private static int minCameraDistance;
    /**
     * Cue ball position in whole units, refreshed by updateCamera.
     */
    private static int[] cameraOffset = new int[3];
    /**
     * Index of the player whose turn it is, 0 or 1. Turn changes flip it with ^= 1.
     */
    private static int currentPlayer = 0;
    /**
     * Spin point chosen in phase 1, measured from the centre of the cue-ball icon, where 256 means
     * its edge. The input code keeps it inside a circle of radius 256.
     */
    private static int aimOffsetX = 0;
    private static int aimOffsetY = 0;
    /**
     * Time of the computer player's last decision step. Decisions happen at least 1500 ms apart.
     */
    private static long lastFrameTime;
    /**
     * Extra 1500 ms waits the computer takes in phase 0. shotDelay counts down from this value and
     * the move to phase 1 happens when it drops below zero, which is on the third check.
     */
    private static final int STEP_DELAY = 2;
    private static int shotDelay;
    /**
     * Index into the candidate arrays of the shot the computer is lining up. shotInProgress makes
     * updateTurn skip one player switch.
     */
    private static int shotIndex;
    private static boolean shotInProgress;
    /**
     * Shot power in percent, 0 to 100. shoot() reads it and sendShot sends it.
     */
    private int aimPowerPct;
    /**
     * Slider knob position in screen pixels and its limits, set by resetRound. updatePowerSlider
     * turns the knob position into aimPowerPct.
     */
    private int aimX;
    private int aimMinX;
    private int aimMaxX;
    /**
     * Position and look angles of the free camera used while balls roll, while placing and during
     * the other device's turn. easeCamera moves these toward the target values below.
     */
    private static int smoothCamX;
    private static int smoothCamY;
    private static int smoothCamZ;
    private static int lookCamX;
    private static int lookCamY;
    private static int lookCamZ;
    /**
     * While above zero, easeCamera jumps straight to the targets, so a new camera setup shows at
     * once instead of swinging in.
     */
    private static int swingFrames;
    private static int targetCamX;
    private static int targetCamY;
    private static int targetCamZ;
    private static int targetLookX;
    private static int targetLookY;
    private static int targetLookZ;
    /**
     * Distance of the camera while balls roll. shoot() sets it to 500 and updateGame raises it by
     * 100 per frame, up to 1300, while moving balls leave the view.
     */
    private static int zoomTarget;
    /**
     * Largest number of balls seen moving during this shot and the centre they had then. The
     * rolling camera keeps aiming at that centre once fewer balls move.
     */
    private static int bestBallCount;
    private static int bestAimX;
    private static int bestAimY;
    /**
     * Scratch for camera angles and positions read back from the renderer. Phase 7 reuses its
     * contents as a camera target.
     */
    private static int[] cameraBuf = new int[10];
    /**
     * gameState as it was at the end of the previous updateGame. checkCameraSnap compares it to
     * spot a phase change.
     */
    private static int lastGameState = -1;
    /**
     * Ids of the meshes for the chosen table, the depth each reported when last drawn, and flags
     * for which have been drawn this frame. Index 0 is the table surface.
     */
    private int[] tableMeshIds;
    private int[] tableMeshDepths;
    private int[] tableMeshDrawn;
    private int tableMeshCount;
    /**
     * Backdrop image, its width for scrolling, and the index that also picks the clear colour from
     * backdropColors.
     */
    private int backdropImg;
    private int backdropWidth;
    private int backdropIndex;
    private static final String[] BACKDROP_NAMES = {"canyon", "lava", "ice"};
    private int[] backdropColors;
    /**
     * Mesh files per table shape. The first entry of each list is the surface mesh; run() reads
     * the table height from its bounds.
     */
    private static final String[] CLASSIC_MESHES = {"topbl.msh", "sideabl.msh", "sidebbl.msh", "sidecbl.msh", "sidedbl.msh"};
    private static final String[] L_TABLE_MESHES = {"lsurface.msh", "lside1.msh", "lside2.msh", "lside3.msh", "lside4.msh", "lside5.msh", "lside6.msh"};
    private static final String[] OCTAGON_MESHES = {"osurface.msh", "oside1.msh", "oside2.msh", "oside3.msh", "oside4.msh"};
    private static final String[] HEXAGON_MESHES = {"dsurface.msh", "dside1.msh", "dside2.msh", "dside3.msh", "dside4.msh"};
    /**
     * Camera position read back each frame before the table meshes are drawn.
     */
    private int[] cameraPos;
    /**
     * Group icon images drawn in the corners of the match screen.
     */
    private static int stripeImgId;
    private static int spotImgId;
    private static int blackImgId;
    private static int redImgId;
    private static int yellowImgId;
    /**
     * Pieces of the text box drawn by drawTextBox. textSpacing is the tile width and textHeight
     * the tile height.
     */
    private int textMiddleImg;
    private int textRightImg;
    private int textLeftImg;
    int textSpacing;
    int textHeight;
    /**
     * HUD images and layout set up in the match setup of run(). hudX and hudY place the cue-ball
     * icon, and hudBottomY and hudBottomH place the power slider strip.
     */
    private int hudTopImg;
    private int hudBottom1Img;
    private int hudBottom2Img;
    private int hudCueImg;
    private int hudSpotImg;
    private int hudTopCueImg;
    private int hudX;
    private int hudY;
    private int hudCueW;
    private int hudCueH;
    private int hudUnused;
    private int hudBottomY;
    private int hudBottomH;
    private int hudTopH;
    /**
     * Screen positions and size of the four touch arrows. The left and right arrows share
     * arrowLeftY, and the up and down arrows share arrowUpX.
     */
    private int arrowLeftX;
    private int arrowRightX;
    private int arrowLeftY;
    private int arrowUpX;
    private int arrowUpY;
    private int arrowDownY;
    private int arrowW;
    private int arrowH;
    /**
     * Number of balls. Index 0 is the cue ball and ballState holds 13 ints per ball.
     */
    private static int MAX_BALLS = 16;
    /**
     * Counts of balls 9 to 15 and 2 to 8 still on the table, rebuilt by countBallsPerSide.
     */
    private static char stripesLeft = 0;
    private static char spotsLeft = 0;
    /**
     * How close to the screen centre, in pixels, a ball's projected x must be to get a marker: 20
     * in phase 0 and 200 in phase 5.
     */
    private static int touchRadius = 20;
    /**
     * Index of the table point whose pocket ball 1 entered. In mode 1 updateTurn compares it with
     * selectedBall.
     */
    private int pocketedBallIndex;
    /**
     * Table point chosen in phase 13, or received from the other device in a shot message.
     */
    private int selectedBall;
    /**
     * Height of the playing surface in ballState fixed point, taken from the surface mesh bounds
     * in the match setup.
     */
    private int tableY;
    /**
     * Results of the current shot. resetRound clears them and the physics sets them as balls drop;
     * updateTurn judges the shot from them.
     */
    private static boolean stripePocketed;
    private static boolean spotPocketed;
    private static char firstPocketedGroup;
    private static char firstHitGroup;
    /**
     * First object ball that dropped and first ball the cue ball touched during this shot. 0 means
     * none, since ball 0 is the cue ball.
     */
    private static int firstPocketed;
    private static int firstHitBall;
    private static boolean cueBallPocketed;
    private static boolean blackPocketed;
    private static boolean nineBallPocketed;
    /**
     * Smallest index of an object ball still on the table. In mode 2 it is the ball that must be
     * struck first.
     */
    private static int lowestBall = 0;
    /**
     * Distance between ball centres at which two balls touch, in the 8-fraction-bit fixed point of
     * ballState. overlap() measures penetration against it.
     */
    static final int BALL_RADIUS = 13824;
    /**
     * Shared scratch arrays used by prepareShot, isPathBlocked, projectBall, the placing code and
     * the drawing code.
     */
    private int[] tmpVecA;
    private int[] tmpVecB;
    /**
     * Size of the marker drawn over each ball and whether drawBall chose to mark it this frame.
     */
    private static char[] markerRadius = new char[MAX_BALLS];
    private static boolean[] ballMarked = new boolean[MAX_BALLS];
    /**
     * Step, in whole units, that isPathBlocked moves a ball between overlap tests.
     */
    private static int pathStep = 16;
    private static int cueMeshId;
    /**
     * Three levels of detail for each ball mesh kind; drawBallMesh picks one from the ball's
     * projected size.
     */
    private static int[] stripeMeshIds = new int[3];
    private static int[] spotMeshIds = new int[3];
    /**
     * Distance of the cue behind the ball. drawCue halves the gap to targetPower each frame, so
     * the cue slides in after resetRound puts it far back.
     */
    private static int smoothPower;
    private static int targetPower;
    /**
     * Length of the aiming guide, eased each frame toward currentDist.
     */
    private int smoothedDist;
    private int currentDist;
    /**
     * Outline of the current table as triples of x, z and a flag. A non-zero flag marks a point
     * whose matching pocketPoints triple is a pocket centre.
     */
    private int[] tablePoints;
    private int[] pocketPoints;
    /**
     * Number of outline points, and so of cushion segments. It must stay below 32 so each segment
     * can own one bit in ballOnSegment.
     */
    private int tablePointCount;
    /**
     * Output of checkCushions: the unit normal of the cushion just crossed, scaled by 4096, or
     * zeros when none. The physics also uses it as scratch for the reflected velocity.
     */
    private int[] hitNormal;
    /**
     * Six ints per cushion segment: start x and z, end x and z, then the unit normal scaled by
     * 4096. run() builds it from tablePoints.
     */
    private int[] segmentData;
    private int[] classicPoints;
    private int[] classicPockets;
    private int[] hexagonPoints;
    private int[] hexagonPockets;
    private int[] lTablePoints;
    private int[] lTablePockets;
    private int[] octagonPoints;
    private int[] octagonPockets;
    /**
     * Per-ball state, 13 ints per ball. Slot 0 holds flags (0x80000000 off the table, 0x40000000
     * dropping, 0x20000000 sliding into a pocket) plus a low byte that indexes ballTextures. Slots
     * 1 to 3 are x, y, z and slots 4 and 5 the x and z velocity, all with eight fraction bits.
     * Slots 6 to 9 are the projected screen values from projectBall, slot 10 the drop speed, and
     * slots 11 and 12 the pocket centre.
     */
    private int[] ballState;
    /**
     * One bit per cushion segment, set while the ball lies behind that segment, so that
     * checkCushions reports only a fresh crossing.
     */
    private int[] ballOnSegment;
    /**
     * Orientation of each ball mesh, rolled each frame by drawBall around the axis across its
     * velocity.
     */
    private int[][] ballMatrices;
    private int[][] ballNormals;
    private int[] ballSpeed;
    /**
     * Indices and depth keys of the balls visible this frame, sorted by depth before drawing.
     */
    private int[] sortedBallIndex;
    private int[] sortedBallKey;
    /**
     * World end points of the aiming guide in whole units.
     */
    private int[] guideEnd;
    private int[] guideStart;
    /**
     * Texture ids by slot, filled in the match setup. The low byte of a ball's slot 0 picks its
     * colour here.
     */
    private int[] ballTextures;
    /**
     * Unit shot direction at 256 scale, computed by shoot().
     */
    private int shotDirX;
    private int shotDirZ;
    /**
     * Spin point copied from aimOffsetX and aimOffsetY. It stays set while the balls roll: tiltX
     * bends the cue ball's path and drawCue offsets the cue by both.
     */
    private static int tiltX = 0;
    private static int tiltY = 0;
    /**
     * Divisor for the sideways push that tiltX gives the cue ball in the physics.
     */
    private static int frictionScale = 4980736;
    /**
     * Extra velocity added to the cue ball each step. It comes from the vertical spin point at the
     * time of the shot and decays by 1/64 per step.
     */
    private static int spinX;
    private static int spinY;
    /**
     * Bounds of the moving balls on screen and on the table: max x, min x, max y or z, min y or z.
     * Reset before balls are drawn and widened in drawBall; the rolling camera uses them.
     */
    private static int[] movingScreenBounds = new int[4];
    private static int[] movingWorldBounds = new int[4];
    private static int movingBallCount;
    private static boolean anyBallMoving;
    /**
     * One bit is shifted in for each pocket that prepareShot finds a clear path to, so the number
     * of set bits counts clear pockets for that ball.
     */
    private static char[] ballLabels = new char[MAX_BALLS];
    private static int visibleBallCount = 0;
    /**
     * While set, the first collision turns the struck ball toward redirectAngle and then clears
     * it. pickShotIndex sets it when it picks a computed candidate.
     */
    private static boolean redirectShot = false;
    private static int redirectAngle;
    /**
     * Candidate shots for the computer: the cue angle to aim at, a score, and the direction the
     * object ball should go. The first candidateCount entries come from pocket checks and the rest
     * are random fallbacks.
     */
    private static final int PATH_SAMPLES = 64;
    private static int[] candidateCueAngle = new int[PATH_SAMPLES];
    private static int[] candidateScore = new int[PATH_SAMPLES];
    private static int[] candidatePotAngle = new int[PATH_SAMPLES];
    private static int candidateCount;
    /**
     * Scratch vectors for the ball-to-ball collision response.
     */
    private int[] velocityA;
    private int[] velocityB;
    private int[] newVelocityA;
    private int[] newVelocityB;
    private int[] impulse;
    private int[] deltaVec;
    /**
     * Start triples for rackBalls: the value for slot 0 of the ball's state, then x, then z, one
     * triple per ball in index order. This table fills all 16 balls.
     */
    private static int[] rackPositions = {1, 140800, 0, 2, -140800, 0, 8, -116858, 0, 5, -128829, -6912, 3, -140800, 13824, 7, -152771,
            6912, 9, -152771, -20736, 4, -164742, 27648, 6, -164742, 0, 8, -128829, 6912, 5, -140800, -13824, 3,
            -152771, 20736, 7, -152771, -6912, 9, -164742, 13824, 4, -164742, -13824, 6, -164742, -27648};
    /**
     * Same layout with ten triples, so in mode 2 balls 10 to 15 start off the table.
     */
    private static int[] nineBallRackPositions = {1, 140800, 0, 8, -116858, 0, 5, -128829, 6912, 3, -128829, -6912, 7, -164742, 0, 9, -140800,
            13824, 4, -152771, -6912, 6, -140800, -13824, 2, -152771, 6912, 8, -140800, 0};
    /**
     * Set while the pause menu is open. updateGame then runs only the pause menu and the draw code
     * shows it.
     */
    boolean paused;
    /**
     * Frames per second, averaged every FRAME_SAMPLES frames in run(). updateGame divides 50 by it
     * to get the number of physics steps per frame.
     */
    private long frameRate;
    private static final int FRAME_SAMPLES = 10;
    private int frameSampleIdx;
    private long[] frameTimes;
    private long frameStamp;
    /**
     * A shot message is eleven ints: header, length, turn count, cue angle, the two spin offsets,
     * power, selected pocket, cue x, cue z, and last the sum of slots 2 to 9.
     */
    private static final int SHOT_LENGTH = 11;
    private static final int SHOT_MESSAGE = 0x11111111;
    private static final int QUIT_MESSAGE = 0x33333333;
    private static int[] shotMessage = new int[SHOT_LENGTH];
    private static int[] receivedShot = new int[SHOT_LENGTH];
    private static int shotMessageCount = 0;
    private static final int SHOT_MESSAGE_COUNT = 10;
    /**
     * Turn number sent with each shot; updateState raises it when the balls stop.
     */
    private int turnCount;
    private int eventTicks;
    private boolean eventDone;
    /**
     * 1 while waiting for the other device's shot, the only value at which receiveRemote reads the
     * queue. resetRound and sendShot set it.
     */
    private int remoteState;
    /**
     * Snapshot of slots 0 to 3 of all 16 balls, taken when the balls stop, 64 ints in all.
     */
    private int[] remoteData;
    private static boolean sendPending = false;
    /**
     * Cue ball x and z at the moment of the last shot sent.
     */
    private int[] cuePosition;

    /**
     * Sets up the default score table, the table outlines and the scratch arrays. The outlines are
     * x, z and flag triples in the same fixed point as ballState.
     */
    PoolGame() {
        this.playerNames = new String[] {"Prof", "Pogo", "Nana", "Happy", "Furious George", ""};
        this.playerAddresses = new String[] {"", "", "", "", "", ""};
        this.playerScores = new int[] {5, 4, 3, 2, 1, -1};
        this.tmpNames = new String[] {"", "", "", "", "", ""};
        this.tmpAddresses = new String[] {"", "", "", "", "", ""};
        this.tmpScores = new int[] {-1, -1, -1, -1, -1, -1};
        this.winCount = 3;
        this.scoreBuffer = new byte[512];
        this.bannerImg = -1;
        this.unlockCount = 0;
        this.tableMeshIds = new int[10];
        this.tableMeshDepths = new int[10];
        this.tableMeshDrawn = new int[10];
        this.backdropColors = new int[] {14321178, 9582125, 6198234, 672062, 3492947, 6260628};
        this.cameraPos = new int[3];
        this.textMiddleImg = -1;
        this.textRightImg = -1;
        this.textLeftImg = -1;
        this.hudX = 0;
        this.hudY = 0;
        this.hudCueW = 0;
        this.hudCueH = 0;
        this.hudUnused = 0;
        this.hudBottomY = 0;
        this.hudBottomH = 0;
        this.tmpVecA = new int[256];
        this.tmpVecB = new int[256];
        this.smoothedDist = 0;
        this.currentDist = 0;
        this.hitNormal = new int[3];
        // Each outline has a matching pocket array of the same length; each pocket point lies a
        // little further out from the centre than its table point.
        this.classicPoints = new int[] {232448, -111360, 1, 232448, 108544, 1, 1152, 108544, 1, -230144, 108544, 1, -230144, -111360, 1,
                1152, -111360, 1};
        this.classicPockets = new int[] {242176, -121088, 1, 242176, 118272, 1, 1152, 118272, 1, -239872, 118272, 1, -239872, -121088, 1,
                1152, -121088, 1};
        this.hexagonPoints = new int[] {232960, 0, 1, 94720, 136480, 1, -94720, 136480, 1, -229106, 0, 1, -94720, -140064, 1, 94720,
                -140064, 1};
        this.hexagonPockets = new int[] {242688, 0, 1, 94720, 146208, 1, -94720, 146208, 1, -238834, 0, 1, -94720, -149792, 1, 94720,
                -149792, 1};
        this.lTablePoints = new int[] {232000, 9000, 1, 232000, 220000, 1, -230000, 220000, 1, -230000, -220400, 1, -20000, -220400, 1,
                -20000, 9000, 0};
        this.lTablePockets = new int[] {241728, -728, 1, 241728, 229728, 1, -239728, 229728, 1, -239728, -230128, 1, -10272, -230128, 0,
                -20000, 9000, 1};
        this.octagonPoints = new int[] {243200, 0, 1, 166400, 163840, 0, 0, 235520, 1, -166400, 163840, 0, -238080, 0, 1, -166400,
                -163840, 0, 0, -245760, 1, 166400, -163840, 0};
        this.octagonPockets = new int[] {252928, 0, 1, 176128, 173568, 0, 0, 245248, 1, -176128, 173568, 0, -247808, 0, 1, -176128,
                -173568, 0, 0, -255488, 1, 176128, -173568, 0};
        // 13 ints per ball, in the slot layout described at the field.
        this.ballState = new int[MAX_BALLS * 13];
        this.ballOnSegment = new int[MAX_BALLS];
        this.ballMatrices = new int[MAX_BALLS][4];
        this.ballNormals = new int[MAX_BALLS][3];
        this.ballSpeed = new int[MAX_BALLS];
        this.sortedBallIndex = new int[MAX_BALLS];
        this.sortedBallKey = new int[MAX_BALLS];
        this.guideEnd = new int[3];
        this.guideStart = new int[3];
        this.ballTextures = new int[10];
        this.velocityA = new int[3];
        this.velocityB = new int[3];
        this.newVelocityA = new int[3];
        this.newVelocityB = new int[3];
        this.impulse = new int[3];
        this.deltaVec = new int[3];
        this.frameSampleIdx = 0;
        this.frameTimes = new long[FRAME_SAMPLES];
        this.remoteData = new int[72];
        this.cuePosition = new int[2];
    }

    /**
     * Copies the shared objects from MMPoolMIDlet's static fields. Every other method reaches the
     * renderer, menus, sound, storage and Bluetooth through these, so attach must be called first.
     */
    static void attach(MMPoolMIDlet midlet) {
        PoolGame.midlet = midlet;
        PoolGame.textTable = MMPoolMIDlet.texts;
        renderer = MMPoolMIDlet.logic;
        screenCanvas = MMPoolMIDlet.canvas;
        PoolGame.scenes = MMPoolMIDlet.menu;
        PoolGame.sound = MMPoolMIDlet.sound;
        PoolGame.bluetooth = MMPoolMIDlet.bluetooth;
        PoolGame.resources = MMPoolMIDlet.resources;
    }

    /**
     * Asks for a new match phase. The change takes effect only when applyStateChange runs. Phases
     * 5 and 6 have side effects here, so callers wanting them must use this method rather than
     * writing nextState directly.
     */
    private void requestState(int state) {
        if (state == 6) {
            this.menuTicks++;
        }
        this.nextState = state;
        // Marks the key as held so that the press leading here is not read again as a confirm in
        // the placing code, which acts only after the key is released and pressed again.
        if (state == 5) {
            MMPoolMIDlet.keyHeld = true;
        }
        if (state == 6) {
            PoolGame.resultTimer = 50;
            // Only a game with opponentType 2 counts toward winCount, and only when player 0 is
            // the winner.
            if (PoolGame.opponentType == 2 && PoolGame.playerWon[0]) {
                this.winCount++;
            }
        }
    }

    /**
     * Rules part of a match frame, run after the physics in updateGame. Phases 0, 1, 2 and 5 take
     * touch input, phase 3 ends the turn once the balls stop, phase 4 counts down the foul
     * message, and phase 6 counts down the result screen.
     */
    private void updateState() {
        switch (this.gameState) {
            case 0:
            case 1:
            case 2:
            case 5:
                checkInputTransitions();
                return;
            case 3:
                // anyBallMoving is rebuilt by the physics in the same frame, so this runs on the
                // first frame in which no ball moved, dropped or slid.
                if (!PoolGame.anyBallMoving) {
                    // Balls have stopped: snap positions to whole units and keep a copy
                    int index = 0;
                    for (int ball = 0; ball < MAX_BALLS; ball++) {
                        int base = ball * 13;
                        // Positions have eight fraction bits, so clearing the low byte snaps them
                        // to whole units. This also makes the positions sent to the other device
                        // exact.
                        this.ballState[base + 1] &= ~0xff;
                        this.ballState[base + 2] &= ~0xff;
                        this.ballState[base + 3] &= ~0xff;
                        this.ballState[base + 4] = 0;
                        this.ballState[base + 5] = 0;
                        this.remoteData[index++] = this.ballState[base];
                        this.remoteData[index++] = this.ballState[base + 1];
                        this.remoteData[index++] = this.ballState[base + 2];
                        this.remoteData[index++] = this.ballState[base + 3];
                    }
                    // updateTurn judges the shot and moves to the next phase. A rack requested
                    // during the shot is then applied over the current ball positions.
                    updateTurn();
                    if (PoolGame.rackAgain) {
                        rackBalls();
                    }
                    turnCount++;
                    return;
                }
                break;
            case 4:
                int ballInHand = 0;
                // The pre-decrement runs only while the delay is positive, so the code below runs
                // once, on the frame the delay reaches zero.
                if (PoolGame.foulDelay > 0 && --PoolGame.foulDelay <= 0) {
                    // Ball in hand depends on the mode. Mode 0 gives it only for foul 4. Mode 1
                    // gives it for every foul except 1, 2 and 5. Mode 2 gives it for any foul.
                    if (PoolGame.gameMode == 0) {
                        if (PoolGame.foul == 4) {
                            ballInHand = 1;
                        }
                    } else if (PoolGame.foul != 0) {
                        if (PoolGame.gameMode == 1) {
                            switch (PoolGame.foul) {
                                case 1:
                                case 2:
                                case 5:
                                    ballInHand = 0;
                                    break;
                                default:
                                    ballInHand = 1;
                                    break;
                            }
                        } else {
                            ballInHand = 1;
                        }
                    }
                    // currentPlayer was already switched by updateTurn, so this is the player
                    // taking the next shot. Only a local player (side 1) gets the placing phase;
                    // the computer and the other device get a normal round.
                    if (ballInHand == 1) {
                        if (PoolGame.playerSide[PoolGame.currentPlayer] == 1) {
                            resetRound(true);
                        } else {
                            resetRound(false);
                        }
                    } else {
                        resetRound(false);
                    }
                    PoolGame.foul = 0;
                }
                return;
            case 6:
                // When the countdown ends, run() opens the opponent screen (8) after player 0 has
                // won and the main menu (1) otherwise.
                if (--PoolGame.resultTimer <= 0) {
                    if (PoolGame.playerWon[0]) {
                        this.pendingState = 8;
                    } else {
                        this.pendingState = 1;
                    }
                    PoolGame.resultTimer = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Prepares the next turn for currentPlayer. It clears the per-shot results and markers, resets
     * the power slider and cue, finds the lowest ball, puts a dropped cue ball back, lets
     * prepareShot aim, and requests the starting phase. Called after a clean shot, after a foul
     * delay, on confirming a placed cue ball, and at match start.
     */
    private void resetRound(boolean ballInHand) {
        PoolGame.foul = 0;
        PoolGame.foulDelay = 0;
        this.aimPowerPct = 50;
        // The slider runs from where the hudBottom2 track starts inside hudBottom1 to the left
        // edge of the cue-ball icon at hudX.
        this.aimMinX = 0 + renderer.imageWidth(this.hudBottom1Img) - renderer.imageWidth(this.hudBottom2Img);
        this.aimMaxX = this.hudX;
        this.aimX = renderer.screenWidth() >> 1;
        PoolGame.blackPocketed = false;
        PoolGame.nineBallPocketed = false;
        PoolGame.stripePocketed = false;
        PoolGame.spotPocketed = false;
        PoolGame.firstPocketedGroup = 0;
        PoolGame.firstHitGroup = 0;
        PoolGame.firstPocketed = 0;
        PoolGame.firstHitBall = 0;
        PoolGame.cueBallPocketed = false;
        // drawCue halves the gap to targetPower each frame, so the cue starts far back and slides
        // in: 2000, 1012, 518, 271 and so on toward 25.
        PoolGame.smoothPower = 2000;
        PoolGame.targetPower = 25;
        for (int i = MAX_BALLS - 1; i >= 0; i--) {
            PoolGame.ballMarked[i] = false;
            PoolGame.markerRadius[i] = 0;
        }
        // Lowest ball index still on the table
        int lowest = Integer.MAX_VALUE;
        // Scanning downward and overwriting leaves the smallest index still in play: with balls 3
        // and 7 left the loop ends at 3. Ball 0 is skipped, and if no object ball remains
        // lowestBall stays Integer.MAX_VALUE.
        for (int i = MAX_BALLS - 1; i > 0; i--) {
            if ((this.ballState[i * 13] & 0x80000000) != 0
                    || (this.ballState[i * 13] & 0x40000000) != 0) {
                continue;
            }
            lowest = i;
        }
        PoolGame.lowestBall = lowest;
        // A dropped cue ball keeps its dropping bit. Writing 1 clears every flag, brings it back
        // on the table at the spot the physics gave it, and keeps texture slot 1.
        if ((this.ballState[0] & 0x40000000) != 0) {
            this.ballState[0] = 1;
        }
        // Counts must be fresh before prepareShot, which switches a player to group 3 when their
        // group is empty.
        countBallsPerSide();
        prepareShot();
        if (ballInHand) {
            requestState(5);
        } else {
            // Phase 13, choosing a pocket, is only for a local player on ball 1 in mode 1 outside
            // practice.
            if (opponentType != 3 && playerGroup[currentPlayer] == 3 && playerSide[currentPlayer] == 1
                    && gameMode == 1) {
                // Choose the pocket for the black ball
                requestState(13);
            } else {
                requestState(0);
            }
        }
        // remoteState becomes 1, which lets receiveRemote read the queue, only when the player
        // about to shoot is the other device.
        for (int i = 0; i < PoolGame.playerSide.length; i++) {
            if (PoolGame.playerSide[PoolGame.currentPlayer] == 2) {
                this.remoteState = 1;
            } else {
                this.remoteState = 2;
            }
        }
    }

    /**
     * Commits the phase asked for in nextState. It returns early when nothing changed, so
     * prevState always holds the phase that came before the current one.
     */
    private void applyStateChange() {
        if (this.gameState == this.nextState) {
            return;
        }
        this.prevState = this.gameState;
        this.gameState = this.nextState;
        PoolGame.showHint = false;
        switch (this.gameState) {
            // In phase 0 the label changes only when arriving from placing (5), phase 7 or the
            // pocket choice (13); from other phases it stays off.
            case 0:
                switch (this.prevState) {
                    case 5:
                    case 7:
                    case 13:
                        PoolGame.showHint = true;
                        break;
                }
                break;
            case 1:
            case 2:
                PoolGame.showHint = true;
                break;
        }
    }

    /**
     * Turns pointer or key input into the knob position and then into aimPowerPct. A touch outside
     * the slider strip leaves both unchanged.
     */
    private void updatePowerSlider() {
        int px, py;
        if (midlet.touchScreen) {
            px = renderer.pointerX;
            py = renderer.pointerY;
            // -32768 marks no pointer, as hitTest also treats it.
            if (px == -32768 || py == -32768) {
                return;
            }
            if (px > this.aimMaxX) {
                return;
            }
            if (px < this.aimMinX) {
                return;
            }
            if (py < this.hudBottomY) {
                return;
            }
            this.aimX = px;
        } else {
            int keys = renderer.getKeys();
            // Keys in either bit of each mask move the knob 10 pixels per frame, and it is clamped
            // to the slider's ends.
            if ((keys & 0x11) != 0) {
                this.aimX -= 10;
            }
            if ((keys & 0x22) != 0) {
                this.aimX += 10;
            }
            if (this.aimX > this.aimMaxX) {
                this.aimX = this.aimMaxX;
            }
            if (this.aimX < this.aimMinX) {
                this.aimX = this.aimMinX;
            }
        }
        // Power falls as the knob moves right. With aimMinX 20, aimMaxX 220 and aimX 120 the
        // offset is 100, scaled to 100*100/200 = 50, and the result is 50; at aimMinX power is 100
        // and at aimMaxX it is 0.
        this.aimPowerPct = this.aimX - this.aimMinX;
        this.aimPowerPct = this.aimPowerPct * 100 / (this.aimMaxX - this.aimMinX);
        this.aimPowerPct = 100 - this.aimPowerPct;
    }

    /**
     * Moves the current player's aiming camera toward a point behind the cue ball along the cue
     * angle, raised by the elevation. It also sets the largest aim step from the camera distance,
     * so turning is faster when the camera is further back.
     */
    private void updateCamera() {
        int offsetY = tableY >> 8;
        int player = PoolGame.currentPlayer;
        if (PoolGame.cameraDistance[player] > 0) {
            // Example: at distance 205 this gives 16777216 + 335544*205 = 85563736, about five
            // times the minimum.
            PoolGame.maxAimStep = (1 << 24) + 335544 * PoolGame.cameraDistance[player];
        } else {
            PoolGame.maxAimStep = 1 << 24;
        }
        if (PoolGame.maxAimStep < 1 << 24) {
            PoolGame.maxAimStep = 1 << 24;
        }
        // Distances outside the zoom range are pulled back by a quarter of the gap per call rather
        // than snapped.
        if (PoolGame.cameraDistance[player] < PoolGame.minCameraDistance) {
            PoolGame.cameraDistance[player] += (PoolGame.minCameraDistance - PoolGame.cameraDistance[player]) >> 2;
        }
        if (PoolGame.cameraDistance[player] > 500) {
            PoolGame.cameraDistance[player] += (50 - PoolGame.cameraDistance[player]) >> 2;
        }
        getCueBallPosition(PoolGame.cameraOffset);
        int horizontal = GameLogic.sin(PoolGame.cueAngle[player]);
        int vertical = GameLogic.cos(PoolGame.cueAngle[player]);
        int offsetPower = PoolGame.cameraDistance[player];
        // Outside phase 0 the camera sits at the fixed distance 205, whatever the player zoomed
        // to.
        if (gameState != 0) {
            offsetPower = 205;
        }
        int x = ((horizontal * offsetPower) >> 12) + cameraOffset[0];
        int z = ((vertical * offsetPower) >> 12) + cameraOffset[2];
        int elevation = GameLogic.sin(PoolGame.cueElevation[player]);
        int y;
        // At 50 units or closer the elevation is ignored and the camera sits 65 units above the
        // table level.
        if (offsetPower > 50) {
            y = ((elevation * offsetPower) >> 12) + offsetY + 65;
        } else {
            y = offsetY + 65;
        }
        // The normal path eases by a third of the gap per call: from 0 toward 300 the x goes 100,
        // 166, 210 and so on. While wobbleTimer runs, the values are set exactly instead.
        if (PoolGame.wobbleTimer[player] == 0) {
            PoolGame.cameraX[player] += (x - PoolGame.cameraX[player]) / 3;
            PoolGame.cameraY[player] += (y - PoolGame.cameraY[player]) / 3;
            PoolGame.cameraZ[player] += (z - PoolGame.cameraZ[player]) / 3;
            PoolGame.cameraPitch[player] += (PoolGame.cueElevation[player] - PoolGame.cameraPitch[player]) / 3;
            // The camera yaw is the cue angle offset by Integer.MIN_VALUE, the same offset as in
            // the stored cue angle.
            PoolGame.cameraYaw[player] += (PoolGame.cueAngle[player] + 0x80000000 - PoolGame.cameraYaw[player]) / 3;
        } else {
            PoolGame.wobbleTimer[player]--;
            PoolGame.cameraX[player] = x;
            PoolGame.cameraY[player] = y;
            PoolGame.cameraZ[player] = z;
            PoolGame.cameraPitch[player] = PoolGame.cueElevation[player];
            PoolGame.cameraYaw[player] = PoolGame.cueAngle[player] + 0x80000000;
        }
    }

    /**
     * Confirm and back keys for the aiming phase on key devices. Both bits in 0x140 act only on a
     * new press, since keyHeld stays set until both are released. The caller passes true for a
     * local player and false for the computer.
     */
    private void checkAimKeys(boolean moving) {
        if (!midlet.touchScreen) {
            int keys = renderer.getKeys();
            if ((keys & 0x140) != 0) {
                if (!MMPoolMIDlet.keyHeld) {
                    MMPoolMIDlet.keyHeld = true;
                    // The 0x40 key always goes on to phase 1.
                    if ((keys & 0x40) != 0) {
                        this.nextState = 1;
                        PoolGame.sound.playEffect(5);
                        return;
                    }
                    // The other key steps back: to phase 13 or 5 when the player came from there,
                    // otherwise to phase 1.
                    if (moving) {
                        if (prevState != 13 && prevState != 5) {
                            this.nextState = 1;
                            PoolGame.sound.playEffect(5);
                            return;
                        }
                        this.nextState = prevState;
                        PoolGame.sound.playEffect(5);
                        return;
                    }
                }
            } else {
                MMPoolMIDlet.keyHeld = false;
            }
        }
    }

    /**
     * Moves to phase 1 with the spin point centred, and pulls the camera out to at least 205
     * units.
     */
    private void enterSpinState() {
        this.nextState = 1;
        resetAimOffset();
        if (PoolGame.cameraDistance[PoolGame.currentPlayer] < 205) {
            PoolGame.cameraDistance[PoolGame.currentPlayer] = 205;
        }
    }

    private void enterPowerState() {
        this.nextState = 2;
    }

    /**
     * Hands the current player's aiming camera to the renderer. Callers skip this for the other
     * device's turn, whose view comes from easeCamera.
     */
    private static void applyCamera() {
        GameLogic.setCameraPosition(PoolGame.cameraX[PoolGame.currentPlayer], PoolGame.cameraY[PoolGame.currentPlayer], PoolGame.cameraZ[PoolGame.currentPlayer]);
        renderer.setCameraRotation(PoolGame.cameraPitch[PoolGame.currentPlayer], PoolGame.cameraYaw[PoolGame.currentPlayer], 0);
    }

    private static int getCueAngle() {
        return PoolGame.cueAngle[PoolGame.currentPlayer];
    }

    /**
     * Marks the remote wait as started and counts eventTicks down by one.
     */
    private void countdownRemote() {
        if (!this.eventDone) {
            this.eventDone = true;
        }
        this.eventTicks--;
    }

    /**
     * Judges the finished shot. It applies the group and first-hit rules, sets foul codes, decides
     * wins through requestState(6), and then either moves to the foul phase with the turn passed
     * on, or switches players when needed and starts the next round. The practice game keeps
     * player 0 and never fouls.
     */
    private void updateTurn() {
        boolean bonusTurn = false;
        PoolGame.shotCount[PoolGame.currentPlayer]++;
        // In mode 2 the lowest ball must be struck first, and any pot keeps the turn.
        if (PoolGame.gameMode == 2) {
            if (PoolGame.firstHitBall != PoolGame.lowestBall) {
                PoolGame.foul = 2;
            } else {
                bonusTurn = PoolGame.firstPocketedGroup != 0;
            }
        } else if (PoolGame.playerGroup[PoolGame.currentPlayer] == 0 && PoolGame.foul == 0) {
            switch (PoolGame.firstPocketedGroup) {
                case 1:
                    PoolGame.playerGroup[PoolGame.currentPlayer] = 1;
                    PoolGame.playerGroup[PoolGame.currentPlayer ^ 1] = 2;
                    bonusTurn = true;
                    break;
                case 2:
                    PoolGame.playerGroup[PoolGame.currentPlayer ^ 1] = 1;
                    PoolGame.playerGroup[PoolGame.currentPlayer] = 2;
                    bonusTurn = true;
                    break;
            }
        } else {
            // With a group set, potting a ball of the other group is foul 1 and striking a ball of
            // another group first is foul 2. Potting one's own group keeps the turn.
            switch (PoolGame.playerGroup[PoolGame.currentPlayer]) {
                case 1:
                    if (PoolGame.spotPocketed) {
                        PoolGame.foul = 1;
                    }
                    if (PoolGame.firstHitGroup != 1) {
                        PoolGame.foul = 2;
                    }
                    bonusTurn = PoolGame.stripePocketed;
                    break;
                case 2:
                    if (PoolGame.stripePocketed) {
                        PoolGame.foul = 1;
                    }
                    if (PoolGame.firstHitGroup != 2) {
                        PoolGame.foul = 2;
                    }
                    bonusTurn = PoolGame.spotPocketed;
                    break;
                case 3:
                    if (PoolGame.stripePocketed || PoolGame.spotPocketed) {
                        PoolGame.foul = 1;
                    }
                    if (PoolGame.firstHitGroup != 3) {
                        PoolGame.foul = 2;
                    }
                    break;
            }
        }
        // These two checks come last, so they win over fouls 1 and 2, and foul 4 wins over foul 5:
        // a shot that strikes nothing and loses the cue ball counts as 4.
        if (PoolGame.firstHitBall == 0) {
            PoolGame.foul = 5;
        }
        if (PoolGame.cueBallPocketed) {
            PoolGame.foul = 4;
        }
        if (bonusTurn && PoolGame.foul == 0) {
            PoolGame.pocketCount[PoolGame.currentPlayer]++;
        }
        // Win checks run in every game except practice and end the turn through requestState(6)
        // before any switch of player.
        if (PoolGame.opponentType != 3) {
            if (PoolGame.gameMode == 2) {
                // In mode 2, potting the ball tracked as the money ball wins only on a clean shot;
                // after a foul it goes back on the table below.
                if (PoolGame.nineBallPocketed) {
                    if (PoolGame.foul == 0) {
                        PoolGame.playerWon[PoolGame.currentPlayer] = true;
                        if (PoolGame.playerSide[PoolGame.currentPlayer] == 1) {
                            scenes.unlockNextOpponent();
                        }
                        requestState(6);
                        return;
                    }
                    // Respot ball 9
                    for (int i = 0; i < 13; i++) {
                        this.ballState[9 * 13 + i] = 0;
                    }
                    this.ballState[9 * 13] = 8;
                    this.ballState[9 * 13 + 1] = -140800;
                    this.ballState[9 * 13 + 2] = tableY;
                    this.ballState[9 * 13 + 3] = 0;
                }
            } else if (PoolGame.opponentType != 3) {
                // Losing the cue ball while on ball 1 loses the game at once.
                if (PoolGame.playerGroup[PoolGame.currentPlayer] == 3 && PoolGame.cueBallPocketed) {
                    PoolGame.playerWon[PoolGame.currentPlayer ^ 1] = true;
                    if (PoolGame.playerSide[PoolGame.currentPlayer] != 1) {
                        scenes.unlockNextOpponent();
                    }
                    requestState(6);
                    return;
                }
                if (PoolGame.blackPocketed) {
                    if (PoolGame.playerGroup[PoolGame.currentPlayer] == 3 && PoolGame.foul == 0) {
                        // Potting ball 1 wins if the shooter is on group 3 with no foul and, in
                        // mode 1 with a local player, it went into the pocket chosen in phase 13.
                        // Any other pot of ball 1 makes the opponent win.
                        if ((PoolGame.gameMode != 1) || (PoolGame.playerSide[PoolGame.currentPlayer] == 0) || (pocketedBallIndex == selectedBall)) {
                            PoolGame.playerWon[PoolGame.currentPlayer] = true;
                            if (PoolGame.playerSide[PoolGame.currentPlayer] == 1) {
                                scenes.unlockNextOpponent();
                            }
                            requestState(6);
                            return;
                        }
                    }
                    PoolGame.playerWon[PoolGame.currentPlayer ^ 1] = true;
                    if (PoolGame.playerSide[PoolGame.currentPlayer] != 1) {
                        scenes.unlockNextOpponent();
                    }
                    requestState(6);
                    return;
                }
            }
        } else {
            PoolGame.foul = 0;
            bonusTurn = true;
            PoolGame.shotInProgress = false;
            // Practice: a cleared table is racked again
            PoolGame.rackAgain |= PoolGame.stripesLeft + PoolGame.spotsLeft == 0 && (ballState[13] & 0x80000000) != 0;
        }
        // After a foul the turn passes, phase 4 shows the message, and updateState calls
        // resetRound once foulDelay runs out. In mode 0 shotInProgress then stops the next
        // foul-free shot from passing the turn.
        if (PoolGame.foul != 0) {
            PoolGame.currentPlayer ^= 1;
            this.nextState = 4;
            PoolGame.foulDelay = PoolGame.defaultFoulDelay;
            if (PoolGame.gameMode == 0) {
                PoolGame.shotInProgress = true;
            }
        } else {
            // Without a foul the turn passes only when nothing was potted cleanly and
            // shotInProgress is clear.
            if (!PoolGame.shotInProgress && !bonusTurn) {
                PoolGame.currentPlayer ^= 1;
            }
            resetRound(false);
            PoolGame.shotInProgress = false;
        }
        if (PoolGame.opponentType == 3) {
            PoolGame.currentPlayer = 0;
            PoolGame.playerGroup[PoolGame.currentPlayer] = 0;
        }
    }

    /**
     * Sets up the turn for currentPlayer. It moves the player to group 3 once their group is
     * empty, then either collects candidate shots for the computer or points a human's cue at the
     * middle of the remaining balls. It finishes by placing the camera at once through ten snapped
     * updateCamera calls.
     */
    private void prepareShot() {
        countBallsPerSide();
        if ((PoolGame.playerGroup[PoolGame.currentPlayer] == 1 && PoolGame.stripesLeft == 0)
         || (PoolGame.playerGroup[PoolGame.currentPlayer] == 2 && PoolGame.spotsLeft == 0)) {
            PoolGame.playerGroup[PoolGame.currentPlayer] = 3;
        }
        if (PoolGame.playerSide[PoolGame.currentPlayer] == 0) {
            // Computer player: collect candidate shot angles
            int group = PoolGame.playerGroup[PoolGame.currentPlayer];
            int startIndex;
            int endIndex;
            int[] ba = tmpVecA;
            int[] bb = tmpVecB;
            PoolGame.candidateCount = 0;
            PoolGame.stripesLeft = 10;
            PoolGame.spotsLeft = 10;
            // Target range [startIndex, endIndex): the lowest ball in mode 2, balls 2 to 15 while
            // groups are open, 9 to 15 for group 1, 2 to 8 for group 2, and ball 1 otherwise.
            if (PoolGame.gameMode == 2) {
                startIndex = lowestBall;
                endIndex = lowestBall + 1;
            } else {
                switch (group) {
                    case 0:
                        startIndex = 2;
                        endIndex = MAX_BALLS;
                        break;
                    case 1:
                        startIndex = 9;
                        endIndex = MAX_BALLS;
                        break;
                    case 2:
                        startIndex = 2;
                        endIndex = 9;
                        break;
                    default:
                        startIndex = 1;
                        endIndex = 2;
                        break;
                }
            }
            if (endIndex > MAX_BALLS) {
                endIndex = MAX_BALLS;
            }
            int cueX = this.ballState[1];
            int cueZ = this.ballState[3];
            for (int i = startIndex; i < endIndex; i++) {
                ballLabels[i] = 0;
                int base = i * 13;
                if ((ballState[base] & 0x80000000) != 0) {
                    continue;
                }
                // The first six outline points serve as pocket candidates. ang1 is the direction
                // from the ball to the point and ang2 from the ball to the cue ball.
                for (int p = 0; p < 6; p++) {
                    int px = tablePoints[p * 3];
                    int pz = tablePoints[p * 3 + 1];
                    int bx = ballState[base + 1];
                    int bz = ballState[base + 3];
                    ba[0] = px - bx;
                    ba[1] = 0;
                    ba[2] = pz - bz;
                    bb[0] = cueX - bx;
                    bb[1] = 0;
                    bb[2] = cueZ - bz;
                    int ang1 = GameLogic.atan2(ba[0], ba[2]);
                    int ang2 = GameLogic.atan2(bb[0], bb[2]);
                    boolean blocked;
                    // A pot is tried only when the two directions differ by more than this
                    // threshold; otherwise the pocket counts as blocked.
                    if (abs(ang2 - ang1) > 1207959552) {
                        blocked = isPathBlocked(i, px, pz);
                        if (!blocked) {
                            // The offsets are brought to whole units before squaring so the sums
                            // stay within int range.
                            ba[0] >>= 8;
                            ba[1] >>= 8;
                            ba[2] >>= 8;
                            int d = GameLogic.sqrt(ba[0] * ba[0] + ba[2] * ba[2]);
                            bb[0] >>= 8;
                            bb[1] >>= 8;
                            bb[2] >>= 8;
                            int w = GameLogic.sqrt(bb[0] * bb[0] + bb[2] * bb[2]);
                            // Going from the ball one BALL_RADIUS back along the ball-to-pocket
                            // direction gives the spot the cue ball centre must reach. The
                            // candidate is kept only if the cue ball can travel there unblocked.
                            normalize(ba);
                            int destX = bx - (ba[0] * BALL_RADIUS >> 12);
                            int destZ = bz - (ba[2] * BALL_RADIUS >> 12);
                            if (!isPathBlocked(0, destX, destZ)) {
                                // Adding Integer.MIN_VALUE stores the angle in the same offset
                                // form as cueAngle, so shoot() sends the cue ball toward the spot.
                                PoolGame.candidateCueAngle[PoolGame.candidateCount] = GameLogic.atan2(destX - cueX, destZ - cueZ) + Integer.MIN_VALUE;
                                PoolGame.candidatePotAngle[PoolGame.candidateCount] = ang1;
                                // The score is the ball-to-pocket distance plus the ball-to-cue
                                // distance, in whole units.
                                PoolGame.candidateScore[PoolGame.candidateCount++] = d + w;
                            }
                        }
                    } else {
                        blocked = true;
                    }
                    if (!blocked) {
                        ballLabels[i] >>= 1;
                        ballLabels[i] |= 0x80;
                    }
                }
            }
            // Fill the rest with random balls from the range
            int count = PoolGame.candidateCount;
            // Remaining slots up to 64 aim straight at a random on-table ball in the range with
            // score 1000 and no pot direction. The inner loop retries until it draws a ball whose
            // off-table bit is clear.
            while (count < PoolGame.PATH_SAMPLES) {
                int base;
                do {
                    base = (renderer.random() % (endIndex - startIndex) + startIndex) * 13;
                } while ((ballState[base] & 0x80000000) != 0);
                PoolGame.candidateCueAngle[count] = GameLogic.atan2(ballState[base + 1] - cueX, ballState[base + 3] - cueZ) + Integer.MIN_VALUE;
                PoolGame.candidatePotAngle[count] = 0;
                PoolGame.candidateScore[count++] = 1000;
            }
            // The computer's first decision comes 1500 ms from now, and shotDelay adds two more
            // such waits.
            PoolGame.lastFrameTime = System.currentTimeMillis();
            PoolGame.shotDelay = STEP_DELAY;
            PoolGame.shotIndex = pickShotIndex(false);
        } else {
            // For a human, the cue points from the cue ball toward the average position of the
            // object balls on the table, computed in whole units. count is forced to 1 so that an
            // empty table does not divide by zero.
            int x = 0;
            int z = 0;
            int count = 0;
            for (int i = 1; i < MAX_BALLS; i++) {
                if ((ballState[i * 13] & 0x80000000) != 0) {
                    continue;
                }
                x += ballState[i * 13 + 1] >> 8;
                z += ballState[i * 13 + 3] >> 8;
                count++;
            }
            if (count == 0) {
                count = 1;
            }
            x /= count;
            z /= count;
            int i = currentPlayer;
            int b = GameLogic.atan2(x - (ballState[1] >> 8), z - (ballState[3] >> 8));
            cueAngle[i] = b + Integer.MIN_VALUE;
            cameraDistance[currentPlayer] = 205;
        }
        sendPending = false;
        // With the timer at 10, the ten updateCamera calls each snap the camera and count it down,
        // so the first drawn frame already shows the new view and later frames ease normally.
        wobbleTimer[currentPlayer] = 10;
        if (playerSide[currentPlayer] == 0) {
            cameraDistance[currentPlayer] = 400;
        } else {
            cameraDistance[currentPlayer] = 205;
        }
        for (int i = 0; i < 10; i++) {
            updateCamera();
        }
        applyCamera();
    }

    private static void resetAimOffset() {
        PoolGame.aimOffsetX = 0;
        PoolGame.aimOffsetY = 0;
    }

    /**
     * Moves the free camera toward the target values by 1/posDiv of the gap in position and
     * 1/dirDiv in angle, then hands it to the renderer. With a divisor of 1 it jumps straight to
     * the target. While swingFrames is above zero it copies the targets first.
     */
    private static void easeCamera(int posDiv, int dirDiv) {
        if (PoolGame.swingFrames > 0) {
            PoolGame.swingFrames--;
            PoolGame.smoothCamX = PoolGame.targetCamX;
            PoolGame.smoothCamY = PoolGame.targetCamY;
            PoolGame.smoothCamZ = PoolGame.targetCamZ;
            PoolGame.lookCamX = PoolGame.targetLookX;
            PoolGame.lookCamY = PoolGame.targetLookY;
            PoolGame.lookCamZ = PoolGame.targetLookZ;
        }
        PoolGame.smoothCamX += (PoolGame.targetCamX - PoolGame.smoothCamX) / posDiv;
        PoolGame.smoothCamY += (PoolGame.targetCamY - PoolGame.smoothCamY) / posDiv;
        PoolGame.smoothCamZ += (PoolGame.targetCamZ - PoolGame.smoothCamZ) / posDiv;
        PoolGame.lookCamX += (PoolGame.targetLookX - PoolGame.lookCamX) / dirDiv;
        PoolGame.lookCamY += (PoolGame.targetLookY - PoolGame.lookCamY) / dirDiv;
        PoolGame.lookCamZ += (PoolGame.targetLookZ - PoolGame.lookCamZ) / dirDiv;
        GameLogic.setCameraPosition(PoolGame.smoothCamX, PoolGame.smoothCamY, PoolGame.smoothCamZ);
        renderer.setCameraRotation(PoolGame.lookCamX, PoolGame.lookCamY, PoolGame.lookCamZ);
    }

    /**
     * Gives easeCamera two frames of jumping straight to the target after a change of phase, so
     * the overhead views do not swing in from the old position.
     */
    private void checkCameraSnap() {
        if (PoolGame.lastGameState != this.gameState) {
            PoolGame.swingFrames = 2;
        }
    }

    /**
     * Draws hint line textId in a text box at the top or bottom of the view. On touch screens, for
     * a local player outside phase 5, it also draws the shoot button under the top HUD and records
     * its rectangle for hit tests.
     */
    private void drawHint(int textId) {
        int lineY;
        // Key devices other than 320 pixels wide put the hint just under the top HUD; touch
        // screens and 320-wide screens put it above the power slider.
        if (!midlet.touchScreen && renderer.screenWidth() != 320) {
            lineY = renderer.imageHeight(this.hudTopImg) + 3;
        } else {
            lineY = this.hudBottomY - this.textHeight;
        }
        int centerX = renderer.viewWidth() >> 1;
        drawTextBox(PoolGame.textTable.getLine(textId), centerX, lineY, 1);
        renderer.drawText(textId, centerX - (renderer.textWidth(textId, 1) >> 1), lineY - (GameLogic.fontHeight(1) >> 1), -1, 0, 1);
        if (midlet.touchScreen && this.gameState != 5 && PoolGame.playerSide[PoolGame.currentPlayer] == 1) {
            int shootY = renderer.imageHeight(this.hudTopImg) - 9;
            renderer.drawImage(this.shootImg, centerX - (renderer.imageWidth(this.shootImg) >> 1), shootY);
            this.hitX = centerX - (renderer.imageWidth(this.shootImg) >> 1);
            this.hitY = shootY;
            this.hitWidth = renderer.imageWidth(this.shootImg);
            this.hitHeight = renderer.imageHeight(this.shootImg);
        }
    }

    private static void drawSoftKeys() {
        if (!midlet.touchScreen) {
            String hintString;
            if (showHint) {
                hintString = PoolGame.textTable.getLine(3);
            } else {
                hintString = ">>";
            }
            int hintTextX = renderer.rightEdge - renderer.stringWidth(hintString, 0);
            renderer.drawString(hintString, hintTextX, renderer.screenHeight() - GameLogic.fontHeight(0), -1, 0, 0);
            renderer.drawText(138, 1, renderer.screenHeight() - GameLogic.fontHeight(0), -1, 0, 0);
        }
    }

    /**
     * Projects the ball at ballState offset offset, in whole units, and stores the four projected
     * values in slots 6 to 9. Drawing, sorting, markers and the aiming guide all read these slots.
     */
    private void projectBall(int offset) {
        int[] projected = tmpVecA;
        renderer.project(ballState[offset + 1] >> 8, ballState[offset + 2] >> 8,
                ballState[offset + 3] >> 8, projected);
        ballState[offset + 6] = projected[0];
        ballState[offset + 7] = projected[1];
        ballState[offset + 8] = projected[2];
        ballState[offset + 9] = projected[3];
    }

    /**
     * Draws one ball. It rolls and draws its mesh in modes other than 0, draws its sprite, grows
     * or shrinks its target marker, and widens the moving-ball bounds if it has velocity. The
     * caller must reset those bounds before the first ball of a frame.
     */
    private void drawBall(int ballIndex, boolean applyMatrix) {
        int ballBase = ballIndex * 13;
        int props = ballState[ballBase] & 0xFF;
        if (PoolGame.gameMode != 0) {
            int i = ballIndex;
            int vx = ballState[i * 13 + 4];
            int vz = ballState[i * 13 + 5];
            // The rolling axis lies in the table plane at right angles to the velocity, and the
            // turn per frame is the speed shifted up by 18 bits. A ball at rest gets a zero axis,
            // which normalize leaves as it is.
            int speed = GameLogic.sqrtApprox(vx * vx + vz * vz);
            ballSpeed[i] = speed << 18;
            ballNormals[i][0] = vz;
            ballNormals[i][1] = 0;
            ballNormals[i][2] = -vx;
            normalize(ballNormals[i]);
            // Dropping balls are drawn with false, so their orientation stays as it was.
            if (applyMatrix) {
                renderer.rotate(ballSpeed[ballIndex], ballNormals[ballIndex], ballMatrices[ballIndex], ballMatrices[ballIndex]);
            }
            if (ballIndex < 9) {
                drawBallMesh(ballIndex, spotMeshIds);
            } else {
                drawBallMesh(ballIndex, stripeMeshIds);
            }
            // The low byte of slot 0 picks the colour. Balls below 9 get the colour and white as
            // their pair, balls from 9 up get white and the colour, so the two ball kinds differ.
            int texture = ballTextures[props];
            if (ballIndex < 9) {
                drawBallSprite(ballBase, texture, ballTextures[1]);
            } else {
                drawBallSprite(ballBase, ballTextures[1], texture);
            }
        } else {
            // Mode 0 uses one fixed texture per kind: slot 1 for the cue ball, 2 for ball 1, 8 for
            // balls 2 to 8 and 3 for balls 9 to 15.
            if (ballIndex < 9) {
                if (ballIndex == 0) {
                    drawBallSprite(ballBase, ballTextures[1], ballTextures[1]);
                } else if (ballIndex == 1) {
                    drawBallSprite(ballBase, ballTextures[2], ballTextures[2]);
                } else {
                    drawBallSprite(ballBase, ballTextures[8], ballTextures[8]);
                }
            } else {
                drawBallSprite(ballBase, ballTextures[3], ballTextures[3]);
            }
        }
        PoolGame.ballMarked[ballIndex] = false;
        // Markers show only while aiming (phase 0) or placing (phase 5), on balls of the shooter's
        // group or the lowest ball in mode 2, and only when the ball's projected x is within
        // touchRadius of the screen centre.
        if (gameState == 0 || gameState == 5) {
            if (gameState == 0) {
                PoolGame.touchRadius = 20;
            } else {
                PoolGame.touchRadius = 200;
            }
            // Highlight target balls near the screen centre
            if (((PoolGame.playerGroup[PoolGame.currentPlayer] == 2 && ballIndex < 9 && ballIndex > 1)
                    || (PoolGame.playerGroup[PoolGame.currentPlayer] == 1 && ballIndex >= 9)
                    || (PoolGame.gameMode == 2 && ballIndex == PoolGame.lowestBall))) {
                int centerX = renderer.screenWidth() >> 1;
                int diffX = centerX - ballState[ballBase + 6];
                if (GameLogic.abs(diffX) < PoolGame.touchRadius) {
                    PoolGame.ballMarked[ballIndex] = true;
                }
            }
        }
        // The radius moves a quarter of the way to half the projected size, clamped to 8..18, when
        // marked, and shrinks by a quarter when not. Below 4 it drops to 0: 0 toward 12 runs 0, 3,
        // 5, 6 and onward.
        if (PoolGame.ballMarked[ballIndex]) {
            int targetRadius = ballState[ballBase + 9] >> 1;
            if (targetRadius < 8) {
                targetRadius = 8;
            } else if (targetRadius > 18) {
                targetRadius = 18;
            }
            PoolGame.markerRadius[ballIndex] += (targetRadius - PoolGame.markerRadius[ballIndex]) >> 2;
        } else {
            PoolGame.markerRadius[ballIndex] -= PoolGame.markerRadius[ballIndex] >> 2;
            if (PoolGame.markerRadius[ballIndex] < 4) {
                PoolGame.markerRadius[ballIndex] = 0;
            }
        }
        if (PoolGame.markerRadius[ballIndex] != 0) {
            int centerX = renderer.screenWidth() >> 1;
            int diffX = centerX - ballState[ballBase + 6];
            if (GameLogic.abs(diffX) < PoolGame.touchRadius) {
                renderer.drawCircle(ballState[ballBase + 6], ballState[ballBase + 7] - ((ballState[ballBase + 9] >> 1) + 3), PoolGame.markerRadius[ballIndex], 16777215);
            }
        }
        // A ball with any velocity widens the moving bounds: world x and z in ballState units and
        // projected screen x and y.
        if (ballState[ballBase + 4] != 0 || ballState[ballBase + 5] != 0) {
            PoolGame.movingBallCount++;
            if (ballState[ballBase + 1] > PoolGame.movingWorldBounds[0]) {
                PoolGame.movingWorldBounds[0] = ballState[ballBase + 1];
            }
            if (ballState[ballBase + 1] < PoolGame.movingWorldBounds[1]) {
                PoolGame.movingWorldBounds[1] = ballState[ballBase + 1];
            }
            if (ballState[ballBase + 3] > PoolGame.movingWorldBounds[2]) {
                PoolGame.movingWorldBounds[2] = ballState[ballBase + 3];
            }
            if (ballState[ballBase + 3] < PoolGame.movingWorldBounds[3]) {
                PoolGame.movingWorldBounds[3] = ballState[ballBase + 3];
            }
            if (ballState[ballBase + 6] > PoolGame.movingScreenBounds[0]) {
                PoolGame.movingScreenBounds[0] = ballState[ballBase + 6];
            }
            if (ballState[ballBase + 6] < PoolGame.movingScreenBounds[1]) {
                PoolGame.movingScreenBounds[1] = ballState[ballBase + 6];
            }
            if (ballState[ballBase + 7] > PoolGame.movingScreenBounds[2]) {
                PoolGame.movingScreenBounds[2] = ballState[ballBase + 7];
            }
            if (ballState[ballBase + 7] < PoolGame.movingScreenBounds[3]) {
                PoolGame.movingScreenBounds[3] = ballState[ballBase + 7];
            }
        }
    }

    /**
     * Starts the current player's shot. It turns power and the stored spin point into the cue
     * ball's velocity and spin, moves to phase 3, and seeds the free camera from the current view.
     */
    private void shoot() {
        PoolGame.shotCount[PoolGame.currentPlayer]++;
        // Adding Integer.MIN_VALUE to the stored angle gives back the travel direction. The sin
        // and cos are then shifted to 256 scale.
        int angle = PoolGame.cueAngle[PoolGame.currentPlayer] + Integer.MIN_VALUE;
        PoolGame.tiltX = PoolGame.aimOffsetX;
        PoolGame.tiltY = PoolGame.aimOffsetY;
        this.shotDirX = GameLogic.sin(angle) >> 4;
        this.shotDirZ = GameLogic.cos(angle) >> 4;
        // Speed is 48 times the 256-scale direction times the percentage: at 100% straight along
        // one axis that is 256*48 = 12288 per step, and at 70% it is 8601.
        int cueX = this.shotDirX * 48 * this.aimPowerPct / 100;
        int cueY = this.shotDirZ * 48 * this.aimPowerPct / 100;
        ballState[4] = cueX;
        ballState[5] = cueY;
        // Vertical spin adds velocity along or against the shot. With tiltY -256, a 256 direction
        // and 100% power, -(-256)*256/600 gives 109 per step added to the cue ball.
        PoolGame.spinX = -PoolGame.tiltY * this.shotDirX / 600 * this.aimPowerPct / 100;
        PoolGame.spinY = -PoolGame.tiltY * this.shotDirZ / 600 * this.aimPowerPct / 100;
        this.nextState = 3;
        // The free camera starts where the aiming camera is, with its target raised 100 units, so
        // the view rises smoothly when the balls start moving.
        renderer.setFollowMode(true);
        renderer.getCameraAngles(cameraBuf);
        PoolGame.lookCamX = cameraBuf[0];
        PoolGame.lookCamY = cameraBuf[1];
        PoolGame.lookCamZ = cameraBuf[2];
        PoolGame.targetLookX = cameraBuf[0];
        PoolGame.targetLookY = cameraBuf[1];
        PoolGame.targetLookZ = cameraBuf[2];
        GameLogic.getCameraPosition(cameraBuf);
        PoolGame.smoothCamX = cameraBuf[0];
        PoolGame.smoothCamY = cameraBuf[1];
        PoolGame.smoothCamZ = cameraBuf[2];
        PoolGame.targetCamX = cameraBuf[0];
        PoolGame.targetCamY = cameraBuf[1] + 100;
        PoolGame.targetCamZ = cameraBuf[2];
        PoolGame.zoomTarget = 500;
        PoolGame.bestBallCount = 0;
        PoolGame.sound.playEffect(4);
        // The aim offsets are cleared for the next turn, while tiltX and tiltY keep the values
        // used for this shot.
        resetAimOffset();
    }

    private static int abs(int v) {
        if (v >= 0) {
            return v;
        }
        return -v;
    }

    /**
     * Returns how far two balls' centres sit inside BALL_RADIUS of each other, or 0 when either is
     * off the table or they do not touch. The per-axis test first rejects distant pairs and keeps
     * dx*dx+dz*dz below about 382 million, within int range.
     */
    private int overlap(int i1, int i2) {
        int b1 = i1 * 13;
        int b2 = i2 * 13;
        if ((this.ballState[b1] & 0x80000000) != 0 || (this.ballState[b2] & 0x80000000) != 0) {
            return 0;
        }
        int dx = this.ballState[b1 + 1] - this.ballState[b2 + 1];
        int dz = this.ballState[b1 + 3] - this.ballState[b2 + 3];
        if (abs(dx) >= BALL_RADIUS || abs(dz) >= BALL_RADIUS) {
            return 0;
        }
        int d2 = GameLogic.sqrt(dx * dx + dz * dz);
        if (d2 < BALL_RADIUS) {
            return BALL_RADIUS - d2;
        }
        return 0;
    }

    /**
     * Scales the vector to length 4096 in place. A zero vector is left unchanged. Callers shrink
     * large components first so the squares fit in an int.
     */
    private static void normalize(int out[]) {
        int mag = out[0] * out[0] + out[1] * out[1] + out[2] * out[2];
        mag = GameLogic.sqrt(mag);
        if (mag > 0) {
            out[0] = (out[0] << 12) / mag;
            out[1] = (out[1] << 12) / mag;
            out[2] = (out[2] << 12) / mag;
        }
    }

    /**
     * Dot product of two vectors in 4096 scale; each product is shifted down separately, which
     * keeps the sum within int range.
     */
    private static int dot(int out[], int other[]) {
        return ((out[0] * other[0]) >> 12) + ((out[1] * other[1]) >> 12) + ((out[2] * other[2]) >> 12);
    }

    /**
     * Draws the cue behind the cue ball while aiming, choosing spin or setting power (phases 0 to
     * 2). The cue sits smoothPower units back along the aim, shifted sideways by tiltX and
     * vertically by tiltY.
     */
    private void drawCue() {
        int balX = this.ballState[1] >> 8;
        int balY = this.ballState[2] >> 8;
        int balZ = this.ballState[3] >> 8;
        if (this.gameState != 0 && this.gameState != 1 && this.gameState != 2) {
            return;
        }
        PoolGame.smoothPower += (PoolGame.targetPower - PoolGame.smoothPower) >> 1;
        int midAngle = PoolGame.cueAngle[PoolGame.currentPlayer] + Integer.MIN_VALUE;
        int angle = GameLogic.sin(midAngle);
        int sx = -GameLogic.cos(midAngle);
        // With tiltX 256 the sideways shift is -(256*25)>>9 = -13, and the extra -4 makes -17
        // units. tiltY 256 lowers the cue by 12 units.
        int glx = -(PoolGame.tiltX * 25) >> 9;
        glx -= 4;
        int pex = (glx * sx >> 12) - (PoolGame.smoothPower * angle >> 12);
        int pez = (glx * angle >> 12) + (PoolGame.smoothPower * sx >> 12);
        pex += balX;
        pez += balZ;
        int pey = balY - (PoolGame.tiltY * 25 >> 9);
        renderer.drawMeshAt(cueMeshId, pex, pey, pez, 0, -midAngle + (1 << 30), 0, 1536);
    }

    /**
     * Chooses the mesh detail from the projected size in slot 9: under 8 uses level 0, under 16
     * level 1, otherwise level 2.
     */
    private void drawBallMesh(int ballIndex, int meshIds[]) {
        int h = this.ballState[ballIndex * 13 + 9];
        int meshId;
        if (h < 8) {
            meshId = 0;
        } else if (h < 16) {
            meshId = 1;
        } else {
            meshId = 2;
        }
        renderer.drawMesh(meshIds[meshId], ballMatrices[ballIndex]);
    }

    /**
     * Writes the cue ball position in whole units into bs[0..2].
     */
    private void getCueBallPosition(int bs[]) {
        bs[0] = ballState[1] >> 8;
        bs[1] = ballState[2] >> 8;
        bs[2] = ballState[3] >> 8;
    }

    /**
     * Chooses a candidate index. With pot candidates it picks one at random and arms the redirect
     * toward its pot direction; the inaccurate path adds a random offset to that direction.
     * Without candidates it picks a random fallback slot from candidateCount to 63 and leaves the
     * redirect off.
     */
    private static int pickShotIndex(boolean accurate) {
        if (accurate && PoolGame.candidateCount > 0) {
            PoolGame.redirectShot = true;
            int shotIndex = renderer.random() % PoolGame.candidateCount;
            PoolGame.redirectAngle = PoolGame.candidatePotAngle[shotIndex];
            return shotIndex;
        } else if (PoolGame.candidateCount > 0) {
            PoolGame.redirectShot = true;
            int shotIndex = renderer.random() % PoolGame.candidateCount;
            PoolGame.redirectAngle = PoolGame.candidatePotAngle[shotIndex];
            PoolGame.redirectAngle += (renderer.random() >> 3) * 11930464;
            PoolGame.redirectAngle -= 11930464;
            return shotIndex;
        }
        return renderer.random() % (PATH_SAMPLES - PoolGame.candidateCount) + PoolGame.candidateCount;
    }

    /**
     * Finds the nearest object ball on the table that is not dropping, using squared whole-unit
     * distance from (snapX, snapZ). If it is closer than the squared limit 5248, out receives a
     * point on the far side of the test point from that ball, in ballState fixed point, and the
     * ball's index is returned; otherwise -1.
     */
    private int pushOutOfBall(int snapX, int snapZ, int ballId, int out[]) {
        int bx, bz, distance;
        int hit = -1;
        int bestd = Integer.MAX_VALUE;
        int bestbx = 0;
        int bestbz = 0;
        for (int i = 0; i < MAX_BALLS; i++) {
            if (i == 0) {
                continue;
            }
            int ball = i * 13;
            bx = (this.ballState[ball + 1] >> 8) - snapX;
            bz = (this.ballState[ball + 3] >> 8) - snapZ;
            distance = bx * bx + bz * bz;
            if ((this.ballState[ball] & 0xc0000000) == 0 && distance < bestd) {
                bestd = distance;
                if (distance < 5248) {
                    hit = i;
                    bestbx = bx;
                    bestbz = bz;
                }
            }
        }
        if (hit != -1) {
            // Push the point out of the nearest ball
            int pushX = bestbx * 5248 / bestd << 8;
            int pushZ = bestbz * 5248 / bestd << 8;
            int base = hit * 13;
            out[0] = this.ballState[base + 1] - pushX;
            out[1] = this.ballState[base + 3] - pushZ;
            return hit;
        }
        return -1;
    }

    /**
     * Recounts balls 2 to 8 and 9 to 15 whose off-table bit is clear; balls still dropping are
     * counted. The cue ball and ball 1 are not counted.
     */
    private void countBallsPerSide() {
        PoolGame.stripesLeft = 0;
        PoolGame.spotsLeft = 0;
        for (int i = 2; i < MAX_BALLS; i++) {
            if ((this.ballState[i * 13] & 0x80000000) != 0) {
                continue;
            }
            if (i < 9) {
                PoolGame.spotsLeft++;
            } else {
                PoolGame.stripesLeft++;
            }
        }
    }

    /**
     * Moves ball i1 from its position toward (nx, nz) in pathStep-unit steps, checking for overlap
     * with balls 1 to 15 before each step. It then puts the ball back, so ballState is unchanged
     * on return. The cue ball never counts as a blocker.
     */
    private boolean isPathBlocked(int i1, int nx, int nz) {
        int dl[] = tmpVecA;
        int b = i1 * 13;
        boolean blocked = false;
        // Remember the original position of the ball
        int origBX = ballState[b + 1];
        int origBZ = ballState[b + 3];
        int bx = ballState[b + 1] >> 8;
        int bz = ballState[b + 3] >> 8;
        dl[0] = (nx >> 8) - bx;
        dl[1] = 0;
        dl[2] = (nz >> 8) - bz;
        int distance = GameLogic.sqrt(dl[0] * dl[0] + dl[2] * dl[2]);
        normalize(dl);
        // The 4096-scale unit vector times 16 and shifted down by 4 is a 16-unit step in
        // ballState's eight-fraction-bit form.
        dl[0] *= pathStep;
        dl[1] *= pathStep;
        dl[2] *= pathStep;
        dl[0] >>= 4;
        dl[1] >>= 4;
        dl[2] >>= 4;
        // The number of tests is the distance over 16: at 100 units, 6 tests, at 0, 16, 32, 48, 64
        // and 80.
        for (int steps = distance / pathStep; steps > 0 && !blocked; steps--) {
            // Check collisions against other balls
            for (int i = MAX_BALLS - 1; i != 0 && !blocked; i--) {
                if (i != i1 && overlap(i, i1) != 0) {
                    blocked = true;
                }
            }
            this.ballState[b + 1] += dl[0];
            this.ballState[b + 3] += dl[2];
        }
        // Restore the ball position
        this.ballState[b + 1] = origBX;
        this.ballState[b + 3] = origBZ;
        return blocked;
    }

    /**
     * Draws a ball sprite at its projected position and size from slots 6, 7 and 9.
     */
    private void drawBallSprite(int b, int texture1, int texture2) {
        renderer.drawBall(ballState[b + 6], ballState[b + 7], ballState[b + 9],
                texture1, texture2);
    }

    /**
     * One match frame of input and simulation. It handles pause, reads input for the current phase
     * and side, steps the physics 50/frameRate times, handles placing of the cue ball, runs the
     * rules in updateState, positions the free camera, and commits the phase. Everything here
     * works on state shared with the draw code in run(), which runs afterwards.
     */
    private void updateGame() {
        this.nextState = this.gameState;
        int keys = renderer.getKeys();
        // On touch screens, a touch on the text box shown while balls roll or during the other
        // side's turn acts like key 0x80, the pause key.
        if (midlet.touchScreen
                && (this.gameState == 3 || PoolGame.playerSide[PoolGame.currentPlayer] != 1)
                && hitTest(this.hitX, this.hudBottomY - this.textHeight - (this.textHeight >> 1),
                        this.hitWidth, this.hitHeight, true) == 1) {
            keys |= 0x80;
        }
        boolean pausedNow;
        if (this.paused) {
            PoolGame.scenes.updatePause();
            pausedNow = true;
        } else if ((keys & 0x80) == 0 && !midlet.paused) {
            pausedNow = false;
        } else {
            midlet.paused = false;
            PoolGame.sound.stopMusic();
            this.paused = true;
            PoolGame.scenes.openPause();
            pausedNow = true;
        }
        if (pausedNow) {
            return;
        }
        GameLogic.beginFrame();
        switch (this.gameState) {
            case 0:
            case 1:
            case 2:
            case 13:
                updateCamera();
                // During the other device's turn the fixed overhead view set later in this method
                // is used instead of the aiming camera.
                if (PoolGame.playerSide[PoolGame.currentPlayer] != 2) {
                    applyCamera();
                }
                switch (this.gameState) {
                    case 0:
                        if (PoolGame.playerSide[PoolGame.currentPlayer] == 0) {
                            // The computer acts at most once every 1500 ms. Each step it may leave
                            // for phase 1 and then picks again between an accurate and a loose
                            // candidate.
                            if (System.currentTimeMillis() - PoolGame.lastFrameTime > 1500L) {
                                PoolGame.lastFrameTime = System.currentTimeMillis();
                                if (--PoolGame.shotDelay < 0) {
                                    enterSpinState();
                                }
                                // The chance grows with the opponent's character number. At
                                // character 6 winnerChance is 6*50/12+25 = 50, against a sum of
                                // two draws of 0..49, so about half the picks are accurate.
                                int winnerChance = PoolGame.scenes.character * 50 / 12 + 25;
                                int rnd = renderer.random() % 50 + renderer.random() % 50;
                                if (rnd < winnerChance) {
                                    PoolGame.shotIndex = pickShotIndex(true);
                                } else {
                                    PoolGame.shotIndex = pickShotIndex(false);
                                }
                            }
                            // The cue follows the chosen candidate each frame, so a new pick is
                            // seen at once.
                            PoolGame.cueAngle[PoolGame.currentPlayer] = PoolGame.candidateCueAngle[PoolGame.shotIndex];
                            checkAimKeys(false);
                            break;
                        }
                        if (PoolGame.playerSide[PoolGame.currentPlayer] == 1) {
                            int player = PoolGame.currentPlayer;
                            if (midlet.touchScreen) {
                                updateTouchArrows(true);
                            }
                            int aimKeys = renderer.getKeys();
                            // Key bits 1 and 2 turn the aim, and 0x1000 and 0x40000 change the
                            // elevation. Holding a key speeds the step up to maxAimStep in seven
                            // frames.
                            if ((aimKeys & 1) != 0) {
                                PoolGame.cueAngle[player] += PoolGame.aimStep[player];
                                PoolGame.aimStep[player] += PoolGame.maxAimStep >> 3;
                            } else if ((aimKeys & 2) != 0) {
                                PoolGame.cueAngle[player] -= PoolGame.aimStep[player];
                                PoolGame.aimStep[player] += PoolGame.maxAimStep >> 3;
                            } else if ((aimKeys & 0x1000) != 0) {
                                PoolGame.cueElevation[player] += PoolGame.aimStep[player];
                                PoolGame.aimStep[player] += PoolGame.maxAimStep >> 3;
                                if (PoolGame.cueElevation[player] > 603979776) {
                                    PoolGame.cueElevation[player] = 603979776;
                                }
                            } else if ((aimKeys & 0x40000) != 0) {
                                PoolGame.cueElevation[player] -= PoolGame.aimStep[player];
                                PoolGame.aimStep[player] += PoolGame.maxAimStep >> 3;
                                if (PoolGame.cueElevation[player] < 0) {
                                    PoolGame.cueElevation[player] = 0;
                                }
                            } else {
                                PoolGame.aimStep[player] = PoolGame.maxAimStep >> 3;
                            }
                            if (PoolGame.aimStep[player] > PoolGame.maxAimStep) {
                                PoolGame.aimStep[player] = PoolGame.maxAimStep;
                            }
                            // Zoom steps grow by 6 per frame while held, within minCameraDistance
                            // and 500.
                            if ((aimKeys & 0x10) != 0 && PoolGame.cameraDistance[player] > PoolGame.minCameraDistance) {
                                PoolGame.cameraDistance[player] -= PoolGame.zoomStep[player];
                                PoolGame.zoomStep[player] += 6;
                            } else if ((aimKeys & 0x20) != 0 && PoolGame.cameraDistance[player] < 500) {
                                PoolGame.cameraDistance[player] += PoolGame.zoomStep[player];
                                PoolGame.zoomStep[player] += 6;
                            } else {
                                PoolGame.zoomStep[player] = 6;
                            }
                            checkAimKeys(true);
                            break;
                        }
                        enterSpinState();
                        break;
                    case 1:
                        if (PoolGame.playerSide[PoolGame.currentPlayer] == 0) {
                            if (System.currentTimeMillis() - PoolGame.lastFrameTime > 1500L) {
                                enterPowerState();
                            }
                        } else if (PoolGame.playerSide[PoolGame.currentPlayer] == 1) {
                            int value;
                            // The previous offsets are kept so that a move that leaves the circle
                            // can be undone.
                            int lastOffsetX = PoolGame.aimOffsetX;
                            int lastOffsetY = PoolGame.aimOffsetY;
                            keys = renderer.getKeys();
                            if (midlet.touchScreen) {
                                int x = renderer.pointerX;
                                int y = renderer.pointerY;
                                int w = this.hudCueW;
                                int h = this.hudCueH;
                                if (x != -32768 && y != -32768) {
                                    x = x - this.hudX - (w >> 1);
                                    y = y - this.hudY - (h >> 1);
                                    // The pointer is measured from the icon centre and scaled so
                                    // the edge is 256. With an icon 40 wide and the pointer 10
                                    // pixels right of centre, (10<<8)/20 gives 128.
                                    value = (x << 8) / (w >> 1);
                                    PoolGame.aimOffsetX = value;
                                    value = (y << 8) / (h >> 1);
                                    PoolGame.aimOffsetY = value;
                                }
                            } else {
                                if ((keys & 1) != 0) {
                                    PoolGame.aimOffsetX -= 64;
                                }
                                if ((keys & 2) != 0) {
                                    PoolGame.aimOffsetX += 64;
                                }
                                if ((keys & 0x10) != 0) {
                                    PoolGame.aimOffsetY -= 64;
                                }
                                if ((keys & 0x20) != 0) {
                                    PoolGame.aimOffsetY += 64;
                                }
                            }
                            int offsetLen = PoolGame.aimOffsetX * PoolGame.aimOffsetX
                                    + PoolGame.aimOffsetY * PoolGame.aimOffsetY;
                            // A point outside the circle of radius 256 is refused and the old
                            // point kept, rather than clamped onto the edge.
                            if (offsetLen > 256 * 256) {
                                PoolGame.aimOffsetX = lastOffsetX;
                                PoolGame.aimOffsetY = lastOffsetY;
                            }
                            if (!midlet.touchScreen) {
                                keys = renderer.getKeys();
                                if ((keys & 0x140) != 0) {
                                    if (!MMPoolMIDlet.keyHeld) {
                                        MMPoolMIDlet.keyHeld = true;
                                        if ((keys & 0x40) != 0) {
                                            this.nextState = 2;
                                            PoolGame.sound.playEffect(5);
                                        } else {
                                            this.nextState = 0;
                                            PoolGame.sound.playEffect(5);
                                        }
                                    }
                                } else {
                                    MMPoolMIDlet.keyHeld = false;
                                }
                            }
                        } else {
                            // For the other device's turn the phase goes on to 2 at once, where
                            // receiveRemote waits for its shot.
                            this.nextState = 2;
                            this.eventTicks = 0;
                            this.eventDone = false;
                            countdownRemote();
                        }
                        PoolGame.tiltX = PoolGame.aimOffsetX;
                        PoolGame.tiltY = PoolGame.aimOffsetY;
                        break;
                    case 2:
                        if (PoolGame.playerSide[PoolGame.currentPlayer] == 0) {
                            // The computer always shoots at 70% power from this phase.
                            // updatePowerSlider then runs with the slider's own values, after the
                            // shot has already started.
                            this.aimPowerPct = 70;
                            shoot();
                            updatePowerSlider();
                        } else if (PoolGame.playerSide[PoolGame.currentPlayer] == 1) {
                            if (!midlet.touchScreen) {
                                int kl = renderer.getKeys();
                                if ((kl & 0x140) != 0) {
                                    if (!MMPoolMIDlet.keyHeld) {
                                        MMPoolMIDlet.keyHeld = true;
                                        if ((kl & 0x40) != 0) {
                                            // The shot message goes out before shoot() so it
                                            // carries the aim, spin and power in force when the
                                            // shot starts.
                                            sendShot();
                                            shoot();
                                            PoolGame.sound.playEffect(5);
                                        } else {
                                            this.nextState = 1;
                                            PoolGame.sound.playEffect(5);
                                        }
                                    }
                                } else {
                                    MMPoolMIDlet.keyHeld = false;
                                }
                            }
                            updatePowerSlider();
                        } else {
                            countdownRemote();
                        }
                        receiveRemote();
                        break;
                    case 13:
                        if (PoolGame.playerSide[PoolGame.currentPlayer] == 0) {
                            // The computer skips the pocket choice.
                            this.nextState = 0;
                            break;
                        }
                        if (PoolGame.playerSide[PoolGame.currentPlayer] == 1) {
                            keys = renderer.getKeys();
                            int player = PoolGame.currentPlayer;
                            if ((keys & 1) != 0) {
                                PoolGame.cueAngle[player] += PoolGame.aimStep[player];
                                PoolGame.aimStep[player] += PoolGame.maxAimStep >> 3;
                            } else if ((keys & 2) != 0) {
                                PoolGame.cueAngle[player] -= PoolGame.aimStep[player];
                                PoolGame.aimStep[player] += PoolGame.maxAimStep >> 3;
                            } else {
                                PoolGame.aimStep[player] = PoolGame.maxAimStep >> 3;
                            }
                            if (PoolGame.aimStep[player] > PoolGame.maxAimStep) {
                                PoolGame.aimStep[player] = PoolGame.maxAimStep;
                            }
                            if (!midlet.touchScreen) {
                                keys = renderer.getKeys();
                                if ((keys & 0x140) != 0) {
                                    if (!MMPoolMIDlet.keyHeld) {
                                        MMPoolMIDlet.keyHeld = true;
                                        this.nextState = 0;
                                        PoolGame.sound.playEffect(5);
                                    }
                                } else {
                                    MMPoolMIDlet.keyHeld = false;
                                }
                            }
                        }
                        break;
                }
                break;
            case 5:
                // The other device and the computer leave placing at once for phase 2. Only a
                // local player stays in phase 5, where the placing controls below run.
                if (PoolGame.playerSide[PoolGame.currentPlayer] != 0) {
                    switch (PoolGame.playerSide[PoolGame.currentPlayer]) {
                        case 2:
                            enterPowerState();
                            break;
                    }
                } else {
                    enterPowerState();
                }
                break;
        }
        receiveRemote();
        PoolGame.anyBallMoving = false;
        // No physics while placing (5) or in phase 7. anyBallMoving stays false, so updateState
        // sees no movement in those phases.
        if (this.gameState != 7) {
            if (this.gameState != 5) {
                if (this.frameRate == 0L) {
                    this.frameRate += 1L;
                }
                // Physics runs about 50 steps per second whatever the frame rate: at 25 fps each
                // frame runs 2 steps, at 10 fps 5 steps, and at 60 fps the division gives 0, so 1
                // step. Before the first measurement frameRate is forced to 1, giving 50 steps.
                int frameTicks = 50 / (int) this.frameRate;
                if (frameTicks <= 0) {
                    frameTicks = 1;
                }
                for (int tick = 0; tick < frameTicks; tick++) {
                    for (int n1 = 0; n1 < MAX_BALLS; n1++) {
                        // Every ordered pair is tested, so a pair still overlapping after the
                        // first pass is handled a second time with the roles swapped.
                        for (int n2 = 0; n2 < MAX_BALLS; n2++) {
                            if (n1 == n2) {
                                continue;
                            }
                            int depth = overlap(n1, n2);
                            if (depth != 0) {
                                int[] velA = this.velocityA;
                                int[] velB = this.velocityB;
                                int[] newVelA = this.newVelocityA;
                                int[] newVelB = this.newVelocityB;
                                int[] impulse = this.impulse;
                                int[] delta = this.deltaVec;
                                int b1 = n1 * 13;
                                int b2 = n2 * 13;
                                velA[0] = ballState[b1 + 4];
                                velA[1] = 0;
                                velA[2] = ballState[b1 + 5];
                                velB[0] = ballState[b2 + 4];
                                velB[1] = 0;
                                velB[2] = ballState[b2 + 5];
                                delta[0] = ballState[b1 + 1] - ballState[b2 + 1];
                                delta[1] = 0;
                                delta[2] = ballState[b1 + 3] - ballState[b2 + 3];
                                normalize(delta);
                                // Separate the overlapping balls
                                impulse[0] = ((delta[0] * depth) >> 13) * 10 / 9;
                                impulse[1] = ((delta[1] * depth) >> 13) * 10 / 9;
                                impulse[2] = ((delta[2] * depth) >> 13) * 10 / 9;
                                ballState[b2 + 1] -= impulse[0];
                                ballState[b2 + 3] -= impulse[2];
                                ballState[b1 + 1] += impulse[0];
                                ballState[b1 + 3] += impulse[2];
                                // The velocity difference along the line of centres is swapped
                                // between the two balls, as in an equal-mass elastic hit, and the
                                // part across the line stays.
                                int component = dot(velA, delta) - dot(velB, delta);
                                PoolGame.sound.playEffect(0);
                                int impulseX = component * delta[0] >> 12;
                                int impulseZ = component * delta[2] >> 12;
                                newVelA[0] = velA[0] - impulseX;
                                newVelA[1] = 0;
                                newVelA[2] = velA[2] - impulseZ;
                                newVelB[0] = velB[0] + impulseX;
                                newVelB[1] = 0;
                                newVelB[2] = velB[2] + impulseZ;
                                ballState[b1 + 4] = newVelA[0];
                                ballState[b1 + 5] = newVelA[2];
                                ballState[b2 + 4] = newVelB[0];
                                ballState[b2 + 5] = newVelB[2];
                                if (PoolGame.redirectShot) {
                                    // Computer shot: redirect the struck ball
                                    int b;
                                    // When the cue ball is one of the pair the other ball is
                                    // redirected; in any other pair the first ball is. Its speed
                                    // is kept and its direction set to redirectAngle.
                                    if (b1 == 0) {
                                        b = b2;
                                    } else {
                                        b = b1;
                                    }
                                    int k = ballState[b + 4]
                                            * ballState[b + 4] + ballState[b + 5]
                                            * ballState[b + 5];
                                    k = GameLogic.sqrt(k);
                                    ballState[b + 4] = GameLogic.sin(redirectAngle) * k >> 12;
                                    ballState[b + 5] = GameLogic.cos(redirectAngle) * k >> 12;
                                    PoolGame.redirectShot = false;
                                }
                                if (n1 == 0 || n2 == 0) {
                                    PoolGame.rackAgain = false;
                                    if (firstHitGroup == 0) {
                                        // One of the pair is 0, so OR gives the other index. With
                                        // balls 0 and 5 that is 5, group 2; index 1 gives group 3
                                        // and 9 or above group 1.
                                        int side = n1 | n2;
                                        firstHitBall = side;
                                        if (side == 1) {
                                            firstHitGroup = 3;
                                        } else if (side < 9) {
                                            firstHitGroup = 2;
                                        } else {
                                            firstHitGroup = 1;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    for (int i = 0; i < MAX_BALLS; i++) {
                        int b = i * 13;
                        if ((ballState[b] & 0x80000000) != 0) {
                            continue;
                        }
                        int inX = ballState[b + 1];
                        int inZ = ballState[b + 3];
                        if ((ballState[b] & 0x40000000) != 0) {
                            // Falling into a pocket
                            PoolGame.anyBallMoving = true;
                            // The drop speed starts at 0 and grows by 64 per step. The ball sinks
                            // 32*n*(n-1) after n steps, so it passes 13824 below the table after
                            // 22 steps.
                            ballState[b + 2] += ballState[b + 10];
                            ballState[b + 10] -= 64;
                            if (ballState[b + 2] < tableY - BALL_RADIUS) {
                                ballState[b] |= 0x80000000;
                                // b equals 0 only for the cue ball, which is moved back to its
                                // fixed spot but stays off the table until resetRound.
                                if (b == 0) {
                                    ballState[1] = 140800;
                                    ballState[2] = tableY;
                                    ballState[3] = 0;
                                    PoolGame.cueBallPocketed = true;
                                } else {
                                    if (PoolGame.firstPocketed == 0) {
                                        PoolGame.firstPocketed = i;
                                    }
                                    // Ball 1 outside mode 2 and ball 9 in mode 2 set both the
                                    // black and nine flags, so updateTurn can check either one in
                                    // any mode.
                                    if ((i == 1) && (gameMode != 2)
                                            || (i == 9) && (gameMode == 2)) {
                                        PoolGame.blackPocketed = true;
                                        PoolGame.nineBallPocketed = true;
                                        if (PoolGame.firstPocketedGroup == 0) {
                                            PoolGame.firstPocketedGroup = 3;
                                        }
                                    } else if (i >= 9) {
                                        PoolGame.stripePocketed = true;
                                        if (PoolGame.firstPocketedGroup == 0) {
                                            PoolGame.firstPocketedGroup = 1;
                                        }
                                    } else {
                                        PoolGame.spotPocketed = true;
                                        if (PoolGame.firstPocketedGroup == 0) {
                                            PoolGame.firstPocketedGroup = 2;
                                        }
                                    }
                                }
                            }
                        } else if ((ballState[b] & 0x20000000) != 0) {
                            // Sliding into the pocket centre
                            PoolGame.anyBallMoving = true;
                            int deltaX = ballState[b + 11] - ballState[b + 1];
                            int deltaZ = ballState[b + 12] - ballState[b + 3];
                            // Each step covers a quarter of the remaining distance to the pocket
                            // centre, then snaps once within 32 on both axes and begins to drop.
                            ballState[b + 4] = deltaX >> 2;
                            ballState[b + 5] = deltaZ >> 2;
                            ballState[b + 1] += ballState[b + 4];
                            ballState[b + 3] += ballState[b + 5];
                            if (abs(deltaX) < 32 && abs(deltaZ) < 32) {
                                ballState[b + 1] = ballState[b + 11];
                                ballState[b + 3] = ballState[b + 12];
                                ballState[b] |= 0x40000000;
                                PoolGame.sound.playEffect(2);
                            }
                        } else {
                            ballState[b + 2] = tableY;
                            ballState[b + 1] += ballState[b + 4];
                            ballState[b + 3] += ballState[b + 5];
                            if (ballState[b + 5] != 0 || ballState[b + 4] != 0) {
                                PoolGame.anyBallMoving = true;
                            }
                            if (i == 0) {
                                // The cue ball is pushed at right angles to its velocity in
                                // proportion to tiltX, which bends its path. With vz 12288 and
                                // tiltX 64 the push is 12288*64*256/4980736, about 40 per step.
                                int fx = (ballState[b + 5] * tiltX << 8) / frictionScale;
                                int fz = (-ballState[b + 4] * tiltX << 8) / frictionScale;
                                ballState[b + 4] += fx;
                                ballState[b + 5] += fz;
                                ballState[b + 4] += spinX;
                                ballState[b + 5] += spinY;
                                // Spin loses 1/64 per step, and a positive spin below 64 is
                                // cleared.
                                spinX -= spinX >> 6;
                                spinY -= spinY >> 6;
                                if (spinX >> 6 == 0) {
                                    spinX = 0;
                                }
                                if (spinY >> 6 == 0) {
                                    spinY = 0;
                                }
                            }
                            if (ballState[b + 4] != 0 || ballState[b + 5] != 0) {
                                // Pockets are tested only on the step a ball crosses a cushion
                                // line. A pocket within 23552 of the crossing point takes the
                                // ball; otherwise it bounces.
                                checkCushions(ballState[b + 1], ballState[b + 3], false, i);
                                if (hitNormal[0] != 0 || hitNormal[1] != 0) {
                                    boolean foundPocket = false;
                                    for (int pi = 0, p2 = 0; pi < tablePointCount; pi++, p2 += 3) {
                                        if (tablePoints[p2 + 2] == 0) {
                                            continue;
                                        }
                                        int dx = abs(tablePoints[p2] - ballState[b + 1]);
                                        int dz = abs(tablePoints[p2 + 1] - ballState[b + 3]);
                                        // The box test first keeps dx*dx + dz*dz under about 1.1
                                        // billion, within int range, before the exact distance.
                                        if (dx < 23552 && dz < 23552) {
                                            int k = GameLogic.sqrt(dx * dx + dz * dz);
                                            if (k < 23552) {
                                                ballState[b] |= 0x20000000;
                                                ballState[b + 4] = 0;
                                                ballState[b + 10] = 0;
                                                ballState[b + 11] = pocketPoints[p2];
                                                ballState[b + 12] = pocketPoints[p2 + 1];
                                                if (i == 1) {
                                                    pocketedBallIndex = pi;
                                                }
                                                foundPocket = true;
                                                break;
                                            }
                                        }
                                    }
                                    if (!foundPocket) {
                                        // The ball goes back to where it was this step and its
                                        // velocity is mirrored: v - 2(v·n)n. Moving at 1000
                                        // against a normal of (4096, 0), dot becomes 2000 and the
                                        // new x velocity -1000.
                                        ballState[b + 1] = inX;
                                        ballState[b + 3] = inZ;
                                        // Reflect the movement about the cushion normal
                                        int mx = ballState[b + 4];
                                        int mz = ballState[b + 5];
                                        int nx = hitNormal[0];
                                        int nz = hitNormal[1];
                                        int dot = mx * nx + mz * nz;
                                        dot >>= 12;
                                        dot <<= 1;
                                        hitNormal[0] = mx - (nx * dot >> 12);
                                        hitNormal[1] = mz - (nz * dot >> 12);
                                        ballState[b + 4] = hitNormal[0];
                                        ballState[b + 5] = hitNormal[1];
                                    }
                                }
                            }
                            // Friction takes 1/80 of the velocity each step. A component whose
                            // value divided by 80 is 0 stops: 79 stops at once, while 100 goes to
                            // 99 and carries on.
                            ballState[b + 4] -= ballState[b + 4] / 80;
                            ballState[b + 5] -= ballState[b + 5] / 80;
                            if (ballState[b + 4] / 80 == 0) {
                                ballState[b + 4] = 0;
                            }
                            if (ballState[b + 5] / 80 == 0) {
                                ballState[b + 5] = 0;
                            }
                        }
                    }
                }
            }
        }
        if (this.gameState == 5) {
            // Placing the cue ball
            for (int ball = 0; ball < MAX_BALLS; ball++) {
                ballState[ball * 13 + 2] = tableY;
            }
            // Only when no phase change was asked for this frame; a confirm that called resetRound
            // would otherwise be followed by another move.
            if (this.nextState == gameState) {
                if (midlet.touchScreen) {
                    updateTouchArrows(false);
                }
                int moveKeys = renderer.getKeys();
                int bx = ballState[3];
                int bz = ballState[1];
                // Key bits 1 and 2 move the cue ball in z and 0x10 and 0x20 in x, 20 whole units
                // per frame.
                if ((moveKeys & 1) != 0) {
                    ballState[3] -= 5120;
                }
                if ((moveKeys & 2) != 0) {
                    ballState[3] += 5120;
                }
                if ((moveKeys & 0x10) != 0) {
                    ballState[1] -= 5120;
                }
                if ((moveKeys & 0x20) != 0) {
                    ballState[1] += 5120;
                    System.out.println("X=" + ballState[1]);
                    System.out.println("Z=" + ballState[3]);
                }
                checkCushions(ballState[1], ballState[3], false, 0);
                // A move that crosses a cushion is undone. The second check restores the cushion
                // bits to match the old position.
                if (hitNormal[0] != 0 || hitNormal[1] != 0) {
                    ballState[3] = bx;
                    ballState[1] = bz;
                    checkCushions(ballState[1], ballState[3], false, 0);
                }
                // The cue ball is then pushed off any object ball it was moved onto.
                if (pushOutOfBall(ballState[1] >> 8, ballState[3] >> 8, 0, tmpVecA) != -1) {
                    ballState[1] = tmpVecA[0];
                    ballState[3] = tmpVecA[1];
                }
                if (!midlet.touchScreen) {
                    if ((moveKeys & 0x140) != 0) {
                        if (!MMPoolMIDlet.keyHeld) {
                            PoolGame.sound.playEffect(5);
                            // Confirming starts the turn at the placed position.
                            resetRound(false);
                            MMPoolMIDlet.keyHeld = true;
                        }
                    } else {
                        MMPoolMIDlet.keyHeld = false;
                    }
                }
            }
        }
        // Counts are rebuilt each frame so updateTurn and the practice rack test see balls dropped
        // this frame.
        countBallsPerSide();
        updateState();
        switch (this.gameState) {
            case 0:
            case 1:
            case 2:
                // During the other device's turn the free camera is held at a fixed overhead view;
                // the smooth values are set equal to the targets, so easeCamera shows it at once.
                if (PoolGame.playerSide[PoolGame.currentPlayer] == 2) {
                    PoolGame.targetCamX = -1350;
                    PoolGame.targetCamY = 400 + (this.tableY >> 8);
                    PoolGame.targetLookY = 805306368;
                    PoolGame.targetLookX = 268435456;
                    PoolGame.targetCamZ = -300;
                    PoolGame.smoothCamX = -1350;
                    PoolGame.smoothCamY = 400 + (this.tableY >> 8);
                    PoolGame.lookCamY = 805306368;
                    PoolGame.lookCamX = 268435456;
                    PoolGame.smoothCamZ = -300;
                    easeCamera(3, 3);
                }
                break;
            case 3:
            case 4:
            case 6: {
                int overflow = Integer.MIN_VALUE;
                int dx;
                int dz;
                // While at least as many balls move as at any point of this shot, the camera
                // follows the centre of their world bounds; the sum shifted by 9 halves it and
                // converts to whole units. Once fewer balls move it stays on the last such centre.
                if (PoolGame.movingBallCount >= PoolGame.bestBallCount) {
                    dx = PoolGame.movingWorldBounds[0] + PoolGame.movingWorldBounds[1] >> 9;
                    dz = PoolGame.movingWorldBounds[2] + PoolGame.movingWorldBounds[3] >> 9;
                    PoolGame.bestBallCount = PoolGame.movingBallCount;
                    PoolGame.bestAimX = dx;
                    PoolGame.bestAimY = dz;
                } else {
                    dx = PoolGame.bestAimX;
                    dz = PoolGame.bestAimY;
                }
                // Zoom out while moving balls leave the view
                int dist = PoolGame.movingScreenBounds[0] - renderer.viewWidth();
                if (dist > Integer.MIN_VALUE) {
                    overflow = dist;
                }
                dist = -PoolGame.movingScreenBounds[1];
                if (dist > overflow) {
                    overflow = dist;
                }
                dist = PoolGame.movingScreenBounds[2] - renderer.viewHeight();
                if (dist > overflow) {
                    overflow = dist;
                }
                dist = -PoolGame.movingScreenBounds[3];
                if (dist > overflow) {
                    overflow = dist;
                }
                if (overflow > 0 && (PoolGame.zoomTarget += 100) > 1300) {
                    PoolGame.zoomTarget = 1300;
                }
                int across = GameLogic.sin(536870912);
                int up = GameLogic.sin(536870912);
                PoolGame.targetCamY = (up * zoomTarget >> 12) + (tableY >> 8);
                int horizontal = across * zoomTarget >> 12;
                int sinYaw = GameLogic.sin(PoolGame.targetLookY);
                int cosYaw = GameLogic.cos(PoolGame.targetLookY);
                // The camera stands zoomTarget back from the look point, along the look yaw and at
                // the fixed elevation used for both components.
                PoolGame.targetCamX = dx - (sinYaw * horizontal >> 12);
                PoolGame.targetCamZ = dz - (cosYaw * horizontal >> 12);
                PoolGame.targetLookX = 536870912;
                easeCamera(5, 3);
                break;
            }
            case 5:
                // Placing uses a straight-down view over the cue ball, with no easing.
                checkCameraSnap();
                getCueBallPosition(cameraBuf);
                PoolGame.targetCamX = 0;
                PoolGame.targetCamY = 800 + (this.tableY >> 8);
                PoolGame.targetCamZ = 0;
                PoolGame.targetLookY = midlet.frame << 26;
                PoolGame.targetLookY = -1073741824;
                PoolGame.targetCamZ = ballState[3] >> 8;
                PoolGame.targetCamX = ballState[1] >> 8;
                PoolGame.targetLookX = 1073676288;
                easeCamera(1, 1);
                break;
            case 7:
                checkCameraSnap();
                PoolGame.targetCamX = cameraBuf[0];
                PoolGame.targetCamY = cameraBuf[1] + (this.tableY >> 8);
                PoolGame.targetLookY = -1073741824;
                PoolGame.targetLookX = 1073676288;
                PoolGame.targetCamZ = cameraBuf[2];
                easeCamera(1, 1);
                break;
        }
        drawCue();
        // Recorded before the commit so that checkCameraSnap sees the phase change on the next
        // frame.
        PoolGame.lastGameState = this.gameState;
        applyStateChange();
    }

    /**
     * Touch input for phases 0, 1, 2 and 5. A touch on the table view goes to aiming, on the
     * cue-ball icon to spin, on the slider strip to power, and on the shoot button fires. Later
     * tests override earlier ones, so the shoot button wins.
     */
    private void checkInputTransitions() {
        int i = -1;
        if (this.gameState == 3) {
            return;
        }
        if (this.gameState != 5) {
            // In placing the table view is not tested, so a touch there does not start aiming.
            int height = renderer.imageHeight(this.hudTopImg) + 3;
            if (hitTest(0, height, renderer.screenWidth(), this.hudY - height, true) == 1) {
                i = 0;
            }
        }
        if (hitTest(this.hudX, this.hudY, renderer.imageWidth(this.hudTopCueImg), renderer.imageHeight(this.hudTopCueImg), true) == 1) {
            i = 1;
        }
        if (hitTest(0, this.hudBottomY - 10, this.hudX, this.hudBottomH + 10, true) == 1) {
            i = 2;
        }
        // A touch on the shoot button sends and starts the shot; nextState 3 matches what shoot()
        // sets.
        if (hitTest(this.hitX, this.hitY, this.hitWidth, this.hitHeight, true) == 1) {
            sendShot();
            shoot();
            i = 3;
        }
        if (i != -1) {
            this.nextState = i;
        }
    }

    /**
     * Tests the pointer against a rectangle, with edges included. It returns 0 when no pointer is
     * down, when a second pointer is down and ignoreMultitouch is set, or when the pointer is
     * outside. Inside it returns 2 when pointerState is 1 and 1 otherwise; every caller acts only
     * on 1.
     */
    private static int hitTest(int regionX, int regionY, int regionWidth, int regionHeight,
            boolean ignoreMultitouch) {
        int x = renderer.pointerX;
        int y = renderer.pointerY;
        if (x == -32768) {
            return 0;
        }
        if (y == -32768) {
            return 0;
        }
        if (ignoreMultitouch) {
            if (renderer.pointer2X != -32768) {
                return 0;
            }
            if (renderer.pointer2Y != -32768) {
                return 0;
            }
        }
        if (x < regionX) {
            return 0;
        }
        if (x > regionX + regionWidth) {
            return 0;
        }
        if (y < regionY) {
            return 0;
        }
        if (y > regionY + regionHeight) {
            return 0;
        }
        if (renderer.pointerState == 1) {
            return 2;
        }
        return 1;
    }

    /**
     * Puts the balls in their start positions for the current mode and table. Each ball gets its
     * flag word and position from the rack table, a random start orientation, and fresh cushion
     * bits. Balls beyond the end of the rack table stay off the table.
     */
    private void rackBalls() {
        int offsetZ;
        int[] axis = tmpVecA;
        PoolGame.rackAgain = true;
        int[] initialPositions;
        switch (PoolGame.gameMode) {
            case 2:
                initialPositions = nineBallRackPositions;
                break;
            default:
                initialPositions = rackPositions;
                break;
        }
        switch (PoolGame.scenes.tableIndex) {
            case 2:
                // Table 2 has its rack moved by this fixed z offset.
                offsetZ = 112640;
                break;
            default:
                offsetZ = 0;
                break;
        }
        int posIndex = 0;
        for (int ball = 0; ball < MAX_BALLS; ball++) {
            int b = ball * 13;
            for (int j = 0; j < 13; j++) {
                ballState[b + j] = 0;
            }
            // Balls without a start position stay off the table
            ballState[b] = Integer.MIN_VALUE;
            ballState[b + 2] = tableY;
            if (posIndex < initialPositions.length) {
                ballState[b] = initialPositions[posIndex++];
                ballState[b + 1] = initialPositions[posIndex++];
                ballState[b + 3] = initialPositions[posIndex++] + offsetZ;
            }
            ballMatrices[ball][0] = 0;
            ballMatrices[ball][1] = 0;
            ballMatrices[ball][2] = 0;
            ballMatrices[ball][3] = 4096;
            ballNormals[ball][0] = 0;
            ballNormals[ball][1] = 0;
            ballNormals[ball][2] = 4096;
            ballSpeed[ball] = 0;
            axis[0] = 0;
            axis[1] = 0;
            axis[2] = 4096;
            // Three rotations by random angles about z, y and x give each ball a different look.
            int rnd = renderer.random();
            renderer.rotate(rnd << 28, axis, ballMatrices[ball], ballMatrices[ball]);
            axis[0] = 0;
            axis[1] = 4096;
            axis[2] = 0;
            rnd = renderer.random();
            renderer.rotate(rnd << 28, axis, ballMatrices[ball], ballMatrices[ball]);
            axis[0] = 4096;
            axis[1] = 0;
            axis[2] = 0;
            rnd = renderer.random();
            renderer.rotate(rnd << 28, axis, ballMatrices[ball], ballMatrices[ball]);
            ballOnSegment[ball] = 0;
            // The bits for the start position are set now, so the first physics step does not
            // count a crossing the ball did not make.
            checkCushions(ballState[b + 1], ballState[b + 3], false, ball);
        }
    }

    /**
     * Tests the point (x, z) against every cushion segment for ball target. It sets hitNormal to
     * the normal of the first segment the ball has just crossed, or to zero when none. The
     * crossing bits in ballOnSegment are updated as the loop goes, and segments after a hit keep
     * their old bits. The check argument is not read.
     */
    private void checkCushions(int x, int z, boolean check, int target) {
        x >>= 8;
        z >>= 8;
        for (int i = 0; i < tablePointCount; i++) {
            boolean moving = false;
            int i6 = i * 6;
            int sx = segmentData[i6] >> 8;
            int sy = segmentData[i6 + 1] >> 8;
            int tx = segmentData[i6 + 2] >> 8;
            int ty = segmentData[i6 + 3] >> 8;
            int sx2 = segmentData[i6 + 4];
            int sy2 = segmentData[i6 + 5];
            // bd is the distance of the point from the segment along its normal, scaled by 4096.
            // Negative means the point is on the side opposite the normal.
            int bd = (x - sx) * sx2 + (z - sy) * sy2;
            if (bd < 0) {
                // Only a fresh crossing of the segment counts as a hit
                if ((ballOnSegment[target] & (1 << i)) == 0) {
                    moving = true;
                }
                ballOnSegment[target] |= (1 << i);
            } else {
                ballOnSegment[target] &= ~(1 << i);
            }
            if (moving) {
                // A crossing counts only when the point lies within the segment's span widened by
                // 38 units at each end, tested on x and then on z, so crossings of the line beyond
                // the corners are ignored.
                if (sx != tx) {
                    int minx = sx + 38;
                    int maxx = tx - 38;
                    if (minx < maxx) {
                        minx = tx + 38;
                        maxx = sx - 38;
                    }
                    if (x > minx || x < maxx) {
                        continue;
                    }
                }
                if (sy != ty) {
                    int minx = sy + 38;
                    int maxx = ty - 38;
                    if (minx < maxx) {
                        minx = ty + 38;
                        maxx = sy - 38;
                    }
                    if (z > minx || z < maxx) {
                        continue;
                    }
                }
                hitNormal[0] = sx2;
                hitNormal[1] = sy2;
                return;
            }
        }
        hitNormal[0] = 0;
        hitNormal[1] = 0;
    }

    /**
     * Main loop of the program. It loads settings once, then each frame opens a new screen when
     * pendingState differs from currentState, updates the screen while the canvas is shown, draws
     * it, and updates the frame rate. It ends by calling midlet.quit() once midlet.exiting is set.
     */
    public final void run() {
        midlet.exiting = false;
        this.pendingState = 0;
        this.currentState = -1;
        int idx = 0;
        int data = 0;
        int len;
        // Saved record layout, matching saveSettings: effect volume, music volume, aim guide,
        // unlock count, winCount as four little-endian bytes, then the score table.
        if ((len = PoolGame.resources.getSize()) != -1) {
            byte[] bs = new byte[len];
            PoolGame.resources.load(bs);
            PoolGame.sound.effectVolume = bs[idx++];
            PoolGame.sound.musicVolume = bs[idx++];
            PoolGame.scenes.aimGuide = bs[idx++];
            this.unlockCount = bs[idx++];
            this.winCount = readInt(bs, idx);
            for (idx += 4; idx < len; idx++) {
                this.scoreBuffer[data++] = bs[idx];
            }
            loadScores(false);
        }
        int tick = 0;
        while (!midlet.exiting) {
            // Flush resources after state switch
            if (this.currentState != this.pendingState) {
                // Leaving screen 7 reloads the language texts before the resources change.
                switch (this.currentState) {
                    case 7:
                        PoolGame.scenes.loadLanguageTexts();
                        break;
                }
                PoolGame.renderer.releaseResources();
                this.currentState = this.pendingState;
                PoolGame.renderer.prepareResources();
                if (midlet.showBanner && this.bannerImg == -1) {
                    switch (renderer.screenWidth()) {
                        case 480:
                            this.bannerImg = PoolGame.renderer.loadImage("banner480", 2);
                            break;
                        default:
                            this.bannerImg = PoolGame.renderer.loadImage("banner", 2);
                            break;
                    }
                }
                switch (this.currentState) {
                    case 0:
                        PoolGame.scenes.openTitle();
                        break;
                    case 1:
                        PoolGame.scenes.openMainMenu();
                        break;
                    case 2:
                        PoolGame.scenes.openOptions();
                        break;
                    case 5:
                        PoolGame.scenes.openHighScores();
                        break;
                    // Match setup. It loads HUD images sized to the screen, textures, table meshes
                    // and outline, and cushion segments, then racks the balls, sets up both
                    // players and starts in the placing phase.
                    case 6: {
                        PoolGame.scenes.releaseImages();
                        // Narrow screens and 320-wide screens use the small HUD top, each with its
                        // own slider strip; wider screens use the large images.
                        if (renderer.screenWidth() < 320) {
                            this.hudTopImg = PoolGame.renderer.loadImage("hudTop", 0);
                            this.hudBottom1Img = PoolGame.renderer.loadImage("hudBottom1", 0);
                            this.hudBottom2Img = PoolGame.renderer.loadImage("hudBottom2", 0);
                            this.hudTopCueImg = PoolGame.renderer.loadImage("hudTopCue", 0);
                        } else if (renderer.screenWidth() == 320) {
                            this.hudTopImg = PoolGame.renderer.loadImage("hudTop", 0);
                            this.hudBottom1Img = PoolGame.renderer.loadImage("hudBottom1_240", 0);
                            this.hudBottom2Img = PoolGame.renderer.loadImage("hudBottom2_240", 0);
                            this.hudTopCueImg = PoolGame.renderer.loadImage("hudTopCue", 0);
                        } else {
                            this.hudTopImg = PoolGame.renderer.loadImage("hudTopBig", 0);
                            this.hudBottom1Img = PoolGame.renderer.loadImage("hudBottom1Big", 0);
                            this.hudBottom2Img = PoolGame.renderer.loadImage("hudBottom2Big", 0);
                            this.hudTopCueImg = PoolGame.renderer.loadImage("hudCueBallBig", 0);
                        }
                        this.hudCueImg = PoolGame.renderer.loadImage("hudCue", 0);
                        this.hudSpotImg = PoolGame.renderer.loadImage("hudSpot", 0);
                        PoolGame.renderer.loadImage("hudspot", 0);
                        this.hudTopH = PoolGame.renderer.imageHeight(this.hudTopImg);
                        loadTextBox();
                        this.hudCueW = PoolGame.renderer.imageWidth(this.hudTopCueImg);
                        this.hudCueH = PoolGame.renderer.imageHeight(this.hudTopCueImg);
                        // The cue-ball icon sits at the bottom right with 5 pixels of margin, and
                        // the slider strip is centred on it vertically.
                        this.hudX = renderer.screenWidth() - this.hudCueW;
                        this.hudY = renderer.screenHeight() - this.hudCueH - 5;
                        PoolGame.renderer.imageWidth(this.hudBottom1Img);
                        this.hudBottomH = PoolGame.renderer.imageHeight(this.hudBottom1Img);
                        this.hudBottomY = this.hudY + (this.hudCueH >> 1) - (this.hudBottomH >> 1);
                        this.hudUnused = 0;
                        PoolGame.stripeImgId = PoolGame.renderer.loadImage("stripe", 0);
                        PoolGame.spotImgId = PoolGame.renderer.loadImage("spot", 0);
                        PoolGame.blackImgId = PoolGame.renderer.loadImage("black", 0);
                        PoolGame.redImgId = PoolGame.renderer.loadImage("red", 0);
                        PoolGame.yellowImgId = PoolGame.renderer.loadImage("yellow", 0);
                        if (midlet.touchScreen) {
                            this.arrowLeftImg = PoolGame.renderer.loadImage("arrowl", 0);
                            this.arrowRightImg = PoolGame.renderer.loadImage("arrowr", 0);
                            this.arrowUpImg = PoolGame.renderer.loadImage("arrowu", 0);
                            this.arrowDownImg = PoolGame.renderer.loadImage("arrowd", 0);
                            this.shootImg = PoolGame.renderer.loadImage("shoot", 0);
                            this.arrowW = PoolGame.renderer.imageWidth(this.arrowDownImg);
                            this.arrowH = PoolGame.renderer.imageHeight(this.arrowDownImg);
                            this.arrowLeftX = 0;
                            // The left and right arrows sit at mid-height on each edge. The up and
                            // down arrows sit on the right edge at a quarter and three quarters of
                            // the height.
                            this.arrowRightX = renderer.screenWidth() - this.arrowW;
                            this.arrowLeftY = renderer.screenHeight() - this.arrowH >> 1;
                            this.arrowUpX = renderer.screenWidth() - this.arrowW;
                            this.arrowUpY = renderer.screenHeight() / 4 - (this.arrowH >> 1);
                            this.arrowDownY = renderer.screenHeight() * 3 / 4 - (this.arrowH >> 1);
                        }
                        // Ball textures are tinted copies of one base texture
                        ballTextures[3] = PoolGame.renderer.loadTexture("red.tga");
                        int baseTexture = ballTextures[3];
                        ballTextures[1] = PoolGame.renderer.tintTexture(baseTexture, 16777215);
                        ballTextures[2] = PoolGame.renderer.tintTexture(baseTexture, 0);
                        ballTextures[8] = PoolGame.renderer.tintTexture(baseTexture, 16776960);
                        ballTextures[6] = PoolGame.renderer.tintTexture(baseTexture, 10834432);
                        ballTextures[4] = PoolGame.renderer.tintTexture(baseTexture, 32768);
                        ballTextures[7] = PoolGame.renderer.tintTexture(baseTexture, 7733421);
                        ballTextures[9] = PoolGame.renderer.tintTexture(baseTexture, 16747008);
                        ballTextures[5] = PoolGame.renderer.tintTexture(baseTexture, 255);
                        GameLogic.clear(GameLogic.getTextureData(baseTexture));
                        for (int i2 = 0; i2 < tableMeshIds.length; i2++) {
                            tableMeshIds[i2] = 0;
                        }
                        tableMeshCount = 0;
                        String[] tableMeshes;
                        switch (PoolGame.scenes.tableIndex) {
                            case 0:
                                tableMeshes = CLASSIC_MESHES;
                                break;
                            case 1:
                                tableMeshes = HEXAGON_MESHES;
                                break;
                            case 2:
                                tableMeshes = L_TABLE_MESHES;
                                break;
                            case 3:
                                tableMeshes = OCTAGON_MESHES;
                                break;
                            default:
                                tableMeshes = CLASSIC_MESHES;
                                break;
                        }
                        tableMeshCount = tableMeshes.length;
                        for (int i3 = 0; i3 < tableMeshCount; i3++) {
                            tableMeshIds[i3] = PoolGame.renderer.loadMesh(tableMeshes[i3]);
                            // Depth 256 serves as the starting value until each mesh reports its
                            // real depth after being drawn.
                            tableMeshDepths[i3] = 256;
                            if (PoolGame.scenes.tableIndex == 0 || PoolGame.scenes.tableIndex == 2) {
                                PoolGame.renderer.setMeshDistance(tableMeshIds[i3], 350);
                            }
                        }
                        int[] center = new int[6];
                        PoolGame.renderer.getMeshBounds(tableMeshIds[0], center);
                        // Slot 1 of the bounds is the height of the surface mesh, shifted into
                        // ballState's fixed point.
                        tableY = center[1] << 8;
                        switch (PoolGame.scenes.tableIndex) {
                            case 0:
                                tablePoints = classicPoints;
                                pocketPoints = classicPockets;
                                break;
                            case 1:
                                tablePoints = hexagonPoints;
                                pocketPoints = hexagonPockets;
                                break;
                            case 2:
                                tablePoints = lTablePoints;
                                pocketPoints = lTablePockets;
                                break;
                            case 3:
                                tablePoints = octagonPoints;
                                pocketPoints = octagonPockets;
                                break;
                            default:
                                tablePoints = classicPoints;
                                pocketPoints = classicPockets;
                                break;
                        }
                        // Cushion segments between consecutive table points, with normals
                        tablePointCount = tablePoints.length / 3;
                        segmentData = new int[tablePointCount * 6];
                        for (int i = 0; i < tablePointCount; i++) {
                            int i6 = i * 6;
                            int i4 = i;
                            int i5 = i + 1;
                            if (i5 >= tablePointCount) {
                                i5 = 0;
                            }
                            int i2 = i4 * 3;
                            int i3 = i5 * 3;
                            int sx = tablePoints[i2];
                            int sy = tablePoints[i2 + 1];
                            int tx = tablePoints[i3];
                            int ty = tablePoints[i3 + 1];
                            segmentData[i6] = sx;
                            segmentData[i6 + 1] = sy;
                            segmentData[i6 + 2] = tx;
                            segmentData[i6 + 3] = ty;
                            sx = tx - sx;
                            sy = ty - sy;
                            int d1 = -sy >> 8;
                            int d2 = sx >> 8;
                            int d = GameLogic.sqrt(d1 * d1 + d2 * d2);
                            d1 = (d1 << 12) / d;
                            d2 = (d2 << 12) / d;
                            segmentData[i6 + 4] = d1;
                            segmentData[i6 + 5] = d2;
                        }
                        // The backdrop depends on both the opponent character and the table.
                        this.backdropIndex = (PoolGame.scenes.character + PoolGame.scenes.tableIndex)
                                % PoolGame.BACKDROP_NAMES.length;
                        this.backdropImg = PoolGame.renderer.loadImage(PoolGame.BACKDROP_NAMES[this.backdropIndex], 0);
                        this.backdropWidth = PoolGame.renderer.imageWidth(this.backdropImg);
                        PoolGame.cueMeshId = PoolGame.renderer.loadMesh("cue.msh");
                        PoolGame.spotMeshIds[0] = PoolGame.renderer.loadMesh("spot.msh");
                        PoolGame.spotMeshIds[1] = PoolGame.renderer.loadMesh("spot.msh");
                        PoolGame.spotMeshIds[2] = PoolGame.renderer.loadMesh("spot.msh");
                        PoolGame.stripeMeshIds[0] = PoolGame.renderer.loadMesh("stripes4.msh");
                        PoolGame.stripeMeshIds[1] = PoolGame.renderer.loadMesh("stripes8.msh");
                        PoolGame.stripeMeshIds[2] = PoolGame.renderer.loadMesh("stripes12.msh");
                        PoolGame.renderer.prepareMesh(PoolGame.stripeMeshIds[2]);
                        rackBalls();
                        PoolGame.resultTimer = 0;
                        PoolGame.shotInProgress = false;
                        PoolGame.currentPlayer = 0;
                        PoolGame.minCameraDistance = 100;
                        PoolGame.foul = 0;
                        // In the opponentType 2 game the connected side plays player 0 locally;
                        // otherwise this device plays player 1.
                        if (PoolGame.opponentType == 2) {
                            if (PoolGame.bluetooth.connected) {
                                PoolGame.playerSide[0] = 1;
                                PoolGame.playerSide[1] = 2;
                            } else {
                                PoolGame.playerSide[0] = 2;
                                PoolGame.playerSide[1] = 1;
                            }
                        } else {
                            PoolGame.playerSide[0] = 1;
                            PoolGame.playerLabels[0] = "PLAYER1";
                            PoolGame.playerSide[1] = PoolGame.opponentType;
                            PoolGame.playerLabels[1] = PoolGame.scenes.getCharacterName().toUpperCase();
                        }
                        for (int i2 = 0; i2 < 2; i2++) {
                            PoolGame.playerWon[i2] = false;
                            PoolGame.shotCount[i2] = 0;
                            PoolGame.pocketCount[i2] = 0;
                            // Both players start with the same aim, zoom and elevation, and no
                            // group.
                            PoolGame.cueAngle[i2] = 1073741824;
                            PoolGame.aimStep[i2] = 167772160;
                            PoolGame.cameraDistance[i2] = 205;
                            PoolGame.zoomStep[i2] = 50;
                            PoolGame.cueElevation[i2] = 335544320;
                            PoolGame.playerGroup[i2] = 0;
                            prepareShot();
                        }
                        // The first ten frames jump the free camera straight to its target.
                        PoolGame.swingFrames = 10;
                        resetRound(true);
                        requestState(5);
                        this.turnCount = 1;
                        // No shot has been received yet, and the outgoing message is cleared.
                        GameLogic.fillArray(PoolGame.receivedShot, -1);
                        PoolGame.shotMessageCount = 0;
                        GameLogic.clear(PoolGame.shotMessage);
                        // Commits phase 5 now so the first match frame already runs placing.
                        applyStateChange();
                        this.paused = false;
                        break;
                    }
                    case 7:
                        PoolGame.scenes.openLanguage();
                        break;
                    case 8:
                        PoolGame.scenes.openOpponent();
                        break;
                    case 9:
                        PoolGame.scenes.openGameType();
                        break;
                    case 10:
                        midlet.exiting = true;
                        break;
                    case 11:
                        PoolGame.scenes.openCredits();
                        break;
                    case 12:
                        PoolGame.scenes.openBluetooth();
                        break;
                    case 13:
                        PoolGame.scenes.openHost();
                        break;
                    case 14:
                        PoolGame.scenes.openJoin();
                        break;
                    case 15:
                        PoolGame.scenes.openHelp1();
                        break;
                    case 16:
                        PoolGame.scenes.openHelp2();
                        break;
                    case 17:
                        PoolGame.scenes.openHelp3();
                        break;
                    case 18:
                        PoolGame.scenes.openBluetoothError();
                        break;
                    case 19:
                        PoolGame.scenes.openOpponentLeft();
                        break;
                    default:
                        break;
                }
            }
            // Starting from 0, the first frame collects garbage, then every 201st frame.
            if (--tick < 0) {
                MMPoolMIDlet.collectGarbage();
                tick = 200;
            }
            midlet.frame++;
            boolean playSounds = true;
            int n = this.currentState;
            // Updates run only while the canvas is shown; drawing still happens, and a hidden
            // canvas gets a message drawn over it.
            if (PoolGame.screenCanvas.isShown()) {
                switch (n) {
                    case 0:
                        PoolGame.scenes.updateTitle();
                        break;
                    case 1:
                        PoolGame.scenes.updateMainMenu();
                        break;
                    case 2:
                        PoolGame.scenes.updateOptions();
                        break;
                    case 5:
                        PoolGame.scenes.updateHighScores();
                        break;
                    case 6:
                        // Music gets false during the match and true on the other screens.
                        playSounds = false;
                        updateGame();
                        break;
                    case 7:
                        PoolGame.scenes.updateLanguage();
                        break;
                    case 8:
                        PoolGame.scenes.updateOpponent();
                        break;
                    case 9:
                        PoolGame.scenes.updateGameType();
                        break;
                    case 11:
                        PoolGame.scenes.updateCredits();
                        break;
                    case 12:
                        PoolGame.scenes.updateBluetooth();
                        break;
                    case 13:
                        PoolGame.scenes.updateHost();
                        break;
                    case 14:
                        PoolGame.scenes.updateJoin();
                        break;
                    case 15:
                        PoolGame.scenes.updateHelp1();
                        break;
                    case 16:
                        PoolGame.scenes.updateHelp2();
                        break;
                    case 17:
                        PoolGame.scenes.updateHelp3();
                        break;
                    case 18:
                        PoolGame.scenes.updateBluetoothError();
                        break;
                    case 19:
                        PoolGame.scenes.updateOpponentLeft();
                        break;
                    default:
                        break;
                }
                if (!this.paused) {
                    PoolGame.sound.playMusic(playSounds);
                }
            }
            n = this.currentState;
            renderer.beginDraw();
            switch (n) {
                case 0:
                    PoolGame.scenes.drawTitle();
                    break;
                case 1:
                    PoolGame.scenes.drawMainMenu();
                    break;
                case 2:
                    PoolGame.scenes.drawOptions();
                    break;
                case 5:
                    PoolGame.scenes.drawHighScores();
                    break;
                case 6: {
                    if (this.paused) {
                        PoolGame.scenes.drawPause();
                        break;
                    }
                    // The view is cleared to the backdrop colour, with the clear colour adding a
                    // fixed bit on top.
                    int color = this.backdropColors[this.backdropIndex];
                    GameLogic.setClearColor(color + 268435456);
                    renderer.fillRect(0, 0, renderer.screenWidth(), renderer.screenHeight(), color);
                    // Scroll the backdrop with the camera
                    int scale = (PoolGame.renderer.yaw >> 16) & 0xFFFF;
                    scale = (scale * 360) >> 16;
                    int backdropX = -(this.backdropWidth * 10 * scale) / 360 % this.backdropWidth;
                    // Looking down moves the backdrop down, by at most 80 pixels.
                    int draw = -(PoolGame.renderer.pitch >> 22);
                    if (draw > 80) {
                        draw = 80;
                    }
                    if (backdropX > 0) {
                        renderer.drawImage(this.backdropImg, backdropX - this.backdropWidth, draw);
                        PoolGame.renderer.drawImage(this.backdropImg, backdropX, draw);
                    } else {
                        PoolGame.renderer.drawImage(this.backdropImg, backdropX + this.backdropWidth, draw);
                        PoolGame.renderer.drawImage(this.backdropImg, backdropX, draw);
                    }
                    PoolGame.renderer.begin3D();
                    int tableDepth = this.tableMeshDepths[0];
                    GameLogic.getCameraPosition(this.cameraPos);
                    for (int i2 = 0; i2 < tableMeshCount; i2++) {
                        this.tableMeshDrawn[i2] = 0;
                    }
                    // While placing on table 2, the side meshes are drawn in a fixed order
                    // instead, with the depth offset going to piece 3 or 4 depending on which side
                    // of x -17920 the cue ball is.
                    if (this.gameState == 5 && PoolGame.scenes.tableIndex == 2) {
                        for (int i2 = 1; i2 < tableMeshCount; i2++) {
                            this.tableMeshDrawn[i2] = 1;
                        }
                        PoolGame.renderer.renderMesh(tableMeshIds[1]);
                        PoolGame.renderer.renderMesh(tableMeshIds[2]);
                        PoolGame.renderer.renderMesh(tableMeshIds[5]);
                        PoolGame.renderer.renderMesh(tableMeshIds[6]);
                        if (this.ballState[1] > -17920) {
                            PoolGame.renderer.depthOffset = 200;
                            PoolGame.renderer.renderMesh(tableMeshIds[4]);
                            PoolGame.renderer.depthOffset = 0;
                            PoolGame.renderer.renderMesh(tableMeshIds[3]);
                        } else {
                            PoolGame.renderer.depthOffset = 200;
                            PoolGame.renderer.renderMesh(tableMeshIds[3]);
                            PoolGame.renderer.depthOffset = 0;
                            PoolGame.renderer.renderMesh(tableMeshIds[4]);
                        }
                    } else {
                        // Draw the table parts behind the table surface, farthest first
                        int drawn = 0;
                        // Side meshes whose depth, as stored from the last time each was drawn, is
                        // at least the surface's last depth are drawn before the surface, largest
                        // first. The rest are drawn after the balls.
                        do {
                            int bestScore = 0;
                            int bestIndex = 1;
                            for (int i3 = 1; i3 < tableMeshCount; i3++) {
                                if (this.tableMeshDrawn[i3] == 0 && this.tableMeshDepths[i3] > bestScore) {
                                    bestScore = this.tableMeshDepths[i3];
                                    bestIndex = i3;
                                }
                            }
                            if (bestScore < tableDepth) {
                                break;
                            }
                            drawn++;
                            this.tableMeshDrawn[bestIndex] = 1;
                            renderer.renderMesh(tableMeshIds[bestIndex]);
                            this.tableMeshDepths[bestIndex] = PoolGame.renderer.lastDepth;
                        } while (drawn < tableMeshCount - 1);
                    }
                    // Balls dropping into pockets
                    int base = 0;
                    for (int i2 = 0; i2 < MAX_BALLS; i2++) {
                        if ((this.ballState[base] & 0x80000000) == 0
                                && (this.ballState[base] & 0x40000000) != 0) {
                            projectBall(base);
                            drawBall(i2, false);
                        }
                        base += 13;
                    }
                    renderer.renderMesh(tableMeshIds[0]);
                    this.tableMeshDepths[0] = PoolGame.renderer.lastDepth;
                    int[] points = tmpVecA;
                    int[] projected = tmpVecB;
                    int pointIndex = 0;
                    // The aiming guide shows only in phase 0 with the guide option on.
                    if (this.gameState != 0) {
                        this.smoothedDist = 0;
                    } else if (PoolGame.scenes.aimGuide == 0) {
                        this.smoothedDist = 0;
                    } else {
                        // Aiming guide towards the ball nearest the screen centre
                        this.guideStart[0] = ballState[1] >> 8;
                        this.guideStart[1] = ballState[2] >> 8;
                        this.guideStart[2] = ballState[3] >> 8;
                        int bi = -1;
                        int bestY = 0;
                        int bestX = 134217727;
                        int hx = PoolGame.renderer.viewWidth() >> 1;
                        // The guide's length comes from the ball whose projected x is nearest the
                        // view centre, with ties going to the larger ball on screen.
                        for (int i2 = 1; i2 < MAX_BALLS; i2++) {
                            int y = this.ballState[i2 * 13 + 9];
                            int x = hx - this.ballState[i2 * 13 + 6];
                            if (x < 0) {
                                x = -x;
                            }
                            if (x < bestX || (x == bestX && y > bestY)) {
                                bestY = y;
                                bi = i2;
                                bestX = x;
                            }
                        }
                        if (bi != -1) {
                            this.guideEnd[0] = ballState[bi * 13 + 1] >> 8;
                            this.guideEnd[1] = ballState[bi * 13 + 2] >> 8;
                            this.guideEnd[2] = ballState[bi * 13 + 3] >> 8;
                        } else {
                            this.guideEnd[0] = this.guideStart[0];
                            this.guideEnd[1] = this.guideStart[1];
                            this.guideEnd[2] = this.guideStart[2];
                        }
                        int x1 = this.guideEnd[0] - this.guideStart[0];
                        int y1 = this.guideEnd[1] - this.guideStart[1];
                        int z1 = this.guideEnd[2] - this.guideStart[2];
                        this.currentDist = GameLogic.sqrt(x1 * x1 + y1 * y1 + z1 * z1);
                        // Option value 1 halves the guide length.
                        if (PoolGame.scenes.aimGuide == 1) {
                            this.currentDist >>= 1;
                        }
                        this.smoothedDist += (this.currentDist - this.smoothedDist) >> 2;
                        // Zooming is allowed in to minus a fifth of the guide length.
                        PoolGame.minCameraDistance = -this.smoothedDist / 5;
                        int angle = getCueAngle() + Integer.MIN_VALUE;
                        int cx = GameLogic.sin(angle) * this.smoothedDist >> 12;
                        int cz = GameLogic.cos(angle) * this.smoothedDist >> 12;
                        cx <<= 16;
                        cz <<= 16;
                        // 16 points are spaced 1/32 of the length apart along the cue direction,
                        // in 16-bit fixed point. Each drawn segment joins a pair of points and the
                        // next segment skips to the next pair, which gives eight dashes.
                        int xInc = cx >> 5;
                        int zInc = cz >> 5;
                        int x2 = this.guideStart[0] << 16;
                        int y2 = this.guideStart[1] << 16;
                        int z2 = this.guideStart[2] << 16;
                        int step = 16;
                        while (step > 0) {
                            step--;
                            points[pointIndex++] = x2 >> 16;
                            points[pointIndex++] = y2 >> 16;
                            points[pointIndex++] = z2 >> 16;
                            x2 += xInc;
                            z2 += zInc;
                        }
                        PoolGame.renderer.projectPoints(points, projected, 16);
                        int segments = 8;
                        int p = 0;
                        while (segments > 0) {
                            segments--;
                            PoolGame.renderer.drawLine3D(points[p], points[p + 1],
                                    points[p + 2], points[p + 3],
                                    points[p + 4], points[p + 5], 16,
                                    16777215, true);
                            p += 6;
                        }
                    }
                    PoolGame.visibleBallCount = 0;
                    for (int i3 = 0; i3 < MAX_BALLS; i3++) {
                        // Balls that are off the table or dropping are left out here; the dropping
                        // ones were drawn earlier.
                        int b = i3 * 13;
                        if ((this.ballState[b] & 0x80000000) != 0
                                || (this.ballState[b] & 0x40000000) != 0) {
                            continue;
                        }
                        projectBall(b);
                        this.sortedBallIndex[PoolGame.visibleBallCount] = i3;
                        this.sortedBallKey[PoolGame.visibleBallCount] = this.ballState[b + 8];
                        PoolGame.visibleBallCount++;
                    }
                    // Sort by depth
                    for (int i4 = 0; i4 < PoolGame.visibleBallCount - 1; i4++) {
                        for (int j = 0; j < PoolGame.visibleBallCount - 1 - i4; j++) {
                            if (this.sortedBallKey[j + 1] < this.sortedBallKey[j]) {
                                int temp1 = this.sortedBallIndex[j];
                                this.sortedBallIndex[j] = this.sortedBallIndex[j + 1];
                                this.sortedBallIndex[j + 1] = temp1;
                                int temp2 = this.sortedBallKey[j];
                                this.sortedBallKey[j] = this.sortedBallKey[j + 1];
                                this.sortedBallKey[j + 1] = temp2;
                            }
                        }
                    }
                    // Shadows
                    for (int i3 = 0; i3 < PoolGame.visibleBallCount; i3++) {
                        // Shadows only for balls larger than 12 on screen.
                        if (this.ballState[this.sortedBallIndex[i3] * 13 + 9] > 12) {
                            int b = this.sortedBallIndex[i3] * 13;
                            if ((this.ballState[b] & 0x80000000) != 0
                                    || (this.ballState[b] & 0x40000000) != 0) {
                                continue;
                            }
                            PoolGame.renderer.drawShadow(this.ballState[b + 1] >> 8,
                                    (this.ballState[b + 2] >> 8) - 30,
                                    this.ballState[b + 3] >> 8, 4096);
                        }
                    }
                    // Bounds reset just before drawBall widens them, so the camera code reads only
                    // this frame's moving balls.
                    PoolGame.movingScreenBounds[0] = Integer.MIN_VALUE;
                    PoolGame.movingScreenBounds[1] = Integer.MAX_VALUE;
                    PoolGame.movingScreenBounds[2] = Integer.MIN_VALUE;
                    PoolGame.movingScreenBounds[3] = Integer.MAX_VALUE;
                    PoolGame.movingWorldBounds[0] = Integer.MIN_VALUE;
                    PoolGame.movingWorldBounds[1] = Integer.MAX_VALUE;
                    PoolGame.movingWorldBounds[2] = Integer.MIN_VALUE;
                    PoolGame.movingWorldBounds[3] = Integer.MAX_VALUE;
                    PoolGame.movingBallCount = 0;
                    for (int i3 = 0; i3 < PoolGame.visibleBallCount; i3++) {
                        drawBall(this.sortedBallIndex[i3], true);
                    }
                    for (int i3 = 1; i3 < this.tableMeshCount; i3++) {
                        if (this.tableMeshDrawn[i3] == 0) {
                            PoolGame.renderer.renderMesh(this.tableMeshIds[i3]);
                        }
                    }
                    drawCue();
                    // Pocket selection for the black ball
                    if (this.gameState == 13) {
                        int minX = Integer.MAX_VALUE;
                        int marker[] = tmpVecA;
                        int closest = 0;
                        int dx;
                        points = tmpVecA;
                        projected = tmpVecB;
                        pointIndex = 0;
                        for (int i2 = 0; i2 < 6; i2++) {
                            points[pointIndex++] = tablePoints[i2 * 3] >> 8;
                            points[pointIndex++] = this.tableY >> 8;
                            points[pointIndex++] = tablePoints[i2 * 3 + 1] >> 8;
                        }
                        PoolGame.renderer.projectPoints(points, projected, 6);
                        for (int i2 = 0; i2 < 6; i2++) {
                            if (tablePoints[i2 * 3 + 2] == 0) {
                                continue;
                            }
                            dx = GameLogic.abs(projected[i2 << 2] - (PoolGame.renderer.viewWidth() >> 1));
                            if (dx < minX) {
                                minX = dx;
                                closest = i2;
                            }
                        }
                        marker[0] = projected[closest << 2];
                        marker[1] = projected[(closest << 2) + 1];
                        marker[2] = projected[(closest << 2) + 2];
                        marker[3] = projected[(closest << 2) + 3];
                        int markerSize = GameLogic.clamp(marker[3], 8, 18);
                        int t = GameLogic.sin(GameLogic.ticks() << 28);
                        PoolGame.renderer.drawCircle(marker[0], marker[1] - markerSize + (t >> 11), markerSize, 16777215);
                        this.selectedBall = closest;
                    }
                    PoolGame.renderer.end3D(0, 0);
                    if (midlet.touchScreen) {
                        if (playerSide[PoolGame.currentPlayer] == 1
                                && (gameState == 5 || gameState == 0)) {
                            renderer.drawImage(this.arrowLeftImg, 0, this.arrowLeftY);
                            renderer.drawImage(this.arrowRightImg, this.arrowRightX, this.arrowLeftY);
                            renderer.drawImage(this.arrowUpImg, this.arrowUpX, this.arrowUpY);
                            PoolGame.renderer.drawImage(this.arrowDownImg, this.arrowUpX, this.arrowDownY);
                        }
                        if (gameState == 3 || playerSide[PoolGame.currentPlayer] != 1) {
                            int hintY = hudBottomY - textHeight;
                            int hintX = renderer.screenWidth() >> 1;
                            drawTextBox(PoolGame.textTable.getLine(138), hintX, hintY, 1);
                            PoolGame.renderer.drawText(138, hintX - (PoolGame.renderer.textWidth(138, 1) >> 1), hintY - (GameLogic.fontHeight(1) >> 1), -1, 0, 1);
                        }
                    }
                    // Power slider
                    int centerY = this.hudBottomY + (PoolGame.renderer.imageHeight(this.hudBottom1Img) >> 1);
                    // The slider track sits in the left part of hudBottom1, ending at the same x
                    // as aimMinX. The knob is drawn with its right edge at aimX, and only for a
                    // local player.
                    int sliderY = centerY - (PoolGame.renderer.imageHeight(this.hudBottom2Img) >> 1);
                    int leftX = PoolGame.renderer.imageWidth(this.hudBottom1Img) - PoolGame.renderer.imageWidth(this.hudBottom2Img);
                    PoolGame.renderer.drawImage(this.hudBottom2Img, leftX, sliderY);
                    int cueY = this.hudBottomY + (PoolGame.renderer.imageHeight(this.hudBottom1Img) >> 1)
                            - (PoolGame.renderer.imageHeight(this.hudCueImg) >> 1);
                    if (PoolGame.playerSide[PoolGame.currentPlayer] == 1) {
                        PoolGame.renderer.drawImage(this.hudCueImg, this.aimX - PoolGame.renderer.imageWidth(this.hudCueImg), cueY);
                    }
                    PoolGame.renderer.drawImage(this.hudBottom1Img, 0, this.hudBottomY);
                    if (PoolGame.renderer.screenWidth() != 320) {
                        PoolGame.renderer.drawImage(this.hudTopImg, 0, 0);
                    }
                    PoolGame.renderer.drawImage(this.hudTopCueImg, this.hudX, this.hudY);
                    // Spin marker on the cue ball icon
                    int w = hudCueW;
                    int h = hudCueH;
                    // The spin marker moves over 5/6 of the icon's half size. With a 40-wide icon
                    // and aimOffsetX 256, 20*5/6 = 16 and 256*16>>8 = 16 pixels.
                    int px = aimOffsetX * ((w >> 1) * 5 / 6) >> 8;
                    int py = aimOffsetY * ((h >> 1) * 5 / 6) >> 8;
                    int spotX = px + hudX + (w >> 1) - (PoolGame.renderer.imageWidth(this.hudSpotImg) >> 1);
                    int spotY = py + hudY + (h >> 1) - (PoolGame.renderer.imageHeight(this.hudSpotImg) >> 1);
                    PoolGame.renderer.drawImage(this.hudSpotImg, spotX, spotY);
                    for (int p = 0; p < 2; p++) {
                        int icon;
                        int group = PoolGame.playerGroup[p];
                        if (group == 2) {
                            // Group icons go at the top corners: player 0 left, player 1 right.
                            // Mode 0 uses the yellow and red images for groups 2 and 1.
                            if (gameMode == 0) {
                                icon = yellowImgId;
                            } else {
                                icon = spotImgId;
                            }
                        } else if (group == 1) {
                            if (gameMode == 0) {
                                icon = redImgId;
                            } else {
                                icon = stripeImgId;
                            }
                        } else if (group == 3) {
                            icon = blackImgId;
                        } else {
                            icon = 0;
                        }
                        if (icon != 0) {
                            int x;
                            if (p == 0) {
                                x = 5;
                            } else {
                                x = renderer.screenWidth() - 5 - PoolGame.renderer.imageWidth(icon);
                            }
                            PoolGame.renderer.drawImage(icon, x, 5);
                        }
                    }
                    // When the other side is playing only key devices show hint 66; a local player
                    // gets a hint and soft keys for each aiming phase.
                    if (PoolGame.playerSide[PoolGame.currentPlayer] != 1) {
                        if ((this.gameState == 2 || this.gameState == 0
                                || this.gameState == 1 || this.gameState == 13)
                                && !midlet.touchScreen) {
                            drawHint(66);
                        }
                    } else {
                        switch (this.gameState) {
                            case 0:
                                drawHint(67);
                                drawSoftKeys();
                                break;
                            case 1:
                                drawHint(69);
                                drawSoftKeys();
                                break;
                            case 2:
                                drawHint(68);
                                drawSoftKeys();
                                break;
                            case 13:
                                drawHint(72);
                                drawSoftKeys();
                                break;
                        }
                    }
                    switch (this.gameState) {
                        case 4: {
                            int textY = hudTopH;
                            String smallText = null;
                            // The foul screen shows a heading, a line for the foul code, and for
                            // foul 4 one more line.
                            if (foul != 0) {
                                drawTextBox(PoolGame.textTable.getLine(74), renderer.viewWidth() >> 1, textY, 1);
                                PoolGame.renderer.drawText(74, renderer.viewWidth() - renderer.textWidth(74, 1) >> 1, textY - (GameLogic.fontHeight(1) >> 1), -1, 0, 1);
                                if (PoolGame.foul == 1) {
                                    smallText = PoolGame.textTable.getLine(82);
                                }
                                if (PoolGame.foul == 5) {
                                    smallText = PoolGame.textTable.getLine(85);
                                }
                                if (PoolGame.foul == 2) {
                                    if (gameMode == 2) {
                                        smallText = "";
                                    } else {
                                        smallText = PoolGame.textTable.getLine(83);
                                    }
                                }
                                if (PoolGame.foul == 4) {
                                    if (gameMode == 0) {
                                        smallText = PoolGame.textTable.getLine(84);
                                    } else {
                                        smallText = PoolGame.textTable.getLine(89);
                                    }
                                }
                                textY += PoolGame.renderer.imageHeight(this.textMiddleImg) + 4;
                                drawTextBox(smallText, renderer.viewWidth() >> 1, textY, 1);
                                PoolGame.renderer.drawString(smallText, renderer.viewWidth() - PoolGame.renderer.stringWidth(smallText, 1) >> 1, textY - (GameLogic.fontHeight(1) >> 1), -1, 0, 1);
                                if (PoolGame.foul == 4) {
                                    textY += PoolGame.renderer.imageHeight(this.textMiddleImg) + 4;
                                    drawTextBox(PoolGame.textTable.getLine(107), renderer.viewWidth() >> 1, textY, 1);
                                    PoolGame.renderer.drawText(107, renderer.viewWidth() - PoolGame.renderer.textWidth(107, 1) >> 1, textY - (GameLogic.fontHeight(1) >> 1), -1, 0, 1);
                                }
                            }
                            break;
                        }
                        case 5:
                            if (gameMode == 0) {
                                drawHint(71);
                            } else {
                                drawHint(107);
                            }
                            drawSoftKeys();
                            break;
                        case 6: {
                            int textY = hudTopH;
                            drawTextBox(PoolGame.textTable.getLine(81), renderer.viewWidth() >> 1, textY, 1);
                            PoolGame.renderer.drawText(81, renderer.viewWidth() - PoolGame.renderer.textWidth(81, 1) >> 1, textY - (GameLogic.fontHeight(1) >> 1), -1, 0, 1);
                            textY += PoolGame.renderer.imageHeight(this.textMiddleImg);
                            String smallText = null;
                            if (foul == 3) {
                                if (gameMode == 2) {
                                    smallText = PoolGame.textTable.getLine(108);
                                } else if (gameMode == 1) {
                                    smallText = PoolGame.textTable.getLine(109);
                                } else {
                                    smallText = PoolGame.textTable.getLine(90);
                                }
                            } else if (foul == 4) {
                                smallText = PoolGame.textTable.getLine(84);
                            }
                            if (smallText != null) {
                                drawTextBox(smallText, renderer.viewWidth() >> 1, textY, 1);
                                PoolGame.renderer.drawString(smallText, renderer.viewWidth() - PoolGame.renderer.stringWidth(smallText, 1) >> 1, textY - (GameLogic.fontHeight(1) >> 1), -1, 0, 1);
                                textY += this.textHeight;
                            }
                            String resultText;
                            if (PoolGame.playerWon[0]) {
                                resultText = PoolGame.textTable.getLine(76);
                            } else {
                                resultText = PoolGame.textTable.getLine(75);
                            }
                            drawTextBox(resultText, renderer.viewWidth() >> 1, textY, 1);
                            PoolGame.renderer.drawString(resultText, renderer.viewWidth() - PoolGame.renderer.stringWidth(resultText, 1) >> 1, textY - (GameLogic.fontHeight(1) >> 1), -1, 0, 1);
                            break;
                        }
                        case 7:
                            drawSoftKeys();
                            break;
                    }
                    // Player name position depends on screen size; only the name of the player
                    // whose turn it is is drawn. On 320-wide screens it gets a text box behind it.
                    int labelX = 45;
                    int leftLabelY = 11;
                    int rightLabelY = 23;
                    if (PoolGame.renderer.screenWidth() > 360) {
                        labelX = 73;
                        leftLabelY = 18;
                        rightLabelY = 36;
                    }
                    if (PoolGame.renderer.screenWidth() == 320) {
                        labelX = 73;
                        leftLabelY = 8;
                        rightLabelY = 8;
                    }
                    if (PoolGame.currentPlayer == 0) {
                        if (PoolGame.renderer.screenWidth() == 320) {
                            drawTextBox(PoolGame.playerLabels[0],
                                    labelX + (PoolGame.renderer.stringWidth(PoolGame.playerLabels[0], 0) >> 1),
                                    leftLabelY + (GameLogic.fontHeight(0) >> 1), 0);
                        }
                        PoolGame.renderer.drawString(PoolGame.playerLabels[0], labelX, leftLabelY, -1, 0, 0);
                    } else {
                        if (PoolGame.renderer.screenWidth() == 320) {
                            drawTextBox(PoolGame.playerLabels[1],
                                    renderer.screenWidth() - labelX
                                    - (PoolGame.renderer.stringWidth(PoolGame.playerLabels[1], 0) >> 1),
                                    rightLabelY + (GameLogic.fontHeight(0) >> 1), 0);
                        }
                        PoolGame.renderer.drawString(PoolGame.playerLabels[1],
                                renderer.screenWidth() - labelX
                                - PoolGame.renderer.stringWidth(PoolGame.playerLabels[1], 0),
                                rightLabelY, -1, 0, 0);
                    }
                    if (this.paused) {
                        PoolGame.scenes.drawPause();
                    }
                    break;
                }
                case 7:
                    PoolGame.scenes.drawLanguage();
                    break;
                case 8:
                    PoolGame.scenes.drawOpponent();
                    break;
                case 9:
                    PoolGame.scenes.drawGameType();
                    break;
                case 11:
                    PoolGame.scenes.drawCredits();
                    break;
                case 12:
                    PoolGame.scenes.drawBluetooth();
                    break;
                case 13:
                    PoolGame.scenes.drawHost();
                    break;
                case 14:
                    PoolGame.scenes.drawJoin();
                    break;
                case 15:
                    PoolGame.scenes.drawHelp1();
                    break;
                case 16:
                    PoolGame.scenes.drawHelp2();
                    break;
                case 17:
                    PoolGame.scenes.drawHelp3();
                    break;
                case 18:
                    PoolGame.scenes.drawBluetoothError();
                    break;
                case 19:
                    PoolGame.scenes.drawOpponentLeft();
                    break;
                default:
                    break;
            }
            if (this.bannerImg != -1) {
                renderer.drawBanner(this.bannerImg);
            }
            if (!PoolGame.screenCanvas.isShown()) {
                int cx = PoolGame.screenCanvas.getWidth() >> 1;
                int cy = PoolGame.screenCanvas.getHeight() >> 1;
                renderer.fillRect(0, 0, PoolGame.screenCanvas.getWidth() + 1, PoolGame.screenCanvas.getHeight() + 1, 0);
                renderer.drawText(159, cx - (renderer.textWidth(159, 1) >> 1), cy, -1, 0, 1);
            }
            PoolGame.renderer.endDraw();
            // Each sample is the full time since the end of the last frame. Every 10 frames the
            // average becomes frames per second: an average of 40 ms gives 1000/40 = 25.
            this.frameTimes[this.frameSampleIdx++] = System.currentTimeMillis() - this.frameStamp;
            if (this.frameSampleIdx >= FRAME_SAMPLES) {
                this.frameSampleIdx = 0;
                this.frameRate = 0L;
                for (int i = 0; i < FRAME_SAMPLES; i++) {
                    this.frameRate += this.frameTimes[i];
                }
                this.frameRate /= FRAME_SAMPLES;
                if (this.frameRate < 1L) {
                    this.frameRate = 1L;
                }
                // Frames per second
                this.frameRate = 1000L / this.frameRate;
            }
            this.frameStamp = System.currentTimeMillis();
        }
        midlet.quit();
    }

    /**
     * Reads the other device's shot from the Bluetooth receive queue, a ring of 1024 ints read at
     * queueCount. Only while remoteState is 1 and the link's sendState is 4 is the queue read. A
     * shot message is applied and fired at once; a quit message opens screen 19. It always returns
     * false.
     */
    private boolean receiveRemote() {
        if (this.remoteState == 1) {
            switch (PoolGame.bluetooth.sendState) {
                case 4: {
                    int length = PoolGame.bluetooth.queue.length;
                    int i = 0;
                    // The scan skips unknown slots one at a time and gives up after queue.length
                    // of them, then sets sendState to 3.
                    while (i < length) {
                        switch (PoolGame.bluetooth.queue[PoolGame.bluetooth.queueCount]) {
                            case SHOT_MESSAGE:
                                // Opponent's shot
                                PoolGame.bluetooth.queue[PoolGame.bluetooth.queueCount] = -1;
                                for (int i2 = 0; i2 < PoolGame.receivedShot.length; i2++) {
                                    PoolGame.receivedShot[i2] = PoolGame.bluetooth.queue[PoolGame.bluetooth.queueCount++];
                                    PoolGame.bluetooth.queueCount %= 1024;
                                }
                                PoolGame.cueAngle[PoolGame.currentPlayer] = PoolGame.receivedShot[3];
                                PoolGame.aimOffsetX = PoolGame.receivedShot[4];
                                PoolGame.aimOffsetY = PoolGame.receivedShot[5];
                                this.aimPowerPct = PoolGame.receivedShot[6];
                                this.selectedBall = PoolGame.receivedShot[7];
                                int x = PoolGame.receivedShot[8];
                                int y = PoolGame.receivedShot[9];
                                // The cue ball is placed where the sender had it, so both devices
                                // start the shot from the same spot.
                                this.ballState[1] = x;
                                this.ballState[3] = y;
                                PoolGame.bluetooth.sendState = 0;
                                shoot();
                                return false;
                            case QUIT_MESSAGE:
                                this.pendingState = 19;
                                PoolGame.bluetooth.queue[PoolGame.bluetooth.queueCount] = -1;
                                return false;
                            default:
                                PoolGame.bluetooth.queueCount++;
                                PoolGame.bluetooth.queueCount %= 1024;
                                i++;
                                break;
                        }
                    }
                    PoolGame.bluetooth.sendState = 3;
                    break;
                }
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Packs the current player's shot into the eleven-int message and hands it to Bluetooth.
     * remoteState becomes 2, so this device stops reading the queue until resetRound gives the
     * other device its turn.
     */
    private void sendShot() {
        PoolGame.shotMessage[0] = SHOT_MESSAGE;
        PoolGame.shotMessage[1] = SHOT_LENGTH;
        PoolGame.shotMessage[2] = this.turnCount;
        PoolGame.shotMessage[3] = PoolGame.cueAngle[PoolGame.currentPlayer];
        PoolGame.shotMessage[4] = PoolGame.aimOffsetX;
        PoolGame.shotMessage[5] = PoolGame.aimOffsetY;
        PoolGame.shotMessage[6] = this.aimPowerPct;
        PoolGame.shotMessage[7] = this.selectedBall;
        this.cuePosition[0] = this.ballState[1];
        this.cuePosition[1] = this.ballState[3];
        PoolGame.shotMessage[8] = this.cuePosition[0];
        PoolGame.shotMessage[9] = this.cuePosition[1];
        int checksum = 0;
        int i;
        // The loop leaves i at 10, so the sum of slots 2 to 9 lands in the last slot.
        for (i = 2; i < SHOT_LENGTH - 1; i++) {
            checksum += PoolGame.shotMessage[i];
        }
        PoolGame.shotMessage[i] = checksum;
        this.remoteState = 2;
        if (++PoolGame.shotMessageCount >= SHOT_MESSAGE_COUNT) {
            PoolGame.shotMessageCount = 0;
        }
        PoolGame.bluetooth.prepareSend(PoolGame.shotMessage);
    }

    /**
     * Loads the three text box pieces. textSpacing and textHeight come from the middle piece, so
     * drawTextBox needs this called first.
     */
    final void loadTextBox() {
        this.textMiddleImg = PoolGame.renderer.loadImage("textmiddle", 0);
        this.textRightImg = PoolGame.renderer.loadImage("textright", 0);
        this.textLeftImg = PoolGame.renderer.loadImage("textleft", 0);
        this.textSpacing = PoolGame.renderer.imageWidth(this.textMiddleImg);
        this.textHeight = PoolGame.renderer.imageHeight(this.textMiddleImg);
    }

    /**
     * Draws a tiled box centred on (x, y) behind text of the given width: a left piece, middle
     * pieces and a right piece, all textSpacing wide. With spacing 8 and text 30 pixels wide, 46
     * rounds down to 40, and count 4 gives left, three middles and right.
     */
    final void drawTextBox(String text, int x, int y, int drawMode) {
        int textWidth = PoolGame.renderer.stringWidth(text, drawMode);
        int drawWidth = textWidth + (this.textSpacing << 1);
        drawWidth -= drawWidth % this.textSpacing;
        int drawLeft = x - (drawWidth >> 1);
        int drawTop = y - (this.textHeight >> 1);
        int count = drawWidth / this.textSpacing;
        count--;
        // At least one middle piece is drawn, however short the text.
        if (count < 2) {
            count = 2;
        }
        renderer.drawImage(this.textLeftImg, drawLeft, drawTop);
        drawLeft += this.textSpacing;
        for (; count > 1; count--) {
            renderer.drawImage(this.textMiddleImg, drawLeft, drawTop);
            drawLeft += this.textSpacing;
        }
        PoolGame.renderer.drawImage(this.textRightImg, drawLeft, drawTop);
    }

    /**
     * Writes a length byte and then the low 8 bits of each char, and returns the next free offset.
     * Only strings of up to 127 chars read back through loadScores, since it reads the length as a
     * signed byte.
     */
    private static int writeString(String src, byte[] dest, int offset) {
        dest[offset++] = (byte) src.length();
        for (int i = 0; i < src.length(); i++) {
            dest[offset++] = (byte) src.charAt(i);
        }
        return offset;
    }

    /**
     * Writes src as four little-endian bytes and returns the next offset; the top byte uses an
     * unsigned shift.
     */
    private static int writeInt(int src, byte[] dest, int offset) {
        dest[offset++] = (byte) src;
        dest[offset++] = (byte) (src >> 8);
        dest[offset++] = (byte) (src >> 16);
        dest[offset++] = (byte) (src >>> 24);
        return offset;
    }

    /**
     * Reads four little-endian bytes. Each byte is masked so sign extension cannot spill into
     * higher bytes: 0x10, 0x27, 0, 0 gives 10000.
     */
    private static int readInt(byte[] src, int offset) {
        int a = src[offset++] & 0xFF, b = src[offset++], c = src[offset++], d = src[offset];
        return (a + ((b << 8) & 0xFF00) + ((c << 16) & 0xFF0000) + ((d << 24) & 0xFF000000));
    }

    /**
     * Packs the score table into scoreBuffer and returns the number of bytes used: a four-byte
     * header, then name, address and score for each of the six entries.
     */
    private int writeScoreTable() {
        int offset = 0;
        int header = 572662306;
        offset = writeInt(header, this.scoreBuffer, offset);
        for (int i = 0; i < 6; i++) {
            offset = writeString(this.playerNames[i], this.scoreBuffer, offset);
            offset = writeString(this.playerAddresses[i], this.scoreBuffer, offset);
            offset = writeInt(this.playerScores[i], this.scoreBuffer, offset);
        }
        return offset;
    }

    /**
     * Unpacks scoreBuffer into the main table, or into the tmp arrays when writeTmp is set. The
     * four header bytes are skipped unread. Every read is checked against the buffer length: a
     * short buffer gives empty strings and a score of -1.
     */
    private void loadScores(boolean writeTmp) {
        String[] names;
        String[] addresses;
        int[] points;
        int offset = 0;
        int c;
        names = this.tmpNames;
        addresses = this.tmpAddresses;
        points = this.tmpScores;
        if (!writeTmp) {
            names = this.playerNames;
            addresses = this.playerAddresses;
            points = this.playerScores;
        }
        int limit = this.scoreBuffer.length;
        offset += 4;
        for (int i = 0; i < 6; i++) {
            String name = "";
            byte length;
            length = offset < limit ? this.scoreBuffer[offset++] : 0;
            for (c = 0; c < length && offset < limit; c++) {
                name = name + (char) this.scoreBuffer[offset++];
            }
            names[i] = name;
            name = "";
            length = offset < limit ? this.scoreBuffer[offset++] : 0;
            for (c = 0; c < length && offset < limit; c++) {
                name = name + (char) this.scoreBuffer[offset++];
            }
            addresses[i] = name;
            if (offset + 4 <= limit) {
                points[i] = readInt(this.scoreBuffer, offset);
            } else {
                points[i] = -1;
            }
            offset += 4;
        }
    }

    /**
     * Packs the table, zeroes the Bluetooth send buffer, copies all 512 bytes in and marks it
     * ready with sendState 1. The send buffer must hold at least 512 bytes.
     */
    private void sendScoreBuffer() {
        writeScoreTable();
        Bluetooth channel = PoolGame.bluetooth;
        byte[] buf = this.scoreBuffer;
        for (int i = 0; i < channel.sendBuffer.length; i++) {
            channel.sendBuffer[i] = 0;
        }
        for (int i = 0; i < buf.length; i++) {
            channel.sendBuffer[i] = buf[i];
        }
        channel.sendState = 1;
    }

    final void sendScores() {
        sendScoreBuffer();
    }

    /**
     * Takes a received table once the link reports sendState 4, replaces the local table with it
     * and sets sendState to 3. Returns false while nothing has arrived.
     */
    final boolean receiveScores() {
        if (PoolGame.bluetooth.sendState != 4) {
            return false;
        }
        for (int i = 0; i < this.scoreBuffer.length; i++) {
            this.scoreBuffer[i] = PoolGame.bluetooth.receiveBuffer[i];
        }
        loadScores(false);
        PoolGame.bluetooth.sendState = 3;
        return true;
    }

    /**
     * Merges a received table into the local one. It adds this device's entry first, then updates
     * local entries whose address matches an incoming one with an equal or higher score, then
     * inserts the other incoming entries in score order. The result is sent back. Returns false
     * while nothing has arrived.
     */
    final boolean mergeScores() {
        if (PoolGame.bluetooth.sendState != 4) {
            return false;
        }
        for (int i = 0; i < this.scoreBuffer.length; i++) {
            this.scoreBuffer[i] = PoolGame.bluetooth.receiveBuffer[i];
        }
        loadScores(true);
        insertHighScore();
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 6; j++) {
                if (this.playerAddresses[j]
                        .compareTo(this.tmpAddresses[i]) == 0
                        && this.playerScores[j] <= this.tmpScores[i]) {
                    this.playerScores[j] = this.tmpScores[i];
                    this.playerNames[j] = this.tmpNames[i];
                    this.playerAddresses[j] = this.tmpAddresses[i];
                    // A matched incoming entry has its score set to 0, so it is only inserted
                    // again below where a slot scores less than 0.
                    this.tmpScores[i] = 0;
                }
            }
        }
        for (int i = 0; i < 6; i++) {
            int best = this.tmpScores[i];
            for (int j = 0; j < 6; j++) {
                if (best > this.playerScores[j]) {
                    // Inserting shifts the entries below down by one and drops the last. Setting j
                    // past 6 ends the inner loop, so each incoming entry goes in at most once.
                    for (int k = 6 - 2; k >= j; k--) {
                        this.playerScores[k + 1] = this.playerScores[k];
                        this.playerNames[k + 1] = this.playerNames[k];
                        this.playerAddresses[k + 1] = this.playerAddresses[k];
                    }

                    this.playerScores[j] = this.tmpScores[i];
                    this.playerNames[j] = this.tmpNames[i];
                    this.playerAddresses[j] = this.tmpAddresses[i];
                    j = 0x007fff;
                }
            }
        }
        sendScoreBuffer();
        return true;
    }

    /**
     * Puts this device's winCount into the table under its Bluetooth name and address, unless that
     * address is already listed. It goes above the first lower score, so ties stay below: winCount
     * 3 into 5, 4, 3, 2, 1, -1 gives 5, 4, 3, 3, 2, 1.
     */
    final void insertHighScore() {
        for (int i = 0; i < this.playerScores.length; i++) {
            if (PoolGame.bluetooth.localAddress.compareTo(this.playerAddresses[i]) == 0) {
                return;
            }
        }
        for (int i = 0; i < this.playerScores.length; i++) {
            if (this.winCount > this.playerScores[i]) {
                for (int k = (6 - 2); k >= i; k--) {
                    this.playerScores[k + 1] = this.playerScores[k];
                    this.playerNames[k + 1] = this.playerNames[k];
                    this.playerAddresses[k + 1] = this.playerAddresses[k];
                }

                this.playerScores[i] = this.winCount;
                this.playerNames[i] = PoolGame.bluetooth.localName;
                this.playerAddresses[i] = PoolGame.bluetooth.localAddress;
                return;
            }
        }
    }

    /**
     * Saves the settings and score table in the layout run() reads back: four setting bytes,
     * winCount, then the packed table. The record is cut to the exact length before saving.
     */
    final void saveSettings() {
        byte[] record = new byte[1024];
        int offset = 0;
        record[offset++] = PoolGame.sound.effectVolume;
        record[offset++] = PoolGame.sound.musicVolume;
        record[offset++] = PoolGame.scenes.aimGuide;
        record[offset++] = this.unlockCount;
        offset = writeInt(this.winCount, record, offset);
        // writeScoreTable returns the table's length, so end is the offset just past the table in
        // the record.
        int end = writeScoreTable() + offset;
        int k = 0;
        while (offset < end) {
            record[offset++] = this.scoreBuffer[k++];
        }
        byte[] trimmed = new byte[offset];
        for (int i = 0; i < trimmed.length; i++) {
            trimmed[i] = record[i];
        }
        PoolGame.resources.save(trimmed);
    }

    /**
     * Sends the one-int quit message; receiveRemote on the other device answers it by opening
     * screen 19.
     */
    static void sendQuit() {
        int[] buf = {QUIT_MESSAGE};
        PoolGame.bluetooth.prepareSend(buf);
    }

    /**
     * Turns touched arrow images into key bits, ORed into GameLogic.touchKeys for input reads.
     * Left and right give bits 2 and 1 while aiming and 1 and 2 while placing, which matches the
     * opposite turn and move directions those phases give each bit. Up and down give 0x10 and
     * 0x20. Multiple fingers are allowed here.
     */
    private void updateTouchArrows(boolean aiming) {
        int flags = 0;
        if (hitTest(0, arrowLeftY, arrowW, arrowH, false) == 1) {
            if (aiming) {
                flags = 2;
            } else {
                flags = 1;
            }
        }
        if (hitTest(arrowRightX, arrowLeftY, arrowW, arrowH, false) == 1) {
            if (aiming) {
                flags |= 1;
            } else {
                flags |= 2;
            }
        }
        if (hitTest(arrowUpX, arrowUpY, arrowW, arrowH, false) == 1) {
            flags |= 0x10;
        }
        if (hitTest(arrowUpX, arrowDownY, arrowW, arrowH, false) == 1) {
            flags |= 0x20;
        }
        GameLogic.touchKeys |= flags;
    }
}
