/*
 * Robolectric tests of buying through the UI. Each test opens the menu, a level or the countries
 * screen, clicks buttons or star-dialog rows, and calls idle() to run IabHelper's posted work and
 * listeners. It then checks saved preferences, view visibility, star totals and the error dialog.
 * A purchase meant to succeed first marks its SKU with InAppBillingService.markPaid; without that
 * it ends in the declined message.
 */
package com.brarato.oneway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.android.vending.billing.InAppBillingService;
import com.brarato.oneway.billing.IabHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class BillingTest extends GameTestBase {
    /**
     * What the error dialog shows for a refused purchase: the IabResult text of IabHelper's
     * "Payment declined" result with code 6, behind the app's two prefixes.
     */
    private static final String DECLINED = "Error: Error purchasing: IabResult: Payment declined (response: 6)";
    private String adRemoval;
    private String stars5;
    private String stars25;

    /**
     * Runs before each test so the LevelManager singleton exists before any screen asks for it;
     * the SKUs come from string resources.
     */
    @Before
    public void splashMadeTheLevelManager() {
        LevelManager.getInstance(app);
        adRemoval = app.getString(R.string.adremovalkey);
        stars5 = app.getString(R.string.iap_starskey_5);
        stars25 = app.getString(R.string.iap_starskey_25);
    }

    /**
     * Reads the ad-removal flag the game saves in its ONEWAY_GAME_SETTINGS preferences, false when
     * never written.
     */
    private boolean adsRemovedSaved() {
        return app.getSharedPreferences("ONEWAY_GAME_SETTINGS", 0).getBoolean("UNLOCKED", false);
    }

    /**
     * Null when no dialog was shown or the latest one is dismissed, so callers can tell no error
     * from an error.
     */
    private static String errorShown() {
        Dialog alert = ShadowDialog.getLatestDialog();
        return alert == null || !alert.isShowing() ? null : text(alert.getWindow().getDecorView(), android.R.id.message);
    }

    /** The two star packs, with the store's titles (app name cut off) and prices, no ad removal. */
    private static void assertListsStarPacks(ViewGroup rows) {
        assertEquals(3, rows.getChildCount());
        assertEquals("$0.99", text(rows.getChildAt(0), R.id.star_use_costs));
        assertEquals("YOUR_PRODUCT_ID_STARS_5", text(rows.getChildAt(0), R.id.star_use_title));
        assertEquals("$0.99", text(rows.getChildAt(1), R.id.star_use_costs));
        assertEquals("YOUR_PRODUCT_ID_STARS_25", text(rows.getChildAt(1), R.id.star_use_title));
        // The last row has no price view; GameServicesTest finds the reward-video offer in this
        // position.
        assertNull(rows.getChildAt(2).findViewById(R.id.star_use_costs));
    }

    /** A pack's row, paid for: the purchase is consumed and its stars added and saved. */
    private static void assertBuysWhenPaid(ViewGroup rows, int row, String sku, int stars) {
        InAppBillingService.markPaid(sku);
        rows.getChildAt(row).performClick();
        idle();
        // The SKU is no longer paid once the helper consumes it, so the same pack can be bought
        // again; stars are checked both in memory and in saved storage.
        assertFalse(InAppBillingService.isPaid(sku));
        assertEquals(stars, LevelManager.totalStars);
        assertEquals(stars, LevelManager.peekInstance().loadStars(app));
    }

    @Test
    public void removeAdsButtonShowsThePriceAndHidesWithIapOptionsHidden() {
        ActivityController<MainActivity> menu = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        Button buy = menu.get().findViewById(R.id.buyButton);
        // The label takes its price from the SKU details of the menu's inventory query, which only
        // runs once idle() lets setup and the query finish.
        assertEquals("Remove ads ($0.99)", buy.getText().toString());
        assertEquals(View.VISIBLE, buy.getVisibility());

        ((ViewGroup) buy.getParent()).getChildAt(3).performClick();
        // The fourth child of the buy button's parent starts SettingsActivity, which is built from
        // that started intent.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(menu.get()).getNextStartedActivity()).setup().get();
        settings.findViewById(R.id.setting_hide_iap_options).performClick();
        // Pausing and resuming the menu makes it read the changed setting and hide the button.
        menu.pause().resume();
        assertEquals(View.GONE, buy.getVisibility());
    }

    @Test
    public void removeAdsIsDeclinedUnlessPaid() {
        MainActivity menu = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        Button buy = menu.findViewById(R.id.buyButton);
        // The first attempt is unpaid, so it shows DECLINED and saves nothing; the second, after
        // markPaid, removes ads.
        buy.performClick();
        idle();
        assertEquals(DECLINED, errorShown());
        assertEquals(View.VISIBLE, buy.getVisibility());
        assertFalse(adsRemovedSaved());

        InAppBillingService.markPaid(adRemoval);
        buy.performClick();
        idle();
        assertTrue(adsRemovedSaved());
        assertEquals(View.GONE, buy.getVisibility());
        // A level opened afterwards has no banner at all.
        ViewGroup adLayout = firstLevel().get().findViewById(R.id.adLayout);
        assertEquals(View.GONE, adLayout.getVisibility());
        assertEquals(0, adLayout.getChildCount());
    }

    @Test
    public void buyStarsOnTheCountriesScreen() {
        ViewGroup rows = dialogRows(countriesBuyingStars(), "BUY_STARS");
        assertListsStarPacks(rows);

        rows.getChildAt(1).performClick();
        idle();
        // A declined 25-star purchase leaves the total at 0.
        assertEquals(0, LevelManager.totalStars);
        assertBuysWhenPaid(rows, 1, stars25, 25);
    }

    @Test
    public void levelWithNoStarsOpensTheBuyDialogUnlessIapOptionsHidden() {
        GameActivity game = firstLevel().get();
        assertEquals("Buy stars", text(game, R.id.tb_use_stars));
        clickStars(game);
        assertListsStarPacks(dialogRows(game, "BUY_STARS"));

        // With IAP options hidden, the empty stars label opens no buy dialog, so dialogRows finds
        // none and returns null.
        LevelManager.peekInstance().setSetting(app, "SETTINGS_IAP_DISABLED", true);
        game = firstLevel().get();
        assertEquals("", text(game, R.id.tb_use_stars));
        clickStars(game);
        assertNull(dialogRows(game, "BUY_STARS"));
    }

    @Test
    public void buyStarsFromALevelsStarDialog() {
        // One star is not zero, so the stars control opens the USE_STARS dialog, and its second
        // row leads to the buy dialog.
        LevelManager.totalStars = 1;
        GameActivity game = firstLevel().get();
        clickStars(game);
        dialogRows(game, "USE_STARS").getChildAt(1).performClick();
        idle();
        ViewGroup rows = dialogRows(game, "BUY_STARS");
        assertListsStarPacks(rows);

        rows.getChildAt(0).performClick();
        idle();
        assertEquals(DECLINED, errorShown());
        assertEquals(1, LevelManager.totalStars);
        // The 1 existing star plus the 5-star pack gives 6, which the toolbar also shows.
        assertBuysWhenPaid(rows, 0, stars5, 6);
        assertEquals("6 stars", text(game, R.id.tb_stars));
    }

    @Test
    public void purchasesUpdatedBroadcastRefreshesTheInventory() {
        MainActivity menu = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        InAppBillingService.markPaid(adRemoval);
        // The menu answers this broadcast by refreshing its inventory, finds ad removal owned and
        // hides the button, as if it had been bought from the menu.
        app.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        idle();
        assertEquals(View.GONE, menu.findViewById(R.id.buyButton).getVisibility());
        assertTrue(adsRemovedSaved());
    }

    @Test
    public void billingOperationWhileAnotherRunsIsRefused() throws Exception {
        MainActivity menu = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        IabHelper billing = menu.billing;
        // The purchase is posted but not yet run, so it holds IabHelper's slot and the query
        // throws. idle() lets the unpaid purchase finish as DECLINED, which frees the slot so the
        // same query is then accepted.
        billing.launchPurchaseFlow(menu, adRemoval, 10, menu.purchaseListener, adRemoval);
        assertThrows(IabHelper.IabAsyncInProgressException.class,
                () -> billing.queryInventoryAsync(true, menu.productIds, null, menu.inventoryListener));
        idle();
        assertEquals(DECLINED, errorShown());
        billing.queryInventoryAsync(true, menu.productIds, null, menu.inventoryListener);
    }
}
