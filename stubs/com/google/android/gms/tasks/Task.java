// Stand-in for Play services' Task: an operation that has already ended, well or not.
package com.google.android.gms.tasks;

public class Task<TResult> {

    private final boolean successful;

    public Task(boolean successful) {
        this.successful = successful;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        // Runs now; Play services posts it instead.
        listener.onComplete(this);
        return this;
    }
}
