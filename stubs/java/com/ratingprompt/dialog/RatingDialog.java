package com.ratingprompt.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

/**
 * Stand-in for the rating prompt: a dialog with the app's name and icon, the contact address, five
 * stars and a submit button in the given colours. Four stars or more open the app's store page and report
 * HIGH_RATING_WENT_TO_GOOGLE_PLAY; fewer report LOW_RATING.
 */
public class RatingDialog extends DialogFragment {
    private Builder builder;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(builder.backgroundColor);
        TextView header = new TextView(getActivity());
        header.setText(builder.appName);
        header.setTextColor(builder.backgroundColor);
        header.setBackgroundColor(builder.headerColor);
        header.setCompoundDrawablesWithIntrinsicBounds(builder.icon, 0, 0, 0);
        TextView contact = new TextView(getActivity());
        contact.setText("Feedback: " + builder.contactEmail);
        contact.setTextColor(builder.textColor);
        final RatingBar ratingBar = new RatingBar(getActivity());
        ratingBar.setNumStars(5);
        ratingBar.setStepSize(1);
        ratingBar.setProgressTintList(ColorStateList.valueOf(builder.accentColor));
        Button submit = new Button(getActivity());
        submit.setText("Submit");
        submit.setTextColor(builder.backgroundColor);
        submit.setBackground(new ColorDrawable(builder.buttonColor));
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit(ratingBar.getRating());
            }
        });
        layout.addView(header);
        layout.addView(contact);
        layout.addView(ratingBar);
        layout.addView(submit);
        dialog.setContentView(layout);
        dialog.setCancelable(builder.cancelable);
        return dialog;
    }

    private void submit(float rating) {
        RatingDialogListener.Outcome outcome = RatingDialogListener.Outcome.LOW_RATING;
        if (rating >= 4) {
            outcome = RatingDialogListener.Outcome.HIGH_RATING_WENT_TO_GOOGLE_PLAY;
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + builder.packageName)));
        }
        if (builder.listener != null) {
            builder.listener.onRatingResult(outcome, rating);
        }
        dismiss();
    }

    public static class Builder {
        private final String packageName;
        private final String appName;
        private String contactEmail;
        private int headerColor;
        private int backgroundColor;
        private int textColor;
        private int buttonColor;
        private int accentColor;
        private boolean cancelable;
        private int icon;
        private RatingDialogListener listener;

        public Builder(String packageName, String appName) {
            this.packageName = packageName;
            this.appName = appName;
        }

        public void setContactEmail(String contactEmail) {
            this.contactEmail = contactEmail;
        }

        public void setHeaderColor(int headerColor) {
            this.headerColor = headerColor;
        }

        public void setBackgroundColor(int backgroundColor) {
            this.backgroundColor = backgroundColor;
        }

        public void setTextColor(int textColor) {
            this.textColor = textColor;
        }

        public void setButtonColor(int buttonColor) {
            this.buttonColor = buttonColor;
        }

        public void setAccentColor(int accentColor) {
            this.accentColor = accentColor;
        }

        public void setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
        }

        public void setIcon(int icon) {
            this.icon = icon;
        }

        public void setListener(RatingDialogListener listener) {
            this.listener = listener;
        }

        public RatingDialog build() {
            RatingDialog dialog = new RatingDialog();
            dialog.builder = this;
            return dialog;
        }
    }
}
