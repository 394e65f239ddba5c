package com.brarato.oneway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.brarato.oneway.billing.IabHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class BillingTest extends GameTestBase {
    private static final String DECLINED = "Error: Error purchasing: IabResult: Payment declined (response: 6)";
    private Application app;
    private String adRemoval;
    private String stars5;
    private String stars25;

    @Before
    public void splashMadeTheLevelManager() {
        app = RuntimeEnvironment.getApplication();
        LevelManager.getInstance(app);
        adRemoval = app.getString(R.string.adremovalkey);
        stars5 = app.getString(R.string.iap_starskey_5);
        stars25 = app.getString(R.string.iap_starskey_25);
    }

    private GameActivity startLevel() {
        String level = app.getResources().getStringArray(R.array.levels)[0];
        Intent intent = new Intent(app, GameActivity.class).putExtra("LEVEL_NAME", level)
                .putExtra("LEVEL_CITY", "Berlin").putExtra("LEVEL_COUNTRY", "GERMANY");
        GameActivity game = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
        idle();
        return game;
    }

    private boolean adsRemovedSaved() {
        return app.getSharedPreferences("ONEWAY_GAME_SETTINGS", 0).getBoolean("UNLOCKED", false);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String errorShown() {
        Dialog alert = ShadowDialog.getLatestDialog();
        return alert == null || !alert.isShowing() ? null : text(alert.getWindow().getDecorView(), android.R.id.message);
    }

    private static ViewGroup dialogRows(FragmentActivity activity, String tag) {
        android.support.v4.app.Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return dialog == null ? null : (ViewGroup) dialog.getView().findViewById(R.id.item_layout);
    }

    /** The two star packs, with the store's titles (app name cut off) and prices, no ad removal. */
    private static void assertListsStarPacks(ViewGroup rows) {
        assertEquals(3, rows.getChildCount());
        assertEquals("$0.99", text(rows.getChildAt(0), R.id.star_use_costs));
        assertEquals("YOUR_PRODUCT_ID_STARS_5", text(rows.getChildAt(0), R.id.star_use_title));
        assertEquals("$0.99", text(rows.getChildAt(1), R.id.star_use_costs));
        assertEquals("YOUR_PRODUCT_ID_STARS_25", text(rows.getChildAt(1), R.id.star_use_title));
        assertNull(rows.getChildAt(2).findViewById(R.id.star_use_costs));
    }

    @Test
    public void removeAdsButtonShowsThePriceAndHidesWithIapOptionsHidden() {
        ActivityController<MainActivity> menu = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        Button buy = menu.get().findViewById(R.id.buyButton);
        assertEquals("Remove ads ($0.99)", buy.getText().toString());
        assertEquals(View.VISIBLE, buy.getVisibility());

        ((ViewGroup) buy.getParent()).getChildAt(3).performClick();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(menu.get()).getNextStartedActivity()).setup().get();
        settings.findViewById(R.id.setting_hide_iap_options).performClick();
        menu.pause().resume();
        assertEquals(View.GONE, buy.getVisibility());
    }

    @Test
    public void removeAdsIsDeclinedUnlessPaid() {
        MainActivity menu = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        Button buy = menu.findViewById(R.id.buyButton);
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
        View adLayout = startLevel().findViewById(R.id.adLayout);
        assertEquals(View.GONE, adLayout.getVisibility());
        assertEquals(0, ((ViewGroup) adLayout).getChildCount());
    }

    @Test
    public void buyStarsOnTheCountriesScreen() {
        WorldSelectionActivity countries = Robolectric.buildActivity(WorldSelectionActivity.class).setup().get();
        idle();
        ((ViewGroup) countries.leftArrow.getParent()).getChildAt(2).performClick();
        idle();
        ViewGroup rows = dialogRows(countries, "BUY_STARS");
        assertListsStarPacks(rows);

        rows.getChildAt(1).performClick();
        idle();
        assertEquals(0, LevelManager.totalStars);

        InAppBillingService.markPaid(stars25);
        rows.getChildAt(1).performClick();
        idle();
        assertFalse(InAppBillingService.isPaid(stars25));
        assertEquals(25, LevelManager.totalStars);
        assertEquals(25, LevelManager.peekInstance().loadStars(app));
    }

    @Test
    public void levelWithNoStarsOpensTheBuyDialogUnlessIapOptionsHidden() {
        GameActivity game = startLevel();
        assertEquals("Buy stars", text(game.findViewById(R.id.toolbar), R.id.tb_use_stars));
        ((View) game.findViewById(R.id.tb_stars).getParent()).performClick();
        idle();
        assertListsStarPacks(dialogRows(game, "BUY_STARS"));

        LevelManager.peekInstance().setSetting(app, "SETTINGS_IAP_DISABLED", true);
        game = startLevel();
        assertEquals("", text(game.findViewById(R.id.toolbar), R.id.tb_use_stars));
        ((View) game.findViewById(R.id.tb_stars).getParent()).performClick();
        idle();
        assertNull(dialogRows(game, "BUY_STARS"));
    }

    @Test
    public void buyStarsFromALevelsStarDialog() {
        LevelManager.totalStars = 1;
        GameActivity game = startLevel();
        ((View) game.findViewById(R.id.tb_stars).getParent()).performClick();
        idle();
        dialogRows(game, "USE_STARS").getChildAt(1).performClick();
        idle();
        ViewGroup rows = dialogRows(game, "BUY_STARS");
        assertListsStarPacks(rows);

        rows.getChildAt(0).performClick();
        idle();
        assertEquals(DECLINED, errorShown());
        assertEquals(1, LevelManager.totalStars);

        InAppBillingService.markPaid(stars5);
        rows.getChildAt(0).performClick();
        idle();
        assertFalse(InAppBillingService.isPaid(stars5));
        assertEquals(6, LevelManager.totalStars);
        assertEquals(6, LevelManager.peekInstance().loadStars(app));
        assertEquals("6 stars", text(game.findViewById(R.id.toolbar), R.id.tb_stars));
    }

    @Test
    public void purchasesUpdatedBroadcastRefreshesTheInventory() {
        MainActivity menu = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        InAppBillingService.markPaid(adRemoval);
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
        billing.launchPurchaseFlow(menu, adRemoval, 10, menu.purchaseListener, adRemoval);
        assertThrows(IabHelper.IabAsyncInProgressException.class,
                () -> billing.queryInventoryAsync(true, menu.productIds, null, menu.inventoryListener));
        idle();
        assertEquals(DECLINED, errorShown());
        billing.queryInventoryAsync(true, menu.productIds, null, menu.inventoryListener);
    }
}
