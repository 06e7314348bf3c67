/*
 * Unchecked exception that records which Feature was absent.
 */
package app.tasks;

import app.features.Feature;

public final class MissingFeatureException extends UnsupportedOperationException {
    public final Feature feature;

    public MissingFeatureException(Feature feature) {
        this.feature = feature;
    }

    @Override // java.lang.Throwable
    public final String getMessage() {
        // String.valueOf renders a null feature as "null", so the message is always built.
        return "Missing ".concat(String.valueOf(feature));
    }
}
