// Stand-in for Play Core's Task (the Play Store's in-app review service cannot be had here):
// a task that is already complete when it is handed out.
package com.google.android.play.core.tasks;

public class Task<ResultT> {
    private final ResultT result;
    private final boolean successful;

    public Task(ResultT result, boolean successful) {
        this.result = result;
        this.successful = successful;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public ResultT getResult() {
        // Returns the result even for an unsuccessful task, where Play Core's Task throws.
        return result;
    }

    /** The task is complete, so the listener is called at once. */
    public Task<ResultT> addOnCompleteListener(OnCompleteListener<ResultT> listener) {
        listener.onComplete(this);
        return this;
    }
}
