package com.velvivio.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the ad network, which is not part of this build: shows a plain placeholder banner
 * where the ad would be.
 */
public class AdsFragment extends android.support.v4.app.Fragment {
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_ads, container, false);
  }
}
