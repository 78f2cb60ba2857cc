// Stand-in for Paper's Moonrise/concurrentutil light queue (1.21.1).
package ca.spottedleaf.concurrentutil.executor.standard;

public interface PrioritisedExecutor {
    /**
     * concurrentutil's Priority also has levels such as IDLE and BLOCKING.
     */
    enum Priority {
        LOWEST, LOW, NORMAL, HIGH, HIGHEST
    }
}
