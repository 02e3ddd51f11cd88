/*
 * A small seeded random generator for the rules engines and their bots. The whole state is one
 * long, so state() can be saved and new Rng(state) carries on exactly where the saved one stood.
 * Each step adds a fixed odd constant to the state and mixes the result (a SplitMix64 sequence).
 */
package studio.bm.minigames.engine.core;

import java.util.Collections;
import java.util.List;

/** Same seed, same sequence: a memory game's deal and a bot's choices can be replayed. */
public final class Rng {

    private long state;

    public Rng(long seed) {
        this.state = seed;
    }

    /** The value to save; {@code new Rng(state())} continues this sequence. */
    public long state() {
        return state;
    }

    private long next() {
        long z = (state += 0x9E3779B97F4A7C15L);
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    /** Uniform over 0 to bound - 1; draws that would favour the low values are thrown away. */
    public int nextInt(int bound) {
        if (bound <= 0) {
            throw new IllegalArgumentException("bound must be positive: " + bound);
        }
        long range = 1L << 31;
        long limit = range - range % bound;
        long draw;
        do {
            draw = next() >>> 33;
        } while (draw >= limit);
        return (int) (draw % bound);
    }

    /** One element of a non-empty list. */
    public <T> T pick(List<T> list) {
        return list.get(nextInt(list.size()));
    }

    /** Fisher-Yates in place: every order is equally likely. */
    public <T> void shuffle(List<T> list) {
        for (int i = list.size() - 1; i > 0; i--) {
            Collections.swap(list, i, nextInt(i + 1));
        }
    }
}
