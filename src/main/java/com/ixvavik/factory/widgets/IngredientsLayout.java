/*
 * Shows one row per ingredient of a product, each with the ingredient's name and a count line.
 * setProduct must come before populateIngredients, which inflates the rows and creates
 * mCountViews. updateIngredientViews relies on both, reading row i as child i. Each count line is
 * rebuilt from the product's current build step. It is colored red when the product reports
 * missing materials at the ingredient's last step, and struck through once the ingredient is used
 * up.
 */
package com.ixvavik.factory.widgets;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ixvavik.factory.AccessibilityHelper;
import com.ixvavik.factory.ActivityFactory;
import com.ixvavik.factory.R;
import com.ixvavik.factory.items.Buildable;
import com.ixvavik.factory.items.Ingredient;
import com.ixvavik.factory.items.ItemProduct;

/**
 * A view that informs the user about the status of manufacturing ingredients.
 */
public class IngredientsLayout extends LinearLayout {

    /**
     * Three zero-padded numbers: remaining, quantity and count on hand. Values 2, 5 and 17 give
     * "002/005 017", and the red span later covers the last three characters.
     */
    public static final String FORMAT_INGREDIENT_QUANTITY = "%03d/%03d %03d";

    /**
     * Entry i pairs with child view i and with mCountViews[i].
     */
    private Ingredient[] mIngredients;
    private SmartTextView[] mCountViews;

    private ItemProduct mProduct;

    public IngredientsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProduct(ItemProduct product) {
        mProduct = product;
        // Only the ingredient array is replaced here. Rows are not rebuilt until
        // populateIngredients runs.
        mIngredients = mProduct.getIngredients();
    }

    public void populateIngredients(LayoutInflater inflater) {
        // Slots start null, and updateIngredientView fills each one on its first visit.
        mCountViews = new SmartTextView[mIngredients.length];

        for(int i=0; i<mIngredients.length; ++i) {
            // Inflating with attachToRoot false applies this layout's params, while the row is
            // added only after it has been filled.
            final ViewGroup row = (ViewGroup) inflater.inflate(R.layout.item_build_ingredient, this, false);

            updateIngredientView(row, i);
            addView(row);
        }
    }

    /**
     * Nothing updates when visible is false, and indexes with no child view are skipped.
     */
    public void updateIngredientViews(boolean visible) {
        if(visible) {
            for(int i=0; i<mIngredients.length; ++i) {
                ViewGroup row = (ViewGroup) getChildAt(i);

                if(row != null)
                    updateIngredientView(row, i);
            }
        }
    }

    private void updateIngredientView(ViewGroup ingredientsRow, int index) {
        Ingredient ingredient = mIngredients[index];

        // On the first visit the count view is cached and the name is set once. Later updates
        // touch only the count text.
        if(mCountViews[index] == null) {
            mCountViews[index] = (SmartTextView) ingredientsRow.findViewById(R.id.item_ingredient_counts);

            SmartTextView nameView = (SmartTextView) ingredientsRow.findViewById(R.id.item_ingredient_name);
            nameView.setTextIfNeeded(ingredient.item.getName());
        }

        // Build step is how much of the ingredient stack of the product is built based on current build step
        int buildStepForIngredient = 0;

        // Product has not started to make use of this ingredient yet
        if(mProduct.getBuildStepCurrent() < ingredient.index)
            buildStepForIngredient = ingredient.quantity;
        // We are currently building part of this ingredient
        else if (mProduct.getBuildStepCurrent() < (ingredient.index + ingredient.quantity))
            buildStepForIngredient = ingredient.index + ingredient.quantity - mProduct.getBuildStepCurrent();

        // Example with ingredient index 10 and quantity 5: at step 8, 5 remain; at step 12, 10 + 5
        // - 12 = 3 remain; at step 15 or later, 0 remain and the line is struck through.
        SpannableString colorFormat = new SpannableString(
                String.format(
                        FORMAT_INGREDIENT_QUANTITY,
                        buildStepForIngredient,
                        ingredient.quantity,
                        ingredient.item.getCountDisplay()));

        // The status is checked at the ingredient's last step, index + quantity - 1. Missing
        // materials color the count on hand, the last three characters, red.
        if(mProduct.getBuildStatus(ingredient.index + ingredient.quantity -1) == Buildable.BuildStatus.MISSING_MATS)
            colorFormat.setSpan(
                    new ForegroundColorSpan(ActivityFactory.getStaticResources().getColor(R.color.red_active)),
                    colorFormat.length() - 3,
                    colorFormat.length(),
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        // If built cross out line to clearly indicate step is complete
        if(buildStepForIngredient == 0)
            colorFormat.setSpan(
                    new StrikethroughSpan(),
                    0,
                    colorFormat.length(),
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        // Goes through SmartTextView's equality check, so setText is skipped when the text equals
        // the previous text.
        mCountViews[index].setTextIfNeeded(colorFormat);

        // The separate layouts for the count and item name are independently focusable, so an extra
        // content description is used to combine the information.
        if (AccessibilityHelper.isEnabled(ActivityFactory.getStaticApplicationContext())) {
            // With accessibility on, the count view gets a click listener and a description that
            // combines the name with the numbers, so focus on it reads the whole line.
            mCountViews[index].setOnClickListener(AccessibilityHelper.DUMMY_CLICK);
            AccessibilityHelper.setDescription(mCountViews[index], R.string.accessibility_manufacturing_ingredients_line,
                    ingredient.item.getName(),
                    buildStepForIngredient,
                    ingredient.quantity,
                    ingredient.item.getCountDisplay());
        } else {
            mCountViews[index].setOnClickListener(null);
            // setOnClickListener marks a view clickable even when given null, so clickable is
            // turned off explicitly.
            mCountViews[index].setClickable(false);
        }
    }
}
