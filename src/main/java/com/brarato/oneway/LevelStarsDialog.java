/*
 * Dialog fragment offering ways to spend or get stars on one level. The rows are a "show path"
 * option costing 2 stars, a buy-stars row unless in-app purchases are disabled by a setting, and a
 * watch-ads row when ads are enabled. Each active row calls the host's LevelStarsListener and
 * dismisses the dialog. The host activity must implement that listener, and the level name travels
 * through the newInstance arguments into onCreate before onCreateView uses it.
 */
package com.brarato.oneway;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

public class LevelStarsDialog extends android.support.v4.app.DialogFragment {
    private LevelStarsListener listener;
    private String levelName;

    public static LevelStarsDialog newInstance(String levelName, String level) {
        LevelStarsDialog fragment = new LevelStarsDialog();
        Bundle args = new Bundle();
        // Only levelName is stored, under "LEVEL". The read in onCreate uses the same key.
        args.putString("LEVEL", levelName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, levelName stays null and is passed that way to the purchase check.
        if (getArguments() != null) {
            levelName = getArguments().getString("LEVEL");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A window feature must be requested before content is added, which is why this happens
        // here, before the fragment's view is attached. It removes the title bar.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * Inflates with attachToRoot false and then adds the row itself, so rows appear in the order
     * of the calls.
     */
    private View addStarItem(LayoutInflater inflater, ViewGroup container, int costs, String title, String description, boolean enabled) {
        View itemView = inflater.inflate(R.layout.item_star_use, container, false);

        TextView costsView = itemView.findViewById(R.id.star_use_costs);
        costsView.setText(String.valueOf(costs));

        TextView titleView = itemView.findViewById(R.id.star_use_title);
        titleView.setText(title);

        TextView descriptionView = itemView.findViewById(R.id.star_use_text);
        descriptionView.setText(description);
        container.addView(itemView);
        return itemView;
    }

    /**
     * INVISIBLE hides the cost but keeps its space, so the row's layout does not shift. The
     * disabled row also gets the light accent fill on its star.
     */
    public void markUnlocked(View optionView) {
        optionView.setEnabled(false);
        ((StarView) optionView.findViewById(R.id.star_use_star)).setFillColor(getResources().getColor(R.color.colorAccentLight));
        optionView.findViewById(R.id.star_use_costs).setVisibility(View.INVISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_stars_use, container, false);

        LinearLayout layout = rootView.findViewById(R.id.item_layout);
        LevelManager progress = LevelManager.peekInstance();
        View showPathView = addStarItem(inflater, layout, 2, getString(R.string.show_path), getString(R.string.show_path_description), false);
        // An already purchased path is shown as unlocked and gets no click handler, so it cannot
        // be bought twice from here.
        if (progress.isPurchased(getContext(), levelName)) {
            markUnlocked(showPathView);
        } else {
            showPathView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onShowPathSelected();
                    dismiss();
                }
            });
        }

        // The setting is true when purchases are disabled, so the buy row is added only when it
        // reads false.
        if (!LevelManager.peekInstance().getSetting("SETTINGS_IAP_DISABLED")) {
            View buyStarsView = inflater.inflate(R.layout.item_star_buy, layout, false);
            buyStarsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onBuyStarsSelected();
                    dismiss();
                }
            });
            layout.addView(buyStarsView);
        }

        if (LevelManager.adsEnabled) {
            View adsView = inflater.inflate(R.layout.item_star_ads, layout, false);
            adsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onWatchAdsSelected();
                    dismiss();
                }
            });
            layout.addView(adsView);
        }

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is checked when the fragment attaches; any other context throws at once, not on
        // the first click.
        if (context instanceof LevelStarsListener) {
            listener = (LevelStarsListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The host reference is dropped on detach, so the fragment keeps no hold on an activity it
        // is no longer attached to.
        listener = null;
    }

    public interface LevelStarsListener {
        void onShowPathSelected();

        void onBuyStarsSelected();

        void onWatchAdsSelected();
    }

}
