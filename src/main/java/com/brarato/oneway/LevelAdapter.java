/*
 * Binds a list of levels to rows showing the name, a grid size derived from the level key, and two
 * stars coloured and scaled by the stars earned. Callers record counts with setStars;
 * previousStars keeps the count before the latest change, so a bind can grow a newly earned star
 * with the row's animator. A click on a row passes the position, group name, key and name to the
 * registered listener.
 */
package com.brarato.oneway;

import android.animation.ValueAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

public class LevelAdapter extends RecyclerView.Adapter {

    public interface LevelSelectListener {
        void onLevelSelected(int position, String groupName, String levelKey, String levelName);
    }

    private String[] levelNames;
    private String[] levelKeys;
    /**
     * Indexed like levelNames. The previousStars entries start at -1, meaning no earlier count is
     * recorded.
     */
    public int[] stars;
    public int[] previousStars;
    private String[] levelSizes;
    private final String groupName;
    private final int[] activeColors;
    private final int[] inactiveColors;

    public void setListener(LevelSelectListener listener) {
        this.listener = listener;
    }

    LevelSelectListener listener;

    /**
     * Stays true until setStars is called for the last position. During that first pass each
     * previous count is set equal to the new one, so loaded progress does not animate.
     */
    boolean initializing = true;

    public LevelAdapter(String groupName, String title, String[] levelNames, String[] levelKeys, int[] activeColors, int[] inactiveColors) {
        this.levelNames = levelNames;
        this.levelKeys = levelKeys;
        this.stars = new int[levelNames.length];
        this.previousStars = new int[levelNames.length];
        for (int i = 0; i < previousStars.length; i++) {
            previousStars[i] = -1;
        }
        this.levelSizes = new String[levelNames.length];
        this.groupName = groupName;

        // Sizes are filled by levelKeys index into an array sized by levelNames. Each key must
        // split on "_" into at least three parts, with integers in the second and third parts.
        for (int i = 0; i < levelKeys.length; i++) {
            String[] split = levelKeys[i].split("_");
            int width = Integer.parseInt(split[1]);
            int height = Integer.parseInt(split[2]);
            // Integer division applies: parts 9 and 6 give 7 and 5, so "7x5". Part 10 also gives
            // 7, because 10 / 3 is 3.
            levelSizes[i] = ((width / 3 * 2) + 1) + "x" + ((height / 3 * 2) + 1);
        }
        this.activeColors = activeColors;
        this.inactiveColors = inactiveColors;
    }

    /**
     * The result compares the stored pair from before this call. With previous 1 and current 2,
     * setStars(p, 2) returns true and leaves both at 2. A bind that starts an animation sets them
     * equal first, which makes the next call return false.
     */
    public boolean setStars(int position, int starCount) {
        boolean changed = !initializing && previousStars[position] != stars[position];
        previousStars[position] = initializing ? starCount : stars[position];
        stars[position] = starCount;
        if (position == stars.length - 1) {
            initializing = false;
        }
        return changed;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_level, parent, false);
        return new LevelViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        LevelViewHolder levelHolder = (LevelViewHolder) holder;
        levelHolder.levelNameView.setText(levelNames[position]);
        levelHolder.levelSizeView.setText(levelSizes[position]);

        // Earned stars use the active colours at full scale. Unearned stars use the inactive
        // colours, the alternate line style and 0.8 scale. The two stars are tilted -5 and +5
        // degrees.
        int starCount = stars[position];
        int previousStarCount = previousStars[position];
        //set colors according to state
        levelHolder.starOneView.setStrokeColor(starCount >= 1 ? activeColors[0] : inactiveColors[0]);
        levelHolder.starOneView.setFillColor(starCount >= 1 ? activeColors[1] : inactiveColors[1]);
        levelHolder.starOneView.setAltLineStyle(starCount < 1);
        levelHolder.starOneView.setRotation(-5);
        float starOneScale = starCount >= 1 ? 1.0f : 0.8f;
        levelHolder.starOneView.setScaleX(starOneScale);
        levelHolder.starOneView.setScaleY(starOneScale);

        levelHolder.starTwoView.setStrokeColor(starCount >= 2 ? activeColors[0] : inactiveColors[0]);
        levelHolder.starTwoView.setFillColor(starCount >= 2 ? activeColors[1] : inactiveColors[1]);
        levelHolder.starTwoView.setAltLineStyle(starCount < 2);
        levelHolder.starTwoView.setRotation(5);
        float starTwoScale = starCount >= 2 ? 1.0f : 0.8f;
        levelHolder.starTwoView.setScaleX(starTwoScale);
        levelHolder.starTwoView.setScaleY(starTwoScale);

        // A star animates only when the earlier count was below its threshold and the current one
        // reaches it, with -1 counting as below. Previous 0 and current 2 animate both stars;
        // previous 1 and current 2 animate only star two.
        levelHolder.starOneAnimating = previousStarCount < 1 && starCount >= 1;
        levelHolder.starTwoAnimating = previousStarCount < 2 && starCount >= 2;

        if (levelHolder.starOneAnimating || levelHolder.starTwoAnimating) {
            // The flags are recomputed on every bind, so a reused holder's animator only drives
            // the stars flagged for the position bound now.
            levelHolder.starAnimator.start();
            // Shown once: a later bind of this position does not replay it.
            previousStars[position] = starCount;
        } else {
            levelHolder.starOneView.setScaleX(starOneScale);
            levelHolder.starOneView.setScaleY(starOneScale);
            levelHolder.starTwoView.setScaleX(starTwoScale);
            levelHolder.starTwoView.setScaleY(starTwoScale);
        }
    }

    @Override
    public int getItemCount() {
        return levelNames.length;
    }

    class LevelViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView levelNameView;
        TextView levelSizeView;
        StarView starOneView;
        StarView starTwoView;
        /**
         * Runs linearly from 0 to 1 over 3000 ms. Its values are used directly as scale, so an
         * animated star grows from nothing to its earned size of 1.0.
         */
        ValueAnimator starAnimator;
        boolean starOneAnimating;
        boolean starTwoAnimating;

        public LevelViewHolder(View itemView) {
            super(itemView);
            levelNameView = itemView.findViewById(R.id.textViewLevel);
            levelSizeView = itemView.findViewById(R.id.textViewLevelSize);
            starOneView = itemView.findViewById(R.id.star_one);
            starTwoView = itemView.findViewById(R.id.star_two);
            itemView.findViewById(R.id.levelSelect).setOnClickListener(this);
            starAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
            starAnimator.setInterpolator(new LinearInterpolator());
            starAnimator.setDuration(3000);
            starAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (float) animation.getAnimatedValue();
                    if (starOneAnimating) {
                        starOneView.setScaleX(value);
                        starOneView.setScaleY(value);
                    }
                    if (starTwoAnimating) {
                        starTwoView.setScaleX(value);
                        starTwoView.setScaleY(value);
                    }
                }
            });
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                int position = getAdapterPosition();
                // The key and name passed on come from the position the adapter reports at the
                // time of the click.
                listener.onLevelSelected(position, groupName, levelKeys[position], levelNames[position]);
            }
        }
    }
}
