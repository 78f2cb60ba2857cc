// Stand-in for Paper's Moonrise/concurrentutil light queue (1.21.1).
package ca.spottedleaf.concurrentutil.executor.standard;

public interface PrioritisedExecutor {
    enum Priority {
        IDLE, LOWEST, LOW, NORMAL, HIGH, HIGHER, HIGHEST, BLOCKING
    }
}
