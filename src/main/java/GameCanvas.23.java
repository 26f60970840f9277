/*
 * Runs a tournament of teams held in numbered slots. fillRemaining or restoreFrom put team ids
 * into iconIndex, swapSlots rearranges them, and each slot's strength is copied from bufferY into
 * cellStats. buildPairTable lists the coming round's pairings in menuEntries and finds the
 * opponent of teamOrder[0]. prepareRound then plays that round through evaluatePair, which
 * simulates matches between other teams and takes the currentTile team's result from the Match
 * scores. Rounds 0–2 are a round robin inside groups of four slots whose top two teams fill
 * pairIndex; rounds 3–6 are knockout rounds, and buildSortedTables turns the accumulated
 * statistics into three ranked tables.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static String message;
    private static long startTime;
    /**
     * Source of the slot contents that restoreFrom copies into iconIndex, one byte per slot.
     */
    private static byte[] dataBuffer;
    private static int animTick;
    private static int cursorAnim;
    private static int frameCount;
    private static int lastTickTime;
    private static Image itemImage;
    private static int selectedMenu;
    private static int menuPage;
    private static int menuSubPage;
    private static int rotationCount;
    private static int moveCount;
    private static byte[] packedData;
    private static String statusText;
    private static String errorText;
    private static int currentRow;
    private static int dragIndex;
    /**
     * Entry 0 is the team whose pairing is tracked; buildPairTable stores that team's current
     * opponent in entry 1.
     */
    private static int[] teamOrder;
    private static InputStream dataStream;
    private static Entity[] entities;
    static int[] scoreTable;
    /**
     * Strength per team id; a slot's cellStats[slot][0] is recopied from here whenever a team is
     * placed in it.
     */
    private static byte[] bufferY;
    // Per team: [0] strength, [1] points, [2] wins, [3] draws, [4] losses,
    // [5..6] score difference as a short, [7] score total.
    private static byte[][] cellStats;
    /**
     * Bracket positions: after the group stage, the 16-entry half chosen by bracketSide % 2 holds
     * group winners and runners-up, and knockout winners are written at the offsets kept in
     * archiveD; resetState marks every position -1.
     */
    private static byte[] pairIndex;
    /**
     * Per knockout round r, entry r-3 is where that round's pairs start in pairIndex and entry r-2
     * is where its winners go.
     */
    private static byte[] archiveD;
    /**
     * Team id held by each slot, or -1 when the slot is empty.
     */
    private static byte[] iconIndex;
    private static byte[] extraFlags;
    /**
     * Rows are {value, tag}: the tag's high byte is a team slot and its low byte a code or counter
     * index.
     */
    private static short[][][] levelData2;
    private static short[] rankCounts;
    private static short[] scoresB;
    private static short[] extraStats;
    /**
     * Amounts added to score total [7] in a match taken from Match: firstGain to the currentTile
     * team, flipsB to its opponent.
     */
    private static byte firstGain;
    private static byte flipsB;
    /**
     * Round index as used here: 0–2 are group rounds, 3–6 knockout rounds; prepareRound plays
     * nothing from 7 on.
     */
    private static int consecutiveWins;
    /**
     * Slot whose matches are not simulated but copied from the Match player scores.
     */
    private static int currentTile;
    // Four bytes per match: first team, second team, first score, second score.
    private static byte[] menuEntries;
    /**
     * Number of matches recorded in menuEntries this round.
     */
    private static int counter;
    /**
     * Result code for the currentTile team: 3 win, 2 draw, 1 loss.
     */
    private static byte finalGain;
    private static boolean blockedMove;
    /**
     * Slot count, treated as a multiple of four: each four consecutive slots form one group.
     */
    private static int cellCount;
    public static int gameMode1;
    private static boolean swapMode;
    private static int filledCount;
    private static int bracketSide;
    private static int gameMode2;
    private static boolean hasBonus5;
    private static int[] keyTable;
    private static byte[] keySequence;
    /**
     * Flips the previousHigher test in evaluatePair; buildPairTable derives it from hasBonus5 and
     * the side teamOrder[0] plays on.
     */
    public static boolean mirrored;
    private static byte[][] codeTables;

    // Plays one match and returns 3 if the first team wins, 2 on a draw and 1 if it loses.
    private static byte evaluatePair(int first, int second) {
        // Neither team is currentTile, so the match is simulated from strengths; the branch
        // further down copies the Match scores instead.
        if (first != currentTile && second != currentTile) {
            int[] strengths;
            (strengths = new int[2])[0] = cellStats[first][0];
            strengths[1] = cellStats[second][0];
            int average = (strengths[0] + strengths[1]) / 2;
            // Equal strengths make the first team the stronger side.
            int stronger = strengths[0] >= strengths[1] ? 0 : 1;
            int margin;
            // Expected goals are the stronger side's lead over the average divided by three, at
            // least 1: strengths 40 and 20 give average 30 and margin (40 - 30) / 3 = 3.
            if ((margin = (strengths[stronger] - average) / 3) == 0) {
                margin = 1;
            }
            int strongGoals;
            if ((strongGoals = margin + randomRange(-2, 2)) < 0) {
                strongGoals = 0;
            }
            int weakGoals = randomRange(0, 2);
            // From round 3 on a tie is not allowed, so a simulated draw goes to the stronger side.
            if (consecutiveWins > 2 && weakGoals == strongGoals) {
                strongGoals++;
            }
            // The difference is kept big-endian in bytes 5 and 6; the new value is cut back to 16
            // bits when stored.
            short firstDiff = readShort(cellStats[first], 5);
            int newFirstDiff;
            if (stronger == 0) {
                newFirstDiff = firstDiff + (strongGoals - weakGoals);
            } else {
                newFirstDiff = firstDiff + (weakGoals - strongGoals);
            }
            cellStats[first][5] = (byte) (newFirstDiff >> 8);
            cellStats[first][6] = (byte) newFirstDiff;
            // Byte addition, so the total wraps past 127.
            cellStats[first][7] += stronger == 0 ? strongGoals : weakGoals;
            short secondDiff = readShort(cellStats[second], 5);
            int newSecondDiff;
            if (stronger == 0) {
                newSecondDiff = secondDiff + (weakGoals - strongGoals);
            } else {
                newSecondDiff = secondDiff + (strongGoals - weakGoals);
            }
            cellStats[second][5] = (byte) (newSecondDiff >> 8);
            cellStats[second][6] = (byte) newSecondDiff;
            cellStats[second][7] += stronger == 0 ? weakGoals : strongGoals;
            // Compares the goal sum already stored in this match slot with the new sum, XOR
            // mirrored, and must run before the slot is overwritten. After prepareRound sets the
            // slot to -1 the old sum is -2, so the result equals mirrored.
            boolean previousHigher = menuEntries[(counter << 2) + 2] + menuEntries[(counter << 2) + 3]
                    > (byte) strongGoals + (byte) weakGoals ^ mirrored;
            menuEntries[counter << 2] = (byte) first;
            menuEntries[(counter << 2) + 1] = (byte) second;
            menuEntries[(counter << 2) + 2] = (byte) (stronger == 0 ? strongGoals : weakGoals);
            menuEntries[(counter << 2) + 3] = (byte) (stronger == 0 ? weakGoals : strongGoals);
            counter++;
            // In this mode a knockout result follows the first team's accumulated difference:
            // positive wins, negative loses, and zero wins only when previousHigher is true.
            if (gameMode2 == 2 && consecutiveWins >= 3 && hasBonus5) {
                if (readShort(cellStats[first], 5) <= 0 && (readShort(cellStats[first], 5) != 0 || !previousHigher)) {
                    return 1;
                }
                return 3;
            }
            if (strongGoals > weakGoals) {
                return (byte) (stronger == 0 ? 3 : 1);
            }
            if (strongGoals == weakGoals) {
                return 2;
            }
            return (byte) (stronger == 0 ? 1 : 3);
        }
        // The currentTile side always gets player1's score, so the two stored scores are exchanged
        // when that team plays second.
        menuEntries[counter << 2] = (byte) first;
        menuEntries[(counter << 2) + 1] = (byte) second;
        short firstDiff = readShort(cellStats[first], 5);
        int newFirstDiff;
        if (first == currentTile) {
            menuEntries[(counter << 2) + 2] = (byte) Match.player1.score;
            menuEntries[(counter << 2) + 3] = (byte) Match.player2.score;
            newFirstDiff = firstDiff + (Match.player1.score - Match.player2.score);
        } else {
            menuEntries[(counter << 2) + 3] = (byte) Match.player1.score;
            menuEntries[(counter << 2) + 2] = (byte) Match.player2.score;
            newFirstDiff = firstDiff + (Match.player2.score - Match.player1.score);
        }
        cellStats[first][5] = (byte) (newFirstDiff >> 8);
        cellStats[first][6] = (byte) newFirstDiff;
        cellStats[first][7] += first == currentTile ? firstGain : flipsB;
        short secondDiff = readShort(cellStats[second], 5);
        int newSecondDiff;
        if (first == currentTile) {
            newSecondDiff = secondDiff + (Match.player2.score - Match.player1.score);
        } else {
            newSecondDiff = secondDiff + (Match.player1.score - Match.player2.score);
        }
        cellStats[second][5] = (byte) (newSecondDiff >> 8);
        cellStats[second][6] = (byte) newSecondDiff;
        cellStats[second][7] += first == currentTile ? flipsB : firstGain;
        counter++;
        if (gameMode2 == 2 && consecutiveWins >= 3 && hasBonus5) {
            if (readShort(cellStats[first], 5) >= 0) {
                return 3;
            }
            return 1;
        }
        // finalGain is from the currentTile team's view; 4 - finalGain turns it to the first
        // team's view, so a win (3) while playing second returns 1.
        return (byte) (first == currentTile ? finalGain : 4 - finalGain);
    }

    /**
     * Plays round consecutiveWins and books the results. The 64 bytes of menuEntries (16 matches)
     * are set to -1 first so every round starts with an empty list.
     */
    private static void prepareRound() {
        counter = 0;
        for (int i = 0; i < 64; i++) {
            menuEntries[i] = -1;
        }
        if (consecutiveWins < 3) {
            // Two matches per group per round form a full round robin: round 0 pairs members (0,1)
            // and (2,3), round 1 (0,2) and (1,3), round 2 (0,3) and (1,2).
            for (int group = 0; group < cellCount / 4; group++) {
                byte firstResult = evaluatePair(group << 2, (group << 2) + consecutiveWins + 1);
                // A result r bumps the first team's field 5 - r (3 wins, 2 draws, 1 losses) and
                // the opponent's field r + 1; a win earns 3 points, a draw 1 each.
                cellStats[group << 2][5 - firstResult]++;
                cellStats[(group << 2) + consecutiveWins + 1][firstResult + 1]++;
                if (firstResult == 3) {
                    cellStats[group << 2][1] += 3;
                } else if (firstResult == 2) {
                    cellStats[group << 2][1]++;
                    cellStats[(group << 2) + consecutiveWins + 1][1]++;
                } else {
                    cellStats[(group << 2) + consecutiveWins + 1][1] += 3;
                }
                byte secondResult = evaluatePair((group << 2) + (4 - consecutiveWins) / 2,
                        (group << 2) + 3 - consecutiveWins / 2);
                cellStats[(group << 2) + (4 - consecutiveWins) / 2][5 - secondResult]++;
                cellStats[(group << 2) + 3 - consecutiveWins / 2][secondResult + 1]++;
                if (secondResult == 3) {
                    cellStats[(group << 2) + (4 - consecutiveWins) / 2][1] += 3;
                } else if (secondResult == 2) {
                    cellStats[(group << 2) + (4 - consecutiveWins) / 2][1]++;
                    cellStats[(group << 2) + 3 - consecutiveWins / 2][1]++;
                } else {
                    cellStats[(group << 2) + 3 - consecutiveWins / 2][1] += 3;
                }
            }
            // Groups are ranked after the last group round, or already after round 0 in mode 2
            // with hasBonus5.
            if (consecutiveWins == 2 && gameMode2 != 2 || consecutiveWins == 0 && gameMode2 == 2 && hasBonus5) {
                for (int group = 0; group < cellCount / 4; group++) {
                    byte[] points = new byte[4];
                    short[] differences = new short[4];
                    for (int member = 0; member < 4; member++) {
                        points[member] = cellStats[(group << 2) + member][1];
                        differences[member] = readShort(cellStats[(group << 2) + member], 5);
                    }
                    byte[] order = {0, 1, 2, 3};
                    // Rank the group by points, then by score difference.
                    for (int i = 0; i < 4; i++) {
                        for (int k = i + 1; k < 4; k++) {
                            if (points[i] < points[k] || points[i] == points[k] && differences[i] < differences[k]) {
                                byte pointsSwap = points[i];
                                points[i] = points[k];
                                points[k] = pointsSwap;
                                byte orderSwap = order[i];
                                order[i] = order[k];
                                order[k] = orderSwap;
                                short differenceSwap = differences[i];
                                differences[i] = differences[k];
                                differences[k] = differenceSwap;
                            }
                        }
                    }
                    // Only in the currentTile group: a team finishing third or fourth level with
                    // second on points and difference takes second place, and blockedMove records
                    // whether it ended outside the top two.
                    if (group << 2 <= currentTile && currentTile <= (group << 2) + 3) {
                        if (order[3] + (group << 2) == currentTile) {
                            if (points[3] == points[1] && differences[3] == differences[1]) {
                                byte orderSwap = order[3];
                                order[3] = order[1];
                                order[1] = orderSwap;
                            }
                        } else if (order[2] + (group << 2) == currentTile && points[2] == points[1]
                                && differences[2] == differences[1]) {
                            byte orderSwap = order[2];
                            order[2] = order[1];
                            order[1] = orderSwap;
                        }
                        if (order[0] + (group << 2) != currentTile && order[1] + (group << 2) != currentTile) {
                            blockedMove = true;
                        } else {
                            blockedMove = false;
                        }
                    }
                    pairIndex[(bracketSide % 2 << 4) + (group << 1)] = (byte) (order[0] + (group << 2));
                    pairIndex[(bracketSide % 2 << 4) + (group << 1) + 1] = (byte) (order[1] + (group << 2));
                }
                // Runners-up of the first cellCount / 8 groups are exchanged with the entry
                // cellCount / 4 positions on. With 32 slots positions 1 and 8 swap, so pairs read
                // two at a time give group 0's winner against group 4's winner and the two
                // runners-up against each other.
                for (int i = 0; i < cellCount / 8; i++) {
                    byte runnerUp = pairIndex[(bracketSide % 2 << 4) + (i << 1) + 1];
                    pairIndex[(bracketSide % 2 << 4) + (i << 1) + 1] = pairIndex[(bracketSide % 2 << 4) + (i << 1) + cellCount / 4];
                    pairIndex[(bracketSide % 2 << 4) + (i << 1) + cellCount / 4] = runnerUp;
                }
                return;
            }
        } else if (consecutiveWins < 7) {
            blockedMove = true;
            // Round 3 plays 2^3 = 8 matches, halving each round to one in round 6; winners are
            // packed at archiveD[round - 2], where the next round's pairs start.
            for (int match = 0; match < powerOfTwo(2, 6 - consecutiveWins); match++) {
                if (evaluatePair(pairIndex[archiveD[consecutiveWins - 3] + (match << 1)],
                        pairIndex[archiveD[consecutiveWins - 3] + (match << 1) + 1]) == 3) {
                    pairIndex[archiveD[consecutiveWins - 2] + match] = pairIndex[archiveD[consecutiveWins - 3] + (match << 1)];
                    if (pairIndex[archiveD[consecutiveWins - 3] + (match << 1)] == teamOrder[0]) {
                        blockedMove = false;
                    }
                } else {
                    pairIndex[archiveD[consecutiveWins - 2] + match] = pairIndex[archiveD[consecutiveWins - 3] + (match << 1) + 1];
                    if (pairIndex[archiveD[consecutiveWins - 3] + (match << 1) + 1] == teamOrder[0]) {
                        blockedMove = false;
                    }
                }
            }
            // The currentTile team's win, draw or loss count comes straight from the Match scores,
            // not from evaluatePair's return value.
            int difference = Match.player1.score - Match.player2.score;
            int result = 1;
            if (difference == 0) {
                result = 2;
            } else if (difference > 0) {
                result = 3;
            }
            cellStats[currentTile][5 - result]++;
        }
    }

    /**
     * Lists the coming round's pairings without playing them, leaving the score bytes at -1, and
     * stores the opponent of teamOrder[0] in teamOrder[1]. It uses the same positions as
     * prepareRound, so both must see the same consecutiveWins and pairIndex.
     */
    private static void buildPairTable() {
        counter = 0;
        for (int i = 0; i < 64; i++) {
            menuEntries[i] = -1;
        }
        if (consecutiveWins < 3) {
            for (int group = 0; group < cellCount >> 2; group++) {
                menuEntries[counter << 2] = (byte) (group << 2);
                menuEntries[(counter << 2) + 1] = (byte) ((group << 2) + consecutiveWins + 1);
                counter++;
                menuEntries[counter << 2] = (byte) ((group << 2) + (4 - consecutiveWins) / 2);
                menuEntries[(counter << 2) + 1] = (byte) ((group << 2) + 3 - consecutiveWins / 2);
                counter++;
            }
            // cellCount / 2 matches in all; the search stops at the first one containing
            // teamOrder[0], setting mirrored to !hasBonus5 when it plays first and to hasBonus5
            // when it plays second.
            for (int match = 0; match < cellCount >> 1; match++) {
                if (menuEntries[match << 2] == teamOrder[0]) {
                    teamOrder[1] = menuEntries[(match << 2) + 1];
                    mirrored = !hasBonus5;
                    return;
                }
                if (menuEntries[(match << 2) + 1] == teamOrder[0]) {
                    teamOrder[1] = menuEntries[match << 2];
                    mirrored = hasBonus5;
                    return;
                }
            }
            return;
        }
        if (consecutiveWins < 7) {
            for (int match = 0; match < powerOfTwo(2, 6 - consecutiveWins); match++) {
                menuEntries[counter << 2] = pairIndex[archiveD[consecutiveWins - 3] + (match << 1)];
                menuEntries[(counter << 2) + 1] = pairIndex[archiveD[consecutiveWins - 3] + (match << 1) + 1];
                if (menuEntries[counter << 2] == teamOrder[0]) {
                    teamOrder[1] = menuEntries[(counter << 2) + 1];
                    mirrored = !hasBonus5;
                } else if (menuEntries[(counter << 2) + 1] == teamOrder[0]) {
                    teamOrder[1] = menuEntries[counter << 2];
                    mirrored = hasBonus5;
                }
                counter++;
            }
        }
    }

    // The base is ignored; the result is always two to the given exponent.
    private static int powerOfTwo(int base, int exponent) {
        // An exponent of zero or below returns 1.
        int result = 1;
        for (int i = 0; i < exponent; i++) {
            result <<= 1;
        }
        return result;
    }

    /**
     * Back to round 0, with every team's statistics zeroed, strength included, and all bracket
     * positions marked empty.
     */
    private static void resetState() {
        consecutiveWins = 0;
        for (int team = 0; team < cellStats.length; team++) {
            for (int field = 0; field < 8; field++) {
                cellStats[team][field] = 0;
            }
        }
        for (int i = 0; i < pairIndex.length; i++) {
            pairIndex[i] = -1;
        }
    }

    /**
     * In swapMode source and target are slots whose contents are exchanged; otherwise source is a
     * team id moved into slot target, emptying any slot that held it. currentTile follows the
     * moved team and any drag ends.
     */
    private static void swapSlots(byte source, byte target) {
        byte previous = iconIndex[target];
        if (swapMode) {
            // Two empty slots: nothing changes and dragIndex is left as it was.
            if (iconIndex[target] == -1 && iconIndex[source] == -1) {
                return;
            }
            iconIndex[target] = iconIndex[source];
            iconIndex[source] = previous;
            if (iconIndex[source] != -1) {
                cellStats[source][0] = bufferY[iconIndex[source]];
            }
            if (currentTile == source || currentTile == target) {
                currentTile = currentTile == source ? target : source;
            }
        } else {
            // filledCount bookkeeping: moving a placed team onto an occupied slot frees one slot,
            // placing a new team into an empty slot fills one, and other cases leave the count
            // alone, which is why previous becomes 0 once the team is found.
            for (int slot = 0; slot < cellCount; slot++) {
                if (iconIndex[slot] == source) {
                    iconIndex[slot] = -1;
                    previous = 0;
                    if (slot == currentTile) {
                        currentTile = target;
                    }
                    if (iconIndex[target] != -1) {
                        filledCount--;
                    }
                }
            }
            iconIndex[target] = source;
            if (filledCount == 0) {
                currentTile = target;
            }
            if (previous == -1) {
                filledCount++;
            }
        }
        if (iconIndex[target] != -1) {
            cellStats[target][0] = bufferY[iconIndex[target]];
        }
        dragIndex = -1;
    }

    /**
     * Reloads the first count slots from dataBuffer and makes the slot holding team the
     * currentTile, the last match winning if it appears twice. currentRow is its group, so slot 9
     * gives row 2. filledCount is set only for a positive team id.
     */
    private static void restoreFrom(int team, int count) {
        for (int slot = 0; slot < count; slot++) {
            iconIndex[slot] = dataBuffer[slot];
            if (iconIndex[slot] == team) {
                currentTile = slot;
            }
        }
        currentRow = currentTile / 4;
        loadLevels();
        loadNames();
        if (team > 0) {
            filledCount = cellCount;
        }
    }

    private static void fillRemaining(boolean flag, int count) {
        // Special draw for 16 slots forcing team ids 13 and 23 in. If the currentTile slot (slot 0
        // when currentTile is negative) already holds one, the other goes to a random slot from 4
        // up.
        if (gameMode2 == 1 && cursorAnim == 7 && animTick == 0 && count == 16) {
            int fixed;
            int firstSlot;
            int secondSlot = (firstSlot = randomRange((fixed = iconIndex[currentTile >= 0 ? currentTile : 0] != 13
                    && iconIndex[currentTile >= 0 ? currentTile : 0] != 23 ? 0 : 1) != 0 ? 4 : 0,
                    count - 1)) < count - 1 ? firstSlot + 1 : firstSlot - 1;
            if (fixed != 0) {
                iconIndex[firstSlot] = (byte) (iconIndex[currentTile] == 13 ? 23 : 13);
            } else {
                iconIndex[firstSlot] = 13;
                // Otherwise 13 goes to a random slot and 23 is redrawn until it lands in a
                // different group of four than firstSlot.
                for (; firstSlot / 4 == secondSlot / 4; secondSlot = randomRange(1, count - 1)) {}
                iconIndex[secondSlot] = 23;
            }
        }
        int keyPosition = 0;
        // Random start for reading codeTables[2] in sequence; reading returns to index 0 after
        // position 30.
        int tablePosition = randomRange(0, codeTables[2].length);
        int spareIndex = 0;
        for (int slot = 0; slot < count; slot++) {
            if (iconIndex[slot] == -1) {
                int pick;
                int team;
                // Random modes draw pick from 0 to 31 and read codeTables[0] (modes 1/1),
                // codeTables[2] in order (modes 1/2) or keyTable; all other modes step through
                // keySequence two entries at a time.
                if (gameMode1 == 1 && (gameMode2 == 2 || gameMode2 == 1) || gameMode1 == 2 && gameMode2 == 4) {
                    pick = randomRange(0, 31);
                    if (gameMode1 == 1 && gameMode2 == 1) {
                        team = codeTables[0][pick];
                    } else if (gameMode1 == 1 && gameMode2 == 2) {
                        if (tablePosition < 30) {
                            team = codeTables[2][tablePosition];
                            tablePosition++;
                        } else {
                            tablePosition = 0;
                            team = codeTables[2][0];
                        }
                    } else {
                        team = keyTable[pick];
                    }
                } else {
                    keyPosition += 2;
                    pick = keyPosition % keySequence.length;
                    team = keySequence[pick];
                }
                int attempts = 0;
                while (true) {
                    boolean retry = false;
                    int other = 0;
                    while (other < count) {
                        // A candidate is rejected when any slot already holds it, when it is -1,
                        // or when isLevelUnlocked returns true for it.
                        if (iconIndex[other] != team && team != -1 && !isLevelUnlocked(team)) {
                            other++;
                            continue;
                        }
                        if (gameMode1 == 1 && (gameMode2 == 2 || gameMode2 == 1) || gameMode1 == 2 && gameMode2 == 4) {
                            // Replacements come from codeTables[3] in order for modes 1/2; random
                            // modes redraw for the first four attempts, then step pick by one
                            // modulo 31; the keySequence mode takes the next entry.
                            if (gameMode1 == 1 && gameMode2 == 2) {
                                team = codeTables[3][spareIndex];
                                spareIndex++;
                                retry = true;
                            } else {
                                if (attempts > 3) {
                                    pick = (pick + 1) % 31;
                                } else {
                                    pick = randomRange(0, 31);
                                }
                                if (gameMode1 == 1 && gameMode2 == 1) {
                                    team = codeTables[0][pick];
                                } else {
                                    team = keyTable[pick];
                                }
                                retry = true;
                                attempts++;
                            }
                        } else {
                            keyPosition++;
                            pick++;
                            team = keySequence[pick];
                            retry = true;
                            attempts++;
                        }
                        break;
                    }
                    if (!retry) {
                        iconIndex[slot] = (byte) team;
                        // filledCount is set only after the loop, so a fill that starts with no
                        // filled slots redraws currentTile for every slot it fills and keeps the
                        // last draw.
                        if (filledCount == 0) {
                            currentTile = randomRange(0, count - 1);
                        }
                        break;
                    }
                }
            } else if (gameMode1 == 2 && gameMode2 != 4) {
                for (int position = 0; position < keySequence.length; position++) {
                    if (keySequence[position] == iconIndex[slot]) {
                        keyPosition = position;
                        break;
                    }
                }
            }
        }
        loadLevels();
        loadNames();
        filledCount = cellCount;
    }

    /**
     * Zeroes the four counter arrays that buildSortedTables appends to its tables.
     */
    private static void clearCounters() {
        for (int i = 0; i < rankCounts.length; i++) {
            rankCounts[i] = 0;
        }
        for (int i = 0; i < scoresB.length; i++) {
            scoresB[i] = 0;
        }
        for (int i = 0; i < extraStats.length; i++) {
            extraStats[i] = 0;
        }
        for (int i = 0; i < extraFlags.length; i++) {
            extraFlags[i] = 0;
        }
    }

    /**
     * Builds three {value, tag} tables and sorts each by value. When includesOwn is set, the
     * ownSlot team's normal rows are left out and rows from rankCounts, scoresB and extraStats,
     * tagged with ownSlot, are added.
     */
    private static void buildSortedTables() {
        // Modes above 2 cover only the half of the slots at currentRow; includesOwn is set when
        // currentTile lies in that half.
        int teamCount = gameMode2 <= 2 ? cellCount : cellCount >> 1;
        int half = gameMode2 <= 2 ? 0 : cellCount >> 1;
        int ownSlot = currentTile;
        int includesOwn = 1;
        if (half != 0) {
            ownSlot = currentTile % half;
            includesOwn = currentRow == currentTile / half ? 1 : 0;
        }
        int[] sizes;
        (sizes = new int[3])[0] = (teamCount << 1) + (includesOwn != 0 ? 14 : 0);
        sizes[1] = teamCount + (includesOwn != 0 ? 15 : 0);
        sizes[2] = 10 + (includesOwn != 0 ? 11 : 0);
        (levelData2 = new short[3][][])[0] = new short[sizes[0]][2];
        levelData2[1] = new short[sizes[1]][2];
        levelData2[2] = new short[sizes[2]][2];
        for (int entry = 0; entry < sizes[0]; entry++) {
            // From ownSlot on, rows take the team one position later, entry / 2 + 1, so the own
            // team is skipped.
            if (entry >> 1 >= ownSlot && includesOwn != 0) {
                if (entry >> 1 >= ownSlot && entry < (teamCount << 1) - 2) {
                    if (entry % 2 == 0) {
                        levelData2[0][entry][0] = (short) (cellStats[currentRow * half + (entry + 2 >> 1)][7] / 3
                                + cellStats[currentRow * half + (entry + 2 >> 1)][7] % 3);
                        levelData2[0][entry][1] = 10;
                    } else {
                        levelData2[0][entry][0] = (short) (cellStats[currentRow * half + (entry + 2 >> 1)][7] / 3);
                        levelData2[0][entry][1] = 9;
                    }
                    levelData2[0][entry][1] |= entry + 2 >> 1 << 8;
                } else if (entry >= (teamCount << 1) - 2) {
                    levelData2[0][entry][1] = (short) (entry - ((teamCount << 1) - 2));
                    levelData2[0][entry][1] |= ownSlot << 8;
                    levelData2[0][entry][0] = rankCounts[entry - (teamCount << 1) + 2];
                }
            } else {
                // Score total [7] splits into two rows: total / 3 plus the remainder with code 10,
                // and total / 3 with code 9; a total of 8 gives 4 and 2.
                if (entry % 2 == 0) {
                    levelData2[0][entry][0] = (short) (cellStats[currentRow * half + (entry >> 1)][7] / 3
                            + cellStats[currentRow * half + (entry >> 1)][7] % 3);
                    levelData2[0][entry][1] = 10;
                } else {
                    levelData2[0][entry][0] = (short) (cellStats[currentRow * half + (entry >> 1)][7] / 3);
                    levelData2[0][entry][1] = 9;
                }
                levelData2[0][entry][1] |= entry >> 1 << 8;
            }
        }
        // One row per team, valued at half, rounded up, of a table-0 even row, which is read
        // before table 0 is sorted; the last 16 rows take scoresB when includesOwn is set.
        for (byte entry = 0; entry < sizes[1]; entry++) {
            if (entry >= ownSlot && includesOwn != 0) {
                if (entry >= ownSlot && entry < teamCount - 1) {
                    levelData2[1][entry][1] = (short) findSkillSlot(entry + 1);
                    levelData2[1][entry][1] |= entry + 1 << 8;
                    levelData2[1][entry][0] = (short) (levelData2[0][entry + 1 << 1][0] / 2
                            + levelData2[0][entry + 1 << 1][0] % 2);
                } else if (entry >= teamCount - 1) {
                    levelData2[1][entry][1] = (short) (entry - (teamCount - 1));
                    levelData2[1][entry][1] |= ownSlot << 8;
                    levelData2[1][entry][0] = scoresB[entry - (teamCount - 1)];
                }
            } else {
                levelData2[1][entry][1] = (short) findSkillSlot(entry);
                levelData2[1][entry][1] |= entry << 8;
                levelData2[1][entry][0] = (short) (levelData2[0][entry << 1][0] / 2 + levelData2[0][entry << 1][0] % 2);
            }
        }
        for (int table = 0; table < 3; table++) {
            // Filled on the last pass, after tables 0 and 1 are sorted: rows 0–4 copy the tags of
            // the top table-0 rows and rows 5–9 of the top table-1 rows, skipping tags of ownSlot,
            // each valued extraFlags plus 800.
            if (table == 2) {
                int source = 0;
                for (byte entry = 0; entry < sizes[2]; entry++) {
                    if (entry < 10) {
                        levelData2[2][entry][0] = (short) (extraFlags[entry] + 800);
                        if (entry == 5) {
                            source = 0;
                        }
                        // Tag bits 8–15 hold the team slot; source restarts at row 5 to read table
                        // 1 from its top.
                        for (; (levelData2[entry < 5 ? 0 : 1][source][1] >> 8 & 0xff) == ownSlot; source++) {}
                        levelData2[2][entry][1] = levelData2[entry < 5 ? 0 : 1][source][1];
                        source++;
                    } else {
                        levelData2[2][entry][1] = (short) (entry - 10);
                        levelData2[2][entry][1] |= ownSlot << 8;
                        levelData2[2][entry][0] = extraStats[entry - 10];
                    }
                }
            }
            // Sort the table by its first value, highest first.
            for (int i = 0; i < sizes[table]; i++) {
                for (int k = i + 1; k < sizes[table]; k++) {
                    // Whole row arrays are swapped, so each value keeps its tag.
                    if (levelData2[table][i][0] < levelData2[table][k][0]) {
                        short[] swap = levelData2[table][i];
                        levelData2[table][i] = levelData2[table][k];
                        levelData2[table][k] = swap;
                    }
                }
            }
        }
    }
}
