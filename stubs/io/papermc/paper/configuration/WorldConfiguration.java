// Stand-in for the Paper 1.21.1 API (io.papermc).
package io.papermc.paper.configuration;

public class WorldConfiguration {
    public Misc misc = new Misc();

    public static class Misc {
        public RedstoneImplementation redstoneImplementation = RedstoneImplementation.VANILLA;

        /**
         * Paper also offers ALTERNATE_CURRENT, which this enum lacks.
         */
        public enum RedstoneImplementation {
            VANILLA, EIGENCRAFT
        }
    }
}
