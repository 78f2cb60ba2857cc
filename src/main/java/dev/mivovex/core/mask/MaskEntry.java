package dev.mivovex.core.mask;

import java.util.Objects;

// One rule as it sits in a mask; `not` inverts it.
public record MaskEntry(MaskRule rule, boolean not) {

    public MaskEntry {
        // rule must be non-null. of() builds an entry with not set to false.
        Objects.requireNonNull(rule);
    }

    public static MaskEntry of(MaskRule rule) {
        return new MaskEntry(rule, false);
    }
}
