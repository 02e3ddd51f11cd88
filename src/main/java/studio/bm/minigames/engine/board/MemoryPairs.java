/*
 * Implements the pairs card game for one to four seats as a TurnGame, taking a turn as two calls
 * to play. The first flip is parked in first and the second decides the turn: a match marks both
 * cards as taken by the seat and keeps the turn, while a miss records both cards in missA/missB so
 * view can show them and passes play on. Every flip also feeds seen and the short recent history,
 * from which botMove builds a level-dependent memory to hunt known pairs before guessing. save and
 * load write and read every field, including the Rng state, and reset deals a fresh shuffled deck.
 */
package studio.bm.minigames.engine.board;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import studio.bm.minigames.engine.core.Rng;
import studio.bm.minigames.engine.core.TurnGame;

/**
 * A grid of face-down cards hides matching pairs; a turn flips two.  A match keeps them and
 * earns another turn, a miss hides them again and passes the play on.  The bot remembers the
 * most recent flips, or every card seen at the hardest level; with no known pair it prefers a
 * card it does not remember.
 *
 * <p>With one seat the game counts the turns taken to find every pair; with two or more, the
 * seat that collects the most pairs wins.
 */
public final class MemoryPairs implements TurnGame {

    // Eighteen glyphs and their names.
    static final String[] GLYPH = {
        "★", "●", "▲", "■", "♦", "♥", "♣", "♠", "☀",
        "☂", "☁", "⚑", "\u273f", "☾", "✦", "♫", "⚙", "☘",
    };
    /**
     * NAME and COLOR share GLYPH's indexing, so face number k uses GLYPH[k], NAME[k] and COLOR[k];
     * pairs may not exceed their length of 18.
     */
    static final String[] NAME = {
        "star", "dot", "triangle", "square", "diamond", "heart", "club", "spade", "sun",
        "umbrella", "cloud", "flag", "flower", "moon", "sparkle", "note", "gear", "clover",
    };
    static final String[] COLOR = {
        "#FFD23F", "#4FC3F7", "#66BB6A", "#E5484D", "#AB47BC", "#FF8A65", "#26A69A",
        "#F2F2F2", "#FFB300", "#5C6BC0", "#90A4AE", "#EF5350", "#F06292", "#B0BEC5",
        "#00E5FF", "#9CCC65", "#A1887F", "#43A047",
    };

    /**
     * Length of the flip history kept in recent; the level 2 bot remembers this many flips.
     */
    private static final int RECENT = 8;

    private int seats;
    private int pairs;
    private int width;
    private int height;
    private int[] cards;
    private int[] taken;    // finder's seat per card, -1 if still face down
    private boolean[] seen;
    private int[] recent = new int[0];
    private int[] points;
    private int side;
    /**
     * Index of the face-up first card of the current turn, or -1 before it is flipped.
     */
    private int first = -1;
    /**
     * missA and missB hold the two cards of the last miss, shown until the next flip clears them.
     */
    private int missA = -1;
    private int missB = -1;
    /**
     * Completed turns, counted on each second flip; the one-seat result reports it.
     */
    private int turns;
    /**
     * Pairs found so far; the game is over once it equals pairs.
     */
    private int found;
    private Rng rng = new Rng(1);

    public MemoryPairs() {
        this(2, 8);
    }

    public MemoryPairs(int seats, int pairs) {
        if (seats < 1 || seats > 4) {
            throw new IllegalArgumentException("seats must be 1..4: " + seats);
        }
        if (pairs < 2 || pairs > GLYPH.length) {
            throw new IllegalArgumentException("pairs must be 2.." + GLYPH.length + ": " + pairs);
        }
        this.seats = seats;
        layout(pairs);
        reset(1);
    }

    /**
     * Picks the smallest width at or above the square root that divides the card count: 16 cards
     * give 4x4, while 14 cards try 4, 5 and 6 before settling on 7 wide by 2 high.
     */
    private void layout(int pairs) {
        this.pairs = pairs;
        int size = pairs * 2;
        int w = (int) Math.ceil(Math.sqrt(size));
        while (size % w != 0) {
            w++;
        }
        width = w;
        height = size / w;
    }

    @Override
    public String id() {
        return "memory_pairs";
    }

    @Override
    public int seatCount() {
        return seats;
    }

    int size() {
        return pairs * 2;
    }

    int faceAt(int index) {
        return cards[index];
    }

    private boolean over() {
        return found == pairs;
    }

    @Override
    public int turn() {
        return over() ? -1 : side;
    }

    @Override
    public List<Move> legalMoves() {
        ArrayList<Move> moves = new ArrayList<>();
        if (over()) {
            return moves;
        }
        for (int i = 0; i < size(); i++) {
            // Taken cards and the open first card are excluded, so the second flip must be a
            // different face-down card.
            if (taken[i] >= 0 || i == first) {
                continue;
            }
            moves.add(Move.tap(i));
        }
        return moves;
    }

    private static String who(int seat) {
        return "Player " + (seat + 1);
    }

    private String article(int face) {
        // Only names starting with 'u' take "an", which among these names is just umbrella.
        return (NAME[face].charAt(0) == 'u' ? "an " : "a ") + NAME[face];
    }

    @Override
    public String play(Move move) {
        if (move == null || !legalMoves().contains(move)) {
            return null;
        }
        int card = move.to();
        int seat = side;
        // The shown miss from the previous turn is cleared on the next flip.
        missA = missB = -1;
        reveal(card);
        if (first < 0) {
            first = card;
            return who(seat) + " flips " + article(cards[card]) + ".";
        }
        int before = first;
        first = -1;
        // A turn is counted only when its second card is flipped, whatever the result.
        turns++;
        if (cards[before] == cards[card]) {
            taken[card] = seat;
            taken[before] = seat;
            points[seat]++;
            found++;
            String text = who(seat) + " flips " + article(cards[card]) + ": a pair!";
            return over() ? text + " " + outcome() : text + " " + who(seat) + " plays again.";
        }
        missA = before;
        missB = card;
        // With one seat the side stays 0, so the solo player simply continues.
        side = (side + 1) % seats;
        String text = who(seat) + " flips " + article(cards[card]) + ": no pair.";
        return seats == 1 ? text + " Try again." : text + " " + who(side) + "'s turn.";
    }

    private void reveal(int card) {
        seen[card] = true;
        // Keeps at most RECENT entries: with eight stored, n is 7, the oldest drops out and the
        // new card is appended.
        int n = Math.min(recent.length, RECENT - 1);
        int[] next = new int[n + 1];
        System.arraycopy(recent, recent.length - n, next, 0, n);
        next[n] = card;
        recent = next;
    }

    /** Cards the bot remembers at this level; taken cards are forgotten, the open first card is known. */
    private boolean[] memory(int level) {
        boolean[] know = new boolean[size()];
        if (level >= 3) {
            for (int i = 0; i < size(); i++) {
                know[i] = seen[i];
            }
        } else {
            // Level 1 or below recalls only the last two flips, level 2 the last eight, and level
            // 3 or above every card ever seen.
            int window = level <= 1 ? 2 : RECENT;
            for (int i = Math.max(0, recent.length - window); i < recent.length; i++) {
                know[recent[i]] = true;
            }
        }
        for (int i = 0; i < size(); i++) {
            if (taken[i] >= 0) {
                know[i] = false;
            }
        }
        if (first >= 0) {
            know[first] = true; // it sees the card lying open
        }
        return know;
    }

    @Override
    public Move botMove(Rng rng, int level) {
        if (over()) {
            return null;
        }
        boolean[] know = memory(level);
        // With a card already open, the bot completes it if it remembers the matching face
        // anywhere else.
        if (first >= 0) {
            for (int i = 0; i < size(); i++) {
                if (i != first && know[i] && cards[i] == cards[first]) {
                    return Move.tap(i);
                }
            }
        } else {
            // With no card open, the bot taps the first card of any remembered pair; the partner
            // is sought again on the next call and may no longer be remembered at the lower
            // levels.
            for (int i = 0; i < size(); i++) {
                if (!know[i]) {
                    continue;
                }
                for (int j = i + 1; j < size(); j++) {
                    if (know[j] && cards[j] == cards[i]) {
                        return Move.tap(i);
                    }
                }
            }
        }
        // Otherwise it picks at random from cards it does not remember, falling back to any legal
        // card when it remembers them all.
        ArrayList<Move> safe = new ArrayList<>();
        ArrayList<Move> all = new ArrayList<>();
        for (Move m : legalMoves()) {
            all.add(m);
            if (!know[m.to()]) {
                safe.add(m);
            }
        }
        // The passed-in rng drives this choice, not the game's own rng field.
        return rng.pick(safe.isEmpty() ? all : safe);
    }

    @Override
    public int winner() {
        if (!over()) {
            return -1;
        }
        int best = -1;
        int who = -1;
        // A later seat equal to the best clears the winner, while a higher score restores it:
        // points {2,2,4} go to seat 2, but {4,2,4} give -1.
        for (int i = 0; i < seats; i++) {
            if (points[i] > best) {
                best = points[i];
                who = i;
            } else if (points[i] == best) {
                who = -1;
            }
        }
        return who;
    }

    @Override
    public String outcome() {
        if (!over()) {
            return null;
        }
        if (seats == 1) {
            return who(0) + " found all " + pairs + " pairs in " + turns + " turns!";
        }
        int win = winner();
        if (win >= 0) {
            return who(win) + " wins with " + points[win] + " pairs!";
        }
        // In a tie the message reports the top score held by the tied seats.
        return "Draw: a tie at the top with " + Arrays.stream(points).max().orElse(0) + " pairs each.";
    }

    @Override
    public int[] scores() {
        return points.clone();
    }

    @Override
    public View view(int viewer) {
        ArrayList<Cell> cells = new ArrayList<>(size());
        for (int i = 0; i < size(); i++) {
            int card = cards[i];
            if (taken[i] >= 0) {
                cells.add(new Cell(GLYPH[card], COLOR[card], "taken"));
            } else if (i == first || i == missA || i == missB) {
                cells.add(new Cell(GLYPH[card], COLOR[card], "shown"));
            } else {
                cells.add(new Cell("?", "#9AA0A6", "hidden"));
            }
        }
        String status;
        if (over()) {
            status = outcome();
        } else if (first >= 0) {
            status = who(side) + ": tap a second card to find the pair.";
        } else {
            status = who(side) + " to play: tap a hidden card.";
        }
        return new View(width, height, cells, List.of(), status);
    }

    /**
     * Comma-joins values; an empty array gives an empty string, which split turns back into an
     * empty array.
     */
    private static String join(int[] values) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(values[i]);
        }
        return sb.toString();
    }

    private static int[] split(String text) {
        if (text.isEmpty()) {
            return new int[0];
        }
        // The empty case above is needed because splitting an empty string yields one empty part,
        // which parseInt would reject.
        String[] parts = text.split(",");
        int[] values = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            values[i] = Integer.parseInt(parts[i]);
        }
        return values;
    }

    @Override
    public String save() {
        StringBuilder mask = new StringBuilder();
        for (boolean s : seen) {
            mask.append(s ? '1' : '0');
        }
        // Every field is written, including the seen mask as 0/1 characters and the Rng state, so
        // a loaded game continues with the same deck and bot memory.
        return "seats=" + seats
            + ";pairs=" + pairs
            + ";cards=" + join(cards)
            + ";taken=" + join(taken)
            + ";seen=" + mask
            + ";recent=" + join(recent)
            + ";points=" + join(points)
            + ";side=" + side
            + ";first=" + first
            + ";miss=" + missA + "," + missB
            + ";turns=" + turns
            + ";rng=" + rng.state();
    }

    @Override
    public void load(String saved) {
        // The limit of -1 keeps trailing empty fields, so the field count check stays exact.
        String[] fields = saved.split(";", -1);
        String[] keys = {"seats=", "pairs=", "cards=", "taken=", "seen=", "recent=",
            "points=", "side=", "first=", "miss=", "turns=", "rng="};
        if (fields.length != keys.length) {
            throw new IllegalArgumentException("bad save: " + saved);
        }
        String[] v = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            if (!fields[i].startsWith(keys[i])) {
                throw new IllegalArgumentException("bad save field: " + fields[i]);
            }
            v[i] = fields[i].substring(keys[i].length());
        }
        int seats = Integer.parseInt(v[0]);
        int pairs = Integer.parseInt(v[1]);
        if (seats < 1 || seats > 4 || pairs < 2 || pairs > GLYPH.length) {
            throw new IllegalArgumentException("bad save: " + saved);
        }
        int[] cards = split(v[2]);
        int[] taken = split(v[3]);
        int[] recent = split(v[5]);
        int[] points = split(v[6]);
        int[] miss = split(v[9]);
        int size = pairs * 2;
        if (cards.length != size || taken.length != size || v[4].length() != size
            || points.length != seats || miss.length != 2 || recent.length > RECENT) {
            throw new IllegalArgumentException("bad save: " + saved);
        }
        // The deck must hold exactly two cards of each face from 0 to pairs-1.
        int[] perFace = new int[pairs];
        for (int card : cards) {
            if (card < 0 || card >= pairs) {
                throw new IllegalArgumentException("bad save: " + saved);
            }
            perFace[card]++;
        }
        for (int count : perFace) {
            if (count != 2) {
                throw new IllegalArgumentException("bad save: " + saved);
            }
        }
        for (int slot : recent) {
            if (slot < 0 || slot >= size) {
                throw new IllegalArgumentException("bad save: " + saved);
            }
        }
        for (int slot : miss) {
            if (slot < -1 || slot >= size) {
                throw new IllegalArgumentException("bad save: " + saved);
            }
        }
        this.seats = seats;
        layout(pairs);
        this.cards = cards;
        this.taken = taken;
        seen = new boolean[size];
        for (int i = 0; i < size; i++) {
            seen[i] = v[4].charAt(i) == '1';
        }
        this.recent = recent;
        this.points = points;
        side = Integer.parseInt(v[7]);
        first = Integer.parseInt(v[8]);
        missA = miss[0];
        missB = miss[1];
        turns = Integer.parseInt(v[10]);
        rng = new Rng(Long.parseLong(v[11]));
        // found is rebuilt from taken: two marked cards make one pair.
        found = 0;
        for (int t : taken) {
            if (t >= 0) {
                found++;
            }
        }
        found /= 2;
        if (side < 0 || side >= seats || first < -1 || first >= size) {
            throw new IllegalArgumentException("bad save: " + saved);
        }
    }

    @Override
    public void reset(long seed) {
        // The seed fixes the shuffle, so the same seed always deals the same layout.
        rng = new Rng(seed);
        int size = size();
        ArrayList<Integer> deal = new ArrayList<>(size);
        for (int pair = 0; pair < pairs; pair++) {
            deal.add(pair);
            deal.add(pair);
        }
        rng.shuffle(deal);
        cards = new int[size];
        for (int i = 0; i < size; i++) {
            cards[i] = deal.get(i);
        }
        taken = new int[size];
        // -1 marks a card as still face down and unclaimed.
        Arrays.fill(taken, -1);
        seen = new boolean[size];
        recent = new int[0];
        points = new int[seats];
        side = 0;
        first = -1;
        missA = missB = -1;
        turns = 0;
        found = 0;
    }
}
