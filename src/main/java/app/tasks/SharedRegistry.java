/*
 * Wrapper holding one FeatureRegistry; DEFAULT is a static shared instance built from a new
 * registry and the main looper.
 */
package app.tasks;

import android.os.Looper;

import app.api.FeatureRegistry;

public final class SharedRegistry {
    public static final SharedRegistry DEFAULT = new SharedRegistry(new FeatureRegistry(), Looper.getMainLooper());

    public final FeatureRegistry registry;

    // The looper is accepted but not kept.
    public SharedRegistry(FeatureRegistry registry, Looper mainLooper) {
        this.registry = registry;
    }
}
