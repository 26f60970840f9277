/*
 * Holds the match's sprite objects and the ball's flight model. initLevel builds a fixed table of
 * 50 objects that the canvas reaches through static fields. Each frame, advanceTicks turns time
 * steps into whole ticks, advanceFrame uses those ticks to step each sprite's pieces,
 * updateOnScreen projects layer-0 objects and tests visibility, and draw renders them. A shot
 * starts in launchShot, which sets gravity, drag and velocity for the ballMode and calls
 * simulateTrail to fill a 100-point predicted trail. stepPhysics then moves the ball along that
 * trail by progressFixed, while updateState derives velocity from it, handles bounces off the goal
 * frame and outer boundaries, and re-predicts after each bounce. Most ball state is static
 * (ballMode, dirX/dirY, the two drags, rolling, hitGround, the trail arrays), so every launchShot
 * or applyImpulse replaces the shot before it.
 */
import javax.microedition.lcdui.Graphics;

// Animated game object (ball, players, markers, HUD sprites) with the ball's flight physics
public class GameObject {

    // Hit box presets: left, top, right, bottom
    private static int[] unitBox = {-10, -28, 10, 4};
    /**
     * updateOnScreen adds these offsets to drawX/drawY and tests them against the 320x240 view, so
     * the wide goal boxes keep a net visible while its origin is well off screen.
     */
    private static int[] rightGoalBox = {-66, -85, 122, 38};
    private static int[] leftGoalBox = {-120, -85, 60, 30};
    /**
     * Left equals right and top equals bottom here, so visibility reduces to whether the single
     * point (drawX + 5, drawY - 5) lies in the view.
     */
    private static int[] markerBox = {5, -5, 5, -5};
    private static int[] boxE = {-150, -28, 300, 4};
    private static int[] boxF = {-75, -70, 25, 25};

    /**
     * Shared objects are assigned once by initLevel; each also sits in objects at the entityId it
     * was given.
     */
    public static GameObject interfaceSprite;
    public static GameObject menuSprite;
    public static GameObject sideArrowSprite;
    public static GameObject effectOverlay;
    public static GameObject effect;
    /**
     * Set at the end of initLevel to the number of objects created, which is 50 and fills the
     * array exactly.
     */
    public static int objectCount;
    /**
     * Indexed by entityId; create overwrites any earlier object in the same slot.
     */
    public static GameObject[] objects;
    public static int drawCount;
    /**
     * Allocated with the same 50 slots as objects in initLevel.
     */
    public static GameObject[] drawOrder;
    /**
     * The only kind-2 object; the static ball methods read and write this instance rather than
     * this.
     */
    public static GameObject ballObject;
    public static GameObject selectionMarker;
    public static GameObject partnerMarker;
    public static GameObject ballShadowMarker;
    public static GameObject viewport;
    /**
     * A Unit created with animation 68 that belongs to neither team's units array; draw always
     * gives it palette 0.
     */
    public static Unit displayUnit;
    public static GameObject roadSign;
    public static GameObject rightGoalNet;
    public static GameObject leftGoalNet;
    /**
     * Match objects of sprite bank 16 ("/c", loaded for a match). The canvas shows them by screen;
     * leftPlayer and rightPlayer only on the coin-toss/intro screen.
     */
    public static GameObject dice;
    public static GameObject leftPlayer;
    public static GameObject rightPlayer;
    /**
     * Bank 14 intro board; the canvas draws bank 14 with this object's animation.
     */
    public static GameObject weatherBoard;
    /**
     * HUD objects drawn explicitly by the canvas at a position or frame it chooses: the aim cursor
     * on the goal line, markers of bank 4, the timed notice, item icons and option arrows.
     */
    public static GameObject cursor;
    public static GameObject pitchMarker;
    public static GameObject notice;
    public static GameObject itemIcon;
    public static GameObject headSprite;
    public static GameObject pairArrowSprite;
    public static GameObject selectorArrowSprite;
    public static GameObject handSprite;
    public static GameObject verticalArrowSprite;

    // ---- Display / animation ----

    public int entityId;
    /**
     * Hit box edges copied from the preset passed to create, as offsets from drawX/drawY.
     */
    private int hitLeft;
    private int hitTop;
    private int hitRight;
    private int hitBottom;
    /**
     * Layer 0 objects are projected from world coordinates in updateOnScreen; other layers keep
     * drawX/drawY in map pixels.
     */
    public int layer = 3;
    /**
     * draw and stepPhysics branch on this value: 2 is the ball, 0 and 1 are Unit instances and are
     * cast, 3 are the goal nets.
     */
    public int kind;
    public GraphicsUtil spriteSheet;
    /**
     * Animation number used to index spriteSheet.pieceStarts and pieceCounts.
     */
    protected int animationIndex;
    /**
     * When false, an animation holds its last piece instead of wrapping to piece 0.
     */
    protected boolean loopAnimation = true;
    /**
     * Set by advanceFrame when the last piece's time runs out, and cleared at the start of each
     * advanceFrame call.
     */
    protected boolean animationEnded;
    /**
     * Piece position within the current animation, from 0 to pieceCounts[animationIndex] - 1.
     */
    protected int frameStep;
    /**
     * 10-bit part number. The low 8 bits come from byte 0 of the piece record, and bits 8 and 9
     * come from the top two bits of byte 4.
     */
    public int partIndex;
    /**
     * Ticks spent in the current piece, compared with that piece's duration byte.
     */
    protected int tickCounter;
    /**
     * Whole ticks produced by the latest advanceTicks call; advanceFrame and trail playback both
     * step by this count.
     */
    public static int elapsedTicks;
    /**
     * Remainder of time steps below 100 carried between advanceTicks calls, and the phase that
     * trail playback interpolates with.
     */
    private static int tickAccumulator;
    protected boolean flippedX;
    protected boolean flippedY;
    /**
     * Screen-map position of the sprite origin; camera offsets are subtracted only in draw.
     */
    protected int drawX;
    protected int drawY;
    public boolean visible;
    /**
     * Projected ground point under the ball, refreshed by updateOnScreen and used by draw to place
     * ballShadowMarker.
     */
    public static int shadowScreenX;
    public static int shadowScreenY;
    /**
     * While set, drawing the ball skips its ground marker.
     */
    public static boolean drawingBallTrail;
    /**
     * World coordinates keep 8 fractional bits: the end line at 135168 is 528 whole units and the
     * touchline at 86016 is 336.
     */
    public int worldX;
    public int worldY;
    public int worldZ;
    /**
     * Position before the latest stepPhysics, used to undo a move, to clamp at the pitch edge and
     * to build trailOutput samples.
     */
    public int prevX;
    public int prevY;
    private int prevZ;
    /**
     * Signed run of frames: counts up while the ball is in the goal box beyond an end line and
     * down while it is out elsewhere.
     */
    private static int outOfPlayCounter;
    /**
     * Padding added to the pitch limits before stepPhysics starts counting the ball as out.
     */
    private static int boundaryMargin = 576;
    /**
     * Whole trail point reached by playback; it stays at or below 94, so reads at trailIndex + 5
     * stay inside the 100-entry arrays.
     */
    public static int trailIndex;
    /**
     * Playback position in 8.8 fixed point. Example: 640 means segment 2 at fraction 128/256,
     * halfway between points 2 and 3.
     */
    private static int progressFixed;
    /**
     * tickAccumulator value latched on the first playback step of a new trail; -1 means not
     * latched yet.
     */
    private static int trailStartPhase;
    /**
     * Per-tick velocity in the same 8-bit fixed point as the world coordinates.
     */
    public int velX;
    public int velY;
    public int velZ;
    /**
     * Per-tick velocity loss on X and Y, recomputed by computeDrag in each integrate step.
     */
    protected int dragX;
    protected int dragY;
    /**
     * Per-tick loss of vertical speed while airborne.
     */
    protected int gravity;
    /**
     * Aim point of the current shot; updateState moves it to the predicted landing point or a
     * trail point whenever hitGround is set.
     */
    public int targetX;
    public int targetY;
    public int targetZ;
    /**
     * Counts rolling updates in mode 0 so the drift check against the trail runs every fifth
     * update.
     */
    private static int rollCheckCounter;
    public static boolean hidden;
    public static boolean soundOn;
    /**
     * Shot state: 6 at rest and 7 free movement without a trail; launchShot sets modes 0, 1, 2, 4,
     * 5, 9 and 10, and applyImpulse sets 3.
     */
    public static int ballMode = 6;
    /**
     * Raised on ground contact or drift; updateState retargets and clears it, and simulateTrail
     * records it per trail point.
     */
    private static boolean hitGround;
    /**
     * Unit direction of travel with 256 as length 1, shared by drag, bounce and curve code.
     */
    private static int dirX;
    private static int dirY;
    /**
     * Drag used on the ground and in the air. launchShot and applyImpulse set them, and
     * scaleSpeeds rescales them.
     */
    private static int groundDrag;
    private static int airDrag;
    /**
     * Estimated landing point of a mode 1 or 10 shot, extended past the target by the computed
     * reach.
     */
    protected static int landingX;
    protected static int landingY;
    /**
     * Set once the ball has bounced or is rolling; it switches clampSpeed on and changes how
     * integrate lands the ball.
     */
    protected static boolean rolling = true;
    /**
     * Predicted positions, one per tick, filled by simulateTrail and read by playback, the
     * crossing tests and retargeting.
     */
    public static int[] trailX = new int[100];
    public static int[] trailY = new int[100];
    public static int[] trailZ = new int[100];
    /**
     * Per-point hitGround and rolling flags that updateState ORs back into the live flags as
     * playback reaches each point.
     */
    private static boolean[] trailHit = new boolean[100];
    private static boolean[] trailRolling = new boolean[100];
    /**
     * Once it becomes true, updateState stops testing isInsideGoal and keeps the inner goal depth
     * of 141056.
     */
    public static boolean initialBoundary;
    /**
     * True when updateState last saw a non-zero ball velocity.
     */
    public static boolean moving;
    /**
     * trailOutput holds sampleCount samples of sampleStride values (x, y, z) placed between
     * prevX/Y/Z and the current position.
     */
    public static int sampleCount = 4;
    public static int sampleStride = 3;
    public static int[] trailOutput = new int[sampleCount * sampleStride];
    /**
     * Indexed by shotSpeedRow in launchShot modes 2 and 9, so shotSpeedRow must stay within 0..3
     * there.
     */
    private static int[] shotGravityTable = {100, 90, 83, 70};
    /**
     * Drag per shot speed row, indexed like shotGravityTable.
     */
    private static int[] shotDragTable = {150, 130, 110, 100};
    /**
     * Maximum mode 2/9 shot speed per row, in whole units of 256.
     */
    private static int[] speedCap = {26, 25, 22, 18};
    /**
     * End of the current glide in GameCanvas.startTime units; dribbleBall keeps re-aiming the
     * glide until this time passes.
     */
    private static long glideEndTime;
    /**
     * Marks a shot aimed past its clamp or a long high shot. It lowers drag or gravity beyond the
     * target's X and triggers retargeting when the ball slows.
     */
    private static boolean overhitShot;
    /**
     * Index 0 is set when any trail point reaches X at or below -135168, and index 1 when one
     * reaches X at or above 135168.
     */
    private static boolean[] endLineCrossed = new boolean[2];
    /**
     * Distance measured by the most recent launchShot, floored at 1.
     */
    public static int lastShotDistance = 0;
    /**
     * Modes 0 and 5 add this row to their gravity and drags and then reset it to 0; modes 1, 2 and
     * 10 read it without resetting it.
     */
    public static int shotSpeedRow = 0;

    /**
     * Builds one entity, registers it in entities at entityId, and returns it. Unit is created
     * when player is true so callers can cast it.
     */
    private static GameObject create(boolean player, int entityId, int kind, int frame, int layer, int[] box) {
        GameObject vehicle;
        if (player) {
            // draw and stepPhysics cast kind 0 and 1 objects to Unit, so those kinds must be
            // created here with player true.
            vehicle = new Unit();
        } else {
            vehicle = new GameObject();
        }
        vehicle.entityId = entityId;
        vehicle.kind = kind;
        vehicle.animationIndex = frame;
        vehicle.layer = layer;
        vehicle.hitLeft = box[0];
        vehicle.hitTop = box[1];
        vehicle.hitRight = box[2];
        vehicle.hitBottom = box[3];
        // Registration replaces whatever object held this slot before.
        objects[entityId] = vehicle;
        return vehicle;
    }

    /**
     * Builds a stand-alone object with its own empty sprite; it is not registered in entities.
     * The start-up screen loads its animated logo into that sprite.
     */
    public static GameObject create() {
        GameObject object = new GameObject();
        object.spriteSheet = new GraphicsUtil();
        return object;
    }

    /**
     * Builds the fixed set of 50-capacity entities. The order of create calls sets each entityId,
     * and entityCount ends as the number created.
     */
    public static void initLevel() {
        // The running id that each create call consumes; creation order therefore fixes every
        // entityId used below.
        int entityId = 0;
        GameState.teams = new GameState[2];
        GameState.userTeam = new GameState();
        GameState.rivalTeam = new GameState();
        // teams[0] is always the user team and teams[1] the rival team; setSide at the end gives
        // them sides 0 and 1.
        GameState.teams[0] = GameState.userTeam;
        GameState.teams[1] = GameState.rivalTeam;

        // Capacity must cover every create call below; one more entity than 50 would throw
        // ArrayIndexOutOfBoundsException.
        objects = new GameObject[50];
        drawOrder = new GameObject[50];

        // The ball always takes entityId 0.
        ballObject = create(false, entityId++, 2, 0, 0, markerBox);

        // One kind-1 unit per team in slot 0
        for (int i = 0; i < 2; i++) {
            // Ids 1 and 2 become slot 0 of the user and rival teams, the only kind-1 units.
            GameObject created = create(true, entityId++, 1, 0, 0, unitBox);
            GameState.teams[i].units[0] = (Unit) created;
        }

        // Ten units per team, plus one extra focused unit
        for (int i = 0; i < 21; i++) {
            GameObject created;
            // Ids 3 to 22 are kind-0 units with animation 0; id 23, the last pass, starts on
            // animation 68.
            if (i < 20) {
                created = create(true, entityId++, 0, 0, 0, unitBox);
            } else {
                created = create(true, entityId++, 0, 68, 0, unitBox);
            }
            // i 0..9 fill user slots 1..10. i 10..19 fill rival slots 1..10 through i - 9, so i =
            // 10 goes to slot 1 and i = 19 to slot 10.
            if (i < 10) {
                GameState.userTeam.units[i + 1] = (Unit) created;
            } else if (i < 20) {
                GameState.rivalTeam.units[i - 9] = (Unit) created;
            } else {
                displayUnit = (Unit) created;
            }
        }

        // Markers and HUD sprites
        selectionMarker = create(false, entityId++, 4, 11, 3, markerBox);
        selectionMarker.loopAnimation = true;
        partnerMarker = create(false, entityId++, 4, 13, 3, markerBox);
        partnerMarker.loopAnimation = true;
        ballShadowMarker = create(false, entityId++, 4, 22, 3, markerBox);
        ballShadowMarker.loopAnimation = true;
        interfaceSprite = create(false, entityId++, 5, 0, 3, markerBox);
        interfaceSprite.loopAnimation = true;
        // The viewport sits on layer 1, so updateOnScreen never projects it from world space.
        viewport = create(false, entityId++, 4, 36, 1, markerBox);
        viewport.loopAnimation = true;
        menuSprite = create(false, entityId++, 5, 0, 3, markerBox);
        effectOverlay = create(false, entityId++, 5, 30, 3, markerBox);
        effectOverlay.loopAnimation = true;
        effect = create(false, entityId++, 5, 30, 3, markerBox);
        effect.loopAnimation = true;
        sideArrowSprite = create(false, entityId++, 5, 30, 3, markerBox);
        sideArrowSprite.loopAnimation = true;

        // Create two large animated background/decoration entities
        rightGoalNet = create(false, entityId++, 3, 0, 1, rightGoalBox);
        // The nets are layer 1, so drawX/drawY hold fixed map-pixel positions and worldX/worldY
        // only mirror them for the ball's side test in updateState.
        rightGoalNet.drawX = rightGoalNet.worldX = 2190;
        rightGoalNet.drawY = rightGoalNet.worldY = 276;
        // One-shot animations: when one ends, draw resets both nets to their idle frames.
        rightGoalNet.loopAnimation = false;
        leftGoalNet = create(false, entityId++, 3, 2, 1, leftGoalBox);
        leftGoalNet.drawX = leftGoalNet.worldX = 577;
        leftGoalNet.drawY = leftGoalNet.worldY = 844;
        leftGoalNet.loopAnimation = false;
        // Preset start pieces and parts so the nets show the right part before advanceFrame first
        // runs; draw restores these same values after a bounce animation.
        rightGoalNet.frameStep = 0;
        rightGoalNet.partIndex = 4;
        leftGoalNet.frameStep = 0;
        leftGoalNet.partIndex = 0;

        // Ids continue at 35 for roadSign, then 36 to 44 for the HUD objects below.
        roadSign = create(false, entityId++, 6, 0, 3, markerBox);

        // HUD objects of banks 4 and 5, drawn by the canvas only
        cursor = create(false, entityId++, 4, 33, 3, markerBox);
        pitchMarker = create(false, entityId++, 4, 20, 3, markerBox);
        notice = create(false, entityId++, 5, 0, 3, markerBox);
        itemIcon = create(false, entityId++, 5, 21, 3, markerBox);
        headSprite = create(false, entityId++, 5, 32, 3, markerBox);
        pairArrowSprite = create(false, entityId++, 5, 31, 3, markerBox);
        selectorArrowSprite = create(false, entityId++, 5, 53, 3, markerBox);
        handSprite = create(false, entityId++, 5, 51, 3, markerBox);
        verticalArrowSprite = create(false, entityId++, 5, 29, 3, markerBox);

        // Figures of banks 15 and 16, sorted and drawn with the pitch objects (layer 1). Like the
        // flippers, they are placed through drawX/drawY in map pixels.
        create(false, entityId++, 15, 0, 1, unitBox);
        dice = create(false, entityId++, 16, 0, 1, markerBox);
        leftPlayer = create(false, entityId++, 16, 0, 1, unitBox);
        rightPlayer = create(false, entityId++, 16, 0, 1, unitBox);
        // Bank 14 ("/t3") is loaded only for the stages marked in scoreTable.
        weatherBoard = create(false, entityId++, 14, 0, 3, markerBox);
        // After the last create the id is 50, which matches the array capacity exactly.
        objectCount = entityId;

        // Sides are set only after every unit slot is filled.
        GameState.userTeam.setSide(0);
        GameState.rivalTeam.setSide(1);
    }

    /**
     * Converts time steps into whole ticks at 100 steps per tick and keeps the remainder. Example:
     * accumulator 70 plus 150 steps makes 220, giving elapsedTicks 2 and a remainder of 20.
     */
    public static void advanceTicks(int steps) {
        tickAccumulator += steps;
        // Reset before counting, so elapsedTicks reports only this call's ticks and is 0 when
        // fewer than 100 steps are pending.
        elapsedTicks = 0;
        while (tickAccumulator >= 100) {
            tickAccumulator -= 100;
            elapsedTicks++;
        }
    }

    /**
     * Sums the durations of the first steps pieces of the current animation and returns total - 1,
     * but at least 1; steps of 0 or below return 0. Example: durations 3 and 4 give 6.
     */
    public final int ticksForSteps(int steps) {
        int total = 0;
        if (steps <= 0) {
            return 0;
        }
        while (steps > 0) {
            steps--;
            // Each piece record is 5 bytes and byte 1 is its duration in ticks, masked to read as
            // unsigned.
            total += spriteSheet.pieceData[(spriteSheet.pieceStarts[animationIndex] + steps) * 5 + 1] & 0xFF;
        }
        if (total > 1) {
            return total - 1;
        }
        return 1;
    }

    /**
     * Ticks since the animation started: durations of all pieces before frameStep plus tickCounter
     * in the current piece.
     */
    public final int currentTicks() {
        int ticks = this.tickCounter;
        int step = this.frameStep;
        while (step > 0) {
            step--;
            ticks += spriteSheet.pieceData[(spriteSheet.pieceStarts[animationIndex] + step) * 5 + 1] & 0xFF;
        }
        return ticks;
    }

    /**
     * Restarts the animation at piece 0. Without force, asking for the animation already playing
     * does nothing, so callers can repeat the call every frame without resetting it.
     */
    protected final void setFrame(int frame, boolean force) {
        if (!force && this.animationIndex == frame) {
            return;
        }
        this.animationIndex = frame;
        this.frameStep = 0;
        this.tickCounter = 0;
        this.animationEnded = false;
        // partIndex is read from the first piece at once, so a draw before the next advanceFrame
        // already shows the new animation.
        int base = spriteSheet.pieceStarts[this.animationIndex] * 5;
        this.partIndex = spriteSheet.pieceData[base] & 0xFF;
        this.partIndex |= (spriteSheet.pieceData[base + 4] & 0xC0) << 2;
    }

    /**
     * Steps the animation by elapsedTicks ticks and then refreshes partIndex from the piece
     * reached.
     */
    public void advanceFrame() {
        // In this engine state only effectOverlay keeps animating, and every other entity stays frozen.
        if (GameCanvas.screenState == 2 && GameCanvas.gameState == 3 && this != effectOverlay) {
            return;
        }
        // Cleared on every call, so animationEnded stays true only for the call in which an
        // animation ran out.
        this.animationEnded = false;
        for (int i = 0; i < elapsedTicks; i++) {
            int ticks;
            ticks = spriteSheet.pieceData[(spriteSheet.pieceStarts[animationIndex] + frameStep) * 5 + 1] & 0xFF;
            // A piece with duration 0 holds forever. It returns early and leaves partIndex as it
            // was.
            if (ticks == 0) {
                return;
            }
            // The duration is read again on every tick, so a piece change within one call uses the
            // new piece's duration.
            tickCounter++;
            // A piece with duration 3 is shown for 3 ticks; the counter then restarts for the next
            // piece.
            if (ticks <= this.tickCounter) {
                this.tickCounter = 0;
                this.frameStep++;
                // Past the last piece: looping animations wrap to 0, others step back to the last
                // piece and raise animationEnded again each time its duration elapses.
                if (frameStep >= spriteSheet.pieceCounts[animationIndex]) {
                    this.animationEnded = true;
                    if (this.loopAnimation) {
                        this.frameStep = 0;
                    } else {
                        this.frameStep--;
                    }
                }
            }
        }
        // Same decoding as setFrame: 8 low bits from byte 0 and the top two bits of byte 4 as bits
        // 8 and 9.
        int base = (spriteSheet.pieceStarts[animationIndex] + frameStep) * 5;
        this.partIndex = spriteSheet.pieceData[base] & 0xFF;
        this.partIndex |= (spriteSheet.pieceData[base + 4] & 0xC0) << 2;
    }

    /**
     * Only layer 0 is projected from world space; other layers keep the drawX/drawY set for them.
     * Visibility uses the 320x240 view.
     */
    public final void updateOnScreen(int viewX, int viewY) {
        if (this.layer == 0) {
            // worldToScreen returns its result through GameCanvas.selectedIndex and
            // GameCanvas.screenY.
            GameCanvas.worldToScreen(this.worldX, this.worldY, this.worldZ);
            this.drawX = GameCanvas.selectedIndex;
            this.drawY = GameCanvas.screenY;
            // The ball is projected a second time at height 0 to get the ground point under it for
            // its marker.
            if (this.kind == 2) {
                GameCanvas.worldToScreen(this.worldX, this.worldY, 0);
                shadowScreenX = GameCanvas.selectedIndex;
                shadowScreenY = GameCanvas.screenY;
            }
        }
        // Example with unitBox at drawX 100 and viewX 0: the box spans 90..110, so it counts as
        // visible.
        visible = drawX + hitRight >= viewX && drawX + hitLeft <= viewX + 320
                && drawY + hitBottom >= viewY
                && drawY + hitTop <= viewY + 240;
    }

    public final void draw(Graphics graphics, int cameraX, int cameraY) {
        // The ball draws its ground marker first. The marker is kind 4, so this recursive draw
        // does not repeat the step.
        if (kind == 2 && !drawingBallTrail) {
            // Draw the marker at the ball's ground position first
            if (hidden || Unit.isBallInHands()) {
                return;
            }
            // Frame 21 below height 3840 (15 whole units), frame 22 above it.
            ballShadowMarker.setFrame(ballObject.worldZ < 3840 ? 21 : 22, false);
            ballShadowMarker.drawX = shadowScreenX;
            ballShadowMarker.drawY = shadowScreenY;
            ballShadowMarker.draw(graphics, cameraX, cameraY);
        }
        // drawX/drawY are map pixels, so subtracting the camera gives the position on screen.
        int screenX = drawX - cameraX;
        int screenY = drawY - cameraY;
        int palette = 0;
        // The ball's palette follows GameCanvas.activeRow; kinds 0 and 1 override the palette
        // below.
        if (kind == 2) {
            palette = GameCanvas.activeRow;
        }
        // updateState starts frame 1 or 3 on a net after a bounce; when that one-shot animation
        // ends, both nets return to idle frames 0 and 2.
        if (kind == 3 && animationEnded) {
            rightGoalNet.frameStep = 0;
            rightGoalNet.partIndex = 4;
            rightGoalNet.setFrame(0, true);
            leftGoalNet.frameStep = 0;
            leftGoalNet.partIndex = 0;
            leftGoalNet.setFrame(2, true);
        }
        // Units that are off the pitch are skipped entirely, including the queueSprite call at the
        // end.
        if (kind == 0) {
            Unit racer;
            racer = (Unit) this;
            if (racer.offPitch != 0) {
                return;
            }
            // displayUnit always uses palette 0; team units use their team's side, 0 or 1.
            if (this == GameObject.displayUnit) {
                palette = 0;
            } else {
                palette = 0 + racer.team.side;
            }
        } else if (kind == 1) {
            if (((Unit) this).offPitch != 0) {
                return;
            }
            palette = 2;
            if (!GameObject.hidden && !Unit.isBallInHands()) {
                palette = 130;
            }
        }
        // Sheets of type 3 take the palette currently set on bank 3 instead of the one chosen
        // above.
        if (this.spriteSheet.type == 3) {
            palette = GraphicsUtil.spriteBanks[3].currentPalette;
        }
        // Bit 0 flips X and bit 1 flips Y. They are XORed with the low 4 bits of the piece's byte
        // 4, so a piece that is already flipped turns back.
        int flags = (flippedX ? 1 : 0) | (flippedY ? 2 : 0);
        this.spriteSheet.currentPalette = palette;
        int base = (this.spriteSheet.pieceStarts[animationIndex] + frameStep) * 5;
        // Exceptions from drawFrame are swallowed, and queueSprite still runs after one.
        try {
            // In GameState.mode 3 the ball returns here, skipping both drawFrame and queueSprite.
            if (kind == 2 && GameState.mode == 3) {
                return;
            }
            this.spriteSheet.drawFrame(graphics, partIndex, screenX, screenY, flags
                    ^ this.spriteSheet.pieceData[base + 4] & 0xF, 0, 0);
        } catch (Exception ex) {
        }
        // Passes the same sheet type, position, flips, part and palette to the canvas queue.
        GameCanvas.queueSprite(this.spriteSheet.type, screenX, screenY, flippedX, flippedY, partIndex, palette);
    }

    /**
     * Draws this marker over the racer when it is on screen, otherwise as an arrow pinned to the
     * nearest screen edge. The clip covers the 320x240 screen and is always reset to full
     * screen before returning.
     */
    public final void drawUnitMarker(Graphics g, int viewX, int viewY, Unit racer) {
        g.setClip(0, 0, 320, 240);
        // Only racers whose team kind is 0 get a marker.
        if (racer == null || racer.team.kind != 0) {
            g.setClip(0, 0, 320, 240);
            return;
        }
        // The racer's own drawX must lie inside the 320-pixel width; otherwise an edge arrow is
        // drawn.
        if (racer.visible && racer.drawX >= viewX && racer.drawX <= viewX + 320) {
            drawX = racer.drawX;
            // The marker goes 34 pixels above the racer; if that is above the view, it moves 10
            // pixels below the racer and flips vertically.
            drawY = racer.drawY - 34;
            flippedX = false;
            flippedY = false;
            if (drawY < viewY) {
                drawY = racer.drawY + 10;
                flippedY = true;
            }
            // Frame choice: 11 for the ball carrier or support runner, 13 for other carriers, 15
            // for a separate pass receiver, and otherwise by markerMode. Side-edge arrows use the
            // even frames one lower.
            if (racer.isCarrier) {
                if (racer == Unit.ballCarrier || racer == Unit.supportRunner) {
                    setFrame(11, true);
                } else {
                    setFrame(13, true);
                }
            } else if (Unit.passReceiver != null && Unit.passReceiver != Unit.ballCarrier && Unit.passReceiver != Unit.supportRunner) {
                // This applies only while a receiver exists that is neither the carrier nor the
                // support runner.
                setFrame(15, true);
            } else {
                switch (GameState.markerMode) {
                    case 1:
                        // Mode 1 keeps animation 17 running through advanceFrame and starts it
                        // with looping only when switching to it.
                        if (animationIndex == 17) {
                            advanceFrame();
                        } else {
                            loopAnimation = true;
                            setFrame(17, false);
                        }
                        break;
                    case 2:
                        setFrame(15, true);
                        break;
                    case 3:
                        setFrame(19, true);
                        break;
                    default:
                        setFrame(13, true);
                        break;
                }
            }
        } else {
            // Offset from the screen center (160,120) picks the edge: vertical when |dy| >= |dx|,
            // otherwise left or right.
            int dx = racer.drawX - viewX - 160;
            // dx and dy measure the racer from the view centre, 160 to the right of viewX and 120
            // below viewY.
            int dy;
            // A tie between |dy| and |dx| goes to the top or bottom edge.
            if (Math.abs(dy = racer.drawY - viewY - 120) >= Math.abs(dx)) {
                // The arrow stays at least 4 pixels inside the left and right edges.
                drawX = GameCanvas.clamp(racer.drawX, viewX + 4, viewX + 320 - 4);
                flippedX = false;
                if (dy < 0) {
                    drawY = viewY + 10;
                    flippedY = true;
                } else {
                    // The bottom arrow sits 25 pixels above the view bottom, or 30 when menuMode
                    // is 6. Example: viewY 0 gives 215, or 210.
                    drawY = viewY + 240 - 10 - (GameCanvas.menuMode == 6 ? 20 : 15);
                    flippedY = false;
                }
                if (racer.isCarrier) {
                    if (racer == Unit.ballCarrier || racer == Unit.supportRunner) {
                        setFrame(11, true);
                    } else {
                        setFrame(13, true);
                    }
                } else if (Unit.passReceiver != null && Unit.passReceiver != Unit.ballCarrier && Unit.passReceiver != Unit.supportRunner) {
                    setFrame(15, true);
                } else {
                    switch (GameState.markerMode) {
                        case 1:
                            // Here advanceFrame runs before setFrame(17, false), and that setFrame
                            // does nothing once 17 is already playing.
                            advanceFrame();
                            setFrame(17, false);
                            break;
                        case 2:
                            setFrame(15, true);
                            break;
                        case 3:
                            setFrame(19, true);
                            break;
                        default:
                            setFrame(13, true);
                            break;
                    }
                }
            } else {
                // The side arrow's Y is clamped between 6 pixels below the top and 31 (or 36 in
                // menuMode 6) pixels above the bottom.
                drawY = GameCanvas.clamp(racer.drawY, viewY + 6, viewY + 240 - 16 - (GameCanvas.menuMode == 6 ? 20 : 15));
                flippedY = false;
                // Left-edge arrows are mirrored and right-edge arrows are not.
                if (dx < 0) {
                    drawX = viewX + 10;
                    flippedX = true;
                } else {
                    drawX = viewX + 320 - 10;
                    flippedX = false;
                }
                if (racer.isCarrier) {
                    if (racer == Unit.ballCarrier || racer == Unit.supportRunner) {
                        setFrame(10, true);
                    } else {
                        setFrame(12, true);
                    }
                } else if (Unit.passReceiver != null && Unit.passReceiver != Unit.ballCarrier && Unit.passReceiver != Unit.supportRunner) {
                    setFrame(14, true);
                } else {
                    switch (GameState.markerMode) {
                        case 1:
                            if (animationIndex == 16) {
                                advanceFrame();
                            } else {
                                loopAnimation = true;
                                setFrame(16, false);
                            }
                            break;
                        case 2:
                            setFrame(14, true);
                            break;
                        case 3:
                            setFrame(18, true);
                            break;
                        default:
                            setFrame(12, true);
                            break;
                    }
                }
            }
        }
        // The marker is marked visible whether or not the racer is.
        visible = true;
        // The marker's drawX/drawY are map pixels, so the view position acts as the camera.
        draw(g, viewX, viewY);
        g.setClip(0, 0, 320, 240);
    }

    /**
     * Moves the entity one step and saves the previous position first, so wall tests and rollbacks
     * can use it. The ball follows the predicted trail unless ballMode is 6 or 7.
     */
    public final void stepPhysics() {
        this.prevX = this.worldX;
        this.prevY = this.worldY;
        this.prevZ = this.worldZ;
        // The ball either follows the predicted trail or, in modes 6 and 7, moves by its own
        // velocity.
        if (this.kind == 2) {
            if (ballMode != 7 && ballMode != 6) {
                int trailIdx;
                // Latches the accumulator phase on the first step of a new trail, since
                // simulateTrail leaves trailStartPhase at -1.
                if (trailIndex == 0 && trailStartPhase == -1) {
                    trailStartPhase = tickAccumulator;
                }
                // Reads the playback position before it advances, so the ball is placed where the
                // previous step left progressFixed.
                trailIdx = progressFixed != 0 ? progressFixed >> 8 : 0;
                worldX = trailX[trailIdx];
                worldY = trailY[trailIdx];
                worldZ = trailZ[trailIdx];
                int nextX = trailX[trailIdx + 1];
                int nextY = trailY[trailIdx + 1];
                int nextZ = trailZ[trailIdx + 1];
                // Linear interpolation by the low 8 bits. Example: progressFixed 640 takes point 2
                // plus half the way to point 3.
                worldX += (nextX - worldX) * (progressFixed & 255) >> 8;
                worldY += (nextY - worldY) * (progressFixed & 255) >> 8;
                worldZ += (nextZ - worldZ) * (progressFixed & 255) >> 8;
                // Stops advancing near the end of the 100-point trail, so index + 4 lookups in
                // crossesTrailAhead stay in range.
                if (trailIndex < 95 - elapsedTicks) {
                    // The very first step moves on even when no whole tick has elapsed, so
                    // playback always starts moving.
                    if (trailIndex == 0 && elapsedTicks == 0) {
                        trailIndex++;
                    } else {
                        trailIndex += elapsedTicks;
                    }
                    int segment;
                    int fraction;
                    // The fraction is the accumulator's distance from the latched phase. Example:
                    // phase 30 and accumulator 80 give the current segment at fraction 50;
                    // accumulator 10 gives the previous segment at fraction 80.
                    if (tickAccumulator >= trailStartPhase) {
                        segment = trailIndex;
                        fraction = tickAccumulator - trailStartPhase;
                    } else {
                        // Clamped at 0, so the first segment never reads point -1.
                        segment = Math.max(0, trailIndex - 1);
                        fraction = tickAccumulator + 100 - trailStartPhase;
                    }
                    // (fraction << 8) / 100 maps 0..99 onto 0..253 of the 256 steps between
                    // points.
                    progressFixed = (segment << 8) + (fraction << 8) / 100;
                }
            } else {
                // Free movement scales velocity by elapsedTime / 100, so an elapsed time of 100
                // moves by one full velocity.
                worldX = (int) (worldX + velX * GameCanvas.elapsedTime / 100L);
                worldY = (int) (worldY + velY * GameCanvas.elapsedTime / 100L);
                worldZ = (int) (worldZ + velZ * GameCanvas.elapsedTime / 100L);
                // In mode 7, a move that would take the ball more than 1280 (5 units) from an idle
                // carrier whose carryDistance is under 1280 is undone.
                if (ballMode == 7 && Unit.ballCarrier != null && Unit.ballCarrier.action == 0 && GameCanvas.approxLength(worldX - Unit.ballCarrier.worldX, worldY - Unit.ballCarrier.worldY) > 1280 && Unit.ballCarrier.carryDistance < 1280) {
                    worldX = prevX;
                    worldY = prevY;
                    worldZ = prevZ;
                }
            }
            // The ball never goes below the ground, whichever way it moved.
            if (worldZ < 0) {
                worldZ = 0;
            }
            // Beyond ±135168 in X or ±86016 in Y, padded by boundaryMargin, the ball is out.
            // outOfPlayCounter counts frames in the goal box (positive) or out of it (negative), and
            // needs two frames in a row before acting.
            if (GameState.mode == 0 && (worldX - boundaryMargin > 135168 || worldX + boundaryMargin < -135168 || worldY - boundaryMargin > 86016 || worldY + boundaryMargin < -86016)) {
                // The carrier, or else the last toucher, is charged with the restart; one of them
                // must be set when the out-of-play branch acts.
                Unit racer = Unit.ballCarrier != null ? Unit.ballCarrier : Unit.lastToucher;
                // The goal box here reaches 11264 past either end line and spans Y from -9472 to
                // 7680, below height 9728.
                if (Math.abs(ballObject.worldX) > 135168 && Math.abs(ballObject.worldX) < 135168 + 11264 && ballObject.worldY > -8192 - 1280 && ballObject.worldY < 6400 + 1280 && ballObject.worldZ < 9728) {
                    // Entering the box from a negative run first resets to 0. From out of play, a
                    // goal therefore needs three frames in the box; from 0 it needs two.
                    if (++outOfPlayCounter < 0) {
                        outOfPlayCounter = 0;
                    }
                } else if (--outOfPlayCounter > 0) {
                    // Likewise a positive run drops to 0 first, so a run of frames in the box is
                    // not carried over into out-of-play counting.
                    outOfPlayCounter = 0;
                }
                if (outOfPlayCounter >= 2) {
                    // Period 99 only flags the goal and plays sound 5, unless it is already
                    // playing or was the last sound played.
                    if (GameCanvas.matchPeriod == 99) {
                        GameState.shootoutGoal = true;
                        if (!SoundPlayer.isPlaying() && GameCanvas.lastSoundIndex != 5) {
                            GameCanvas.playSound(5);
                        }
                    } else {
                        // The side credited is chosen by which end the ball is past and by
                        // GameState.kickOffSide; the other side gets the restart.
                        int side;
                        if (worldX > 0) {
                            // Which team scored depends on the end the ball went past and on
                            // GameState.frameCount.
                            side = GameState.kickOffSide;
                        } else {
                            side = 1 - GameState.kickOffSide;
                        }
                        // In the tutorial menu mode, the restart goes through mode 10 instead of
                        // mode 1.
                        if (GameCanvas.menuMode == 6) {
                            GameState.tutorialGoal = true;
                            GameState.setMode(10, 1 - side, 0, 0);
                        } else {
                            GameState.setMode(1, 1 - side, 0, 0);
                        }
                        // Score, turn record and counter 0 are all updated for the scoring side.
                        GameState.teams[side].score++;
                        GameCanvas.fillTurnRecord(side);
                        GameCanvas.incrementCount(side, 0);
                        // No goal cheer plays in mode 10 or in menu modes 6 and 2.
                        if (GameState.mode == 10 || GameCanvas.menuMode == 6 || GameCanvas.menuMode == 2) {
                            ;
                        } else {
                            GameCanvas.playGoalCheer();
                        }
                    }
                } else if (GameCanvas.matchPeriod != 99 && outOfPlayCounter <= -2) {
                    // The end line is judged relative to the team's attacksRight flag. One end
                    // gives a restart near the corner and the other a restart near the goal area.
                    if (racer.team.attacksRight ? worldX < -135168 : worldX > 135168) {
                        // Counter 3 is credited to the other team, which restarts in mode 5 from X
                        // -134656 or 134400 and Y -84736 or 85504, on the ball's side of the
                        // pitch.
                        GameCanvas.incrementCount(1 - racer.team.side, 3);
                        // The restart corner's Y follows the ball's own Y sign, with worldY 0
                        // going to the negative corner.
                        GameState.setMode(5, 1 - racer.team.side, racer.team.attacksRight ? -129024 - 5632 : 129024 + 5376, worldY <= 0 ? -80896 - 3840 : 80896 + 4608);
                    } else if (racer.team.attacksRight ? worldX > 135168 : worldX < -135168) {
                        // A shot (mode 2, 9 or 3) leaving within Y -18944..18944 sets ballReset
                        // and clears the replay flag.
                        if ((ballMode == 2 || ballMode == 9 || ballMode == 3) && ballObject.worldY > -18432 - 512 && ballObject.worldY < 17920 + 1024) {
                            GameCanvas.ballReset = true;
                            GameState.isReplay = false;
                        }
                        // The restart is placed at X ±119040 and Y ±10240, with Y following the
                        // ball's side.
                        if (GameCanvas.menuMode == 6) {
                            GameState.setMode(10, 1 - racer.team.side, racer.team.attacksRight ? 114688 + 4352 : -114688 - 4352, ballObject.worldY > 0 ? 9216 + 1024 : -9216 - 1024);
                        } else {
                            GameState.setMode(4, 1 - racer.team.side, racer.team.attacksRight ? 114688 + 4352 : -114688 - 4352, ballObject.worldY > 0 ? 9216 + 1024 : -9216 - 1024);
                        }
                    } else if (worldY > 86016 || worldY < -85248) {
                        // Past a touchline, the restart keeps the ball's X and moves Y to -87040
                        // or 87552.
                        if (GameCanvas.menuMode == 6) {
                            GameState.setMode(10, 1 - racer.team.side, worldX, worldY <= 0 ? -85248 - 1792 : 85248 + 2304);
                        } else {
                            GameState.setMode(3, 1 - racer.team.side, worldX, worldY <= 0 ? -85248 - 1792 : 85248 + 2304);
                        }
                    }
                }
            } else {
                // Any frame inside the padded limits, or outside mode 0, clears the run.
                outOfPlayCounter = 0;
            }
            // A mode-0 ball still in the air switches to rolling once its last move passes its
            // target point, and flags hitGround so updateState retargets.
            if (ballMode == 0 && !rolling) {
                if (GameCanvas.projectsOntoSegment(targetX, targetY, worldX, worldY, prevX, prevY)) {
                    rolling = true;
                    hitGround = true;
                    return;
                }
            }
        } else {
            // Units always move by their own velocity; there is no trail for them.
            worldX = (int) (worldX + velX * GameCanvas.elapsedTime / 100L);
            worldY = (int) (worldY + velY * GameCanvas.elapsedTime / 100L);
            worldZ = (int) (worldZ + velZ * GameCanvas.elapsedTime / 100L);
            if (worldZ < 0) {
                worldZ = 0;
            }
            // Every object other than the ball that reaches this branch is cast to Unit, so it
            // must be of kind 0 or 1.
            Unit racer = (Unit) this;
            // While keepBallDistance is set, a carrying kind-0 unit is pushed back if its move
            // ends within isometric depth 30720 of the ball.
            if (GameState.keepBallDistance && this.kind == 0 && racer.isCarrier && GameCanvas.toIsoDepth(ballObject.worldX - worldX, ballObject.worldY - worldY) < 30720) {
                worldX = prevX;
                worldY = prevY;
                worldZ = prevZ;
            }
            // Edge handling runs in open play or while subPhase is 3.
            if (GameState.mode == 0 || GameState.subPhase == 3) {
                // Carrying units other than the ball carrier and support runner may leave the
                // pitch freely.
                if (!racer.isCarrier || racer == Unit.ballCarrier || racer == Unit.supportRunner) {
                    // Only the step that crosses from inside to outside is handled; a unit already
                    // outside is left where it is.
                    if (worldY > 86016 || worldY < -86016 || worldX > 135168 || worldX < -135168) {
                        if (prevX <= 135168 && prevX >= -135168 && prevY <= 86016 && prevY >= -86016) {
                            // The heading is taken from the unclamped move, before the position is
                            // clamped back onto the edge.
                            int heading = Unit.directionOf(worldX - prevX, worldY - prevY);
                            worldX = GameCanvas.clamp(worldX, -135168, 135168);
                            worldY = GameCanvas.clamp(worldY, -86016, 86016);
                            // A dribbler that reaches the edge loses control and the ball is
                            // knocked 5120 along the heading.
                            if (racer.isDribbling) {
                                racer.releaseControl();
                                Unit.applyAim(5120, heading);
                                // launchShot mode 0 aims at the ball plus Unit.offsetX/offsetY as
                                // left by the applyAim call above, with no curve.
                                launchShot(0, ballObject.worldX + Unit.offsetX, ballObject.worldY + Unit.offsetY, 0, -1, -1);
                            }
                            // The unit stops on the edge whether or not it was dribbling.
                            racer.stopMoving();
                        }
                    }
                }
            }
        }
    }

    /**
     * Tests the segment from the ball to trail point trailIndex + 4 within 1280. It is always
     * false when the ball is not following a trail.
     */
    public static boolean crossesTrailAhead(int x, int y, int offset) {
        if (ballMode == 7 || ballMode == 6) {
            return false;
        }
        // trailIndex stays at or below 94, so index stays at or below 98.
        int index = 4 + trailIndex;
        return GameCanvas.isNearSegment(x, y, ballObject.worldX, ballObject.worldY, trailX[index], trailY[index], 1280);
    }

    /**
     * segment 0 checks ball to current trail point, otherwise trail point index - 1 to index.
     * trailIndex + segment must stay under 100.
     */
    public static boolean crossesTrailAt(int x, int y, int segment) {
        if (ballMode == 7 || ballMode == 6) {
            return false;
        }
        // Segment 0 tests from the live ball position to the current trail point.
        if (segment == 0) {
            return GameCanvas.isNearSegment(x, y, ballObject.worldX, ballObject.worldY, trailX[trailIndex], trailY[trailIndex], 1280);
        }
        // index must be at least 1 for the index - 1 read; the caller keeps trailIndex + segment
        // under 100.
        int index = segment + trailIndex;
        return GameCanvas.isNearSegment(x, y, trailX[index - 1], trailY[index - 1], trailX[index], trailY[index], 1280);
    }

    /**
     * The same box as stepPhysics' goal test but only 5888 deep: |X| from 135168 to 141056, Y from
     * -9472 to 7680, height below 9728.
     */
    private static boolean isInsideGoal() {
        // Whether the ball is in the low, narrow box just past either end line
        if (Math.abs(ballObject.worldX) > 135168 && Math.abs(ballObject.worldX) < 135168 + 5888 && ballObject.worldY > -8192 - 1280 && ballObject.worldY < 6400 + 1280 && ballObject.worldZ < 9728) {
            return true;
        }
        return false;
    }

    public static boolean isOutsideGoal() {
        // On the positive X side it returns true unless the ball is past the end line at height
        // 9728 or below.
        if (ballObject.worldX > 0) {
            // In that case, inside the goal box it defers to a test of the projected screen
            // position; outside the box it returns true only for Y of 7680 or more.
            if (ballObject.worldX > 135168 && ballObject.worldZ <= 9728) {
                boolean zone = isInsideGoal();
                if (zone) {
                    GameCanvas.worldToScreen(ballObject.worldX, ballObject.worldY, ballObject.worldZ);
                    int screenX = GameCanvas.selectedIndex;
                    int screenY = GameCanvas.screenY;
                    boolean inside;
                    if (screenX >= 2119 && screenX <= 2119 && screenY >= 274 && screenY <= 272) {
                        if (screenY >= 315) {
                            inside = false;
                        } else if (screenY <= 232 && (screenX - 2119) * -42 >= 0) {
                            inside = false;
                        } else {
                            inside = true;
                        }
                    } else {
                        inside = false;
                    }
                    if (inside) {
                        return true;
                    }
                } else {
                    if (ballObject.worldY >= 7680) {
                        return true;
                    }
                }
                return false;
            } else {
                return true;
            }
        } else {
            // On the negative X side it returns false only when X is at least -141056, Y at most
            // 7680 and height at most 9728.
            if (ballObject.worldX >= -141056 && ballObject.worldY <= 7680 && ballObject.worldZ <= 9728) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Predicts the ball path into the trail arrays from the current state and then restores that
     * state, so predicting never moves the ball. Strength above 0 bends the path on an arc; side
     * picks the bend direction, and 0 picks it automatically.
     */
    private static void simulateTrail(int strength, int side) {
        int savedX = ballObject.worldX;
        int savedY = ballObject.worldY;
        int savedZ = ballObject.worldZ;
        int savedVelX = ballObject.velX;
        int savedVelY = ballObject.velY;
        int savedVelZ = ballObject.velZ;
        int savedDragX = ballObject.dragX;
        int savedDragY = ballObject.dragY;
        int savedGravity = ballObject.gravity;
        boolean wasHitGround = hitGround;
        boolean wasRolling = rolling;
        // Index of the landing point, or of the stop point for a curved mode-2 shot; -1 when
        // neither happens within 100 steps.
        int hitIndex = -1;
        int step = 0;

        // Step 1: Simulate up to 100 frames to find where the ball lands
        while (step < 100) {
            // Flags are cleared before each step, so each trail point records only that step's
            // bounce and roll events.
            rolling = false;
            hitGround = false;
            // One integrate call and one position update per trail point, so point k is where the
            // ball is k + 1 ticks from now.
            ballObject.integrate();
            ballObject.worldX += ballObject.velX;
            ballObject.worldY += ballObject.velY;
            ballObject.worldZ += ballObject.velZ;

            // Stop once the ball reaches the target height past the target X
            if (ballMode == 2 && strength > 0 && ballObject.worldZ >= ballObject.targetZ) {
                // The target X is judged against the side the ball started on: past it means
                // toward the positive end when savedX > 0, and toward the negative end otherwise.
                if (savedX > 0 ? ballObject.worldX >= ballObject.targetX : ballObject.worldX <= ballObject.targetX) {
                    hitIndex = step;
                    trailX[step] = ballObject.worldX;
                    trailY[step] = ballObject.worldY;
                    trailZ[step] = ballObject.worldZ;
                    trailRolling[step] = rolling;
                    trailHit[step] = hitGround;
                    break;
                }
            }

            // A step that ends at height 0 still counts as in the air; only a negative height
            // counts as a landing.
            if (ballObject.worldZ >= 0) {
                // Ball in the air — record and continue
                trailX[step] = ballObject.worldX;
                trailY[step] = ballObject.worldY;
                trailZ[step] = ballObject.worldZ;
                trailRolling[step] = rolling;
                trailHit[step] = hitGround;
                step++;
            } else {
                // Ball hit the ground — record and stop
                ballObject.worldZ = 0;
                // The landing point is stored with height 0, and the loop stops there.
                hitIndex = step;
                trailX[step] = ballObject.worldX;
                trailY[step] = ballObject.worldY;
                trailZ[step] = ballObject.worldZ;
                trailRolling[step] = rolling;
                trailHit[step] = hitGround;
                // Lobbed modes 1 and 10 retarget to the spot where the ball lands.
                if (ballMode == 10 || ballMode == 1) {
                    ballObject.targetX = ballObject.worldX;
                    ballObject.targetY = ballObject.worldY;
                }
                break;
            }
        }

        // Step 2: If a curve strength was given, bend the path along an arc
        if (strength > 0 && hitIndex != -1) {
            // Figure out which side to bend to if not specified
            if (side == 0) {
                // In mode 2 the side follows GameCanvas.barPosition. Otherwise it follows the corner
                // the shot came from, with ±131328/±82176 marking the corner boxes.
                if (ballMode == 2) {
                    // Example: barPosition 193 bends to side -1 and 194 to side 1.
                    if (GameCanvas.barPosition <= 193) {
                        side = -1;
                    } else {
                        side = 1;
                    }
                } else {
                    // Example: savedX 132000 and savedY 83000 lie beyond both corner limits,
                    // giving side -1.
                    if (savedX > 0) {
                        if (savedY > 0) {
                            if (savedX > 131328 && savedY > 82176) {
                                side = -1;
                            } else {
                                side = 1;
                            }
                        } else if (savedX <= 131328 || savedY >= -82176) {
                            side = -1;
                        } else {
                            side = 1;
                        }
                    } else {
                        if (savedY > 0) {
                            if (savedX >= -131328 || savedY <= 82176) {
                                side = -1;
                            } else {
                                side = 1;
                            }
                        } else if (savedX < -131328 && savedY < -82176) {
                            side = -1;
                        } else {
                            side = 1;
                        }
                    }
                }
            }

            // Distance along the shot direction to the end of the straight trail
            int endX = trailX[hitIndex];
            // The straight path's end is projected onto the shot direction (dir has length 256) to
            // get its length along the shot.
            int endY = trailY[hitIndex];
            // Example: an end 51200 straight ahead along dirX 256 and dirY 0 gives distToTarget
            // 51200.
            int distToTarget = Math.abs(((endX - savedX) * dirX >> 8) + ((endY - savedY) * dirY >> 8));
            // arc acts as the circle's radius, as strength percent of the distance. Example:
            // strength 80 and distance 51200 give 40960, and mid 15360.
            int arc = strength * distToTarget / 100;
            // mid shifts the projected position so the chord from start to end sits centred on the
            // circle.
            int mid = arc - distToTarget / 2;

            // Sideways offset of the arc at the start point
            int base = GameCanvas.integerSqrt((arc >> 8) * arc - (distToTarget >> 8) * distToTarget / 4);

            // Move each trail point onto the arc
            for (int k = 0; k <= hitIndex; k++) {
                // Only X and Y are bent; heights stay as predicted.
                int px = trailX[k];
                int py = trailY[k];
                // t runs from mid at the start to distToTarget + mid at the end.
                int t = ((px - savedX) * dirX >> 8) + ((py - savedY) * dirY >> 8) + mid;
                // At both t = mid and t = distToTarget + mid this root equals base, so the bend is
                // 0 at the start and at the end of the trail, and largest at t = arc.
                int base2 = GameCanvas.integerSqrt(2 * (t >> 8) * arc - (t >> 8) * t);
                // The bend goes along (-dirY, dirX) for side 1 and the opposite way for side -1;
                // the side factors on Y mirror the point and are undone when the point is stored.
                int nx = ((t - mid) * dirX >> 8) - ((base2 - base) * (side * dirY) >> 8) + savedX;
                int ny = ((t - mid) * (side * dirY) >> 8) + ((base2 - base) * dirX >> 8) + side * savedY;
                // Points after hitIndex are not bent; the rolling phase below writes them from the
                // ball's own simulated position.
                trailX[k] = nx;
                trailY[k] = side * ny;
            }

            // After bending, recompute direction and velocity from the tail
            if (hitIndex > 0) {
                // The direction after the curve comes from the last two bent points.
                int dx = trailX[hitIndex] - trailX[hitIndex - 1];
                int dy = trailY[hitIndex] - trailY[hitIndex - 1];
                // The last two points must differ, since len divides the direction.
                int len = GameCanvas.approxLength(dx, dy);
                dirX = (dx << 8) / len;
                dirY = (dy << 8) / len;
                // Rescales groundDrag/airDrag to the new direction's length so drag matches the
                // bent path.
                scaleSpeeds(dirX, dirY);
                // The ball keeps its speed but turns to the new direction.
                int speed = GameCanvas.approxLength(ballObject.velX, ballObject.velY);
                ballObject.velX = dirX * speed >> 8;
                ballObject.velY = dirY * speed >> 8;
            } else {
                // With a single bent point, the ball is left with no horizontal motion.
                dirX = 0;
                dirY = 0;
                ballObject.velX = 0;
                ballObject.velY = 0;
            }
        }

        // Step 3: Simulate remaining frames after the ground hit for rolling trail
        if (hitIndex != -1) {
            // Rolling continues from the state reached at the landing step.
            int k = hitIndex + 1;
            while (true) {
                // Stops at 100 points; if the ball is still moving there, the trail simply ends.
                if (k >= 100) {
                    break;
                }
                // Once the ball has slowed down, take its spot as the new target
                if (ballMode == 0 && overhitShot && GameCanvas.approxLength(ballObject.velX, ballObject.velY) <= 1024) {
                    // An overhit mode-0 shot that has slowed to 1024 (4 units) or less takes its
                    // current spot as the new target, once only.
                    ballObject.targetX = ballObject.worldX;
                    ballObject.targetY = ballObject.worldY;
                    overhitShot = false;
                }
                // When the ball stops, the last point is repeated for up to five entries so reads
                // at trailIndex + 4 still find the rest position; entries after those keep their
                // earlier values.
                if (ballObject.velX == 0 && ballObject.velY == 0 && ballObject.velZ == 0) {
                    // Ball has stopped — repeat the last position for up to five more frames
                    int start = k;
                    // k is at least hitIndex + 1, so start - 1 never goes below 0.
                    while (k < start + 5 && k < 100) {
                        trailX[k] = trailX[start - 1];
                        trailY[k] = trailY[start - 1];
                        trailZ[k] = trailZ[start - 1];
                        trailRolling[k] = rolling;
                        trailHit[k] = hitGround;
                        k++;
                    }
                    break;
                }
                // Same step as the flight loop, but heights below 0 are clamped instead of ending
                // the loop.
                rolling = false;
                hitGround = false;
                ballObject.integrate();
                ballObject.worldX += ballObject.velX;
                ballObject.worldY += ballObject.velY;
                ballObject.worldZ += ballObject.velZ;
                if (ballObject.worldZ < 0) {
                    ballObject.worldZ = 0;
                }
                trailX[k] = ballObject.worldX;
                trailY[k] = ballObject.worldY;
                trailZ[k] = ballObject.worldZ;
                trailRolling[k] = rolling;
                trailHit[k] = hitGround;
                k++;
            }
        }

        // Restore the ball to its original position and velocity
        ballObject.worldX = savedX;
        // Drag and gravity are restored as well; rolling and hitGround go back to their values
        // from before the prediction.
        ballObject.worldY = savedY;
        ballObject.worldZ = savedZ;
        ballObject.velX = savedVelX;
        ballObject.velY = savedVelY;
        ballObject.velZ = savedVelZ;
        ballObject.dragX = savedDragX;
        ballObject.dragY = savedDragY;
        ballObject.gravity = savedGravity;
        hitGround = wasHitGround;
        rolling = wasRolling;
        // Playback restarts from point 0 with trailStartPhase unlatched.
        trailIndex = 0;
        // Playback restarts from point 0 with trailStartPhase unlatched.
        trailStartPhase = -1;
        progressFixed = 0;
    }

    /**
     * Tests whether this tick's move from the position to position + velocity crosses a plane.
     * Axis 1 is the plane Z = plane, with X between minA and maxA and Y between minB and maxB.
     * Axis 2 crosses Y, checking X and Z, and axis 3 crosses X, checking Y and Z. Note the bounds
     * order minA, maxA, maxB, minB. On a hit only the position moves, and the caller applies the
     * velocity change.
     */
    public final boolean bounceOffWall(int axis, int plane, int minA, int maxA, int maxB, int minB) {
        int startA, startB, startC;
        int endA;
        int endB;
        int endC;
        // Pick the two in-plane coordinates and the crossing coordinate for the given axis
        if (axis == 1) {
            // End heights are clamped at 0 like stepPhysics does, so a ball heading into the
            // ground is tested at ground level.
            startA = worldX;
            startB = worldY;
            startC = worldZ;
            endA = worldX + velX;
            endB = worldY + velY;
            endC = worldZ + velZ;
            if (endC < 0) {
                endC = 0;
            }
        } else if (axis == 2) {
            startA = worldX;
            startB = worldZ;
            startC = worldY;
            endA = worldX + velX;
            endB = worldZ + velZ;
            endC = worldY + velY;
            if (endB < 0) {
                endB = 0;
            }
        } else {
            startA = worldY;
            startB = worldZ;
            startC = worldX;
            endA = worldY + velY;
            endB = worldZ + velZ;
            endC = worldX + velX;
            if (endB < 0) {
                endB = 0;
            }
        }
        // The crossing coordinate is compared against the plane value.
        int limit = plane;
        // A move in either direction counts. Ending exactly on the plane is a crossing; starting
        // on it is not.
        if (!(startC < limit && endC >= limit)) {
            if (!(startC > limit && endC <= limit)) {
                return false;
            }
        }
        // span is never 0 here, because a crossing needs start and end on different sides.
        int span = endC - startC;
        // The crossing point is found by linear interpolation with the low 8 bits dropped first,
        // so it is a multiple of 256. Example: startC 7000, endC 8000, plane 7680 weight start by
        // 320 and end by 680 out of 1000.
        int hitA = ((startA >> 8) * (endC - limit) + (endA >> 8) * (limit - startC)) / span << 8;
        int hitB = ((startB >> 8) * (endC - limit) + (endB >> 8) * (limit - startC)) / span << 8;
        // A crossing outside the bounds is ignored, and the method returns false.
        if (hitA >= minA && hitA <= maxA && hitB <= maxB && hitB >= minB) {
            // Move just off the crossing point, on the side it came from
            if (axis == 1) {
                // Each coordinate ends 1 unit off the hit point, on the side where the object
                // currently is, so the next test starts clear of the plane.
                if (worldX < hitA) {
                    worldX = hitA - 1;
                } else {
                    worldX = hitA + 1;
                }
                if (worldY < hitB) {
                    worldY = hitB - 1;
                } else {
                    worldY = hitB + 1;
                }
                if (worldZ < limit) {
                    worldZ = limit - 1;
                } else {
                    worldZ = limit + 1;
                }
            } else if (axis == 2) {
                if (worldX < hitA) {
                    worldX = hitA - 1;
                } else {
                    worldX = hitA + 1;
                }
                if (worldZ < hitB) {
                    worldZ = hitB - 1;
                } else {
                    worldZ = hitB + 1;
                }
                // For axes 2 and 3 the crossing coordinate is written to ballObject, whatever
                // object this is.
                if (worldY < limit) {
                    GameObject.ballObject.worldY = limit - 1;
                } else {
                    GameObject.ballObject.worldY = limit + 1;
                }
            } else {
                if (worldY < hitA) {
                    worldY = hitA - 1;
                } else {
                    worldY = hitA + 1;
                }
                if (worldZ < hitB) {
                    worldZ = hitB - 1;
                } else {
                    worldZ = hitB + 1;
                }
                if (worldX < limit) {
                    GameObject.ballObject.worldX = limit - 1;
                } else {
                    GameObject.ballObject.worldX = limit + 1;
                }
            }
            // Velocity is left for the caller, which reflects it through applyImpulse.
            return true;
        }
        return false;
    }

    /**
     * Picks this tick's drag and splits it along dirX/dirY into dragX/dragY.
     */
    private void computeDrag() {
        int drag;
        int speed;
        // Speed is measured before drag, on X and Y only.
        speed = GameCanvas.approxLength(velX, velY);
        // Fast balls (over 1024), airborne lobs in modes 1 and 10, and every mode-5 ball use the
        // ground or air drag; slower ones use a fixed drag.
        if (speed > 1024 || (ballMode == 1 || ballMode == 10) && !rolling || ballMode == 5) {
            int base = worldZ <= 0 ? groundDrag : airDrag;
            drag = base;
            // An overhit mode 2/9 shot past its target X uses 60% of the drag. Example: air drag
            // 150 becomes 90.
            if ((ballMode == 2 || ballMode == 9) && overhitShot && Math.abs(worldX) > Math.abs(targetX)) {
                speed = base * 6 / 10;
                drag = speed;
            }
        } else if (ballMode == 4) {
            // Slow mode-4 balls lose 24 per tick and other slow balls lose 32.
            drag = 24;
        } else {
            drag = 32;
        }
        // Example: dirX 256 with drag 32 gives 32; dirX 64 gives 8, which clampSpeed raises to 16
        // unless the ball is airborne in mode 0, 1 or 10.
        dragX = clampSpeed(dirX * drag >> 8);
        dragY = clampSpeed(dirY * drag >> 8);
    }

    private static int clampSpeed(int value) {
        // Airborne balls in modes 0, 1 and 10 keep the exact drag component, including 0.
        if (!rolling && (ballMode == 1 || ballMode == 10 || ballMode == 0)) {
            return value;
        }
        // Mode 4 has a minimum drag magnitude of 12 and other modes 16; a component of 0 becomes
        // +12 or +16.
        if (ballMode == 4) {
            if (value >= 0 && value < 12) {
                return 12;
            } else if (value < 0 && value > -12) {
                return -12;
            }
        } else {
            if (value >= 0 && value < 16) {
                return 16;
            } else if (value < 0 && value > -16) {
                return -16;
            }
        }
        return value;
    }

    /**
     * Removes drag from each velocity component but never lets it pass through zero. Example: dirX
     * > 0 with velX 100 and dragX 32 gives 68; velX 20 gives 0.
     */
    private void applyDrag() {
        // When dirX is 0, the two tests together cover every velX, so the X velocity is cleared.
        if (dirX >= 0 && velX <= dragX || dirX <= 0 && velX >= dragX) {
            velX = 0;
        } else {
            velX -= dragX;
        }
        if (dirY >= 0 && velY <= dragY || dirY <= 0 && velY >= dragY) {
            velY = 0;
        } else {
            velY -= dragY;
        }
    }

    /**
     * Advances vertical motion one tick (gravity, landing or bounce) and then applies drag; the
     * caller adds the velocity to the position afterwards.
     */
    private void integrate() {
        int bounce;
        // Any case except falling at or below the ground takes the gravity branch.
        if (!(velZ < 0 && worldZ <= 0)) {
            // A ball resting at height 0 with no vertical speed gets no gravity, so it stays at
            // rest.
            if (worldZ != 0 || velZ != 0) {
                if (ballMode == 9 && overhitShot && velZ < 0 && Math.abs(worldX) > Math.abs(targetX)) {
                    // An overhit mode-9 shot falling beyond its target X gets only 60% of the
                    // gravity.
                    velZ = velZ - (gravity * 6 / 10);
                } else {
                    velZ -= gravity;
                }
            }
        } else if (ballMode == 0 ? velZ >= -512 : velZ >= -768) {
            // Slow impacts land the ball: velZ of -512 or more in mode 0, -768 or more otherwise.
            worldZ = 0;
            velZ = 0;
            // Modes 0 and 5 land without raising hitGround, so they are not retargeted on
            // touchdown.
            if (!(ballMode == 0 || ballMode == 5)) {
                hitGround = true;
            }
        } else {
            // Shots in modes 2 and 9 keep a third of the impact speed and other modes half.
            // Example: velZ -1200 in mode 2 bounces at 400.
            if (ballMode == 2 || ballMode == 9) {
                velZ = -(velZ / 3);
            } else {
                velZ = -(velZ >> 1);
            }
            if (!(ballMode == 0 || ballMode == 5)) {
                // A quarter of the rebound speed is pushed along the direction of travel. Example:
                // a rebound of 400 adds 100 × dirX / 256 to velX.
                bounce = velZ >> 2;
                velX += dirX * bounce >> 8;
                velY += dirY * bounce >> 8;
                rolling = true;
                hitGround = true;
            }
        }
        // Drag is applied on every integrate call, in the air and on the ground.
        computeDrag();
        applyDrag();
    }

    /**
     * Per-tick ball update. It takes the velocity from the trail, resolves collisions with the
     * goal frame and outer boundaries, retargets when hitGround is set, stops the ball, and
     * refreshes the trailOutput samples.
     */
    public final void updateState() {
        int temp;
        // Shots in modes 2 and 9 lock the camera; every other mode releases both camera flags.
        if (ballMode != 2 && ballMode != 9) {
            Unit.cameraLocked = false;
            Unit.cameraFollow = false;
        } else {
            Unit.cameraLocked = true;
        }
        switch (ballMode) {
            case 0:
                // Mode 0 also checks every fifth rolling update for drift, then continues into the
                // shared code of the trail modes.
                if (rolling) {
                    rollCheckCounter++;
                    if (!hitGround && rollCheckCounter == 5) {
                        // Five frames into rolling, if the target has drifted more than 1280 from
                        // trail point trailIndex + 4, a retarget is asked for.
                        if (GameCanvas.approxLength(targetX - trailX[trailIndex + 5 - 1], targetY - trailY[trailIndex + 5 - 1]) > 1280) {
                            // Flagging hitGround makes the retarget step below move the target
                            // onto the trail.
                            hitGround = true;
                        }
                        // The counter restarts only on the fifth update, whether or not a retarget
                        // was asked for.
                        rollCheckCounter = 0;
                    }
                }
                // fall through
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 9:
            case 10:
                // While a player holds the ball, the velocity is left as it is instead of being
                // taken from the trail.
                if (!Unit.ballHeld) {
                    int trailIdx;
                    // Uses the same interpolation as stepPhysics, but turns the target point into
                    // a velocity relative to the current position.
                    trailIdx = progressFixed != 0 ? progressFixed >> 8 : 0;
                    temp = trailX[trailIdx];
                    int pathY = trailY[trailIdx];
                    int pathZ = trailZ[trailIdx];
                    int nextX = trailX[trailIdx + 1];
                    int nextY = trailY[trailIdx + 1];
                    int nextZ = trailZ[trailIdx + 1];
                    temp = temp + ((nextX - temp) * (progressFixed & 255) >> 8);
                    pathY = pathY + ((nextY - pathY) * (progressFixed & 255) >> 8);
                    pathZ = pathZ + ((nextZ - pathZ) * (progressFixed & 255) >> 8);
                    // The velocity becomes the step from the current position to the interpolated
                    // trail point, so the wall tests below check the move the trail is about to
                    // make.
                    velX = temp - worldX;
                    velY = pathY - worldY;
                    velZ = pathZ - worldZ;
                    // Bounce and roll flags recorded for the point being played are merged into
                    // the live flags.
                    rolling |= trailRolling[trailIndex];
                    hitGround |= trailHit[trailIndex];
                }
                int bounced = 0;
                int flip;
                // Mirror to the positive X side so one set of wall checks serves both ends
                if ((flip = worldX < 0 ? 1 : 0) != 0) {
                    velX = -velX;
                    worldX = -worldX;
                    dirX = -dirX;
                    trailX[trailIndex] = -trailX[trailIndex];
                }
                // 141056 is the goal box depth from isInsideGoal; a ball first seen outside that
                // box uses the deeper 146432.
                int zoneLimit = 141056;
                // Tested on each update until the ball is once seen inside the box.
                if (!initialBoundary) {
                    initialBoundary = isInsideGoal();
                    if (initialBoundary) {
                        zoneLimit = 141056;
                    } else {
                        zoneLimit = 135168 + 11264;
                    }
                }
                // Only balls past 123136 are checked. Each hit changes the velocity and the loop
                // tests again with it; a pass with no hit ends the loop.
                while (worldX > 123136) {
                    // A ball still in front of the end line stops being checked once it moves back
                    // toward the field.
                    if (!(worldX >= 135168 || velX >= 0)) {
                        break;
                    }
                    // The planes Y = -9472 and Y = 7680 across the goal depth reflect Y with a
                    // weak factor of 16.
                    if (bounceOffWall(2, -9472, 135680, zoneLimit, 9728, 0)) {
                        applyImpulse(2, 16);
                    } else if (bounceOffWall(2, 7680, 135680, zoneLimit, 9728, 0)) {
                        applyImpulse(2, 16);
                    } else if (bounceOffWall(1, 9728, 135680, zoneLimit, 8704, -10496)) {
                        // At the top plane (height 9728), a rising ball is reflected weakly. A
                        // falling ball keeps its full speed with Z reflected, and the loop ends
                        // there.
                        if (velZ > 0) {
                            applyImpulse(1, 16);
                        } else {
                            applyImpulse(1, 256);
                            bounced = 1;
                            break;
                        }
                    } else if (bounceOffWall(3, zoneLimit + 1280, -9472, 7680, 9728, 0)) {
                        // The back plane lies 1280 beyond zoneLimit and reflects X weakly.
                        applyImpulse(3, 16);
                    } else if (velX > 0 && bounceOffWall(3, 135168, -9472, 7680, 10240, 9216)) {
                        // A band on the end line between heights 9216 and 10240 reflects X at half
                        // speed and then scatters the ball randomly.
                        applyImpulse(3, 128);
                        // The X/Z speed is kept approximately: X is picked at random and Z takes
                        // the rest of the length, with a random sign.
                        temp = GameCanvas.approxLength(velX, velZ);
                        if (GameCanvas.randomRange(0, 1) == 0) {
                            velX = GameCanvas.randomRange(velX, velX >> 1);
                        } else {
                            velX = GameCanvas.randomRange(-velX, velX >> 1);
                        }
                        // velZ is the approximate length left after X takes its share.
                        velZ = temp - Math.abs(velX);
                        if (GameCanvas.randomRange(0, 1) == 0) {
                            velZ = -velZ;
                        }
                        // dir is rebuilt from the new X/Y velocity through applyAim with a length
                        // of 256.
                        Unit.applyAim(256, ballObject.velX, ballObject.velY);
                        dirX = Unit.offsetX;
                        dirY = Unit.offsetY;
                        // A ball moving outward whose next X would still be at or before 528 whole
                        // units is placed at 135424, just past the end line.
                        if (velX > 0 && (worldX + ballObject.velX >> 8) <= 528) {
                            worldX = 135424;
                        }
                        // Sound 6 plays for every deflection off the frame.
                        GameCanvas.playSound(6);
                    } else {
                        if (velX > 0) {
                            // Strips on the end line at Y -9984..-8960 and 7168..8192 deflect the
                            // ball the same way, but in X and Y instead of X and Z.
                            if (bounceOffWall(3, 135168, -9984, -8960, 9728, 0)) {
                                applyImpulse(3, 128);
                                // Speed is again shared randomly, here between X and Y.
                                temp = GameCanvas.approxLength(velX, velY);
                                if (GameCanvas.randomRange(0, 1) == 0) {
                                    velX = -velX;
                                }
                                // velY gets the approximate length left after |velX|.
                                velY = temp - Math.abs(velX);
                                if (GameCanvas.randomRange(0, 1) == 0) {
                                    velY = -velY;
                                }
                                Unit.applyAim(256, ballObject.velX, ballObject.velY);
                                dirX = Unit.offsetX;
                                dirY = Unit.offsetY;
                                if (velX > 0 && (worldX + ballObject.velX >> 8) <= 528) {
                                    worldX = 135424;
                                }
                                GameCanvas.playSound(6);
                            } else if (bounceOffWall(3, 135168, 7168, 8192, 9728, 0)) {
                                // Same deflection as the strip on the other side.
                                applyImpulse(3, 128);
                                temp = GameCanvas.approxLength(velX, velY);
                                if (GameCanvas.randomRange(0, 1) == 0) {
                                    velX = -velX;
                                }
                                velY = temp - Math.abs(velX);
                                if (GameCanvas.randomRange(0, 1) == 0) {
                                    velY = -velY;
                                }
                                Unit.applyAim(256, ballObject.velX, ballObject.velY);
                                dirX = Unit.offsetX;
                                dirY = Unit.offsetY;
                                if (velX > 0 && (worldX + ballObject.velX >> 8) <= 528) {
                                    worldX = 135424;
                                }
                                GameCanvas.playSound(6);
                            } else {
                                // No frame contact at all ends the loop.
                                break;
                            }
                        } else {
                            // A ball moving inward with no hit on the planes above ends the loop.
                            break;
                        }
                    }
                    // Reached after every hit except the falling-ball top-plane case, which sets
                    // bounced itself before breaking.
                    bounced = 1;
                }
                // The mirroring is undone with the same four negations.
                if (flip != 0) {
                    velX = -velX;
                    worldX = -worldX;
                    dirX = -dirX;
                    trailX[trailIndex] = -trailX[trailIndex];
                }
                // After any frame hit the trail is predicted again from the new velocity, with
                // strength -1 so there is no curve.
                if (bounced != 0) {
                    simulateTrail(-1, 0);
                }
                // A bounce plays the hit animation on the net at the ball's end; draw returns both
                // nets to idle when it ends.
                if (bounced != 0) {
                    if (worldX < 0) {
                        leftGoalNet.setFrame(3, true);
                    } else {
                        rightGoalNet.setFrame(1, true);
                    }
                }
                // Outer boundaries beyond the pitch reflect the ball at half speed and predict the
                // trail again; at most one of them is handled per update.
                if (velY > 0 && worldY > 86016 && bounceOffWall(2, 108544, -153344, 108544 + 86528, 64000, 0)) {
                    applyImpulse(2, 128);
                    simulateTrail(-1, 0);
                } else if (velY < 0 && worldY < -86016 && bounceOffWall(2, -99840, -180992, 152832, 64000, 0)) {
                    // The negative-Y boundary lies at -99840, closer in than the positive one at
                    // 108544.
                    applyImpulse(2, 128);
                    simulateTrail(-1, 0);
                } else if (velX > 0 && worldX > 135168 && bounceOffWall(3, 17920 + 135168, -151040, 152832, 64000, 0)) {
                    // The end boundary at the positive X side lies 17920 past the end line.
                    applyImpulse(3, 128);
                    simulateTrail(-1, 0);
                } else if (velX < 0 && worldX < -86016 && bounceOffWall(3, -155392, -126720, 155392 + 4352, 64000, 0)) {
                    // This test starts at X below -86016, not at the end line.
                    applyImpulse(3, 128);
                    simulateTrail(-1, 0);
                }
                // Retargeting runs once per hitGround and clears the flag at the end.
                if (hitGround) {
                    // An airborne ball outside mode 0 steps forward until it comes down, takes
                    // that spot as its target, and is restored. Gravity must be positive here, or
                    // the loop never ends.
                    if (ballMode != 0 && (worldZ > 0 || velZ != 0)) {
                        // Predict where the ball comes down, then restore its state
                        temp = worldX;
                        // The saved state is restored after the prediction, so only
                        // targetX/targetY change.
                        int savedY = worldY;
                        int savedZ = worldZ;
                        int savedVelX = velX;
                        int savedVelY = velY;
                        int savedVelZ = velZ;
                        // The first step uses the current velocity before any gravity, matching
                        // the order of the trail simulation.
                        worldX += velX;
                        worldY += velY;
                        worldZ += velZ;
                        // These initial drags are replaced by computeDrag on each pass of the
                        // loop.
                        dragX = dirX * airDrag >> 8;
                        dragY = dirY * airDrag >> 8;
                        // No wall or bounce checks run here; the landing spot is purely ballistic
                        // with drag.
                        while (worldZ > 0) {
                            velZ -= gravity;
                            computeDrag();
                            applyDrag();
                            worldX += velX;
                            worldY += velY;
                            worldZ += velZ;
                        }
                        // The target is the first point at or below the ground.
                        targetX = worldX;
                        targetY = worldY;
                        worldX = temp;
                        worldY = savedY;
                        worldZ = savedZ;
                        velX = savedVelX;
                        velY = savedVelY;
                        velZ = savedVelZ;
                    } else {
                        // A grounded ball, or any mode-0 ball, targets the trail point 4 ahead,
                        // the same point as the drift check.
                        targetX = trailX[trailIndex + 5 - 1];
                        targetY = trailY[trailIndex + 5 - 1];
                    }
                    // Cleared only after retargeting, so a flag raised during this update is
                    // handled in this same update.
                    hitGround = false;
                }
                // A ball with no velocity left comes to rest on the ground in mode 6.
                if (velX == 0 && velY == 0 && velZ == 0) {
                    worldZ = 0;
                    ballMode = 6;
                }
                break;
            // At rest, the target follows the ball.
            case 6:
                // This keeps targetX/targetY valid for code that reads them while the ball is
                // idle.
                targetX = worldX;
                targetY = worldY;
                break;
            // Free movement without a trail: drag on X and Y, gravity only in the air. With drag
            // 0, as dribbleBall and glideTo set it, X and Y speed stay constant.
            case 7:
                // (velX - dragX) × dragX is non-negative when subtracting the drag keeps velX on
                // the drag's side of zero; otherwise velX becomes 0.
                if ((velX - dragX) * dragX >= 0) {
                    velX -= dragX;
                } else {
                    velX = 0;
                }
                if ((velY - dragY) * dragY >= 0) {
                    velY -= dragY;
                } else {
                    velY = 0;
                }
                // Vertical speed is zeroed on the ground; stepPhysics keeps the height from going
                // below 0.
                if (worldZ > 0) {
                    velZ -= gravity;
                } else {
                    velZ = 0;
                }
                // Stopping here also switches to mode 6, just as in the trail modes.
                if (velX == 0 && velY == 0 && velZ == 0) {
                    worldZ = 0;
                    ballMode = 6;
                }
                break;
        }
        // The moving flag and the trailOutput samples are refreshed only for a moving ball.
        if (velX == 0 && velY == 0 && velZ == 0) {
            moving = false;
            return;
        } else {
            moving = true;
            // Samples step back from the current position by 1/(step + 1) of the last move each.
            // Modes 2 and 9 use finer steps, so their samples stay closer to the ball.
            int step = sampleCount;
            if (ballMode == 2) {
                step = sampleCount << 1;
            }
            if (ballMode == 9) {
                step = sampleCount * 3;
            }
            for (int i = 0; i < sampleCount; i++) {
                // Example: mode 0 with a move of 500 on X places samples 100, 200, 300 and 400
                // behind worldX. The division is done before the multiplication, so it truncates
                // once per sample.
                trailOutput[i * sampleStride] = worldX - (worldX - prevX) / (step + 1) * (i + 1);
                trailOutput[i * sampleStride + 1] = worldY - (worldY - prevY) / (step + 1) * (i + 1);
                trailOutput[i * sampleStride + 2] = worldZ - (worldZ - prevZ) / (step + 1) * (i + 1);
            }
            return;
        }
    }

    /**
     * Places the ball on the ground at rest in mode 6; the trail arrays are left as they are.
     */
    public static void resetPosition(int x, int y) {
        ballObject.worldX = x;
        ballObject.worldY = y;
        ballObject.worldZ = 0;
        ballObject.velX = 0;
        ballObject.velY = 0;
        ballObject.velZ = 0;
        // Mode 6 makes stepPhysics use velocity, which is 0 here, so the ball stays where it was
        // put.
        ballMode = 6;
    }

    /**
     * Keeps the ball with a dribbling racer. While a glide is running it re-aims the glide;
     * afterwards the ball copies the racer's velocity in mode 7.
     */
    protected static void dribbleBall(Unit racer) {
        // The glide time left shrinks each call, so the ball closes the remaining gap faster as
        // glideEndTime nears.
        if (GameCanvas.startTime < glideEndTime) {
            int remaining = (int) (glideEndTime - GameCanvas.startTime);
            // The aim puts the ball 1280 (5 units) ahead of the racer along racer.dir; the racer's
            // velocity is added to lead the next step.
            Unit.applyAim(1280, racer.dir);
            glideTo(racer.worldX + Unit.offsetX + racer.velX, racer.worldY + Unit.offsetY + racer.velY, remaining);
        } else {
            // After the glide, the ball simply copies the racer's velocity.
            ballObject.velX = racer.velX;
            ballObject.velY = racer.velY;
            // Any upward speed is reversed, so the ball settles to the ground.
            if (ballObject.velZ > 0) {
                ballObject.velZ = -ballObject.velZ;
            }
            // No drag, so the mode-7 update in updateState leaves X and Y speed unchanged.
            ballObject.dragX = 0;
            ballObject.dragY = 0;
            Unit.applyAim(1280, racer.dir);
            // Outside open play the ball is not snapped in front of the racer.
            if (GameState.mode == 0) {
                ballObject.worldX = racer.worldX + Unit.offsetX;
                ballObject.worldY = racer.worldY + Unit.offsetY;
            }
            // Mode 7 means stepPhysics moves the ball by velocity rather than by a trail.
            ballMode = 7;
        }
    }

    protected static void knockBallAhead(Unit player2) {
        // Aerial players knock the ball 11424 ahead and others 2142.
        int power = 11424;
        if (!player2.isAerial) {
            power = 2142;
        }
        // computeLead sets the offset from the player's velocity; launchShot then aims at the ball
        // plus that offset.
        Unit.computeLead(power, player2.velX, player2.velY, 0);
        // A mode-0 shot with no curve, so its trail is predicted like any other ground pass.
        launchShot(0, ballObject.worldX + Unit.offsetX, ballObject.worldY + Unit.offsetY, 0, -1, -1);
    }

    /**
     * Sends the ball toward (x, y) over ticks ticks in mode 7; ticks must be nonzero. Example: dx
     * 2560 over 10 ticks gives velX 256.
     */
    protected static void glideTo(int x, int y, int ticks) {
        // The glide ends at startTime + ticks, the time dribbleBall compares against.
        glideEndTime = GameCanvas.startTime + ticks;
        int dx = x - ballObject.worldX;
        int dy = y - ballObject.worldY;
        // Integer division drops the remainder, so the ball can fall slightly short of the point.
        ballObject.velX = dx / ticks;
        ballObject.velY = dy / ticks;
        // Gravity of 512 only matters while the ball is off the ground, because mode 7 zeroes velZ
        // at height 0.
        ballObject.gravity = 512;
        ballObject.dragX = 0;
        ballObject.dragY = 0;
        // Drag is zeroed above, so the mode-7 update keeps this X/Y velocity.
        ballMode = 7;
    }

    /**
     * Scales both drags by 365 over the isometric depth of the direction. Example: a depth of 730
     * halves them.
     */
    private static void scaleSpeeds(int dx, int dy) {
        // A failure such as division by a depth of 0 is swallowed, and then neither drag changes.
        try {
            // groundDrag is scaled first, so a failure while scaling airDrag leaves the two drags
            // scaled differently.
            groundDrag = groundDrag * 365 / GameCanvas.toIsoDepth(dx, dy);
            airDrag = airDrag * 365 / GameCanvas.toIsoDepth(dx, dy);
        } catch (Exception ex) {
        }
    }

    /**
     * Sets up a shot toward the target for the given mode, picking gravity, drag and initial
     * velocity, and then predicts its trail. Modes 1 and 10 also record whether the trail crosses
     * either end line in endLineCrossed.
     */
    protected static void launchShot(int mode, int targetX, int targetY, int targetZ, int strength, int side) {
        // The offset to the target is taken from the ball's current position, so ballObject must
        // be placed before the call.
        int dx = targetX - ballObject.worldX;
        int dy = targetY - ballObject.worldY;
        int distance;
        // Modes 0, 1 and 10 measure with approxDistance and all other modes with approxLength.
        if (mode != 0 && mode != 1 && mode != 10) {
            distance = GameCanvas.approxLength(dx, dy);
        } else {
            distance = GameCanvas.approxDistance(dx, dy);
        }
        // A target on the ball gives distance 1, which keeps the divisions below valid.
        if (distance <= 0) {
            distance = 1;
        }
        lastShotDistance = distance;
        ballObject.targetX = targetX;
        ballObject.targetY = targetY;
        ballObject.targetZ = targetZ;
        // dir has length 256. Example: a target straight along +X gives dirX 256 and dirY 0.
        dirX = (dx << 8) / distance;
        dirY = (dy << 8) / distance;
        // Flags and the mode are reset here, so each shot starts without the previous shot's
        // bounce or roll state.
        hitGround = false;
        rolling = false;
        ballMode = mode;
        overhitShot = false;
        switch (mode) {
            case 0:
            case 5: {
                // The speed row is added to gravity and both drags and then reset to 0, so it
                // affects one shot only.
                ballObject.gravity = 260 + shotSpeedRow;
                groundDrag = 180 + shotSpeedRow;
                airDrag = 180 + shotSpeedRow;
                shotSpeedRow = 0;
                if (mode == 0) {
                    int extended;
                    // Aims 8192 past the target, clamped to 6144..131072. Example: distance 200000
                    // gives 131072 and sets overhitShot.
                    extended = distance + 8192;
                    int clamped;
                    clamped = GameCanvas.clamp(extended, 6144, 131072);
                    if (clamped != extended) {
                        overhitShot = true;
                    }
                    distance = clamped;
                    // Only mode 0 rescales its drags for direction; mode 5 keeps them as set.
                    scaleSpeeds(dirX, dirY);
                }
                int speed;
                // speed = √(distance × airDrag / 128). Example: 51200 with air drag 180 gives
                // √72000, about 268.
                speed = GameCanvas.integerSqrt(distance * airDrag >> 7);
                ballObject.velX = dirX * speed >> 8;
                ballObject.velY = dirY * speed >> 8;
                // The launch rises at a fifth of the ground speed.
                ballObject.velZ = speed / 5;
                // Any height under 1024 becomes 1, so integrate treats the ball as airborne on its
                // first step.
                if (ballObject.worldZ < 1024) {
                    ballObject.worldZ = 1;
                }
                // Mode 5 starts rolling, which turns on clampSpeed's minimum drag.
                rolling = mode == 5;
                break;
            }
            case 1:
            case 10: {
                int clampedDist;
                // Example: distances under 6144 count as 6144, and those over 131072 count as
                // 131072.
                clampedDist = GameCanvas.clamp(distance, 6144, 131072);
                // ballMode already equals mode here, so this selects the mode-10 settings.
                if (ballMode == 10) {
                    // Gravity falls linearly with distance: from 300 at 30720 to 210 at 122880 in
                    // mode 10. Mode 1 goes from 256 to 218 over the same range; 76800 gives 237.
                    ballObject.gravity = 300 - 90 * (clampedDist - 30 * 1024) / (90 * 1024);
                    groundDrag = 64;
                    airDrag = 128;
                    // Each speed row lowers mode-10 air drag by 16.
                    airDrag = 128 - (shotSpeedRow << 4);
                } else {
                    ballObject.gravity = 256 - 38 * (clampedDist - 30 * 1024) / (90 * 1024);
                    groundDrag = 64;
                    airDrag = 80;
                }
                // Drags are scaled before the speed is computed, so the launch speed uses the
                // scaled air drag.
                scaleSpeeds(dirX, dirY);
                // speed = √(distance × 8 × airDrag / 3 / 256). Example: 61440 with air drag 80
                // gives √51200, about 226.
                int speed = GameCanvas.integerSqrt((clampedDist << 3) * airDrag / 3 >> 8);
                ballObject.velX = dirX * speed >> 8;
                ballObject.velY = dirY * speed >> 8;
                // Vertical speed chosen so the ball reaches targetZ with drag airDrag and gravity
                // applied. Terms are shifted down by 8 against overflow.
                ballObject.velZ = (8 * airDrag * airDrag * (ballObject.targetZ - ballObject.worldZ >> 8) + ballObject.gravity * (speed * speed >> 8)) / (4 * (airDrag * speed >> 8));
                // Estimated time in the air from the vertical speed, gravity and drag.
                int airTime = (4 * airDrag * ballObject.velZ - speed * ballObject.gravity) / (2 * airDrag * ballObject.gravity);
                // The landing estimate runs past the target by the distance covered in that extra
                // air time.
                int reach = clampedDist + ((speed >> 1) * airTime + (airDrag * airTime * airTime >> 1));
                landingX = ballObject.worldX + (reach * dirX >> 8);
                landingY = ballObject.worldY + (reach * dirY >> 8);
                // A ball on the ground is lifted to height 1; one already in the air keeps 7/8 of
                // the computed rise.
                if (ballObject.worldZ == 0) {
                    ballObject.worldZ = 1;
                } else {
                    ballObject.velZ -= ballObject.velZ >> 3;
                }
                break;
            }
            case 2:
            case 9: {
                // A shot aimed inside the goal mouth, Y from -9472 to 7680 and at most height
                // 9728, is credited to the last toucher, who must be set.
                if (targetY >= -8192 - 1280 && targetY <= 6400 + 1280 && targetZ <= 9728) {
                    Unit.lastShooter = Unit.lastToucher;
                    GameCanvas.incrementCount(Unit.lastToucher.team.side, 2);
                }
                // Mode 9 always uses row 0 of the tables and mode 2 the current speed row;
                // shotSpeedRow is not reset here.
                if (ballMode == 9) {
                    ballObject.gravity = shotGravityTable[0];
                    groundDrag = 128;
                    airDrag = shotDragTable[0];
                } else {
                    ballObject.gravity = shotGravityTable[shotSpeedRow];
                    groundDrag = 128;
                    airDrag = shotDragTable[shotSpeedRow];
                }
                // A shot from beyond X 91648 aimed over the mouth height gets a quarter less
                // gravity and is marked overhit.
                if (Math.abs(ballObject.worldX) > 91648 && (-8192 - 1280) <= targetY && targetY <= 6400 + 1280 && targetZ > 9728) {
                    ballObject.gravity -= ballObject.gravity >> 2;
                    overhitShot = true;
                }
                // Distances over 40960 are cut by a quarter. Example: 81920 becomes 61440.
                if (distance > 40960) {
                    distance -= distance >> 2;
                }
                int speed;
                // Speed is capped by speedCap[shotSpeedRow] in whole units of 256.
                if ((speed = GameCanvas.integerSqrt((distance << 5) * airDrag / 7 >> 8)) > speedCap[shotSpeedRow] << 8) {
                    // Example: row 0 caps the speed at 26 × 256 = 6656.
                    speed = speedCap[shotSpeedRow] << 8;
                }
                // X/Y velocity follows the aim direction at the capped speed.
                ballObject.velX = dirX * speed >> 8;
                ballObject.velY = dirY * speed >> 8;
                // A shot at its own height rises by gravity × speed / airDrag / 8.
                if (ballObject.worldZ == targetZ) {
                    // This gives a symmetric arc whose size grows with speed and shrinks with
                    // drag.
                    ballObject.velZ = ballObject.gravity * speed / airDrag >> 3;
                } else {
                    // For a height change, the rise is solved from the height difference; its sign
                    // flips when the target is higher.
                    ballObject.velZ = (8 * airDrag * airDrag * (ballObject.worldZ - targetZ >> 8) - ballObject.gravity * (speed * speed >> 8)) / (4 * (airDrag * speed >> 8));
                    // The flip makes the ball climb toward a target above it.
                    if (ballObject.worldZ < targetZ) {
                        ballObject.velZ = -ballObject.velZ;
                    }
                }
                // In GameState.mode 8 or period 99, a random height step is drawn for the rival
                // team while the flag is down.
                if (GameState.mode == 8 || GameCanvas.matchPeriod == 99) {
                    // Only activeTeam 1 draws a new step, and only while GameCanvas.flagRaised is
                    // false.
                    if (GameState.activeTeam == 1 && !GameCanvas.flagRaised) {
                        Unit.penaltyHeightStep = GameCanvas.randomRange(2, 12);
                    }
                    // The step is raised to at least 6 whoever shoots; steps above 9 add 1024 to
                    // the rise.
                    if (Unit.penaltyHeightStep < 6) {
                        Unit.penaltyHeightStep = 6;
                    }
                    if (Unit.penaltyHeightStep > 9) {
                        ballObject.velZ += 1024;
                    }
                }
                // A ball on the ground is lifted to height 1 so the first integrate step treats it
                // as airborne.
                if (ballObject.worldZ == 0) {
                    ballObject.worldZ = 1;
                }
                // Shots start rolling, which enables clampSpeed's minimum drag.
                rolling = true;
                break;
            }
            // Fixed gravity and drags for mode 4, with a fixed rise of 1024.
            case 4: {
                ballObject.gravity = 256;
                groundDrag = 64;
                airDrag = 80;
                // With gravity 256, the air time is 8 ticks.
                int airTime = 2048 / ballObject.gravity;
                // speed = 320 + distance / 8. Example: distance 25600 gives 3520.
                int speed = (airDrag * airTime * airTime + (distance << 1)) / (airTime << 1);
                ballObject.velX = dirX * speed >> 8;
                ballObject.velY = dirY * speed >> 8;
                // The rise is the same 1024 for every distance.
                ballObject.velZ = 1024;
                rolling = true;
                break;
            }
        }
        // The trail is predicted with the caller's curve strength and side.
        simulateTrail(strength, side);
        // Both flags are cleared for every shot and set only for modes 1 and 10.
        endLineCrossed[0] = endLineCrossed[1] = false;
        // All 100 trail points are scanned, including points past the end of this prediction.
        if (mode == 10 || mode == 1) {
            for (int i = 0; i < 100; i++) {
                if (trailX[i] >= 135168) {
                    endLineCrossed[1] = true;
                } else if (trailX[i] <= -135168) {
                    endLineCrossed[0] = true;
                }
            }
        }
    }

    /**
     * Deflects the ball off a racer. The strength is random 32..80 for slot 0 and 96 for other
     * slots. The direction depends on the racer's facing and dive type. The ball is then moved to
     * the racer and its trail predicted again.
     */
    protected static void keeperDeflect(Unit racer) {
        int strength;
        // randomRange supplies slot 0's strength; other slots always use 96.
        if (racer.slot == 0) {
            strength = GameCanvas.randomRange(32, 80);
        } else {
            strength = 96;
        }
        boolean aimed = false;
        // Facings 0 and 4 reflect Y; any other facing reflects X unless a dive applies.
        if (racer.dir != 0 && racer.dir != 4) {
            // Dive handling runs only for slot 0 in action 7 whose diveType is not 102.
            if (racer.slot == 0 && racer.action == 7 && racer.diveType != 102) {
                // Types 103 and 104 are the two variants; any other type counts as straight.
                boolean straight = racer.diveType != 104 && racer.diveType != 103;
                boolean variantA = racer.diveType == 104;
                boolean variantB = racer.diveType == 103;
                // A straight dive against a falling ball reflects Z.
                if (straight && ballObject.velZ < 0) {
                    applyImpulse(1, strength);
                } else {
                    // Otherwise applyImpulse reverses X and the next line reverses it back, so X
                    // keeps its sign and only the scaling and the new gravity and drags apply.
                    applyImpulse(3, strength);
                    ballObject.velX = -ballObject.velX;
                }
                // targetY from -19 to 15 whole units counts as the goal mouth.
                if (ballObject.targetY >> 8 <= 15 && ballObject.targetY >> 8 >= -19) {
                    if (straight) {
                        // A straight dive either doubles X or reverses it and multiplies it by
                        // four, and gives a rise of 6 to 8 units.
                        ballObject.velX = GameCanvas.randomRange(0, 1) == 0 ? ballObject.velX << 1 : -ballObject.velX << 2;
                        // The rise is chosen here, so the random rise below is skipped.
                        ballObject.velZ = GameCanvas.randomRange(6, 8) << 8;
                        aimed = true;
                    } else {
                        ballObject.velX = -ballObject.velX;
                    }
                } else {
                    // Outside the mouth, Y is set to 8 to 10 units; its sign depends on the
                    // variant, the team's attacksRight flag, or the ball's earlier Y sign.
                    int sign = ballObject.velY > 0 ? 1 : -1;
                    // The earlier sign is captured first because this line overwrites velY.
                    ballObject.velY = GameCanvas.randomRange(8, 10) << 8;
                    // The Y direction follows the variant and the team's attacksRight flag, and
                    // otherwise the ball's earlier Y sign.
                    if (variantB && !racer.team.attacksRight || variantA && racer.team.attacksRight || !variantB && !variantA && sign < 0) {
                        ballObject.velY = -ballObject.velY;
                    }
                    aimed = true;
                }
            } else {
                // A non-diving racer facing sideways reflects X.
                applyImpulse(3, strength);
            }
        } else {
            // Facings 0 and 4 reflect Y.
            applyImpulse(2, strength);
        }
        // Unless the deflection was aimed, Y is randomized within ±velY.
        if (!aimed) {
            ballObject.velY = GameCanvas.randomRange(-ballObject.velY, ballObject.velY);
        }
        // X and Y are capped at 2560 (10 units) either way.
        ballObject.velX = GameCanvas.clamp(ballObject.velX, -2560, 2560);
        ballObject.velY = GameCanvas.clamp(ballObject.velY, -2560, 2560);
        // dir is rebuilt from the final velocity; a zero speed leaves dir at 0.
        int speed = GameCanvas.approxLength(ballObject.velX, ballObject.velY);
        // The zero default matters only when the speed is 0.
        dirX = dirY = 0;
        if (speed != 0) {
            dirX = (ballObject.velX << 8) / speed;
            dirY = (ballObject.velY << 8) / speed;
        }
        // An unaimed deflection rises by a random amount from half the ground speed up to the full
        // speed.
        if (!aimed) {
            ballObject.velZ = GameCanvas.randomRange(speed >> 1, speed);
        }
        // The ball is placed on the racer before predicting, so the trail starts from the racer's
        // position.
        ballObject.worldX = racer.worldX;
        ballObject.worldY = racer.worldY;
        // The prediction has no curve and restarts playback at point 0.
        simulateTrail(-1, 0);
    }

    /**
     * Reflects the ball off a surface. Axis 1 reverses Z, 2 reverses Y and 3 reverses X. Every
     * component is then scaled by factor / 256, so 256 keeps the speed and 128 halves it.
     */
    private static void applyImpulse(int axis, int factor) {
        // Deflections always use gravity 192 and drags 64/80, replacing the shot's own values.
        ballObject.gravity = 192;
        groundDrag = 64;
        airDrag = 80;
        // Any other axis value reverses nothing and only scales.
        if (axis == 1) {
            ballObject.velZ = -ballObject.velZ;
        } else if (axis == 2) {
            ballObject.velY = -ballObject.velY;
        } else if (axis == 3) {
            ballObject.velX = -ballObject.velX;
        }
        // Mode 9 halves the factor. Example: 128 becomes 64, so velX 1000 turns into -250 on axis
        // 3.
        if (ballMode == 9) {
            factor >>= 1;
        }
        // All three components are scaled, not only the reflected one.
        ballObject.velX = ballObject.velX * factor >> 8;
        ballObject.velY = ballObject.velY * factor >> 8;
        ballObject.velZ = ballObject.velZ * factor >> 8;
        // Only X and Y are capped at 2560; Z is not.
        ballObject.velX = GameCanvas.clamp(ballObject.velX, -2560, 2560);
        ballObject.velY = GameCanvas.clamp(ballObject.velY, -2560, 2560);
        int speed;
        // dir follows the new horizontal velocity, with length 256.
        if ((speed = GameCanvas.approxLength(ballObject.velX, ballObject.velY)) != 0) {
            dirX = (ballObject.velX << 8) / speed;
            dirY = (ballObject.velY << 8) / speed;
        } else {
            // A ball left with no horizontal speed gets dir 16/16.
            dirX = dirY = 16;
        }
        // Mode 3 is set after the mode-9 test above, so that test still sees the shot's own mode.
        ballMode = 3;
        // Raising hitGround makes the next updateState retarget from the new velocity.
        hitGround = true;
        rolling = true;
    }
}
