/*
 * Defines the contract between game rules and the table. Callers list legal moves, match taps and
 * drags to them, play them, ask for bot moves and render through a View for each seat. Moves are
 * plain value records, so matching a gesture to a legal move relies on record equality or on
 * comparing fields. A game can be saved to a string, restored from one, and restarted from a seed.
 */
package studio.bm.minigames.engine.core;

import java.util.List;

/**
 * The contract every rules engine fulfils. A game owns its state, its legal
 * moves, its turn order and its terminal detection. Rendering reads a
 * {@link View}; play happens through {@link Move}s.
 */
public interface TurnGame {

    enum Kind {
        TAP,
        SLIDE,
        ROLL,
        DRAW,
        CARD,
        ASK,
        PASS
    }

    /**
     * Fields that a factory leaves unused are -1. card keeps the slot in data. ask keeps the rank
     * in data and the target slot in to.
     */
    record Move(Kind kind, int from, int to, int data) {
        public static Move tap(int to) {
            return new Move(Kind.TAP, -1, to, -1);
        }

        public static Move slide(int from, int to) {
            return new Move(Kind.SLIDE, from, to, -1);
        }

        public static Move slide(int from, int to, int data) {
            return new Move(Kind.SLIDE, from, to, data);
        }

        public static Move roll() {
            return new Move(Kind.ROLL, -1, -1, -1);
        }

        public static Move draw() {
            return new Move(Kind.DRAW, -1, -1, -1);
        }

        public static Move card(int slot, int to) {
            return new Move(Kind.CARD, -1, to, slot);
        }

        public static Move ask(int toSlot, int rank) {
            return new Move(Kind.ASK, -1, toSlot, rank);
        }

        public static Move pass() {
            return new Move(Kind.PASS, -1, -1, -1);
        }
    }

    /** A fully resolved render cell: glyph + ink + optional base-block id. */
    record Cell(String glyph, String color, String base) {
        public static final Cell EMPTY = new Cell("", "#FFFFFF", "");

        /** Identity key combining glyph, color and base. */
        public String key() {
            // For glyph A, colour #000000 and base stone, the key is A|#000000|stone, so identical
            // parts always give identical keys.
            return glyph + "|" + color + "|" + base;
        }
    }

    record View(int width, int height, List<Cell> cells, List<Cell> hand, String status) {
        public Cell at(int x, int y) {
            // Cells are stored row by row: on a board of width 8, x 3 and y 2 is index 19.
            return cells.get(y * width + x);
        }
    }

    String id();

    int seatCount();

    /** Display name of a seat. */
    default String seatName(int seat) {
        // Seats start at zero, so seat 0 is shown as Player 1.
        return "Player " + (seat + 1);
    }

    /** A board index the game wants highlighted, or -1. */
    default int alertSquare() {
        return -1;
    }

    /** Player to move. */
    int turn();

    List<Move> legalMoves();

    /** Maps a tapped board index to its tap move if that move is legal, otherwise null. */
    default Move moveForTap(int tapSquare) {
        Move tap = Move.tap(tapSquare);
        // Uses record equality, so a listed tap matches only if its from and data are also -1, as
        // Move.tap builds them.
        return legalMoves().contains(tap) ? tap : null;
    }

    /** Maps a board drag to the first legal slide move with those ends, or null. */
    default Move moveForSlide(int fromSquare, int toSquare) {
        // Scans in legalMoves order. When several slides share both ends but differ in data, the
        // first one listed is returned.
        for (Move move : legalMoves()) {
            if (move.kind() == Kind.SLIDE && move.from() == fromSquare && move.to() == toSquare) {
                return move;
            }
        }
        return null;
    }

    String play(Move move);

    /** A bot move at the given strength. */
    Move botMove(Rng rng, int strength);

    String outcome();

    int winner();

    int[] scores();

    View view(int forSeat);

    String save();

    void load(String data);

    /** Restarts the game with the given seed. */
    void reset(long seed);
}
