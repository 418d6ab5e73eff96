// Stand-in for Play Core's in-app review manager (an app-store service): the request and the
// launch complete at once; no store dialog is shown.
package com.google.android.play.core.review;

import android.app.Activity;

import com.google.android.play.core.tasks.Task;

/**
 * A class here, where Play Core's ReviewManager is an interface.
 */
public class ReviewManager {
    public Task<ReviewInfo> requestReviewFlow() {
        return new Task<>(new ReviewInfo(), true);
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        return new Task<>(null, true);
    }
}
