// Stand-in for Paper's Moonrise/concurrentutil light queue (1.21.1).
package ca.spottedleaf.moonrise.patches.starlight.light;

public interface StarLightLightingProvider {
    StarLightInterface starlight$getLightEngine();
}
