/*
 * Chooses the chess bot's move with the shared Negamax search. A copy of the position is wrapped
 * in a Searchable: its moves are the legal raw moves as Chess.toMove gives them, captures first so
 * alpha-beta cuts early, and a move is applied by playing its raw move. A position is over when
 * the side to move has no legal move, or the fifty-move rule, too little material or the move cap
 * ends the game. Leaves score material, pawn advances and central minor pieces; against a bare
 * king the stronger side is drawn to drive it to the edge, and a side that is ahead prefers pawn
 * moves and captures, which reset the fifty-move count. The search does not see the game's
 * earlier positions, so it can still repeat one.
 */
package studio.bm.minigames.engine.chess;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import studio.bm.minigames.engine.core.Negamax;
import studio.bm.minigames.engine.core.Rng;
import studio.bm.minigames.engine.core.TurnGame;

/**
 * The chess bot: level 1 (Easy) searches 2 plies with noise 60, level 2 (Normal) 3 plies with
 * noise 15, and level 3 (Hard) 4 plies with no noise. Scores are in centipawns. Hard stops at 4
 * plies (a few thousand to about 27,000 nodes in a middlegame) because 5 plies can reach
 * {@link Negamax#MAX_NODES}, past which moves would be scored unsearched.
 */
final class ChessBot {

    /** Piece values by type, pawn (1) to king (6); index 0 is an empty square. */
    private static final int[] VALUE = {0, 100, 320, 330, 500, 900, 0};

    private ChessBot() {
    }

    /**
     * Returns a legal raw move of {@code rules} (a promotion carries its piece), or -1 when the
     * game is already over there. {@code rules} itself is never changed.
     */
    static int choose(ChessRules rules, Rng rng, int level) {
        Node root = new Node(rules.copy());
        TurnGame.Move best = switch (level) {
            case 1 -> Negamax.best(root, 2, 60, rng);
            case 2 -> Negamax.best(root, 3, 15, rng);
            default -> Negamax.best(root, 4, 0, rng);
        };
        return best == null ? -1 : raw(best);
    }

    /** The raw move behind a Move made by Chess.toMove: data d carries promotion type 6 - d. */
    private static int raw(TurnGame.Move move) {
        return ChessRules.move(move.from(), move.to(), move.data() < 0 ? 0 : 6 - move.data());
    }

    /** A position under search. White is seat 0 and Black seat 1, as in {@link Chess}. */
    private static final class Node implements Negamax.Searchable<Node> {

        private final ChessRules pos;
        /** Legal raw moves of pos, built on first use and dropped by apply. */
        private List<Integer> legal;

        Node(ChessRules pos) {
            this.pos = pos;
        }

        private List<Integer> legal() {
            if (legal == null) {
                legal = pos.legalMoves();
            }
            return legal;
        }

        /**
         * No legal move, Chess's move cap, or a draw from ChessRules.status; status is asked only
         * when its fifty-move or material rule can apply, as it builds the legal moves again.
         */
        private boolean over() {
            if (legal().isEmpty() || pos.fullMoves > Chess.MOVE_CAP) {
                return true;
            }
            if (pos.halfMoves < 100) {
                for (int p : pos.board) {
                    int type = Math.abs(p);
                    if (type == ChessRules.PAWN || type == ChessRules.ROOK
                            || type == ChessRules.QUEEN) {
                        return false;
                    }
                }
            }
            return pos.status() != ChessRules.Status.PLAYING;
        }

        @Override
        public Node copy() {
            return new Node(pos.copy());
        }

        /**
         * Captures and promotions come first, by what they win: the dearest victim taken by the
         * cheapest piece, and a promotion about as much as taking the piece it makes; the order key
         * sits above the raw move's 15 bits, so one int sort does it.
         */
        @Override
        public List<TurnGame.Move> legalMoves() {
            if (over()) {
                return List.of();
            }
            List<Integer> moves = legal();
            int[] keyed = new int[moves.size()];
            for (int i = 0; i < keyed.length; i++) {
                int m = moves.get(i);
                int victim = Math.abs(pos.board[ChessRules.to(m)]);
                int mover = Math.abs(pos.board[ChessRules.from(m)]);
                int order = victim == 0 ? 0 : victim * 8 - mover + 8;
                keyed[i] = (64 - order - ChessRules.promotion(m) * 8) << 16 | m;
            }
            Arrays.sort(keyed);
            List<TurnGame.Move> out = new ArrayList<>(keyed.length);
            for (int k : keyed) {
                out.add(Chess.toMove(k & 0xFFFF));
            }
            return out;
        }

        @Override
        public void apply(TurnGame.Move move) {
            pos.play(raw(move));
            legal = null;
        }

        @Override
        public int turn() {
            return over() ? -1 : pos.side == ChessRules.WHITE ? 0 : 1;
        }

        /**
         * Mate is -WIN for the mated side and WIN for the other, every draw 0. Otherwise material,
         * plus 8 per rank a d- or e-pawn has advanced (6 on the c and f files, down to 2 on the
         * rim), and 6 per ring a knight or bishop stands inward from the rim. Against a bare king
         * the side ahead gains 10 per step that king is from the centre and loses 4 per step
         * between the kings. A side a pawn or more ahead loses 1 per half-move since the last pawn
         * move or capture.
         */
        @Override
        public int evaluate(int seat) {
            int me = seat == 0 ? ChessRules.WHITE : ChessRules.BLACK;
            if (legal().isEmpty()) {
                return !pos.inCheck() ? 0 : pos.side == me ? -Negamax.WIN : Negamax.WIN;
            }
            if (over()) {
                return 0;
            }
            // whiteRest and blackRest add up everything but the king, to spot a bare king.
            int score = 0, whiteRest = 0, blackRest = 0, whiteKing = 0, blackKing = 0;
            for (int sq = 0; sq < 64; sq++) {
                int p = pos.board[sq], type = Math.abs(p), colour = Integer.signum(p);
                if (p == 0) {
                    continue;
                }
                int value = VALUE[type];
                if (type == ChessRules.PAWN) {
                    int advance = p > 0 ? sq / 8 - 1 : 6 - sq / 8;
                    value += advance * (8 - Math.abs(2 * (sq % 8) - 7) / 2 * 2);
                } else if (type <= ChessRules.BISHOP) {
                    value += (3 - ring(sq)) * 6;
                }
                if (type == ChessRules.KING) {
                    if (p > 0) {
                        whiteKing = sq;
                    } else {
                        blackKing = sq;
                    }
                } else if (p > 0) {
                    whiteRest += value;
                } else {
                    blackRest += value;
                }
                score += colour * value;
            }
            int strong = whiteRest > 0 ? ChessRules.WHITE : ChessRules.BLACK;
            if ((whiteRest == 0) != (blackRest == 0)) {
                int bare = strong == ChessRules.WHITE ? blackKing : whiteKing;
                // Both distances count files plus ranks, so a corner is 6 steps from the centre.
                int gap = Math.abs(whiteKing % 8 - blackKing % 8)
                        + Math.abs(whiteKing / 8 - blackKing / 8);
                int out = Math.max(3 - bare % 8, bare % 8 - 4)
                        + Math.max(3 - bare / 8, bare / 8 - 4);
                score += strong * (10 * out - 4 * gap);
            }
            if (Math.abs(score) >= 100) {
                score -= Integer.signum(score) * pos.halfMoves;
            }
            return score * me;
        }

        /** 0 for the four centre squares, rising by one per ring outward to 3 on the rim. */
        private static int ring(int sq) {
            return Math.max(Math.abs(2 * (sq % 8) - 7), Math.abs(2 * (sq / 8) - 7)) / 2;
        }
    }
}
