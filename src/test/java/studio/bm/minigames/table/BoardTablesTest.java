/*
 * Four in a row, checkers and memory pairs through the stand-in console, one run for all three.
 */
package studio.bm.minigames.table;

import static org.junit.jupiter.api.Assertions.*;
import static studio.bm.minigames.table.TurnTable.Action.*;

import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import studio.bm.minigames.engine.board.MemoryPairs;

class BoardTablesTest {
    /**
     * These are built from the planned origins at Tables.MIN only for their geometry: they turn
     * cells, stands and actions into the block positions the script uses.
     */
    private static final TurnTable F = Tables.table("four");
    private static final TurnTable K = Tables.table("checkers");
    private static final TurnTable M = Tables.table("memory");
    /** The first deal of a fresh memory table (seed 1): the face of each card. */
    private static final int[] CARDS = Arrays.stream(new MemoryPairs(1, 8).save().split("cards=")[1].split(";")[0]
            .split(",")).mapToInt(Integer::parseInt).toArray();
    /**
     * It is set once by play before any test runs, and the tests only search it.
     */
    private static String out;

    /** The first card after {@code from} with the same face, in that deal. */
    static int partner(int from) {
        // The search only goes forward, so for a deal starting 3, 5, 3, partner(0) gives 2.
        for (int i = from + 1; i < CARDS.length; i++) if (CARDS[i] == CARDS[from]) return i;
        // This is reached when no later card has the same face, as for the second card of a pair.
        throw new IllegalStateException();
    }

    /**
     * It runs once for the whole class, in a folder that JUnit creates for it.
     */
    @BeforeAll
    static void play(@TempDir Path dir) throws Exception {
        // At the four table alex holds both stands and taps cell 35 while commands are printed, so
        // job15 can see where the disc is summoned. At checkers, c3-d4 and f6-e5 leave d4 a jump,
        // so the tap on 20 (e3) is refused before d4 takes f6. At memory, tick 100 gives the bot
        // time to flip, carl sits down only after the first flips, and the two NEW GAME taps come
        // 20 ticks apart.
        out = new Tables.Script()
                .add("join alex op", "alex /games", "join bob", "bob /games", "join carl", "carl /games")
                .seat("alex", F, 0).press("alex", F, SIT, 0).press("alex", F, SIT, 1)
                .add("commands on").tap("alex", F, 35).add("commands off").tap("alex", F, 22, 7, 29, 14, 1, 28)
                .seat("alex", K, 0).press("alex", K, SIT, 0).press("alex", K, SIT, 1)
                .tap("alex", K, 18, 27, 45, 36, 20, 27, 45)
                .seat("alex", M, 0).seat("bob", M, 1).seat("carl", M, 2)
                .press("alex", M, SIT, 0).press("bob", M, SIT, 1).press("alex", M, BOT, 3)
                .tap("alex", M, 0, partner(0), 1, 2).tap("bob", M, 3, 4).add("tick 100")
                .press("carl", M, SIT, 2).add("commands on").press("alex", M, NEW_GAME, 0).add("tick 20")
                .press("bob", M, NEW_GAME, 1).add("commands off")
                .run(dir);
    }

    @Test
    void job15AnySquareOfAColumnDropsToItsFoot() {
        // piece(F, 0, ...) is the disc summoned on cell 0, at the foot of the column whose cell 35
        // was tapped.
        Tables.inOrder(out, "[chat] alex: alex plays Player 2 (red discs). (Playing both sides.)",
                Tables.piece(F, 0, "\u25cf"), "[chat] alex: alex (Player 1) drops a disc in column 1.",
                "[chat] alex: alex (Player 2) drops a disc in column 2.",
                "[chat] alex: alex (Player 1) drops a disc in column 1.",
                "[chat] alex: alex (Player 1) drops a disc in column 1. Player 1 wins with four in a row!");
        assertFalse(out.contains(Tables.piece(F, 35, "\u25cf")), "the disc stays where it was tapped");
    }

    /**
     * The refusal must fall between f6-e5 and the jump, so the tap on e3 in between was not played
     * as a move.
     */
    @Test
    void job16JumpingIsCompulsory() {
        // The loaded chain, the crowning and the win by no moves are in TableCallsTest.
        Tables.inOrder(out, "[chat] alex: alex (Player 1) moves from c3 to d4.",
                "[chat] alex: alex (Player 2) moves from f6 to e5.",
                "[actionbar] alex: Not possible there. Player 1 must jump: tap a piece, then where it lands.",
                "[chat] alex: alex (Player 1) jumps from d4 to f6.");
    }

    @Test
    void job17PairsKeepTheTurnAndTheLineUpGrowsBeforeTheFirstMove() {
        // Carl's sit message must come after the bot's flips, and the stop console must name the
        // bot as Player 4 before the restart message reaches carl.
        Tables.inOrder(out, "[chat] bob: alex joins the game as Player 1.",
                "[chat] bob: bob joins the game as Player 2.",
                "[chat] bob: DOCK BOT plays Player 3.", "[chat] bob: alex (Player 1) flips",
                ": a pair! Player 1 plays again.", ": no pair. Player 2's turn.", "[chat] bob: bob (Player 2) flips",
                ": no pair. Player 3's turn.", "[chat] bob: DOCK BOT (Player 3) flips",
                "[chat] bob: carl sits down and joins at the next NEW GAME.", "[chat] bob: alex wants a new game.",
                "{\"text\":\"Tap: stop DOCK BOT (Player 4)\"", "[chat] carl: New game! Player 1 moves first.");
    }
}
