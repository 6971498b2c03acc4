/*
 * Shows a modal with a title and HTML text, laid out with one of four button sets chosen by Mode.
 * The setters store their values and, once the view exists, call updateViews, which rebinds text,
 * listeners and visibilities from the current fields. Only title, text and mode are written to
 * saved state and restored in onCreate; listeners, the positive image and the long-press flag are
 * not. dismiss removes the fragment in a fragment transaction.
 */
package com.ixvavik.factory;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixvavik.factory.widgets.HTMLIconGetter;
import com.ixvavik.factory.widgets.SmartTextView;

public class FragmentModal extends Fragment
{
	// data
	private Mode mMode;
	private String mTitle;
	private String mText;
	private ViewGroup mRootView;
	private OnClickListener mNegativeListener;
	private OnClickListener mPositiveListener;
	/**
	 * -1 means no replacement image, so the yes button keeps its layout image.
	 */
	private int mPositiveRes = -1;
	private boolean mPositiveRequireLongPress = false;
	
	// this is used to get image icons
	private HTMLIconGetter mIconGetter;
	
	// mode enum
	public enum Mode
	{
		ALERT_DISMISS,
		ALERT_ACKNOWLEDGE,
		CONFIRM,
		CONFIRM_INITIAL
	}
	
	// empty constructor
	public FragmentModal() {}
	
	/**
	 * When Android recreates the fragment it uses the empty constructor, so these values come back
	 * only through the saved state read in onCreate.
	 */
	public FragmentModal(String title, String text, Mode mode)
	{
		mTitle = title;
		mText = text;
		mMode = mode;
	}
	
	/**
	 * Before onCreateView runs, mRootView is null, so the values are only stored and applied when
	 * the view is built.
	 */
	public void set(String title, String text, Mode mode)
	{
		// set the data
		mTitle = title;
		mText = text;
		mMode = mode;
		
		// update the display
		if (mRootView != null)
		{
			updateViews();
		}
	}
	
	public void setPositiveRes(int positiveRes)
	{
		mPositiveRes = positiveRes;
	}
	
	public void setNegativeListener(OnClickListener listener)
	{
		// sub data
		mNegativeListener = listener;
		
		// update views
		if (mRootView != null)
		{
			updateViews();
		}
	}
	
	public void setPositiveListener(OnClickListener listener, boolean requireLongPress)
	{
		// sub data
		mPositiveListener = listener;
		mPositiveRequireLongPress = requireLongPress;
		
		// update views
		if (mRootView != null)
		{
			updateViews();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// call super
		super.onSaveInstanceState(outState);
		
		// add data
		outState.putString("mTitle", mTitle);
		outState.putString("mText", mText);
		// The mode is saved by enum name so Mode.valueOf can parse it back in onCreate. mMode must
		// be non-null here.
		outState.putString("mMode", mMode.toString());
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// call super
		super.onCreate(savedInstanceState);
		
		// restore data
		if (savedInstanceState != null)
		{
			mTitle = savedInstanceState.getString("mTitle");
			mText = savedInstanceState.getString("mText");
			mMode = Mode.valueOf(savedInstanceState.getString("mMode"));
		}
	}
	
	// internal methods
	private String injectColors(String input)
	{
		// Each placeholder is replaced with the colour's decimal int. An opaque red such as
		// 0xFFFF0000 becomes "-65536", as the int is signed. replaceAll treats the first argument
		// as a regex, but these patterns contain no special characters.
		input = input.replaceAll("@color/red", "" + ActivityFactory.getStaticResources().getColor(R.color.red));
		input = input.replaceAll("@color/green", "" + ActivityFactory.getStaticResources().getColor(R.color.green));
		input = input.replaceAll("@color/blue", "" + ActivityFactory.getStaticResources().getColor(R.color.blue));
		input = input.replaceAll("@color/text_balance_low", "" + ActivityFactory.getStaticResources().getColor(R.color.text_balance_low));
		return input;
	}
	
	public void hideGameServicesPrompt()
	{
		// The view must already exist, since mRootView is dereferenced directly.
		mRootView.findViewById(R.id.modal_login).setVisibility(View.INVISIBLE);
	}
	
	private void updateViews()
	{
		// set strings
		SmartTextView title = (SmartTextView) mRootView.findViewById(R.id.modal_title);
		title.setTextIfNeeded(mTitle);
		SmartTextView text = (SmartTextView) mRootView.findViewById(R.id.modal_text);
		// The colour-injected text is parsed as HTML, with mIconGetter resolving image tags, and
		// then its URLs, emails, phone numbers and addresses are made clickable.
		text.setTextIfNeeded(Html.fromHtml(injectColors(mText), mIconGetter, null));
		Linkify.addLinks(text, Linkify.ALL);
		
		// create the default OnClickListner
		OnClickListener negativeListener = (mNegativeListener == null) ? new OnClickListener()
		{
			public void onClick(View v)
			{
				// play sound
				if (SettingsManager.playSounds())
				{
					SoundManager.playSound(SoundManager.SOUND_UI_TOUCH);
				}

				// close the modal
				dismiss();
			}
		} : mNegativeListener;
		
		// grab the base views
		View login = null;
		// The login view is fetched and set up only when a first sign-in prompt is due. Otherwise
		// login stays null and CONFIRM_INITIAL shows nothing extra.
		if (ActivityFactory.getActivity().getGameServices().shouldPromptForInitialSignIn())
		{
			login = mRootView.findViewById(R.id.modal_login);
			login.setVisibility(View.INVISIBLE);
			login.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					ActivityFactory.getActivity().getGameServices().onSignInButton();
				}
			});
		}
		View dismiss = mRootView.findViewById(R.id.modal_dismiss);
		dismiss.setOnClickListener(negativeListener);
		View no = mRootView.findViewById(R.id.modal_no);
		no.setOnClickListener(negativeListener);
		View acknowledge = mRootView.findViewById(R.id.modal_acknowledge);
		ImageView yes = (ImageView) mRootView.findViewById(R.id.modal_yes);
		
		// update positive button images
		if (mPositiveRes != -1)
		{
			yes.setImageResource(mPositiveRes);
		}
		
		// create positive listeners
		if (mPositiveRequireLongPress)
		{
			// create the special long press listener
			OnLongClickListener longPressListener = new OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v)
				{
					mPositiveListener.onClick(v);
					return true;
				}
			};

			// set the long press listener
			acknowledge.setOnLongClickListener(longPressListener);
			yes.setOnLongClickListener(longPressListener);
			acknowledge.setOnClickListener(null);
			yes.setOnClickListener(null);
		}
		else
		{
			// reset the long press listener
			acknowledge.setOnLongClickListener(null);
			yes.setOnLongClickListener(null);
			acknowledge.setOnClickListener(mPositiveListener);
			yes.setOnClickListener(mPositiveListener);
		}

		// change visibility and listerners based on mode
		switch (mMode)
		{
			case ALERT_DISMISS:
				// show the dismiss button
				dismiss.setVisibility(View.VISIBLE);
				acknowledge.setVisibility(View.INVISIBLE);
				no.setVisibility(View.INVISIBLE);
				yes.setVisibility(View.INVISIBLE);
				
				// reset listeners (background closes the view, one button shown)
				AccessibilityHelper.setDescription(dismiss, R.string.accessibility_button_dismiss);
				mRootView.setOnClickListener(negativeListener);
				break;

			case ALERT_ACKNOWLEDGE:
				dismiss.setVisibility(View.INVISIBLE);
				acknowledge.setVisibility(View.VISIBLE);
				no.setVisibility(View.INVISIBLE);
				yes.setVisibility(View.INVISIBLE);
				
				// reset listeners (background closes the view, one button shown)
				AccessibilityHelper.setDescription(acknowledge, R.string.accessibility_button_dismiss);
				mRootView.setOnClickListener(negativeListener);
				break;
				
			// There is no break, so CONFIRM_INITIAL shows the login view and then falls into the
			// same two-button setup as CONFIRM.
			case CONFIRM_INITIAL:
				if (login != null)
				{
					login.setVisibility(View.VISIBLE);
				}
			case CONFIRM:
				dismiss.setVisibility(View.INVISIBLE);
				acknowledge.setVisibility(View.INVISIBLE);
				no.setVisibility(View.VISIBLE);
				yes.setVisibility(View.VISIBLE);
				
				// reset listeners (background will not close view, two buttons always shown)
				AccessibilityHelper.setDescription(no, R.string.accessibility_button_cancel);
				AccessibilityHelper.setDescription(yes, R.string.accessibility_button_accept);
				// In the confirm modes a tap on the background does nothing, so only no or yes
				// closes or accepts.
				mRootView.setOnClickListener(null);
				break;
		}
	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// create the icon getter
		mIconGetter = new HTMLIconGetter(container.getResources());
		
		// Inflate the layout for this fragment
		mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_modal, container, false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			// On API 21 and later the maximum Z draws the modal above its sibling views.
			mRootView.setZ(Float.MAX_VALUE);
		}
		
		// update the UI
		updateViews();
		
		// Return it
		return mRootView;
	}
	
	// methods
	public void dismiss()
	{
		// Uses the fragment manager that holds this fragment and plays the close transition when
		// removing it.
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.remove(this);
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
		transaction.commit();
	}
}
