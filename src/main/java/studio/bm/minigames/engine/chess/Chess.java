/*
 * Wraps a ChessRules position so it can be played through the TurnGame interface. Legal raw moves
 * are turned into Move values by toMove and cached next to their raw ints, so play and botMove can
 * map a chosen Move back to its raw form by index. Every applied move goes through apply, which
 * drops that cache and appends a position key to the repetition history. outcome is recomputed
 * from the current position and history on each call, and it decides turn, legalMoves, winner and
 * scores. save and load carry the position and the history through a semicolon-separated text
 * record.
 */
package studio.bm.minigames.engine.chess;

import java.util.ArrayList;
import java.util.List;

import studio.bm.minigames.engine.core.Rng;
import studio.bm.minigames.engine.core.TurnGame;

/**
 * Chess as a two-seat turn game: White is seat 0, Black is seat 1.
 *
 * <p>A move is a {@code SLIDE}; {@link #toMove} maps the raw move to
 * {@code from}/{@code to}/{@code data}. {@link #turn()} returns {@code -1}
 * once the game is over.</p>
 */
public final class Chess implements TurnGame {

    /**
     * A game counts as drawn once fullMoves goes above this value, so play on move 301 ends it.
     */
    static final int MOVE_CAP = 300;
    /**
     * Move.data values for promotions are 6 minus the piece type, so a queen (type 5) gives 1 and
     * a knight (type 2) gives 4, as toMove computes.
     */
    static final int QUEEN_DATA = 1;
    static final int ROOK_DATA = 2;
    static final int BISHOP_DATA = 3;
    static final int KNIGHT_DATA = 4;

    /**
     * Indexed by the absolute piece code 1..6, so a pawn is 1 and a king is 6; index 0 stands for
     * an empty square.
     */
    private static final String[] GLYPH = {"", "♟", "♞", "♝", "♜", "♛", "♚"};
    private static final String[] NOUN = {"", "pawn", "knight", "bishop", "rook", "queen", "king"};
    /**
     * A piece type's letter sits at its own index, and the space fills index 0, so load's indexOf
     * never returns 0 for a real piece letter.
     */
    private static final String LETTERS = " pnbrqk";
    private static final String WHITE_COLOR = "#F2F2F2";
    private static final String BLACK_COLOR = "#2B2B2B";
    private static final String[] SIDE = {"White", "Black"};

    /**
     * These are the standard 64-bit FNV-1a offset basis and prime; key uses them.
     */
    private static final long FNV_OFFSET = 0xcbf29ce484222325L;
    private static final long FNV_PRIME = 0x100000001b3L;

    private ChessRules rules;
    /**
     * Every position key since the last irreversible move — the current one
     * included; reset by a pawn move or capture, which is exactly when
     * repetition becomes impossible.
     */
    private final ArrayList<Long> history = new ArrayList<>();
    /**
     * Built together with cacheRaw, so cache.get(i) and cacheRaw[i] always describe the same move;
     * both are dropped by invalidate after any change to the position.
     */
    private List<Move> cache;
    private int[] cacheRaw;

    public Chess() {
        // Starts every new game from the standard opening position, with a one-entry history.
        reset(0L);
    }

    @Override
    public String id() {
        return "chess";
    }

    @Override
    public int seatCount() {
        return 2;
    }

    @Override
    public String seatName(int seat) {
        return SIDE[seat];
    }

    @Override
    public int alertSquare() {
        // Points at the king of the side to move only while that side is in check.
        return rules.inCheck() ? rules.kingSquare(rules.side()) : -1;
    }

    ChessRules rules() {
        return rules;
    }

    /** Sets up the position from a FEN string and starts a fresh history. */
    void loadFen(String fen) {
        rules = ChessRules.fromFen(fen);
        history.clear();
        // The starting position counts as the first occurrence toward threefold repetition.
        history.add(key(rules));
        invalidate();
    }

    private void invalidate() {
        cache = null;
        cacheRaw = null;
    }

    private int seat() {
        // rules.side is 1 for White and -1 for Black, so White maps to seat 0 and Black to seat 1.
        return rules.side == ChessRules.WHITE ? 0 : 1;
    }

    static String name(int square) {
        return ChessRules.squareName(square);
    }

    static Move toMove(int raw) {
        // A promotion piece type p becomes data 6 - p; for example, a rook promotion (4) gives 2,
        // which is ROOK_DATA, and a plain move gets -1.
        int p = ChessRules.promotion(raw);
        return Move.slide(ChessRules.from(raw), ChessRules.to(raw),
                p == 0 ? -1 : 6 - p);
    }

    private List<Move> moves() {
        // Fills the cache only once per position, and play relies on this: the index of a move in
        // the returned list is also its index in cacheRaw.
        if (cache == null) {
            List<Integer> raw = rules.legalMoves();
            ArrayList<Move> m = new ArrayList<>(raw.size());
            int[] raws = new int[raw.size()];
            for (int i = 0; i < raw.size(); i++) {
                raws[i] = raw.get(i);
                m.add(toMove(raw.get(i)));
            }
            cacheRaw = raws;
            cache = List.copyOf(m);
        }
        return cache;
    }

    /**
     * The en-passant square counts only when an en-passant capture there
     * would actually be legal — not blindly after every double pawn push.
     */
    private static int usableEnPassant(ChessRules rules) {
        // The en-passant square only counts when some legal move is a pawn moving onto it from a
        // different file. So a double push with no enemy pawn beside it hashes just like the same
        // position reached without one.
        if (rules.enPassant < 0) {
            return -1;
        }
        for (int raw : rules.legalMoves()) {
            int from = ChessRules.from(raw);
            if (ChessRules.to(raw) == rules.enPassant
                    && Math.abs(rules.board[from]) == ChessRules.PAWN
                    && from % 8 != rules.enPassant % 8) {
                return rules.enPassant;
            }
        }
        return -1;
    }

    static long key(ChessRules rules) {
        // This is an FNV-1a style hash: XOR each value into h, then multiply by the prime, with
        // long overflow wrapping around.
        long h = FNV_OFFSET;
        for (int sq = 0; sq < 64; sq++) {
            // Adding 7 lifts the square codes -6..6 into 1..13, so an empty square (0) hashes as 7
            // and stays distinct from every piece.
            h = (h ^ (rules.board[sq] + 7)) * FNV_PRIME;
        }
        h = (h ^ (rules.side + 2)) * FNV_PRIME;
        h = (h ^ (rules.castling + 16)) * FNV_PRIME;
        h = (h ^ (usableEnPassant(rules) + 100)) * FNV_PRIME;
        return h;
    }

    /**
     * The count includes the current entry itself, so 3 means the position has now come up for the
     * third time.
     */
    private int repetitions() {
        if (history.isEmpty()) {
            return 0;
        }
        long current = history.get(history.size() - 1);
        int n = 0;
        for (long k : history) {
            if (k == current) {
                n++;
            }
        }
        return n;
    }

    /**
     * Kings are never counted. Any pawn, rook or queen makes the position playable. A lone minor
     * piece, or none at all, makes it dead.
     */
    private boolean deadPosition() {
        int knights = 0;
        int bishops = 0;
        int bishopColors = 0;
        for (int sq = 0; sq < 64; sq++) {
            int t = Math.abs(rules.board[sq]);
            // pawn, rook or queen
            if (t == ChessRules.PAWN || t == ChessRules.ROOK || t == ChessRules.QUEEN) {
                return false;
            }
            if (t == ChessRules.KNIGHT) {
                knights++;
            }
            if (t == ChessRules.BISHOP) {
                bishops++;
                // Bit 1 is set for squares with an even rank-plus-file sum and bit 2 for odd ones.
                // For example, two bishops that are both on even squares leave bishopColors at 1,
                // which counts as dead.
                bishopColors |= (sq / 8 + sq % 8) % 2 == 0 ? 1 : 2;
            }
        }
        if (knights + bishops <= 1) {
            return true;
        }
        // No knights: dead only if all bishops share square colour
        // (K+B vs K+B is NOT dead — it can reach a mate).
        return knights == 0 && bishopColors != 3;
    }

    @Override
    public String outcome() {
        // A position with no legal moves ends the game first, before any draw rule is checked.
        // This way a mate given on the 100th half-move still counts as a win.
        if (moves().isEmpty()) {
            return rules.inCheck()
                    ? "Checkmate! " + SIDE[1 - seat()] + " wins."
                    : "Draw: stalemate. " + SIDE[seat()]
                    + " cannot move but is not in check.";
        }
        // halfMoves counts single moves by either side since the last pawn move or capture, so 100
        // means 50 moves by each player.
        if (rules.halfMoves >= 100) {
            return "Draw: 50 moves in a row with no capture and no pawn move.";
        }
        if (repetitions() >= 3) {
            return "Draw: the same position came up three times.";
        }
        if (deadPosition()) {
            return "Draw: not enough pieces left to checkmate.";
        }
        if (rules.fullMoves > MOVE_CAP) {
            return "Draw: the " + MOVE_CAP + "-move limit was reached.";
        }
        return null;
    }

    @Override
    public int turn() {
        // Returns -1 whenever outcome finds any ending, drawn or won.
        return outcome() != null ? -1 : seat();
    }

    @Override
    public List<Move> legalMoves() {
        return outcome() != null ? List.of() : moves();
    }

    @Override
    public Move moveForSlide(int from, int to) {
        // A tap gesture can't pick a promotion piece, so a pawn reaching the last rank this way
        // always becomes a queen. Other promotions are only reachable through legalMoves.
        for (Move m : legalMoves()) {
            if (m.from() == from && m.to() == to
                    && (m.data() == -1 || m.data() == QUEEN_DATA)) {
                return m;
            }
        }
        return null;
    }

    @Override
    public String play(Move move) {
        if (move == null) {
            return null;
        }
        // A null or illegal move returns null and leaves the game unchanged. Calling legalMoves
        // here also fills cache and cacheRaw, which the index lookup below depends on.
        List<Move> all = legalMoves();
        int idx = all.indexOf(move);
        if (idx < 0) {
            return null;
        }
        int raw = cacheRaw[idx];
        int from = ChessRules.from(raw);
        int to = ChessRules.to(raw);
        int promo = ChessRules.promotion(raw);
        int piece = rules.board[from];
        int target = rules.board[to];
        int type = Math.abs(piece);
        String side = SIDE[seat()];
        // En passant is a pawn moving diagonally onto the en-passant square, which is empty, so
        // target alone cannot show the capture.
        boolean enPassant = type == ChessRules.PAWN && to == rules.enPassant
                && from % 8 != to % 8;
        // A king moving two files can only be a castle.
        boolean castle = type == ChessRules.KING && Math.abs(to - from) == 2;
        StringBuilder sb = new StringBuilder(side);
        if (castle) {
            boolean kingside = to > from;
            // With the king on its e-file start square, kingside puts the rook at from + 3
            // (h-file) and moves it to from + 1 (f-file); queenside takes it from from - 4
            // (a-file) to from - 1 (d-file).
            int rookFrom = kingside ? from + 3 : from - 4;
            int rookTo = kingside ? from + 1 : from - 1;
            sb.append(" castles on the ").append(kingside ? "king" : "queen")
                    .append(" side: the king moves from ").append(name(from))
                    .append(" to ").append(name(to))
                    .append(" and the rook from ").append(name(rookFrom))
                    .append(" to ").append(name(rookTo)).append('.');
        } else {
            sb.append(" moves the ").append(NOUN[type]).append(" from ")
                    .append(name(from)).append(" to ").append(name(to));
            if (enPassant) {
                sb.append(" and takes the pawn en passant");
            } else if (target != 0) {
                sb.append(" and takes the ").append(NOUN[Math.abs(target)]);
            }
            sb.append('.');
            if (promo != 0) {
                sb.append(" It becomes a ").append(NOUN[promo]).append('!');
            }
        }
        // The text above reads the board before the move is made. The outcome and check text below
        // must read it after.
        apply(raw);
        String outcome = outcome();
        if (outcome != null) {
            sb.append(' ').append(outcome);
        } else if (rules.inCheck()) {
            sb.append(" Check!");
        }
        return sb.toString();
    }

    /** Plays a raw move and records the new position's key. */
    private void apply(int raw) {
        rules.play(raw);
        invalidate();
        // halfMoves drops to 0 only after a pawn move or capture; no earlier position can come
        // back after that, so the history restarts.
        if (rules.halfMoves == 0) {
            history.clear();
        }
        history.add(key(rules));
    }

    @Override
    public Move botMove(Rng rng, int level) {
        List<Move> all = legalMoves();
        if (all.isEmpty()) {
            return null;
        }
        // ChessBot gets the raw position. Its raw result is matched against cacheRaw to find the
        // Move with the same index, and the first legal move is used if nothing matches.
        int chosen = ChessBot.choose(rules, rng, level);
        for (int i = 0; i < cacheRaw.length; i++) {
            if (cacheRaw[i] == chosen) {
                return all.get(i);
            }
        }
        return all.get(0);
    }

    @Override
    public int winner() {
        // Only a checkmate has a winner; stalemate and every draw give -1.
        return (moves().isEmpty() && rules.inCheck()) ? 1 - seat() : -1;
    }

    @Override
    public int[] scores() {
        int w = winner();
        // The winner gets 1 and the other seat 0. A draw or an unfinished game scores 0 for both
        // seats.
        return new int[] {w == 0 ? 1 : 0, w == 1 ? 1 : 0};
    }

    @Override
    public View view(int player) {
        ArrayList<Cell> cells = new ArrayList<>(64);
        for (int sq = 0; sq < 64; sq++) {
            // Squares with an even rank-plus-file sum are shaded dark, matching the parity used in
            // deadPosition.
            String shade = (sq / 8 + sq % 8) % 2 == 0 ? "dark" : "light";
            int t = rules.board[sq];
            if (t == 0) {
                cells.add(new Cell("", "#FFFFFF", shade));
            } else {
                cells.add(new Cell(GLYPH[Math.abs(t)],
                        t > 0 ? WHITE_COLOR : BLACK_COLOR, shade));
            }
        }
        String outcome = outcome();
        String status = outcome != null ? outcome
                : (rules.inCheck() ? "Check! " : "") + SIDE[seat()]
                + " to play: tap a piece, then the square to move it to.";
        return new View(8, 8, cells, List.of(), status);
    }

    @Override
    public String save() {
        // The record has seven fields in a fixed order. The board lists 64 characters by square
        // index, with uppercase for White, lowercase for Black and '.' for empty.
        StringBuilder sb = new StringBuilder("board=");
        for (int sq = 0; sq < 64; sq++) {
            int t = rules.board[sq];
            if (t == 0) {
                sb.append('.');
            } else {
                char c = LETTERS.charAt(Math.abs(t));
                sb.append(t > 0 ? Character.toUpperCase(c) : c);
            }
        }
        sb.append(";side=").append(rules.side == ChessRules.WHITE ? 'w' : 'b');
        sb.append(";castle=").append(rules.castlingText());
        sb.append(";ep=").append(rules.enPassant < 0
                ? "-" : name(rules.enPassant));
        sb.append(";half=").append(rules.halfMoves);
        sb.append(";full=").append(rules.fullMoves);
        sb.append(";hist=");
        for (int i = 0; i < history.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            // toHexString writes the key as unsigned hex, which parseUnsignedLong in load reads
            // back, so negative keys survive the round trip.
            sb.append(Long.toHexString(history.get(i)));
        }
        return sb.toString();
    }

    private static String field(String field, String prefix) {
        // The prefix check also enforces field order, since load passes each array slot its own
        // expected prefix.
        if (!field.startsWith(prefix)) {
            throw new IllegalArgumentException("bad save field: " + field);
        }
        return field.substring(prefix.length());
    }

    @Override
    public void load(String data) {
        // The limit of -1 keeps trailing empty fields. A stray trailing ';' then gives 8 fields
        // and is rejected instead of being dropped silently.
        String[] f = data.split(";", -1);
        if (f.length != 7) {
            throw new IllegalArgumentException("bad save: " + data);
        }
        String boardField = field(f[0], "board=");
        if (boardField.length() != 64) {
            throw new IllegalArgumentException("bad save: " + data);
        }
        // The save is parsed into a fresh ChessRules, and rules and history are only replaced at
        // the end. Any exception before that, including a NumberFormatException from the number
        // fields, leaves the current game as it was.
        ChessRules pos = new ChessRules();
        int whiteKings = 0;
        int blackKings = 0;
        for (int sq = 0; sq < 64; sq++) {
            char c = boardField.charAt(sq);
            if (c == '.') {
                pos.board[sq] = 0;
                continue;
            }
            int t = LETTERS.indexOf(Character.toLowerCase(c));
            // indexOf returns -1 for an unknown letter and 0 for a space, so both are rejected.
            if (t <= 0) {
                throw new IllegalArgumentException("bad save: " + data);
            }
            pos.board[sq] = Character.isUpperCase(c) ? t : -t;
            if (pos.board[sq] == ChessRules.KING) {
                whiteKings++;
            }
            if (pos.board[sq] == -ChessRules.KING) {
                blackKings++;
            }
        }
        if (whiteKings != 1 || blackKings != 1) {
            throw new IllegalArgumentException("bad save (kings): " + data);
        }
        String sideField = field(f[1], "side=");
        if (!sideField.equals("w") && !sideField.equals("b")) {
            throw new IllegalArgumentException("bad save: " + data);
        }
        pos.side = sideField.equals("w") ? ChessRules.WHITE : ChessRules.BLACK;
        String castle = field(f[2], "castle=");
        pos.castling = 0;
        if (!castle.equals("-")) {
            for (char c : castle.toCharArray()) {
                // K, Q, k and q set bits 1, 2, 4 and 8. A repeated letter just sets the same bit
                // again, and "-" means no castling rights.
                int bit = "KQkq".indexOf(c);
                if (bit < 0) {
                    throw new IllegalArgumentException("bad save: " + data);
                }
                pos.castling |= 1 << bit;
            }
        }
        String epField = field(f[3], "ep=");
        pos.enPassant = epField.equals("-") ? -1 : ChessRules.parseSquare(epField);
        if (!epField.equals("-") && pos.enPassant < 0) {
            throw new IllegalArgumentException("bad save: " + data);
        }
        pos.halfMoves = Integer.parseInt(field(f[4], "half="));
        pos.fullMoves = Integer.parseInt(field(f[5], "full="));
        if (pos.halfMoves < 0 || pos.fullMoves < 1) {
            throw new IllegalArgumentException("bad save: " + data);
        }
        String histField = field(f[6], "hist=");
        ArrayList<Long> keys = new ArrayList<>();
        // An empty hist field leaves the history empty, and repetitions then returns 0 until the
        // next move adds a key.
        if (!histField.isEmpty()) {
            for (String hex : histField.split(",")) {
                keys.add(Long.parseUnsignedLong(hex, 16));
            }
        }
        rules = pos;
        history.clear();
        history.addAll(keys);
        invalidate();
    }

    @Override
    public void reset(long seed) {
        // Replaces the position and keeps only the starting key in the history, just as loadFen
        // does for a FEN.
        rules = ChessRules.start();
        history.clear();
        history.add(key(rules));
        invalidate();
    }
}
