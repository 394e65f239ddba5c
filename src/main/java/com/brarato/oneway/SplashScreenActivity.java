package com.brarato.oneway;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * A splash screen that displays the version number.
 */
public class SplashScreenActivity extends AppCompatActivity {

    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        TextView version = findViewById(R.id.versionID);

        // Set the correct version number on the splash screen.
        String versionName;
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            version.setText(getString(R.string.version)+versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // should really never happen
            version.setVisibility(View.GONE);
            e.printStackTrace();
        }
        // Make sure the LevelManager instance is created early.
        LevelManager.getInstance(getApplicationContext());

        // The peekInstance call below works only because getInstance has already created the
        // instance.
        ImageView splashBottom= findViewById(R.id.splash_bottom);

        splashBottom.getLayoutParams().width = getResources().getDisplayMetrics().widthPixels;
        // Height is width / 2.048; for example, 1080 px wide gives 527 px tall.
        splashBottom.getLayoutParams().height = (int)(splashBottom.getLayoutParams().width / 2.048f);
        splashBottom.requestLayout();

        if (!LevelManager.peekInstance().getSetting("SETTINGS_REWARD_VIDEOS_DISABLED")) {
            LevelManager.getInstance(this).refreshListeners(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Wait 1.2 seconds and then start the MainActivity
        // Posted on each resume and dropped on pause. finish() removes the splash, so Back does
        // not return to it.
        handler.postDelayed(new Runnable() {
            public void run() {
                Intent main = new Intent(SplashScreenActivity.this,MainActivity.class);
                ActivityCompat.startActivity(SplashScreenActivity.this, main, null);
                finish();
            }
        }, 1200);
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Usually in here we would inflate the menu for the menu bar at the top.
        // But we dont want the splash screen to have such a menu so we return false so
        // that no menu is displayed.
        return false;
    }
}
