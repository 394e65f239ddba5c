/*
 * Runs a single puzzle level. It loads a board from an asset named by the launching intent, passes
 * moves from the game view through onMoved, and scores the level in onPathFinished once the path
 * ends. Scoring turns the finish into zero to two stars with countStars and persists the result
 * through LevelManager. When connected, it unlocks Play Games achievements, then plays a solved
 * dialog with star animations. The static LevelManager.totalStars is the shared currency: rewarded
 * videos add to it, purchases go through the inherited billing helper, and revealing a level's
 * path spends two. Music, UI sounds and ads follow the activity lifecycle, and a pulse animation
 * swaps in the next unlocked level without restarting the activity.
 */
package com.brarato.oneway;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.NavUtils;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.TextView;

import com.brarato.oneway.billing.IabHelper.IabAsyncInProgressException;
import com.brarato.oneway.broadcast.StateReceiver;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.Games;
import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAdapter;
import com.jirbo.adcolony.AdColonyBundleBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Implements the game view, state receiver, both star dialogs and rewarded-video listeners, so all
 * of those events arrive in this one activity and share the board and the static star total.
 */
public class GameActivity extends BillingActivity implements GameView.Listener, StateReceiver.StateListener, StarsUseDialog.StarsUseListener, LevelStarsDialog.LevelStarsListener, RewardedVideoAdListener {
    GameView gameView;
    /**
     * Set by onMoved; onPathFinished scores only once at least one move has been reported, so a
     * finish reported before any move is ignored.
     */
    boolean moved = false;

    TextView stepsText;
    Board board;
    ValueAnimator starScaleAnimator, starWobbleAnimator, starFadeAnimator;
    StarView star1, star2;
    /**
     * earnedStars decides which star views the animators scale, wobble and leave visible; after
     * scoring it holds the value returned by saveScore rather than the raw count. newStars holds
     * how many stars this solve added over the previous best.
     */
    int earnedStars, newStars;
    String levelName, cityName, countryName;
    /**
     * Stays -1 when no banner was created, and that value is what the banner pause, resume and
     * destroy calls then receive.
     */
    private int bannerId = -1;
    boolean rewardVideosDisabled;

    @Override
    public void refreshPurchaseState() {
        refreshBackground();
    }

    @Override
    protected void setAdsRemoved(boolean isPurchased) {
    }

    @Override
    protected void setAdRemovalPrice(String price) {
    }

    @Override
    protected void showMessage(String message) {
        // Prefixes the localized error label to the billing message and shows it in a plain
        // dialog.
        showAlert(getString(R.string.alert_error) + message);
    }

    void showAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.alert_ok), null);
        builder.create().show();
    }

    private void playUiShortSound() {
        // Every UI sound checks the sound setting at play time, so toggling it takes effect at
        // once without reloading the sounds.
        if (LevelManager.peekInstance().getSetting("SETTINGS_SOUND_ENABLED")) {
            soundPlayer.playSound(0, 0.1f);
        }
    }

    private void playUiClickSound() {
        if (LevelManager.peekInstance().getSetting("SETTINGS_SOUND_ENABLED")) {
            soundPlayer.playSound(2, 0.1f);
        }
    }

    private void playUiNoSound() {
        if (LevelManager.peekInstance().getSetting("SETTINGS_SOUND_ENABLED")) {
            soundPlayer.playSound(3, 0.1f);
        }
    }

    private void playEarnedStarSound() {
        if (LevelManager.peekInstance().getSetting("SETTINGS_SOUND_ENABLED")) {
            soundPlayer.playSound(1, 0.1f);
        }
    }

    private void initSoundPlayer() {
        soundPlayer = new SoundPlayer(this);
        soundPlayer.loadSounds(this, new int[]{R.raw.ui_short, R.raw.earned_star, R.raw.ui_click, R.raw.ui_no});
    }

    SoundPlayer soundPlayer;
    MediaPlayer musicPlayer;

    int[] musicTracks;
    int trackIndex;

    float musicVolume;
    ValueAnimator musicFadeAnimator;

    /**
     * Set once a finish has been scored; it blocks rescoring and disables undo and reset in the
     * menu, and it is cleared when a dialog is dismissed or the next level loads.
     */
    boolean solutionHandled;
    ValueAnimator pulseAnimator;
    /**
     * Chosen by solvedNextPressed before the pulse starts, and read by loadNextLevel at the
     * pulse's midpoint.
     */
    String nextLevelName;

    void playNextTrack() {
        // Checked each time a track is about to start, so turning music off stops the chain at the
        // next track change rather than mid-song.
        if (LevelManager.getInstance(this).getSetting("SETTINGS_MUSIC_ENABLED")) {
            // Pre-increments, then wraps: with nine tracks, index 8 becomes 9 % 9 = 0, so playback
            // cycles through the list in order.
            trackIndex = ++trackIndex % musicTracks.length;
            musicPlayer = MediaPlayer.create(getApplicationContext(), musicTracks[trackIndex]);
            musicPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Fixed volume of 1 − ln 80 / ln 100, about 1 − 0.952 = 0.048; the fade animator
            // scales down from this same base.
            musicVolume = 1 - (float) (Math.log(80) / Math.log(100));

            musicPlayer.setVolume(musicVolume, musicVolume);
            musicPlayer.start();
            musicPlayer.setOnCompletionListener(trackCompletionListener);
        }

    }

    MediaPlayer.OnCompletionListener trackCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // The finished player is released before the next one is created, so musicPlayer
            // refers to the current track.
            mp.release();
            playNextTrack();
        }
    };

    private RewardedVideoAd rewardedVideoAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);

        attachGamesPopup();

        musicTracks = new int[] { R.raw.mountainside, R.raw.pondattwilight, R.raw.thumbingacrossalaska, R.raw.valleysunrise, R.raw.ballooning, R.raw.calmer_times_ahead, R.raw.dusk, R.raw.island_dreaming, R.raw.melt };
        // Runs from 1 to 0. The update listener multiplies this by musicVolume, and the end
        // listener pauses playback once the volume reaches zero. Both act only on a player that is
        // currently playing.
        musicFadeAnimator = ValueAnimator.ofFloat(1, 0);
        musicFadeAnimator.setInterpolator(new LinearInterpolator());
        musicFadeAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (musicPlayer != null && musicPlayer.isPlaying()) {
                    musicPlayer.pause();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        musicFadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = musicVolume * (float) animation.getAnimatedValue();
                if (musicPlayer != null && musicPlayer.isPlaying()) {
                    musicPlayer.setVolume(f, f);
                }
            }
        });
        // Random start position. playNextTrack increments before playing, so the first track heard
        // is the one after this random index.
        trackIndex = (int) (Math.random() * musicTracks.length);
        playNextTrack();
        initSoundPlayer();

        // With reward videos disabled, rewardedVideoAd stays null, and each later ad call checks
        // for null.
        rewardVideosDisabled = LevelManager.getInstance(this).getSetting("SETTINGS_REWARD_VIDEOS_DISABLED");
        if (!rewardVideosDisabled) {
            rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
            rewardedVideoAd.setRewardedVideoAdListener(this);
            requestRewardedVideo();
        }

        gameView = findViewById(R.id.view);
        gameView.setListener(this);
        stepsText = findViewById(R.id.textViewSteps);

        // The launching intent must carry LEVEL_NAME, LEVEL_CITY and LEVEL_COUNTRY extras.
        // LEVEL_NAME must name an asset that Board.parse can read, since loadBoard returns null on
        // an IOException.
        levelName = getIntent().getExtras().getString("LEVEL_NAME");

        cityName = getIntent().getExtras().getString("LEVEL_CITY");
        countryName = getIntent().getExtras().getString("LEVEL_COUNTRY");
        board = loadBoard(this, levelName);

        // Registers the loaded board and the selected country with LevelManager, so later calls on
        // it refer to this level.
        LevelManager.getInstance(this).setBoard(board);
        LevelManager.peekInstance().setSelectedCountry(countryName);
        board.setLabel(levelName);

        // The solution path is drawn only for levels already bought with stars; onShowPathSelected
        // switches it on later.
        gameView.setShowPath(LevelManager.peekInstance().isPurchased(this, levelName));

        // unlocked comes from the billing base class; when it is set, no banner is made and
        // bannerId stays -1.
        if (unlocked) {
            bannerId = -1;
            findViewById(R.id.adLayout).setVisibility(View.GONE);
        } else {
            bannerId = BannerAds.createBanner(this, findViewById(R.id.adLayout), getString(R.string.ad_id));
        }
        refreshBoard();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setTitle(R.string.app_title);
        }
        updateTitle();

        // Tapping the solved overlay dismisses it and rebuilds the menu, so undo and reset become
        // enabled again for the finished board.
        findViewById(R.id.solved_dialog).setOnClickListener((v) -> {
            hideSolvedDialog();
            invalidateOptionsMenu();
        });
        // Dismissing the reward overlay also clears solutionHandled and refreshes the star counts
        // shown in the toolbar.
        findViewById(R.id.reward_dialog).setOnClickListener((v) -> {
            findViewById(R.id.reward_dialog).setVisibility(View.GONE);
            solutionHandled = false;
            invalidateOptionsMenu();
            refreshBackground();
        });

        star1 = findViewById(R.id.imageViewStar1);
        star2 = findViewById(R.id.imageViewStar2);
        initStarAnimations();
        refreshBackground();

        // The pulse runs from 1 to 0 over 1000 ms, then reverses once back to 1, so the game view
        // shrinks to nothing and regrows over 2 s.
        pulseAnimator = ValueAnimator.ofFloat(1, 0);
        pulseAnimator.setRepeatCount(1);
        pulseAnimator.setRepeatMode(ValueAnimator.REVERSE);
        pulseAnimator.setDuration(1000);
        pulseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float scale = (float) animation.getAnimatedValue();
                gameView.setScaleX(scale);
                gameView.setScaleY(scale);
            }
        });
        pulseAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Leaves the view at full size even if the last frame stopped short of 1.
                gameView.setScaleX(1);
                gameView.setScaleY(1);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                // The repeat callback fires at the midpoint, when the view's scale is 0, so the
                // next level is swapped in while nothing is visible.
                loadNextLevel();
            }
        });
    }

    private void hideSolvedDialog() {
        // Cancels each star animator and rewinds it to time 0, so the next solve replays from the
        // start. Clearing solutionHandled reopens scoring.
        findViewById(R.id.solved_dialog).setVisibility(View.GONE);
        starScaleAnimator.cancel();
        starScaleAnimator.setCurrentPlayTime(0);
        starWobbleAnimator.cancel();
        starWobbleAnimator.setCurrentPlayTime(0);
        starFadeAnimator.cancel();
        starFadeAnimator.setCurrentPlayTime(0);
        solutionHandled = false;
    }

    private void requestRewardedVideo() {
        // Loads only while no ad is ready, so calling this after each close does not request over
        // an ad that is still waiting to be shown.
        if (rewardedVideoAd != null && !rewardedVideoAd.isLoaded()) {
            AdColonyBundleBuilder.setZoneId("YOUR_ADCOLONY_ZONE_ID");

            // Attaches the AdColony extras bundle so the mediation adapter receives the zone
            // setting.
            AdRequest adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdColonyAdapter.class, AdColonyBundleBuilder.build())
                    .build();

            rewardedVideoAd.loadAd(getString(R.string.ad_reward_id), adRequest);

        }
    }

    private void initStarAnimations() {
        // Resets earnedStars so no star counts as earned until the next solve sets it.
        earnedStars = 0;
        // Grows over 3 s. getAnimatedFraction returns the interpolated fraction, so the
        // OvershootInterpolator takes earned stars slightly past full size before they settle at
        // 1. Stars not earned are held at scale 1.
        starScaleAnimator = ValueAnimator.ofFloat(0, 1);
        starScaleAnimator.setRepeatMode(ValueAnimator.REVERSE);
        starScaleAnimator.setRepeatCount(0);
        starScaleAnimator.setDuration(3000);
        starScaleAnimator.setInterpolator(new OvershootInterpolator());
        starScaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (earnedStars >= 1) {
                    star1.setScaleX(animation.getAnimatedFraction());
                    star1.setScaleY(animation.getAnimatedFraction());
                } else {
                    star1.setScaleX(1.0f);
                    star1.setScaleY(1.0f);
                }
                if (earnedStars >= 2) {
                    star2.setScaleX(animation.getAnimatedFraction());
                    star2.setScaleY(animation.getAnimatedFraction());
                } else {
                    star2.setScaleX(1.0f);
                    star2.setScaleY(1.0f);
                }
            }
        });

        starWobbleAnimator = ValueAnimator.ofFloat(0, 1);
        starWobbleAnimator.setRepeatMode(ValueAnimator.RESTART);
        // Repeat count 2 plays the 2 s swing three times, giving six seconds of wobble per solve.
        starWobbleAnimator.setRepeatCount(2);
        starWobbleAnimator.setDuration(2000);
        starWobbleAnimator.setInterpolator(new LinearInterpolator());
        starWobbleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Turns the linear fraction into a triangle wave in [-1, 1]: from 0 to 0.25 it
                // climbs to 1, to 0.5 it falls to 0, to 0.75 it drops to -1, and to 1 it returns
                // to 0. At 0.125, v is 0.5, a 15° tilt; at 0.625 it is -0.5, or -15°.
                float v = animation.getAnimatedFraction();
                if (v < 0.25f) {
                    v *= 4;
                } else if (v < 0.5f) {
                    v = (0.5f - v) * 4f;
                } else if (v < 0.75f) {
                    v = (v - 0.5f) * -4f;
                } else {
                    v = ((1f - v) * -4f);
                }
                if (earnedStars >= 1) {
                    star1.setRotation(v * 30f);
                } else {
                    star1.setRotation(0f);
                }
                if (earnedStars >= 2) {
                    star2.setRotation(v * 30f);
                } else {
                    star2.setRotation(0f);
                }
            }
        });

        // Has no update listener and only times the 1 s reveal. When it ends, earned stars are
        // left opaque and the rest fully transparent.
        starFadeAnimator = ValueAnimator.ofFloat(0, 1);
        starFadeAnimator.setRepeatMode(ValueAnimator.RESTART);
        starFadeAnimator.setRepeatCount(0);
        starFadeAnimator.setDuration(1000);
        starFadeAnimator.setInterpolator(new AccelerateInterpolator());
        starFadeAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                star1.setAlpha(earnedStars >= 1 ? 1f : 0f);
                star2.setAlpha(earnedStars >= 2 ? 1f : 0f);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    @Override
    public void onSignInStateChanged() {
    }

    /*
    *
    * Board loading
    *
     */

    public Board loadBoard(Context context, String path) {
        // Opens the level as an asset path and parses it. On an IOException the trace is printed
        // and null is returned.
        try {
            InputStream is = context.getAssets().open(path);
            InputStreamReader routeReader = new InputStreamReader(is);
            return Board.parse(new BufferedReader(routeReader));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /*
    *
    * Handling app states
    *
     */

    @Override
    protected void onDestroy() {
        // Frees the ads, sounds and music player before the base class tears down.
        BannerAds.destroyBanner(bannerId);
        if (rewardedVideoAd != null) {
            rewardedVideoAd.destroy(this);
        }
        soundPlayer.releaseSounds();
        if (musicPlayer != null) {
            musicPlayer.stop();
            musicPlayer.release();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Persists level state under the board's label before the activity leaves the foreground;
        // onResume reloads it under the same label.
        LevelManager.getInstance(this).saveStates(this, board.getLabel());
        BannerAds.pauseBanner(bannerId);
        if (rewardedVideoAd != null) {
            rewardedVideoAd.pause(this);
        }
        super.onPause();
        AdColony.pause();
        if (musicPlayer != null) {
            musicPlayer.pause();
        }
    }

    @Override
    protected void onResume() {
        LevelManager.getInstance(this).loadStates(this, board.getLabel());
        BannerAds.resumeBanner(bannerId);
        if (rewardedVideoAd != null) {
            rewardedVideoAd.resume(this);
        }
        super.onResume();
        AdColony.resume(this);
        // Resumes the track paused in onPause, if a player was ever created.
        if (musicPlayer != null) {
            musicPlayer.start();
        }
    }

    @Override
    public void onBackPressed() {
        // Uses the default back handling only when nothing has been played or the board is at its
        // end; otherwise the activity is finished directly.
        if (board.getHistory().size() == 0 || board.isAtEnd()) {
            super.onBackPressed();
            return;
        }
        finish();
    }

    public void refreshBoard() {
    }

    @Override
    public void onMoved() {
        playUiShortSound();
        moved = true;
        // The menu's undo and reset items depend only on whether the history is empty, so menu
        // rebuilds are limited to short histories where that can change.
        if (board.getHistory().size() <= 5) {
            invalidateOptionsMenu();
        }
        refreshBoard();
    }

    @Override
    public void onPathFinished() {
        // Scores once per finish: solutionHandled blocks repeats until a dialog is dismissed, and
        // moved requires at least one reported move.
        if (!solutionHandled && moved) {
            solutionHandled = true;
            // The previous best and the country status are read before saving, so the differences
            // below can be computed.
            int oldStars = LevelManager.getInstance(this).getScore(this, board.getLabel());
            earnedStars = countStars();
            int oldStatus = LevelManager.peekInstance().getCountryStatus(this, countryName);
            if (apiClient.isConnected()) {
                if (earnedStars > 0) {
                    Games.Achievements.unlock(apiClient, getString(R.string.achievement_way_to_go));
                    // Undo calls board.setReversed(true); the pathfinder achievements are skipped
                    // when board.reversed is set.
                    if (!board.reversed) {
                        Games.Achievements.unlock(apiClient, getString(R.string.achievement_pathfinder));
                    }
                }
                if (earnedStars == 2) {
                    Games.Achievements.unlock(apiClient, getString(R.string.achievement_racing_line));
                    if (!board.reversed) {
                        Games.Achievements.unlock(apiClient, getString(R.string.achievement_senior_pathfinder));
                    }
                }
                // Fewer recorded steps than the board's move count earns the shortcut achievement.
                if (board.getHistory().size() < board.getMoves()) {
                    Games.Achievements.unlock(apiClient, getString(R.string.achievement_shortcut));
                }
            }

            // saveScore's return value replaces the counted stars, so the animations show that
            // value rather than countStars.
            int reward = LevelManager.getInstance(this).saveScore(this, board.getLabel(), earnedStars);
            earnedStars = reward;
            int newStatus = LevelManager.peekInstance().getCountryStatus(this, countryName);
            // Country progress adds a separate bonus: a status rising from 2 to 3 adds one star to
            // the total and saves it.
            int countryReward = newStatus - oldStatus;
            if (countryReward > 0) {
                LevelManager.totalStars = LevelManager.totalStars + countryReward;
                LevelManager.peekInstance().saveStars(this, LevelManager.totalStars);
                playEarnedStarSound();
            }
            if (newStatus > 0 && isSignedIn()) {
                Games.Achievements.unlock(apiClient, LevelManager.peekInstance().getAchievementName(this, countryName));
            }
            // Only improvement over the previous best is added. An old best of 1 and a new 2 adds
            // 1 star and sets newStars to 1; a result at or below the old best adds nothing.
            if (reward > oldStars) {
                reward = reward - oldStars;
                LevelManager.totalStars = (LevelManager.totalStars + reward);
                LevelManager.peekInstance().saveStars(this, LevelManager.totalStars);
                newStars = reward;
                playEarnedStarSound();
                // A positive value marks the level's country as solved. It is saved under the
                // country name, unlocks the expert achievement, and unlocks the globetrotter one
                // as well once all countries are solved.
                int solved = LevelManager.peekInstance().getLevelCountryStatus(this, board.getLabel());
                if (solved > 0) {
                    LevelManager.peekInstance().saveCountrySolved(this, LevelManager.peekInstance().getCountryName(board.getLabel()), solved);
                    if (apiClient.isConnected()) {
                        Games.Achievements.unlock(apiClient, getString(R.string.achievement_national_expert));
                        if (LevelManager.peekInstance().allCountriesSolved(this)) {
                            Games.Achievements.unlock(apiClient, getString(R.string.achievement_globetrotter));
                        }
                    }
                }
            } else {
                newStars = 0;
            }
            // Star scaling and wobbling wait 1000 ms, the same length as the dialog's fade-in. The
            // fade animator starts at once and, on end, hides unearned stars.
            starScaleAnimator.setStartDelay(1000);
            starWobbleAnimator.setStartDelay(1000);
            starScaleAnimator.start();
            starWobbleAnimator.start();
            starFadeAnimator.start();
            // The dialog becomes visible as its alpha animation starts from 0, so it fades in
            // instead of popping up.
            View dialog = findViewById(R.id.solved_dialog);
            ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(dialog, "alpha", 0f, 1f).setDuration(1000);
            alphaAnim.start();
            dialog.setVisibility(View.VISIBLE);
            refreshBackground();
            // Colors come from countStars on the current board, while visibility and animation use
            // earnedStars from saveScore.
            updateStarColors();
            invalidateOptionsMenu();
        }
    }

    /**
     * Returns zero if the end was not reached, one for reaching it, and two when the step count is
     * within the board's move count. With 10 moves, 10 steps gives 2 and 11 gives 1.
     */
    private int countStars() {
        int stars = 0;
        if (board.isAtEnd()) {
            stars++;
            if (board.getHistory().size() <= board.getMoves()) {
                stars++;
            }
        }
        return stars;
    }

    public void updateStarColors() {
        int stars = countStars();
        star1.setFillColor(stars >= 1 ? ContextCompat.getColor(this, R.color.colorAccentBright) : ContextCompat.getColor(this, R.color.background5));
        star1.setStrokeColor(stars >= 1 ? Color.WHITE : ContextCompat.getColor(this, R.color.background2));
        star2.setFillColor(stars >= 2 ? ContextCompat.getColor(this, R.color.colorAccentBright) : ContextCompat.getColor(this, R.color.background5));
        star2.setStrokeColor(stars >= 2 ? Color.WHITE : ContextCompat.getColor(this, R.color.background2));

    }

    /*
    *
    * Option menu
    *
     */

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean accepted = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                playUiClickSound();
                NavUtils.navigateUpFromSameTask(this);
                break;
            case R.id.action_reset:
                // Reset clears the board, restarts the view, and goes through onMoved for the move
                // sound and menu refresh.
                board.reset();
                gameView.restartLevel();
                onMoved();
                playUiClickSound();
                invalidateOptionsMenu();
                break;
            case R.id.action_undo:
                // The burst is added even when undoSegment returns false and nothing is undone.
                gameView.addBurst();
                // Only a successful undo refreshes the menu and view and marks the board reversed,
                // which later blocks the pathfinder achievements.
                if (board.undoSegment()) {
                    invalidateOptionsMenu();
                    gameView.resetPlayback();
                    findViewById(R.id.view).invalidate();
                    onMoved();
                    board.setReversed(true);
                }
                playUiClickSound();
                break;
            default:
                accepted = super.onOptionsItemSelected(item);
                break;
        }
        return accepted;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_game, menu);
        // Undo and reset stay disabled while the history is empty and while a scored finish is
        // being shown.
        menu.findItem(R.id.action_undo).setEnabled(!solutionHandled && board.getHistory().size() > 0);
        menu.findItem(R.id.action_reset).setEnabled(!solutionHandled && board.getHistory().size() > 0);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the level under the same keys that onCreate reads from the intent extras.
        outState.putString("LEVEL_NAME", levelName);
        outState.putString("LEVEL_CITY", cityName);
        outState.putString("LEVEL_COUNTRY", countryName);
    }

    private void loadNextLevel() {
        // Writes the new level back into the intent extras, so anything that rereads them, such as
        // a recreated activity, gets the new level instead of the first one.
        levelName = nextLevelName;
        Bundle bundle = getIntent().getExtras();
        bundle.putString("LEVEL_NAME", nextLevelName);
        cityName = LevelManager.peekInstance().getCityName(nextLevelName);
        bundle.putString("LEVEL_CITY", cityName);
        countryName = LevelManager.peekInstance().getCountryName(nextLevelName);
        bundle.putString("LEVEL_COUNTRY", countryName);
        getIntent().putExtras(bundle);
        board = loadBoard(this, nextLevelName);
        LevelManager.getInstance(this).setBoard(board);
        board.setLabel(nextLevelName);
        // Clears the view state before showing the new board, then resets the star animations and
        // solutionHandled so the next solve scores normally.
        gameView.clearState();
        gameView.setShowPath(LevelManager.peekInstance().isPurchased(this, nextLevelName));
        LevelManager.peekInstance().setSelectedCountry(countryName);
        refreshBoard();
        updateTitle();
        initStarAnimations();
        refreshBackground();
        gameView.invalidate();
        solutionHandled = false;
    }

    public void solvedNextPressed(View v) {
        // Saves the solved level's state, then asks for the next unlocked level after it in the
        // same country; if there is none, the activity finishes.
        LevelManager.peekInstance().saveStates(this, levelName);
        nextLevelName = LevelManager.peekInstance().findNextUnlockedLevel(this, countryName, board.getLabel());
        if (nextLevelName != null) {
            // The pulse's midpoint callback loads nextLevelName, so it must be set before the
            // pulse starts.
            pulseAnimator.start();
            hideSolvedDialog();
        } else {
            finish();
        }
    }

    private void updateTitle() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(cityName);
        }
    }

    public void solvedRetryPressed(View v) {
        hideSolvedDialog();
        board.reset();
        gameView.restartLevel();
        onMoved();
    }

    public void solvedBackPressed(View v) {
        LevelManager.peekInstance().saveStates(this, levelName);
        finish();
    }

    public void useStarsClicked(View v) {
        // With no stars, the buy dialog opens unless in-app purchases are disabled, in which case
        // the tap does nothing.
        if (LevelManager.totalStars == 0) {
            if (!LevelManager.peekInstance().getSetting("SETTINGS_IAP_DISABLED")) {
                onBuyStarsSelected();
            }
        } else {
            LevelStarsDialog.newInstance(board.getLabel(), "").show(getSupportFragmentManager(), "USE_STARS");
        }
    }

    @Override
    public void refreshBackground() {
        TextView starDisplay = findViewById(R.id.tb_use_stars);
        TextView toolbarStars = findViewById(R.id.tb_stars);
        // The plural string is chosen by the current total.
        toolbarStars.setText(getResources().getQuantityString(R.plurals.amount_stars, LevelManager.totalStars, LevelManager.totalStars));
        // The subtitle invites using stars when some are held and buying when none are held, and
        // it is blank when purchases are disabled.
        if (LevelManager.totalStars > 0) {
            starDisplay.setText(R.string.stars_sub_use);
        } else if (LevelManager.peekInstance().getSetting("SETTINGS_IAP_DISABLED")) {
            starDisplay.setText("");
        } else {
            starDisplay.setText(R.string.stars_sub_buy);
        }
    }

    @Override
    public void onShowPathSelected() {
        // Revealing the path costs two stars, and with fewer only the refusal sound plays. With 5
        // stars, the total drops to 3, is saved, and the level is marked purchased so the path
        // stays visible when the level is reopened.
        if (LevelManager.totalStars < 2) {
            playUiNoSound();
        } else {
            LevelManager.totalStars -= 2;
            LevelManager.peekInstance().saveStars(this, LevelManager.totalStars);
            LevelManager.peekInstance().setPurchased(this, board.getLabel(), true);
            gameView.setShowPath(true);
            gameView.invalidate();
            refreshBackground();
            invalidateOptionsMenu();
        }
    }

    @Override
    public void onBuyStarsSelected() {
        StarsUseDialog.newInstance(productIds, titles, descriptions, prices).show(getSupportFragmentManager(), "BUY_STARS");
    }

    @Override
    public void onWatchAdsSelected() {
        // Shows only a loaded ad; otherwise a snackbar offers a retry that calls this method
        // again.
        if (rewardedVideoAd != null && rewardedVideoAd.isLoaded()) {
            rewardedVideoAd.show();
        } else {
            Snackbar.make(findViewById(R.id.main_content), R.string.ads_video_not_done_loading, Snackbar.LENGTH_LONG)
                    .setAction(R.string.button_retry,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    onWatchAdsSelected();
                                }
                            }).show();
        }
    }

    @Override
    public void onProductSelected(String product) {
        // Without a billing helper the purchase is refused with a message.
        if (billing == null) {
            Snackbar.make(findViewById(R.id.main_content), "IAPs don't work at the moment. Are you connected to the Internet?", Snackbar.LENGTH_LONG).show();
            return;
        }
        try {
            // The product id is passed as the extra data that comes back to the purchase listener
            // held by the base class.
            billing.launchPurchaseFlow(this, product, 10, purchaseListener, product);
        } catch (IllegalStateException ex) {
            Snackbar.make(findViewById(R.id.main_content), R.string.purchase_error, Snackbar.LENGTH_LONG).show();
        } catch (IabAsyncInProgressException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        Log.d("REWARDS", "Loaded");
        // adsEnabled follows whether an ad is ready: it is set on load and cleared on close, on a
        // reward and on the listed load failures.
        LevelManager.adsEnabled = true;
    }

    @Override
    public void onRewardedVideoAdOpened() {
        Log.d("REWARDS", "Opened");
    }

    @Override
    public void onRewardedVideoStarted() {
        Log.d("REWARDS", "Started");
    }

    @Override
    public void onRewardedVideoAdClosed() {
        Log.d("REWARDS", "Closed");
        LevelManager.adsEnabled = false;
        // A shown rewarded ad is spent, so a fresh one is requested for the next offer.
        requestRewardedVideo();
    }

    @Override
    public void onRewarded(RewardItem reward) {
        // Adds the reward amount to the shared total and saves it. It then shows the reward
        // overlay, which the tap handler set in onCreate hides again.
        LevelManager.totalStars += reward.getAmount();
        LevelManager.peekInstance().saveStars(this, LevelManager.totalStars);
        refreshBackground();
        LevelManager.adsEnabled = false;
        playEarnedStarSound();


        findViewById(R.id.reward_dialog).setVisibility(View.VISIBLE);
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        // The four listed codes clear adsEnabled; any other code leaves it unchanged.
        switch (errorCode) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
            case AdRequest.ERROR_CODE_NO_FILL:
                LevelManager.adsEnabled = false;
                break;
            default:
                break;
        }
    }
}
