/*
 * Shows the fragment_layout_test layout as a tab fragment with fixed help strings, which it reuses
 * for the tutorial, and leaves back presses to the superclass.
 */
package com.ixvavik.factory;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class FragmentLayoutTest extends TabFragment
{
  @Override
  public int getTabIndex()
  {
    // Returns -1 instead of one of the tab index constants.
    return -1;
  }

  @Override
  public String getTutorialTitle()
  {
    return getHelpTitle();
  }

  @Override
  public String getTutorialText()
  {
    return getHelpText();
  }

  @Override
  public String getHelpTitle()
  {
    // The help title and text are literal strings, not loaded from resources.
    return "HELP: LAYOUT TEST";
  }

  @Override
  public String getHelpText()
  {
    return "Blargh?";
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    return inflater.inflate(R.layout.fragment_layout_test, container, false);
  }

  @Override
  public boolean onBackPressed()
  {
    return super.onBackPressed();
  }
}
