// Stand-in for the host game's registry: numeric ids in registration order, keys and bound tags.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;

public class Registry<T> {
    private final List<T> byId = new ArrayList<>();
    private final Map<T, Identifier> keys = new HashMap<>();
    private final Map<TagKey<T>, Set<T>> tags = new HashMap<>();

    public T register(final Identifier id, final T value) {
        this.keys.put(value, id);
        this.byId.add(value);
        return value;
    }

    /** Binds a tag's members, as the host's data packs do. */
    public void bindTag(final TagKey<T> tag, final Set<T> members) {
        this.tags.put(tag, members);
    }

    public int getId(final T value) {
        return this.byId.indexOf(value);
    }

    public Identifier getKey(final T value) {
        return this.keys.get(value);
    }

    public Holder<T> wrapAsHolder(final T value) {
        return tag -> this.tags.getOrDefault(tag, Set.of()).contains(value);
    }

    public interface Holder<T> {
        boolean is(TagKey<T> tag);
    }
}
