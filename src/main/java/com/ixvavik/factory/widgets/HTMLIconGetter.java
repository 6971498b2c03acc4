/*
 * Supplies inline images for Android's Html text: the image source names a drawable in the app
 * package. The name may carry a "red:", "green:" or "blue:" prefix, which puts the icon on a
 * square of that color. The result is scaled to a height of 18 sp, and its bounds are centered on
 * zero vertically.
 */
package com.ixvavik.factory.widgets;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.TypedValue;

import com.ixvavik.factory.R;

public class HTMLIconGetter implements Html.ImageGetter {

    public static final int HELP_TEXT_SIZE_SP = 18;

    private Resources mRes;

    public HTMLIconGetter(Resources res) {
        mRes = res;
    }

    @Override
    public Drawable getDrawable(String source) {
        String src = source;
        // The value -1 means no color prefix matched.
        int backgroundColor = -1;

        if(source.startsWith("red:")) {
            backgroundColor = mRes.getColor(R.color.red);
            // Stripping the prefix leaves the drawable name, so "red:NAME" becomes "NAME".
            src = src.substring(4);
        }
        else if(source.startsWith("green:")) {
            backgroundColor = mRes.getColor(R.color.green);
            src = src.substring(6);
        }
        else if(source.startsWith("blue:")) {
            backgroundColor = mRes.getColor(R.color.blue);
            src = src.substring(5);
        }

        // getIdentifier returns 0 when no drawable of that name exists in the package.
        int imgRes = mRes.getIdentifier(src, "drawable", "com.ixvavik.factory");

        Bitmap imageIcon = BitmapFactory.decodeResource(mRes, imgRes);

        if(backgroundColor != -1) {
            // Default margin size to .1f of original width
            int padding = Math.round(imageIcon.getWidth() * .1f);
            Bitmap scratch = Bitmap.createBitmap(
                    imageIcon.getWidth()   + padding * 2,
                    imageIcon.getHeight()  + padding * 2,
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(scratch);

            canvas.drawColor(backgroundColor);
            canvas.drawBitmap(imageIcon, padding, padding, null);

            imageIcon = scratch;
        }

        BitmapDrawable icon = new BitmapDrawable(mRes, imageIcon);

        // The target height is 18 sp in pixels, and the width keeps the aspect ratio. A 48x48
        // bitmap with a 54 px target gets a ratio of 1.125 and becomes 54x54.
        int targetPX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, HELP_TEXT_SIZE_SP, mRes.getDisplayMetrics());
        float ratio = (float) targetPX / icon.getIntrinsicHeight();
        int targetWidth = Math.round(icon.getIntrinsicWidth() * ratio);

        // The vertical bounds run from -target/2 to +target/2, so the image is centered on y = 0
        // rather than hanging from it.
        icon.setBounds(0, targetPX / -2, targetWidth, targetPX / 2);

        return icon;
    }

}
