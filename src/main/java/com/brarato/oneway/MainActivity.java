/*
 * Runs the main menu: buttons lead to world selection, settings and an info screen, sign in to or
 * out of the game services, open achievements and start the ad-removal purchase, and a randomly
 * picked promoted app is shown with its logo. BillingActivity supplies the billing helper, the
 * game services client and the unlocked flag; this class reacts through its overrides,
 * setAdsRemoved, setAdRemovalPrice and refreshPurchaseState for purchases, and
 * onSignInStateChanged and onConnectionFailed for sign-in. Sign-in clicks, activity results and
 * connection failures all end in onSignInStateChanged, which redraws the sign-in button, player
 * name and achievements button from the client state.
 */
package com.brarato.oneway;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brarato.oneway.billing.IabHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.Games;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Menu screen from where we navigate to the game screen or to the achievements screen.
 */
public class MainActivity extends BillingActivity {

    /**
     * Shown in the buy button's label until setAdRemovalPrice supplies the real price.
     */
    private String adRemovalPrice = "???";

    Map<Uri,RoundedBitmapDrawable> imageCache = new HashMap<Uri,RoundedBitmapDrawable>();
    /**
     * Each image listener is held here from loadImageInto until its image arrives, so the list
     * keeps a reference to it while the load runs.
     */
    List<ImageManager.OnImageLoadedListener> pendingImageCallbacks = new ArrayList<ImageManager.OnImageLoadedListener>();


    @SuppressLint("CommitPrefEdits")
    @Override
    protected void setAdsRemoved(final boolean adsRemoved) {
        // The flag is written to the same preferences file under UNLOCKED and mirrored into the
        // inherited unlocked field; commit() writes synchronously, which the lint suppression
        // above allows.
        SharedPreferences prefs = getSharedPreferences("ONEWAY_GAME_SETTINGS",MODE_PRIVATE);
        prefs.edit().putBoolean("UNLOCKED",adsRemoved).commit();
        this.unlocked = adsRemoved;
    }

    @Override
    protected void refreshBackground() {
        // not needed
    }

    @Override
    protected void setAdRemovalPrice(String p) {
        // The price is stored first so the refresh below puts it into the button label.
        adRemovalPrice = p;
        refreshPurchaseState();
    }

    private Uri profileImageUri;
    private ImageManager imageManager;

    SoundPlayer sounds;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Sign-in must be set up before onSignInStateChanged below, which reads apiClient.
        attachGamesPopup();

        sounds = new SoundPlayer(this);
        // The sounds are passed in the order ui_no, ui_click; playDeniedSound uses index 0 and
        // playClickSound index 1.
        sounds.loadSounds(this,new int[]{R.raw.ui_no,R.raw.ui_click});

        imageManager = ImageManager.create(this);

        // Set the Toolbar as the activity's app bar (instead of ActionBar)
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Sets the initial sign-in UI before any connection callback arrives.
        onSignInStateChanged();
        setupOtherApps();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as true so both handled menu items report the click as consumed; only the default
        // branch replaces it.
        boolean retValue = true;

        switch (item.getItemId()) {
            case R.id.action_info:
                openInfo(null);
                break;
            case R.id.action_config:
                onOptionsClicked(null);
                break;

            default:
                retValue = super.onOptionsItemSelected(item);
        }

        return retValue;
    }

    private void openInfo(View view) {
        Intent intent = new Intent(this,InfoActivity.class);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void refreshPurchaseState() {

        // The buy button is hidden when ads are already removed or the user turned on the
        // hide-purchases setting. Example: unlocked false and hide false give VISIBLE, with the
        // current price in the label.
        boolean hide = LevelManager.peekInstance().getSetting("SETTINGS_IAP_DISABLED");

        Button adBtn = findViewById(R.id.buyButton);

        adBtn.setText(getString(R.string.remove_ads_button,adRemovalPrice));
        adBtn.setVisibility(unlocked || hide ? View.GONE : View.VISIBLE);
    }

    private void loadImageInto(final ImageView imageView, final int r) {
        ImageManager.OnImageLoadedListener cb = new ImageManager.OnImageLoadedListener() {
            @Override
            public void onImageLoaded(Uri uri, Drawable drawable, boolean b) {
                // The loaded drawable is turned into a bitmap and wrapped in a circular drawable,
                // so the logo shows as a circle.
                RoundedBitmapDrawable roundDrawable =
                        RoundedBitmapDrawableFactory.create(getResources(), LevelManager.drawableToBitmap(drawable));
                roundDrawable.setCircular(true);

                imageView.setImageDrawable(roundDrawable);

                // Removing the listener once it has fired drops the reference kept by
                // pendingImageCallbacks.
                pendingImageCallbacks.remove(this);
            }
        };

        pendingImageCallbacks.add(cb);
        imageManager.loadImage(cb,null,r);
    }

    @Override
    protected void showMessage(String message) {
        // Messages from the base class are prefixed with the error label and shown in a dialog
        // with a single OK button.
        showAlert(getString(R.string.alert_error)+message);
    }

    void showAlert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setPositiveButton(getString(R.string.alert_ok), null);
        AlertDialog dialog = bld.create();
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode,
                                    Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);
        // Any returned result, including the sign-in resolution (1001) and the achievements screen
        // (20), may change the connection, so the sign-in UI is redrawn.
        onSignInStateChanged();
    }

    @Override
    public void onSignInStateChanged() {

        Button signInButton = findViewById(R.id.signInButton);
        Button achievementsButton = findViewById(R.id.viewAchievementsButton);

        TextView loggedInAs = findViewById(R.id.logged_in_as_name);

        // There are three states. Signed in shows the sign-out text and the display name and
        // enables achievements. Connecting and disconnected both show the sign-in text with
        // achievements disabled, and differ only in the name label.
        if (isSignedIn()) {
            // A null or unchanged iconUri keeps the previous profileImageUri.
            if(iconUri!=null && !iconUri.equals(profileImageUri)) {
                profileImageUri = iconUri;
            }
            signInButton.setText(R.string.sign_out_btn);
            loggedInAs.setText(displayName);

            achievementsButton.setEnabled(true);
            achievementsButton.invalidate();
        }
        else if(apiClient.isConnecting()) {
            signInButton.setText(R.string.sign_in_btn);
            loggedInAs.setText(R.string.name_logging_in);

            achievementsButton.setEnabled(false);
            achievementsButton.invalidate();
        }
        else {
            signInButton.setText(R.string.sign_in_btn);
            loggedInAs.setText(R.string.name_not_logged_in);

            achievementsButton.setEnabled(false);
            achievementsButton.invalidate();
        }
    }

    public void signInClicked(View view) {
        playClickSound();
        // One button both signs in and signs out, depending on whether apiClient is connected.
        // The UI is refreshed immediately either way.
        if(apiClient.isConnected()) {
            // user wants to sign out
            signOut();
            onSignInStateChanged();
        } else {
            // user wants to sign in
            apiClient.connect();
            onSignInStateChanged();
        }
    }


    public void buyAdFree(View view) {
        String adremovalkey = getString(R.string.adremovalkey);
        // Without a billing helper no purchase can start, so the user gets a Snackbar instead.
        if(billing==null)
            Snackbar.make(findViewById(R.id.main_content),
                    "Your phone doesn't seem to support IAPs or isn't connected to the internet.",
                    Snackbar.LENGTH_LONG).show();
        else {
            try {
                // The SKU comes from a string resource and is also passed as the extra payload; 10
                // is the request code, and purchaseListener from the base class receives the
                // outcome.
                billing.launchPurchaseFlow(this, getString(R.string.adremovalkey), 10, purchaseListener, adremovalkey);

            } catch (IllegalStateException e) {
                // An IllegalStateException is reported to the user; an IabAsyncInProgressException is only
                // logged.
                Snackbar.make(findViewById(R.id.main_content),
                        R.string.purchase_error,
                        Snackbar.LENGTH_LONG).show();
            } catch (IabHelper.IabAsyncInProgressException ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshing on every resume keeps the buy button in step with a purchase or a settings
        // change made while this screen was in the background.
        refreshPurchaseState();
    }


    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // A toast is shown for an outdated services version and for any other error except the two
        // sign-in codes, which the resolution step below handles.
        if (result.getErrorCode() == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
            Toast.makeText(this, R.string.please_update_google_play,Toast.LENGTH_LONG).show();
        }
        else if (result.getErrorCode() != ConnectionResult.SIGN_IN_REQUIRED
                && result.getErrorCode() != ConnectionResult.RESOLUTION_REQUIRED) {
            Toast.makeText(this, getString(R.string.connection_error) + result.toString(), Toast.LENGTH_LONG)
                    .show();
        }

        // A resolution is attempted only while mResolvingError is false. Both branches set it, so
        // later failures skip this block.
        if (!mResolvingError) {
            mResolvingError = true;
            if(result.hasResolution()) {
                try {
                    // The resolution screen reports back through onActivityResult with request
                    // code 1001, which redraws the sign-in UI.
                    result.startResolutionForResult(this, 1001);
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                    // Try connecting again
                    apiClient.connect();
                }
            }
            else {
                mResolvingError = true;
            }
            onSignInStateChanged();
        }
    }


    private void playDeniedSound() {
        // These helpers check the sound setting themselves before playing.
        if(LevelManager.peekInstance().getSetting("SETTINGS_SOUND_ENABLED"))
            sounds.playSound(0,0.1f);
    }


    private void playClickSound() {
        if(LevelManager.peekInstance().getSetting("SETTINGS_SOUND_ENABLED"))
            sounds.playSound(1,0.1f);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        sounds.releaseSounds();
    }

    // ** HANDLING CLICKS

    public void onPlayClicked(View v) {
        playClickSound();
        Intent intent = new Intent().setClass(this, WorldSelectionActivity.class);
        startActivity(intent);
    }

    public void onOptionsClicked(View v) {
        playClickSound();
        Intent options = new Intent().setClass(this, SettingsActivity.class);
        startActivity(options);
    }

    public void openAchievements(View v) {
        // Without sign-in, the denied sound plays and a Snackbar offers a Connect action, which
        // sets pendingLaunchIntent and starts connecting. When signed in, the achievements screen
        // opens with request code 20.
        if(!isSignedIn()) {
            playDeniedSound();
            Snackbar.make(findViewById(R.id.main_content), R.string.google_play_not_connected,Snackbar.LENGTH_LONG)
                    .setAction(R.string.button_connect, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            pendingLaunchIntent = true;
                            apiClient.connect();
                        }
                    })
                    .show();
        }
        else {
            playClickSound();
            startActivityForResult(Games.Achievements.getAchievementsIntent(apiClient), 20);
        }
    }

    private void setupOtherApps() {

        LinearLayout linearLayout = findViewById(R.id.other_apps_layout);

        // packageNames, names and ids are parallel arrays: one index picks the store package,
        // label and logo of the same app, so all three must keep the same length and order.
        final String[] packageNames = new String[] {
                "com.example.fidchell",
                "com.example.metris",
                "com.example.wehrschach.free",
                "com.example.patternmatching",
                "com.example.summate",
                "com.example.hnefatafl"
        };
        String[] names = new String[] {
                "Fidchell",
                "Metris",
                "Wehrschach",
                "Pattern",
                "Summate",
                "Hnefatafl"
        };

        // Math.random() is below 1, so the index falls in 0..length-1; with six apps, a draw of
        // 0.99 gives (int)5.94 = 5, the last entry.
        final int index = (int)(Math.random()*packageNames.length);

        TextView name = linearLayout.findViewById(R.id.other_app_name);
        name.setText(names[index]);

        View view = getLayoutInflater().inflate(R.layout.item_other_app, null);
        final ImageView imageView = (ImageView)view;
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playClickSound();
                try {
                    // The market scheme opens the store app; if no app handles it,
                    // ActivityNotFoundException falls back to the store's web page for the same
                    // package.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageNames[index])));
                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageNames[index])));
                }
            }
        });

        int[] ids = new int[] {
                R.drawable.logo_fidchell,
                R.drawable.logo_metris,
                R.drawable.logo_wehrschach,
                R.drawable.logo_pattern,
                R.drawable.logo_summate,
                R.drawable.logo_hnefatafl
        };
        // The logo loads asynchronously into the view added below, and the circular crop is
        // applied when it arrives.
        loadImageInto(imageView, ids[index]);

        linearLayout.addView(view);
    }
}
