/*
 * Buy asks PlayStore.purchase for the product named after the package plus ".unlock"; if it
 * returns true, buy=YES is stored in MyPreferences and the screen closes, otherwise a toast
 * appears and the screen stays open.
 */
package com.taltator.reddot;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.taltator.reddot.billing.PlayStore;

/**
 * Purchase screen: Buy unlocks the film list and snaps once the store answers paid.
 */
public class InappProduct extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.inapp);

        findViewById(R.id.buy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For this package the product id is com.taltator.reddot.unlock.
                if (PlayStore.purchase(getPackageName() + ".unlock")) {
                    SharedPreferences prefs = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                    // commit is synchronous, so the flag is written before finish returns control
                    // to the caller.
                    prefs.edit().putString("buy", "YES").commit();
                    finish();
                } else {
                    Toast.makeText(InappProduct.this, "Not paid.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
