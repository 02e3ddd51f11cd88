/*
 * The table calls nothing inside the mod makes, on a live stand-in server in a child JVM of its own
 * (Tables.main): GameCorner's lookups, status, loadState, command, commandSit, typedTap, typedMove,
 * sitRefusal, mayControl and newGame, loaded positions played on by tapping, and the bot's thread.
 */
package studio.bm.minigames.table;

import static studio.bm.minigames.table.Tables.sq;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One child-JVM run feeds all three tests. Tables.main prints a [call] line only after the call
 * returns, so the messages a call sends come just before its result.
 */
class TableCallsTest {
    /**
     * These are geometry copies used only to place seats and taps; the @ calls look up the live
     * tables by id.
     */
    private static final TurnTable C = Tables.table("chess");
    private static final TurnTable F = Tables.table("four");
    private static final TurnTable K = Tables.table("checkers");
    private static final TurnTable M = Tables.table("memory");
    /** White: king e1, pawn b7; Black: king h8. */
    private static final String PROMOTE = "board=....K............................................P.............k"
            + ";side=w;castle=-;ep=-;half=0;full=40;hist=";
    /** White: queen c1, king b6; Black: king a8. */
    private static final String STALEMATE = "board=..Q......................................K..............k......."
            + ";side=w;castle=-;ep=-;half=0;full=40;hist=";
    /** White men on a1, c1, e3, b4; red men on b2 (hemmed in), c5, e7: b4 jumps twice and is crowned. */
    private static final String CHAIN = "board=1010000002000000000010000100000000200000000000000000200000000000"
            + ";side=0;chain=-1;quiet=0";
    /**
     * This is the child process's whole output, with standard error merged into it.
     */
    private static String out;

    @BeforeAll
    static void play(@TempDir Path dir) throws Exception {
        // carl never moves to the four table, so his console command is refused while his typed
        // sit goes through. At chess, 12 to 28 is e2-e4 and 52 to 36 is e7-e5; bob is refused
        // until he sits at stand 1, and his first typedTap only selects. commands on covers both
        // loaded positions, and after them come a bad save, newGame with seed 7 and a status. The
        // checkers chain, a one-stand memory game and the four table with the bot close the run,
        // with @botThread called before and after the bot plays.
        out = new Tables.Script()
                .add("join alex op", "join bob", "join carl", "@build", "@ids",
                        "@command four carl NEW_GAME 0", "@commandSit four carl 0")
                .seat("alex", C, 0).seat("bob", C, 1)
                .add("@status chess", "@sitRefusal chess alex 2", "@commandSit chess alex 0", "tick 6",
                        "@sitRefusal chess bob 0", "@sitRefusal chess alex 0", "@mayControl chess bob",
                        "@typedMove chess alex 12 28", "@typedMove chess bob 52 36", "@mayControl chess bob",
                        "tick 6", "@command chess bob BOT 1", "tick 6", "@commandSit chess bob 1", "tick 6",
                        "@typedTap chess bob 52", "tick 6", "@typedTap chess bob 36", "@status chess", "tick 6",
                        "@commandSit chess bob 1", "@commandSit chess alex 1", "tick 6",
                        "commands on", "@load chess " + PROMOTE)
                .tap("alex", C, sq("b7"), sq("b8")).add("@load chess " + STALEMATE).tap("alex", C, sq("c1"), sq("c7"))
                .add("commands off", "@load chess nonsense", "@newGame chess 7", "@status chess")
                .seat("alex", K, 0)
                .add("@commandSit checkers alex 0", "tick 6", "@commandSit checkers alex 1", "tick 6",
                        "@load checkers " + CHAIN)
                .tap("alex", K, 20, 25, 43, 20, 61)
                .seat("alex", M, 0)
                .add("@commandSit memory alex 0", "tick 6", "@typedTap memory alex 0", "tick 6",
                        "@typedTap memory alex " + BoardTablesTest.partner(0), "tick 6", "@typedTap memory alex 1",
                        "tick 6", "@typedTap memory alex 2", "@status memory", "@mayControl checkers bob")
                .seat("alex", F, 0)
                .add("@botThread", "@commandSit four alex 0", "tick 6", "@command four alex BOT 1", "tick 6",
                        "@sitRefusal four alex 1", "@typedTap four alex 3", "tick 60", "@botThread")
                .drive(dir);
    }

    @Test
    void job21TableCallsAndCornerLookups() {
        // The ids line prints the table ids, the game ids, the memory table's game id and the
        // lookup of the unknown id trio, which is null. Status lines are matched only up to a
        // prefix, so the state string is checked only at its start.
        Tables.inOrder(out, "[call] ids -> [chess, four, checkers, memory]"
                        + " [chess, four_in_a_row, checkers, memory_pairs] memory_pairs null",
                // Typed from far away: a console command is refused, a typed sit is not.
                "[call] command four carl NEW_GAME 0 -> false", "[chat] carl: carl plays Player 1 (yellow discs).",
                "[call] commandSit four carl 0 -> true",
                "[call] status chess -> chess Galaxy Kings | White: nobody | Black: nobody | to move: White"
                        + " | moves: 0 | bot level: Easy | state: board=RNBQKBNRPPPPPPPP",
                "[call] sitRefusal chess alex 2 -> This table has stands 0 to 1.",
                "[call] commandSit chess alex 0 -> true",
                "[call] sitRefusal chess bob 0 -> alex is playing here.", "[call] sitRefusal chess alex 0 -> null",
                "[call] mayControl chess bob -> true", "alex (White) moves the pawn from e2 to e4.",
                "[call] typedMove chess alex 12 28 -> true",
                "[actionbar] bob: To play, tap a 'Play' console at this table first.",
                "[call] typedMove chess bob 52 36 -> false", "[call] mayControl chess bob -> false",
                "[actionbar] bob: Only the players at this table can change the DOCK BOT.",
                "[call] command chess bob BOT 1 -> true", "[chat] bob: bob plays Black.",
                "[call] typedTap chess bob 52 -> false", "bob (Black) moves the pawn from e7 to e5.",
                "[call] typedTap chess bob 36 -> true",
                "[call] status chess -> chess Galaxy Kings | White: alex | Black: bob | to move: White | moves: 2",
                "[call] load chess nonsense -> bad save", "[call] newGame chess 7 -> done",
                "[call] status chess -> chess Galaxy Kings | White: alex | Black: alex | to move: White | moves: 0"
                        + " | bot level: Easy | state: board=RNBQKBNRPPPPPPPP",
                // One stand at the memory table: a pair plays again, a miss too.
                ": a pair! Player 1 plays again.",
                "[call] typedTap memory alex " + BoardTablesTest.partner(0) + " -> true",
                ": no pair. Try again.",
                "[call] status memory -> memory Lab Match | the near seat (Player 1): alex | the far seat: nobody",
                "[call] mayControl checkers bob -> true");
    }

    @Test
    void loadedPositionsPlayOnByTapping() {
        // After each @load, alex plays on by tapping: b7-b8 promotes to a queen with check (red on
        // h8, the black king), and Qc7 leaves the king on a8 without a move, so the title reads
        // DRAW. In CHAIN the first tap is refused because a jump is owed; b4 then jumps to d6 and
        // on to f8, where it is crowned and Player 2 has no move left.
        Tables.inOrder(out, "[call] load chess " + PROMOTE + " -> null", Tables.piece(C, sq("b8"), "\u265b"),
                Tables.marker(C, sq("h8"), "red"),
                "[chat] alex: alex (White) moves the pawn from b7 to b8. It becomes a queen! Check!",
                "[call] load chess " + STALEMATE + " -> null",
                "[chat] alex: alex (White) moves the queen from c1 to c7. Draw: stalemate."
                        + " Black cannot move but is not in check.",
                "title @s title {\"text\":\"DRAW\"", "[call] load checkers " + CHAIN + " -> null",
                "[actionbar] alex: Not possible there. Player 1 must jump: tap a piece, then where it lands.",
                "[chat] alex: alex (Player 1) jumps from b4 to d6. Jump again!",
                "[actionbar] alex: Jump again! Tap a green square.",
                "[chat] alex: alex (Player 1) jumps from d6 to f8. It becomes a king!"
                        + " Player 1 wins: Player 2 cannot move.");
    }

    @Test
    void botSearchesOnItsOwnThread() {
        // No thread has the bot's name before the bot is set; the refusal at stand 1 comes while
        // the bot holds it, and the tap on cell 3 is reported as column 4 because columns are
        // printed from 1.
        Tables.inOrder(out, "[call] botThread -> false", "DOCK BOT plays Player 2",
                "[call] sitRefusal four alex 1 -> Wait a moment, then tap again.",
                "alex (Player 1) drops a disc in column 4.", "DOCK BOT (Player 2) drops a disc",
                "[call] botThread -> true");
    }
}
