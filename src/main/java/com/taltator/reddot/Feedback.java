/*
 * Shows a rating bar whose rate button stores finishfivestar in MyPreferences, YES for five stars
 * (also opening the market listing for this package) or NOTRATE otherwise, then closes the screen.
 */
package com.taltator.reddot;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RatingBar;

/**
 * Rating screen: five stars opens the store listing, fewer mark the app as not rated.
 */
public class Feedback extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback);
        final RatingBar ratingBar = (RatingBar) findViewById(R.id.ratingBar);

        findViewById(R.id.rate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences prefs = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                // getRating returns a float compared exactly with 5, so 4.5 stars is stored as
                // NOTRATE.
                if (ratingBar.getRating() == 5) {
                    // commit writes synchronously, so the value is stored before the store opens
                    // and the screen finishes.
                    prefs.edit().putString("finishfivestar", "YES").commit();
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + getPackageName())));
                } else {
                    prefs.edit().putString("finishfivestar", "NOTRATE").commit();
                }
                finish();
            }
        });
    }
}
