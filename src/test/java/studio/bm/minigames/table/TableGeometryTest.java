/*
 * The board geometry every tap rests on: cellAt is the inverse of cellBlock on each planned table,
 * and any position off the board's floor layer is -1.
 */
package studio.bm.minigames.table;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

import studio.bm.minigames.room.GameCorner;

class TableGeometryTest {
    @Test
    void cellAtInvertsCellBlockAndOffTheBoardIsMinusOne() {
        for (String id : GameCorner.tableIds()) {
            TurnTable t = Tables.table(id);
            for (int cell = 0; cell < t.width * t.height; cell++) assertEquals(cell, t.cellAt(t.cellBlock(cell)), id);
            BlockPos o = t.origin;
            for (BlockPos off : new BlockPos[] {o.offset(0, 1, 0), o.offset(0, -1, 0), o.offset(-1, 0, 0),
                    o.offset(t.width, 0, 0), o.offset(0, 0, -1), o.offset(0, 0, t.height)}) {
                assertEquals(-1, t.cellAt(off), id + " " + off);
            }
        }
        // Row 0 lies along stand 0's edge: e2 of the chess table is one row further from it than e1.
        TurnTable chess = Tables.table("chess");
        assertEquals(new BlockPos(4072, 231, 4098), chess.cellBlock(Tables.sq("e2")));
        assertEquals(chess.origin.offset(0, 0, 7), chess.cellBlock(0));
    }
}
