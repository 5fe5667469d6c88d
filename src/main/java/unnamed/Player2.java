/*
 * Runs a player sprite as a table-driven state machine over a tile map. load fills per-state frame
 * ranges, per-step images, durations and transitions, and per-key trigger lists from one stream,
 * and must run before any update because every step indexes those tables. Each interact call first
 * runs the current state's terrain checks, then handles the map event cells at the player's tile,
 * then tries a transition for the pressed key, and otherwise advances the current step by one
 * tick; onFrameEnd applies further per-state rules. state, frame, tick, facing and the pixel
 * position are shared by all helpers, and state changes only through setState and startFrame. draw
 * and getImageId pick the image for the current state and frame.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class Player2 {
    /**
     * Frames per state, indexed by state number (31 states); startFrame wraps frame modulo this
     * count, and a count of 0 or less leaves frame unwrapped.
     */
    private byte[] frameCounts;
    /**
     * Start index of each state's frames in the 118-entry step tables, read as an unsigned byte; a
     * step index is frameOffsets[state] + frame, so offset 40 and frame 2 give step 42.
     */
    private short[] frameOffsets;
    private byte[] frameImageIds;
    /**
     * Ticks a step lasts before advance hands it to startFrame; because tick is incremented before
     * the comparison, a value of 1 or less transitions on the first tick.
     */
    private byte[] frameDurations;
    /**
     * For key slot 0..8, the number of entries and the first index into slotStates/slotParams that
     * tryKeyMatch scans.
     */
    private byte[] lookupCounts;
    private byte[] lookupStarts;
    /**
     * Per key entry (74 of them): the state the entry applies to, and in slotParams the frame it
     * requires, where a negative value accepts any frame.
     */
    private byte[] slotStates;
    private byte[] slotParams;
    /**
     * Transition tables of 192 rows: rows 0..117 belong to frame steps and rows 118..191 to key
     * entries, which is why enterFrame adds 118 and load fills the two parts at different points
     * in the stream.
     */
    private byte[] nextStates;
    /**
     * Low 5 bits give a frame amount and bits 5..6 choose how startFrame applies it.
     */
    private byte[] stateFlags;
    /**
     * Pixel movement per row; moveX is multiplied by the facing sign, while moveY is added as is.
     */
    private byte[] moveX;
    private byte[] moveY;
    /**
     * A value of 0 or 2 sets facing to that value and 4 flips it; any other value keeps facing.
     */
    private byte[] facingModes;
    public int posX;
    public int posY;
    /**
     * Kept at 0 or 2 by the code here, so 1 - facing gives +1 or -1 and facing >> 1 gives 0 or 1.
     */
    public int facing;
    public int state;
    public int frame;
    /**
     * Ticks spent in the current step; setState and startFrame reset it to 0.
     */
    public int tick;
    public boolean onGround;
    public Board game;
    /**
     * Hazard index the player is engaged with, -1 for none; onFrameEnd only acts on values above
     * 0.
     */
    public int targetId;
    public int lastTargetId;
    /**
     * Y at which the current fall began, compared by tryLandFall against the landing height.
     */
    private int fallStartY;

    public Player2(Board game) {
        this.targetId = -1;
        this.lastTargetId = -1;
        this.fallStartY = 0;
        this.game = game;
        // Array sizes fix the table shapes load reads: 31 states, 9 key slots, 118 frame steps, 74
        // key entries, and 118 + 74 = 192 transition rows.
        this.frameCounts = new byte[31];
        this.frameOffsets = new short[31];
        this.lookupCounts = new byte[9];
        this.lookupStarts = new byte[9];
        this.frameImageIds = new byte[118];
        this.frameDurations = new byte[118];
        this.slotStates = new byte[74];
        this.slotParams = new byte[74];
        this.nextStates = new byte[192];
        this.stateFlags = new byte[192];
        this.moveX = new byte[192];
        this.moveY = new byte[192];
        this.facingModes = new byte[192];
    }

    public void load(DataInputStream dataInputStream) {
        // Stream order matters: state pairs, step images and durations, step transition rows, key
        // slot pairs, key entries, then key transition rows. Any exception ends loading silently,
        // so tables keep whatever was read before it and, after construction, zeros elsewhere.
        try {
            for (int i = 0; i < 31; ++i) {
                this.frameCounts[i] = dataInputStream.readByte();
                this.frameOffsets[i] = (short) dataInputStream.readUnsignedByte();
            }
            dataInputStream.readFully(this.frameImageIds);
            dataInputStream.readFully(this.frameDurations);
            dataInputStream.readFully(this.nextStates, 0, 118);
            dataInputStream.readFully(this.stateFlags, 0, 118);
            dataInputStream.readFully(this.moveX, 0, 118);
            dataInputStream.readFully(this.moveY, 0, 118);
            dataInputStream.readFully(this.facingModes, 0, 118);
            for (int i = 0; i < 9; ++i) {
                this.lookupCounts[i] = dataInputStream.readByte();
                this.lookupStarts[i] = dataInputStream.readByte();
            }
            dataInputStream.readFully(this.slotStates);
            dataInputStream.readFully(this.slotParams);
            dataInputStream.readFully(this.nextStates, 118, 74);
            dataInputStream.readFully(this.stateFlags, 118, 74);
            dataInputStream.readFully(this.moveX, 118, 74);
            dataInputStream.readFully(this.moveY, 118, 74);
            dataInputStream.readFully(this.facingModes, 118, 74);
        } catch (Exception ex) {
        }
    }

    /**
     * A checkpoint of 0 starts in state 29 and any other in state 3, both at frame 0 with tick
     * cleared and facing 0; position is not touched here.
     */
    public void reset(int checkpoint) {
        this.targetId = -1;
        this.lastTargetId = -1;
        this.facing = 0;
        if (checkpoint == 0) {
            this.setState(29, 0);
        } else {
            this.setState(3, 0);
        }
    }

    private void applyStep(int step) {
        switch (this.facingModes[step]) {
        case 0: {
            this.facing = 0;
            break;
        }
        case 2: {
            this.facing = 2;
            break;
        }
        case 4: {
            this.facing = 2 - this.facing;
            break;
        }
        }
        // Vertical movement is always applied; horizontal movement only when the tile moveX pixels
        // ahead, one pixel above posY, is not kind 0. An off-map probe returns -1, whose low bits
        // are 15, so it does not block. Facing is updated first, so the sign and the probe use the
        // new facing.
        this.posY += this.moveY[step];
        final int sign = 1 - this.facing;
        if ((this.probeTile(this.moveX[step], -1) & 0xF) != 0x0) {
            this.posX += this.moveX[step] * sign;
        }
    }

    /**
     * One tick of the current step: while tick is below the step's duration the step's movement
     * repeats each tick, and on the tick that reaches it startFrame follows the step's transition
     * row. With duration 3, ticks 1 and 2 move through applyStep and tick 3 transitions, applying
     * the movement once more.
     */
    private void advance(int state, final int frame) {
        ++this.tick;
        final int step = this.frameOffsets[state] + frame;
        if (this.tick >= this.frameDurations[step]) {
            this.startFrame(step);
        } else {
            this.applyStep(step);
        }
    }

    /**
     * Key entry e uses transition row 118 + e, so the entry's next state, flags and movement apply
     * just as a frame step's would.
     */
    private void enterFrame(final int slot) {
        this.startFrame(slot + 118);
    }

    /**
     * Entering state 10 or 11 from any other state records the current height, so tryLandFall can
     * measure the fall distance later.
     */
    public void setState(final int state, final int frame) {
        if ((state == 10 || state == 11) && this.state != 10 && this.state != 11) {
            this.fallStartY = this.posY;
        }
        this.state = state;
        this.frame = frame;
        this.tick = 0;
    }

    /**
     * Follows transition row step: it sets the next state, derives the new frame from the flags,
     * wraps it and applies the row's movement. Mode 0 sets frame to the amount, 32 adds it, 64
     * subtracts it and adds the new state's frame count so the result stays non-negative before
     * wrapping, and 96 keeps frame. Example: with count 4, frame 0 and flags 0x41 the result is 0
     * - 1 + 4 = 3; flags 0x21 from frame 3 gives 4, wrapped to 0.
     */
    private void startFrame(final int step) {
        if ((this.nextStates[step] == 10 || this.nextStates[step] == 11) && this.state != 10 && this.state != 11) {
            this.fallStartY = this.posY;
        }
        this.state = this.nextStates[step];
        final byte flags = this.stateFlags[step];
        this.tick = 0;
        switch (flags & 0x60) {
        case 0: {
            this.frame = (flags & 0x1F);
            break;
        }
        case 32: {
            this.frame += (flags & 0x1F);
            break;
        }
        case 64: {
            this.frame -= (flags & 0x1F);
            this.frame += this.frameCounts[this.state];
            break;
        }
        }
        // Only positive counts wrap, which avoids a division by zero for states with no frames.
        if (this.frameCounts[this.state] > 0) {
            this.frame %= this.frameCounts[this.state];
        }
        // Movement and facing come from the row just followed, not from the new state's first
        // step.
        this.applyStep(step);
    }

    // key codes '1'..'9' map to slots 0..8
    private int keyToSlot(final int key) {
        if (key > Canvas.KEY_NUM9 || key < Canvas.KEY_NUM1) {
            // 0xfffffff is the "no key" sentinel shared with tryKeyMatch.
            return 0xfffffff;
        }
        return key - Canvas.KEY_NUM1;
    }

    /**
     * Scans the key's slot entries in order; the first entry that matches the current state and
     * either accepts any frame (negative param) or names the exact current frame triggers its
     * transition. For example KEY_NUM3 gives slot 2, so entries lookupStarts[2] through
     * lookupStarts[2] + lookupCounts[2] - 1 are tried.
     */
    private boolean tryKeyMatch(final int key) {
        if (key == 0xfffffff) {
            return false;
        }
        final int slot = this.keyToSlot(key);
        if (slot == 0xfffffff) {
            return false;
        }
        final byte start = this.lookupStarts[slot];
        final byte count = this.lookupCounts[slot];
        int entry = start;
        int checked = 0;
        while (checked < count) {
            if (this.slotStates[entry] == this.state) {
                if (this.slotParams[entry] < 0) {
                    this.enterFrame(entry);
                    return true;
                }
                if (this.slotParams[entry] == this.frame) {
                    this.enterFrame(entry);
                    return true;
                }
            }
            ++checked;
            ++entry;
        }
        return false;
    }

    /**
     * When the tile 8 px ahead and 16 px above posY is kind 0, posX snaps to the centre of its
     * 16-px column (37 becomes 32 + 8 = 40), and states 7, 8 and 9 switch to 2 (frame 4), 5 and 6.
     * None of the target states is a later source, so at most one switch applies.
     */
    private boolean tryLand() {
        if ((this.probeTile(8, -16) & 0xF) == 0x0) {
            this.posX &= 0xFFF0;
            this.posX += 8;
            if (this.state == 7) {
                this.setState(2, 4);
            }
            if (this.state == 8) {
                this.setState(5, 0);
            }
            if (this.state == 9) {
                this.setState(6, 0);
            }
            return true;
        }
        return false;
    }

    /**
     * Centres posX when the tile 8 px ahead and 32 px above is kind 0. Otherwise, if the caller
     * landed, it enters state 20 at frame 1 and moves posX to a column edge: (2 - facing) * 8
     * gives +16 for facing 0 and +0 for facing 2, so 37 becomes 48 or 32.
     */
    private boolean tryStand(final boolean landed) {
        if ((this.probeTile(8, -32) & 0xF) == 0x0) {
            this.posX &= 0xFFF0;
            this.posX += 8;
            return true;
        }
        if (landed) {
            this.setState(20, 1);
            this.posX &= 0xFFF0;
            this.posX += (2 - this.facing) * 8;
        }
        return false;
    }

    /**
     * Tests two points 6 px either side of posX at 32 px above posY; if either lies off the map
     * (negative tile) or on a tile with palette value 0, it switches to state 5 frame 0 and
     * returns true. It reads the palette directly rather than through probeTile, so facing does
     * not shift the points.
     */
    private boolean checkLedge() {
        final int rightX = this.posX + 6;
        final int leftX = this.posX - 6;
        final int headY = this.posY - 32;
        final int tileX = this.game.playfield.pixelToTileX(rightX);
        final int tileY = this.game.playfield.pixelToTileY(headY);
        int tile = this.game.playfield.getTile(tileX, tileY);
        if (tile < 0) {
            this.setState(5, 0);
            return true;
        }
        if (TileMap.palette[tile] == 0) {
            this.setState(5, 0);
            return true;
        }
        tile = this.game.playfield.getTile(this.game.playfield.pixelToTileX(leftX), tileY);
        if (tile < 0) {
            this.setState(5, 0);
            return true;
        }
        if (TileMap.palette[tile] == 0) {
            this.setState(5, 0);
            return true;
        }
        return false;
    }

    private boolean tryLadderUp() {
        // Needs kind 1 or 2 both at posX and 4 px against the facing direction, the dx being
        // negated by the facing sign; it then enters state 10 centred on that second column.
        final int kind = this.probeTile(0, 0) & 0xF;
        if (kind == 1 || kind == 2) {
            final int probe = this.probeTile(-4, 0);
            final int nextKind = probe & 0xF;
            // Bits 4..15 of a probe result give the tile column, so column c gets centred at
            // c*16+8.
            final int column = probe >> 4 & 0xFFF;
            if (nextKind == 1 || nextKind == 2) {
                this.setState(10, 0);
                this.posX = (column << 4) + 8;
                return true;
            }
        }
        return false;
    }

    /**
     * Same as tryLadderUp, except the second probe is 8 px ahead in the facing direction.
     */
    private boolean tryLadderDown() {
        final int kind = this.probeTile(0, 0) & 0xF;
        if (kind == 1 || kind == 2) {
            final int probe = this.probeTile(8, 0);
            final int nextKind = probe & 0xF;
            final int column = probe >> 4 & 0xFFF;
            if (nextKind == 1 || nextKind == 2) {
                this.setState(10, 0);
                this.posX = (column << 4) + 8;
                return true;
            }
        }
        return false;
    }

    /**
     * Needs kind 1 or 2 at 8 px ahead on posY's row; for kind 1 the tile one row below must also
     * have palette value 1, and an off-map tile below fails for either kind. The player is then
     * put 4 px outside the probed column on the side it came from and turned round: column 5 gives
     * posX 76 for facing 0 or 100 for facing 2.
     */
    private boolean tryPipeEnter() {
        final int probe = this.probeTile(8, 0);
        final int kind = probe & 0xF;
        final int column = probe >> 4 & 0xFFF;
        final int row = probe >> 16 & 0xFFF;
        if (kind != 1 && kind != 2) {
            return false;
        }
        final int tile = this.game.playfield.getTile(column, row + 1);
        if (tile < 0) {
            return false;
        }
        if (TileMap.palette[tile] != 1 && kind != 2) {
            return false;
        }
        this.setState(22, 0);
        if (this.facing == 0) {
            this.posX = (column << 4) - 4;
        } else {
            this.posX = (column << 4) + 16 + 4;
        }
        this.facing = 2 - this.facing;
        return true;
    }

    /**
     * On kind 0 or 4 at the feet, posY drops to the top of its 16-px row (45 becomes 32); state is
     * left unchanged.
     */
    private boolean tryClearHead() {
        final int kind = this.probeTile(0, 0) & 0xF;
        if (kind == 0 || kind == 4) {
            this.posY &= 0xFFF0;
            return true;
        }
        return false;
    }

    /**
     * Landing check for a fall: on kind 0 or 4 it snaps to the tile row and stands in state 2. A
     * drop of 64 or more pixels counts a hit, and three hits set deathCause to 0.
     */
    private boolean tryLandFall() {
        final int kind = this.probeTile(0, 0) & 0xF;
        if (kind == 0 || kind == 4) {
            this.setState(2, 0);
            this.posY &= 0xFFF0;
            // Example: a fall that started at y 100 and snapped to 176 drops 76 pixels and counts
            // a hit; one ending at 160 drops 60 and does not.
            if (this.posY - this.fallStartY >= 64) {
                ++this.game.hitsTaken;
                if (this.game.hitsTaken >= 3) {
                    this.game.deathCause = 0;
                }
                this.fallStartY = -1;
            }
            return true;
        }
        return false;
    }

    /**
     * Centres posX unless the tile 8 px ahead and 32 px above is kind 2; an off-map probe (-1,
     * kind 15) also centres.
     */
    private boolean tryFallOff() {
        if ((this.probeTile(8, -32) & 0xF) != 0x2) {
            this.posX &= 0xFFF0;
            this.posX += 8;
            return true;
        }
        return false;
    }

    /**
     * Kind 3 at the feet starts state 23 with posX centred in its column.
     */
    private boolean tryBounce() {
        if ((this.probeTile(0, 0) & 0xF) == 0x3) {
            this.setState(23, 0);
            this.posX &= 0xFFF0;
            this.posX += 8;
            return true;
        }
        return false;
    }

    /**
     * Kind 4 at the feet does what tryBounce does and also moves posY by 16 px, one tile row.
     */
    private boolean tryRise() {
        if ((this.probeTile(0, 0) & 0xF) == 0x4) {
            this.setState(23, 0);
            this.posX &= 0xFFF0;
            this.posX += 8;
            this.posY += 16;
            return true;
        }
        return false;
    }

    /**
     * Resolves state 23: on kind 3 nothing changes; kind 4 gives state 2 frame 5, and every other
     * kind, including off-map, gives state 3 frame 0. posY then snaps to its row top, plus one row
     * for kinds 1 and 2, so 45 becomes 48.
     */
    private boolean tryHitBlock() {
        final int kind = this.probeTile(0, 0) & 0xF;
        if (kind == 3) {
            return false;
        }
        if (kind == 4) {
            this.setState(2, 5);
        } else {
            this.setState(3, 0);
        }
        this.posY &= 0xFFF0;
        if (kind == 1 || kind == 2) {
            this.posY += 16;
        }
        return true;
    }

    /**
     * Enters state 10 at frame 0 when the tile 16 px above posY at posX is kind 0.
     */
    private boolean trySpring() {
        if ((this.probeTile(0, -16) & 0xF) == 0x0) {
            this.setState(10, 0);
            return true;
        }
        return false;
    }

    /**
     * When the tile 8 px ahead and 16 px above is kind 0, posX moves to the centre of the column
     * before it, on the side the player came from: column 5 gives 72 for facing 0 and 104 for
     * facing 2. State is unchanged.
     */
    private boolean trySlide() {
        final int probe = this.probeTile(8, -16);
        final int kind = probe & 0xF;
        final int column = probe >> 4 & 0xFFF;
        if (kind == 0) {
            if (this.facing == 0) {
                this.posX = (column << 4) - 8;
            } else {
                this.posX = (column << 4) + 24;
            }
            return true;
        }
        return false;
    }

    // packs the tile kind (low 4 bits), tile x (from bit 4) and tile y (from bit 16); -1 outside the map
    private int probeTile(final int dx, final int dy) {
        final int sign = 1 - this.facing;
        // dx is mirrored by the facing sign, and facing 2 also shifts one pixel left, so facing 2
        // at posX 32 with dx 0 probes x 31 rather than 32.
        final int x = this.posX + dx * sign - (this.facing >> 1);
        final int y = this.posY + dy;
        final int tileX = this.game.playfield.pixelToTileX(x);
        final int tileY = this.game.playfield.pixelToTileY(y);
        final int tile = this.game.playfield.getTile(tileX, tileY);
        if (tile < 0) {
            return -1;
        }
        // Callers mask the kind with 0xF and the column and row with 0xFFF, so palette values are
        // expected within 0..15 and tile coordinates within 12 bits.
        return TileMap.palette[tile] + (tileX << 4) + (tileY << 16);
    }

    /**
     * Terrain checks for the current state, run first by interact; a true result ends that update
     * before events and keys are looked at. In states 10 to 13 only tryBounce can return true; the
     * other checks there run for their effects and leave done false, so the update goes on with a
     * possibly changed state and position.
     */
    private boolean stepState() {
        boolean done = false;
        switch (this.state) {
        case 1: {
            // The result is not used here.
            this.game.hazards.findFirstActive();
            break;
        }
        case 3:
        case 4: {
            this.posY &= 0xFFF0;
            // tryBounce's result is dropped, so done reflects only tryLadderUp.
            this.tryBounce();
            done = this.tryLadderUp();
            break;
        }
        case 5: {
            done = this.tryRise();
            if (!done) {
                done |= this.tryPipeEnter();
                break;
            }
            break;
        }
        case 6: {
            done = this.tryRise();
            if (!done) {
                done |= this.tryPipeEnter();
                break;
            }
            break;
        }
        case 7: {
            this.posY &= 0xFFF0;
            // tryStand is told whether tryLand snapped, and only in that case may it switch to
            // state 20.
            this.tryStand(this.tryLand());
            done = this.tryLadderUp();
            break;
        }
        case 27: {
            this.posY &= 0xFFF0;
            this.tryStand(this.tryLand());
            done = this.tryLadderUp();
            break;
        }
        case 8: {
            done = this.tryRise();
            if (!done) {
                // The non-short-circuit | runs all three checks even after one succeeds, so each
                // later check sees the state and position the earlier ones left.
                done = (this.tryLand() | this.tryPipeEnter() | this.tryLadderDown());
                break;
            }
            break;
        }
        case 9: {
            done = this.tryRise();
            if (!done) {
                done = (this.tryLand() | this.tryPipeEnter() | this.tryLadderDown());
                break;
            }
            break;
        }
        case 10: {
            done = this.tryBounce();
            if (!done) {
                this.trySpring();
                this.trySlide();
                done = false;
                this.tryLandFall();
                break;
            }
            break;
        }
        case 11: {
            done = this.tryBounce();
            if (!done) {
                this.trySpring();
                this.trySlide();
                done = false;
                this.tryLandFall();
                break;
            }
            break;
        }
        case 12: {
            done = this.tryBounce();
            if (!done) {
                this.trySpring();
                this.trySlide();
                done = false;
                break;
            }
            break;
        }
        case 13: {
            done = this.tryBounce();
            if (!done) {
                this.trySpring();
                this.trySlide();
                done = false;
                break;
            }
            break;
        }
        case 19: {
            this.tryFallOff();
            break;
        }
        case 23: {
            done = this.tryHitBlock();
            break;
        }
        case 29: {
            done = this.tryLadderUp();
            break;
        }
        }
        return done;
    }

    /**
     * A stage equal to the last index given by sizes[0] finishes the level and resets checkpoint
     * to 0; any other stage becomes the checkpoint. It always returns true, so handleEvent reports
     * the event as handled.
     */
    private boolean advanceStage(final int stage) {
        if (stage == this.game.mapData.sizes[0] - 1) {
            this.game.checkpoint = 0;
            this.game.finishLevel();
        } else {
            this.game.checkpoint = stage;
        }
        return true;
    }

    /**
     * Applies only when turnFacings[id] * 2 equals facing, so a stored 0 matches facing 0 and 1
     * matches facing 2. The player enters state 20, posX goes to a column edge (+16 for facing 0,
     * +0 for facing 2) and posY to the top of the next row down, so 45 becomes 48.
     */
    private boolean tryTurn(final int id) {
        final byte side = this.game.mapData.turnFacings[id];
        if (side * 2 != this.facing) {
            return false;
        }
        this.setState(20, 0);
        this.posX &= 0xFFF0;
        this.posX += 16 - this.facing * 8;
        this.posY &= 0xFFF0;
        this.posY += 16;
        return true;
    }

    /**
     * id is not read; the player enters state 19 and posY snaps to the top of the next row down.
     */
    private boolean tryWalkOff(final int id) {
        this.setState(19, 0);
        this.posY &= 0xFFF0;
        this.posY += 16;
        return true;
    }

    /**
     * Direction 0 moves state 24 to 25 (only at frame 1) and brings 26 back to 24 frame 2;
     * direction 1 swaps the roles of 25 and 26. Returning to 24 snaps posY to its row top. State
     * 24 at another frame returns true without a change, while any other state or direction
     * returns false.
     */
    private boolean tryWarp(final int id) {
        switch (this.game.mapData.warpDirections[id]) {
        case 0: {
            switch (this.state) {
            case 24: {
                if (this.frame == 1) {
                    this.setState(25, 0);
                    break;
                }
                break;
            }
            case 26: {
                this.setState(24, 2);
                this.posY &= 0xFFF0;
                break;
            }
            default:
                return false;
            }
            break;
        }
        case 1: {
            switch (this.state) {
            case 24: {
                if (this.frame == 1) {
                    this.setState(26, 0);
                    break;
                }
                break;
            }
            case 25: {
                this.setState(24, 2);
                this.posY &= 0xFFF0;
                break;
            }
            default:
                return false;
            }
            break;
        }
        default:
            return false;
        }
        return true;
    }

    /**
     * A storyFlags value of exactly 1 is passed as true; any other value is passed as false.
     */
    private boolean triggerEvent(final int id) {
        this.game.showStory(this.game.mapData.storyIds[id], this.game.mapData.storyFlags[id] == 1);
        return true;
    }

    /**
     * Dispatches one map cell by state and by the record's kind. A cell whose bit in mapData.flags
     * is already set is skipped, and only kinds 5 and 6 set that bit, so those fire once while
     * stage, turn, walk-off and warp records can fire on every visit. Combinations not listed
     * return false.
     */
    private boolean handleEvent(final int cell) {
        if (cell < 0) {
            return false;
        }
        if (!Board.isBitClear(this.game.mapData.flags, cell)) {
            return false;
        }
        // cellLinks maps the cell to a record index that selects both the kind and the id.
        final short record = this.game.mapData.cellLinks[cell];
        final byte kind = this.game.mapData.kinds[record];
        final byte id = this.game.mapData.ids[record];
        switch (this.state) {
        case 3: {
            switch (kind) {
            case 5: {
                this.game.mapData.processEvent(record);
                Board.setBit(this.game.mapData.flags, cell);
                return true;
            }
            case 6: {
                this.triggerEvent(id);
                Board.setBit(this.game.mapData.flags, cell);
                return true;
            }
            }
            break;
        }
        case 7: {
            switch (kind) {
            case 0: {
                return this.advanceStage(id);
            }
            case 5: {
                this.game.mapData.processEvent(record);
                Board.setBit(this.game.mapData.flags, cell);
                return true;
            }
            case 6: {
                this.triggerEvent(id);
                Board.setBit(this.game.mapData.flags, cell);
                return true;
            }
            }
            break;
        }
        case 10: {
            switch (kind) {
            case 0: {
                return this.advanceStage(id);
            }
            case 1: {
                return this.tryTurn(id);
            }
            }
            break;
        }
        case 11: {
            switch (kind) {
            case 0: {
                return this.advanceStage(id);
            }
            case 1: {
                return this.tryTurn(id);
            }
            }
            break;
        }
        case 12: {
            switch (kind) {
            case 1: {
                return this.tryTurn(id);
            }
            case 2: {
                return this.tryWalkOff(id);
            }
            }
            break;
        }
        case 13: {
            switch (kind) {
            case 1: {
                return this.tryTurn(id);
            }
            case 2: {
                return this.tryWalkOff(id);
            }
            }
            break;
        }
        case 23: {
            switch (kind) {
            case 0: {
                return this.advanceStage(id);
            }
            }
            break;
        }
        case 24: {
            switch (kind) {
            case 3: {
                return this.tryWarp(id);
            }
            }
            break;
        }
        case 25: {
            switch (kind) {
            case 3: {
                return this.tryWarp(id);
            }
            }
            break;
        }
        case 26: {
            switch (kind) {
            case 3: {
                return this.tryWarp(id);
            }
            }
            break;
        }
        case 29: {
            switch (kind) {
            case 5: {
                this.game.mapData.processEvent(record);
                Board.setBit(this.game.mapData.flags, cell);
                return true;
            }
            }
            break;
        }
        }
        return false;
    }

    public void interact(final int key) {
        if (this.stepState()) {
            return;
        }
        boolean done = false;
        final int tileY = this.game.playfield.pixelToTileY(this.posY);
        // The tile column uses the same one-pixel shift for facing 2 as probeTile.
        final int tileX = this.game.playfield.pixelToTileX(this.posX - (this.facing >> 1));
        int cell = 0;
        while (true) {
            // findCell gets the last match plus one, so each pass resumes the search after the
            // previous cell, and a negative result ends the loop.
            cell = this.game.mapData.findCell(tileX, tileY, cell);
            if (cell < 0) {
                break;
            }
            // done starts false and is only ever assigned inside the true branch, so every event is
            // handled but the result never stops the update here.
            if (done) {
                done = this.handleEvent(cell);
            } else {
                this.handleEvent(cell);
            }
            ++cell;
        }
        if (done) {
            return;
        }
        // A matched key transition takes the place of this update's step advance.
        if (this.tryKeyMatch(key)) {
            return;
        }
        this.advance(this.state, this.frame);
    }

    /**
     * Per-state follow-ups, run separately from interact.
     */
    public void onFrameEnd() {
        switch (this.state) {
        case 3: {
            // checkLedge may switch to state 5, which is why the swap below checks state again. A
            // targetId above 0 has its hazard set to animation 2 frame 0 and is then released.
            this.checkLedge();
            if (this.targetId > 0) {
                this.game.hazards.setAnim(this.targetId, 2, 0);
                this.targetId = -1;
            }
            this.lastTargetId = -1;
            // game.selected 1 moves state 3 to 4 and 0 moves state 4 back to 3, keeping the frame.
            if (this.state == 3 && this.game.selected == 1) {
                this.setState(4, this.frame);
                break;
            }
            break;
        }
        case 4: {
            this.checkLedge();
            if (this.targetId > 0) {
                this.game.hazards.setAnim(this.targetId, 2, 0);
                this.targetId = -1;
            }
            this.lastTargetId = -1;
            if (this.state == 4 && this.game.selected == 0) {
                this.setState(3, this.frame);
                break;
            }
            break;
        }
        case 5: {
            this.lastTargetId = -1;
            if (this.game.selected == 1) {
                this.setState(6, this.frame);
                break;
            }
            break;
        }
        // No break: state 17 continues into the state 16 case and so also runs tryClearHead; at
        // frame 2 it first asks the engine for state 19 and pauses the clock.
        case 17: {
            if (this.frame == 2) {
                this.game.engine.requestState(19);
                this.game.pauseClock();
            }
        }
        case 16: {
            this.tryClearHead();
            break;
        }
        case 27: {
            // State 27 returns to state 3 once a target above 0 has a hazard animation other than
            // 1.
            if (this.targetId <= 0) {
                break;
            }
            if (this.game.hazards.anim[this.targetId] == 1) {
                break;
            }
            this.setState(3, 0);
            this.targetId = -1;
            break;
        }
        case 13: {
            this.trySpring();
            break;
        }
        case 14:
        case 15: {
            // Each call made in state 14 or 15 at frame 0 counts a shot and plays the shot sound.
            if (this.frame == 0) {
                this.game.shotsFired++;
                this.game.engine.shotSound.playOnce();
                break;
            }
            break;
        }
        }
    }

    /**
     * Same step lookup as draw, without the facing image offset.
     */
    public int getImageId() {
        final int step = this.frameOffsets[this.state] + this.frame;
        return this.frameImageIds[step];
    }

    public int draw(final Graphics graphics) {
        final int screenX = this.game.playfield.toScreenX(this.posX);
        final int screenY = this.game.playfield.toScreenY(this.posY);
        final int step = this.frameOffsets[this.state] + this.frame;
        final byte imageId = this.frameImageIds[step];
        // Facing 2 selects the image 82 ids after the frame's own id.
        this.game.sprites.selectImage(imageId + 82 * (this.facing >> 1));
        // posX is the horizontal centre of the sprite and posY its bottom.
        graphics.drawImage(this.game.sprites.currentImage, screenX, screenY, Graphics.HCENTER | Graphics.BOTTOM);
        // The return value is always 0.
        return 0;
    }
}
