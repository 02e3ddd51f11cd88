/*
 * Tests the chess bot: it plays a mate in one, takes a hanging queen and promotes to a queen, and
 * it returns a legal move from the opening at every level without changing the position given.
 */
package studio.bm.minigames.engine.chess;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import studio.bm.minigames.engine.core.Rng;

class ChessBotTest {

    @Test
    void normalAndHardMateInOneTakeAHangingQueenAndPromoteToAQueen() {
        for (int level = 2; level <= 3; level++) {
            // Ra1-a8 mates behind the pawns.
            assertEquals(ChessRules.move(0, 56, 0),
                    ChessBot.choose(ChessRules.fromFen("6k1/5ppp/8/8/8/8/8/R5K1 w - - 0 1"), new Rng(level), level));
            // Black's knight on f5 takes the undefended queen on d4.
            assertEquals(ChessRules.move(37, 27, 0),
                    ChessBot.choose(ChessRules.fromFen("4k3/8/8/5n2/3Q4/8/8/4K3 b - - 0 1"), new Rng(level), level));
            assertEquals(ChessRules.move(48, 56, ChessRules.QUEEN),
                    ChessBot.choose(ChessRules.fromFen("4k3/P7/8/8/8/8/8/4K3 w - - 0 1"), new Rng(level), level));
        }
    }

    @Test
    void everyLevelReturnsALegalMoveFromTheOpening() {
        for (int level = 1; level <= 3; level++) {
            ChessRules start = ChessRules.start();
            int move = ChessBot.choose(start, new Rng(level), level);
            assertTrue(start.legalMoves().contains(move), "level " + level);
            assertEquals(ChessRules.start().fen(), start.fen());
        }
    }
}
