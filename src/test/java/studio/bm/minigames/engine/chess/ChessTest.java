/*
 * Tests chess as a turn game: the draw rules, promotion by tap, save and load, and threefold
 * repetition.
 */
package studio.bm.minigames.engine.chess;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import studio.bm.minigames.engine.core.TurnGame.Move;

class ChessTest {

    private static Chess at(String fen) {
        // loadFen sets the position from FEN text, while load reads the game's own save text.
        Chess g = new Chess();
        g.loadFen(fen);
        return g;
    }

    /** Plays coordinate moves such as "e2e4" the way a tap pair picks them. */
    private static void play(Chess g, String... moves) {
        for (String m : moves) {
            // moveForSlide turns a from square and a to square into the game's move. A null text
            // means the move was refused.
            assertNotNull(g.play(g.moveForSlide(ChessRules.parseSquare(m.substring(0, 2)),
                    ChessRules.parseSquare(m.substring(2)))), m);
        }
    }

    @Test
    void drawRulesEndTheGameAndMateComesFirst() {
        // Each position is a draw as loaded: a half-move count of 100, two bishops both on dark
        // squares, full move 301, and a stalemate.
        String[][] draws = {
                {"4k3/8/8/8/8/8/8/R3K3 w - - 100 60", "Draw: 50 moves"},
                {"4kb2/8/8/8/8/8/8/2B1K3 w - - 0 1", "Draw: not enough pieces"},
                {"4k3/8/8/8/8/8/8/R3K3 w - - 0 301", "Draw: the 300-move limit"},
                {"7k/5Q2/6K1/8/8/8/8/8 b - - 0 1", "Draw: stalemate"}};
        for (String[] d : draws) {
            Chess g = at(d[0]);
            // A finished game reports no side to move, no legal moves and no winner.
            assertTrue(g.outcome().startsWith(d[1]), d[0]);
            assertEquals(-1, g.turn());
            assertTrue(g.legalMoves().isEmpty());
            assertEquals(-1, g.winner());
        }
        // Bishops on opposite colours, or two knights, can still mate.
        assertNull(at("2b1k3/8/8/8/8/8/8/2B1K3 w - - 0 1").outcome());
        assertNull(at("4k3/8/8/8/8/8/8/1NN1K3 w - - 0 1").outcome());
        // Mate arrives with the half-move count already at 100, and the checkmate is reported
        // rather than the fifty-move draw.
        Chess mate = at("R3k3/8/4K3/8/8/8/8/8 b - - 100 80");
        assertTrue(mate.outcome().startsWith("Checkmate! White wins."));
        assertEquals(0, mate.winner());
        assertArrayEquals(new int[] {1, 0}, mate.scores());
    }

    @Test
    void aTappedPromotionBecomesAQueenAndGivesCheck() {
        Chess g = at("4k3/P7/8/8/8/8/8/4K3 w - - 0 1");
        // A plain slide from a7 to a8 promotes to a queen, which then checks the king on e8. That
        // is square 60, reported as the alert square.
        assertTrue(g.play(g.moveForSlide(48, 56)).endsWith("It becomes a queen! Check!"));
        assertEquals(60, g.alertSquare());
    }

    @Test
    void saveAndLoadCarryThePositionAndRefuseBadText() {
        Chess g = new Chess();
        // After d7d5, White's pawn on e5 may take en passant on d6.
        play(g, "e2e4", "c7c5", "e4e5", "d7d5");
        String saved = g.save();
        // The slide from e1 to e3 is refused and leaves the save text unchanged.
        assertNull(g.play(Move.slide(4, 20)));
        assertEquals(saved, g.save());
        Chess h = new Chess();
        h.load(saved);
        assertEquals(saved, h.save());
        assertEquals(g.legalMoves(), h.legalMoves());
        // Square 36 is e5 and 43 is d6, so the loaded game keeps the en passant right.
        assertTrue(h.play(h.moveForSlide(36, 43)).contains("en passant"));
        Chess k = new Chess();
        String fresh = k.save();
        // Text with every K turned to Q, an unknown side letter, or a trailing empty field must be
        // refused and leave the fresh game as it was.
        for (String bad : new String[] {saved.replace('K', 'Q'), saved.replace(";side=w", ";side=x"),
                saved + ";"}) {
            assertThrows(IllegalArgumentException.class, () -> k.load(bad));
            assertEquals(fresh, k.save());
        }
    }

    @Test
    void thirdRepetitionDrawsAcrossASaveAndIgnoresAnIdleEnPassantSquare() {
        // Both knights go out and back, which returns the board to the start position each round.
        String[] shuffle = {"g1f3", "g8f6", "f3g1", "f6g8"};
        Chess g = new Chess();
        play(g, shuffle);
        // After one round the start position has come up twice, which is not yet a draw.
        assertNull(g.outcome());
        Chess h = new Chess();
        h.load(g.save());
        // The second round makes it three times, so the count of past positions must be carried
        // through the save.
        play(h, shuffle);
        assertEquals("Draw: the same position came up three times.", h.outcome());
        assertEquals(-1, h.turn());
        // An en passant square that no black pawn can use leaves the key unchanged. With a pawn on
        // d4 that can take on e3, the key differs.
        assertEquals(Chess.key(ChessRules.fromFen("4k3/8/8/8/4P3/8/8/4K3 b - e3 0 1")),
                Chess.key(ChessRules.fromFen("4k3/8/8/8/4P3/8/8/4K3 b - - 0 1")));
        assertNotEquals(Chess.key(ChessRules.fromFen("4k3/8/8/8/3pP3/8/8/4K3 b - e3 0 1")),
                Chess.key(ChessRules.fromFen("4k3/8/8/8/3pP3/8/8/4K3 b - - 0 1")));
    }
}
