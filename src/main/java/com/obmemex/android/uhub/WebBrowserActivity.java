/*
 * Hosts a WebView that loads the "url" extra and follows links inside itself. Page loads are
 * tracked through three callbacks: a progress bar, the page title, and a scale value pushed into
 * the page by script. Whenever a starting URL contains closeUrl, the activity finishes and opens
 * the dashboard or the login screen. For browse type 4, a background thread counts seconds after
 * the first page finishes and posts each count to countHandler, which shows it as the title. When
 * the count reaches the interval, the handler opens either a chained page in a new instance of
 * this activity or the dashboard. onDestroy stops the thread and drops any queued messages.
 */
package com.obmemex.android.uhub;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebBrowserActivity extends FolderBaseActivity{
    
	private WebView myWebView;
    private int browseType;
    Handler countHandler ;
    
    /**
     * Reference page width in pixels; getScale fits this width to the screen.
     */
    private static final int PAGE_WIDTH = 640;
    private ProgressDialog progressDialog;
    /**
     * Substring that ends the session when it appears in a starting URL. It is replaced by the
     * "close_url" extra and restored if that extra is missing.
     */
    private String closeUrl = "lljlsdoic)023423";
    /**
     * Scale sent to the page's setFixedScale script after every load. It stays at 1.0 until the
     * first onScaleChanged call.
     */
    private float adjustedScale = 1.0f;
    
    boolean isFirstTimeScale=true;
    private boolean hasNextMessage = false;
    private String nextUrl = "";
    
    /**
     * Number of seconds to count before leaving the page; used only when browseType is 4.
     */
    private int suspendInterval=0;
    private Thread countThread;
    private String nextCloseUrl = "lljlsdoic)023423";
    
	 private int webPageWidth,nextBrowseType;
	
    private static final String TAG = WebBrowserActivity.class.getName();
         
    /**
     * Screen width divided by PAGE_WIDTH, times 100, truncated: a 480-pixel-wide screen gives
     * 480/640*100 = 75, so setInitialScale(75).
     */
    private int getScale(){    	
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();        	      
    	//get screen width
    	int width = display.getWidth();
    	
    	Double val = new Double(width)/new Double(PAGE_WIDTH);
    	val = val * 100d;
    	return val.intValue();
    }

	   /** Called when the activity is first created. */
	  @Override
	  @SuppressWarnings("static-access")
  protected void onCreate(Bundle savedInstanceState){
	    super.onCreate(savedInstanceState);
	    
	    // Browse type 3 makes a close-URL match go to the dashboard instead of login, and 4 starts
	    // the countdown; any other value closes to login.
	    browseType = getIntent().getIntExtra("browse_type", 0);
	    closeUrl = getIntent().getStringExtra("close_url");
	    suspendInterval =getIntent().getIntExtra("interval", 0);
	    hasNextMessage = getIntent().getBooleanExtra("has_next_message", false);
	    if(hasNextMessage){
	    	nextUrl = getIntent().getStringExtra("next_url");
	    	nextBrowseType = getIntent().getIntExtra("next_browse_type", 0);
	    	nextCloseUrl = getIntent().getStringExtra("next_close_url");
	    }
	    if(closeUrl == null)
	    	closeUrl = "lljlsdoic)023423";
	    
	    // requestFeature has to be called before setContentView, or Android throws.
	    getWindow().requestFeature(Window.FEATURE_PROGRESS);
	    setContentView(R.layout.web_browser);
	    
	    myWebView = (WebView) findViewById(R.id.webview);
	    myWebView.clearCache(true);
	    myWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
	    WebSettings settings = myWebView.getSettings();
	    settings.setJavaScriptEnabled(true);	    
	    settings.setAllowFileAccess(true);	   
	
	    settings.setSupportZoom(false);
	

	    settings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
	    settings.setBuiltInZoomControls(false);
	    myWebView.setInitialScale(getScale());	   
	 
	    myWebView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				((WebView)v).getHitTestResult();
				return false;
			}
			
		});
	    // A no-argument Handler binds to the thread that creates it, so messages sent from the
	    // counter thread are handled on the UI thread. Code -2 opens the dashboard, -1 opens the
	    // chained page, and any other value shows the elapsed seconds as the title.
	    countHandler = new Handler(){
	        @Override
            public void handleMessage(Message msg) {         	
                switch(msg.what){
                case -2:
    	    		Intent intentDashboard = new Intent(WebBrowserActivity.this, DashBoardTabsActivity.class);
        			startActivity(intentDashboard);
        			finish();
                	break;
                case -1:
	 			    		    			
	    			// Only the url, browse type and close url are passed on, so the new instance
	    			// gets no interval and no further chained page.
	    			Intent intent = new Intent(WebBrowserActivity.this, WebBrowserActivity.class);
	    	        intent.putExtra("url",nextUrl);
	    	        intent.putExtra("browse_type", nextBrowseType);
	    	        intent.putExtra("close_url", nextCloseUrl);
	    	        startActivity(intent); 
	    			finish();
	    			
	    		
                	break;
                default:
	                setTitle(String.valueOf(msg.what));                    
	                break;
                }    
                super.handleMessage(msg);
            }
        };
       
	    
	    myWebView.setWebViewClient(new WebViewClient(){
	    	@Override
			public void onPageFinished(WebView view, String url) {
		    	super.onPageFinished(view, url);
			    view.loadUrl("javascript:setFixedScale(" + adjustedScale + ")");
			    
			    // count seconds up to the interval, then move on to the next page or the dashboard
			    if(browseType == 4 && countThread == null){
			    		// Started only on the first page finish with browse type 4; setting
			    		// countThread keeps later page loads from starting a second counter.
			    		Thread thread=new Thread(){
							public void run() {
								try {
									int i = 0;
									boolean over = false;
									Thread.sleep(1000);
									while(!over){
										i++;
										sendMsg(i);										
										
										// i starts at 1, so an interval of 0 is never matched and
										// the count runs until onDestroy interrupts the thread. An
										// interval of 3 posts 1, 2, 3 and then -1 or -2.
										if(i == suspendInterval) {
											over = true;
									    		if(hasNextMessage)
									    			sendMsg(-1);
									    		else
									    			sendMsg(-2);
										}
										
										Thread.sleep(1000);
									}
									
								}catch (InterruptedException e) {
									e.printStackTrace();
								}
								super.run();
							}
					};
						countThread = thread;
						thread.start();
			    }
			}
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) { 
				Log.d(TAG, "url:" + url);
				Log.d(TAG, "closeurl:" + closeUrl);
				
				// Case-insensitive substring test; a match starts the next screen and finishes
				// this one instead of continuing the load.
				if(url.toLowerCase().indexOf(closeUrl.toLowerCase()) >= 0){
					Class nextActivity = null;
					if(browseType == 3)
						nextActivity = DashBoardTabsActivity.class;
					else
						nextActivity = LoginActivity.class;
					
					Intent i = new Intent(view.getContext(), nextActivity);
					view.getContext().startActivity(i);   
					finish();
				}
				else			
					super.onPageStarted(view, url, favicon);								
			}						
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the URL in this WebView and returning true keeps every link inside the
				// activity rather than handing it to another app.
				view.loadUrl(url);
				return true;
			}
		
			public void onScaleChanged (WebView view, float oldScale, float newScale)
			{
				if(isFirstTimeScale)
				{
					isFirstTimeScale = false;

					// Computed only on the first scale change: old 0.75 and new 1.5 give
					// ceil(200)/100 + 0.01 = 2.01.
					adjustedScale = (float) (Math.ceil(newScale / oldScale * 100) / 100) + 0.01f;
			    }
			}
		});

	    myWebView.setWebChromeClient(new WebChromeClient() {
	       	    public void onProgressChanged(WebView view, int progress) {	        	     
	            // WebView progress runs 0 to 100, while the window progress feature expects 0 to
	            // 10000, hence the factor of 100.
	            getWindow().setFeatureInt(Window.FEATURE_PROGRESS, progress * 100);
	            super.onProgressChanged(view, progress);
	    	}
	    	public void onReceivedTitle(WebView view, String title) { 
	    		setTitle(title);
	    	        super.onReceivedTitle(view, title);
	    	                     
	      }
	    });
	    setProgressBarIndeterminateVisibility(true);
	    myWebView.loadUrl(getIntent().getStringExtra("url"));
	  }
	  
	  @Override
	  protected void onDestroy(){
		  // Interrupting the counter and clearing queued messages keeps a pending -1 or -2 from
		  // launching an activity after this one is gone.
		  if(countThread != null)
			  countThread.interrupt();
		  countHandler.removeCallbacksAndMessages(null);
		  super.onDestroy();
	  }
	  
	  private  void sendMsg(int i){
	     Message msg=new Message();
	     msg.what=i;
	     countHandler.sendMessage(msg);
	 }
}
