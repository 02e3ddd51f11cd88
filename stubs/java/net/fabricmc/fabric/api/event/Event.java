/*
 * Stand-in for Fabric API: an event's listeners, kept by phase. Listeners run phase by phase
 * (earlier phases first, by addPhaseOrdering), and in registration order within a phase. The
 * invoker is rebuilt from the combiner each time a listener or an ordering is added.
 */
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.resources.Identifier;

public final class Event<T> {
    public static final Identifier DEFAULT_PHASE = Identifier.fromNamespaceAndPath("fabric", "default");

    private final Function<List<T>, T> combiner;
    /** Phases in the order first seen, each with its listeners. */
    private final Map<Identifier, List<T>> phases = new LinkedHashMap<>();
    /** Pairs (first, second): first runs before second. */
    private final Set<List<Identifier>> before = new HashSet<>();
    private T invoker;

    /** Stand-in: the combiner turns the listeners, in running order, into one invoker. */
    public Event(Function<List<T>, T> combiner) {
        this.combiner = combiner;
        phases.put(DEFAULT_PHASE, new ArrayList<>());
        update();
    }

    public T invoker() {
        return invoker;
    }

    public void register(T listener) {
        register(DEFAULT_PHASE, listener);
    }

    public void register(Identifier phase, T listener) {
        phases.computeIfAbsent(phase, p -> new ArrayList<>()).add(listener);
        update();
    }

    public void addPhaseOrdering(Identifier first, Identifier second) {
        phases.computeIfAbsent(first, p -> new ArrayList<>());
        phases.computeIfAbsent(second, p -> new ArrayList<>());
        before.add(List.of(first, second));
        update();
    }

    /** Takes, again and again, the first phase that no remaining phase must precede. */
    private void update() {
        List<Identifier> left = new ArrayList<>(phases.keySet());
        List<T> ordered = new ArrayList<>();
        while (!left.isEmpty()) {
            Identifier next = left.stream()
                    .filter(p -> left.stream().noneMatch(q -> before.contains(List.of(q, p))))
                    .findFirst().orElse(left.get(0));
            left.remove(next);
            ordered.addAll(phases.get(next));
        }
        invoker = combiner.apply(List.copyOf(ordered));
    }
}
