/*
 * Shows switches for four boolean game settings stored by LevelManager and writes each change back
 * as the user taps. bindSwitch links every switch to its key in both directions and gives it one
 * of two click listeners. Three settings toggle directly. The hide-purchases switch turns on
 * freely but turns off only after a small addition puzzle is solved; otherwise the switch is set
 * back on. Leaving the screen refreshes LevelManager's listeners while reward videos are enabled.
 */
package com.brarato.oneway;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import java.util.HashMap;
import java.util.Map;

/**
 * The activity for the settings.
 */
public class SettingsActivity extends AppCompatActivity {

    /**
     * switchesByKey and keysByView are filled together by bindSwitch; the listeners look up a
     * tapped view's key in keysByView and ignore views that are not in it.
     */
    Map<String,View> switchesByKey = new HashMap<String,View>();
    Map<View,String> keysByView = new HashMap<View,String>();

    private SoundPlayer sounds;

    View.OnClickListener toggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(keysByView.containsKey(v)) {
                String key = keysByView.get(v);
                // The click has already flipped the switch, so its new checked state is the value
                // to store.
                LevelManager.peekInstance().setSetting(SettingsActivity.this,key,((SwitchCompat)v).isChecked());
                sounds.playSound(0, 0.1f);
            }
        }
    };

    View.OnClickListener mathChallengeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(keysByView.containsKey(v)) {
                final String key = keysByView.get(v);
                // Turning the setting on needs no check; turning it off opens the puzzle and
                // stores nothing until the puzzle is solved.
                if(((SwitchCompat)v).isChecked()) {
                    LevelManager.peekInstance().setSetting(SettingsActivity.this, key, true);
                } else {

                    // Math.random()*39 truncates to 0..38, so each addend is 1..39 and the sum is
                    // 2..78.
                    final int a = ((int)(Math.random()*39))+1;
                    final int b = ((int)(Math.random()*39))+1;

                    final EditText edittext = new EditText(SettingsActivity.this);
                    edittext.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    // setTextAlignment exists from API 17, so older devices keep the default
                    // alignment.
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1)
                        edittext.setTextAlignment(EditText.TEXT_ALIGNMENT_CENTER);
                    AlertDialog.Builder alert = new AlertDialog.Builder(SettingsActivity.this,R.style.MathDialogTheme);
                    alert.setTitle(R.string.dialog_solve_to_unlock);
                    alert.setMessage(a+" + "+b+" = ");
                    alert.setView(edittext);

                    alert.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int index) {
                            ((SwitchCompat)v).setChecked(true);
                            sounds.playSound(0, 0.1f);
                        }
                    });

                    // Back or a tap outside leaves the setting on, as Cancel does.
                    alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            ((SwitchCompat)v).setChecked(true);
                        }
                    });

                    // The answer is read when OK is pressed; empty or non-numeric input stays -1,
                    // which can never equal a sum of at least 2. Example: a = 12 and b = 30 accept
                    // only 42, which stores false; any other answer re-checks the switch and
                    // leaves the stored value true.
                    alert.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            sounds.playSound(0,0.1f);

                            int solution = -1;

                            String valueString = edittext.getText().toString();
                            if(valueString.length()>0) {
                                try {
                                    solution = Integer.valueOf(valueString);
                                } catch (NumberFormatException e) {
                                    // not a number, counts as a wrong answer
                                    solution = -1;
                                }
                            }

                            if(solution==a+b)
                                LevelManager.peekInstance().setSetting(SettingsActivity.this,key,false);
                            else
                                ((SwitchCompat)v).setChecked(true);
                        }
                    }).show();
                }
                // This click sound plays as soon as the tap is handled, before any answer is
                // given; the OK and Cancel buttons play their own.
                sounds.playSound(0, 0.1f);
            }
        }
    };

    /**
     * Registers the switch in both maps, shows the stored value and picks a listener.
     */
    private void bindSwitch(String key, int resId, boolean isMathChallenge) {
        // The view is cast to SwitchCompat, so each resId must name a SwitchCompat; the switch's
        // initial state comes from the stored setting.
        View v = findViewById(resId);
        switchesByKey.put(key,v);
        keysByView.put(v, key);
        SwitchCompat switchCompat = (SwitchCompat)v;
        switchCompat.setChecked(LevelManager.getInstance(this).getSetting(key));
        if(!isMathChallenge)
            switchCompat.setOnClickListener(toggleListener);
        else
            switchCompat.setOnClickListener(mathChallengeListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sounds.releaseSounds();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        sounds = new SoundPlayer(this);
        sounds.loadSounds(this,new int[]{R.raw.ui_click});

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        // Bind the settings to the corresponding switches
        bindSwitch("SETTINGS_SOUND_ENABLED",R.id.setting_enable_sounds,false);
        bindSwitch("SETTINGS_MUSIC_ENABLED",R.id.setting_enable_music,false);
        // Only this setting goes through the puzzle; the other three use the plain toggle.
        bindSwitch("SETTINGS_IAP_DISABLED",R.id.setting_hide_iap_options,true);
        bindSwitch("SETTINGS_REWARD_VIDEOS_DISABLED",R.id.setting_disable_reward_videos,false);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = false;

        switch (item.getItemId()) {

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

    @Override
    protected void onPause() {
        super.onPause();

        // The listener refresh runs only while reward videos are enabled; with them disabled,
        // nothing is refreshed on pause.
        boolean videosDisabled = LevelManager.peekInstance().getSetting("SETTINGS_REWARD_VIDEOS_DISABLED");

        if(!videosDisabled) {
            LevelManager.getInstance(this).refreshListeners(this);
        }
    }
    
}
