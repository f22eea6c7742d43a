// Stand-in for the host class net.minecraftforge.common.ForgeConfigSpec: typed values read from and written to a TOML file.
package net.minecraftforge.common;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

/**
 * Builder records values under dotted paths, attaching pending comments and range notes, and
 * build() links each value to its spec. load(Path) parses the TOML file and passes each path's raw
 * entry to accept(), which converts and clamps it or falls back to the default. A missing file or
 * any corrected entry makes load rewrite the whole file through save(), which recreates parent
 * tables with their comments.
 */
public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> tableComments;
    private Path file;

    private ForgeConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> tableComments) {
        this.values = values;
        this.tableComments = tableComments;
    }

    public List<ConfigValue<?>> getValues() { return values; }

    /**
     * Loads the spec from a TOML file: a missing file is written from the defaults; an existing one
     * is read, wrong or missing entries are corrected (the file is then rewritten). Afterwards each
     * value's get() answers the file's value.
     */
    public synchronized void load(Path path) {
        file = path;
        CommentedConfig read = null;
        if (Files.isRegularFile(path)) {
            try (Reader in = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                read = TomlFormat.instance().createParser().parse(in);
            } catch (IOException e) {
                throw new UncheckedIOException("Could not read config " + path, e);
            } catch (RuntimeException e) {
                throw new IllegalStateException("Could not parse config " + path + ": " + e.getMessage(), e);
            }
        }
        boolean dirty = read == null;
        for (ConfigValue<?> v : values) {
            Object raw = read == null ? null : read.get(v.path);
            if (!v.accept(raw)) dirty = true;
        }
        if (dirty) save();
    }

    /** Writes every value (current or default) with its comments to the file last loaded. */
    public synchronized void save() {
        if (file == null) return;
        CommentedConfig out = TomlFormat.newConfig(LinkedHashMap::new);
        for (ConfigValue<?> v : values) {
            for (int depth = 1; depth < v.path.size(); depth++) {
                List<String> table = v.path.subList(0, depth);
                if (!out.contains(table)) {
                    out.set(table, TomlFormat.newConfig(LinkedHashMap::new));
                    String c = tableComments.get(table);
                    if (c != null) out.setComment(table, c);
                }
            }
            out.set(v.path, v.get());
            if (v.comment != null) out.setComment(v.path, v.comment);
        }
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            try (Writer w = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                TomlFormat.instance().createWriter().write(out, w);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Could not write config " + file, e);
        }
    }

    public static class Builder {
        private final List<String> current = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> tableComments = new LinkedHashMap<>();
        private String pendingComment;

        /** The comment applies to the next push or define. */
        public Builder comment(String... lines) {
            pendingComment = String.join("\n", lines);
            return this;
        }

        public Builder push(String name) {
            current.addAll(List.of(name.split("\\.")));
            if (pendingComment != null) tableComments.put(List.copyOf(current), takeComment());
            return this;
        }

        public Builder pop() {
            if (current.isEmpty()) throw new IllegalStateException("pop() without push()");
            current.remove(current.size() - 1);
            return this;
        }

        private String takeComment() {
            String c = pendingComment;
            pendingComment = null;
            return c;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            for (ConfigValue<?> v : values) {
                if (v.path.equals(value.path)) throw new IllegalArgumentException("Config path defined twice: " + String.join(".", value.path));
            }
            values.add(value);
            return value;
        }

        private List<String> pathOf(String key) {
            List<String> p = new ArrayList<>(current);
            p.addAll(List.of(key.split("\\.")));
            return List.copyOf(p);
        }

        public BooleanValue define(String key, boolean defaultValue) {
            return add(new BooleanValue(pathOf(key), defaultValue, takeComment()));
        }

        public IntValue defineInRange(String key, int defaultValue, int min, int max) {
            return add(new IntValue(pathOf(key), defaultValue, min, max, rangeComment(min, max)));
        }

        public LongValue defineInRange(String key, long defaultValue, long min, long max) {
            return add(new LongValue(pathOf(key), defaultValue, min, max, rangeComment(min, max)));
        }

        public DoubleValue defineInRange(String key, double defaultValue, double min, double max) {
            return add(new DoubleValue(pathOf(key), defaultValue, min, max, rangeComment(min, max)));
        }

        private String rangeComment(Object min, Object max) {
            String c = takeComment();
            String range = "Range: " + min + " ~ " + max;
            return c == null ? range : c + "\n" + range;
        }

        public ForgeConfigSpec build() {
            if (!current.isEmpty()) throw new IllegalStateException("Unbalanced push/pop: still in " + current);
            ForgeConfigSpec spec = new ForgeConfigSpec(List.copyOf(values), Map.copyOf(tableComments));
            for (ConfigValue<?> v : values) v.spec = spec;
            return spec;
        }
    }

    public static class ConfigValue<T> {
        final List<String> path;
        final T defaultValue;
        final String comment;
        private final Function<Object, T> convert;   // null when the raw value does not fit
        ForgeConfigSpec spec;
        private T value;

        ConfigValue(List<String> path, T defaultValue, String comment, Function<Object, T> convert) {
            this.path = path; this.defaultValue = defaultValue; this.comment = comment; this.convert = convert;
        }

        public List<String> getPath() { return path; }

        public T getDefault() { return defaultValue; }

        /** The loaded (or set) value, else the default. */
        public T get() { return value != null ? value : defaultValue; }

        public void set(T newValue) { value = newValue; }

        /** Writes the whole spec back to its file. */
        public void save() { if (spec != null) spec.save(); }

        /** Takes a raw file value; false when it was missing or wrong and the default/clamped value was used. */
        boolean accept(Object raw) {
            T v = raw == null ? null : convert.apply(raw);
            value = v != null ? v : defaultValue;
            if (v instanceof Number n && raw instanceof Number r) return n.doubleValue() == r.doubleValue();
            return v != null && v.equals(raw);
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean def, String comment) {
            super(path, def, comment, raw -> raw instanceof Boolean b ? b : null);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, int def, int min, int max, String comment) {
            super(path, def, comment, raw -> raw instanceof Number n && n.doubleValue() == Math.rint(n.doubleValue())
                    ? (int) Math.max(min, Math.min(max, n.longValue())) : null);
        }
    }

    public static class LongValue extends ConfigValue<Long> {
        LongValue(List<String> path, long def, long min, long max, String comment) {
            super(path, def, comment, raw -> raw instanceof Number n && n.doubleValue() == Math.rint(n.doubleValue())
                    ? Math.max(min, Math.min(max, n.longValue())) : null);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, double def, double min, double max, String comment) {
            super(path, def, comment, raw -> raw instanceof Number n && !Double.isNaN(n.doubleValue())
                    ? Math.max(min, Math.min(max, n.doubleValue())) : null);
        }
    }
}
