/*
 * Placeholder tab that inflates a fixed layout, reports tab index -1 and returns fixed help
 * strings. Its tutorial title and text reuse those help strings.
 */
package com.ixvavik.factory;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class FragmentComingSoon extends TabFragment {

	@Override
	public int getTabIndex(){return -1;}

	@Override
	public String getTutorialTitle(){return getHelpTitle();}
	@Override
	public String getTutorialText(){return getHelpText();}
	@Override
	public String getHelpTitle(){return "HELP: COMING SOON";}
	@Override
	public String getHelpText(){return "Blargh.";}

	@Override
	public View onCreateView(
			final LayoutInflater inflater,
			final ViewGroup container,
			final Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_coming_soon, container, false);

	}

	@Override
	public boolean onBackPressed() {

		// The back press is passed to TabFragment unchanged.
		return super.onBackPressed();

	}

}
