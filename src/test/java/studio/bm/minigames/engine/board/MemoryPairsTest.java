/*
 * Tests memory pairs: a pair keeps the turn, the one-seat result and a tie, a game saved half-way
 * plays on the same after loading, and a seed always deals the same layout.
 */
package studio.bm.minigames.engine.board;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import studio.bm.minigames.engine.core.Rng;
import studio.bm.minigames.engine.core.TurnGame.Move;

class MemoryPairsTest {

    /** The two slots of every face, by face. */
    private static int[][] pairs(MemoryPairs g) {
        // Holds one entry per face: the first slot seen makes a one-slot array and the second
        // extends it. Faces must therefore be numbered from 0 to size/2 − 1, two slots each.
        int[][] at = new int[g.size() / 2][];
        for (int i = 0; i < g.size(); i++) {
            int f = g.faceAt(i);
            at[f] = at[f] == null ? new int[] {i} : new int[] {at[f][0], i};
        }
        return at;
    }

    private static void flip(MemoryPairs g, int... cards) {
        for (int c : cards) {
            // A null text means the tap was refused, so each listed tap must be accepted.
            assertNotNull(g.play(Move.tap(c)), "card " + c);
        }
    }

    @Test
    void aPairKeepsTheTurnAndAMissPassesIt() {
        MemoryPairs g = new MemoryPairs();
        int[][] p = pairs(g);
        flip(g, p[0][0]);
        // Tapping the card that is already face up is refused.
        assertNull(g.play(Move.tap(p[0][0])));
        flip(g, p[0][1]);
        assertEquals(0, g.turn());
        assertArrayEquals(new int[] {1, 0}, g.scores());
        // Two cards of different faces are a miss, which passes the turn to seat 1, and the found
        // pair leaves the legal moves.
        flip(g, p[1][0], p[2][0]);
        assertEquals(1, g.turn());
        assertFalse(g.legalMoves().contains(Move.tap(p[0][0])));
    }

    @Test
    void oneSeatCountsTurnsAndEqualTopScoresTie() {
        // One seat and two pairs, as the outcome text shows. A miss keeps the turn with seat 0,
        // since no other seat can play.
        MemoryPairs solo = new MemoryPairs(1, 2);
        int[][] p = pairs(solo);
        flip(solo, p[0][0], p[1][0]);
        assertEquals(0, solo.turn());
        // A miss, then pair 0, then pair 1 make three turns in all.
        flip(solo, p[0][0], p[0][1], p[1][0], p[1][1]);
        assertEquals("Player 1 found all 2 pairs in 3 turns!", solo.outcome());
        MemoryPairs duo = new MemoryPairs(2, 4);
        p = pairs(duo);
        // Seat 0 finds pairs 0 and 1 and then misses with faces 2 and 3. Seat 1 then finds pairs 2
        // and 3, which leaves two pairs each.
        flip(duo, p[0][0], p[0][1], p[1][0], p[1][1], p[2][0], p[3][0], p[2][0], p[2][1], p[3][0], p[3][1]);
        assertEquals("Draw: a tie at the top with 2 pairs each.", duo.outcome());
        assertEquals(-1, duo.winner());
        assertEquals(-1, duo.turn());
    }

    @Test
    void aGameSavedHalfWayLoadsAsTheSameDealAndPlaysOnTheSame() {
        // Seed 99 deals a fixed layout. The taps find pair 0, miss to pass the turn, and leave one
        // card of face 3 up in seat 1's turn.
        MemoryPairs g = new MemoryPairs(3, 6);
        g.reset(99);
        int[][] p = pairs(g);
        flip(g, p[0][0], p[0][1], p[1][0], p[2][0], p[3][0]);
        String saved = g.save();
        // Built with other sizes, so load must restore the seats and the deal from the text alone.
        MemoryPairs h = new MemoryPairs(1, 2);
        h.load(saved);
        assertEquals(saved, h.save());
        assertEquals(g.view(0), h.view(0));
        // Bots given equal seeds must pick and play the same moves on both games, until the game
        // ends or eight moves have passed.
        for (int i = 0; i < 8 && g.turn() >= 0; i++) {
            Move m = g.botMove(new Rng(i), 2 + i % 2);
            assertEquals(m, h.botMove(new Rng(i), 2 + i % 2));
            assertEquals(g.play(m), h.play(m));
        }
        assertEquals(g.save(), h.save());
    }

    @Test
    void theSameSeedDealsTheSameLayout() {
        MemoryPairs a = new MemoryPairs();
        MemoryPairs b = new MemoryPairs();
        a.reset(42);
        String dealt = a.save();
        // The tap changes the state, which the next reset must throw away.
        flip(a, a.legalMoves().get(0).to());
        a.reset(42);
        b.reset(42);
        assertEquals(dealt, a.save());
        assertEquals(dealt, b.save());
        b.reset(43);
        // The third ;-separated field of the save must change when the seed changes.
        assertNotEquals(dealt.split(";")[2], b.save().split(";")[2]);
    }
}
