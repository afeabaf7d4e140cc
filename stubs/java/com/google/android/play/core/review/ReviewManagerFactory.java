/* Stand-in for Play's ReviewManagerFactory (the Play Store is not rebuilt here): hands out the library's own FakeReviewManager. */
package com.google.android.play.core.review;

import android.content.Context;

import com.google.android.play.core.review.testing.FakeReviewManager;

public class ReviewManagerFactory {
    public static ReviewManager create(Context context) {
        // Play's returns a real store manager, not FakeReviewManager.
        return new FakeReviewManager(context);
    }
}
