package com.ratingprompt.dialog;

import android.os.Parcelable;

/** Stand-in for the rating prompt's result callback. */
public interface RatingDialogListener extends Parcelable {
    void onRatingResult(Outcome reason, float rating);

    enum Outcome {
        HIGH_RATING_WENT_TO_GOOGLE_PLAY, LOW_RATING
    }
}
