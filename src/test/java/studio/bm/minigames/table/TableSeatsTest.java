/*
 * The chess table's consoles played through the stand-in console by two players: SIT, BOT, LEVEL
 * and NEW GAME, with walking away, going offline and the NEW GAME agreement. One run serves all.
 */
package studio.bm.minigames.table;

import static org.junit.jupiter.api.Assertions.*;
import static studio.bm.minigames.table.TurnTable.Action.*;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TableSeatsTest {
    private static final TurnTable C = Tables.table("chess");
    private static String out;

    @BeforeAll
    static void play(@TempDir Path dir) throws Exception {
        out = new Tables.Script().add("join alex op", "alex /games", "join bob", "bob /games")
                .seat("alex", C, 0).seat("bob", C, 1)
                .press("alex", C, SIT, 0).press("alex", C, SIT, 0).press("alex", C, SIT, 0)
                .press("bob", C, SIT, 1).press("alex", C, SIT, 1)
                .chess("alex", C, "e2e4")
                .press("alex", C, NEW_GAME, 0).press("alex", C, NEW_GAME, 0).add("tick 200")
                .press("bob", C, NEW_GAME, 1).add("tick 20").press("alex", C, NEW_GAME, 0)
                .add("bob" + Tables.ARRIVAL, "tick 20")
                .seat("bob", C, 1).press("bob", C, SIT, 1).chess("alex", C, "e2e4").add("tick 20").press("alex", C, NEW_GAME, 0)
                .add("quit bob", "tick 20").press("alex", C, NEW_GAME, 0).press("alex", C, NEW_GAME, 0)
                .press("alex", C, SIT, 1).chess("alex", C, "f2f3 e7e5 g2g4 d8h4")
                .press("alex", C, NEW_GAME, 0)
                .chess("alex", C, "e2e4").add("tick 60").press("alex", C, NEW_GAME, 0).add("tick 20")
                .press("alex", C, BOT, 1).add("tick 20")
                .press("alex", C, LEVEL, 0).add("tick 20").press("alex", C, LEVEL, 0).add("tick 20")
                .press("alex", C, LEVEL, 0).add("tick 20")
                .chess("alex", C, "e2e4").add("tick 14", "tick 60")
                .chess("alex", C, "d2d4").press("alex", C, SIT, 1).add("tick 60")
                .run(dir);
    }

    @Test
    void job13SitStandUpBothSidesTakeFromBotWalkAwayOffline() {
        Tables.inOrder(out, "[chat] alex: alex plays White.", "[chat] alex: alex stood up. White is free.",
                "[chat] alex: alex plays White.", "[chat] alex: bob plays Black.",
                "[actionbar] alex: bob is playing here. They can tap their console to stand up.",
                "[chat] alex: bob left the table (walked away).", "[chat] alex: bob plays Black.",
                "[chat] alex: bob left the table (left the game).", "[quit] bob",
                "[chat] alex: alex plays Black. (Playing both sides.)",
                "[chat] alex: alex (Black) moves the queen from d8 to h4. Checkmate! Black wins.",
                "[chat] alex: DOCK BOT plays Black.",
                "[chat] alex: DOCK BOT stopped. alex plays Black. (Playing both sides.)");
    }

    @Test
    void job18BotMovesAfterItsDelayOnlyOnItsOwnPositionAndLevelCycles() {
        int move = Tables.inOrder(out, "[chat] alex: DOCK BOT plays Black.", "[chat] alex: DOCK BOT level: Normal.",
                "[chat] alex: DOCK BOT level: Hard.", "[chat] alex: DOCK BOT level: Easy.",
                "[chat] alex: alex (White) moves the pawn from e2 to e4.", "[actionbar] alex: DOCK BOT is thinking...");
        // Two tick reports (6 and 14 ticks) pass before the reply: not sooner than 20 ticks.
        int reply = out.indexOf("[chat] alex: DOCK BOT (Black) moves", move);
        int tick = out.indexOf("[tick]", out.indexOf("[tick]", move) + 1);
        assertTrue(reply > tick, "the bot waits its delay");
        // The bot's stand is taken while it still owes a reply to d2-d4: that search is never played.
        int taken = Tables.inOrder(out, "alex (White) moves the pawn from d2 to d4.", "DOCK BOT stopped.");
        assertTrue(reply < taken && !out.substring(taken).contains("DOCK BOT (Black) moves"), out.substring(taken));
    }

    @Test
    void job19NewGameAtOnceWhenAloneFinishedOrFreshElseAgreed() {
        Tables.inOrder(out, "[chat] alex: alex wants a new game. Another player at the table taps NEW GAME to agree.",
                "[chat] bob: bob wants a new game.", "[chat] alex: New game! White moves first.",
                // The one who asked is alone once the other quits: the next tap restarts at once.
                "[chat] alex: alex wants a new game.", "[quit] bob", "[chat] alex: New game! White moves first.",
                "[actionbar] alex: The game is already new: White moves first.",
                "Checkmate! Black wins.", "[chat] alex: New game! White moves first.",
                "[chat] alex: alex (White) moves the pawn from e2 to e4.", "[chat] alex: New game! White moves first.");
        // Alone with a running game: no request first.
        int fool = out.indexOf("Checkmate! Black wins.");
        assertEquals(-1, out.indexOf("wants a new game", fool));
    }

    @Test
    void newGameAgreementNeedsAnotherPlayerWithinTheWindow() {
        int asked = out.indexOf("[chat] alex: alex wants a new game.");
        int again = Tables.inOrder(out, "[chat] alex: alex wants a new game.",
                "[actionbar] alex: Waiting for another player at the table to tap NEW GAME.");
        // bob taps 200+ ticks later: past the window his tap is a request of his own, not an agreement.
        int bob = Tables.inOrder(out.substring(again), "[chat] alex: bob wants a new game.") + again;
        assertEquals(-1, out.substring(asked, bob).indexOf("New game!"));
        assertTrue(out.indexOf("[chat] alex: New game!", bob) > bob);
    }
}
