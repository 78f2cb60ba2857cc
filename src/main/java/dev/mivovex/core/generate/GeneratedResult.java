package dev.mivovex.core.generate;

import java.util.Objects;

/** A generated source and how many cells were left out of it. */
public record GeneratedResult(GeneratedSource source, long leftOut) {

    public GeneratedResult {
        Objects.requireNonNull(source);
        // Zero is allowed; only negative counts are rejected.
        if (leftOut < 0) throw new IllegalArgumentException("Negative count");
    }
}
