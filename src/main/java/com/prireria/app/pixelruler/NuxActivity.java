/*
 * Shows a one-page introduction in a ViewPager whose only page is a NuxFragment. The start button
 * stores whether the intro should appear again, in the same preferences file RulerActivity reads,
 * and then hands off to OverlayPermission.startIfPermitted. When an activity result arrives and
 * OverlayPermission.handleActivityResult returns false, the intro flag is cleared.
 */
package com.prireria.app.pixelruler;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class NuxActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Built by the same expression as in RulerActivity, so both activities read and write one
     * shared preferences file.
     */
    private static final String PREFS_NAME = RulerActivity.class.getPackage() + ".nux";

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A false return stores nux as false, so the next launch of RulerActivity goes past this
        // screen.
        if (!OverlayPermission.handleActivityResult(this, requestCode)) {
            getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).
                edit().
                putBoolean("nux", false).
                apply();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.nux_start) {
            CheckBox check = findViewById(R.id.nux_again);
            // A ticked nux_again box stores false, so later launches of RulerActivity skip the
            // intro. The preference is written before the permission step starts.
            getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).
                edit().
                putBoolean("nux", !check.isChecked()).
                apply();
            OverlayPermission.startIfPermitted(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);
        ViewPager pager = findViewById(R.id.pager);
        // The adapter reports one page, so the pager shows a single NuxFragment and cannot be
        // swiped.
        pager.setAdapter(new NuxPagerAdapter(getSupportFragmentManager()));
    }

    /**
     * getCount() always returns 1, and getItem() builds a new NuxFragment for any index.
     */
    private static final class NuxPagerAdapter extends FragmentPagerAdapter {
        public NuxPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int index) {
            return new NuxFragment();
        }

        @Override
        public int getCount() {
            return 1;
        }
    }
}
