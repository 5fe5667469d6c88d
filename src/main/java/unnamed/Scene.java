/*
 * Runs the scripted sprites of a level: load reads per-type tables once from a stream, and each
 * instance keeps per-sprite state built from the board's map data. Each tick, update culls sprites
 * against the view, tests them against the player and fires event slots; advance steps animation
 * and scripted motion and applies contact effects; render draws sprites, their overlays and the
 * player at its stacking position. Motion entries 0..68 are reached through frameData plus frame,
 * and entries 69..84 through event slots found by findSlot. advance, triggerEffect and
 * findFirstActive read the visible and overlapping sets that update rebuilds, and the player and
 * Board fields are changed directly.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class Scene {

    /**
     * Per-type pixel offsets added to a sprite's position when drawing and when update builds its
     * frame box; load fills one entry for each of the 10 types.
     */
    public static byte[ ] offsetX;
    public static byte[ ] offsetY;
    public static byte[ ] stepTable;
    public static byte[ ] pivotTable;
    /**
     * With slotStart, gives each type a run of event slots: findSlot scans slotStart[type] up to
     * slotStart[type] + slotCount[type] - 1.
     */
    public static byte[ ] slotCount;
    /**
     * Per-type bits read by isFlagSet: bit 0 enables findFirstActive, bit 4 the contact slot, bits
     * 5 and 6 the x and y bound slots, bit 7 the slot fired once contact ends.
     */
    public static short[ ] flags;
    public static short[ ] slotStart;
    /**
     * frameCount and frameData are both indexed type * 8 + anim: the frame count used to wrap
     * frames, and the first motion entry of that animation.
     */
    public static byte[ ] frameCount;
    public static short[ ] frameData;
    /**
     * imageIndex and frameDelay are indexed by motion entry 0..68: the image to draw and the
     * number of ticks the entry lasts.
     */
    public static byte[ ] imageIndex;
    public static byte[ ] frameDelay;
    /**
     * Per slot: slotKind is the event number, slotType the anim the sprite must be in, slotParam
     * the required frame or a negative value for any frame.
     */
    public static byte[ ] slotKind;
    public static byte[ ] slotType;
    public static byte[ ] slotParam;
    /**
     * Motion entry tables with 85 entries: 0..68 for animation frames and 69..84 for event slots.
     * animIndex and modeFlags give the next anim and frame, the dir, dx and dy flags turn and
     * move, and the sign of stopFlags grounds or releases the sprite.
     */
    private static byte[ ] animIndex;
    private static byte[ ] modeFlags;
    private static byte[ ] dxFlags;
    private static byte[ ] dyFlags;
    private static byte[ ] dirFlags;
    private static byte[ ] stopFlags;
    public byte spriteCount;
    /**
     * One bit per sprite: sprite i is bit i & 7 of byte i >> 3, so 20 sprites need 3 bytes; the
     * loops below track i & 7 in mask.
     */
    public byte[ ] active;
    /**
     * overlapping and visible are rebuilt on every update, while touched lasts across ticks so
     * update can tell when contact ends.
     */
    public byte[ ] overlapping;
    public byte[ ] touched;
    public byte[ ] visible;
    /**
     * Set or cleared by applyMotion from the stop flag; overlays, contact tests and counters act
     * only on grounded sprites.
     */
    public byte[ ] grounded;
    /**
     * reset sets these to cell coordinates times 16, and update compares them with the scroll
     * position times 16.
     */
    public int[ ] posX;
    public int[ ] posY;
    public byte[ ] anim;
    public byte[ ] frame;
    /**
     * x steps use the factor 1 - direction, so 0 steps +x and 2 steps -x; render adds 82 to the
     * image index when direction is 2.
     */
    public byte[ ] direction;
    /**
     * Ticks spent in the current motion entry; advance compares it with frameDelay, and setAnim
     * and initSprite set it back to 0.
     */
    public byte[ ] ticks;
    public Board game;
    private TileData data;
    private Player2 player;
    public int capacity;
    /**
     * Swing offset of a type 5 sprite; updateCounter keeps it odd and moves it between -31 and 21.
     */
    public byte[ ] timer;
    public byte[ ] buffer;
    /**
     * For types 1 and 4, ticks since the sprite was grounded; for type 5 its sign picks the swing
     * direction.
     */
    public byte[ ] stepCount;
    public byte[ ] bitmask;


    /**
     * The stream layout is fixed: for each type, 4 offset bytes, 8 frame counts, 8 frame bases,
     * slot count, flags and slot start, then the bulk tables. Arrays are allocated before the try,
     * so a failing read leaves all later entries at zero because the exception is dropped.
     */
    public static void load(DataInputStream stream) {
        int entity;
        offsetX = new byte[ 10];
        offsetY = new byte[ 10];
        stepTable = new byte[ 10];
        pivotTable = new byte[ 10];
        slotCount = new byte[ 10];
        flags = new short[ 10];
        slotStart = new short[ 10];
        frameCount = new byte[ 80];
        frameData = new short[ 80];
        imageIndex = new byte[ 69];
        frameDelay = new byte[ 69];
        slotKind = new byte[ 16];
        slotType = new byte[ 16];
        slotParam = new byte[ 16];
        animIndex = new byte[ 85];
        modeFlags = new byte[ 85];
        dxFlags = new byte[ 85];
        dyFlags = new byte[ 85];
        dirFlags = new byte[ 85];
        stopFlags = new byte[ 85];
        try {
            for (entity = 0; entity < 10; ++entity) {
                Scene.offsetX[ entity] = stream.readByte();
                Scene.offsetY[ entity] = stream.readByte();
                Scene.stepTable[ entity] = stream.readByte();
                Scene.pivotTable[ entity] = stream.readByte();
                for (int animation = 0; animation < 8; ++animation) {
                    // entity << 3 is entity * 8, so type 2 anim 3 lands at index 19.
                    Scene.frameCount[ animation + (entity << 3)] = stream.readByte();
                }
                for (int frame = 0; frame < 8; ++frame) {
                    Scene.frameData[ frame + (entity << 3)] = stream.readShort();
                }
                Scene.slotCount[ entity] = stream.readByte();
                Scene.flags[ entity] = stream.readShort();
                Scene.slotStart[ entity] = stream.readShort();
            }
            // The tables follow each other in the stream, so each bulk read must fill its whole
            // range before the next starts.
            stream.readFully(Scene.frameDelay);
            stream.readFully(Scene.imageIndex);
            // The motion tables are read in two passes: frame entries 0..68 here, then after the
            // slot tables, entries 69..84 that applySlot reaches as slot + 69.
            stream.readFully(Scene.animIndex, 0, 69);
            stream.readFully(Scene.modeFlags, 0, 69);
            stream.readFully(Scene.dxFlags, 0, 69);
            stream.readFully(Scene.dyFlags, 0, 69);
            stream.readFully(Scene.dirFlags, 0, 69);
            stream.readFully(Scene.stopFlags, 0, 69);
            stream.readFully(Scene.slotKind);
            stream.readFully(Scene.slotType);
            stream.readFully(Scene.slotParam);
            stream.readFully(Scene.animIndex, 69, 16);
            stream.readFully(Scene.modeFlags, 69, 16);
            stream.readFully(Scene.dxFlags, 69, 16);
            stream.readFully(Scene.dyFlags, 69, 16);
            stream.readFully(Scene.dirFlags, 69, 16);
            stream.readFully(Scene.stopFlags, 69, 16);
        } catch (Exception ex) {}
    }


    /**
     * Adding the sprite's frame to this base gives its motion entry; type 1 anim 2 reads
     * frameData[10].
     */
    public static int getFrameData(int entity, int animation) {
        return Scene.frameData[ (entity << 3) + animation];
    }


    /**
     * With flags[type] = 0x0090, flag 4 and flag 7 are set and flag 0 is not.
     */
    public static boolean isFlagSet(int entity, int flag) {
        return (Scene.flags[ entity] & (1 << flag)) > 0;
    }


    /**
     * game.mapData and game.player must already be set; every per-sprite array is sized from
     * data.sizes[4].
     */
    public Scene(Board game) {
        this.game = game;
        data = game.mapData;
        player = game.player;
        spriteCount = data.sizes[ 4];
        active = new byte[ this.spriteCount / 8 + 1];
        overlapping = new byte[ this.spriteCount / 8 + 1];
        visible = new byte[ this.spriteCount / 8 + 1];
        touched = new byte[ this.spriteCount / 8 + 1];
        grounded = new byte[ this.spriteCount / 8 + 1];
        anim = new byte[ this.spriteCount];
        frame = new byte[ this.spriteCount];
        posX = new int[ this.spriteCount];
        posY = new int[ this.spriteCount];
        direction = new byte[ this.spriteCount];
        ticks = new byte[ this.spriteCount];
        allocate( );
    }


    /**
     * Only cells whose linked kind is 4 place a sprite; since active is cleared first, sprites
     * with no such cell stay inactive. grounded is cleared so no overlay or contact happens until
     * a motion entry grounds the sprite.
     */
    public void reset( ) {
        Board.clearAll(active);
        for (int i = 0; i < data.cellCount; ++i) {
            short j = data.cellLinks[ i];
            if (data.kinds[ j] == 4) {
                byte index = data.ids[ j];
                Board.clearBit(grounded, index);
                anim[ index] = data.startAnims[ index];
                frame[ index] = data.startFrames[ index];
                posX[ index] = data.cellX[ i] << 4;
                posY[ index] = data.cellY[ i] << 4;
                Board.setBit(active, index);
            }
        }
    }


    /**
     * The player is drawn first when lastTargetId is -2, right after the sprite whose index equals
     * it, or last when it is -1. Only sprites both active and visible are drawn.
     */
    public void render(Graphics g) {
        if (player.lastTargetId == -2) {
            player.draw(g);
        }
        int originX = game.playfield.toScreenX(0);
        int originY = game.playfield.toScreenY(0);
        int mask = 0;
        for (int i = 0; i < spriteCount; ++i, ++mask, mask &= 7) {
            if ((active[ i >> 3] & 1 << mask) != 0 && (visible[ i >> 3] & 1 << mask) != 0) {
                byte type = data.spriteTypes[ i];
                int base = Scene.getFrameData(type, anim[ i]);
                byte index = Scene.imageIndex[ base + frame[ i]];
                int x = posX[ i] + originX + Scene.offsetX[ type];
                int y = posY[ i] + originY + Scene.offsetY[ type];
                game.sprites.selectImage(index + (direction[ i] >> 1) * 82);
                // posX/posY name the bottom-centre of the frame.
                g.drawImage(game.sprites.currentImage, x, y, Graphics.HCENTER | Graphics.BOTTOM);
                // Overlays are drawn only for grounded sprites. They are drawn from the
                // frame's top-left corner.
                if (!Board.isBitClear(grounded, i)) {
                    // x and y move from the anchor to the frame's top-left: a 20 by 30 frame
                    // anchored at (100, 200) gives (90, 170).
                    int width = game.sprites.getFrameWidth(index);
                    x -= width >> 1;
                    int height = game.sprites.getFrameHeight(index);
                    y -= height;
                    switch (type) {
                        // Type 1 draws a 16-pixel line at y + 5 that moves 8 pixels further out
                        // each step: stepCount 2 facing 0 draws from x + 24 to x + 40.
                        case 1: {
                            g.setColor(0xFFFFAA);
                            if (direction[ i] == 0) {
                                g.drawLine(x + stepCount[ i] * 8 + 8, y + 5, x + stepCount[ i] * 8 + 8 + 16, y + 5);
                                break;
                            }
                            // The other direction mirrors it to the left, from x - 8n - 8 to x -
                            // 8n + 8.
                            g.drawLine(x - stepCount[ i] * 8 - 8, y + 5, x - stepCount[ i] * 8 + 8, y + 5);
                            break;
                        }
                        case 5: {
                            // Type 5 draws a wedge hanging 36 pixels below (x + 8, y + 11) whose
                            // far end shifts with timer.
                            drawBar(g, i, x + 8, y + 11, 36, timer[ i], 2030108416);
                            break;
                        }
                        case 4: {
                            // stepCount & 2 changes every two steps, so the beam alternates
                            // between 0xFF and 0xFFFF.
                            if ((stepCount[ i] & 2) > 0) {
                                g.setColor(0xFF);
                            } else {
                                g.setColor(0xFFFF);
                            }
                            // These rectangles are the same beams that update tests for anims 0, 1
                            // and 2.
                            switch (anim[ i]) {
                                case 0: {
                                    g.fillRect(x + 8, y + 10, 2, 38);
                                    break;
                                }
                                case 1: {
                                    g.fillRect(x + 10, y + 7, 38, 2);
                                    break;
                                }
                                case 2: {
                                    g.fillRect(x + 6 - 38, y + 7, 38, 2);
                                    break;
                                }
                            }
                            break;
                        }
                        case 9: {
                            g.setColor(0xFF0000);
                            // Type 9 fills a 16-pixel band from the screen's left edge to the
                            // sprite's left edge.
                            g.fillRect(0, y, x, 16);
                        }
                    }
                }
            }
            // The player is drawn right after the sprite it is attached to
            if (i == player.lastTargetId) {
                player.draw(g);
            }
        }
        if (player.lastTargetId == -1) {
            player.draw(g);
        }
    }


    /**
     * Returns true only when a facing sprite within 64 pixels horizontally has open tiles (palette
     * 1) all along the line to the player at the player's mid-height. The player must also be
     * vertically inside the sprite's band. States 16, 17, 28 and anim 6 never collide.
     */
    private boolean checkCollision(int sprite, int type, int playerX, int playerY, int playerBottomY, int spriteX, int spriteY, int height) {
        boolean flag = false;
        if (player.state == 28) {
            return flag;
        }
        if (player.state == 16) {
            return flag;
        }
        if (player.state == 17) {
            return flag;
        }
        if (anim[ sprite] == 6) {
            return flag;
        }
        // In states 14 and 15, onGround works as a latch: frame 0 clears it, and a knockout in
        // frame 1 sets it, so it fires at most once. The knockout needs the player at the sprite's
        // foot height, facing toward it, with the sprite not in anim 0.
        if (player.state == 14 || player.state == 15) {
            switch (player.frame) {
                case 0: {
                    player.onGround = false;
                    break;
                }
                case 1: {
                    if (!player.onGround && player.posY == posY[ sprite] + Scene.offsetY[ type] && anim[ sprite] != 0 && ((player.facing == 0 && playerX < spriteX) || (player.facing == 2 && playerX > spriteX))) {
                        setAnim(sprite, 6, 2);
                        game.knockouts++;
                        direction[ sprite] = (byte) player.facing;
                        player.onGround = true;
                        break;
                    }
                    break;
                }
            }
        }
        // The sprite must face the player: direction 2 with the player to its left, or direction 0
        // with the player to its right, less than 64 pixels away.
        if ((playerX < spriteX && spriteX - playerX < 64 && direction[ sprite] == 2) || (playerX > spriteX && playerX - spriteX < 64 && direction[ sprite] == 0)) {
            // With spriteY 100 and height 30, the player's bottom must lie in 109..138.
            if (playerBottomY <= spriteY + 8) {
                return flag;
            }
            if (playerBottomY > spriteY + 8 + height) {
                return flag;
            }
            int xStart = playerX;
            int xEnd = spriteX;
            // The line of sight is tested at the midpoint of the player's top and bottom.
            int yMid = (playerBottomY + playerY) >> 1;
            if (playerX > spriteX) {
                xStart = spriteX;
                xEnd = playerX;
            }
            // Samples every 16 pixels from the smaller x: 100 to 140 checks 100, 116 and 132; any
            // tile whose palette value is not 1 blocks the sight.
            for (int x = xStart; x < xEnd; x += 16) {
                int cellX = game.playfield.pixelToTileX(x);
                int cellY = game.playfield.pixelToTileY(yMid);
                int tile = game.playfield.getTile(cellX, cellY);
                if (TileMap.palette[ tile] == 1) continue;
                return flag;
            }
            // touched lets update fire the type's flag-7 slot once contact ends.
            Board.setBit(touched, sprite);
            flag = true;
            if (anim[ sprite] == 7 || anim[ sprite] == 4) {
                game.raiseAlarm();
            }
            if (anim[ sprite] == 4) {
                // Anim 4 frames are folded into 0..5; crouched players (17 pixels tall or less)
                // use frames 6..11. Odd frames then knock the player into state 16.
                frame[ sprite] = (byte) (frame[ sprite] % 6);
                if (playerBottomY - playerY <= 17) {
                    frame[ sprite] = (byte) (frame[ sprite] + 6);
                }
                // Odd frames count as a hit unless the player is already in state 16 or 17; the
                // third hit sets deathCause 2.
                if ((frame[ sprite] & 1) == 1 && player.state != 17 && player.state != 16) {
                    player.setState(16, 0);
                    ++game.hitsTaken;
                    if (game.hitsTaken >= 3) {
                        game.deathCause = 2;
                    }
                }
            }
        }
        return flag;
    }


    /**
     * The bit sets are rebuilt every frame: overlapping is cleared and visible is reset to all set,
     * then culled.
     */
    public void update( ) {
        Board.clearAll(overlapping);
        Board.setAll(visible);
        // playerY is the top of the player's current image and playerBottomY its anchor, posY.
        int playerX = player.posX;
        int playerY = player.posY - game.sprites.getFrameHeight(player.getImageId( ));
        int playerBottomY = player.posY;
        int mask = 0;
        int scrollX = game.playfield.scrollX << 4;
        int scrollY = game.playfield.scrollY << 4;
        for (int j = 0; j < spriteCount; ++j, ++mask, mask &= 7) {
            if ((active[ j >> 3] & 1 << mask) == 0) continue;
            int k;
            byte spriteType = data.spriteTypes[ j];
            int frameBase = Scene.getFrameData(spriteType, anim[ j]);
            byte imgId = Scene.imageIndex[ frameBase + frame[ j]];
            int spriteX = posX[ j];
            int spriteY = posY[ j];
            int width = game.sprites.getFrameWidth(imgId);
            int height = game.sprites.getFrameHeight(imgId);
            // These locals shadow the static tables and hold the frame box's top-left: anchor x
            // 100, table offset 0 and width 20 give 90.
            int offsetX = spriteX + Scene.offsetX[ spriteType] - (width >> 1);
            int offsetY = spriteY + Scene.offsetY[ spriteType] - height;
            // Type 9 is never culled, so its effect stays live off screen; any one failed edge
            // test culls the others.
            if (spriteType != 9) {
                if (spriteX + width < scrollX) {
                    Board.clearBit(visible, j);
                }
                if (spriteY + height < scrollY) {
                    Board.clearBit(visible, j);
                }
                if (spriteX > scrollX + TileMap.viewWidth) {
                    Board.clearBit(visible, j);
                }
                if (spriteY > scrollY + TileMap.viewHeight) {
                    Board.clearBit(visible, j);
                }
            }
            // Culled sprites skip collision and slot handling below; only those still on screen
            // continue.
            if (Board.isBitClear(visible, j)) continue;
            boolean flag = false;
            // Only types 1, 4 and 5 can report contact here.
            switch (spriteType) {
                case 1: {
                    flag = checkCollision(j, spriteType, playerX, playerY, playerBottomY, offsetX, offsetY, height);
                    break;
                }
                case 4: {
                    if (Board.isBitClear(grounded, j)) break;
                    switch (anim[ j]) {
                        case 0: {
                            // Anim 0 is a vertical beam: the player's x must be within 8 pixels of
                            // offsetX + 8 and span offsetY + 10..+48. The player is pushed back 8
                            // pixels against its facing: -8 when facing 0, +8 when facing 2.
                            if (offsetY + 10 + 38 > playerY && offsetY + 10 < playerBottomY && offsetX + 8 - 8 < playerX && offsetX + 8 + 8 > playerX) {
                                flag = true;
                                player.posX -= 8 * (1 - player.facing);
                                break;
                            }
                            break;
                        }
                        case 1: {
                            // Anim 1 is a beam at offsetY + 8 running 38 pixels right from offsetX
                            // + 10; anim 2 runs 38 pixels left of offsetX.
                            if (offsetY + 8 > playerY && offsetY + 8 < playerBottomY && offsetX + 10 < playerX && offsetX + 10 + 38 > playerX) {
                                flag = true;
                                break;
                            }
                            break;
                        }
                        case 2: {
                            if (offsetY + 8 > playerY && offsetY + 8 < playerBottomY && offsetX - 38 < playerX && offsetX > playerX) {
                                flag = true;
                                break;
                            }
                            break;
                        }
                    }
                    if (flag) {
                        Board.setBit(touched, j);
                        // hitsTaken grows by 3, so the threshold of 3 is always reached and
                        // deathCause 3 always follows.
                        game.hitsTaken += 3;
                        if (game.hitsTaken >= 3) {
                            game.deathCause = 3;
                        }
                        triggerAction(j);
                    }
                    break;
                }
                case 5: {
                    if (player.state == 28) break;
                    if (Board.isBitClear(grounded, j)) break;
                    // The hit window follows the swing: with timer 5, playerX must lie strictly
                    // between offsetX + 15 and offsetX + 21. Vertically the player must reach into
                    // offsetY + 31..offsetY + 47.
                    if (offsetX + 8 + timer[ j] + 2 < playerX && offsetX + 8 + timer[ j] + 8 > playerX && offsetY + 11 + 52 - 16 > playerY && offsetY + 11 + 52 - 16 - 16 < playerBottomY) {
                        Board.setBit(touched, j);
                        flag = true;
                        game.raiseAlarm();
                        triggerAction(j);
                    }
                    break;
                }
            }
            // No contact this tick after earlier contact fires the flag-7 slot and clears touched;
            // contact fires the flag-4 slot. A search result of -1 leaves the sprite unchanged.
            if (!flag) {
                if (!Board.isBitClear(touched, j) && Scene.isFlagSet(spriteType, 7)) {
                    k = findSlot(j, spriteType, 7);
                    if (k >= 0) {
                        applySlot(j, k);
                    }
                }
                Board.clearBit(touched, j);
            } else {
                if (Scene.isFlagSet(spriteType, 4)) {
                    k = findSlot(j, spriteType, 4);
                    if (k >= 0) {
                        applySlot(j, k);
                    }
                }
            }
            // Overlap test with 7 pixels of horizontal slack. A hit marks the sprite overlapping,
            // and triggerEffect and findFirstActive act only on overlapping sprites.
            if (playerX + 7 < offsetX) continue;
            if (playerBottomY < offsetY) continue;
            if (playerX - 7 > offsetX + width) continue;
            if (playerY > offsetY + height) continue;
            Board.setBit(overlapping, j);
        }
    }


    /**
     * No wrap or motion is applied; zeroing ticks gives the new frame its full frameDelay.
     */
    public void setAnim(int sprite, int newAnim, int newFrame) {
        anim[ sprite] = (byte) newAnim;
        frame[ sprite] = (byte) newFrame;
        ticks[ sprite] = 0;
    }


    /**
     * Switches a sprite to the motion entry. Mode bits 0x60 choose set, add or subtract by the
     * low 5 bits. The frame is then wrapped by the animation's frame count when that count is
     * positive.
     */
    private void initSprite(int sprite, int entry) {
        // Mode 0x23 falls in case 32 and adds 3: frame 6 becomes 9, and with 4 frames in the new
        // anim it wraps to 1. applyMotion then runs the entry's move on this same tick.
        anim[ sprite] = Scene.animIndex[ entry];
        byte mode = Scene.modeFlags[ entry];
        switch (mode & 0x60) {
            case 0: {
                frame[ sprite] = (byte) (mode & 0x1F);
                break;
            }
            case 32: {
                frame[ sprite] = (byte) (frame[ sprite] + (mode & 0x1F));
                break;
            }
            case 64: {
                frame[ sprite] = (byte) (frame[ sprite] - (mode & 0x1F));
            }
        }
        if (Scene.frameCount[ (data.spriteTypes[ sprite] << 3) + anim[ sprite]] > 0) {
            frame[ sprite] = (byte) (frame[ sprite] % Scene.frameCount[ (data.spriteTypes[ sprite] << 3) + anim[ sprite]]);
        }
        ticks[ sprite] = 0;
        applyMotion(sprite, entry);
    }


    /**
     * dirFlags 0 and 2 set the direction, 4 reverses it, 5 copies the player's facing, 6 takes the
     * opposite, 7 turns toward the player; other values keep it. Direction is set first, so the x
     * step uses the new value.
     */
    private void applyMotion(int sprite, int entry) {
        switch (Scene.dirFlags[ entry]) {
            case 0: {
                direction[ sprite] = 0;
                break;
            }
            case 6: {
                direction[ sprite] = (byte) (2 - player.facing);
                break;
            }
            case 7: {
                direction[ sprite] = (posX[ sprite] > player.posX) ? (byte) 2 : 0;
                break;
            }
            case 4: {
                direction[ sprite] = (byte) (2 - direction[ sprite]);
                break;
            }
            case 2: {
                direction[ sprite] = 2;
                break;
            }
            case 5: {
                direction[ sprite] = (byte) player.facing;
                break;
            }
        }
        switch (Scene.dxFlags[ entry] & 0x60) {
            case 0:
            case 96: {
                // Steps by the low 5 bits in the sprite's direction: dxFlags 0x03 with direction 2
                // moves posX by -3.
                posX[ sprite] = posX[ sprite] + (Scene.dxFlags[ entry] & 0x1F) * (1 - direction[ sprite]);
                break;
            }
            case 64: {
                // Places the sprite relative to the player by the low 5 bits: mode 64 against the
                // player's facing, mode 32 along it; n 10 facing 0 gives player.posX - 10 for mode
                // 64.
                posX[ sprite] = player.posX - (Scene.dxFlags[ entry] & 0x1F) * (1 - player.facing);
                break;
            }
            case 32: {
                posX[ sprite] = player.posX + (Scene.dxFlags[ entry] & 0x1F) * (1 - player.facing);
            }
        }
        byte dy = Scene.dyFlags[ entry];
        switch (dy & 0x60) {
            case 0:
            case 96: {
                // Adds the whole signed byte: -4 is 0xFC, whose 0x60 bits are set, so it lands in
                // case 96 and moves up 4, while 3 lands in case 0 and moves down 3.
                posY[ sprite] = posY[ sprite] + dy;
                break;
            }
            case 32: {
                // Places the sprite the low 5 bits below (32) or above (64) the player's posY.
                posY[ sprite] = player.posY + (dy & 0x1F);
                break;
            }
            case 64: {
                posY[ sprite] = player.posY - (dy & 0x1F);
            }
        }
        // A negative stop flag releases the sprite. Otherwise it is grounded, and stepCount is
        // reset only if it was not grounded before.
        if (Scene.stopFlags[ entry] < 0) {
            Board.clearBit(grounded, sprite);
        } else {
            if (Board.isBitClear(grounded, sprite)) {
                stepCount[ sprite] = 0;
            }
            Board.setBit(grounded, sprite);
        }
    }


    /**
     * Each active, visible sprite gains a tick. With frameDelay 3, ticks 1 and 2 repeat the
     * entry's motion, and tick 3 runs its transition through initSprite, which zeroes ticks. The
     * bound checks run only for entries that move on that axis.
     */
    public void advance( ) {
        int mask = 0;
        for (int i = 0; i < spriteCount; ++i, ++mask, mask &= 7) {
            if ((active[ i >> 3] & 1 << mask) == 0) continue;
            if ((visible[ i >> 3] & 1 << mask) == 0) continue;
            byte subtype = data.spriteTypes[ i];
            int base = Scene.getFrameData(subtype, anim[ i]);
            int entry = base + frame[ i];
            ++ticks[ i];
            if (ticks[ i] >= Scene.frameDelay[ entry]) {
                initSprite(i, entry);
            } else {
                applyMotion(i, entry);
            }
            if (Scene.dyFlags[ entry] != 0) {
                // The sign of dy tells clampY which bound to check.
                clampY(i, subtype, Scene.dyFlags[ entry]);
            }
            if (Scene.dxFlags[ entry] != 0) {
                clampX(i, subtype);
            }
            triggerEffect(i, subtype);
            updateCounter(i, subtype);
        }
    }


    /**
     * Only grounded sprites count; types 1 and 4 add one step per tick.
     */
    private void updateCounter(int sprite, int type) {
        if (Board.isBitClear(grounded, sprite)) {
            return;
        }
        switch (type) {
            case 4: {
                ++stepCount[ sprite];
                break;
            }
            case 1: {
                ++stepCount[ sprite];
                break;
            }
            case 5: {
                // timer is made odd, then moves by 2: from 0 it goes 3, 5, ..., 21, turns at 21
                // down to -31, then turns up again. Below -17 shows frame 1, above 7 frame 3,
                // otherwise frame 2, and setAnim zeroes ticks on every call.
                timer[ sprite] = (byte) (timer[ sprite] | 1);
                if (stepCount[ sprite] >= 0) {
                    timer[ sprite] = (byte) (timer[ sprite] + 2);
                    if (timer[ sprite] == 21) {
                        stepCount[ sprite] = -1;
                    }
                } else {
                    timer[ sprite] = (byte) (timer[ sprite] - 2);
                    if (timer[ sprite] == -31) {
                        stepCount[ sprite] = 1;
                    }
                }
                setAnim(sprite, 1, 2);
                if (timer[ sprite] < -17) {
                    setAnim(sprite, 1, 1);
                }
                if (timer[ sprite] > 7) {
                    setAnim(sprite, 1, 3);
                    break;
                }
                break;
            }
        }
    }


    private void triggerEffect(int sprite, int type) {
        // Effects apply only to sprites that update marked overlapping.
        if (Board.isBitClear(overlapping, sprite)) {
            return;
        }
        switch (type) {
            case 9: {
                // Type 9 is lethal unless the player is in state 30 or 17; it sets hitsTaken to 11
                // and deathCause 3.
                if (player.state == 30) {
                    break;
                }
                if (player.state == 17) {
                    break;
                }
                player.setState(30, 0);
                game.hitsTaken = 11;
                game.deathCause = 3;
                break;
            }
            case 3: {
                // Type 3 in anim 0 catches a player in state 13: state 28, x set 8 pixels right of
                // the sprite, and lastTargetId makes render draw the player right after this
                // sprite.
                if (anim[ sprite] == 0 && player.state == 13) {
                    player.setState(28, 0);
                    player.posX = posX[ sprite] + 8;
                    player.lastTargetId = sprite;
                    break;
                }
                break;
            }
            case 6: {
                // Type 6 fires only in anim 0 and switches to anim 1, so it does not fire again on
                // later ticks unless its anim returns to 0; it rises 8 pixels and sets deathCause
                // 4.
                if (anim[ sprite] == 0) {
                    game.engine.trapSound.playOnce( );
                    setAnim(sprite, 1, 0);
                    posY[ sprite] = posY[ sprite] - 8;
                    player.setState(30, 0);
                    game.hitsTaken = 11;
                    game.deathCause = 4;
                    break;
                }
                break;
            }
            case 7: {
                // Type 7 in anim 1 fires its linked action, moves to anim 2 and places the player
                // 8 pixels right of it.
                if (anim[ sprite] == 1) {
                    triggerAction(sprite);
                    setAnim(sprite, 2, 0);
                    player.posX = posX[ sprite] + 8;
                    break;
                }
                break;
            }
            case 0: {
                // Type 0 changes to anim 1 once the player is in state 24 past frame 0; activate
                // puts the player in state 24 for type 0.
                if (player.state == 24 && player.frame >= 1) {
                    setAnim(sprite, 1, 0);
                    break;
                }
                break;
            }
        }
    }


    /**
     * Bounds are cell values times 16; at or past either one the flag-5 slot applies, and posY is
     * then rounded down to a multiple of 16, so 37 becomes 32.
     */
    private void clampX(int sprite, int type) {
        if (!isFlagSet(type, 5)) {
            return;
        }
        int slot = -1;
        int min = data.minX[ sprite] << 4;
        if (posX[ sprite] <= min) {
            slot = findSlot(sprite, type, 5);
        }
        int max = data.maxX[ sprite] << 4;
        if (posX[ sprite] >= max) {
            slot = findSlot(sprite, type, 5);
        }
        if (slot < 0) {
            return;
        }
        applySlot(sprite, slot);
        posY[ sprite] = posY[ sprite] & 0xFFF0;
    }


    /**
     * Only the bound in the direction of travel is checked: minY when moving up, maxY otherwise.
     */
    private void clampY(int sprite, int type, int dy) {
        if (!isFlagSet(type, 6)) {
            return;
        }
        int slot = -1;
        if (dy < 0) {
            int min = data.minY[ sprite] << 4;
            if (posY[ sprite] <= min) {
                slot = findSlot(sprite, type, 6);
            }
        } else {
            int max = data.maxY[ sprite] << 4;
            if (posY[ sprite] >= max) {
                slot = findSlot(sprite, type, 6);
            }
        }
        if (slot < 0) {
            return;
        }
        applySlot(sprite, slot);
        posY[ sprite] = posY[ sprite] & 0xFFF0;
    }


    private void applySlot(int sprite, int slot) {
        // Slot motion entries follow the 69 frame entries, so slot 3 uses entry 72.
        initSprite(sprite, slot + 69);
    }


    /**
     * Type 0 puts the player in state 24, 16 pixels right of the sprite. Type 1 in anim 6 counts a
     * kill and clears the target; otherwise it starts state 27 with both target ids set, so render
     * draws the player after it.
     */
    public void activate(int sprite, int type) {
        switch (type) {
            case 0: {
                player.setState(24, 0);
                player.posX = posX[ sprite] + 16;
                break;
            }
            case 1: {
                if (anim[ sprite] == 6) {
                    player.targetId = -1;
                    ++game.kills;
                    break;
                }
                player.setState(27, 0);
                player.targetId = sprite;
                player.lastTargetId = sprite;
                break;
            }
        }
    }


    /**
     * Handles at most one sprite per call: the lowest index that is active, visible, overlapping,
     * has flag 0 and matches an event-0 slot. It returns that index, or -1 when none qualifies.
     */
    public int findFirstActive( ) {
        int mask = 0;
        for (int i = 0; i < spriteCount; ++i, ++mask, mask &= 7) {
            if ((active[ i >> 3] & 1 << mask) == 0) continue;
            if ((visible[ i >> 3] & 1 << mask) == 0) continue;
            byte type = data.spriteTypes[ i];
            if (!Scene.isFlagSet(type, 0)) continue;
            if (Board.isBitClear(overlapping, i)) continue;
            int slot = findSlot(i, type, 0);
            if (slot < 0) continue;
            applySlot(i, slot);
            activate(i, type);
            triggerAction(i);
            return i;
        }
        return -1;
    }


    private void triggerAction(int sprite) {
        // A negative link index means the sprite has no linked cell, so nothing is processed.
        int cellIndex = data.getLink(4, sprite);
        if (cellIndex < 0) {
            return;
        }
        data.processEvent(cellIndex);
    }


    /**
     * Scans the type's slot range for a matching event and anim. A negative param matches any
     * frame; otherwise the frame must equal it. The first match wins.
     */
    private int findSlot(int sprite, int type, int event) {
        // With slotStart 3 and slotCount 2, slots 3 and 4 are checked; a count of 0 returns -1 at
        // once.
        int count = Scene.slotCount[ type];
        int slot = Scene.slotStart[ type];
        for (int idx = 0; idx < count; ++idx, ++slot) {
            if (Scene.slotKind[ slot] != event) continue;
            if (Scene.slotType[ slot] != anim[ sprite]) continue;
            if (Scene.slotParam[ slot] < 0) {
                return slot;
            }
            if (Scene.slotParam[ slot] != frame[ sprite]) continue;
            return slot;
        }
        return -1;
    }


    private void allocate( ) {
        // One entry more than spriteCount; bitmask gets the same byte count as the other bit sets.
        capacity = spriteCount + 1;
        timer = new byte[ capacity];
        buffer = new byte[ this.capacity];
        stepCount = new byte[ this.capacity];
        bitmask = new byte[ this.capacity / 8 + 1];
    }


    private void drawBar(Graphics g, int index, int x, int y, int h, int offset, int colorMask) {
        // Only the low 24 bits are used as the RGB color. Eleven lines run from the fixed point
        // (x, y) to points on row y + h from x + offset to x + offset + 10, filling a wedge;
        // offset -3 ends them at x - 3..x + 7.
        g.setColor(colorMask & 0xFFFFFF);
        int bw = 10;
        for (int dx = x + offset; dx <= x + offset + bw; ++dx) {
            g.drawLine(x, y, dx, y + h);
        }
    }
}
