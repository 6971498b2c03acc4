package com.ixvavik.factory.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixvavik.factory.ActivityFactory;
import com.ixvavik.factory.Announce;
import com.ixvavik.factory.R;
import com.ixvavik.factory.SettingsManager;
import com.ixvavik.factory.SoundManager;
import com.ixvavik.factory.items.Item;

/**
 * A simple call out that an item has been unlocked
 */

public class UnlockAnnouncement extends RelativeLayout {

    private static final int DISPLAY_TIME_MS = 2000;

    /**
     * Cycle: HIDDEN, then IN while fading in, SHOWING once faded in, OUT while fading out, then
     * back to HIDDEN.
     */
    private State mState = State.HIDDEN;

    private ImageView mIconView;
    private SmartTextView mNameView;
    private SmartTextView mTypeView;

    public UnlockAnnouncement(Context context, AttributeSet attr) {
        super(context, attr);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only dismiss early once fully faded in
                if(mState == State.SHOWING && !(getAlpha() < 1))
                    mFadeOutRunnable.run();
            }
        });
    }

    private final Runnable mFadeOutRunnable = new Runnable() {
        @Override
        public void run() {
            // Only a fully shown callout fades out. This makes a second call, from the timer after
            // an early click dismissal, do nothing.
            if(mState == State.SHOWING) {
                mState = State.OUT;

                UtilUI.fadeOut(UnlockAnnouncement.this, UtilUI.ANIMATION_ANNOUNCE_FADE_MS, new UtilUI.OnAnimationCompleteListener() {
                    @Override
                    public void onAnimationComplete() {
                        mState = State.HIDDEN;

                        // Once hidden, ask for the next pending unlock so announcements play one
                        // after another.
                        ActivityFactory.getActivity().checkForAndAnnounceUnlock();
                    }
                });
            }
        }
    };

    public void announceUnlock(Announce announce) {
        mState = State.IN;

        // Child views are looked up once, on the first announcement.
        if(mIconView == null) {
            mIconView = (ImageView) findViewById(R.id.unlock_icon);
            mNameView = (SmartTextView) findViewById(R.id.unlock_item_name);
            mTypeView = (SmartTextView) findViewById(R.id.unlock_item_type);
        }

        String subTitle = getResources().getStringArray(R.array.label_item_types)[announce.item.getType()];
        String title;
        int itemImageResID;

        if(announce.mode == Announce.Mode.ITEM) {
            itemImageResID = UtilUI.getItemImageResID(ActivityFactory.getStaticApplicationContext(), announce.item);
            title = announce.item.getName();
        } else {
            // Bulk unlocks use a group image: supplies get the supply image, any other type the
            // tier 1 image.
            itemImageResID = announce.item.getType() == Item.TYPE_SUPPLY ? R.drawable.item_image_all_supply : R.drawable.item_image_all_tier_1;
            title = getResources().getString(R.string.label_unlock_bulk);
        }

        // Set the icon to invisible while image sets, looks much better on fade in than instant image.
        mIconView.setVisibility(INVISIBLE);
        new AsyncSetImage(mIconView, itemImageResID).go();
        mNameView.setTextIfNeeded(title);
        mTypeView.setTextIfNeeded(subTitle);

        UtilUI.fadeIn(this, UtilUI.ANIMATION_ANNOUNCE_FADE_MS, new UtilUI.OnAnimationCompleteListener() {
            @Override
            public void onAnimationComplete() {
                mState = State.SHOWING;
            }
        });

        if(SettingsManager.playSounds())
            SoundManager.playSound(SoundManager.SOUND_DISCOVERY);

        // Auto-dismiss after 2000 ms. If the fade-in has not finished by then, the state is still
        // IN and this does nothing. An earlier announcement's timer is dropped first.
        removeCallbacks(mFadeOutRunnable);
        postDelayed(mFadeOutRunnable, DISPLAY_TIME_MS);
    }

    private enum State {HIDDEN, IN, SHOWING, OUT}
}
