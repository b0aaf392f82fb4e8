/*
 * Shows a help page packaged in the app's assets in a WebView. setupUi, run from onCreate, finds
 * the view, and refreshUi loads the page each time it runs, so it needs that view first.
 */
package ch.cynotro.contractions.activity;

import android.os.Bundle;
import android.webkit.WebView;

import ch.cynotro.contractions.R;

public class EducationActivity extends BaseActivity
{

  private WebView webview;
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_education);
    setupUi();
  }
  
  protected void setupUi()
  {
    super.setupUi();
    webview = (WebView)findViewById(R.id.content);
  }
  
  protected void refreshUi()
  {
    super.refreshUi();

    webview.loadUrl("file:///android_asset/education.html");
  }
  
}
