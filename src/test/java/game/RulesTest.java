package game;

import static game.Game.call;
import static game.Game.field;
import static game.Game.num;
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;

import org.junit.Test;

import unnamed.GameEngine;
import unnamed.Level;
import unnamed.Player2;
import unnamed.SaveData;
import unnamed.TileMap;

/** The rules the jobs rest on. */
public class RulesTest {

    @Test
    public void saveKeysPackSizeAndOffsetAndValuesStayInsideTheRecord() {
        SaveData save = new SaveData(); // no store outside the emulator: a zeroed buffer
        int best = 0x40050002; // 4 bytes a level from offset 2
        assertEquals(4, save.getSize(best));
        assertEquals(2, save.getOffset(best));
        save.setValue(-17450, best, 4);
        assertEquals(-17450, save.getValue(best, 4));
        save.setValue(0x01020304, best, 1);
        // Index 1 starts at 2 + 4 * 1 = 6, and the bytes go in lowest first, so 6 holds 4 and 9
        // holds 1.
        assertEquals(4, save.getByte(6)); // little-endian
        assertEquals(1, save.getByte(9));
        // Index 5 would start at 2 + 5 * 4 = 22, at or past the end of the record.
        save.setValue(7, best, 5); // starts at 22: dropped
        assertEquals(0, save.getValue(best, 5));
        int nearEnd = 0x40000014; // 4 bytes at offset 20: only two fit
        save.setValue(0x01020304, nearEnd, 0);
        // The two high bytes fall past the end, so only 0x0304 is read back.
        assertEquals(0x0304, save.getValue(nearEnd, 0));
    }

    /** An entry of a sheet, as a stream that gives 64 bytes a read at most. */
    private DataInputStream chunkedEntry(String sheet, int entry) throws IOException {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream(sheet));
        int entries = in.readUnsignedByte();
        int[] offsets = new int[entries];
        for (int i = 0; i < entries; i++) {
            offsets[i] = in.readInt();
        }
        // The offsets count from the end of the table.
        in.skipBytes(offsets[entry]);
        return new DataInputStream(new FilterInputStream(in) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // Capping each read at 64 bytes makes loaders cope with short reads, as a stream
                // on a device can give them.
                return super.read(b, off, Math.min(len, 64));
            }
        });
    }

    @Test
    public void agentTablesAndMapsReadWholeFromAChunkedStream() throws IOException {
        Player2 agent = new Player2(null);
        agent.load(chunkedEntry("/r", 8));
        // The key slots' steps are read last: key 4's first slot walks 4 px facing left (2).
        assertEquals(4, ((byte[]) field(agent, "moveX"))[118]);
        // Entry 118 is key 4's first slot.
        assertEquals(2, ((byte[]) field(agent, "facingModes"))[118]);
        TileMap.loadPalette();
        TileMap map = new TileMap(chunkedEntry("/m", 0)); // level 1, 44x12
        assertEquals(3, map.getTile(40, 11)); // the exit, in the last row
    }

    @Test
    public void textLinesSplitAtTheirOffsetsAndOutOfRangeLinesAreBlank() throws IOException {
        Level help = new Level(chunkedEntry("/r", 6));
        assertEquals(22, help.count);
        assertEquals("【游戏说明】", help.getLine(0));
        assertEquals("按键：", help.getLine(1));
        assertEquals(" ", help.getLine(9)); // an empty line
        assertEquals("绿色地板是出口。", help.getLine(21)); // past the first read
        assertEquals(" ", help.getLine(-1));
        assertEquals(" ", help.getLine(22));
    }

    @Test
    public void wrapHelpersWrapOrClamp() {
        // With the third argument true the value wraps, from 2 of 3 round to 0; with false it
        // stays at the bound.
        assertEquals(0, GameEngine.wrapIncrement(2, 3, true));
        assertEquals(2, GameEngine.wrapIncrement(2, 3, false));
        assertEquals(1, GameEngine.wrapIncrement(0, 3, false));
        assertEquals(2, GameEngine.wrapDecrement(0, 3, true));
        assertEquals(0, GameEngine.wrapDecrement(0, 3, false));
        assertEquals(1, GameEngine.wrapDecrement(2, 3, false));
    }

    @Test
    public void playRulesScrollClampsAndKeySlots() {
        Game game = Game.start();
        try {
            game.toMenu();
            game.press(53);
            game.awaitDialogue(11);
            game.hold(54); // held through the spawn state, which drops it
            game.press(Game.SOFT_LEFT);
            game.await("the spawn to end", () -> game.state() == 16 && num(game.player(), "state") == 3);
            Game.pause(300);
            // The held 6 was dropped, so the agent is still at its spawn x, 2 * 16.
            assertEquals(32, num(game.player(), "posX"));
            game.release(54);

            // Each pair is a key and the player state it starts.
            for (int[] keySlot : new int[][] {{52, 7}, {54, 7}, {53, 14}, {56, 1}}) {
                game.hold(keySlot[0]);
                game.await("key " + keySlot[0] + " to start state " + keySlot[1], () -> num(game.player(), "state") == keySlot[1]);
                game.release(keySlot[0]);
                game.await("standing", () -> num(game.player(), "state") == 3);
            }
            game.press(50); // no slot: still standing
            assertEquals(3, num(game.player(), "state"));

            game.press(Game.SOFT_RIGHT); // paused: the board is neither ticked nor drawn
            game.awaitDialogue(9);
            Object map = field(game.board(), "playfield");
            call(map, "setScroll", -5, -5);
            assertEquals(0, num(map, "scrollX"));
            assertEquals(0, num(map, "scrollY"));
            call(map, "setScroll", 99, 99);
            // The map is 44 by 12 tiles and the view 17 by 10, so scrolling stops at 27 and 2.
            assertEquals(44 - 17, num(map, "scrollX"));
            assertEquals(12 - 10, num(map, "scrollY"));
            call(map, "scrollVertical", -100); // past the bottom: the view stops at the edge
            assertEquals(128 - 160, num(map, "offsetY"));
        } finally {
            game.stop();
        }
    }
}
