/*
 * Job 23: the rules engines used as a library, the way a table drives them.
 */
package studio.bm.minigames.engine.core;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

import studio.bm.minigames.engine.board.Checkers;
import studio.bm.minigames.engine.board.FourInARow;
import studio.bm.minigames.engine.board.MemoryPairs;
import studio.bm.minigames.engine.chess.Chess;
import studio.bm.minigames.engine.chess.ChessRules;

class TurnGameTest {

    @Test
    void enginesPlayBotMovesAtEveryLevelAndSaveAndLoad() {
        // Reading the start position back from its own FEN must give the twenty opening moves.
        ChessRules rules = ChessRules.fromFen(ChessRules.start().fen());
        assertEquals(20, rules.legalMoves().size());
        // Square 12 is e2 and 28 is e4, and the double step records e3 as the en passant square.
        rules.play(ChessRules.move(12, 28, 0));
        assertEquals("rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b KQkq e3 0 1", rules.fen());
        assertEquals(ChessRules.Status.PLAYING, rules.status());
        for (Supplier<TurnGame> make : List.<Supplier<TurnGame>>of(Chess::new, Checkers::new, FourInARow::new,
                MemoryPairs::new)) {
            TurnGame g = make.get();
            // Each engine is reset with seed 7 and plays its first legal move. It then plays a bot
            // move at each of the three levels, and each move must be legal and accepted.
            g.reset(7);
            assertNotNull(g.play(g.legalMoves().get(0)));
            for (int level = 1; level <= 3; level++) {
                TurnGame.Move m = g.botMove(new Rng(level), level);
                assertTrue(g.legalMoves().contains(m), g.id() + " level " + level);
                assertNotNull(g.play(m));
            }
            // A fresh engine of the same kind that loads the save must match it in save text and
            // in legal moves.
            TurnGame copy = make.get();
            copy.load(g.save());
            assertEquals(g.save(), copy.save());
            assertEquals(g.legalMoves(), copy.legalMoves());
        }
        FourInARow four = new FourInARow();
        // A depth-3 search for player 0 on an empty board must return one of the legal moves.
        assertTrue(four.legalMoves().contains(Negamax.best(four, 3, 0, new Rng(1))));
    }
}
