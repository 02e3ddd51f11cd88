/*
 * Tests the draughts rules: compulsory jumps and the win, the multi-jump chain, crowning, and the
 * quiet-move draw.
 */
package studio.bm.minigames.engine.board;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import studio.bm.minigames.engine.core.TurnGame.Move;

class CheckersTest {

    /** Loads a position from square and piece-code pairs. */
    private static Checkers at(int side, int quiet, int... pieces) {
        // Starts from 64 empty squares and writes each code digit at its square, so the pieces
        // array must hold square and code pairs; an odd count would read past its end. chain=-1
        // means no jump chain is running.
        char[] b = "0".repeat(64).toCharArray();
        for (int i = 0; i < pieces.length; i += 2) {
            b[pieces[i]] = (char) ('0' + pieces[i + 1]);
        }
        Checkers g = new Checkers();
        // The load text also sets the side to move and the quiet count, so a test can start a
        // position one move short of the draw limit.
        g.load("board=" + new String(b) + ";side=" + side + ";chain=-1;quiet=" + quiet);
        return g;
    }

    @Test
    void jumpIsCompulsoryAndLosingEveryPieceOrMoveLoses() {
        // Player 1 men stand on 0 and 18 and a Player 2 man on 27, so 18 can jump 27 and land on
        // 36. That jump is then the only legal move, and the plain step from 0 to 9 is refused
        // with null.
        Checkers g = at(0, 0, 0, 1, 18, 1, 27, 2);
        assertEquals(List.of(Move.slide(18, 36)), g.legalMoves());
        assertNull(g.play(Move.slide(0, 9)));
        assertTrue(g.play(Move.slide(18, 36)).endsWith("Player 1 wins: Player 2 has no pieces left."));
        assertEquals(-1, g.turn());
        assertEquals(0, g.winner());
        assertArrayEquals(new int[] {1, 0}, g.scores());
        // Player 2 is to move with its one man on 9. Its forward squares 0 and 2 are held, and a
        // jump over either would leave the board, so it has no move and Player 1 wins.
        Checkers blocked = at(1, 0, 0, 1, 2, 1, 9, 2);
        assertEquals(0, blocked.winner());
        assertTrue(blocked.outcome().endsWith("Player 2 cannot move."));
    }

    @Test
    void aJumpChainKeepsTheTurnForTheSamePieceOnly() {
        // 0 jumps 9 to land on 18, and from 18 a jump over 27 to 36 is open. So the turn stays
        // with Player 1, and the man on 6 may not move.
        Checkers g = at(0, 0, 0, 1, 6, 1, 9, 2, 27, 2, 63, 2);
        assertTrue(g.play(Move.slide(0, 18)).contains("Jump again!"));
        assertEquals(0, g.turn());
        assertEquals(List.of(Move.slide(18, 36)), g.legalMoves());
        // Loading the saved text must keep the running chain, or the reloaded game would offer
        // every piece's moves.
        Checkers saved = new Checkers();
        saved.load(g.save());
        assertEquals(g.legalMoves(), saved.legalMoves());
        g.play(Move.slide(18, 36));
        assertEquals(1, g.turn());
        // Once the chain ends the chain field is cleared, and the jumps have reset the quiet
        // count.
        assertTrue(g.save().endsWith(";chain=-1;quiet=0"));
    }

    @Test
    void crowningEndsTheMoveAndTheKingMovesBack() {
        // 43 jumps 52 and lands on 61 in the last row. A further jump over 54 would be open, but
        // crowning ends the move.
        Checkers g = at(0, 0, 43, 1, 52, 2, 54, 2);
        String text = g.play(Move.slide(43, 61));
        assertTrue(text.contains("It becomes a king!") && !text.contains("Jump again!"), text);
        assertEquals(1, g.turn());
        // Code 3 marks the crowned Player 1 piece, and the board text starts right after the
        // board= prefix.
        assertEquals('3', g.save().charAt("board=".length() + 61));
        g.play(Move.slide(54, 45));
        // After Player 2 steps from 54 to 45, the king on 61 can step back to the freed squares 52
        // and 54.
        assertEquals(List.of(Move.slide(61, 52), Move.slide(61, 54)), g.legalMoves());
    }

    @Test
    void fortyQuietKingMovesDrawAndAManMoveResetsTheCount() {
        // Two kings, codes 3 and 4, with the count at 39: one more king move brings it to 40 and
        // draws with no winner.
        Checkers g = at(0, 39, 0, 3, 63, 4);
        assertTrue(g.play(Move.slide(0, 9)).endsWith("Draw: 40 moves with no jump and no man moving."));
        assertEquals(-1, g.turn());
        assertEquals(-1, g.winner());
        assertArrayEquals(new int[] {0, 0}, g.scores());
        // The same count with a Player 1 man on 2: moving that man resets the count to 0, so the
        // game goes on.
        Checkers man = at(0, 39, 0, 3, 2, 1, 63, 4);
        man.play(Move.slide(2, 11));
        assertNull(man.outcome());
        assertTrue(man.save().endsWith(";quiet=0"));
    }
}
