/*
 * Models a product built one step at a time, where each step uses one unit of an ingredient and
 * the ingredient list, expanded by quantity, sets the step order. build() checks the next step,
 * takes the unit, advances the step and reports to the manufacturing manager. The last step starts
 * a cooldown instead of adding stock at once. update() runs that cooldown down and then resets the
 * step to 0 and adds one unit; only the current step is saved.
 */
package com.ixvavik.factory.items;

import com.ixvavik.factory.ActivityFactory;
import com.ixvavik.factory.SettingsManager;
import com.ixvavik.factory.SoundManager;
import com.ixvavik.factory.core.ErrorCode;
import com.ixvavik.saveable.Save;

import java.util.Random;

public class ItemProduct extends Item implements Buildable, Sellable {
    public static final String SUBSCRIBER_KEY_BUILD_STEP = "buildStep";
    public static final int[] PRODUCT_TYPES = {TYPE_PRODUCT_T1, TYPE_PRODUCT_T2, TYPE_PRODUCT_T3, TYPE_PRODUCT_T4, TYPE_BUILDER, TYPE_TASKER};
    public static final int[] BUILD_SOUNDS = {SoundManager.SOUND_BUILD_STEP_0, SoundManager.SOUND_BUILD_STEP_1};
    private static final int BUILD_COOLDOWN = 500;
    public static final Random RANDOM = new Random();
    /**
     * Total steps, the sum of ingredient quantities; -1 until setIngredients runs.
     */
    private int mBuildStepCount = -1;
    /**
     * Time left before a finished build is stocked; a negative value means nothing is waiting, and
     * update only counts down while it is 0 or more.
     */
    private int mBuildCooldown = -1;
    private int mBuildStep = 0;

    public ItemProduct(final int id, final int type, final String name, final int count, final int max, final float cost, final float value, final boolean retail) {
        super(id, type, name, count, max, cost, value, retail);
    }

    @Override
    public void addToSave(final Save save, final String scope) {
        super.addToSave(save, scope);
        save.put(scope, "mBuildStep", mBuildStep);
    }

    @Override
    public void restoreFromSave(final Save save, final String scope) {
        super.restoreFromSave(save, scope);
        mBuildStep = save.getInt(scope, "mBuildStep");
        // A save made during the cooldown restores as built, so a small cooldown lets the next
        // updates finish it and add the unit.
        if (isBuilt()) {
            mBuildCooldown = 1;
        }
    }

    @Override
    public void setIngredients(final Ingredient[] ingredients) {
        super.setIngredients(ingredients);
        // Steps 0 to mBuildStepCount - 1 map onto ingredients in list order, so A×2, B×3 give 5
        // steps: 0-1 use A and 2-4 use B.
        mBuildStepCount = 0;
        for (Ingredient ingredient : getIngredients()) {
            mBuildStepCount += ingredient.quantity;
        }
    }

    @Override
    public int getBuildStepCurrent() {
        return mBuildStep;
    }

    @Override
    public int getBuildStepMax() {
        return mBuildStepCount;
    }

    @Override
    public boolean isBuilt() {
        return mBuildStep == mBuildStepCount;
    }

    @Override
    public void build() {
        // canBuildNext also fails for a locked item, a full stock or a finished build, and all of
        // these report the same error code.
        if (!canBuildNext()) {
            if (SettingsManager.playSounds()) SoundManager.playSound(SoundManager.SOUND_UI_BLOCK);
            notifySubscribersError(ErrorCode.INSUFICIENT_INGREDIENTS);
            return;
        }

        // take ingredient
        Ingredient ingredient = getNextIngredient();
        ingredient.item.setCount(ingredient.item.getCount() - 1);

        // increment
        mBuildStep++;

        // update manufacturing
        ActivityFactory.getFactory().getManagerManufacturing().onBuildStep(this, mBuildStep);

        if (isBuilt()) {
            // Count is not raised here; update adds the unit once this cooldown runs out.
            mBuildCooldown = BUILD_COOLDOWN;
            ActivityFactory.getFactory().getManagerManufacturing().onBuildCompleted(this);
            ActivityFactory.getActivity().getGameServices().onItemBuilt(this);
            if (SettingsManager.playSounds()) SoundManager.playSound(SoundManager.SOUND_BUILD_COMPLETE);
        } else {
            if (SettingsManager.playSounds()) SoundManager.playSound(BUILD_SOUNDS[RANDOM.nextInt(BUILD_SOUNDS.length)]);
        }

        notifySubscribersChange(SUBSCRIBER_KEY_BUILD_STEP);
    }

    @Override
    public boolean canBuildNext() {
        return isUnlocked() && getBuildStatusNext() == Buildable.BuildStatus.CAN_BUILD;
    }

    public Buildable.BuildStatus getBuildStatusNext() {
        return getBuildStatus(mBuildStep);
    }

    /**
     * @param step - step to check
     * @return build status for the step, MISSING_MATS if not enough ingredients to build
     */
    @Override
    public Buildable.BuildStatus getBuildStatus(int step) {
        if (mBuildStep == mBuildStepCount) return Buildable.BuildStatus.ITEM_COMPLETE;
        // Full stock only blocks starting a new build at step 0.
        if (step == 0 && getCount() == getMaxCount()) return Buildable.BuildStatus.ITEM_MAX;
        Ingredient ingredient = getIngredient(step);
        int needed = 0;
        // Counts the steps from the current one up to step that use the same item object, so
        // looking ahead needs stock for all of them; e.g. at step 0 checking step 1 of A×2 needs 2
        // units of A.
        for (int i = mBuildStep; i <= step; i++) {
            if (getIngredient(i).item == ingredient.item) needed++;
        }
        return ingredient.item.getCount() >= needed ? Buildable.BuildStatus.CAN_BUILD : Buildable.BuildStatus.MISSING_MATS;
    }

    public Ingredient getNextIngredient() {
        return getIngredient(mBuildStep);
    }

    public Ingredient getIngredient(int step) {
        int count = 0;
        Ingredient[] list = getIngredients();
        for (int i = 0; i < list.length; i++) {
            // Walks cumulative quantities; with A×2, B×3, step 3 fails 3 < 2, count becomes 2,
            // then 3 < 5 returns B; step 5 or more falls through to the exception.
            if (step < count + list[i].quantity) {
                return list[i];
            }
            count += list[i].quantity;
        }

        // couldn't find ingredient? Programming error
        throw new RuntimeException("ingredient for step " + step + " not found: " + toString());
    }

    @Override
    public void update(final int delta) {
        super.update(delta);

        if (mBuildCooldown >= 0) {
            mBuildCooldown -= delta;
            // Runs once per build, since the cooldown is then negative and the outer check stops
            // further countdown.
            if (mBuildCooldown < 0) {
                mBuildStep = 0;
                setCount(getCount() + 1);
                notifySubscribersChange(SUBSCRIBER_KEY_BUILD_STEP);
            }
        }
    }

}
