/*
 * Builds one page per country for a swipeable pager, and each page shows that country's ten
 * levels. getItem creates a CountryLevelsFragment whose arguments carry the country name and the
 * index of its first level from LevelManager. The fragment slices its ten level names from that
 * index, fills a grid through LevelAdapter and reads each level's star score. A locked country
 * shows an overlay whose button spends stars and fades the grid in. refreshFragments makes every
 * live page re-read its scores, and choosing a level starts GameActivity.
 */
package com.brarato.oneway;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;

import com.google.android.gms.games.Games;

import java.util.Arrays;
import java.util.List;

public class CountryPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Kept so that refreshFragments can reach the fragments this adapter has created.
     */
    FragmentManager fragmentManager;
    String[] countryNames;

    CountryPagerAdapter(FragmentManager fm, String[] countryNames) {
        super(fm);
        fragmentManager = fm;
        this.countryNames = countryNames;
    }

    @Override
    public Fragment getItem(int i) {
        // The pager calls this only when it needs a new page, so all of the page's state goes into
        // the arguments bundle, which Android restores when it recreates the fragment.
        CountryLevelsFragment fragment = new CountryLevelsFragment();
        Bundle args = new Bundle();
        args.putString("COUNTRY_NAME", countryNames[i]);
        // This is the position of the country's first level in R.array.levels, and onCreateView
        // takes the ten names that start there.
        args.putInt("LEVELS_OFFSET", LevelManager.peekInstance().getCountryStartIndex(countryNames[i]));
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public int getCount() {
        return countryNames.length;
    }

    void refreshFragments() {
        // The null check leaves the method doing nothing when the manager returns no list.
        List<Fragment> fragments = this.fragmentManager.getFragments();
        if (fragments != null) {
            for (Fragment f : fragments) {
                // The manager can also hold fragments of other types, so only country pages are
                // reloaded.
                if (f instanceof CountryLevelsFragment) {
                    ((CountryLevelsFragment)f).loadLevelStates();
                }
            }
        }
    }

    public String getCountryName(int countryIndex) {
        // Any out-of-range index, including a negative one, gives null instead of throwing.
        if (countryIndex >= 0 && countryIndex < countryNames.length)
            return countryNames[countryIndex];
        else
            return null;
    }

    /**
     * One pager page, which either shows the country's level grid or a lock overlay with an unlock
     * button.
     */
    public static class CountryLevelsFragment extends Fragment implements LevelAdapter.LevelSelectListener {
        LevelAdapter adapter;
        String countryName;
        String[] levelNames;
        int levelsOffset;

        CountryNameView countryNameView;

        View lockedView;
        ValueAnimator unlockAnimator;
        RecyclerView levelsView;

        public CountryLevelsFragment() {
        }

        /**
         * This needs onCreateView to have run, because it uses adapter and the ten-entry
         * levelNames; index i is both the level's slice position and its adapter position.
         */
        public void loadLevelStates() {
            for (int i = 0; i < 10; i++) {
                int state = LevelManager.getInstance(getActivity()).getScore(getActivity(), levelNames[i]);
                adapter.setStars(i, state);
            }

            adapter.notifyDataSetChanged();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_country, container, false);

            Bundle args = getArguments();
            // countryName is reset so that missing arguments leave it null, and levelsOffset then
            // keeps its default of 0.
            countryName = null;
            countryNameView = view.findViewById(R.id.countryNameView);

            if (args != null) {
                countryName = args.getString("COUNTRY_NAME");
                levelsOffset = args.getInt("LEVELS_OFFSET");
                countryNameView.setText(countryName);
            }

            String[] cityNames = getResources().getStringArray(LevelManager.peekInstance().getCityArrayId(countryName));
            String[] levelNames = getResources().getStringArray(R.array.levels);
            // each country has ten levels
            levelNames = Arrays.copyOfRange(levelNames, levelsOffset, levelsOffset + 10);

            levelsView = view.findViewById(R.id.recyclerView);

            // The unlock state decides which single view is visible, either the lock overlay or
            // the level grid.
            boolean countryUnlocked = LevelManager.peekInstance().isLevelUnlocked(getContext(), countryName);

            lockedView = view.findViewById(R.id.locked_view);
            lockedView.setVisibility(countryUnlocked ? View.GONE : View.VISIBLE);
            levelsView.setVisibility(countryUnlocked ? View.VISIBLE : View.GONE);

            if (!countryUnlocked) {
                setupUnlockButton(view);
            }

            // The field is set only after slicing, so loadLevelStates reads just this country's
            // ten names.
            this.levelNames = levelNames;

            levelsView.setLayoutManager(new GridLayoutManager(getContext(), getContext().getResources().getInteger(R.integer.level_columns)));

            int[] coreColors = new int[]{
                    Color.WHITE,
                    getContext().getResources().getColor(R.color.colorAccentBright)
            };
            int[] shellColors = new int[]{
                    getContext().getResources().getColor(R.color.background5),
                    getContext().getResources().getColor(R.color.background)
            };
            adapter = new LevelAdapter("???", countryName, cityNames, levelNames, coreColors, shellColors);
            adapter.setListener(this);

            levelsView.setAdapter(adapter);

            // Fills in the stars at once so the grid does not first appear empty.
            loadLevelStates();

            return view;
        }

        private void setupUnlockButton(View view) {
            // The animator is created only for locked countries, and only the unlock click starts
            // it.
            unlockAnimator = ValueAnimator.ofFloat(0, 1);
            unlockAnimator.setDuration(1000);
            unlockAnimator.setInterpolator(new LinearInterpolator());
            unlockAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    // the levels only start fading in after the first 20% of the animation
                    float fraction = valueAnimator.getAnimatedFraction();
                    if (fraction > 0.2f) {
                        // At a fraction of 0.6, for example, (0.6 - 0.2) / 0.8 gives 0.5, so the
                        // lock is half faded and the grid half shown.
                        fraction = (fraction - 0.2f) / 0.8f;
                    } else {
                        fraction = 0;
                    }
                    lockedView.setAlpha(1.0f - fraction);
                    // The grid starts as GONE while the country is locked, so it has to be made
                    // visible before its alpha can show.
                    levelsView.setVisibility(View.VISIBLE);
                    levelsView.setAlpha(fraction);
                }
            });
            unlockAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    lockedView.findViewById(R.id.lock_closed_image).setVisibility(View.GONE);
                    lockedView.findViewById(R.id.lock_open_image).setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // The end state is set outright, so the grid ends fully opaque and the overlay
                    // no longer takes space or touches.
                    levelsView.setAlpha(1.0f);
                    lockedView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            lockedView.findViewById(R.id.unlock_level).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // unlocking a country costs ten stars
                    if (LevelManager.totalStars >= 10) {
                        // totalStars is static and shared, so the deduction is saved at once and
                        // then the country is marked unlocked.
                        LevelManager.totalStars -= 10;
                        LevelManager.peekInstance().saveStars(getContext(), LevelManager.totalStars);
                        LevelManager.peekInstance().unlockLevel(getContext(), countryName);

                        FragmentActivity activity = getActivity();
                        // The achievement is sent only when the host activity is a
                        // GamesSignInActivity, because that class holds the API client.
                        if (activity != null && activity instanceof GamesSignInActivity) {
                            GamesSignInActivity gsiActivity = (GamesSignInActivity) activity;
                            Games.Achievements.unlock(gsiActivity.apiClient, getString(R.string.achievement_new_passport));
                        }

                        unlockAnimator.start();
                    } else {
                        // With too few stars nothing is spent or unlocked, and listeners are only
                        // told to refresh.
                        LevelManager.peekInstance().notifyListenersUpdated();
                    }
                }
            });
        }

        /**
         * Stores the chosen level, then launches GameActivity. The LEVEL_SIZE extra carries
         * groupName.
         */
        @Override
        public void onLevelSelected(int position, String groupName, String levelKey, String cityName) {
            // The chosen group is stored on the shared LevelManager before GameActivity starts.
            LevelManager.peekInstance().currentLevel = groupName;

            Intent levelIntent = new Intent(getActivity(), GameActivity.class);
            levelIntent.putExtra("LEVEL_IDX", position);
            levelIntent.putExtra("LEVEL_SIZE", groupName);
            levelIntent.putExtra("LEVEL_NAME", levelKey);
            levelIntent.putExtra("LEVEL_CITY", cityName);
            levelIntent.putExtra("LEVEL_COUNTRY", countryName);
            startActivity(levelIntent);
        }

        /**
         * Redraws the name view, and does nothing before onCreateView has found that view.
         */
        public void invalidateCountryName() {
            if (countryNameView != null) {
                countryNameView.invalidate();
            }
        }
    }
}
