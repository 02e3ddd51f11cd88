/*
 * Tests the chess rules: castling refused out of or through check, en passant, promotion, mate and
 * stalemate, and FEN text in and out.
 */
package studio.bm.minigames.engine.chess;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class ChessRulesTest {

    /** A plain move from coordinate text such as "e2e4". */
    private static int mv(String uci) {
        // Promotion code 0 makes a plain move, and the text is two squares of two characters each.
        return ChessRules.move(ChessRules.parseSquare(uci.substring(0, 2)),
                ChessRules.parseSquare(uci.substring(2, 4)), 0);
    }

    @Test
    void castlingIsRefusedOutOfOrThroughCheck() {
        // With nothing attacking the king's path and the back rank empty between king and rooks,
        // both castles are offered.
        List<Integer> free = ChessRules.fromFen("4k3/8/8/8/8/8/8/R3K2R w KQ - 0 1").legalMoves();
        assertTrue(free.contains(mv("e1g1")) && free.contains(mv("e1c1")));
        // The rook on e7 checks the king, so neither castle may be played.
        List<Integer> inCheck = ChessRules.fromFen("4k3/4r3/8/8/8/8/8/R3K2R w KQ - 0 1").legalMoves();
        assertFalse(inCheck.contains(mv("e1g1")) || inCheck.contains(mv("e1c1")));
        // A rook on f8 covers f1, which the king crosses on the king side only.
        List<Integer> through = ChessRules.fromFen("4kr2/8/8/8/8/8/8/R3K2R w KQ - 0 1").legalMoves();
        assertFalse(through.contains(mv("e1g1")));
        assertTrue(through.contains(mv("e1c1")));
        // b1 is crossed by the rook, not the king, so an attack there does not stop it.
        assertTrue(ChessRules.fromFen("1r2k3/8/8/8/8/8/8/R3K2R w Q - 0 1").legalMoves().contains(mv("e1c1")));
        // Castling on the queen side moves the rook from a1 to d1 and clears both white rights. It
        // also raises the half-move count to 1 and gives the move to Black.
        ChessRules castled = ChessRules.fromFen("4k3/8/8/8/8/8/8/R3K2R w KQ - 0 1");
        castled.play(mv("e1c1"));
        assertEquals("4k3/8/8/8/8/8/8/2KR3R b - - 1 1", castled.fen());
    }

    @Test
    void enPassantTakesThePawnBesideAndOnlyAtOnce() {
        // d7d5 passes over d6, so the FEN records d6 as the en passant square, and the full-move
        // count rises after Black's move.
        ChessRules r = ChessRules.fromFen("4k3/3p4/8/4P3/8/8/8/4K3 b - - 0 1");
        r.play(mv("d7d5"));
        assertEquals("4k3/8/8/3pP3/8/8/8/4K3 w - d6 0 2", r.fen());
        assertTrue(r.legalMoves().contains(mv("e5d6")));
        // The capture lands on d6 and removes the pawn on d5. As a pawn move, it resets the
        // half-move count.
        r.play(mv("e5d6"));
        assertEquals("4k3/8/3P4/8/8/8/8/4K3 b - - 0 2", r.fen());
        // One move by each side in between lets the en passant right lapse.
        ChessRules late = ChessRules.fromFen("4k3/8/8/3pP3/8/8/8/4K3 w - d6 0 1");
        late.play(mv("e1e2"));
        late.play(mv("e8e7"));
        assertFalse(late.legalMoves().contains(mv("e5d6")));
    }

    @Test
    void promotionOffersFourPiecesAndPlacesTheChosenOne() {
        ChessRules r = ChessRules.fromFen("1n2k3/P7/8/8/8/8/8/4K3 w - - 0 1");
        List<Integer> moves = r.legalMoves();
        // The loop assumes the four promotion codes run from KNIGHT to QUEEN. Both the straight
        // step to a8 and the capture on b8 must be offered for each.
        for (int piece = ChessRules.KNIGHT; piece <= ChessRules.QUEEN; piece++) {
            assertTrue(moves.contains(ChessRules.move(48, 56, piece)));
            assertTrue(moves.contains(ChessRules.move(48, 57, piece)));
        }
        // Without a piece code, the step to a8 is not legal.
        assertFalse(moves.contains(mv("a7a8")));
        r.play(ChessRules.move(48, 57, ChessRules.KNIGHT));
        assertEquals("1N2k3/8/8/8/8/8/8/4K3 b - - 0 1", r.fen());
    }

    @Test
    void mateStalemateAndDrawsInStatus() {
        ChessRules r = ChessRules.start();
        // f3, e5 and g4 open the e1 to h4 diagonal, and the queen's move from d8 to h4 then mates.
        for (String m : new String[] {"f2f3", "e7e5", "g2g4"}) {
            r.play(mv(m));
        }
        assertEquals(ChessRules.Status.PLAYING, r.status());
        r.play(mv("d8h4"));
        assertTrue(r.inCheck());
        assertEquals(ChessRules.Status.CHECKMATE, r.status());
        assertEquals(ChessRules.Status.STALEMATE, ChessRules.fromFen("7k/5Q2/6K1/8/8/8/8/8 b - - 0 1").status());
        // A half-move count of 100 is the fifty-move draw, and a king with one bishop cannot mate
        // a bare king.
        assertEquals(ChessRules.Status.DRAW_50_MOVES, ChessRules.fromFen("4k3/8/8/8/8/8/8/R3K3 w - - 100 80").status());
        assertEquals(ChessRules.Status.DRAW_MATERIAL, ChessRules.fromFen("4k3/8/8/8/8/8/8/2B1K3 w - - 0 1").status());
    }

    @Test
    void fenRoundTripsAndTracksRights() {
        // The third FEN has a d3 en passant square that Black's c4 pawn can use, so it must
        // survive the round trip.
        for (String fen : new String[] {
                "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1",
                "r3k2r/p1ppqpb1/bn2pnp1/3PN3/1p2P3/2N2Q1p/PPPBBPPP/R3K2R w Kq - 3 17",
                "8/8/8/2k5/2pP4/8/B7/4K3 b - d3 0 40"}) {
            assertEquals(fen, ChessRules.fromFen(fen).fen());
        }
        ChessRules r = ChessRules.fromFen("r3k2r/8/8/8/8/8/8/R3K2R w KQkq - 0 1");
        // The rook leaves a1, which drops White's queen side right, and captures on a8, which
        // drops Black's. The capture also resets the half-move count.
        r.play(mv("a1a8"));
        assertEquals("R3k2r/8/8/8/8/8/8/4K2R b Kk - 0 1", r.fen());
        // The king move drops Black's remaining right. White moves next, with the full-move count
        // at 2.
        r.play(mv("e8e7"));
        assertEquals("R6r/4k3/8/8/8/8/8/4K2R w K - 1 2", r.fen());
        // A FEN with no black king is refused. So is one where Black's king on e8 stands in check
        // from the queen on e2 while White is to move.
        assertThrows(IllegalArgumentException.class, () -> ChessRules.fromFen("8/8/8/8/8/8/8/4K3 w - - 0 1"));
        assertThrows(IllegalArgumentException.class, () -> ChessRules.fromFen("4k3/8/8/8/8/8/4Q3/4K3 w - - 0 1"));
    }
}
