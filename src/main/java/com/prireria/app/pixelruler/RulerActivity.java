/*
 * Routes each launch either to the introduction or to the ruler. When the nux preference is unset
 * or true it opens NuxActivity; otherwise it goes straight to OverlayPermission.startIfPermitted.
 */
package com.prireria.app.pixelruler;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

public class RulerActivity extends AppCompatActivity {

    private static final String PREFS_NAME = RulerActivity.class.getPackage() + ".nux";

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        OverlayPermission.handleActivityResult(this, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences pref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // Defaults to true, so a first launch always shows the intro. finishAffinity then closes
        // this activity and the others in its task.
        if (pref.getBoolean("nux", true)) {
            startActivity(new Intent(this, NuxActivity.class));
            ActivityCompat.finishAffinity(this);
        } else {
            OverlayPermission.startIfPermitted(this);
        }
    }
}
