/*
 * Runs the world selection screen: a ViewPager of countries with fading arrows, sounds for
 * progress events, and a rewarded video that grants stars. Star purchases come from
 * BillingActivity; its product lists feed the buy dialog, and its purchase listener receives each
 * purchase flow this class starts. The page the user picks is written to LevelManager on selection
 * and read back in onResume. This activity listens to LevelManager progress only between onResume
 * and onPause. LevelManager.adsEnabled is set true when a video loads and false when it closes,
 * rewards, fails with one of four codes, or when this screen is created.
 */
package com.brarato.oneway;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;

import com.brarato.oneway.billing.IabHelper;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.gms.common.ConnectionResult;
import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAdapter;
import com.jirbo.adcolony.AdColonyBundleBuilder;

public class WorldSelectionActivity extends BillingActivity
		implements StarsUseDialog.StarsUseListener,
		LevelManager.ProgressListener,
		RewardedVideoAdListener {
	BackgroundView background;
	View leftArrow;
	View rightArrow;
	CountryPagerAdapter worldAdapter;
	ViewPager pager;
	private RewardedVideoAd rewardedVideoAd;
	boolean rewardVideosDisabled;
	SoundPlayer soundPlayer;

	/**
	 * Plays the UI no sound.
	 */
	private void playUiNoSound() {
		soundPlayer.playSound(0, 0.1f);
	}

	/**
	 * Plays the level unlock sound.
	 */
	private void playLevelUnlockSound() {
		soundPlayer.playSound(1, 0.1f);
	}

	/**
	 * Plays the world selected sound.
	 */
	private void playWorldSelectedSound() {
		soundPlayer.playSound(2, 0.05f);
	}

	/**
	 * Plays the UI click sound.
	 */
	private void playUiClickSound() {
		soundPlayer.playSound(3, 0.05f);
	}

	/**
	 * Plays the earned star sound.
	 */
	private void playEarnedStarSound() {
		soundPlayer.playSound(4, 0.1f);
	}

	/**
	 * Initializes the sound player and loads the sounds.
	 */
	private void initSoundPlayer() {
		this.soundPlayer = new SoundPlayer(this);
		// The play methods above use indices 0 to 4 in the same order as this array, so reordering
		// it changes which sound each method plays.
		this.soundPlayer.loadSounds(this, new int[]{
				R.raw.ui_no,
				R.raw.level_unlock,
				R.raw.world_selected,
				R.raw.ui_click,
				R.raw.earned_star
		});
	}

	/**
	 * Called when the activity is being destroyed.
	 */
	@Override
	protected void onDestroy() {
		// BillingActivity's onDestroy runs first, unregistering the purchase receiver and
		// disposing the billing helper. Then the sounds are released. The rewarded ad exists only
		// when reward videos were not disabled in onCreate, hence the null check.
		super.onDestroy();
		this.soundPlayer.releaseSounds();
		if (this.rewardedVideoAd != null) {
			this.rewardedVideoAd.destroy(this);
		}
	}

	@Override
	protected void showMessage(String message) {
		// Nothing happens here.
	}

	@Override
	protected void setAdsRemoved(boolean adsRemoved) {
		// Nothing happens here.
	}

	@Override
	protected void refreshBackground() {
		if (this.background != null) {
			this.background.invalidate();
		}
	}

	@Override
	protected void refreshPurchaseState() {
		this.background.invalidate();
	}

	public void buyStarsClicked(View view) {
		// The lists were filled in BillingActivity's setup callback and later overwritten with
		// store prices and titles. onUpdate only offers this action once productIds is set.
		StarsUseDialog.newInstance(productIds, titles,
				descriptions, prices).show(getSupportFragmentManager(), "BUY_STARS");
	}

	@Override
	protected void setAdRemovalPrice(String adRemovalPrice) {
		// Nothing happens here.
	}

	@Override
	public void onProductSelected(String productId) {
		// billing is null when setup failed with response 3 or after onDestroy, so no purchase
		// flow can be started.
		if (this.billing == null) {
			Snackbar.make(findViewById(R.id.main_content),
					"IAPs don't work at the moment. Are you connected to the Internet?",
					Snackbar.LENGTH_LONG).show();
		} else {
			try {
				// 97 is the request code of the purchase flow.
				this.billing.launchPurchaseFlow(this, productId, 97,
						this.purchaseListener, productId);
			} catch (IllegalStateException e) {
				Snackbar.make(findViewById(R.id.main_content), R.string.purchase_error,
						Snackbar.LENGTH_LONG).show();
			} catch (IabHelper.IabAsyncInProgressException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onWatchAdsSelected() {
		// When no video is ready, the snackbar's retry action calls this method again. It repeats
		// until a load has finished or the user dismisses it.
		if (this.rewardedVideoAd != null && this.rewardedVideoAd.isLoaded()) {
			this.rewardedVideoAd.show();
		} else {
			Snackbar.make(findViewById(R.id.main_content), R.string.ads_video_not_done_loading,
					Snackbar.LENGTH_LONG).setAction(R.string.button_retry, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					WorldSelectionActivity.this.onWatchAdsSelected();
				}
			}).show();
		}
	}

	@Override
	public void onRewardedVideoAdLoaded() {
		Log.d("REWARDS", "Loaded");
		// The true value lasts until the video closes, rewards or fails to load.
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
		// Loads the next video straight away so a later watch request can find one ready.
		// loadRewardedAd does nothing if one is already loaded.
		loadRewardedAd();
	}

	@Override
	public void onRewarded(RewardItem reward) {
		// Example: with 10 stars and a reward amount of 3, the total becomes 13 and is saved
		// before the background redraws.
		LevelManager.totalStars += reward.getAmount();
		LevelManager.peekInstance().saveStars(this, LevelManager.totalStars);
		refreshBackground();
		LevelManager.adsEnabled = false;
		playEarnedStarSound();

		View dialog = findViewById(R.id.reward_dialog);
		if (dialog != null) {
			dialog.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onRewardedVideoAdLeftApplication() {

	}

	@Override
	public void onRewardedVideoAdFailedToLoad(int errorCode) {
		// Only these four codes clear the flag; any other error code leaves adsEnabled as it was.
		switch (errorCode) {
			case AdRequest.ERROR_CODE_INTERNAL_ERROR:
			case AdRequest.ERROR_CODE_INVALID_REQUEST:
			case AdRequest.ERROR_CODE_NETWORK_ERROR:
			case AdRequest.ERROR_CODE_NO_FILL:
				LevelManager.adsEnabled = false;
				break;
		}
	}

	@Override
	public void onSignInStateChanged() {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_world_selection);
		initSoundPlayer();

		// Create the Ad related stuff.
		LevelManager.getInstance(this).initAds(this);
		// No video is waiting until this screen's own load reports one.
		LevelManager.adsEnabled = false;
		this.rewardVideosDisabled = LevelManager.getInstance(this)
				.getSetting("SETTINGS_REWARD_VIDEOS_DISABLED");
		// With reward videos disabled the ad stays null, and every later use of it checks for
		// null.
		if (!this.rewardVideosDisabled) {
			this.rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
			this.rewardedVideoAd.setRewardedVideoAdListener(this);
			loadRewardedAd();
		}

		// Find the pager.
		this.pager = findViewById(R.id.pager);
		this.pager.setPageMargin(0);
		this.pager.setClipToPadding(true);
		this.worldAdapter = new CountryPagerAdapter(getSupportFragmentManager(),
				LevelManager.getInstance(this).loadCountries(this));
		this.leftArrow = findViewById(R.id.left_arrow);
		this.rightArrow = findViewById(R.id.right_arrow);
		CountryPageTransformer transformer = new CountryPageTransformer();
		this.background = findViewById(R.id.imageViewBackground);
		// The transformer measures its path against the background view before the pager is given
		// the transformer and adapter.
		transformer.initPathMeasure(this.background);
		this.pager.setPageTransformer(false, transformer);
		this.pager.setAdapter(this.worldAdapter);
		this.pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				WorldSelectionActivity.this.updateArrows(position, positionOffset);
			}

			@Override
			public void onPageSelected(int position) {
				// The chosen country is stored so onResume can return the pager to it.
				LevelManager.peekInstance().setSelectedCountry(worldAdapter.getCountryName(position));
				playWorldSelectedSound();
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
		this.leftArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The left arrow does nothing on the first page and the right arrow does nothing
				// on the last page, so the index stays within the adapter's range.
				if (WorldSelectionActivity.this.pager.getCurrentItem() != 0) {
					WorldSelectionActivity.this.pager.setCurrentItem(
							WorldSelectionActivity.this.pager.getCurrentItem() - 1);
				}
			}
		});
		this.rightArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (WorldSelectionActivity.this.pager.getCurrentItem() !=
						worldAdapter.getCount() - 1) {
					WorldSelectionActivity.this.pager.setCurrentItem(
							WorldSelectionActivity.this.pager.getCurrentItem() + 1);
				}
			}
		});
		// On first layout the offset is 0, so on page 0 the left arrow is visible but fully
		// transparent.
		updateArrows(this.pager.getCurrentItem(), 0);

		// Scroll to the first unsolved country, if there is one.
		String firstUnsolvedCountry = LevelManager.getInstance(this).findFirstUnsolvedCountry(this);

		// With every country solved the lookup gives null and the pager stays on its first page.
		if (firstUnsolvedCountry != null) {
			selectWorld(firstUnsolvedCountry);
		}

		findViewById(R.id.reward_dialog).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(R.id.reward_dialog).setVisibility(View.GONE);
				invalidateOptionsMenu();
				refreshBackground();
			}
		});
	}

	/**
	 * Updates the visibility of the navigation arrows.
	 *
	 * @param position               the position index
	 * @param positionOffset         the position offset fraction
	 */
	private void updateArrows(int position, float positionOffset) {
		int numWorlds = this.worldAdapter.getCount();
		// Alphas follow the scroll offset. On page 0 with offset 0.3 the left arrow has alpha 0.3.
		// With 5 worlds at position 3 and offset 0.6 the right arrow has alpha 0.4, and at
		// position 4 it is hidden.
		if (position == 0) {
			this.leftArrow.setVisibility(View.VISIBLE);
			this.leftArrow.setAlpha(positionOffset);
		} else {
			this.leftArrow.setVisibility(View.VISIBLE);
			this.leftArrow.setAlpha(1f);
		}

		if (position == numWorlds - 1) {
			this.rightArrow.setVisibility(View.INVISIBLE);
		} else if (position == numWorlds - 2) {
			this.rightArrow.setVisibility(View.VISIBLE);
			this.rightArrow.setAlpha(1f - positionOffset);
		} else {
			this.rightArrow.setVisibility(View.VISIBLE);
			this.rightArrow.setAlpha(1f);
		}
	}

	@Override
	protected void onPause() {
		if (this.rewardedVideoAd != null) {
			this.rewardedVideoAd.pause(this);
		}
		super.onPause();
		AdColony.pause();
		// Paired with addListener in onResume, so progress sounds play only while this screen is
		// in the foreground.
		LevelManager.peekInstance().removeListener(this);
	}

	@Override
	protected void onResume() {
		// The rewarded ad is resumed before super.onResume and paused before super.onPause.
		if (this.rewardedVideoAd != null) {
			this.rewardedVideoAd.resume(this);
		}
		super.onResume();
		AdColony.resume(this);
		// notifyDataSetChanged runs before the fragments refresh and the stored country is
		// reselected, so the pager reflects progress made on other screens.
		this.worldAdapter.notifyDataSetChanged();
		this.worldAdapter.refreshFragments();
		String selectedCountry = LevelManager.getInstance(this).getSelectedCountry();
		if (selectedCountry != null) {
			selectWorld(selectedCountry);
		}
		this.background.invalidate();
		((CountryPagerAdapter.CountryLevelsFragment)worldAdapter
				.getItem(this.pager.getCurrentItem())).invalidateCountryName();
		LevelManager.peekInstance().addListener(this);
	}

	/**
	 * Finds the array index of the specified world and selects it.
	 *
	 * @param country the key of the country to select
	 */
	private void selectWorld(String country) {
		String[] worlds = LevelManager.peekInstance().loadCountries(this);

		// Linear search through the loaded country keys. If nothing matches, the pager keeps its
		// page, and the call is skipped when the pager already shows the match.
		for (int i = 0; i < worlds.length; ++i) {
			if (worlds[i].equals(country)) {
				if (this.pager.getCurrentItem() != i) {
					this.pager.setCurrentItem(i);
				}
				break;
			}
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {

	}

	@Override
	public void onLevelUnlocked() {
		playLevelUnlockSound();
	}

	@Override
	public void onRefresh() {
		playUiNoSound();
	}

	@Override
	public void onStarsChanged() {
		if (this.background != null) {
			this.background.invalidate();
		}
		playEarnedStarSound();
	}

	@Override
	public void onLevelSolved(String levelName) {
		playUiClickSound();
	}

	@Override
	public void onUpdate() {
		Snackbar snackbar = Snackbar.make(findViewById(R.id.main_content),
				R.string.snack_not_enough_stars, Snackbar.LENGTH_LONG);
		// productIds is null until billing setup succeeds, and the settings flag can also hide the
		// buy action. The snackbar is shown either way.
		if (productIds != null) {
			if (!LevelManager.peekInstance().getSetting("SETTINGS_IAP_DISABLED")) {
				snackbar.setAction(R.string.snack_button_buy_stars, new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						buyStarsClicked(null);
					}
				});
			}
		}
		snackbar.show();
	}

	private void loadRewardedAd() {
		// Skips the load when videos are disabled or one is already waiting, so a loaded ad is
		// never replaced. The AdColony extras bundle goes into the request.
		if (this.rewardedVideoAd != null && !this.rewardedVideoAd.isLoaded()) {
			AdColonyBundleBuilder.setZoneId("YOUR_ADCOLONY_ZONE_ID");
			AdRequest request = new AdRequest.Builder()
					.addNetworkExtrasBundle(AdColonyAdapter.class, AdColonyBundleBuilder.build())
					.build();
			this.rewardedVideoAd.loadAd(getString(R.string.ad_reward_id), request);
		}
	}
}
