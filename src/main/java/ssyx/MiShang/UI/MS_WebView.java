package ssyx.MiShang.UI;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mobclick.android.MobclickAgent;

import ssyx.MiShang.R;

public class MS_WebView extends Activity {
	 private WebView webView;
     private WebSettings webSettings;

     @Override
     public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
     	// Window features have to be requested before setContentView adds content.
     	requestWindowFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.webview);
        webView = (WebView) findViewById(R.id.webview);
        //---use the webSettings enable some effects--
        webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true); // set webView can use java script.
        webSettings.setSaveFormData(true);
        webSettings.setSavePassword(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        // LOAD_NO_CACHE fetches each page from the network instead of the cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                // Taking focus on touch lets form fields in the page receive typing; returning
                // false leaves the touch to the WebView.
                webView.requestFocus();
                return false;
            }
        });

        Intent intent = getIntent();
        if (!intent.equals(null)) {
                Bundle b = intent.getExtras();
                if (b != null) {
                        // Without a "url" extra nothing loads and neither client is installed.
                        if (b.containsKey("url")) {
                                webView.loadUrl(b.getString("url"));
                                webView.setWebViewClient(new myWebClient());
                                webView.setWebChromeClient(new WebChromeClient() {
                                        @Override
                                        public void onProgressChanged(WebView view, int progress) {
                                                setTitle("页面加载中…" + progress + "%");
                                                // Activity progress runs 0 to 10000, so page
                                                // progress 42 becomes 4200; at 100 the title returns
                                                // to the app name.
                                                setProgress(progress * 100);
                                                if (progress == 100)
                                                        setTitle(R.string.app_name);
                                        }
                                });
                        }
                }
        }
    }
     @Override
             public void onResume() {
              super.onResume();
              MobclickAgent.onResume(this);
     }
     
     @Override
             public void onPause() {
              super.onPause();
              MobclickAgent.onPause(this);
     }

	private class myWebClient extends WebViewClient {
         @Override
         public boolean shouldOverrideUrlLoading(WebView view, String url) {
             view.loadUrl(url);
             return true;
         }  
         
         @Override
         public void onPageStarted(WebView view, String url, Bitmap favicon) {
	         super.onPageStarted(view, url, favicon);
		         // -1 is Activity.RESULT_OK; the intent is used only as result data carrying the
		         // matched address.
		         if (url.contains("myapp://ToLogReg")) {
			         Intent intent = new Intent(MS_WebView.this, ToLogReg.class);
			         intent.putExtra("url", url);
			         MS_WebView.this.setResult(-1, intent);
			         MS_WebView.this.finish();
		         }
         }
     }
}
