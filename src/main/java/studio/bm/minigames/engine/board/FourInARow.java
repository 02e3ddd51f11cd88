/*
 * Implements the drop-four board game as a two-seat TurnGame that the Negamax search can also
 * drive. A move is a cell index: legalMoves and moveForTap map a column to the lowest free cell
 * using the per-column height array, and apply writes the disc, bumps the counters, checks lines
 * through that one cell and flips the side. board, height, filled, won and side are one shared
 * state that play, apply, copy, load and reset must keep consistent; load rebuilds the derived
 * fields from the saved grid alone. evaluate scores every precomputed four-cell window for the
 * search frontier, and view, outcome, save and scores report the same state outward.
 */
package studio.bm.minigames.engine.board;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import studio.bm.minigames.engine.core.Negamax;
import studio.bm.minigames.engine.core.Rng;
import studio.bm.minigames.engine.core.TurnGame;

/**
 * Player 1 drops yellow discs, Player 2 drops reds, on a 7x6 grid; four in a row (orthogonally
 * or diagonally, after gravity) wins, and a full board is a draw.
 *
 * <p>The bot searches with {@link studio.bm.minigames.engine.core.Negamax}, bounded by depth
 * with a heuristic at the frontier.  Centre columns are searched first.
 */
public final class FourInARow implements TurnGame, Negamax.Searchable<FourInARow> {

    static final int COLS = 7;
    static final int ROWS = 6;
    static final int SIZE = COLS * ROWS;

    /**
     * Columns from the centre outwards; legalMoves follows this order, so the search sees centre
     * drops before edge ones.
     */
    private static final int[] ORDER = {3, 2, 4, 1, 5, 0, 6};
    private static final String[] COLOR = {"#FFD23F", "#E5484D"};

    /** The four line directions (right, down, down-right, down-left), as row/col deltas. */
    private static final int[][] DIRS = {{0, 1}, {1, 0}, {1, 1}, {1, -1}};
    /** Every four-cell window on the board, precomputed as cell indices. */
    private static final int[][] WINDOWS = windows();

    /** Cells: 0 empty, 1 player 1, 2 player 2, indexed {@code row * COLS + col}. */
    private final int[] board = new int[SIZE];
    /** Discs in each column: the row a drop in that column lands on. */
    private final int[] height = new int[COLS];
    /**
     * Seat to move, 0 or 1; flipped with XOR after every apply.
     */
    private int side;
    /**
     * Count of discs on the board; SIZE (42) means the board is full.
     */
    private int filled;
    /**
     * Winning seat, or -1 while nobody has four in a row.
     */
    private int won = -1;

    /**
     * Walks every start cell and direction and keeps only windows whose far end is three steps
     * away inside the grid, giving 24 horizontal, 21 vertical and 12 in each diagonal direction,
     * 69 in all.
     */
    private static int[][] windows() {
        ArrayList<int[]> list = new ArrayList<>();
        for (int r = 0; r < ROWS; r++) {
            for (int c = 0; c < COLS; c++) {
                for (int[] d : DIRS) {
                    int er = r + 3 * d[0], ec = c + 3 * d[1];
                    if (er < 0 || er >= ROWS || ec < 0 || ec >= COLS) {
                        continue;
                    }
                    int[] win = new int[4];
                    for (int k = 0; k < 4; k++) {
                        win[k] = (r + k * d[0]) * COLS + (c + k * d[1]);
                    }
                    list.add(win);
                }
            }
        }
        return list.toArray(new int[0][]);
    }

    @Override
    public String id() {
        return "four_in_a_row";
    }

    @Override
    public int seatCount() {
        return 2;
    }

    /**
     * A full board with no winner counts as over, which is how a draw ends play.
     */
    private boolean over() {
        return won >= 0 || filled == SIZE;
    }

    @Override
    public int turn() {
        return over() ? -1 : side;
    }

    @Override
    public List<Move> legalMoves() {
        ArrayList<Move> moves = new ArrayList<>(COLS);
        if (over()) {
            return moves;
        }
        // Each legal move is the landing cell of a non-full column, so at most seven moves exist.
        for (int col : ORDER) {
            if (height[col] < ROWS) {
                moves.add(Move.tap(height[col] * COLS + col));
            }
        }
        return moves;
    }

    @Override
    public Move moveForTap(int index) {
        // Any tapped cell selects its whole column: tapping cell 38 gives column 3, and with two
        // discs there the move lands on cell 2*7+3 = 17.
        if (index < 0 || index >= SIZE || over()) {
            return null;
        }
        int col = index % COLS;
        return height[col] < ROWS ? Move.tap(height[col] * COLS + col) : null;
    }

    @Override
    public String play(Move move) {
        // Only a move equal to one in legalMoves is accepted, so a finished game or a full column
        // yields null.
        if (move == null || !legalMoves().contains(move)) {
            return null;
        }
        // The mover is captured before apply flips side, so the message names the right player.
        int who = side;
        apply(move);
        String text = "Player " + (who + 1) + " drops a disc in column " + (move.to() % COLS + 1) + ".";
        String out = outcome();
        return out == null ? text : text + " " + out;
    }

    /** Search surface: drop the disc and detect a win from the new disc. */
    @Override
    public void apply(Move move) {
        // apply does no legality check itself; play checks first, and the search is expected to
        // pass only moves from legalMoves.
        int cell = move.to();
        board[cell] = side + 1;
        height[cell % COLS]++;
        filled++;
        // The win test runs before side flips, because won is set to the seat that just moved.
        if (linesThrough(cell)) {
            won = side;
        }
        side ^= 1;
    }

    /** True iff the disc on {@code cell} completes four in a row (its colour is already on the board). */
    private boolean linesThrough(int cell) {
        // Counts the run through the cell in both directions of each axis plus the cell itself;
        // three matching discs on one side and none on the other still reach four.
        int who = board[cell];
        int r = cell / COLS, c = cell % COLS;
        for (int[] d : DIRS) {
            int run = 1;
            for (int sign = -1; sign <= 1; sign += 2) {
                int nr = r + sign * d[0], nc = c + sign * d[1];
                while (nr >= 0 && nr < ROWS && nc >= 0 && nc < COLS && board[nr * COLS + nc] == who) {
                    run++;
                    nr += sign * d[0];
                    nc += sign * d[1];
                }
            }
            if (run >= 4) {
                return true;
            }
        }
        return false;
    }

    @Override
    public FourInARow copy() {
        FourInARow g = new FourInARow();
        System.arraycopy(board, 0, g.board, 0, SIZE);
        System.arraycopy(height, 0, g.height, 0, COLS);
        g.side = side;
        g.filled = filled;
        g.won = won;
        return g;
    }

    /** Heuristic from player {@code who}'s seat: open-window potential plus a mild centre preference. */
    @Override
    public int evaluate(int who) {
        // A decided game scores a fixed plus or minus one million, well above anything the window
        // scoring can reach.
        if (won >= 0) {
            return won == who ? Negamax.WIN : -Negamax.WIN;
        }
        if (filled == SIZE) {
            return 0;
        }
        int mine = who + 1;
        int score = 0;
        for (int[] w : WINDOWS) {
            int own = 0;
            int theirs = 0;
            for (int cell : w) {
                if (board[cell] == mine) {
                    own++;
                } else if (board[cell] != 0) {
                    theirs++;
                }
            }
            // Only windows held by one colour alone count: three of mine give +50, two give +10,
            // one gives +1; a window holding both colours scores nothing.
            if (theirs == 0) {
                score += own == 3 ? 50 : (own == 2 ? 10 : own);
            } else if (own == 0) {
                score -= theirs == 3 ? 50 : (theirs == 2 ? 10 : theirs);
            }
        }
        // Column 3 is the centre column, and each disc in it shifts the score by 6 toward its
        // owner.
        for (int r = 0; r < ROWS; r++) {
            if (board[r * COLS + 3] == mine) {
                score += 6;
            } else if (board[r * COLS + 3] != 0) {
                score -= 6;
            }
        }
        return score;
    }

    @Override
    public Move botMove(Rng rng, int level) {
        // Each level passes its own argument set to Negamax.best; any level other than 1 or 2 uses
        // the default case.
        return switch (level) {
            case 1 -> Negamax.best(this, 2, 40, rng);
            case 2 -> Negamax.best(this, 5, 5, rng);
            default -> Negamax.best(this, 7, 0, rng);
        };
    }

    @Override
    public String outcome() {
        if (won >= 0) {
            return "Player " + (won + 1) + " wins with four in a row!";
        }
        return filled == SIZE ? "Draw: the board is full." : null;
    }

    @Override
    public int winner() {
        return won;
    }

    @Override
    public int[] scores() {
        // One point to the winner and none otherwise, so a draw scores zero for both.
        return new int[] {won == 0 ? 1 : 0, won == 1 ? 1 : 0};
    }

    @Override
    public View view(int viewer) {
        ArrayList<Cell> cells = new ArrayList<>(SIZE);
        for (int i = 0; i < SIZE; i++) {
            // Cells alternate dark and light by the parity of row plus column.
            String shade = ((i / COLS + i % COLS) % 2 == 0) ? "dark" : "light";
            cells.add(board[i] == 0 ? new Cell("", "#FFFFFF", shade) : new Cell("●", COLOR[board[i] - 1], shade));
        }
        String status = outcome() != null ? outcome() : "Player " + (side + 1) + " to play: tap a column.";
        return new View(COLS, ROWS, cells, List.of(), status);
    }

    @Override
    public String save() {
        // The grid is written as 42 digits in index order followed by the side; height, filled and
        // won are not saved and load derives them.
        StringBuilder sb = new StringBuilder("board=");
        for (int v : board) {
            sb.append(v);
        }
        return sb.append(";side=").append(side).toString();
    }

    @Override
    public void load(String saved) {
        // The saved text must hold exactly the two fields in this order, or an
        // IllegalArgumentException is thrown.
        String[] parts = saved.split(";");
        if (parts.length != 2 || !parts[0].startsWith("board=") || !parts[1].startsWith("side=")) {
            throw new IllegalArgumentException("bad save: " + saved);
        }
        String digits = parts[0].substring("board=".length());
        if (digits.length() != SIZE) {
            throw new IllegalArgumentException("bad save: " + saved);
        }
        Arrays.fill(height, 0);
        filled = 0;
        won = -1;
        for (int i = 0; i < SIZE; i++) {
            board[i] = digits.charAt(i) - '0';
            if (board[i] < 0 || board[i] > 2) {
                throw new IllegalArgumentException("bad save: " + saved);
            }
        }
        // Scanning each column from row 0 upward, a disc must sit on the row equal to the discs
        // already counted there, so a gap below a disc is rejected.
        for (int c = 0; c < COLS; c++) {
            for (int r = 0; r < ROWS; r++) {
                if (board[r * COLS + c] != 0) {
                    if (height[c] != r) {
                        throw new IllegalArgumentException("floating disc in save: " + saved);
                    }
                    height[c]++;
                    filled++;
                }
            }
        }
        // The loop stops at the first disc found on a line of four, so won takes that disc's
        // owner.
        for (int i = 0; i < SIZE && won < 0; i++) {
            if (board[i] != 0 && linesThrough(i)) {
                won = board[i] - 1;
            }
        }
        side = Integer.parseInt(parts[1].substring("side=".length()));
        if (side != 0 && side != 1) {
            throw new IllegalArgumentException("bad save: " + saved);
        }
    }

    @Override
    public void reset(long seed) {
        Arrays.fill(board, 0);
        Arrays.fill(height, 0);
        side = 0;
        filled = 0;
        won = -1;
    }
}
