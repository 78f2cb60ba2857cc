/*
 * Carries new text for a sign's front and back plus its waxed flag. A Side validates itself when
 * built, so it always has exactly LINES lines of at most MAX_LINE chars and a non-null colour.
 */
package dev.mivovex.core.tinker;

import java.util.List;
import java.util.Objects;

/**
 * The text to write on a sign together with its block: either side may be null to leave it as it is.
 */
public record SignText(Side front, Side back, boolean waxed) {

    public static final int LINES = 4;

    /** The longest line kept, in chars. */
    public static final int MAX_LINE = 384;

    /**
     * One side of a sign.
     *
     * @param lines   exactly four lines of plain text
     * @param color   the dye colour name, e.g. "black"
     * @param glowing whether the text glows
     */
    public record Side(List<String> lines, String color, boolean glowing) {

        public Side {
            // Copied before the checks, so the size and lengths tested are those of the list kept;
            // the copy also refuses null lines.
            lines = List.copyOf(lines);
            Objects.requireNonNull(color);
            // Three or five lines both throw, so a blank line must be passed as an empty string.
            if (lines.size() != LINES) {
                throw new IllegalArgumentException("A sign side has " + LINES + " lines, not " + lines.size());
            }
            for (String line : lines) {
                if (line.length() > MAX_LINE) {
                    throw new IllegalArgumentException("Sign line longer than " + MAX_LINE);
                }
            }
        }
    }
}
