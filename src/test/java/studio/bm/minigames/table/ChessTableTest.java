/*
 * A chess game at the chess table through the stand-in console with every game command the mod
 * runs printed: the moves, the drawing they cause, a visit back and a repair.
 */
package studio.bm.minigames.table;

import static org.junit.jupiter.api.Assertions.*;
import static studio.bm.minigames.table.Tables.marker;
import static studio.bm.minigames.table.Tables.piece;
import static studio.bm.minigames.table.Tables.sq;
import static studio.bm.minigames.table.TurnTable.Action.*;

import java.nio.file.Path;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import studio.bm.minigames.room.GameCorner;

/**
 * Both tests search one shared output; job20 cuts it at the first piece drawn and at alex leaving,
 * so it can check each phase apart.
 */
class ChessTableTest {
    private static final TurnTable C = Tables.table("chess");
    private static String out;

    @BeforeAll
    static void play(@TempDir Path dir) throws Exception {
        // The moves cover a double step, en passant (e5d6 after d7d5), a recapture, king-side
        // castling and Qxf7 mate with the c4 bishop guarding f7; the black a-pawn moves only pass
        // the turn. Leaving, 110 ticks away and coming back make the corner draw again before the
        // repair.
        out = new Tables.Script().add("commands on", "join alex op", "alex /games").seat("alex", C, 0).add("tick 20")
                .press("alex", C, SIT, 0).press("alex", C, SIT, 1)
                .chess("alex", C, "e2e4 a7a6 e4e5 d7d5 e5d6 c7d6 g1h3 b8d7 f1c4 a6a5 e1g1 a5a4 d1f3 a4a3 f3f7")
                .add("alex /games leave", "tick 110", "alex /games").seat("alex", C, 0).add("tick 20")
                .add("alex /games repair", "tick 20")
                .run(dir);
    }

    @Test
    void job14TapPieceGreenTargetsSquareCapturesEnPassantCastlingMate() {
        // The first three markers come from tapping e2: lime on the two squares the pawn can
        // reach, and yellow on the pawn itself.
        Tables.inOrder(out, marker(C, sq("e3"), "lime"), marker(C, sq("e4"), "lime"), marker(C, sq("e2"), "yellow"),
                "[actionbar] alex: Green squares show where it can go.",
                "[chat] alex: alex (White) moves the pawn from e2 to e4.",
                "[chat] alex: alex (White) moves the pawn from e5 to d6 and takes the pawn en passant.",
                "[chat] alex: alex (Black) moves the pawn from c7 to d6 and takes the pawn.",
                "[chat] alex: alex (White) castles on the king side: the king moves from e1 to g1"
                        + " and the rook from h1 to f1.",
                "[chat] alex: alex (White) moves the queen from f3 to f7 and takes the pawn. Checkmate! White wins.",
                "title @s title {\"text\":\"alex WINS\"",
                "[actionbar] alex: Checkmate! White wins. Tap the orange NEW GAME console to play again.");
    }

    @Test
    void job20DrawingFloorPiecesMarkersLabelsTitlesRoomRedrawSweep() {
        // built points at the e2 pawn's summon, which ends the first full drawing; cell 0 is a1,
        // so the floor is dark on a1 and light on b1.
        int built = Tables.inOrder(out, "{\"text\":\"Play White\"",
                "{\"text\":\"" + Tables.SPACE.gameName("chess") + "\"",
                "setblock " + Tables.xyz(C.cellBlock(0)) + " " + Tables.SPACE.block("dark"),
                "setblock " + Tables.xyz(C.cellBlock(1)) + " " + Tables.SPACE.block("light"),
                piece(C, sq("e2"), "\u265f"));
        // Sitting relabels the console; a move teleports the piece (no new one) and marks both squares.
        Tables.inOrder(out.substring(built), "[chat] alex: alex plays White.", "{\"text\":\"Tap again to stand up\"",
                marker(C, sq("e2"), "light_blue"), marker(C, sq("e4"), "light_blue"), "moves the pawn from e2 to e4.");
        // Everything between built and this line is the game itself.
        int left = out.indexOf("[chat] alex: alex left the table (went back).");
        String game = out.substring(built, left);
        // The spot is quoted because its decimals contain dots, and \w+ accepts any tag that
        // continues bmg_chess_e.
        assertTrue(Pattern.compile("tp @e\\[tag=bmg_chess_e\\w+,[^]]+] " + Pattern.quote(Tables.spot(C, sq("e4"))))
                .matcher(game).find(), "the pawn is teleported to e4");
        assertFalse(game.contains(piece(C, sq("e4"), "\u265f")), "the pawn on e4 was respawned");
        assertTrue(game.contains("kill @e[tag=bmg_chess_e"), "a captured piece is removed");
        // The red marker goes on e8, the black king's square, before the result line.
        Tables.inOrder(game, marker(C, sq("e8"), "red"), "Checkmate! White wins.");
        // Back in the corner: the chess table is drawn whole, the room labels again, then the repair
        // sweeps the retired table's slot.
        BlockPos o = GameCorner.plan().origins().get(GameCorner.TABLES.size());
        // This is the plan slot after the last current table, placed in the corner at MIN the way
        // Tables.table does it; the retired table's footprint is measured from here.
        BlockPos slot = Tables.MIN.offset(o.getX(), o.getY(), o.getZ());
        TurnTable.Box f = GameCorner.RETIRED.get(0).footprint();
        // The last kill covers the retired footprint widened by one block on each side, from 2
        // below the slot to 8 above it; it must come after the chess redraw and the room labels.
        Tables.inOrder(out.substring(left), "[chat] alex: Welcome to the COMET DOCK game corner!",
                "kill @e[tag=bmg_chess,", piece(C, sq("f7"), "\u265b"), "kill @e[tag=bmg_room,",
                "COMET DOCK  \u00b7  GAME CORNER", "The game corner was repaired.",
                "kill @e[tag=bmg_" + GameCorner.RETIRED.get(0).id() + DisplayRenderer.volume(
                        slot.offset(f.x1() - 1, -2, f.z1() - 1), slot.offset(f.x2() + 1, 8, f.z2() + 1)) + "]");
    }
}
