/*
 * Dialog fragment listing purchasable star products, one row per index across four parallel lists.
 * The ad-removal product is skipped, and a watch-ads row is added when ads are enabled. A product
 * click reports its product ID to the host's StarsUseListener, while the ads click reports and
 * dismisses. The host activity must implement the listener.
 */
package com.brarato.oneway;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class StarsUseDialog extends android.support.v4.app.DialogFragment {
    private StarsUseListener listener;

    /**
     * Filled in onCreate from the newInstance arguments; onCreateView reads all four, so the
     * dialog needs those arguments.
     */
    ArrayList<String> productIds;
    ArrayList<String> titles;
    ArrayList<String> descriptions;
    ArrayList<String> costs;

    /**
     * The four lists are matched by index. Keys param1 to param4 must match the reads in
     * onCreate.
     */
    public static StarsUseDialog newInstance(ArrayList<String> productIds, ArrayList<String> titles, ArrayList<String> descriptions, ArrayList<String> costs) {
        StarsUseDialog fragment = new StarsUseDialog();
        Bundle args = new Bundle();
        args.putStringArrayList("param1", productIds);
        args.putStringArrayList("param2", titles);
        args.putStringArrayList("param3", descriptions);
        args.putStringArrayList("param4", costs);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            productIds = getArguments().getStringArrayList("param1");
            titles = getArguments().getStringArrayList("param2");
            descriptions = getArguments().getStringArrayList("param3");
            costs = getArguments().getStringArrayList("param4");
        }
    }

    private View addStarOption(LayoutInflater inflater, ViewGroup container, String costs, String title, String description, boolean enabled) {
        View itemView = inflater.inflate(R.layout.item_star_use, container, false);
        TextView costsView = itemView.findViewById(R.id.star_use_costs);
        costsView.setText(costs);
        // SP units scale with the user's font size setting.
        costsView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
        TextView titleView = itemView.findViewById(R.id.star_use_title);
        titleView.setText(title);
        TextView descriptionView = itemView.findViewById(R.id.star_use_text);
        descriptionView.setText(description);
        container.addView(itemView);
        return itemView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_stars_use, container, false);

        LinearLayout layout = rootView.findViewById(R.id.item_layout);

        // The loop stops at the shortest list: sizes 3, 3, 2 and 3 give two rows.
        for (int i = 0; i < productIds.size() && i < costs.size() && i < descriptions.size() && i < titles.size(); i++) {
            // The product whose ID matches the ad-removal key string gets no row.
            if(!productIds.get(i).equals(getString(R.string.adremovalkey))) {
                View itemView = addStarOption(inflater, layout, costs.get(i), titles.get(i), descriptions.get(i), false);
                // The listener and ID are captured when the row is built. Unlike the ads row, a
                // product click leaves the dialog open.
                itemView.setOnClickListener(new ProductClickListener(listener, productIds.get(i)));
            }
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
        // The host is checked when the fragment attaches, so a host without the listener fails at
        // once.
        if (context instanceof StarsUseListener) {
            listener = (StarsUseListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    class ProductClickListener implements View.OnClickListener {
        /**
         * Each row gets its own instance holding its product ID, so clicks report the right
         * product without looking up a position.
         */
        String productId;
        StarsUseListener listener;

        public ProductClickListener(StarsUseListener listener, String productId) {
            this.productId = productId;
            this.listener = listener;
        }

        @Override
        public void onClick(View v) {
            listener.onProductSelected(productId);
        }
    }

    public interface StarsUseListener {
        void onProductSelected(String productId);

        void onWatchAdsSelected();
    }
}
