/*
 * Keeps a chess position as 64 signed ints plus side to move, castling rights, en passant target
 * and move counters, and answers rule questions about it. Moves travel as packed ints built by
 * move and read back by from, to and promotion. pseudoMoves produces candidate moves that may
 * leave the mover's king attacked. legalMoves filters them by playing each one on a scratch copy,
 * and status builds on legalMoves to detect mate, stalemate and draws. play changes the position
 * in place without checking legality, and fromFen and fen convert the position to and from FEN
 * text.
 */
package studio.bm.minigames.engine.chess;

import java.util.ArrayList;
import java.util.List;

/**
 * Rules-only chess engine. It has no UI or network dependency.
 */
public final class ChessRules {

    /**
     * Piece codes are stored with their sign giving the colour: a white rook is 4 and a black rook
     * is -4. Multiplying by WHITE or BLACK picks the colour, and Math.abs gives the type.
     */
    public static final int PAWN = 1;
    public static final int KNIGHT = 2;
    public static final int BISHOP = 3;
    public static final int ROOK = 4;
    public static final int QUEEN = 5;
    public static final int KING = 6;
    /**
     * WHITE and BLACK also serve as pawn directions, so side * 8 is one rank forward for the side
     * to move.
     */
    public static final int WHITE = 1;
    public static final int BLACK = -1;

    public enum Status {
        PLAYING,
        CHECKMATE,
        STALEMATE,
        DRAW_50_MOVES,
        DRAW_MATERIAL
    }

    /**
     * White pieces are positive, black are negative. Square 0 is A1; index
     * increases left to right and rank by rank upward.
     */
    final int[] board = new int[64];
    int side = WHITE;
    /** bit 1 = white king-side, bit 2 = white queen-side, bit 4/8 = black. */
    int castling = 0b1111;
    /**
     * Holds the square a pawn skipped on its last double step, or -1; it is the only empty square
     * a pawn may capture onto.
     */
    int enPassant = -1;
    /**
     * Counts plies since the last pawn move or capture; status treats 100 as the fifty-move draw.
     */
    int halfMoves;
    int fullMoves = 1;

    public static ChessRules start() {
        return fromFen("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1");
    }

    public ChessRules copy() {
        ChessRules r = new ChessRules();
        // copyInto overwrites every field, so the copy shares no state with this position.
        copyInto(r);
        return r;
    }

    /**
     * Copies the whole position into r, replacing whatever r held; legalMoves relies on this to
     * reuse one scratch object.
     */
    void copyInto(ChessRules r) {
        System.arraycopy(board, 0, r.board, 0, 64);
        r.side = side;
        r.castling = castling;
        r.enPassant = enPassant;
        r.halfMoves = halfMoves;
        r.fullMoves = fullMoves;
    }

    public int piece(int square) {
        return board[square];
    }

    public int side() {
        return side;
    }

    /**
     * Bits 0-5 hold from, bits 6-11 hold to, and bits 12-14 hold the promotion type or 0. For
     * example, e2 to e4 is 12 | 28 << 6 = 1804, and a queen promotion adds 5 << 12.
     */
    public static int move(int from, int to, int promotion) {
        return from | (to << 6) | (promotion << 12);
    }

    public static int from(int move) {
        return move & 63;
    }

    public static int to(int move) {
        return (move >> 6) & 63;
    }

    public static int promotion(int move) {
        return (move >> 12) & 7;
    }

    /**
     * The file is square % 8 and the rank is square / 8, so 0 gives a1 and 63 gives h8.
     */
    public static String squareName(int square) {
        return "" + (char) ('a' + square % 8) + (char) ('1' + square / 8);
    }

    /**
     * Inverse of squareName: e4 gives 3 * 8 + 4 = 28, and any text that is not a file letter
     * followed by a rank digit gives -1.
     */
    public static int parseSquare(String s) {
        if (s.length() != 2) return -1;
        int f = s.charAt(0) - 'a', r = s.charAt(1) - '1';
        if (f < 0 || f > 7 || r < 0 || r > 7) return -1;
        return r * 8 + f;
    }

    public static String pieceName(int p) {
        return switch (Math.abs(p)) {
            case PAWN -> "Pawn";
            case KNIGHT -> "Knight";
            case BISHOP -> "Bishop";
            case ROOK -> "Rook";
            case QUEEN -> "Queen";
            case KING -> "King";
            default -> "?";
        };
    }

    /**
     * These are index offsets for knight jumps. A jump that wraps across a board edge changes the
     * file by more than two, and callers reject it with the abs file check.
     */
    private static final int[] KNIGHT_STEPS = {-17, -15, -10, -6, 6, 10, 15, 17};
    /**
     * The first four entries are orthogonal and the last four diagonal; attacked and pseudoMoves
     * pick rook, bishop or queen lines by index range.
     */
    private static final int[][] DIRS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}};

    /**
     * Looks outward from square for attackers of colour by: pawns one rank behind it from by's
     * view, then knight jumps, then one ray in each direction that stops at the first piece.
     */
    public boolean attacked(int square, int by) {
        int file = square % 8, rank = square / 8;
        // A pawn of colour by attacks from one rank nearer its own side, so white pawns attacking
        // rank index 4 stand on rank index 3.
        int pr = rank - by;
        if (pr >= 0 && pr < 8) {
            if (file > 0 && board[pr * 8 + file - 1] == PAWN * by) return true;
            if (file < 7 && board[pr * 8 + file + 1] == PAWN * by) return true;
        }
        for (int s : KNIGHT_STEPS) {
            int t = square + s;
            if (t >= 0 && t < 64 && Math.abs(t % 8 - file) <= 2 && board[t] == KNIGHT * by) return true;
        }
        for (int d = 0; d < 8; d++) {
            int dx = DIRS[d][0], dy = DIRS[d][1];
            int x = file + dx, y = rank + dy, dist = 1;
            while (x >= 0 && x < 8 && y >= 0 && y < 8) {
                int p = board[y * 8 + x];
                if (p == 0) {
                    x += dx;
                    y += dy;
                    dist++;
                    continue;
                }
                // The first piece met blocks the ray whatever it is. It counts only if it is
                // by-coloured and moves along this kind of ray, and a king counts only when
                // adjacent.
                if (p * by > 0) {
                    int t = Math.abs(p);
                    boolean diag = d >= 4;
                    if (t == QUEEN || (!diag && t == ROOK) || (diag && t == BISHOP)
                            || (t == KING && dist == 1)) return true;
                }
                break;
            }
        }
        return false;
    }

    /**
     * Returns -1 when the colour has no king; fromFen refuses such positions.
     */
    public int kingSquare(int color) {
        for (int s = 0; s < 64; s++) if (board[s] == KING * color) return s;
        return -1;
    }

    public boolean inCheck() {
        return attacked(kingSquare(side), -side);
    }

    /**
     * A move to the first or last rank becomes four moves, promoting to queen, rook, bishop and
     * knight in that order.
     */
    private static int addPawnMove(int[] moves, int count, int from, int to) {
        if (to / 8 == 7 || to / 8 == 0) {
            for (int p = QUEEN; p >= KNIGHT; p--) moves[count++] = move(from, to, p);
        } else moves[count++] = move(from, to, 0);
        return count;
    }

    /**
     * Fills moves with the mover's moves that follow piece movement and returns how many. It does
     * not check whether the mover's own king is left attacked, except that castling is refused out
     * of, through or into check. Writes are not bounds-checked, so a buffer shorter than the count
     * throws.
     */
    int pseudoMoves(int[] moves) {
        int count = 0;
        for (int from = 0; from < 64; from++) {
            int piece = board[from];
            if (piece * side <= 0) continue;
            int file = from % 8, rank = from / 8, type = Math.abs(piece);
            switch (type) {
                case PAWN -> {
                    int one = from + 8 * side;
                    if (one >= 0 && one < 64 && board[one] == 0) {
                        count = addPawnMove(moves, count, from, one);
                        int start = side == WHITE ? 1 : 6;
                        int two = from + 16 * side;
                        // The double step is tried only after the single-step square was found
                        // empty, so a blocked pawn cannot jump.
                        if (rank == start && board[two] == 0) moves[count++] = move(from, two, 0);
                    }
                    for (int df = -1; df <= 1; df += 2) {
                        if (file + df < 0 || file + df > 7) continue;
                        int to = from + 8 * side + df;
                        if (to < 0 || to > 63) continue;
                        // A negative product means an enemy piece; otherwise the diagonal counts
                        // only when it is the en passant square.
                        if (board[to] * side < 0) count = addPawnMove(moves, count, from, to);
                        else if (to == enPassant) moves[count++] = move(from, to, 0);
                    }
                }
                case KNIGHT -> {
                    for (int s : KNIGHT_STEPS) {
                        int to = from + s;
                        if (to >= 0 && to < 64 && Math.abs(to % 8 - file) <= 2 && board[to] * side <= 0)
                            moves[count++] = move(from, to, 0);
                    }
                }
                case BISHOP, ROOK, QUEEN -> {
                    int firstDir = type == BISHOP ? 4 : 0;
                    int lastDir = type == ROOK ? 4 : 8;
                    for (int d = firstDir; d < lastDir; d++) {
                        int x = file + DIRS[d][0], y = rank + DIRS[d][1];
                        while (x >= 0 && x < 8 && y >= 0 && y < 8) {
                            int to = y * 8 + x;
                            // An own piece ends the ray without a move, while an enemy piece is
                            // added as a capture and then ends it.
                            if (board[to] * side > 0) break;
                            moves[count++] = move(from, to, 0);
                            if (board[to] != 0) break;
                            x += DIRS[d][0];
                            y += DIRS[d][1];
                        }
                    }
                }
                case KING -> {
                    for (int[] d : DIRS) {
                        int x = file + d[0], y = rank + d[1];
                        if (x >= 0 && x < 8 && y >= 0 && y < 8 && board[y * 8 + x] * side <= 0)
                            moves[count++] = move(from, y * 8 + x, 0);
                    }
                    // Castling needs the king on e1 or e8 and not in check, the squares between
                    // king and rook empty, the rook on its corner, and the two squares the king
                    // crosses unattacked. Queen side also needs the b-file square empty, though
                    // that square may be attacked.
                    int home = side == WHITE ? 4 : 60;
                    int kingSide = side == WHITE ? 1 : 4;
                    int queenSide = side == WHITE ? 2 : 8;
                    if (from == home && !attacked(home, -side)) {
                        if ((castling & kingSide) != 0 && board[home + 1] == 0 && board[home + 2] == 0
                                && board[home + 3] == ROOK * side && !attacked(home + 1, -side)
                                && !attacked(home + 2, -side)) moves[count++] = move(home, home + 2, 0);
                        if ((castling & queenSide) != 0 && board[home - 1] == 0 && board[home - 2] == 0
                                && board[home - 3] == 0 && board[home - 4] == ROOK * side
                                && !attacked(home - 1, -side) && !attacked(home - 2, -side))
                            moves[count++] = move(home, home - 2, 0);
                    }
                }
                default -> {
                }
            }
        }
        return count;
    }

    /** Applies a move. Promotions must already carry the promotion piece. */
    public void play(int m) {
        int from = from(m), to = to(m), promotion = promotion(m);
        int piece = board[from], type = Math.abs(piece);
        boolean capture = board[to] != 0;
        // An en passant capture lands on an empty square, so the captured pawn is removed one rank
        // behind to. For example, white taking on e6 (44) clears e5 (36).
        if (type == PAWN && to == enPassant) {
            board[to - 8 * side] = 0;
            capture = true;
        }
        board[to] = promotion != 0 ? promotion * side : piece;
        board[from] = 0;
        // A two-square king move is castling, so the rook moves too: the h-file rook goes to from
        // + 1 and the a-file rook to from - 1.
        if (type == KING && Math.abs(to - from) == 2) {
            int rookFrom = to > from ? from + 3 : from - 4;
            int rookTo = to > from ? from + 1 : from - 1;
            board[rookTo] = board[rookFrom];
            board[rookFrom] = 0;
        }
        // After a double push the skipped square is the midpoint: e2 (12) to e4 (28) sets 20,
        // which is e3.
        enPassant = type == PAWN && Math.abs(to - from) == 16 ? (from + to) / 2 : -1;
        // Touching a king or rook home square as origin or destination removes the matching
        // rights. This covers moving those pieces and also capturing a rook on its corner.
        for (int square : new int[]{from, to}) {
            if (square == 4) castling &= ~0b0011;
            if (square == 60) castling &= ~0b1100;
            if (square == 7) castling &= ~0b0001;
            if (square == 0) castling &= ~0b0010;
            if (square == 63) castling &= ~0b0100;
            if (square == 56) castling &= ~0b1000;
        }
        // capture was read before the board changed and includes en passant, so either resets the
        // count.
        halfMoves = type == PAWN || capture ? 0 : halfMoves + 1;
        if (side == BLACK) fullMoves++;
        side = -side;
    }

    /**
     * Sets the capacity of the pseudo-move buffer in legalMoves.
     */
    static final int MAX_MOVES = 320;

    public List<Integer> legalMoves() {
        int[] pseudo = new int[MAX_MOVES];
        int n = pseudoMoves(pseudo);
        List<Integer> out = new ArrayList<>(n);
        // One scratch position is reused, and copyInto resets it before every trial move.
        ChessRules scratch = new ChessRules();
        for (int i = 0; i < n; i++) {
            copyInto(scratch);
            scratch.play(pseudo[i]);
            // side is read from this unchanged position, so the test asks whether the mover's own
            // king is attacked after the move.
            if (!scratch.attacked(scratch.kingSquare(side), -side)) out.add(pseudo[i]);
        }
        return out;
    }

    public Status status() {
        // Having no legal move is checked first, so mate or stalemate takes precedence over the
        // fifty-move count.
        if (legalMoves().isEmpty()) return inCheck() ? Status.CHECKMATE : Status.STALEMATE;
        if (halfMoves >= 100) return Status.DRAW_50_MOVES;
        int minors = 0;
        for (int p : board) {
            int type = Math.abs(p);
            // Any pawn, rook or queen means play continues. Otherwise at most one knight or bishop
            // on the board is a material draw, while two minors, such as one per side, keep
            // PLAYING.
            if (type == PAWN || type == ROOK || type == QUEEN) return Status.PLAYING;
            if (type == KNIGHT || type == BISHOP) minors++;
        }
        return minors <= 1 ? Status.DRAW_MATERIAL : Status.PLAYING;
    }

    public static ChessRules fromFen(String fen) {
        ChessRules r = new ChessRules();
        // Fields are split on whitespace and only the placement field is required. The rest
        // default to white to move, no castling rights, no en passant target, and counters 0 and
        // 1.
        String[] parts = fen.trim().split("\\s+");
        int rank = 7, file = 0;
        for (char c : parts[0].toCharArray()) {
            if (c == '/') {
                rank--;
                file = 0;
            } else if (Character.isDigit(c)) file += c - '0';
            else {
                // A letter's type is its position in pnbrqk plus one, so p is 1 and k is 6. An
                // unknown letter gives 0 and is rejected, as is a piece placed beyond the rank or
                // file range.
                int type = "pnbrqk".indexOf(Character.toLowerCase(c)) + 1;
                if (type == 0 || rank < 0 || file > 7)
                    throw new IllegalArgumentException("Bad FEN: " + fen);
                r.board[rank * 8 + file] = Character.isUpperCase(c) ? type : -type;
                file++;
            }
        }
        r.side = parts.length > 1 && parts[1].equals("b") ? BLACK : WHITE;
        r.castling = 0;
        if (parts.length > 2) for (char c : parts[2].toCharArray()) {
            r.castling |= switch (c) {
                case 'K' -> 1;
                case 'Q' -> 2;
                case 'k' -> 4;
                case 'q' -> 8;
                default -> 0;
            };
        }
        // An unreadable en passant field becomes -1 through parseSquare, while counters that do
        // not parse throw NumberFormatException.
        r.enPassant = parts.length > 3 && !parts[3].equals("-") ? parseSquare(parts[3]) : -1;
        r.halfMoves = parts.length > 4 ? Integer.parseInt(parts[4]) : 0;
        r.fullMoves = parts.length > 5 ? Integer.parseInt(parts[5]) : 1;
        // Positions missing a king, or where the side not to move is already attacked, are
        // refused, so later kingSquare lookups find a square.
        if (r.kingSquare(WHITE) < 0 || r.kingSquare(BLACK) < 0)
            throw new IllegalArgumentException("FEN needs both kings: " + fen);
        if (r.attacked(r.kingSquare(-r.side), r.side))
            throw new IllegalArgumentException("Side not to move is in check: " + fen);
        return r;
    }

    String castlingText() {
        String s = ((castling & 1) != 0 ? "K" : "") + ((castling & 2) != 0 ? "Q" : "")
                + ((castling & 4) != 0 ? "k" : "") + ((castling & 8) != 0 ? "q" : "");
        // Writes "-" when no rights remain, as FEN requires.
        return s.isEmpty() ? "-" : s;
    }

    public String fen() {
        StringBuilder fen = new StringBuilder();
        // Ranks are written from 8 down to 1. Each run of empty squares becomes one digit, written
        // before the next piece and at the end of the rank.
        for (int rank = 7; rank >= 0; rank--) {
            int empty = 0;
            for (int file = 0; file < 8; file++) {
                int piece = board[rank * 8 + file];
                if (piece == 0) empty++;
                else {
                    if (empty > 0) {
                        fen.append(empty);
                        empty = 0;
                    }
                    char letter = "pnbrqk".charAt(Math.abs(piece) - 1);
                    fen.append(piece > 0 ? Character.toUpperCase(letter) : letter);
                }
            }
            if (empty > 0) fen.append(empty);
            if (rank > 0) fen.append('/');
        }
        fen.append(side == WHITE ? " w " : " b ").append(castlingText()).append(' ')
                .append(enPassant < 0 ? "-" : squareName(enPassant)).append(' ')
                .append(halfMoves).append(' ').append(fullMoves);
        return fen.toString();
    }
}
