/*
 * Shows an info and credits screen with an up arrow in the toolbar and three click handlers: two
 * open web pages in a viewer app and one opens an email chooser with the recipient and subject
 * filled in. A SoundPlayer is loaded with one click sound in onCreate, each handler plays it, and
 * onDestroy releases it.
 */
package com.brarato.oneway;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

/**
 * An activity that displays credits and some info about "OneWay".
 */
public class InfoActivity extends AppCompatActivity {

    private SoundPlayer sounds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        sounds = new SoundPlayer(this);
        // Playing a sound reads the sound setting, so the LevelManager must exist.
        LevelManager.getInstance(this);
        // Only one sound is loaded, so every playSound call below uses index 0, at volume 0.1.
        sounds.loadSounds(this,new int[] {R.raw.ui_click});

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        // getSupportActionBar can return null, so the up arrow is enabled only when the toolbar
        // was installed as the action bar.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        sounds.releaseSounds();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = false;

        switch (item.getItemId()) {

            // The toolbar's up arrow arrives as android.R.id.home; navigateUpFromSameTask goes to
            // the parent activity declared for this one rather than just finishing.
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                retValue = true;
                break;

            default:
                retValue = super.onOptionsItemSelected(item);
                break;
        }

        return retValue;
    }

    public void openSoundImage(View view) {
        sounds.playSound(0,0.1f);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("http://www.soundimage.org"));
        startActivity(intent);
    }

    public void sendMail(View view) {
        sounds.playSound(0,0.1f);
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 MIME type narrows the chooser to apps that handle email.
        sendIntent.setType("message/rfc822");
        //provide an email address
        sendIntent.putExtra(Intent.EXTRA_EMAIL,
                new String[] {"support@app.example"});
        //subject text
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "OneWay Support");
        //start the activity
        try {
            // If no app can take the intent, startActivity throws ActivityNotFoundException, which
            // is reported in a Snackbar instead of crashing the screen.
            startActivity(Intent.createChooser(sendIntent, "Send email..."));
        }
        catch (ActivityNotFoundException ex) {
            Snackbar.make(findViewById(R.id.main_content), "No email clients installed...",Snackbar.LENGTH_LONG).show();
        }
    }

    public void openBrarato(View view) {
        sounds.playSound(0,0.1f);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("http://www.developer.example"));
        startActivity(intent);
    }
}
