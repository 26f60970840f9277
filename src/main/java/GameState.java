/*
 * The two sides of a match and the match flow. One instance per side holds its footballers, its
 * score, its attack direction and its formation, and plans each frame where its units should
 * stand. The statics run the match: the phase and its sub-phases, the restarts that GameObject and
 * the canvas award, the referee's fouls and cards, the penalty shoot-out and the tutorial.
 *
 * World units: 256 = 1 pixel. The pitch runs from -135168 to 135168 in x and from -86016 to 86016
 * in y. A side with attacksRight set attacks +x. The kick-off side of each half (kickOffSide) attacks +x.
 */
public class GameState {
    /** Both sides: teams[0] is the player's side (userTeam), teams[1] the other (rivalTeam). */
    public static GameState[] teams;
    public static GameState userTeam;
    public static GameState rivalTeam;
    /** Side shown on the left of the scoreboard, and the other one. */
    public static int homeIndex;
    public static int awayIndex;
    /** Side that kicks off this half; it is the side attacking +x. */
    public static int kickOffSide;

    /**
     * The phase: 0 open play, 1 goal, 2 kick-off, 3 throw-in, 4 goal kick, 5 corner, 6 free kick,
     * 7 free kick with a booking, 8 penalty, 9 half or full time, 10 tutorial restart, 11 to 13 the
     * pre-match intro, 16 goal replay, 20 restart after an options change.
     */
    public static int mode;
    /** Sub-phase: below 5 the ball is dead, from 5 the taker may play it (6 and 9 are aim views). */
    public static int subPhase;
    /** Frames since the phase started. */
    public static int phaseTicks;
    /** Phase the match is loaded into (11 intro, 2 straight kick-off); kept for the loader. */
    public static int matchType;
    public static boolean halfTime;
    public static boolean overtime;
    public static boolean newMatch;
    /** Set once the end of a half has been handed to the canvas; stops everything but the ball. */
    public static boolean matchOver;

    /** Side that takes the restart, and where the ball is placed for it. */
    public static int activeTeam;
    public static int restartX;
    public static int restartY;
    /** Taker of the current or last restart. */
    public static Unit activePlayer;
    /** Player who committed the last foul. */
    public static Unit lastFouler;
    /** Team-mate the player's pass would go to. */
    public static Unit passTarget;
    /** Unit holding the ball, or null. */
    public static Unit ballOwner;
    /** The player's keeper's dive at a computer penalty: -1 up, 1 down, 0 none yet. */
    public static int penaltyDiveDirection;
    /** Marker frame for the controlled unit: 1 while a restart waits for the player. */
    public static int markerMode;
    /** Before a restart is taken, units running for the ball keep their distance. */
    public static boolean keepBallDistance;
    public static boolean isReplay;
    /** Slot of the player's unit whose label the free-kick menu shows once, or -1. */
    public static int selected;

    /** Shoot-out: kicks taken, their results, and the goal flag GameObject raises. */
    public static int shootoutKicks;
    public static boolean[] penaltyScored = new boolean[10];
    public static boolean shootoutGoal;

    /** Tutorial: goal flag from GameObject, lesson, message on screen and the chosen course. */
    public static boolean tutorialGoal;
    public static int lessonId;
    public static boolean messageShown;
    public static int messageId = -1;
    public static long messageTime;
    public static long messageClosedAt;
    public static int variant;
    public static int lessonGoalsNeeded;
    public static boolean tutorialOn;

    /** Screen flash that covers the players being put in place. */
    public static boolean transitioning;
    public static int transitionTick;
    /** Ring drawn round the ball while the player has a restart to take. */
    public static boolean drawPending;
    public static int radius;
    public static int angle;

    public static boolean ballPanel;
    public static boolean compact;
    public static boolean cutscene;
    public static boolean penaltyAtLeft;
    public static boolean freeAim;
    public static boolean hidePanel;
    public static boolean initialized;
    public static boolean locked;
    public static boolean dicePending;
    public static boolean trainingMode;
    public static boolean lockTeams;
    public static boolean kickoffDone;
    public static long blockUntil;
    /** Intro sprites (map pixels) of the two captains walking out. */
    public static int firstX;
    public static int firstY;
    public static int secondX;
    public static int secondY;
    public static int turnCount;
    public static int winnerIndex;
    /** Computer strength: -2 easy, -1 otherwise; a lower value keeps the computer side deeper. */
    public static int cpuLineOffset;
    public static int focusIndex;
    public static int focusIndex2;
    public static int goalTimer;
    public static Object cheatState;
    public static Object titleText;

    /** Formations: per slot the grid x (-16 own goal line .. 16 halfway), grid y and role. */
    private static final byte[][] FORMATIONS = {
        {-15, 0, 0, -10, -7, 1, -11, -2, 1, -11, 2, 1, -10, 7, 1, -3, -7, 2, -4, -2, 2, -4, 2, 2, -3, 7, 2, 6, -2, 3, 6, 2, 3},
        {-15, 0, 0, -10, -7, 1, -11, -2, 1, -11, 2, 1, -10, 7, 1, -4, -4, 2, -5, 0, 2, -4, 4, 2, 5, -7, 3, 7, 0, 3, 5, 7, 3},
        {-15, 0, 0, -11, -4, 1, -12, 0, 1, -11, 4, 1, -5, -8, 2, -4, -3, 2, -6, 0, 2, -4, 3, 2, -5, 8, 2, 6, -2, 3, 6, 2, 3},
        {-15, 0, 0, -9, -8, 1, -11, -4, 1, -12, 0, 1, -11, 4, 1, -9, 8, 1, -4, -5, 2, -4, 0, 2, -4, 5, 2, 6, -2, 3, 6, 2, 3}
    };
    /** Tutorial lessons in order; the last one only shows the closing message. */
    private static final int[] LESSONS = {11, 29, 33, 35, 36, 38, 40, 41};

    private static int phaseBefore;
    private static int readyAt;
    private static int ballX;
    private static int ballY;
    private static Unit lastTackler;
    private static int[] kicks = new int[2];
    private static int[] shootGoals = new int[2];
    private static int tutorialStep;
    private static int lessonIndex;
    private static int successes;
    private static int progress;

    public Unit[] units;
    /** The keeper, units[0]. */
    public Unit goalkeeper;
    public int score;
    public int formation;
    public boolean attacksRight;
    public int side;
    /** 0 human, 1 computer. */
    public int kind;
    /** 1 this side has the ball or takes the restart, -1 the other side has it, 0 neither. */
    public int possessionState;
    /** Tactics of the player's side: line height and width, each -8..8. */
    public int tacticLineHeight;
    public int tacticWidth;
    /** Fouls committed and cards shown this match. */
    public int foulCount;
    public int cardCount;
    public int lastX;
    public int lastY;
    /** Where each slot should stand this frame, the unit going for the ball and the one to pass to. */
    public int[] spotX = new int[11];
    public int[] spotY = new int[11];
    public Unit presser;
    public Unit support;

    public GameState() {
        units = new Unit[11];
    }

    /** Starts this side afresh for a new match. */
    public void start() {
        score = 0;
        possessionState = 0;
        foulCount = 0;
        cardCount = 0;
        presser = null;
        support = null;
    }

    /** Called once all 22 units exist: links every unit to this side and its slot. */
    public void setSide(int i) {
        side = i;
        for (int k = 0; k < 11; k++) {
            units[k].team = this;
            units[k].slot = k;
        }
        goalkeeper = units[0];
        applyFormation(formation);
    }

    /** Applies formation f: every slot gets its grid position and role. */
    public void applyFormation(int f) {
        formation = f;
        byte[] t = FORMATIONS[(f % FORMATIONS.length + FORMATIONS.length) % FORMATIONS.length];
        int[] lines = new int[4];
        for (int k = 0; k < 11; k++) {
            units[k].posX = t[k * 3];
            units[k].posY = t[k * 3 + 1];
            units[k].formationRole = t[k * 3 + 2];
            lines[t[k * 3 + 2]]++;
        }
        // Its name, as the team set-up and the match intro show it: defenders, midfielders and
        // forwards counted by role (the keeper is role 0), such as 4-4-2.
        GameCanvas.squadNames[side] = lines[1] + "-" + lines[2] + "-" + lines[3];
    }

    /** Grid cell (8448 wide) of a world coordinate; on x it counts along this side's attack. */
    public int offsetOf(int v) {
        return (attacksRight ? v : -v) / 8448;
    }

    /**
     * The side's plan for this frame. In open play each slot's spot follows the ball from the
     * formation; the computer side sends its nearest unit to the ball, and the side with the ball
     * gets a team-mate ahead of the owner. During restarts the spots stay where setMode put them,
     * and while the match stands still (or a shoot-out kick is on its way) every unit keeps its
     * place. Free units walk to their spot.
     */
    public void refresh() {
        GameObject ball = GameObject.ballObject;
        Unit owner = Unit.ballCarrier;
        presser = null;
        support = null;
        if (mode == 0 && GameCanvas.matchPeriod != 99) {
            possessionState = owner == null ? 0 : (owner.team == this ? 1 : -1);
            plan(ball.worldX, ball.worldY);
            if (possessionState != 1 && kind != 0) {
                presser = nearest(ball.worldX, ball.worldY, null);
            }
            if (possessionState == 1) {
                int dir = attacksRight ? 1 : -1;
                int x = GameCanvas.clamp(owner.worldX + dir * 30720, -126976, 126976);
                int y = owner.worldY - owner.worldY / 3;
                support = nearest(x, y, owner);
                if (support != null) {
                    spotX[support.slot] = x;
                    spotY[support.slot] = y;
                }
            }
        } else if (mode == 0 || mode == 9 || mode == 16 || mode == 1 && subPhase < 4) {
            possessionState = 0;
            for (int k = 0; k < 11; k++) {
                spotX[k] = units[k].worldX;
                spotY[k] = units[k].worldY;
            }
        } else {
            possessionState = mode >= 11 ? 0 : (side == activeTeam ? 1 : -1);
        }
        for (int k = 0; k < 11; k++) {
            Unit u = units[k];
            if (u == Unit.controlledUnit || u == owner) {
                continue;
            }
            if (u == presser) {
                u.targetX = ball.worldX;
                u.targetY = ball.worldY;
            } else {
                u.targetX = spotX[k];
                u.targetY = spotY[k];
            }
        }
    }

    /**
     * Spots with the ball at (bx, by): the back line follows the ball up and down the pitch
     * (further up when this side has it, deeper when the other side has it), the other lines keep
     * their formation distance in front of it, and the block leans toward the ball's side. The
     * keeper stays near his line.
     */
    private void plan(int bx, int by) {
        int dir = attacksRight ? 1 : -1;
        int along = dir * bx;
        int push = (possessionState == 1 ? 12672 : (possessionState == -1 ? -8448 : 0)) + tacticLineHeight * 1024;
        if (kind != 0) {
            push += cpuLineOffset * 2048;
        }
        int line = GameCanvas.clamp(along * 2 / 3 - 50000 + push, -116736, 30000);
        for (int k = 1; k < 11; k++) {
            int x = line + (units[k].posX + 10) * 3168;
            spotX[k] = dir * GameCanvas.clamp(x, -122880, 118784);
            spotY[k] = GameCanvas.clamp(units[k].posY * 8192 * (16 + tacticWidth) / 20 + by / 4, -81920, 81920);
        }
        spotX[0] = dir * (-129024 + (along + 135168) / 16);
        spotY[0] = GameCanvas.clamp(by / 6, -6144, 6144);
    }

    /** The kick-off shape: formation positions in this side's own half. */
    private void shape() {
        int dir = attacksRight ? 1 : -1;
        for (int k = 0; k < 11; k++) {
            int x = -135168 + (units[k].posX + 16) * 4224;
            spotX[k] = dir * GameCanvas.clamp(x, -131072, -2048);
            spotY[k] = units[k].posY * 8192 * 4 / 5;
        }
    }

    /** Nearest playing outfield unit of this side to (x, y), leaving out one unit. */
    private Unit nearest(int x, int y, Unit skip) {
        Unit best = null;
        int bestD = Integer.MAX_VALUE;
        for (int k = 1; k < 11; k++) {
            Unit u = units[k];
            if (u == skip || u.offPitch != 0) {
                continue;
            }
            int d = Math.abs(u.worldX - x) + Math.abs(u.worldY - y);
            if (d < bestD) {
                bestD = d;
                best = u;
            }
        }
        return best;
    }

    /** Puts every unit of this side on its spot at once. */
    private void teleport() {
        for (int k = 0; k < 11; k++) {
            put(units[k], spotX[k], spotY[k]);
        }
    }

    private static void put(Unit u, int x, int y) {
        u.worldX = u.prevX = u.targetX = x;
        u.worldY = u.prevY = u.targetY = y;
        u.velX = 0;
        u.velY = 0;
        GameState t = u.team;
        t.spotX[u.slot] = x;
        t.spotY[u.slot] = y;
    }

    /**
     * Starts a phase for side at (x, y): both sides and the ball are put in place for it behind a
     * screen flash, and its sub-phases start from 0.
     */
    public static void setMode(int phase, int side, int x, int y) {
        if (phase == 20 && mode != 20) {
            phaseBefore = mode;
        }
        mode = phase;
        subPhase = 0;
        phaseTicks = 0;
        activeTeam = side;
        restartX = x;
        restartY = y;
        matchOver = false;
        activePlayer = null;
        passTarget = null;
        penaltyDiveDirection = 0;
        markerMode = 0;
        freeAim = false;
        keepBallDistance = phase >= 2 && phase <= 8 || phase == 20;
        cutscene = phase >= 11 && phase <= 13 || phase == 16;
        compact = phase == 3;
        radius = phase == 8 ? 28 : 20;
        readyAt = 45;
        ballX = x;
        ballY = y;
        switch (phase) {
            case 2:
                if (GameCanvas.menuMode == 6) {
                    lessonId = 0;
                    tutorialStep = 0;
                    lessonIndex = 0;
                }
                placeKickOff(side, x, y);
                readyAt = 10;
                break;
            case 3:
            case 4:
            case 5:
            case 6:
                placeRestart(phase, side, x, y);
                break;
            case 7:
                placeRestart(phase, side, x, y);
                subPhase = 1;
                readyAt = 70;
                // The booking's panel slides in anew with the name of the player the card is for.
                GameCanvas.appName = GameCanvas.playerNames[lastFouler.team.side][lastFouler.slot];
                GameCanvas.resetAnimation();
                break;
            case 8:
                placePenalty(side, x, y);
                break;
            case 9:
                // The panel that follows the half or full time banner shows this line.
                GameCanvas.appName = GameCanvas.getString(GameCanvas.matchPeriod == 1 ? 353 : 354);
                break;
            case 11:
                userTeam.shape();
                rivalTeam.shape();
                break;
            case 13:
                firstX = 544;
                firstY = 150;
                secondX = 584;
                secondY = 150;
                break;
            case 20:
                if (x == 0 && y == 1536 || phaseBefore == 1 || phaseBefore == 2) {
                    placeKickOff(side, 0, 1536);
                } else if (phaseBefore == 8) {
                    placePenalty(side, x, y);
                } else {
                    placeRestart(6, side, x, y);
                }
                break;
        }
    }

    /** Kick-off: both sides in their own half, the other side outside the centre circle. */
    private static void placeKickOff(int side, int x, int y) {
        for (int i = 0; i < 2; i++) {
            GameState t = teams[i];
            t.shape();
            for (int k = 1; k < 11; k++) {
                if (i != side && Math.abs(t.spotX[k]) + Math.abs(t.spotY[k]) < 26624) {
                    t.spotX[k] = t.attacksRight ? -26624 : 26624;
                }
            }
            t.teleport();
        }
        GameState t = teams[side];
        int dir = t.attacksRight ? 1 : -1;
        activePlayer = t.units[10];
        put(activePlayer, x - dir * 1024, y);
        put(t.units[9], x - dir * 1024, y + 6144);
        startRestart(x, y);
    }

    /** Throw-in, goal kick, corner or free kick for side at (x, y). */
    private static void placeRestart(int phase, int side, int x, int y) {
        GameState t = teams[side];
        GameState o = teams[1 - side];
        int dir = t.attacksRight ? 1 : -1;
        int inY = GameCanvas.clamp(y, -81920, 81920);
        t.possessionState = 1;
        o.possessionState = -1;
        t.plan(x, inY);
        o.plan(x, inY);
        for (int k = 0; k < 11; k++) {
            int dx = o.spotX[k] - x;
            int dy = o.spotY[k] - inY;
            int d = Math.abs(dx) + Math.abs(dy);
            if (phase == 4 && dir * o.spotX[k] < -92928 && Math.abs(o.spotY[k]) < 45056) {
                o.spotX[k] = -dir * 92928;
            } else if (phase >= 6 && d < 23552) {
                // free kicks: opponents step back to 9.15 m, pushed straight away from the ball
                if (d == 0) {
                    dx = -dir;
                    d = 1;
                }
                o.spotX[k] = x + dx * 23552 / d;
                o.spotY[k] = inY + dy * 23552 / d;
            }
        }
        t.teleport();
        o.teleport();
        activePlayer = phase == 4 ? t.units[0] : t.nearest(x, inY, null);
        if (phase == 3 || phase == 5) {
            put(activePlayer, x, y);
        } else {
            put(activePlayer, x - dir * 2048, y);
        }
        if (t.kind == 0 && activePlayer.team == userTeam) {
            selected = activePlayer.slot;
        }
        startRestart(x, y);
    }

    /**
     * Penalty for side: the ball on the spot of the goal that side attacks, the taker behind it,
     * the keeper on his line and everyone else outside the area (in a shoot-out, at the halfway
     * line).
     */
    private static void placePenalty(int side, int x, int y) {
        GameState t = teams[side];
        GameState o = teams[1 - side];
        int dir = t.attacksRight ? 1 : -1;
        int px = dir * Math.abs(x);
        boolean shootout = GameCanvas.matchPeriod == 99;
        if (shootout && shootoutKicks == 0) {
            kicks[0] = kicks[1] = 0;
            shootGoals[0] = shootGoals[1] = 0;
        }
        for (int i = 0; i < 2; i++) {
            GameState s = teams[i];
            s.shape();
            for (int k = 0; k < 11; k++) {
                if (shootout) {
                    s.spotX[k] = (s.attacksRight ? -1 : 1) * (3072 + (k & 1) * 3072);
                    s.spotY[k] = (k - 5) * 4096;
                } else if (dir * s.spotX[k] > 84992) {
                    s.spotX[k] = dir * 84992;
                }
            }
            s.teleport();
        }
        put(o.units[0], dir * 133120, 0);
        activePlayer = shootout ? t.units[10 - kicks[side] % 10] : t.units[10];
        put(activePlayer, px - dir * 2048, y);
        penaltyAtLeft = px < 0;
        if (shootout) {
            blockUntil = GameCanvas.startTime + 20;
        }
        restartX = px;
        startRestart(px, y);
    }

    private static void startRestart(int x, int y) {
        ballX = x;
        ballY = y;
        GameObject.resetPosition(x, y);
        transitioning = true;
        transitionTick = 0;
        lastTackler = null;
    }

    /** Tutorial: the set-up of the current lesson, then play goes on. */
    private static void placeLesson() {
        userTeam.shape();
        rivalTeam.shape();
        userTeam.teleport();
        rivalTeam.teleport();
        int dir = userTeam.attacksRight ? 1 : -1;
        int x = 0;
        Unit u = userTeam.units[10];
        if (lessonId == 11 || lessonId == 29) {
            x = dir * 98304;
            put(rivalTeam.units[0], dir * 133120, 0);
        } else if (lessonId == 33) {
            x = dir * 20480;
            u = userTeam.units[6];
        } else if (lessonId >= 35 && lessonId <= 38) {
            x = dir * 40960;
            u = userTeam.units[9];
            put(rivalTeam.units[9], dir * 61440, 0);
        }
        put(u, x - dir * 1024, 0);
        GameObject.resetPosition(x, 0);
        transitioning = true;
        transitionTick = 0;
    }

    /**
     * Per frame, before the sides' plans: steps the phase, hands the restarts back to open play,
     * and referees open play.
     */
    public static void prepareFrame() {
        phaseTicks++;
        ballOwner = Unit.ballCarrier;
        tutorialOn = GameCanvas.menuMode == 6;
        trainingMode = GameCanvas.menuMode == 2;
        if (transitioning && phaseTicks > 16) {
            transitioning = false;
        }
        initialized = subPhase >= 5;
        locked = transitioning || mode != 0 && subPhase < 5;
        switch (mode) {
            case 0:
                openPlay();
                break;
            case 1:
                if (subPhase == 0) {
                    if (GameCanvas.menuMode != 6 && GameCanvas.isPressed(8192)) {
                        setMode(16, activeTeam, restartX, restartY);
                        return;
                    }
                    if (phaseTicks >= 200 || phaseTicks > 30 && GameCanvas.isPressed(256)) {
                        subPhase = 4;
                    }
                }
                if (subPhase == 4) {
                    placeKickOff(activeTeam, 0, 1536);
                    keepBallDistance = true;
                    readyAt = phaseTicks + 10;
                    subPhase = 3;
                }
                if (subPhase >= 3) {
                    restart();
                }
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 20:
                restart();
                break;
            case 8:
                if (subPhase == 5 && teams[activeTeam].kind != 0 && teams[1 - activeTeam].kind == 0) {
                    if (GameCanvas.isPressed(1)) {
                        penaltyDiveDirection = -1;
                    } else if (GameCanvas.isPressed(16)) {
                        penaltyDiveDirection = 1;
                    }
                }
                restart();
                break;
            case 9:
                if (!matchOver && (phaseTicks >= 330 || phaseTicks > 54 && GameCanvas.isPressed(256))) {
                    matchOver = true;
                    GameCanvas.endTurn();
                }
                break;
            case 10:
                if (phaseTicks >= 30) {
                    placeLesson();
                    mode = 0;
                    subPhase = 0;
                    phaseTicks = 0;
                    keepBallDistance = false;
                }
                break;
            case 11:
                if (phaseTicks >= 120 || phaseTicks > 10 && GameCanvas.isPressed(256)) {
                    setMode(12, activeTeam, restartX, restartY);
                }
                break;
            case 12:
                if (phaseTicks > 10 && GameCanvas.isPressed(256)) {
                    if (phaseTicks < 301) {
                        phaseTicks = 301;
                    } else {
                        setMode(13, activeTeam, restartX, restartY);
                    }
                } else if (phaseTicks >= 600) {
                    setMode(13, activeTeam, restartX, restartY);
                }
                break;
            case 13:
                firstY++;
                secondY++;
                if (phaseTicks >= 250 || phaseTicks > 10 && GameCanvas.isPressed(256)) {
                    setMode(2, kickOffSide, 0, 1536);
                }
                break;
        }
    }

    /**
     * A restart: the ball stays dead on its spot until the taker may play it; once it has left the
     * spot, play is open again.
     */
    private static void restart() {
        GameObject ball = GameObject.ballObject;
        boolean human = teams[activeTeam].kind == 0;
        if (subPhase < 5) {
            GameObject.resetPosition(ballX, ballY);
            if (phaseTicks >= readyAt) {
                subPhase = 5;
                drawPending = true;
            }
            return;
        }
        if (Math.abs(ball.worldX - ballX) + Math.abs(ball.worldY - ballY) > 1536) {
            mode = 0;
            subPhase = 0;
            phaseTicks = 0;
            keepBallDistance = false;
            markerMode = 0;
            freeAim = false;
            passTarget = null;
            return;
        }
        markerMode = human ? 1 : 0;
        freeAim = human && mode >= 3;
        if (human && passTarget == null && activePlayer != null) {
            pickRestartPassTarget();
        }
        if (subPhase == 5 && phaseTicks >= readyAt + 5 && offersShotOptions()) {
            subPhase = 6;
        }
    }

    /** Open play: the shoot-out kick in flight, the pass target and the referee's fouls. */
    private static void openPlay() {
        if (GameCanvas.matchPeriod == 99) {
            if (!matchOver && (shootoutGoal || phaseTicks > 90)) {
                recordPenalty();
            }
            return;
        }
        Unit owner = Unit.ballCarrier;
        passTarget = owner != null && owner == Unit.controlledUnit ? userTeam.support : null;
        if (GameCanvas.menuMode == 6 || GameCanvas.menuMode == 2 || owner == null) {
            return;
        }
        if (lastTackler != null && lastTackler.action != 5) {
            lastTackler = null;
        }
        GameState t = teams[1 - owner.team.side];
        for (int k = 0; k < 11; k++) {
            Unit u = t.units[k];
            if (u.action == 5 && u != lastTackler && Math.abs(u.worldX - owner.worldX) + Math.abs(u.worldY - owner.worldY) < 3072) {
                lastTackler = u;
                if (GameCanvas.randomRange(0, 3) == 0) {
                    foul(u, owner);
                }
                return;
            }
        }
    }

    /**
     * The referee gives a foul: a card now and then (more often for a side that keeps fouling, a
     * second yellow sends the player off), and a penalty inside the fouler's area, else a free kick.
     */
    private static void foul(Unit fouler, Unit victim) {
        GameState t = fouler.team;
        lastFouler = fouler;
        t.foulCount++;
        GameCanvas.incrementCount(t.side, 4);
        boolean card = GameCanvas.randomRange(0, 5) < t.foulCount;
        if (card) {
            t.cardCount++;
            fouler.yellowCards++;
            GameCanvas.incrementCount(t.side, 5);
            if (fouler.yellowCards >= 2) {
                GameCanvas.incrementCount(t.side, 6);
                fouler.cardStatus = 1;
                fouler.offPitch = Integer.MAX_VALUE;
            }
        }
        int dir = t.attacksRight ? 1 : -1;
        int x = GameCanvas.clamp(victim.worldX, -131072, 131072);
        int y = GameCanvas.clamp(victim.worldY, -81920, 81920);
        if (dir * x < -92928 && Math.abs(y) < 40960) {
            setMode(8, 1 - t.side, 101120, 0);
        } else {
            setMode(card ? 7 : 6, 1 - t.side, x, y);
        }
    }

    /** A shoot-out kick is over: count it, then end the shoot-out or set up the next kick. */
    private static void recordPenalty() {
        int side = activeTeam;
        penaltyScored[shootoutKicks % 10] = shootoutGoal;
        shootoutKicks++;
        kicks[side]++;
        if (shootoutGoal) {
            shootGoals[side]++;
            teams[side].score++;
            GameCanvas.fillTurnRecord(side);
            GameCanvas.incrementCount(side, 0);
        }
        shootoutGoal = false;
        int a = shootGoals[0];
        int b = shootGoals[1];
        boolean decided;
        if (kicks[0] < 5 || kicks[1] < 5) {
            decided = a + 5 - kicks[0] < b || b + 5 - kicks[1] < a;
        } else {
            decided = kicks[0] == kicks[1] && a != b;
        }
        if (decided) {
            matchOver = true;
            GameCanvas.endTurn();
        } else {
            setMode(8, 1 - side, 101120, 0);
        }
    }

    /** True once the half is over and handed to the canvas: only the ball keeps moving. */
    public static boolean isFinished() {
        return matchOver;
    }

    /** One step of the screen flash; it lasts 16 steps. */
    public static void stepTransition() {
        if (++transitionTick >= 16) {
            transitioning = false;
        }
    }

    public static void setSubPhase(int s) {
        subPhase = s;
    }

    /** Leaves the intro early: the walk-out stops and the flash ends. */
    public static void skipIntro() {
        cutscene = false;
        transitioning = false;
    }

    /** Aim view switched: the pass target becomes the taker's nearest team-mate. */
    public static void pickRestartPassTarget() {
        if (activePlayer != null) {
            passTarget = activePlayer.team.nearest(activePlayer.worldX, activePlayer.worldY, activePlayer);
        }
    }

    /** A free kick the player takes within shooting range offers the shot options. */
    public static boolean offersShotOptions() {
        return (mode == 6 || mode == 7) && teams[activeTeam].kind == 0 && getDistance() < 350;
    }

    /** Clears the match flow for a new match; each side goes back to its formation. */
    public static void resetAll() {
        mode = 0;
        subPhase = 0;
        phaseTicks = 0;
        activeTeam = 0;
        restartX = 0;
        restartY = 0;
        matchOver = false;
        transitioning = false;
        transitionTick = 0;
        activePlayer = null;
        lastFouler = null;
        passTarget = null;
        ballOwner = null;
        lastTackler = null;
        selected = -1;
        penaltyDiveDirection = 0;
        markerMode = 0;
        keepBallDistance = false;
        shootoutGoal = false;
        tutorialGoal = false;
        shootoutKicks = 0;
        for (int i = 0; i < 10; i++) {
            penaltyScored[i] = false;
        }
        lessonId = 0;
        messageShown = false;
        messageId = -1;
        tutorialStep = 0;
        lessonIndex = 0;
        for (int i = 0; i < 2; i++) {
            teams[i].possessionState = 0;
            teams[i].applyFormation(teams[i].formation);
        }
    }

    /** Two units traded slots in their side: each takes over the formation place of its new slot. */
    public static void swapUnits(Unit a, Unit b) {
        int x = a.posX;
        int y = a.posY;
        int role = a.formationRole;
        a.posX = b.posX;
        a.posY = b.posY;
        a.formationRole = b.formationRole;
        b.posX = x;
        b.posY = y;
        b.formationRole = role;
        a.team.goalkeeper = a.team.units[0];
    }

    public static boolean isIdle() {
        return mode == 0 && !transitioning;
    }

    /** The ball is out near a touchline. */
    public static boolean isWide() {
        return Math.abs(GameObject.ballObject.worldY) > 61440;
    }

    /** The ring round the ball shows while the player has a restart to take. */
    public static boolean showsRestartRing() {
        return mode >= 2 && mode <= 8 && subPhase >= 5 && teams[activeTeam].kind == 0;
    }

    public static boolean hasDistance() {
        return (mode == 6 || mode == 7) && subPhase >= 5 && teams[activeTeam].kind == 0;
    }

    /** Distance from the ball to the goal the restart side attacks, in pixels (about decimetres). */
    public static int getDistance() {
        int dx = Math.abs((teams[activeTeam].attacksRight ? 135168 : -135168) - GameObject.ballObject.worldX) >> 8;
        int dy = Math.abs(GameObject.ballObject.worldY) >> 8;
        return dx > dy ? dx + dy * 3 / 8 : dy + dx * 3 / 8;
    }

    /**
     * Tutorial step, run while no message is shown: welcome, then each lesson opens its message and
     * sets its exercise up. Shooting lessons end after lessonGoalsNeeded goals, the others after the
     * player's side has kept the ball for a while (or scored); the last lesson shows message 416,
     * which ends the tutorial.
     */
    public static void advance() {
        if (GameCanvas.menuMode != 6) {
            return;
        }
        switch (tutorialStep) {
            case 0:
                openMessage(405);
                tutorialStep = 1;
                break;
            case 1:
                lessonId = LESSONS[lessonIndex];
                successes = 0;
                progress = 0;
                tutorialGoal = false;
                if (lessonId == 41) {
                    openMessage(416);
                    tutorialStep = 3;
                } else {
                    openMessage(406 + lessonIndex);
                    tutorialStep = 2;
                    setMode(10, userTeam.side, 0, 0);
                }
                break;
            case 2:
                if (tutorialGoal) {
                    tutorialGoal = false;
                    successes++;
                }
                if (mode == 0 && userTeam.possessionState == 1) {
                    progress++;
                }
                if (lessonId == 11 || lessonId == 29 || lessonId == 40 ? successes >= lessonGoalsNeeded : successes > 0 || progress >= 150) {
                    lessonIndex++;
                    tutorialStep = 1;
                }
                break;
        }
    }

    private static void openMessage(int id) {
        messageShown = true;
        messageId = id;
        messageTime = GameCanvas.startTime + 20;
    }
}
