package com.brarato.oneway;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.View;

import com.brarato.oneway.billing.IabHelper;
import com.brarato.oneway.billing.IabResult;
import com.brarato.oneway.billing.Inventory;
import com.brarato.oneway.billing.Purchase;
import com.brarato.oneway.billing.SkuDetails;
import com.brarato.oneway.broadcast.StateReceiver;

import java.util.ArrayList;

public abstract class BillingActivity extends GamesSignInActivity
		implements StateReceiver.StateListener {
	protected ArrayList<String> productIds;
	protected ArrayList<String> prices;
	protected ArrayList<String> titles;
	protected ArrayList<String> descriptions;
	protected IabHelper billing;
	private StateReceiver purchaseReceiver;
	private ArrayList<Integer> starAmounts;

	/**
	 * Shows a brief message to the user.
	 *
	 * @param message the message to show
	 */
	protected abstract void showMessage(String message);

	/**
	 * Sets the ad removal price.
	 *
	 * @param adRemovalPrice the ad removal price as a string
	 *                       containing the currency symbol.
	 */
	protected abstract void setAdRemovalPrice(String adRemovalPrice);

	/**
	 * Set whether or not the ads have been removed.
	 *
	 * @param adsRemoved true to remove ads, false otherwise.
	 */
	protected abstract void setAdsRemoved(boolean adsRemoved);

	/**
	 * Refreshes the background. Called every time the in-app purchase
	 * status changes.
	 */
	protected abstract void refreshBackground();

	/**
	 * Refreshes the UI to reflect the current purchase state.
	 */
	protected abstract void refreshPurchaseState();

	// Listener for after we call consume.
	IabHelper.OnConsumeFinishedListener consumeListener =
			new IabHelper.OnConsumeFinishedListener() {
				@Override
				public void onConsumeFinished(Purchase purchase, IabResult result) {
					if (billing == null) return;

					if (result.isSuccess()) {
						for (int i = 0; i < productIds.size(); ++i) {
							if (productIds.get(i).equals(purchase.getSku())) {
								int totalStars = LevelManager.totalStars;
								LevelManager.totalStars = totalStars + starAmounts.get(i);
								LevelManager.peekInstance().saveStars(BillingActivity.this,
										LevelManager.totalStars);
								refreshBackground();
								break;
							}
						}
					}
				}
			};

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener purchaseListener =
			new IabHelper.OnIabPurchaseFinishedListener() {
				@Override
				public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
					Log.d("IAP", "Purchase finished: " + result + ", purchase: " + purchase);

					// if we were disposed of in the meantime, quit.
					if (billing == null) return;

					if (result.isFailure()) {
						if (result.getResponse() == -1005) {
							Log.d("IAP", result.toString());
						} else {
							showMessage("Error purchasing: " + result);
						}
						return;
					}
					if (!isPurchaseVerified(purchase)) {
						showMessage("Error purchasing. Authenticity verification failed.");
						return;
					}
					if (purchase.getSku().equals(getString(R.string.adremovalkey))) {
						// Bought the ad removal.
						setAdsRemoved(true);
					} else {
						for (int i = 0; i < productIds.size(); ++i) {
							if (productIds.get(i).equals(purchase.getSku())) {
								try {
									billing.consumeAsync(purchase, consumeListener);
								} catch (IabHelper.IabAsyncInProgressException e) {
									e.printStackTrace();
								}
								break;
							}
						}
					}

					refreshPurchaseState();
				}
			};

	boolean isPurchaseVerified(Purchase purchase) {
		// The payload is read but not checked; every purchase counts as verified.
		purchase.getDeveloperPayload();
		return true;
	}

	// Listener that's called when we finish querying the items we own
	IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			// if we were disposed of in the meantime, quit.
			if (billing == null) return;

			if (result.isFailure()) {
				Snackbar.make(getWindow().getDecorView(),
						R.string.iap_prices_fail, Snackbar.LENGTH_SHORT).setAction(R.string.retry,
						new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								try {
									billing.queryInventoryAsync(true, productIds,
											null, inventoryListener);
								} catch (IabHelper.IabAsyncInProgressException e) {
									e.printStackTrace();
								}
							}
						}).show();
			} else {
				SkuDetails i = inventory.getSkuDetails(getString(R.string.adremovalkey));
				setAdRemovalPrice(i == null ? getString(R.string.unknown_price) : i.getPrice());
				Purchase myPremium = inventory.getPurchase(
						getString(R.string.adremovalkey));
				setAdsRemoved(myPremium != null
						&& isPurchaseVerified(myPremium));

				for (int idx = 0; idx < productIds.size(); ++idx) {
					String productId = productIds.get(idx);
					SkuDetails skuDetails = inventory.getSkuDetails(productId);
					prices.set(idx, skuDetails.getPrice());
					descriptions.set(idx, skuDetails.getDescription());
					String title = skuDetails.getTitle();
					if (title.contains("(")) {
						title = title.substring(0, title.indexOf('(') - 1).trim();
					}
					titles.set(idx, title);
					Purchase purchase = inventory.getPurchase(productId);
					// Only the star packs are consumed; consumeListener credits their stars.
					if (purchase != null && idx < starAmounts.size() && isPurchaseVerified(purchase)) {
						try {
							billing.consumeAsync(purchase, consumeListener);
						} catch (IabHelper.IabAsyncInProgressException e) {
							e.printStackTrace();
						}
					}
				}

				refreshPurchaseState();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupBilling();
	}

	/**
	 *    Sets up the in-app billing connection and loads the relevant SKUs.
	 */
	public void setupBilling() {

		// Create the helper, passing it our context and the public key to verify signatures with
		String base64EncodedPublicKey = LevelManager.keyPartOne +
				LevelManager.keyPartFive + LevelManager.keyPartThree;
		Log.d("IAP", "Creating IAB helper.");
		billing = new IabHelper(this, base64EncodedPublicKey);

		// enable debug logging (for a production application, you should set this to false).
		billing.enableDebugLogging(true);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		Log.d("IAP", "Starting setup.");
		billing.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				Log.d("IAP", "Setup finished.");

				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					if (result.getResponse() == 3) {
						if (findViewById(R.id.main_content) == null) {
						}
						billing = null;
					} else {
						showMessage("Problem setting up in-app billing: " + result);
					}
					return;
				}

				// Have we been disposed of in the meantime? If so, quit.
				if (billing == null) return;

				// Register for broadcast messages about updated purchases.
				purchaseReceiver = new StateReceiver(BillingActivity.this);
				IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
				registerReceiver(purchaseReceiver, broadcastFilter);

				prices = new ArrayList<>();
				titles = new ArrayList<>();
				descriptions = new ArrayList<>();
				productIds = new ArrayList<>();
				starAmounts = new ArrayList<>();
				productIds.add(getString(R.string.iap_starskey_5));
				productIds.add(getString(R.string.iap_starskey_25));
				starAmounts.add(5);
				starAmounts.add(25);
				productIds.add(getString(R.string.adremovalkey));
				for (int i = 0; i < productIds.size(); ++i) {
					prices.add("???");
					titles.add("???");
					descriptions.add("???");
				}

				try {
					billing.queryInventoryAsync(true,
							productIds,
							null, inventoryListener);
				} catch (IabHelper.IabAsyncInProgressException e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (purchaseReceiver != null) {
			unregisterReceiver(purchaseReceiver);
		}
		if (billing != null) {
			try {
				billing.dispose();
			} catch (IabHelper.IabAsyncInProgressException e) {
				e.printStackTrace();
			}
			billing = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("IAP", "onActivityResult(" + requestCode + "," + resultCode + "," + data + ")");
		if (billing == null) return;

		// Pass on the activity result to the helper for handling
		if (!billing.handleActivityResult(requestCode, resultCode, data)) {
			// Not handled by the in-app billing library - do your own handling.
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			Log.d("IAP", "onActivityResult handled by IABUtil.");
		}

	}

	@Override
	public void onStateChanged() {
		try {
			if (billing != null) {
				billing.refreshInventoryAsync(inventoryListener);
			}
		} catch (IabHelper.IabAsyncInProgressException e) {

		}
	}
}
