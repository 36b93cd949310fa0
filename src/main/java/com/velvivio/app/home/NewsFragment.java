package com.velvivio.app.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velvivio.app.Fragment;
import com.velvivio.app.R;

/**
 * Shows the app's news site. Back goes back in the page history while it can.
 */
public class NewsFragment extends Fragment {
  static final String NEWS_URL = "http://www.app-news.example/";

  private WebView web;

  public static NewsFragment newInstance() {
    NewsFragment fragment = new NewsFragment();
    fragment.setArguments(new Bundle());
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    web = (WebView) inflater.inflate(R.layout.fragment_news, container, false);
    // Links open inside the tab, so they add to the history that back walks through.
    web.setWebViewClient(new WebViewClient());
    if (savedInstanceState == null || web.restoreState(savedInstanceState) == null) {
      web.loadUrl(NEWS_URL);
    }
    return web;
  }

  @Override public void onStart() {
    super.onStart();
    // The news tab has no header of its own, so the previous tab's one is removed.
    setHeader(null);
  }

  @Override public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (web != null) {
      web.saveState(outState);
    }
  }

  @Override public boolean onBackPressed() {
    if (web != null && web.canGoBack()) {
      web.goBack();
      return true;
    }
    return false;
  }
}
