/*
 * Tests the shared search on four in a row: it takes a win in one and blocks a loss in one, at a
 * shallow and a deeper depth.
 */
package studio.bm.minigames.engine.core;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import studio.bm.minigames.engine.board.FourInARow;

class NegamaxTest {

    private static FourInARow at(String rows) {
        FourInARow g = new FourInARow();
        g.load("board=" + rows + "0".repeat(42 - rows.length()) + ";side=0");
        return g;
    }

    @Test
    void takesAWinInOneAndBlocksALossInOne() {
        for (int depth : new int[] {2, 5}) {
            // Player 1 can win at once on cell 21 or 27; a quiet move keeps both threats and wins
            // two moves later, so only the quicker win is right.
            TurnGame.Move win = Negamax.best(at("1202021" + "1202021" + "1000001"), depth, 0, new Rng(depth));
            assertTrue(win.equals(TurnGame.Move.tap(21)) || win.equals(TurnGame.Move.tap(27)), "depth " + depth);
            // Three of Player 2's discs stand in the edge column, searched last; only cell 27 stops them.
            assertEquals(TurnGame.Move.tap(27),
                    Negamax.best(at("1100002" + "1000002" + "0000002"), depth, 0, new Rng(depth)), "depth " + depth);
        }
        assertNull(Negamax.best(at("2222111"), 3, 0, new Rng(1)));
    }
}
