/*
 * Base class for tab screens that show a help or tutorial modal and find it again after the
 * fragment is recreated, using a tag built per tab. onResume picks up any modal already attached
 * and rewires its button, then opens the tutorial if this tab's setting flag is still on. showHelp
 * chooses tutorial or help text from that same flag, reuses or creates the modal, and attaches it
 * to mRootView's container only if it is not already added. Closing the modal with its button or
 * with Back clears the flag, so the tutorial appears only once.
 */
package com.ixvavik.factory;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;

public abstract class TabFragment extends Fragment {

	protected FragmentModal mHelpModal;
	protected ViewGroup mRootView;
	
	@Override
	public void onResume(){
		super.onResume();

		// A modal restored by the fragment manager keeps its tag but has no click listener here,
		// so the button is wired again.
		Fragment f = getFragmentManager().findFragmentByTag(getHelpFragmentTag());
		if(null != f){
			mHelpModal = (FragmentModal) f;
			addHelpListeners();
		}
		
		if(SettingsManager.shouldShowTutorial(getTabIndex()))
			showHelp();
	}
	
    private String getHelpFragmentTag() {
		// For example, tab index 2 gives "tab_help_2", so each tab's modal stays separate.
		return "tab_help_" + getTabIndex();
	}
    
    private void addHelpListeners(){
    	mHelpModal.setPositiveListener(new View.OnClickListener(){
    		public void onClick(View v){
   				if(SettingsManager.playSounds()){
       				SoundManager.playSound(SoundManager.SOUND_UI_TOUCH);
   				}
    	    	hideHelp();
    		}
    	}, false);
    }
	
	public void showHelp(){
		
		String title;
		if (SettingsManager.shouldShowTutorial(getTabIndex()))
			title = getTutorialTitle();
		else
			title = getHelpTitle();
		
		String content;
		if (SettingsManager.shouldShowTutorial(getTabIndex()))
			content = getTutorialText();
		else
			content = getHelpText();
		
		if(null == mHelpModal)
			mHelpModal = new FragmentModal(title, content, FragmentModal.Mode.ALERT_ACKNOWLEDGE);
		else
			mHelpModal.set(title, content, FragmentModal.Mode.ALERT_ACKNOWLEDGE);
		
		addHelpListeners();
		
		if(!mHelpModal.isAdded()){
			FragmentTransaction t = getFragmentManager().beginTransaction();
			// mRootView must be set by the subclass before this point, because its id is the
			// container.
			t.add(mRootView.getId(), mHelpModal, getHelpFragmentTag());
			t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
	        t.commit();
		}
	}

	public void hideHelp(){
		if(isHelpShown()){
			SettingsManager.setShowTutorial(getTabIndex(), false);
			mHelpModal.dismiss();
		}
	}
	
	public boolean isHelpShown(){
		return null == mHelpModal ? false : mHelpModal.isVisible();
	}

	public boolean onBackPressed(){
		boolean result = false;
		
		if(isHelpShown()){
			hideHelp();
			result = true;
		}
		
		return result;
	}
	
	public abstract String getTutorialTitle();
	public abstract String getHelpTitle();
	public abstract String getTutorialText();
	public abstract String getHelpText();
	public abstract int getTabIndex();
}
