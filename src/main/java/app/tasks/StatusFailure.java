/*
 * StatusException subclass that hands a Play services Status straight to its parent.
 */
package app.tasks;

import app.status.StatusException;

import com.google.android.gms.common.api.Status;

public final class StatusFailure extends StatusException {
    public StatusFailure(Status status) {
        super(status);
    }
}
