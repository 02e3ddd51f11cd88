/*
 * Chooses a move for any Searchable game by depth-limited minimax with alpha-beta cutoffs, and
 * each move is tried on a fresh copy of the state. best runs the root loop and adds random jitter
 * to each root score. minimax recurses over copies and shares one node counter across the whole
 * search. sooner adjusts the scores of finished games by their depth. Every score is taken from
 * the view of the player to move at the root.
 */
package studio.bm.minigames.engine.core;

import java.util.List;

/**
 * A single bounded minimax searcher with alpha-beta pruning shared by every
 * game. Root children are searched with a window loosened by the noise margin,
 * and the node count is capped at {@link #MAX_NODES}; leaves call
 * {@link Searchable#evaluate(int)}.
 */
public final class Negamax {

    private Negamax() {
    }

    /**
     * A search branches from copies of this state. copy must give an independent state, because
     * each move is applied to a copy and the parent is reused for the sibling moves.
     */
    public interface Searchable<S extends Searchable<S>> {
        S copy();

        List<TurnGame.Move> legalMoves();

        /** Applies a move and advances the turn. */
        void apply(TurnGame.Move move);

        /** Player to move, or a negative number once the game is over. */
        int turn();

        /** Value of the position from {@code perspective}'s view. */
        int evaluate(int perspective);
    }

    public static final int WIN = 1_000_000;

    public static final int MAX_NODES = 200_000;

    /**
     * Returns null when the root has no legal moves. With depth 1, each root move is scored by one
     * static evaluation, because its child search starts at depth 0.
     */
    public static <S extends Searchable<S>> TurnGame.Move best(S root, int depth, int noise, Rng rng) {
        List<TurnGame.Move> moves = root.legalMoves();
        if (moves.isEmpty()) {
            return null;
        }
        int perspective = root.turn();
        // A one-element array, so every recursive call increments the same counter. Once the count
        // reaches MAX_NODES, the remaining nodes are scored statically instead of being expanded.
        int[] nodes = {0};
        TurnGame.Move bestMove = moves.get(0);
        // This is a long that starts below any score, so the first move always replaces
        // moves.get(0), and score plus jitter cannot overflow.
        long bestScore = Long.MIN_VALUE;
        int alpha = -WIN * 2;
        for (TurnGame.Move move : moves) {
            S child = root.copy();
            child.apply(move);
            // Each root move is searched with a window loosened by the noise margin.
            int score = minimax(child, depth - 1, Math.max(-WIN * 2, alpha - noise), WIN * 2,
                    perspective, nodes, 1);
            // The lowered bound keeps the scores of moves within noise of the best one exact
            // rather than cut off, so the jitter compares real values; Math.max keeps the bound at
            // -2*WIN or above.
            alpha = Math.max(alpha, score);
            long scored = score;
            // Jitter of 0 to noise is added after the search. With noise 10, root scores 50 and 45
            // can both win: 45 plus 10 beats 50 plus 3.
            if (noise > 0) {
                scored += rng.nextInt(noise + 1);
            }
            if (scored > bestScore) {
                bestScore = scored;
                bestMove = move;
            }
        }
        return bestMove;
    }

    private static <S extends Searchable<S>> int minimax(S state, int depth, int alpha, int beta,
            int perspective, int[] nodes, int ply) {
        nodes[0]++;
        int toMove = state.turn();
        if (toMove < 0) {
            return sooner(state.evaluate(perspective), ply);
        }
        // Depth and node-budget cutoffs return the raw evaluation with no ply adjustment, unlike
        // the finished-game case above.
        if (depth <= 0 || nodes[0] >= MAX_NODES) {
            return state.evaluate(perspective);
        }
        List<TurnGame.Move> moves = state.legalMoves();
        if (moves.isEmpty()) {
            return state.evaluate(perspective);
        }
        // Every seat other than the root player's is treated as minimizing, so with more than two
        // seats all opponents play against the root player.
        boolean maximizing = toMove == perspective;
        int value = maximizing ? -WIN * 2 : WIN * 2;
        for (TurnGame.Move move : moves) {
            S child = state.copy();
            child.apply(move);
            int score = minimax(child, depth - 1, alpha, beta, perspective, nodes, ply + 1);
            if (maximizing) {
                value = Math.max(value, score);
                alpha = Math.max(alpha, value);
            } else {
                value = Math.min(value, score);
                beta = Math.min(beta, value);
            }
            // Once alpha meets beta, no remaining sibling can change the parent's choice, so the
            // loop stops.
            if (alpha >= beta) {
                break;
            }
        }
        return value;
    }

    /** Prefers quicker wins and slower losses by adjusting terminal scores with the ply. */
    private static int sooner(int terminal, int ply) {
        // With WIN at 1,000,000, a win at ply 3 scores 999,997 and a win at ply 5 scores 999,995,
        // so the shorter win ranks higher. A loss at ply 3 becomes -999,997, which is below a loss
        // at ply 5 (-999,995).
        if (terminal >= WIN) {
            return terminal - ply;
        }
        if (terminal <= -WIN) {
            return terminal + ply;
        }
        return terminal;
    }
}
