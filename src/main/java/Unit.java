// A footballer: one object per player of both teams, and the match play that moves them
public class Unit extends GameObject {

    // ---- Roles, kept current by updateAll ----

    /**
     * The unit that has the ball at its feet (or, a keeper, in its hands); null while the ball is
     * loose or in flight.
     */
    public static Unit ballCarrier;
    /**
     * The human-controlled unit, null when no team is human. It hides GameObject.ballObject (the ball)
     * inside this class, so the ball is always written GameObject.ballObject here.
     */
    public static Unit controlledUnit;
    /**
     * The owner's nearest outfield team-mate, who runs to support it.
     */
    public static Unit supportRunner;
    /**
     * The receiver of the pass in flight; it runs onto the ball.
     */
    public static Unit passReceiver;
    /**
     * The last unit that touched the ball: owner, kicker or a keeper's hands.
     */
    public static Unit lastToucher;
    /**
     * The shooter credited with a goal; launchShot copies mapData here for a shot at the goal
     * mouth.
     */
    public static Unit lastShooter;
    /**
     * The team-mate who touched the ball before the current toucher (assist), null when the ball
     * came from the other team.
     */
    public static Unit assistProvider;
    /**
     * The opponent nearest to the controlled unit.
     */
    public static Unit opponent;
    /**
     * A keeper holding the ball in his hands; the camera follows him.
     */
    public static Unit keeperWithBall;
    /**
     * The unit whose name label is drawn: the owner, otherwise the controlled unit.
     */
    public static Unit labelledUnit;
    /**
     * The unit whose kick the ball is on: the set-piece taker before the kick, the passer after.
     */
    public static Unit lastKicker;
    /**
     * Frames the current owner has had the ball.
     */
    public static int possessionTicks;
    /**
     * True while a keeper holds the ball in his hands: the ball leaves its trail and is not drawn.
     */
    public static boolean ballHeld;
    /**
     * Output of applyAim and computeLead.
     */
    public static int offsetX;
    public static int offsetY;
    /**
     * Height step of a CPU penalty, drawn and read by launchShot modes 2 and 9.
     */
    public static int penaltyHeightStep;
    public static boolean cameraLocked;
    public static boolean cameraFollow;

    // ---- Kick bar, drawn by the HUD ----

    /**
     * World-y range on the goal line that the aim bar sweeps; equal values hide the bar. The open
     * window of the bar is -12288..12288, so a wider range is harder to hit.
     */
    public static int rangeMin;
    public static int rangeMax;
    /**
     * Kick stage of the controlled unit: 0 none, 1 charging, 3 kick released (the aim marker
     * stops).
     */
    public static int kickStage;
    /**
     * Frames a CPU owner waits before it next considers a pass or a shot.
     */
    public static int cpuDecisionTimer;
    /**
     * Canvas frame of the last change of the controlled unit.
     */
    public static long controlSwitchTime;
    /**
     * Frames the kick key has been held for the current charge.
     */
    public static int chargeTicks;
    /**
     * Slot of the human team's unit nearest the ball, and slot of the controlled unit.
     */
    public static int nearestToBallSlot;
    public static int controlledSlot;
    /**
     * 0 no bar, 2 pass, 3 shot, 5 set piece (shown from level 3), 7 goal kick (levels up to 15).
     */
    public static int powerMode;
    public static int powerLevel;
    public static int spinLevel;
    /**
     * The power bar stays on screen until the canvas frame counter reaches this.
     */
    public static long powerShownUntil;
    /**
     * A kick asked for before the controlled unit had the ball (1 pass, 2 shot, 3 lob), played at
     * its first touch; -1 none. The canvas clears it when the arrow keys are let go.
     */
    public static int pendingAction = -1;
    /**
     * Sixth of the pitch (0 own goal end .. 5) the ball is in, seen from the controlled team, and
     * the value it had when the current restart began.
     */
    public static int zone;
    public static int startZone;

    // Key bits of the canvas: 8 directions clockwise from up (plus the four arrow-key bits), then
    // the action keys.
    private static final int[] DIR_KEYS = {1 | 16384, 2, 4 | 32768, 8, 16 | 65536, 32, 64 | 131072, 128};
    private static final int KEY_PASS = 256;
    private static final int KEY_SWITCH = 512;
    private static final int KEY_SHOOT = 1024;

    // Heading vectors (8.8) for the 8 directions: 0 is -y (up the screen), 2 is +x.
    private static final int[] DIR_X = {0, 181, 256, 181, 0, -181, -256, -181};
    private static final int[] DIR_Y = {-256, -181, 0, 181, 256, 181, 0, -181};

    // Animation bases of the footballer sheets; each has five headings (up to down), the left
    // headings are drawn mirrored.
    private static final int ANIM_RUN = 0;
    private static final int ANIM_KICK = 5;
    private static final int ANIM_TACKLE = 10;
    private static final int ANIM_FALL = 15;
    private static final int ANIM_DIVE = 20;
    private static final int ANIM_CHEER = 25;
    private static final int ANIM_STAND = 64;

    // Speeds in units of 256 world units per 100 ms
    private static final int WALK = 3;
    private static final int JOG = 5;
    private static final int RUN = 6;
    private static final int SPRINT = 7;

    private static final int HALF_X = 135168;
    private static final int HALF_Y = 86016;
    // The goal mouth spans y -9472..7680 under a 9728 crossbar; its middle is at -896.
    private static final int GOAL_MID = -896;
    private static final int CONTROL_RANGE = 1536;
    private static final int CONTROL_HEIGHT = 2816;

    private static int keysBefore;
    private static int modeBefore = -1;
    private static int restartTicks;

    // ---- Per unit ----

    public GameState team;
    /**
     * Index in the team's units array; 0 is the keeper.
     */
    public int slot;
    /**
     * Heading 0..7, see applyAim.
     */
    public int dir;
    /**
     * 0 free, 2 waiting to take a restart, 3 charging a kick, 4 kicking, 5 tackling, 6 on the
     * ground, 7 keeper diving, 13 celebrating.
     */
    public int action;
    /**
     * Nonzero while the unit is off the pitch (sent off or suspended): it is neither drawn nor
     * moved.
     */
    public int offPitch;
    public boolean isCarrier;
    /**
     * Distance run with the ball since it was won.
     */
    public int carryDistance;
    /**
     * True while the owner runs with the ball.
     */
    public boolean isDribbling;
    /**
     * True while this unit waits for a high ball.
     */
    public boolean isAerial;
    /**
     * Keeper dive: 102 straight, 103 toward -y, 104 toward +y.
     */
    public int diveType;
    /**
     * True while the unit runs on its own (receiving, chasing, tackling, taking a restart), so
     * keys and taps do not steer it.
     */
    public boolean busy;
    /**
     * Flags of the unit's last kick: 2 full power, 4 full-power penalty, 16 with spin.
     */
    public int kickFlags;
    /**
     * Card status: 0 playing, 1 sent off in this match, 2 suspended.
     */
    public int cardStatus;
    public int yellowCards;
    /**
     * Fatigue 0..99, one more per minute played, faster after sprints.
     */
    public int fatigueLevel;
    /**
     * Role from the formation (0 keeper).
     */
    public int formationRole;
    public int stamina;
    /**
     * Formation spot, filled by GameState.applyFormation: x -16 (own goal line) .. 16 (halfway line) in
     * steps of 4224, y -10..10 across in steps of 8192 (world units).
     */
    public int posX;
    public int posY;
    public int goals;
    public int assists;
    public int rating;
    /**
     * Match counters for the rating: balls won, passes that reached a team-mate, tackles won and
     * saves.
     */
    public int ballsWon;
    public int passesCompleted;
    public int tacklesAndSaves;
    public int lastScorer;
    /**
     * Last match minute taken by updateFatigue.
     */
    public int lastFatigueMinute;
    public boolean isHidden;
    /**
     * Frames the current action still lasts at least.
     */
    public int actionTicks;
    public long age;
    /**
     * Frames before the unit may touch the ball again.
     */
    public int cooldown;
    /**
     * Current speed in units of 256 world units per 100 ms.
     */
    public int speedTier = JOG;
    public int cameraAngle;
    public int scale;
    /**
     * Exertion, raised by sprints and tackles, recovering otherwise; a tap tackle needs it below
     * 40 << 8.
     */
    public int energy;
    /**
     * Nonzero while this keeper holds the ball in his hands.
     */
    public int holdingBall;
    /**
     * True while the unit takes part in play.
     */
    public boolean active = true;
    /**
     * Progress of a walk ordered by moveTo: equal values mean it is finished.
     */
    public int pathIndex;
    public int pathLength;
    // Destination of the unit's own run; GameState.refresh may have moved targetX/targetY to the
    // team's spot since.
    private int runX;
    private int runY;

    public Unit() {
    }

    // ---- Steering helpers used by GameObject ----

    /**
     * Sets offsetX/offsetY to a vector of length len along the 8-way heading dir.
     */
    public static void applyAim(int len, int dir) {
        offsetX = DIR_X[dir & 7] * len >> 8;
        offsetY = DIR_Y[dir & 7] * len >> 8;
    }

    /**
     * Sets offsetX/offsetY to (vx, vy) scaled to length len, or to 0 for a zero vector.
     */
    public static void applyAim(int len, int vx, int vy) {
        int length = GameCanvas.approxLength(vx, vy);
        if (length == 0) {
            offsetX = 0;
            offsetY = 0;
            return;
        }
        offsetX = (int) ((long) vx * len / length);
        offsetY = (int) ((long) vy * len / length);
    }

    /**
     * 8-way heading of (dx, dy): sectors of 45 degrees centred on the axes and diagonals
     * (tan 22.5 is about 106/256).
     */
    public static int directionOf(int dx, int dy) {
        long ax = Math.abs((long) dx);
        long ay = Math.abs((long) dy);
        if (ay * 256 <= ax * 106) {
            return dx >= 0 ? 2 : 6;
        }
        if (ax * 256 <= ay * 106) {
            return dy >= 0 ? 4 : 0;
        }
        if (dx >= 0) {
            return dy >= 0 ? 3 : 1;
        }
        return dy >= 0 ? 5 : 7;
    }

    /**
     * Lead vector for a kick ahead of a runner: len along its velocity, moved across the run by
     * side/256 of len (positive to the runner's right).
     */
    public static void computeLead(int len, int vx, int vy, int side) {
        applyAim(len, vx, vy);
        int ox = offsetX;
        offsetX -= offsetY * side >> 8;
        offsetY += ox * side >> 8;
    }

    /**
     * True while a keeper holds the ball: the ball is then neither drawn nor given a ground
     * marker.
     */
    public static boolean isBallInHands() {
        return ballHeld;
    }

    // ---- Per frame ----

    /**
     * Runs once per match frame after the objects' physics step: who has the ball, the controlled
     * unit from the keys, both teams' plans and every kick. tick() then turns each unit's
     * destination into its velocity and animation.
     */
    public static void updateAll() {
        GameObject ball = GameObject.ballObject;
        int held = GameCanvas.lastInput;
        int pressed = GameCanvas.pressedKeys;
        int released = keysBefore & ~held;
        keysBefore = held;
        if (GameState.isFinished()) {
            for (int t = 0; t < 2; t++) {
                for (int i = 0; i < 11; i++) {
                    Unit u = GameState.teams[t].units[i];
                    u.stopMoving();
                    u.busy = false;
                }
            }
            powerMode = 0;
            kickStage = 0;
            return;
        }
        int mode = GameState.mode;
        if (mode != modeBefore) {
            startPhase(mode, ball);
            modeBefore = mode;
        }
        // Sent-off and suspended players leave the pitch.
        for (int t = 0; t < 2; t++) {
            for (int i = 0; i < 11; i++) {
                Unit u = GameState.teams[t].units[i];
                u.offPitch = u.cardStatus != 0 ? 1 : 0;
                if (u.offPitch != 0 && u == ballCarrier) {
                    u.releaseControl();
                }
            }
        }
        pickControlled(ball);
        if (mode == 0) {
            updateBall(ball);
            if (controlledUnit != null) {
                control(controlledUnit, held, pressed, released, ball);
            }
            planTeams(ball);
        } else {
            updateRestart(mode, held, pressed, released, ball);
        }
        updateRoles(ball, mode);
    }

    /**
     * A new phase. Back in open play only the celebration ends; any other phase leaves the ball
     * dead until the restart kick, so nobody owns it and every run stops.
     */
    private static void startPhase(int mode, GameObject ball) {
        restartTicks = 0;
        if (mode == 0) {
            if (lastToucher != null && lastToucher.action == 13) {
                lastToucher.action = 0;
            }
            return;
        }
        if (ballCarrier != null) {
            ballCarrier.releaseControl();
        }
        ballCarrier = null;
        passReceiver = null;
        supportRunner = null;
        ballHeld = false;
        keeperWithBall = null;
        pendingAction = -1;
        powerMode = 0;
        powerLevel = 0;
        spinLevel = 0;
        kickStage = 0;
        for (int t = 0; t < 2; t++) {
            for (int i = 0; i < 11; i++) {
                Unit u = GameState.teams[t].units[i];
                u.action = 0;
                u.busy = false;
                u.holdingBall = 0;
                u.isCarrier = false;
                u.cooldown = 0;
            }
        }
        lastKicker = null;
        if (mode == 1 && lastToucher != null) {
            // The scorer celebrates until the kick-off.
            lastToucher.action = 13;
        }
        startZone = zoneOf(controlledUnit == null ? ball.worldX : attackSign(controlledUnit.team) * ball.worldX);
        zone = startZone;
    }

    /**
     * Keeps the controlled unit on the human team, switching to the unit nearest the ball when
     * there is none yet.
     */
    private static void pickControlled(GameObject ball) {
        GameState human = null;
        for (int t = 0; t < 2; t++) {
            if (GameState.teams[t].kind == 0) {
                human = GameState.teams[t];
                break;
            }
        }
        if (human == null) {
            controlledUnit = null;
            return;
        }
        if (controlledUnit == null || controlledUnit.team != human || controlledUnit.offPitch != 0) {
            Unit u = nearestTo(human, ball.worldX, ball.worldY, null, false);
            if (u != null) {
                controlledUnit = u;
                controlSwitchTime = GameCanvas.startTime;
            }
        }
    }

    /**
     * Open play: possession, interceptions and keeper saves.
     */
    private static void updateBall(GameObject ball) {
        for (int t = 0; t < 2; t++) {
            Unit keeper = GameState.teams[t].units[0];
            if (keeper.offPitch == 0) {
                keeperSave(keeper, ball);
            }
        }
        if (ballCarrier != null) {
            possessionTicks++;
            // An opponent standing in the way of the dribble may take the ball off the owner.
            if (ballCarrier.holdingBall == 0) {
                Unit rival = nearestTo(otherTeam(ballCarrier.team), ball.worldX, ball.worldY, null, false);
                if (rival != null && rival.cooldown == 0 && rival.action == 0
                        && GameCanvas.approxLength(ball.worldX - rival.worldX, ball.worldY - rival.worldY) < 1280
                        && GameCanvas.randomRange(0, 5) == 0) {
                    ballCarrier.cooldown = 12;
                    gain(rival);
                }
            }
            return;
        }
        if (ball.worldZ >= CONTROL_HEIGHT) {
            return;
        }
        // Fast shots fly past outfield players; only keepers stop them.
        boolean shot = (GameObject.ballMode == 2 || GameObject.ballMode == 9)
                && GameCanvas.approxLength(ball.velX, ball.velY) > 2048;
        Unit best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (int t = 0; t < 2; t++) {
            for (int i = shot ? 11 : 0; i < 11; i++) {
                Unit u = GameState.teams[t].units[i];
                if (u.offPitch != 0 || !u.active || u.cooldown != 0 || u.action == 4 || u.action == 6) {
                    continue;
                }
                int d = GameCanvas.approxLength(ball.worldX - u.worldX, ball.worldY - u.worldY);
                // A unit also gets a ball that passes within 1280 of it during this step.
                if ((d < CONTROL_RANGE || d < 4096 && GameObject.crossesTrailAt(u.worldX, u.worldY, 0)) && d < bestDistance) {
                    best = u;
                    bestDistance = d;
                }
            }
        }
        if (best != null) {
            gain(best);
        }
    }

    /**
     * u takes the ball: it becomes the owner and last toucher, and the ball is pulled to its feet.
     */
    private static void gain(Unit u) {
        if (lastToucher != null && lastToucher != u && lastToucher.team == u.team) {
            assistProvider = lastToucher;
            if (lastKicker == lastToucher) {
                lastToucher.passesCompleted++;
                GameCanvas.incrementCount(u.team.side, 8);
            }
        } else if (lastToucher == null || lastToucher.team != u.team) {
            assistProvider = null;
        }
        if (ballCarrier != null && ballCarrier != u) {
            ballCarrier.releaseControl();
        }
        lastToucher = u;
        ballCarrier = u;
        lastKicker = null;
        passReceiver = null;
        possessionTicks = 0;
        cpuDecisionTimer = GameCanvas.randomRange(6, 16);
        u.isCarrier = true;
        u.carryDistance = 0;
        u.isAerial = false;
        u.busy = false;
        u.action = 0;
        u.ballsWon++;
        if (u.slot == 0) {
            // A keeper turns to the pitch, so the ball is never put behind his goal line.
            u.dir = u.team.attacksRight ? 2 : 6;
        }
        applyAim(1280, u.dir);
        glideTo(u.worldX + offsetX, u.worldY + offsetY, 2);
        if (u.team.kind == 0 && controlledUnit != u) {
            controlledUnit = u;
            controlSwitchTime = GameCanvas.startTime;
        }
        int kickType = pendingAction;
        pendingAction = -1;
        if (u == controlledUnit && kickType != -1 && u.holdingBall == 0) {
            humanKick(u, kickType, 8);
        }
    }

    /**
     * A keeper stops a ball flying at his goal when it comes within his reach: he catches the
     * slower ones and deflects the rest through keeperDeflect.
     */
    private static void keeperSave(Unit k, GameObject ball) {
        if (ballCarrier != null || k.cooldown != 0) {
            return;
        }
        int goalX = -attackSign(k.team) * HALF_X;
        if (goalX > 0 ? ball.velX <= 0 : ball.velX >= 0) {
            return;
        }
        if (ball.worldZ > 9728 + 1024) {
            return;
        }
        int d = GameCanvas.approxLength(ball.worldX - k.worldX, ball.worldY - k.worldY);
        if (d >= (k.action == 7 ? 3584 : 2560)) {
            return;
        }
        k.tacklesAndSaves++;
        int speed = GameCanvas.approxLength(ball.velX, ball.velY);
        if (speed < 2304 || GameCanvas.randomRange(0, 2) == 0) {
            // Caught: the ball rests in his hands until he throws or kicks it.
            ball.velX = 0;
            ball.velY = 0;
            ball.velZ = 0;
            ball.worldZ = 0;
            GameObject.ballMode = 7;
            k.dir = goalX > 0 ? 6 : 2;
            ballHeld = true;
            k.holdingBall = 1;
            keeperWithBall = k;
            gain(k);
            cpuDecisionTimer = GameCanvas.randomRange(25, 45);
        } else {
            lastToucher = k;
            if (k.action != 7) {
                k.action = 7;
                k.diveType = 102;
            }
            k.dir = goalX > 0 ? 6 : 2;
            keeperDeflect(k);
            k.cooldown = 10;
            passReceiver = null;
        }
    }

    /**
     * The controlled unit follows the direction keys, else a walk ordered by a tap, and plays the
     * kick keys.
     */
    private static void control(Unit p, int held, int pressed, int released, GameObject ball) {
        if (p.action == 4 || p.action == 6 || p.action == 7 || p.action == 5 && p.actionTicks > 0) {
            return;
        }
        if (p.action == 5) {
            p.action = 0;
        }
        int dx = 0;
        int dy = 0;
        for (int d = 0; d < 8; d++) {
            if ((held & DIR_KEYS[d]) != 0) {
                dx += DIR_X[d];
                dy += DIR_Y[d];
            }
        }
        boolean steering = dx != 0 || dy != 0;
        if (steering) {
            p.busy = false;
            p.pathIndex = p.pathLength;
            p.dir = directionOf(dx, dy);
            applyAim(20480, p.dir);
            p.targetX = p.worldX + offsetX;
            p.targetY = p.worldY + offsetY;
            p.speedTier = p == ballCarrier ? RUN : SPRINT;
            // The same direction pressed twice knocks the ball ahead and sprints after it.
            if (p == ballCarrier && p.holdingBall == 0 && (GameCanvas.heldKeys & DIR_KEYS[p.dir]) != 0 && (p.velX != 0 || p.velY != 0)) {
                Unit runner = p;
                p.releaseControl();
                p.cooldown = 4;
                lastToucher = runner;
                knockBallAhead(runner);
                return;
            }
        } else if (p.pathIndex == p.pathLength && !p.busy) {
            p.targetX = p.worldX;
            p.targetY = p.worldY;
        }
        if (p == ballCarrier) {
            ownerKeys(p, held, pressed, released, ball);
            return;
        }
        if ((pressed & KEY_SWITCH) != 0) {
            // Control passes to the team-mate nearest the ball.
            Unit next = nearestTo(p.team, ball.worldX, ball.worldY, p, false);
            if (next != null) {
                controlledUnit = next;
                controlSwitchTime = GameCanvas.startTime;
            }
            return;
        }
        if ((pressed & (KEY_PASS | KEY_SHOOT)) != 0) {
            if (ballCarrier != null && ballCarrier.team != p.team
                    && GameCanvas.approxLength(ballCarrier.worldX - p.worldX, ballCarrier.worldY - p.worldY) < 7680) {
                p.action = 5;
                p.startAction();
            } else if (ballCarrier == null && passReceiver == p) {
                pendingAction = (pressed & KEY_SHOOT) != 0 ? 2 : 1;
            }
        }
    }

    /**
     * Kick keys of the controlled owner: pass at once, lob with the switch key, shot charged while
     * the key is held.
     */
    private static void ownerKeys(Unit p, int held, int pressed, int released, GameObject ball) {
        if (p.action == 3) {
            chargeTicks++;
            if (powerLevel < 12) {
                powerLevel++;
            }
            if ((released & KEY_SHOOT) != 0 || (held & KEY_SHOOT) == 0 || chargeTicks >= 14) {
                humanKick(p, 2, powerLevel);
            }
            return;
        }
        if ((pressed & KEY_SHOOT) != 0) {
            p.action = 3;
            powerMode = 3;
            powerLevel = 0;
            spinLevel = 0;
            chargeTicks = 0;
            kickStage = 1;
            return;
        }
        if ((pressed & KEY_PASS) != 0) {
            humanKick(p, 1, 6);
        } else if ((pressed & KEY_SWITCH) != 0) {
            humanKick(p, 3, 8);
        }
    }

    /**
     * Kick by the human's owner: 1 pass, 2 shot, 3 lob. A keeper holding the ball throws instead
     * of passing and kicks long instead of shooting.
     */
    private static void humanKick(Unit p, int type, int power) {
        powerLevel = power;
        if (p.holdingBall != 0) {
            keeperRelease(p, type == 1);
            return;
        }
        if (type == 2) {
            int aimY = GOAL_MID;
            if (rangeMax != rangeMin) {
                aimY = rangeMin + (rangeMax - rangeMin) * (GameCanvas.barPosition - GameCanvas.barBaseY) / 115;
            }
            shoot(p, aimY, 512 + power * 700, power, -1, 2);
            return;
        }
        Unit mate = GameState.passTarget;
        if (mate == null || mate == p || mate.team != p.team || mate.offPitch != 0) {
            mate = choosePass(p, p.dir, type == 3);
        }
        if (mate == null) {
            // Nobody to find: the ball is played ahead along the heading.
            applyAim(type == 3 ? 40960 : 16384, p.dir);
            kick(p, type == 3 ? 1 : 0, p.worldX + offsetX, p.worldY + offsetY, 0, -1, null);
            powerMode = 2;
            return;
        }
        pass(p, mate, type == 3);
        powerMode = 2;
    }

    private static void pass(Unit from, Unit mate, boolean lob) {
        // The ball is aimed where the team-mate will be when it arrives.
        int lead = lob ? 12 : 6;
        kick(from, lob ? 1 : 0, mate.worldX + mate.velX * lead, mate.worldY + mate.velY * lead, 0, -1, mate);
    }

    private static void shoot(Unit u, int aimY, int aimZ, int power, int spin, int mode) {
        int goalX = attackSign(u.team) * HALF_X;
        // launchShot reads shotSpeedRow 0 (fastest) .. 3 as the shot's speed row.
        GameObject.shotSpeedRow = GameCanvas.clamp(3 - power / 4, 0, 3);
        u.kickFlags = (power >= 12 ? (mode == 9 ? 4 : 2) : 0) | (spin > 0 ? 16 : 0);
        GameCanvas.incrementCount(u.team.side, 1);
        kick(u, mode, goalX, aimY, GameCanvas.clamp(aimZ, 256, 11264), spin, null);
    }

    /**
     * Every kick leaves here: the kicker lets go of the ball, becomes the last toucher and plays
     * its kick animation while GameObject.launchShot sends the ball.
     */
    private static void kick(Unit u, int mode, int x, int y, int z, int spin, Unit receiver) {
        u.releaseControl();
        lastToucher = u;
        lastKicker = u;
        passReceiver = receiver;
        if (receiver != null) {
            goTo(receiver, x, y, SPRINT);
            receiver.isAerial = mode == 1 || mode == 10;
            // On the human team the receiver takes over as the controlled unit.
            if (receiver.team.kind == 0 && controlledUnit != null) {
                controlledUnit = receiver;
                controlSwitchTime = GameCanvas.startTime;
            }
        }
        if (mode != 2 && mode != 9) {
            GameCanvas.incrementCount(u.team.side, 10);
            GameObject.shotSpeedRow = 0;
            u.kickFlags = (mode == 1 && powerLevel >= 12 ? 2 : 0) | (spin > 0 ? 16 : 0);
        }
        x = GameCanvas.clamp(x, -HALF_X - 8192, HALF_X + 8192);
        y = GameCanvas.clamp(y, -HALF_Y + 1024, HALF_Y - 1024);
        launchShot(mode, x, y, z, spin, 0);
        u.action = 4;
        u.actionTicks = 4;
        goTo(u, u.worldX, u.worldY, WALK);
        u.setFrame(ANIM_KICK + headingRow(u.dir), true);
        if (u.team.kind == 0) {
            kickStage = 3;
            powerShownUntil = GameCanvas.startTime + 12;
        }
    }

    /**
     * A keeper lets the ball go from his hands: a throw to a near team-mate, or a long kick.
     */
    private static void keeperRelease(Unit k, boolean throwIt) {
        ballHeld = false;
        keeperWithBall = null;
        k.holdingBall = 0;
        Unit mate = choosePass(k, k.team.attacksRight ? 2 : 6, !throwIt);
        int s = attackSign(k.team);
        if (throwIt && mate != null && GameCanvas.approxLength(mate.worldX - k.worldX, mate.worldY - k.worldY) < 49152) {
            kick(k, 4, mate.worldX, mate.worldY, 0, -1, mate);
        } else if (mate != null) {
            kick(k, 10, mate.worldX, mate.worldY, 0, -1, mate);
        } else {
            kick(k, 10, k.worldX + s * 65536, k.worldY, 0, -1, null);
        }
    }

    /**
     * The best team-mate for a pass along heading dir: in front of the kicker, unmarked, and
     * further up the pitch; a lob looks further away.
     */
    private static Unit choosePass(Unit from, int dir, boolean lob) {
        Unit best = null;
        int bestScore = Integer.MIN_VALUE;
        int s = attackSign(from.team);
        for (int i = 1; i < 11; i++) {
            Unit mate = from.team.units[i];
            if (mate == from || mate.offPitch != 0) {
                continue;
            }
            int dx = mate.worldX - from.worldX;
            int dy = mate.worldY - from.worldY;
            int d = GameCanvas.approxLength(dx, dy);
            if (d < 6144 || d > (lob ? 122880 : 73728)) {
                continue;
            }
            // Cosine to the heading in 1/256, the forward gain, and the room around the mate.
            int facing = (int) (((long) dx * DIR_X[dir] + (long) dy * DIR_Y[dir]) / d);
            int score = facing * 3 + s * dx / 512 - (lob ? Math.abs(d - 61440) : d) / 1024;
            Unit marker = nearestTo(otherTeam(from.team), mate.worldX, mate.worldY, null, true);
            if (marker != null && GameCanvas.approxLength(marker.worldX - mate.worldX, marker.worldY - mate.worldY) < 6144) {
                score -= 300;
            }
            if (facing > 0 && score > bestScore) {
                bestScore = score;
                best = mate;
            }
        }
        return best;
    }

    // ---- Team plans ----

    /**
     * The runs of open play, for units not steered by the human: receive the pass, chase the loose
     * ball, press the owner, dribble, and the keepers' dives and rushes. A unit on such a run is
     * busy; every other unit walks to the spot its team's plan (GameState.refresh) gives it.
     */
    private static void planTeams(GameObject ball) {
        supportRunner = ballCarrier != null ? ballCarrier.team.support : null;
        boolean shootOut = GameCanvas.matchPeriod == 99;
        for (int t = 0; t < 2; t++) {
            GameState side = GameState.teams[t];
            Unit chaser = null;
            Unit presser = null;
            if (shootOut) {
                // Only the keeper acts while a shoot-out kick is on its way.
                keeperPlan(side.units[0], ball);
                continue;
            }
            if (ballCarrier == null) {
                if (passReceiver == null || passReceiver.team != side) {
                    chaser = helper(side, ball.worldX + ball.velX * 3, ball.worldY + ball.velY * 3);
                }
            } else if (ballCarrier.team != side) {
                presser = helper(side, ballCarrier.worldX, ballCarrier.worldY);
            }
            for (int i = 0; i < 11; i++) {
                Unit u = side.units[i];
                if (u.offPitch != 0 || !u.active) {
                    continue;
                }
                if (u.action == 5) {
                    tackle(u, ball);
                    continue;
                }
                if (u == controlledUnit && !u.busy && (u != passReceiver || u.pathIndex < u.pathLength)) {
                    continue;
                }
                if (u.action == 4 || u.action == 6) {
                    continue;
                }
                u.busy = false;
                if (u == passReceiver) {
                    // Run onto the pass: to the ball once it is close or rolling, else to where it
                    // comes down.
                    int d = GameCanvas.approxLength(ball.worldX - u.worldX, ball.worldY - u.worldY);
                    if (d < 20480 || GameObject.ballMode == 6 || GameObject.ballMode == 7) {
                        goTo(u, ball.worldX + ball.velX * 2, ball.worldY + ball.velY * 2, SPRINT);
                    } else {
                        goTo(u, ball.targetX, ball.targetY, SPRINT);
                    }
                } else if (i == 0) {
                    keeperPlan(u, ball);
                } else if (u == ballCarrier) {
                    ownerPlan(u, ball);
                } else if (u == chaser) {
                    if (GameCanvas.approxLength(ball.worldX - u.worldX, ball.worldY - u.worldY) < 4096) {
                        goTo(u, ball.worldX, ball.worldY, SPRINT);
                    } else {
                        goTo(u, ball.worldX + ball.velX * 3, ball.worldY + ball.velY * 3, SPRINT);
                    }
                } else if (u == presser && ballCarrier != null) {
                    // Close down the owner, a little ahead of him.
                    goTo(u, ballCarrier.worldX + ballCarrier.velX * 4, ballCarrier.worldY + ballCarrier.velY * 4, SPRINT);
                    // CPU defenders go in for the ball now and then.
                    if (side.kind != 0 && u.cooldown == 0
                            && GameCanvas.approxLength(ballCarrier.worldX - u.worldX, ballCarrier.worldY - u.worldY) < 4096
                            && GameCanvas.randomRange(0, 19) == 0) {
                        u.action = 5;
                        u.startAction();
                    }
                } else {
                    // Off the ball: to the team's spot, faster when far from it.
                    int d = GameCanvas.approxLength(u.targetX - u.worldX, u.targetY - u.worldY);
                    u.speedTier = d > 20480 ? RUN : JOG;
                }
            }
        }
    }

    /**
     * The team's unit that goes for a point: the nearest outfield unit, unless that is the
     * controlled unit, which the human steers.
     */
    private static Unit helper(GameState side, int x, int y) {
        Unit u = nearestTo(side, x, y, null, false);
        return u == controlledUnit ? null : u;
    }

    /**
     * A CPU owner dribbles toward goal, round the unit pressing it, and shoots or passes when its
     * timer runs out.
     */
    private static void ownerPlan(Unit u, GameObject ball) {
        if (u.holdingBall != 0) {
            // A keeper with the ball in his hands stands, then throws or kicks it out.
            goTo(u, u.worldX, u.worldY, WALK);
            if (u.team.kind != 0 || u != controlledUnit) {
                if (--cpuDecisionTimer <= 0) {
                    keeperRelease(u, GameCanvas.randomRange(0, 1) == 0);
                }
            }
            return;
        }
        if (u.team.kind == 0 && u == controlledUnit) {
            return;
        }
        int s = attackSign(u.team);
        int goalX = s * HALF_X;
        int toGoal = GameCanvas.approxLength(goalX - u.worldX, GOAL_MID - u.worldY);
        Unit rival = nearestTo(otherTeam(u.team), u.worldX, u.worldY, null, true);
        int pressure = rival == null ? Integer.MAX_VALUE : GameCanvas.approxLength(rival.worldX - u.worldX, rival.worldY - u.worldY);
        if (--cpuDecisionTimer <= 0) {
            cpuDecisionTimer = GameCanvas.randomRange(6, 16);
            if (toGoal < 45056 || toGoal < 73728 && GameCanvas.randomRange(0, 5) == 0) {
                int power = GameCanvas.randomRange(6, 12);
                // Aim inside the posts, less sure from further out.
                int spread = toGoal >> 4;
                int aimY = GameCanvas.randomRange(-8192, 6656) + GameCanvas.randomRange(-spread, spread);
                shoot(u, aimY, GameCanvas.randomRange(768, 7680), power, -1, 2);
                return;
            }
            if (pressure < 7680 || GameCanvas.randomRange(0, 3) == 0) {
                Unit mate = choosePass(u, u.dir, GameCanvas.randomRange(0, 3) == 0);
                if (mate != null) {
                    pass(u, mate, GameCanvas.approxLength(mate.worldX - u.worldX, mate.worldY - u.worldY) > 61440);
                    return;
                }
            }
        }
        int tx = u.worldX + s * 16384;
        int ty = u.worldY - u.worldY / 4;
        if (rival != null && pressure < 8192 && (rival.worldX - u.worldX) * s > 0) {
            ty += rival.worldY > u.worldY ? -12288 : 12288;
        }
        goTo(u, tx, ty, RUN);
    }

    /**
     * The keeper stands between the ball and the middle of his goal, dives at a shot, and rushes
     * out to a loose ball in his area.
     */
    private static void keeperPlan(Unit k, GameObject ball) {
        if (k == ballCarrier) {
            ownerPlan(k, ball);
            return;
        }
        int s = attackSign(k.team);
        int goalX = -s * HALF_X;
        int homeX = goalX + s * 3072;
        boolean incoming = ballCarrier == null && (goalX > 0 ? ball.velX > 0 : ball.velX < 0)
                && (GameObject.ballMode == 2 || GameObject.ballMode == 9)
                && Math.abs(ball.worldX - goalX) < 73728;
        if (incoming) {
            if (k.action == 7) {
                // The dive lasts while the shot is on its way.
                k.actionTicks = Math.max(k.actionTicks, 2);
            } else {
                // A CPU keeper guesses the corner; a human keeper dives the way chosen at the penalty
                // (GameState.penaltyDiveDirection) or held on the keys.
                int y = ball.targetY;
                int keys = GameCanvas.lastInput;
                if (k.team.kind == 0 && GameState.penaltyDiveDirection != 0) {
                    y = GameState.penaltyDiveDirection < 0 ? -6144 : 5120;
                } else if (k == controlledUnit) {
                    y = (keys & (DIR_KEYS[0] | DIR_KEYS[6])) != 0 ? -6144 : (keys & (DIR_KEYS[4] | DIR_KEYS[2])) != 0 ? 5120 : GOAL_MID;
                } else {
                    int error = GameState.mode == 8 || GameObject.ballMode == 9 ? 7168 : 4096;
                    y += GameCanvas.randomRange(-error, error);
                }
                y = GameCanvas.clamp(y, -9472, 7680);
                k.action = 7;
                k.actionTicks = 8;
                k.diveType = Math.abs(y - k.worldY) < 2048 ? 102 : y < k.worldY ? 103 : 104;
                goTo(k, homeX, y, SPRINT);
            }
            return;
        }
        if (k.action == 7) {
            return;
        }
        boolean inArea = Math.abs(ball.worldX - goalX) < 33792 && Math.abs(ball.worldY) < 41472;
        if (ballCarrier == null && inArea && nearestTo(k.team, ball.worldX, ball.worldY, null, true) == k) {
            goTo(k, ball.worldX, ball.worldY, SPRINT);
            return;
        }
        k.busy = false;
        k.speedTier = JOG;
    }

    /**
     * A tackle: a short dash at the ball; reaching it against an owner of the other team wins the
     * ball or puts the tackler on the ground.
     */
    private static void tackle(Unit u, GameObject ball) {
        goTo(u, ball.worldX, ball.worldY, SPRINT);
        if (ballCarrier == null || ballCarrier.team == u.team) {
            return;
        }
        if (GameCanvas.approxLength(ball.worldX - u.worldX, ball.worldY - u.worldY) < 2048) {
            Unit loser = ballCarrier;
            if (GameCanvas.randomRange(0, 9) < (u.team.kind == 0 ? 6 : 4)) {
                loser.releaseControl();
                loser.action = 6;
                loser.actionTicks = 10;
                loser.cooldown = 16;
                u.tacklesAndSaves++;
                GameCanvas.incrementCount(u.team.side, 9);
                gain(u);
            } else {
                u.action = 6;
                u.actionTicks = 12;
                u.cooldown = 12;
            }
        }
    }

    // ---- Restarts ----

    /**
     * Outside open play the teams stand where GameState put them. The taker (GameState.activePlayer)
     * takes the ball at his feet, and once GameState lets the restart be played (sub-phase 5 on) he
     * kicks when the human presses a kick key or, on the CPU side, after a short wait. GameState
     * returns to open play when the ball has left its spot.
     */
    private static void updateRestart(int mode, int held, int pressed, int released, GameObject ball) {
        for (int t = 0; t < 2; t++) {
            for (int i = 0; i < 11; i++) {
                Unit u = GameState.teams[t].units[i];
                if (mode == 16) {
                    // The replay redraws recorded frames: everybody keeps still.
                    u.stopMoving();
                } else if (u.action == 13 && mode == 1 && GameState.subPhase < 3) {
                    // The scorer runs off to the nearer corner flag of the goal he scored at.
                    int s = attackSign(u.team);
                    goTo(u, s * (HALF_X - 8192), u.worldY > 0 ? HALF_Y - 8192 : -HALF_Y + 8192, RUN);
                } else if (u.action == 13) {
                    u.action = 0;
                    u.busy = false;
                }
            }
        }
        Unit taker = GameState.activePlayer;
        if (taker == null) {
            return;
        }
        if (taker.offPitch != 0) {
            // A sent-off taker: the restart side's unit nearest the ball takes it instead.
            taker = nearestTo(GameState.teams[GameState.activeTeam], ball.worldX, ball.worldY, null, true);
            if (taker == null) {
                return;
            }
        }
        int s = attackSign(taker.team);
        if (taker != ballCarrier) {
            if (taker.action == 4 || ball.velX != 0 || ball.velY != 0) {
                return;
            }
            int d = GameCanvas.approxLength(ball.worldX - taker.worldX, ball.worldY - taker.worldY);
            if (d > 3072) {
                // Not yet at the ball: walk up behind it.
                goTo(taker, ball.worldX - s * 1536, ball.worldY, SPRINT);
                return;
            }
            ballCarrier = taker;
            lastToucher = taker;
            lastKicker = taker;
            taker.isCarrier = true;
            taker.action = 2;
            // He faces the goal he attacks; at a throw-in, into the pitch and up it.
            if (mode == 3) {
                taker.dir = ball.worldY > 0 ? (s > 0 ? 1 : 7) : (s > 0 ? 3 : 5);
            } else {
                taker.dir = directionOf(s * HALF_X - ball.worldX, GOAL_MID - ball.worldY);
            }
            goTo(taker, taker.worldX, taker.worldY, WALK);
            restartTicks = 0;
            if (taker.team.kind == 0) {
                controlledUnit = taker;
                controlSwitchTime = GameCanvas.startTime;
            }
            return;
        }
        if (GameState.subPhase < 5) {
            return;
        }
        // After a goal the kick-off is played in phase 1; phase 20 replays the interrupted restart.
        int kind = mode;
        if (mode == 1 || mode == 20 && ball.worldX == 0 && ball.worldY == 1536) {
            kind = 2;
        } else if (mode == 20 || mode == 10) {
            kind = 6;
        }
        restartTicks++;
        if (taker.team.kind == 0 && taker == controlledUnit) {
            humanRestart(taker, kind, held, pressed, released, ball);
        } else if (restartTicks > 20) {
            cpuRestart(taker, kind, ball);
        }
    }

    /**
     * The human taker aims with the direction keys, passes with the pass key and charges a cross,
     * shot or long kick with the shoot key (the switch key adds spin while charging).
     */
    private static void humanRestart(Unit p, int mode, int held, int pressed, int released, GameObject ball) {
        for (int d = 0; d < 8; d++) {
            if ((pressed & DIR_KEYS[d]) != 0) {
                p.dir = d;
            }
        }
        if (p.action == 3) {
            chargeTicks++;
            int top = mode == 4 ? 15 : 12;
            if (powerLevel < top) {
                powerLevel++;
            }
            if ((held & KEY_SWITCH) != 0 && spinLevel < 12) {
                spinLevel++;
            }
            if ((released & KEY_SHOOT) != 0 || (held & KEY_SHOOT) == 0 || chargeTicks >= top + 2) {
                restartKick(p, mode, powerLevel, spinLevel, true, ball);
            }
            return;
        }
        if ((pressed & KEY_SHOOT) != 0) {
            p.action = 3;
            powerMode = mode == 4 ? 7 : mode == 8 || mode == 2 ? 3 : 5;
            powerLevel = 0;
            spinLevel = 0;
            chargeTicks = 0;
            kickStage = 1;
        } else if ((pressed & KEY_PASS) != 0) {
            Unit mate = choosePass(p, p.dir, false);
            if (mate == null && (mode == 2 || mode == 3)) {
                mate = nearestTo(p.team, p.worldX, p.worldY, p, false);
            }
            if (mate != null) {
                kick(p, mode == 3 ? 4 : 0, mate.worldX, mate.worldY, 0, -1, mate);
            }
        }
    }

    private static void cpuRestart(Unit u, int mode, GameObject ball) {
        int power = GameCanvas.randomRange(7, 12);
        int spin = GameCanvas.randomRange(0, 12);
        if (mode == 3 || mode == 2) {
            Unit mate = nearestTo(u.team, u.worldX, u.worldY, u, false);
            if (mate != null) {
                kick(u, mode == 3 ? 4 : 0, mate.worldX, mate.worldY, 0, -1, mate);
                return;
            }
        }
        restartKick(u, mode, power, spin, false, ball);
    }

    /**
     * The charged restart kick: corner cross, long goal kick, penalty or free kick (a shot when
     * near the goal, otherwise a long ball).
     */
    private static void restartKick(Unit u, int mode, int power, int spin, boolean human, GameObject ball) {
        int s = attackSign(u.team);
        int goalX = s * HALF_X;
        int curl = spin > 0 ? 200 - spin * 11 : -1;
        int aimY = GOAL_MID;
        if (human && rangeMin != rangeMax) {
            aimY = rangeMin + (rangeMax - rangeMin) * (GameCanvas.barPosition - GameCanvas.barBaseY) / 115;
        } else if (!human) {
            aimY = GameCanvas.randomRange(-8192, 6656);
        }
        int toGoal = GameCanvas.approxLength(goalX - u.worldX, GOAL_MID - u.worldY);
        if (mode == 8) {
            shoot(u, aimY, human ? 512 + power * 600 : GameCanvas.randomRange(512, 6144), power, -1, 9);
        } else if (mode == 3) {
            // A throw-in goes along the heading, further with more power.
            applyAim(12288 + power * 2048, u.dir);
            Unit mate = nearestTo(u.team, u.worldX + offsetX, u.worldY + offsetY, u, false);
            kick(u, 4, u.worldX + offsetX, u.worldY + offsetY, 0, -1, mate);
        } else if (mode == 5) {
            // A cross into the area, further out with more power.
            int y = (ball.worldY > 0 ? 1 : -1) * (power - 6) * 1536;
            kick(u, 1, goalX - s * (8192 + power * 1024), y, 0, curl, nearestTo(u.team, goalX - s * 16384, y, u, false));
        } else if (mode == 4) {
            applyAim(36864 + power * 5120, u.dir);
            Unit mate = nearestTo(u.team, u.worldX + offsetX, u.worldY + offsetY, u, false);
            kick(u, 10, u.worldX + offsetX, u.worldY + offsetY, 0, -1, mate);
        } else if (toGoal < 61440 && mode != 2) {
            shoot(u, aimY, 1024 + power * 640, power, curl, 2);
        } else {
            Unit mate = choosePass(u, u.dir, true);
            if (mate != null) {
                kick(u, 1, mate.worldX, mate.worldY, 0, curl, mate);
            } else {
                applyAim(24576 + power * 4096, u.dir);
                kick(u, 1, u.worldX + offsetX, u.worldY + offsetY, 0, curl, null);
            }
        }
    }

    // ---- Roles and bar state ----

    private static void updateRoles(GameObject ball, int mode) {
        opponent = null;
        nearestToBallSlot = -1;
        controlledSlot = -1;
        if (controlledUnit != null) {
            controlledSlot = controlledUnit.slot;
            opponent = nearestTo(otherTeam(controlledUnit.team), controlledUnit.worldX, controlledUnit.worldY, null, true);
            Unit near = nearestTo(controlledUnit.team, ball.worldX, ball.worldY, null, true);
            if (near != null) {
                nearestToBallSlot = near.slot;
            }
            int s = attackSign(controlledUnit.team);
            zone = zoneOf(s * ball.worldX);
        }
        labelledUnit = ballCarrier != null ? ballCarrier : controlledUnit;
        for (int t = 0; t < 2; t++) {
            GameState side = GameState.teams[t];
            side.possessionState = ballCarrier == null ? 0 : ballCarrier.team == side ? 1 : -1;
        }
        // The aim bar is open while the controlled unit has the ball within range of the goal, or
        // stands over a free kick or penalty.
        rangeMin = 0;
        rangeMax = 0;
        Unit p = controlledUnit;
        if (p != null && p == ballCarrier && p.holdingBall == 0 && (mode == 0 || mode == 6 || mode == 7 || mode == 8 || mode == 10 || mode == 20)) {
            int goalX = attackSign(p.team) * HALF_X;
            int d = GameCanvas.approxLength(goalX - p.worldX, GOAL_MID - p.worldY);
            if (mode == 8) {
                rangeMin = -12288 - 8192;
                rangeMax = 12288 + 8192;
            } else if (d < 98304) {
                int spread = GameCanvas.clamp(d / 4, 4096, 36864);
                rangeMin = -12288 - spread;
                rangeMax = 12288 + spread;
            }
        }
        if ((p == null || p.action != 3) && GameCanvas.startTime >= powerShownUntil) {
            powerMode = 0;
            powerLevel = 0;
            spinLevel = 0;
            kickStage = 0;
        }
    }

    // ---- Small helpers ----

    private static int attackSign(GameState side) {
        return side.attacksRight ? 1 : -1;
    }

    private static GameState otherTeam(GameState side) {
        return GameState.teams[0] == side ? GameState.teams[1] : GameState.teams[0];
    }

    private static int zoneOf(int x) {
        return GameCanvas.clamp((x + HALF_X) * 3 / HALF_X, 0, 5);
    }

    /**
     * Nearest playing unit of the team to (x, y), skipping except, and the keeper unless
     * withKeeper.
     */
    private static Unit nearestTo(GameState side, int x, int y, Unit except, boolean withKeeper) {
        Unit best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = withKeeper ? 0 : 1; i < 11; i++) {
            Unit u = side.units[i];
            if (u == except || u.offPitch != 0) {
                continue;
            }
            int d = GameCanvas.approxLength(x - u.worldX, y - u.worldY);
            if (d < bestDistance) {
                bestDistance = d;
                best = u;
            }
        }
        return best;
    }

    /**
     * Sends u on a run of its own to (x, y): it is busy, so neither the keys nor its team's plan
     * steer it until the run is over.
     */
    private static void goTo(Unit u, int x, int y, int speed) {
        u.targetX = x;
        u.targetY = y;
        u.runX = x;
        u.runY = y;
        u.speedTier = speed;
        u.busy = true;
    }

    private static int headingRow(int dir) {
        return dir > 4 ? 8 - dir : dir;
    }

    // ---- Instance methods ----

    /**
     * Per unit and frame, after the team plans: steers toward targetX/targetY at the current speed
     * (slower when tired), keeps the ball at the owner's feet and picks the animation.
     */
    public void tick() {
        if (offPitch != 0 || !active) {
            velX = 0;
            velY = 0;
            return;
        }
        GameObject ball = GameObject.ballObject;
        if (cooldown > 0) {
            cooldown--;
        }
        // Kick, tackle, fall and dive end once their time is up and the animation has played to
        // its end, or 20 frames later in any case.
        if (action >= 4 && action <= 7) {
            actionTicks--;
            if (actionTicks <= 0 && (animationEnded || actionTicks <= -20
                    || currentTicks() >= ticksForSteps(spriteSheet.pieceCounts[animationIndex] & 0xFF))) {
                action = 0;
                actionTicks = 0;
                busy = false;
            }
        } else if (actionTicks > 0) {
            actionTicks--;
        }
        if (busy) {
            targetX = runX;
            targetY = runY;
        }
        int dx = targetX - worldX;
        int dy = targetY - worldY;
        int dist = GameCanvas.approxLength(dx, dy);
        int speed = speedTier * 256 * (400 - fatigueLevel) / 400;
        if (action == 2 || action == 3 || action == 4 || action == 6) {
            speed = 0;
        } else if (action == 7) {
            speed += 768;
        }
        if (speed <= 0 || dist < 256) {
            velX = 0;
            velY = 0;
            if (pathIndex < pathLength) {
                pathIndex = pathLength;
            }
            if (this != ballCarrier && action == 0) {
                dir = directionOf(ball.worldX - worldX, ball.worldY - worldY);
            }
        } else {
            if (dist <= speed) {
                velX = dx;
                velY = dy;
            } else {
                velX = (int) ((long) dx * speed / dist);
                velY = (int) ((long) dy * speed / dist);
            }
            if (action != 7) {
                dir = directionOf(dx, dy);
            }
        }
        if (speedTier >= SPRINT && speed > 0) {
            energy = Math.min(energy + 48, 100 << 8);
        } else if (energy > 0) {
            energy = Math.max(energy - 24, 0);
        }
        if (this == ballCarrier) {
            carryDistance += GameCanvas.approxLength(worldX - prevX, worldY - prevY);
            isDribbling = velX != 0 || velY != 0;
            dribbleBall(this);
        }
        int base;
        switch (action) {
            case 4:
                base = ANIM_KICK;
                break;
            case 5:
                base = ANIM_TACKLE;
                break;
            case 6:
                base = ANIM_FALL;
                break;
            case 7:
                base = ANIM_DIVE;
                break;
            case 13:
                base = ANIM_CHEER;
                break;
            default:
                base = velX != 0 || velY != 0 ? ANIM_RUN : ANIM_STAND;
                break;
        }
        flippedX = dir > 4;
        setFrame(base + headingRow(dir), false);
    }

    /**
     * Lets go of the ball; the unit may not touch it again for a few frames.
     */
    public void releaseControl() {
        if (ballCarrier == this) {
            ballCarrier = null;
        }
        isCarrier = false;
        isDribbling = false;
        if (holdingBall != 0) {
            holdingBall = 0;
            ballHeld = false;
            keeperWithBall = null;
        }
        cooldown = 8;
    }

    public void stopMoving() {
        velX = 0;
        velY = 0;
        targetX = runX = worldX;
        targetY = runY = worldY;
        pathIndex = pathLength;
    }

    /**
     * True when this unit has the ball and may start a kick now.
     */
    public boolean isReady() {
        return this == ballCarrier && (action == 0 || action == 2 || action == 3);
    }

    public boolean isControlled() {
        return this == controlledUnit && team.kind == 0;
    }

    /**
     * Walks (or runs) to a world point, for a tap on the pitch.
     */
    public void moveTo(int x, int y, boolean running) {
        targetX = x;
        targetY = y;
        pathIndex = 0;
        pathLength = 1;
        speedTier = running ? SPRINT : RUN;
    }

    /**
     * Starts the action the caller has put in action: 5 is a tackle.
     */
    public void startAction() {
        if (action == 5) {
            GameCanvas.incrementCount(team.side, 11);
            actionTicks = 8;
            busy = true;
            energy += 20 << 8;
        }
    }

    /**
     * A tapped team-mate takes over as the controlled unit.
     */
    public void activate() {
        if (team.kind == 0 && offPitch == 0) {
            controlledUnit = this;
            controlSwitchTime = GameCanvas.startTime;
        }
    }

    /**
     * Starts animation anim and a walk to targetX/targetY, given in map pixels.
     */
    public void walkToMapPoint(int anim, boolean force) {
        GameCanvas.screenToWorld(targetX, targetY);
        targetX = GameCanvas.selectedIndex;
        targetY = GameCanvas.screenY;
        pathIndex = 0;
        pathLength = 1;
        speedTier = WALK;
        setFrame(anim, force);
    }

    /**
     * Per-match state back to the start: no action, fresh legs, no cards of this match.
     */
    public void reset() {
        action = 0;
        busy = false;
        isCarrier = false;
        isDribbling = false;
        isAerial = false;
        holdingBall = 0;
        cooldown = 0;
        actionTicks = 0;
        energy = 0;
        fatigueLevel = 0;
        yellowCards = 0;
        kickFlags = 0;
        lastFatigueMinute = 0;
        pathIndex = 0;
        pathLength = 0;
        velX = 0;
        velY = 0;
        isHidden = false;
        offPitch = cardStatus != 0 ? 1 : 0;
    }

    /**
     * Sets the match counters to value.
     */
    public void setMatchStats(int value) {
        goals = value;
        assists = value;
        ballsWon = value;
        passesCompleted = value;
        tacklesAndSaves = value;
    }

    public void setActive(boolean on) {
        active = on;
        busy = false;
    }

    /**
     * Once per match minute: fatigue grows by one, more after sprints.
     */
    public void updateFatigue(int minute) {
        if (minute == lastFatigueMinute) {
            return;
        }
        lastFatigueMinute = minute;
        if (offPitch == 0 && active) {
            fatigueLevel = Math.min(99, fatigueLevel + 1 + (energy >> 13));
        }
        // The match report's roster shows what is left of his legs, 99 - fatigue, in percent.
        stamina = 99 - fatigueLevel;
    }

    /**
     * A substitute comes on at this minute with fresh legs and no cards.
     */
    public void substituteOn(int minute) {
        fatigueLevel = 0;
        energy = 0;
        yellowCards = 0;
        lastFatigueMinute = minute;
    }
}
