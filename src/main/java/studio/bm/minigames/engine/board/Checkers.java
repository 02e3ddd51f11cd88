/*
 * Plays draughts on an int[64] board, where square = row * 8 + column and row 0 is seat 0's home
 * row. Legal moves are generated once and cached until apply, load or reset changes the state.
 * play checks a move, applies it and builds a message. apply does the board change, the forced
 * jump chain and the turn switch. copy and evaluate let Negamax search the game, and save and load
 * turn the whole state into a single string and back.
 */
package studio.bm.minigames.engine.board;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import studio.bm.minigames.engine.core.Negamax;
import studio.bm.minigames.engine.core.Rng;
import studio.bm.minigames.engine.core.TurnGame;

/**
 * Eight-by-eight English draughts. A multi-jump continuation is tracked by {@link #chain}.
 */
public final class Checkers implements TurnGame, Negamax.Searchable<Checkers> {
    /**
     * owner is (piece - 1) % 2, so MAN0 and KING0 belong to seat 0; a king's code is its man's
     * code plus 2. DRAW_QUIET is the quiet-move count that ends the game in a draw.
     */
    static final int EMPTY = 0, MAN0 = 1, MAN1 = 2, KING0 = 3, KING1 = 4, DRAW_QUIET = 40;
    private static final String[] COLOR = {"#F2F2F2", "#E5484D"};
    private static final int[] DC = {-1, 1};
    /**
     * Row directions by index: 0 is seat 0's men (upward), 1 is seat 1's men (downward), 2 is
     * kings (both ways).
     */
    private static final int[][] DR = {{1}, {-1}, {1, -1}};
    private final int[] board = new int[64];
    /**
     * side is the seat to move; chain is the square of a piece that must keep jumping, or -1;
     * quiet counts consecutive king moves that are not jumps.
     */
    private int side, chain = -1, quiet;
    /**
     * Set to null whenever the position changes; moves() rebuilds it lazily.
     */
    private List<Move> cache;

    @Override public String id() { return "checkers"; }
    @Override public int seatCount() { return 2; }
    /**
     * For example, KING1 = 4 gives (4 - 1) % 2 = 1; EMPTY gives -1, which matches no seat.
     */
    static int owner(int piece) { return piece == EMPTY ? -1 : (piece - 1) % 2; }
    static boolean king(int piece) { return piece >= KING0; }
    /**
     * Square 0 is a1 and square 63 is h8.
     */
    static String name(int sq) { return "" + (char) ('a' + sq % 8) + (sq / 8 + 1); }

    private void jumpsFrom(int from, List<Move> out) {
        int p = board[from], o = owner(p), r = from / 8, c = from % 8;
        for (int dr : DR[king(p) ? 2 : o]) for (int dc : DC) {
            int nr = r + 2 * dr, nc = c + 2 * dc;
            // Only the landing square is bounds-checked; since it is on the board, the jumped
            // square between is too.
            if (nr < 0 || nr > 7 || nc < 0 || nc > 7) continue;
            int mid = board[(r + dr) * 8 + c + dc];
            // A jump needs an enemy piece in between and an empty landing square; the move records
            // only from and to.
            if (mid != EMPTY && owner(mid) != o && board[nr * 8 + nc] == EMPTY) out.add(Move.slide(from, nr * 8 + nc));
        }
    }
    private void stepsFrom(int from, List<Move> out) {
        int p = board[from], o = owner(p), r = from / 8, c = from % 8;
        for (int dr : DR[king(p) ? 2 : o]) for (int dc : DC) {
            int nr = r + dr, nc = c + dc;
            if (nr >= 0 && nr <= 7 && nc >= 0 && nc <= 7 && board[nr * 8 + nc] == EMPTY)
                out.add(Move.slide(from, nr * 8 + nc));
        }
    }
    private List<Move> generate() {
        var m = new ArrayList<Move>();
        // During a chain, only the chained piece may move, and only by jumping.
        if (chain >= 0) { jumpsFrom(chain, m); return List.copyOf(m); }
        for (int sq = 0; sq < 64; sq++) if (owner(board[sq]) == side) jumpsFrom(sq, m);
        // Captures are compulsory: steps are offered only when no piece of the side to move can
        // jump.
        if (m.isEmpty()) for (int sq = 0; sq < 64; sq++) if (owner(board[sq]) == side) stepsFrom(sq, m);
        return List.copyOf(m);
    }
    private List<Move> moves() { if (cache == null) cache = generate(); return cache; }
    private int pieces(int seat) { int n = 0; for (int p : board) if (owner(p) == seat) n++; return n; }
    private boolean over() { return moves().isEmpty() || quiet >= DRAW_QUIET; }

    /**
     * Returns -1 once the game is over, either because there are no moves or because of the
     * quiet-move draw.
     */
    @Override public int turn() { return over() ? -1 : side; }
    @Override public List<Move> legalMoves() { return over() ? List.of() : moves(); }
    @Override public Move moveForTap(int sq) {
        Move found = null;
        // A tap that more than one legal move lands on returns null, and the player must choose in
        // another way.
        for (Move m : legalMoves()) if (m.to() == sq) { if (found != null) return null; found = m; }
        return found;
    }

    @Override public String play(Move move) {
        // A null or illegal move returns null and leaves the state untouched.
        if (move == null || !legalMoves().contains(move)) return null;
        int who = side, piece = board[move.from()];
        // A jump is spotted by a two-row move. promo is read before apply because apply may crown
        // the piece.
        boolean jump = Math.abs(move.to() / 8 - move.from() / 8) == 2, promo = !king(piece);
        apply(move);
        StringBuilder text = new StringBuilder("Player " + (who + 1) + (jump ? " jumps from " : " moves from ")
                + name(move.from()) + " to " + name(move.to()) + ".");
        if (promo && king(board[move.to()])) text.append(" It becomes a king!");
        // After apply, a chain together with the same player still to move means the jump must
        // continue.
        if (chain >= 0 && turn() == who) text.append(" Jump again!");
        String result = outcome();
        if (result != null) text.append(' ').append(result);
        return text.toString();
    }

    @Override public void apply(Move move) {
        int from = move.from(), to = move.to(), piece = board[from];
        boolean jump = Math.abs(to / 8 - from / 8) == 2, man = !king(piece);
        board[to] = piece;
        board[from] = EMPTY;
        // The midpoint is the captured square: from 9 (b2) to 27 (d4) removes 18 (c3).
        if (jump) board[(from + to) / 2] = EMPTY;
        // Any jump or man move resets the count; only a plain king move adds one.
        quiet = jump || man ? 0 : quiet + 1;
        int row = to / 8;
        boolean crown = man && ((piece == MAN0 && row == 7) || (piece == MAN1 && row == 0));
        // Adding 2 turns MAN0 into KING0 and MAN1 into KING1.
        if (crown) board[to] = piece + 2;
        cache = null; chain = -1;
        // Being crowned ends the move even if the new king could jump again.
        if (jump && !crown) {
            var next = new ArrayList<Move>(); jumpsFrom(to, next);
            if (!next.isEmpty()) { chain = to; return; }
        }
        // The turn passes only when no chain continues.
        side ^= 1;
    }

    @Override public Checkers copy() {
        // cache is left null in the copy and rebuilt when it is next needed.
        var g = new Checkers(true); System.arraycopy(board, 0, g.board, 0, 64);
        g.side = side; g.chain = chain; g.quiet = quiet; return g;
    }
    @Override public int evaluate(int seat) {
        // A finished game scores plus or minus 1,000,000 for a win, or 0 for the quiet-move draw,
        // where winner() is -1.
        if (over()) { int w = winner(); return w < 0 ? 0 : (w == seat ? Negamax.WIN : -Negamax.WIN); }
        int score = 0;
        for (int sq = 0; sq < 64; sq++) if (board[sq] != EMPTY) {
            int r = sq / 8;
            // Men gain 2 points per row advanced: a seat 0 man on row 5 and a seat 1 man on row 2
            // are both worth 110, and kings are worth 160.
            int value = switch (board[sq]) { case MAN0 -> 100 + 2 * r; case MAN1 -> 100 + 2 * (7 - r); default -> 160; };
            score += owner(board[sq]) == seat ? value : -value;
        }
        // The side that is ahead is penalised for kings standing far from the nearest enemy piece.
        if (score != 0) {
            // The arrays hold 12 entries each, which is the number of pieces a side starts with.
            int leader = score > 0 ? seat : seat ^ 1, kd = 0;
            int[] kings = new int[12], foes = new int[12];
            int kingCount = 0, foeCount = 0;
            for (int sq = 0; sq < 64; sq++) {
                int p = board[sq];
                if (p == EMPTY) continue;
                if (owner(p) != leader) foes[foeCount++] = sq;
                else if (king(p)) kings[kingCount++] = sq;
            }
            for (int k = 0; k < kingCount; k++) {
                // The starting value of 8 is above the largest Chebyshev distance on the board,
                // which is 7.
                int nearest = 8, sq = kings[k];
                for (int e = 0; e < foeCount; e++) {
                    int foe = foes[e];
                    nearest = Math.min(nearest, Math.max(Math.abs(foe / 8 - sq / 8),
                            Math.abs(foe % 8 - sq % 8)));
                }
                kd += nearest;
            }
            // For example, leader kings 2 and 3 squares from their nearest foes make kd 5, costing
            // the leader 5 points.
            score += leader == seat ? -kd : kd;
        }
        return score;
    }
    @Override public Move botMove(Rng rng, int level) {
        // Level 1 searches depth 2, level 2 depth 4 and any other value depth 6, each with the third
        // argument shown.
        return switch (level) { case 1 -> Negamax.best(this, 2, 60, rng); case 2 -> Negamax.best(this, 4, 10, rng); default -> Negamax.best(this, 6, 0, rng); };
    }
    /**
     * The side to move loses when it has no moves; the quiet-move draw leaves the winner at -1.
     */
    @Override public int winner() { return moves().isEmpty() ? side ^ 1 : -1; }

    @Override public String outcome() {
        if (moves().isEmpty()) { int w = side ^ 1, l = side;
            return "Player " + (w + 1) + " wins: Player " + (l + 1) + (pieces(l) == 0 ? " has no pieces left." : " cannot move.");
        }
        return quiet >= DRAW_QUIET ? "Draw: 40 moves with no jump and no man moving." : null;
    }
    /**
     * One point goes to the winner; a draw or an unfinished game scores 0 to 0.
     */
    @Override public int[] scores() { int w = turn() < 0 ? winner() : -1; return new int[] {w == 0 ? 1 : 0, w == 1 ? 1 : 0}; }
    @Override public View view(int seat) {
        var cells = new ArrayList<Cell>(64);
        for (int sq = 0; sq < 64; sq++) {
            // Even row + column squares are dark, which are the squares reset fills.
            String fill = (sq / 8 + sq % 8) % 2 == 0 ? "dark" : "light", mark = "";
            if (board[sq] != EMPTY) mark = king(board[sq]) ? "\u265b" : "\u25cf";
            cells.add(board[sq] == EMPTY ? new Cell("", "#FFFFFF", fill) : new Cell(mark, COLOR[owner(board[sq])], fill));
        }
        // moves() is non-empty here because outcome() returned null. Captures are compulsory, so
        // the first move alone shows whether every move is a jump.
        String status = outcome() != null ? outcome() : chain >= 0
                ? "Player " + (side + 1) + ": jump again with the piece on " + name(chain) + "."
                : Math.abs(moves().get(0).to() / 8 - moves().get(0).from() / 8) == 2
                ? "Player " + (side + 1) + " must jump: tap a piece, then where it lands."
                : "Player " + (side + 1) + " to play: tap a piece, then a dark square.";
        return new View(8, 8, cells, List.of(), status);
    }
    @Override public String save() {
        var s = new StringBuilder("board=");
        // Each piece code is a single digit from 0 to 4, so the board part is always 64
        // characters.
        for (int p : board) s.append(p);
        return s.append(";side=").append(side).append(";chain=").append(chain).append(";quiet=").append(quiet).toString();
    }
    @Override public void load(String state) {
        String[] part = state.split(";");
        // A save must have exactly four fields in the order save writes them.
        if (part.length != 4 || !part[0].startsWith("board=")) throw new IllegalArgumentException("bad save: " + state);
        String s = part[0].substring(6);
        if (s.length() != 64) throw new IllegalArgumentException("bad save: " + state);
        for (int i = 0; i < 64; i++) {
            int p = s.charAt(i) - '0';
            if (p < 0 || p > KING1) throw new IllegalArgumentException("bad save: " + state);
            board[i] = p;
        }
        side = field(part[1], "side="); chain = field(part[2], "chain="); quiet = field(part[3], "quiet=");
        // side must be 0 or 1, chain must be -1 or a square, and quiet must not be negative.
        if ((side != 0 && side != 1) || chain < -1 || chain > 63 || quiet < 0)
            throw new IllegalArgumentException("bad save: " + state);
        // A chained square must hold a piece of the side to move, or that side's jump list would
        // be empty.
        if (chain >= 0 && owner(board[chain]) != side)
            throw new IllegalArgumentException("bad save: chain square " + chain);
        // The cached moves belong to the old position, so they are discarded.
        cache = null;
    }
    private static int field(String text, String prefix) {
        if (!text.startsWith(prefix)) throw new IllegalArgumentException("bad save field: " + text);
        return Integer.parseInt(text.substring(prefix.length()));
    }
    @Override public void reset(long hostSeed) {
        Arrays.fill(board, EMPTY);
        // Seat 0 gets the 12 dark squares of rows 0 to 2, and seat 1 gets those of rows 5 to 7.
        for (int sq = 0; sq < 64; sq++) if ((sq / 8 + sq % 8) % 2 == 0) {
            if (sq / 8 <= 2) board[sq] = MAN0; else if (sq / 8 >= 5) board[sq] = MAN1;
        }
        side = 0; chain = -1; quiet = 0; cache = null;
    }
    public Checkers() { reset(0); }

    /** Leaves the board empty; used by {@link #copy()}, which fills in every field itself. */
    private Checkers(boolean blank) {}
}
