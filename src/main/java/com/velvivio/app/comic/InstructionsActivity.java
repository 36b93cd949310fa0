/*
 * Shows the instructions layout and records in Prefs that it was seen, so shouldShow reports false
 * afterwards.
 */
package com.velvivio.app.comic;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.velvivio.app.R;
import com.velvivio.app.utils.Prefs;

public class InstructionsActivity extends FragmentActivity
{
  @Override
  public void onCreate(final Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    setContentView(R.layout.activity_instructions);
    
    Prefs.get().setHasSeenInstructions();
  }
  
  public static boolean shouldShow()
  {
    return !Prefs.get().hasSeenInstructions();
  }
}
