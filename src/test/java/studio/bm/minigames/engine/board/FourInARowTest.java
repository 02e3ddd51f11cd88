/*
 * Tests four in a row: wins on both diagonals, the full-board draw, and loading refuses a floating
 * disc while a won position loads as won.
 */
package studio.bm.minigames.engine.board;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class FourInARowTest {

    @Test
    void fourOnEitherDiagonalWins() {
        // Player 1 plays the even entries. Tracing the column heights gives it discs at column and
        // row (0,0), (1,1), (2,2) and (3,3), while Player 2's 6 is a spare move. Using 6 − c for
        // each column builds the other diagonal.
        int[] columns = {0, 1, 1, 2, 2, 3, 2, 3, 3, 6, 3};
        for (boolean mirrored : new boolean[] {false, true}) {
            FourInARow g = new FourInARow();
            String text = null;
            for (int c : columns) {
                // No earlier disc may end the game.
                assertNull(g.outcome());
                text = g.play(g.moveForTap(mirrored ? 6 - c : c));
            }
            assertTrue(text.endsWith("Player 1 wins with four in a row!"), text);
            assertEquals(0, g.winner());
            assertEquals(-1, g.turn());
            assertTrue(g.legalMoves().isEmpty());
        }
    }

    @Test
    void theLastDiscWithoutALineDrawsTheFullBoard() {
        FourInARow g = new FourInARow();
        // Cells run row by row from the bottom, seven to a row. The only 0 is cell 35, column 0 of
        // the top row, so Player 2's drop there fills the board.
        g.load("board=121212112112222122111121122221221110121212;side=1");
        assertEquals(1, g.turn());
        // The message numbers columns from 1, so tap 0 is reported as column 1.
        assertEquals("Player 2 drops a disc in column 1. Draw: the board is full.", g.play(g.moveForTap(0)));
        assertEquals(-1, g.turn());
        assertEquals(-1, g.winner());
        assertArrayEquals(new int[] {0, 0}, g.scores());
    }

    @Test
    void loadRefusesAFloatingDiscAndFindsAWin() {
        FourInARow g = new FourInARow();
        // Cell 7 is the first cell of the second row, and the cell below it is empty.
        String floating = "board=" + "0".repeat(7) + "1" + "0".repeat(34) + ";side=1";
        assertThrows(IllegalArgumentException.class, () -> g.load(floating));
        FourInARow won = new FourInARow();
        // Player 2 has four in the bottom row. The text still loads with side=0, but the game is
        // over and the winner is index 1.
        won.load("board=2222111" + "0".repeat(35) + ";side=0");
        assertEquals(1, won.winner());
        assertEquals(-1, won.turn());
    }
}
