/*
 * Runs a landscape skin shop in which each of seven skins is shown as a tile in a horizontal
 * scroller, with its price or best time loaded from the "PopitGameStats" preferences. Tapping a
 * tile either buys it with skin points after a confirm dialog, selects it, or starts the game if
 * it is already selected. On return from the game, onActivityResult reloads the stats, rebuilds
 * the tiles, counts launches toward showing an ad, and offers a Facebook feed post for a new high
 * score. In-app billing adds 60 skin points per purchase through MyPurchaseObserver, which is
 * registered in onStart and unregistered in onStop. The Facebook session set up in onCreate is
 * reused by onReportScore, which posts through a WebDialog.
 */
package com.prireza.android.Popit.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prireza.android.Popit.R;
import com.prireza.android.Popit.billing.BillingService;
import com.prireza.android.Popit.billing.Consts;
import com.prireza.android.Popit.billing.PurchaseObserver;
import com.prireza.android.Popit.billing.ResponseHandler;
import com.prireza.android.Popit.constants.Constants;
import com.prireza.android.Popit.fb.FBApplication;
import com.prireza.android.Popit.utils.Analytics;
import com.prireza.android.Popit.utils.Sounds;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.facebook.widget.WebDialog;
import com.nwzbgrpkqiy.AdController;

public class PopitSkins extends Activity {

	
	/*SKINS - member*/
	private int numOfSkins = 7;
	/**
	 * Sized by numOfSkins, but onCreate fills the seven slots one by one and getGameStat reads
	 * seven price keys one by one, so changing the count means editing those lines too.
	 */
	private Bitmap[] skinBitmaps = new Bitmap[numOfSkins];
	private Resources res;
	/**
	 * The tile tapped most recently; the confirm dialog reads it when its buttons are pressed
	 * rather than when it is built, so a cached dialog still acts on the current tile.
	 */
	protected MyImageView candidateMiv;
	
	

	private HorizontalScrollView scroller;
	/**
	 * skinChoise is the index of the selected skin, and skinPoints is the spendable balance; both
	 * are mirrored in the preferences through prefEditor.
	 */
	private int screenWidth, skinChoise, skinPoints;
	/**
	 * A price of 0 means the skin is free or already bought; any positive price shows as "N SP"
	 * and makes a tap open the buy flow. highScoreArr holds seconds, and 0 means no score.
	 */
	private int[] pricesArr, highScoreArr;
	private TextView skinPointsText;
	private LinearLayout scrollLayout;
	private Button skinHeader, purchaseButton;
	private Typeface skinTypeFace;
	SharedPreferences gameStats, adCounter;
	SharedPreferences.Editor prefEditor;
	/**
	 * Once set by a refund, this blocks every priced skin, since the click handler then shows the
	 * no-points dialog whatever the balance.
	 */
	private boolean isRefunded; 
	
	private AdController myController;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window w = getWindow();
		w.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The padding and fading sizes below are fractions of the landscape width read after this
		// request.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.skins);

		// SHOPPE
		scroller = (HorizontalScrollView) findViewById(R.id.scroller);
		skinPointsText = (TextView) findViewById(R.id.skinpointstext);
		scrollLayout = (LinearLayout) findViewById(R.id.scrollLayout);
		skinHeader = (Button) findViewById(R.id.skinHeader);
		purchaseButton = (Button) findViewById (R.id.purchaseButton);
		
		// Get the custom font
		skinTypeFace = Typeface.createFromAsset(getAssets(), "fonts/aver.ttf");
		// Display the text in a custom font
		skinHeader.setTypeface(skinTypeFace);
		skinPointsText.setTypeface(skinTypeFace);

		// stats
		getGameStat();

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;

		// for horizontal paralax effect
		scroller.setHorizontalFadingEdgeEnabled(true);
		// The fading edge is a quarter of the screen and the side padding is a fifth, so with a
		// 1000 px width, edges fade over 250 px and 200 px insets sit on each side.
		scroller.setFadingEdgeLength(screenWidth / 4);

		scroller.setPadding(screenWidth / 5, 0, screenWidth / 5, 0);
		scroller.setSmoothScrollingEnabled(true);
		scroller.setHorizontalScrollBarEnabled(true);
		scroller.setScrollBarStyle(scroller.SCROLLBARS_INSIDE_INSET);

		// skin points
		skinPointsText.setText(getResources().getString(
				R.string.skinpointsfooter)
				+ skinPoints);

		// initiate resources
		res = getResources();
		// Slot i must match the tile index, because buildScorller uses skinBitmaps[i] and price
		// and score index i for the same tile.
		skinBitmaps[0] = BitmapFactory.decodeResource(res, R.drawable.sk0);
		skinBitmaps[1] = BitmapFactory.decodeResource(res, R.drawable.sk1);
		skinBitmaps[2] = BitmapFactory.decodeResource(res, R.drawable.sk2);
		skinBitmaps[3] = BitmapFactory.decodeResource(res, R.drawable.sk3);
		skinBitmaps[4] = BitmapFactory.decodeResource(res, R.drawable.sk4);
		skinBitmaps[5] = BitmapFactory.decodeResource(res, R.drawable.sk5);
		skinBitmaps[6] = BitmapFactory.decodeResource(res, R.drawable.sk6);

		// Needs the stats and screenWidth loaded above, because the tiles use skinChoise, the
		// prices, the high scores and screenWidth-based padding.
		buildScorller();
		
		// select the chosen skin and scroll to it once laid out
		scroller.getViewTreeObserver().addOnGlobalLayoutListener(
	            new ViewTreeObserver.OnGlobalLayoutListener() {
	                @Override
	                public void onGlobalLayout() {
	                	// Child widths are zero until layout, so the first layout pass is the
	                	// earliest point where the click can mark the chosen tile and the scroll
	                	// can be computed; the listener removes itself so this runs once.
	                	scrollLayout.getChildAt(skinChoise).performClick();
	                	scroller.getViewTreeObserver().removeGlobalOnLayoutListener(this);
	                	// Centres the chosen tile in the padded viewport, assuming equal tile
	                	// widths: with tiles 200 wide, scroller 1000, padding 200 and skinChoise
	                	// 3, x = 600 - (1000 - 400 - 200) / 2 = 400.
	                	scroller.scrollTo(skinChoise*scrollLayout.getChildAt(0).getWidth() - (scroller.getWidth()-scroller.getPaddingLeft()*2-scrollLayout.getChildAt(skinChoise).getWidth())/2  , 0);
	                }
	            });
		
		//BILLING
		// Create the handler for the Ui thread
	    mHandler = new Handler();
	    // Create the purchase observer
	    mPurchaseObserver = new MyPurchaseObserver(mHandler);
	    
	    // The service needs the context before any billing call, and the observer is registered
	    // here so responses arriving before onStart are handled.
	    mBillingService = new BillingService();
        mBillingService.setContext(this);
        ResponseHandler.register(mPurchaseObserver);
        
        //remove buy button if not able to bill
        try{
	        // Hides the buy button on a synchronous false; a later onBillingSupported(false) in
	        // the observer hides it too, and an exception leaves it visible.
	        if (!mBillingService.checkBillingSupported()) {
	            purchaseButton.setVisibility(View.GONE);
	        } 
        }catch(Exception e){ e.printStackTrace(); }
        
		//FB
        // start Facebook Login
        Session session = Session.getActiveSession();
        // Only builds a session when none is active: it restores from saved state if possible,
        // else makes a fresh one, and opens silently only when a cached token was loaded.
        if (session == null) {
            if (savedInstanceState != null) {
                session = Session.restoreSession(this, null, statusCallback, savedInstanceState);
            }
            if (session == null) {
                session = new Session(this);
            }
            Session.setActiveSession(session);
            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
                session.openForRead(new Session.OpenRequest(this)
                        .setCallback(statusCallback));
            }
        }
        application = (FBApplication) getApplication();
	}

	
	/**
	 * Rebuilds every tile from scratch, so it can be called again after stats change. Each tile is
	 * a RelativeLayout whose child 0 is the image, child 1 the price text if priced, and the next
	 * child the best time if any; setSkin and buySkin rely on this order.
	 */
	private void buildScorller() {
		scrollLayout.removeAllViews();
		for (int i = 0; i < numOfSkins; i++) {

			RelativeLayout.LayoutParams rlparams = new RelativeLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			rlparams.addRule(RelativeLayout.CENTER_IN_PARENT);
			
			RelativeLayout rl = new RelativeLayout(this);
			rl.setLayoutParams(rlparams);
			
			// Every image gets id 2, which is only unique inside its own RelativeLayout, and that
			// is where the BELOW and ALIGN_LEFT rules for the score label are resolved.
			MyImageView myImageView = new MyImageView(this, i);
			// The high score label below is placed by this id.
			myImageView.setId(2);
			myImageView.setImageBitmap(skinBitmaps[i]);
			// The marked background only reflects skinChoise at build time; setSkin repaints all
			// tiles when the choice changes.
			if (skinChoise == i) {
				myImageView.setBackgroundResource(R.drawable.skinoptmark);
			} else {
				myImageView.setBackgroundResource(R.drawable.skinopt);
			}
			// set padding to allow for item focus
			myImageView.setPadding(screenWidth / 25, 0, screenWidth / 25, 0);
			// Buy, select or play the skin on click
			myImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// Buy if need to buy otherwise select
					candidateMiv = (MyImageView) v;
					// Four outcomes: priced, affordable and not refunded opens the confirm dialog;
					// priced otherwise shows no-points; free and already selected starts the game;
					// free and not selected becomes the selection.
					if (pricesArr[candidateMiv.index] > 0) {
						if (!((skinPoints < pricesArr[candidateMiv.index])||(isRefunded))) {
							Analytics.trackEvent("Clicks", "BuySkin", "buy_skin_offer_" + candidateMiv.index, pricesArr[candidateMiv.index]);
							showDialog(DIALOG_YES_NO_MESSAGE);
						} else {
							showDialog(DIALOG_NO_POINTS);
						}
					} else {
						// A second tap on the selected skin starts the game for a result, so
						// onActivityResult runs when the game returns.
						if (skinChoise == candidateMiv.index) {
							Analytics.trackEvent("Clicks", "Button", "page_play_" + skinChoise, 1);
							Sounds.playSound(2);
							// start the game activity
							Intent intent = new Intent(
									"com.prireza.android.Popit.activities.PopitGame");
							PopitSkins.this
									.startActivityForResult(intent, 0);
						} else {
							setSkin(candidateMiv);
						}
					}
				}
			});
			
			rl.addView(myImageView);
			
			//add prices if needed
			if (pricesArr[i] > 0){
				// The price label has no position rule other than centring, so it sits on top of
				// the image.
				TextView tv = new TextView(this);
				tv.setText(pricesArr[i] + " SP");
				tv.setTextAppearance(this, R.style.pricestyle);
				tv.setTypeface(skinTypeFace);
				
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				        RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.CENTER_HORIZONTAL);
				params.addRule(RelativeLayout.CENTER_VERTICAL);
				
				rl.addView(tv, params);
			}
			//add high score if needed
			if (highScoreArr[i] >0) {
				TextView tvs = new TextView(this);
				//format high score
				int seconds = highScoreArr[i] % 60;
				// Seconds become m:ss with a padded second field, so 125 gives "2:05" and 600
				// gives "10:00".
				int minutes = highScoreArr[i] / 60;
				String highScoreValue = minutes + ":";
				// add zero
				if (seconds < 10) {
					highScoreValue += "0";
				}
				highScoreValue += seconds;
				
				tvs.setText(highScoreValue);
				tvs.setTextAppearance(this, R.style.highscorestyle);
				tvs.setTypeface(skinTypeFace);
				tvs.setBackgroundColor(Color.WHITE);
				
				RelativeLayout.LayoutParams paramsS = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				        RelativeLayout.LayoutParams.WRAP_CONTENT);
				// Places the best time under the image, left edges aligned.
				paramsS.addRule(RelativeLayout.BELOW, myImageView.getId());
				paramsS.addRule(RelativeLayout.ALIGN_LEFT, myImageView.getId());
				
				rl.addView(tvs, paramsS);
			}
			
			// Tiles are added in index order, so scrollLayout child i is skin i, which setSkin,
			// buySkin and the scroll maths depend on.
			scrollLayout.addView(rl);
		}

	}

	/**
	 * Carries the skin index so that click handlers can map a tapped view back into the arrays.
	 */
	public class MyImageView extends ImageView {
		public int index;

		public MyImageView(Context context, int i) {
			super(context);
			index = i;
		}
	}
	
	/**
	 * The ids 0, 1, 1001 and 1002 are all handled by onCreateDialog; other ids get null.
	 */
	protected final static int DIALOG_YES_NO_MESSAGE = 0;
	protected final static int DIALOG_NO_POINTS = 1;

	/**
	 * Built once per id through showDialog and then reused, which is why the confirm buttons read
	 * candidateMiv at press time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_YES_NO_MESSAGE:
			// OK logs an event and calls buySkin on the current candidate; Cancel only logs.
			dialog = new AlertDialog.Builder(PopitSkins.this)
					.setTitle(
							getResources().getString(
									R.string.alert_dialog_two_buttons_title))
					.setPositiveButton(
							getResources().getString(
									R.string.alert_dialog_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									Analytics.trackEvent("Clicks", "BuySkin", "buy_skin_ok_" + candidateMiv.index, pricesArr[candidateMiv.index]);
									/* User clicked OK: buy the skin */
									buySkin(candidateMiv);
								}
							})
					.setNegativeButton(
							getResources().getString(
									R.string.alert_dialog_cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									/* User clicked Cancel */
									Analytics.trackEvent("Clicks", "BuySkin", "buy_skin_cancel_" + candidateMiv.index, pricesArr[candidateMiv.index]);
								}
							}).create();
			break;
		case DIALOG_NO_POINTS:
			// Also shown for refunded users, because the click handler routes them here.
			dialog = createDialog(this, R.string.no_points_title, R.string.no_points_message);
			break;
			//BILLING DIALOGS
			case DIALOG_CANNOT_CONNECT_ID:
	        	dialog = createDialog(this, R.string.cannot_connect_title,
	        			R.string.cannot_connect_message);
	        	break;
	        case DIALOG_BILLING_NOT_SUPPORTED_ID:
	        	dialog = createDialog(this, R.string.billing_not_supported_title,
	        			R.string.billing_not_supported_message);
	        	break;
		default:
			dialog = null;
		}
		return dialog;
	}

	/**
	 * Builds a warning dialog that cannot be dismissed by back, only by its OK button.
	 */
	static Dialog createDialog(Activity activity, int titleId, int messageId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		return builder.setTitle(titleId)
			.setIcon(android.R.drawable.stat_sys_warning)
			.setMessage(messageId)
			.setCancelable(false)
			.setPositiveButton(android.R.string.ok, null)
			.create();
	}
	
	/**
	 * Reads every stat into fields and replaces pricesArr and highScoreArr each time, so it also
	 * serves as the reload after a game. Price keys are 1-based and score keys 0-based.
	 */
	private void getGameStat(){
		gameStats = getSharedPreferences("PopitGameStats",
				Context.MODE_PRIVATE);
		prefEditor = gameStats.edit();
		skinPoints = gameStats.getInt("skinPoints", 0);
		skinChoise = gameStats.getInt("skinChoise", 0);
		isRefunded = gameStats.getBoolean("isRefunded", false);
		
		pricesArr = new int[numOfSkins];
		// A stored price overrides the resource default, so a bought skin stays at 0 once buySkin
		// writes it.
		pricesArr[0] = gameStats.getInt("skinprice1", getResources().getInteger(R.integer.skin1price));
		pricesArr[1] = gameStats.getInt("skinprice2", getResources().getInteger(R.integer.skin2price));
		pricesArr[2] = gameStats.getInt("skinprice3", getResources().getInteger(R.integer.skin3price));
		pricesArr[3] = gameStats.getInt("skinprice4", getResources().getInteger(R.integer.skin4price));
		pricesArr[4] = gameStats.getInt("skinprice5", getResources().getInteger(R.integer.skin5price));
		pricesArr[5] = gameStats.getInt("skinprice6", getResources().getInteger(R.integer.skin6price));
		pricesArr[6] = gameStats.getInt("skinprice7", getResources().getInteger(R.integer.skin7price));
		
		//highscores
		highScoreArr = new int[numOfSkins];
		for (int i=0; i<numOfSkins; i++){
			highScoreArr[i] = gameStats.getInt("high_score_"+i, 0);
		}
	}

	/**
	 * Runs when the game activity returns, since nothing else here starts one for a result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent i) {
		super.onActivityResult(requestCode, resultCode, i);
		// The game may have changed points, the choice, prices or best times, so stats are read
		// again before the UI is refreshed.
		getGameStat();
		skinPointsText.setText(getResources().getString(
				R.string.skinpointsfooter)
				+ skinPoints);
		scroller.scrollTo(skinChoise*scrollLayout.getChildAt(0).getWidth() - (scroller.getWidth()-scroller.getPaddingLeft()*2-scrollLayout.getChildAt(skinChoise).getWidth())/2  , 0);
		// Rebuilding picks up new best times and the current choice marker.
		buildScorller();
		
		// menu launch count
		adCounter = getSharedPreferences("adCounter",
		Context.MODE_PRIVATE);
		// Counts returns from the game in a separate preferences file.
		SharedPreferences.Editor editor = adCounter.edit();
		long menu_launch_count = adCounter.getLong("menu_launch_count", 0);
		menu_launch_count++;
		editor.putLong("menu_launch_count", menu_launch_count);
		
		// From the fifth return on, free-version users get an ad load; the count is only reset
		// when the ad is created without throwing, so a failure retries on the next return.
		if (menu_launch_count >= MENU_LAUNCHES_UNTIL_PROMPT) {	
			boolean isFreeVersion = gameStats.getBoolean("isFreeVersion", true);
			if (isFreeVersion) {
				try {
					myController = new AdController(PopitSkins.this, "YOUR_AD_APP_ID");
					myController.loadAd();
					editor.putLong("menu_launch_count", 0);
				} catch (Exception e) {
					Log.w(TAG, "failed to create ads"+e.toString());
					e.printStackTrace();
				}
			}
		}
		
		//facebook
		session = Session.getActiveSession();
		// -1 means no new high score; otherwise it is the skin index whose best time was just set.
		highScoreSkinNumber = gameStats.getInt("is_high_score", -1);
		// offer to share a new high score if logged in
		if (((highScoreSkinNumber > -1)&&(session != null && session.isOpened()))) {
			showFBPostDialog();
		}
		// reset the high score flags
		prefEditor.putInt("is_high_score", -1);
		// Both flags are cleared whether or not the post dialog was shown, so each high score
		// prompts at most once.
		prefEditor.putBoolean("is_high_Score_eMax", false);
		prefEditor.commit();
		editor.commit();
	}

	/**
	 * Clears the mark from child 0 of every tile, marks the tapped one and saves the index so it
	 * survives restarts.
	 */
	private void setSkin(MyImageView miv){

		//MARK THE SKIN AND SAVE THE CHOISE
		//unmark all
		for (int k=0; k< scrollLayout.getChildCount(); k++){
			((RelativeLayout) scrollLayout.getChildAt(k)).getChildAt(0).setBackgroundResource(R.drawable.skinopt);
			
		}
		//mark the selected one
		miv.setBackgroundResource(R.drawable.skinoptmark);
		skinChoise = miv.index;
		prefEditor.putInt("skinChoise", skinChoise);
		prefEditor.commit();
	}
	
	/**
	 * Only reached after the click handler found the balance sufficient, so points do not go
	 * negative from this path.
	 */
	private void buySkin(MyImageView miv){
		//charge points
		skinPoints -= pricesArr[miv.index];
		pricesArr[miv.index] = 0;
		// Uses index+1 to match the 1-based keys read in getGameStat; the price label is then
		// removed as child 1, which only exists while the price is positive.
		prefEditor.putInt("skinprice"+(miv.index+1), 0);
		prefEditor.putInt("skinPoints", skinPoints);
		prefEditor.commit();
		//remove the "Price" text
		((RelativeLayout) scrollLayout.getChildAt(miv.index)).removeViewAt(1);
		//modify shop points
		skinPointsText.setText(getResources().getString(R.string.skinpointsfooter)+skinPoints);
		//set skin
		setSkin(miv);
	}
	
	/**
	 * Closes the shop with RESULT_OK and an empty intent.
	 */
	public void done(View v) {
		Sounds.playSound(1);

		Intent i = new Intent();
		setResult(RESULT_OK, i);
		finish();
	}
	
	public void purchase (View v) {
		// Asks billing for the first catalog item with "60sp" as payload; a false return shows the
		// not-supported dialog, and points are only added later when the observer sees PURCHASED.
		Sounds.playSound(1);
    	//Purchase the 60sp product id
    	if (!mBillingService.requestPurchase(Constants.CATALOG[0].sku, "60sp")) { showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID); }
	}
	
	 @Override
	    protected void onRestart() {
	        super.onRestart();
	    }

	    @Override
	    protected void onStart() {
	        super.onStart();
	        // Paired with the unregister in onStop, so purchase callbacks only reach the UI while
	        // the activity is visible.
	        ResponseHandler.register(mPurchaseObserver);
	    }

	    @Override
	    protected void onResume() {
	        super.onResume();
	    }

	    @Override
	    protected void onPause() {
	        super.onPause();
	    }

	    @Override
	    protected void onStop() {
	        super.onStop();
	        ResponseHandler.unregister(mPurchaseObserver);
	    }

	    @Override
	    protected void onDestroy() {
	        super.onDestroy();
	        try{
	        	// The ad controller exists only if an ad was loaded in onActivityResult.
	        	if (myController != null) myController.destroyAd();
	        }catch(Exception e){ e.printStackTrace();}
	        // Unbind from the Market application, and free the resources
	        // associated with the service connection
	        if (mBillingService != null){
	        	// Releases the billing service binding made for this activity.
	        	mBillingService.unbind();
	        }
	    }

//BILLING
	    private static final String TAG = "PopitSkins";

	    /**
	     * Kept apart from the 0 and 1 shop dialog ids so onCreateDialog can tell them apart.
	     */
	    protected static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 1002;
	    protected static final int DIALOG_CANNOT_CONNECT_ID = 1001;

	    protected boolean approvePurchase;
		private Handler mHandler;
		private BillingService mBillingService;
	    private PurchaseObserver mPurchaseObserver;

	    /**
	     * Restore the pending request flag if it has previously been saved.
	     */
	    @Override
	    protected void onRestoreInstanceState(Bundle savedInstanceState) {
	        super.onRestoreInstanceState(savedInstanceState);
	        // Keeps the current value when the bundle has no entry for the key.
	        pendingRequest = savedInstanceState.getBoolean(PENDING_REQUEST_BUNDLE_KEY, pendingRequest);
	    }
	    
	    /**
	     * A {@link PurchaseObserver} is used to get callbacks when Android Market sends
	     * messages to this application so that we can update the UI.
	     */
	    private class MyPurchaseObserver extends PurchaseObserver {
	        /**
	         * The handler created on the UI thread in onCreate lets these callbacks update views
	         * directly.
	         */
	        public MyPurchaseObserver(Handler handler) {
	            super(PopitSkins.this, handler);
	        }

	        @Override
	        public void onBillingSupported(boolean supported) {
	            // A true result changes nothing; false both warns and hides the buy button.
	            if (!supported) {
	                showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
	                purchaseButton.setVisibility(View.GONE);
	            }
	        }

	        @Override
	        public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
	                int quantity, long purchaseTime, String developerPayload) {
	            //Analytics
				Analytics.trackEvent("Billing", "Change", ((purchaseState == Consts.PurchaseState.PURCHASED)?("Billing_PURCHASED_"+itemId):((purchaseState == Consts.PurchaseState.CANCELED)?("Billing_CANCELED_"+itemId):((purchaseState == Consts.PurchaseState.REFUNDED)? "Billing_REFUNDED_"+itemId: "UNKNOWN..."))), 1);
	            // Every PURCHASED report adds a fixed 60 points, saves them, marks the user as no
	            // longer free, which stops the ad path, and refreshes the footer.
	            if (purchaseState == Consts.PurchaseState.PURCHASED) {
	            	skinPoints += 60;
	            	prefEditor.putInt("skinPoints", skinPoints);
	            	prefEditor.putBoolean("isFreeVersion", false);
	            	prefEditor.commit();
	            	skinPointsText.setText(getResources().getString(R.string.skinpointsfooter)+skinPoints);
	            }else if (purchaseState == Consts.PurchaseState.REFUNDED) {
	            	// Only sets the flag; points already credited stay in the balance.
	            	isRefunded = true;
	            	prefEditor.putBoolean("isRefunded", isRefunded);
	            	prefEditor.commit();
	            }
	        }

	        @Override
	        public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
	                Consts.ResponseCode responseCode) {
	            //Analytics
				Analytics.trackEvent("Billing", "Response", ((responseCode == Consts.ResponseCode.RESULT_OK)?"Billing_RESULT_OK":((responseCode == Consts.ResponseCode.RESULT_USER_CANCELED)?"Billing_RESULT_USER_CANCELED":"Billing_RESULT_FAILED...")), 1);
	        }

	        @Override
	        public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
	                Consts.ResponseCode responseCode) {
	            if (responseCode == Consts.ResponseCode.RESULT_OK) {
	                // Update the shared preferences so that we don't perform
	                // a RestoreTransactions again.
	                SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
	                // Written to this activity's own preferences, not to the game stats file.
	                SharedPreferences.Editor edit = prefs.edit();
	                edit.putBoolean("db_initialized", true);
	                edit.commit();
	            }
	        }
	    }


//FB
private FBApplication application;
Session session;

boolean pendingRequest;

private final static int MENU_LAUNCHES_UNTIL_PROMPT = 5;
private int highScoreSkinNumber = 0;

private WebDialog dialog = null;
private String dialogAction = null;
private Bundle dialogParams = null;

/**
 * Only logs session changes; the login flow in onReportScore uses its own callback.
 */
private Session.StatusCallback statusCallback = new SessionStatusCallback();

/**
 * Key under which onRestoreInstanceState looks up pendingRequest.
 */
static final String PENDING_REQUEST_BUNDLE_KEY = "com.prireza.android.Popit.activities.PopitSkins:PendingRequest";
	
	private class SessionStatusCallback implements Session.StatusCallback {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
        	Log.w("SessionStatusCallback", session.toString());
            if (exception != null) {
            	Log.w("SessionStatusCallback", exception.getMessage());
            }
        }
    }
	
	/**
	 * View-signature entry point for layout click handlers, delegating to onReportScore().
	 */
	public void onReportScore(View v){
		onReportScore();
	}

    public void onReportScore() {
    	// Posts straight away if the session is open; otherwise opens it for read and only reacts
    	// to failure, showing an error and replacing the session field through createSession.
    	if (session.isOpened()){
    		sendScoreRequests();
        } else {
    		Session.StatusCallback callback = new Session.StatusCallback() {
                @Override
                public void call(Session session, SessionState state, Exception exception) {
                	if (exception != null) {
        	            new AlertDialog.Builder(PopitSkins.this)
        	                .setTitle(R.string.login_failed_dialog_title)
        	                .setMessage(exception.getMessage())
        	                .setPositiveButton(R.string.ok_button, null)
        	                .show();
                		// A fresh session is needed because a failed open leaves the old one
                		// unusable.
                		PopitSkins.this.session = createSession();
        	        }
                }
            };
            // Marks that a score post was asked for while login was in progress.
            pendingRequest = true;
            session.openForRead(new Session.OpenRequest(this).setCallback(callback));
        }
    }

    /**
     * Builds the feed parameters for the skin in highScoreSkinNumber, so it expects a valid index
     * rather than -1.
     */
    private void sendScoreRequests() {
    	Bundle params = new Bundle();
    	
    	GraphUser currentFBUser = application.getCurrentFBUser();
		//handle challenge accepted
		Session.getActiveSession();
		
		if (currentFBUser != null){
			params.putString("link", "https://brag.example/?challenge_brag="+currentFBUser.getId());
		}
		//format high score
		int seconds = highScoreArr[highScoreSkinNumber] % 60;
		// Same m:ss formatting as the tiles, so 75 seconds gives "1:15".
		int minutes = highScoreArr[highScoreSkinNumber] / 60;
		String highScoreValue = minutes + ":";
		// add zero
		if (seconds < 10) {
			highScoreValue += "0";
		}
		highScoreValue += seconds;
		
		
    	// Constants.SCREEN_NAMES is indexed by the same skin index as highScoreArr.
    	params.putString("name", "YAY!!! I've just completed the \"Poke it -  "+ Constants.SCREEN_NAMES[highScoreSkinNumber]+" \" screen in " + highScoreValue);
        params.putString("caption", "How fast is that?");
        params.putString("description", "Check it out...");
        params.putString("link", "https://play.google.com/store/apps/details?id=com.prireza.android.Popit");
        params.putString("picture", "http://ecx.images-amazon.com/images/I/71dBae6jivL._SL500_AA300_.png");

        showDialogWithoutNotificationBar("feed", params); 
        
      
    }

    /**
     * Reuses the active session unless it is missing or closed; only then builds a new one with
     * the app id from resources and makes it active.
     */
    private Session createSession() {
        Session activeSession = Session.getActiveSession();
        if (activeSession == null || activeSession.getState().isClosed()) {
            activeSession = new Session.Builder(this).setApplicationId(getString(R.string.facebook_app_id)).build();
            Session.setActiveSession(activeSession);
        }
        return activeSession;
    }

 /**
  * Shows a Facebook web dialog in full screen and records the action and parameters in fields
  * until it completes.
  */
 private void showDialogWithoutNotificationBar(String action, Bundle params) {
        dialog = new WebDialog.Builder(this, Session.getActiveSession(), action, params)
        .setOnCompleteListener(new WebDialog.OnCompleteListener() {

            @Override
            public void onComplete(Bundle values, FacebookException error) {
            	Log.w(TAG, "onComplete values "+ values);
            	Log.w(TAG, "onComplete error "+ error);
                // A cancel by the user is ignored, and any other error shows a network error toast
                // without logging out.
                if (error != null) {
                    if (error instanceof FacebookOperationCanceledException) {
                    } else {
                        showError(getResources().getString(R.string.network_error), false);
                    }
                }
                // Clearing these fields marks that no web dialog is in progress.
                dialog = null;
                dialogAction = null;
                dialogParams = null;
            }
        })
        .build();
        // The fullscreen flag goes on the dialog window because this activity is fullscreen too.
        Window dialog_window = dialog.getWindow();
        dialog_window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                               WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialogAction = action;
        dialogParams = params;
        dialog.show();
    }


	/**
	 * Shows the error as a long toast; with logout set it also closes the active session, clears
	 * its token and clears permissions on the login button if the layout has one.
	 */
	void showError(String error, boolean logout) {
        Toast toast = Toast.makeText(this, error, Toast.LENGTH_LONG);
        toast.show();
        if (logout) {
            Session session = Session.getActiveSession();
            session.closeAndClearTokenInformation();
            LoginButton loginButton = (LoginButton)findViewById(R.id.buttonLoginLogout);
            if (loginButton != null) {
                loginButton.clearPermissions();
            }
        }
    }
	
/**
 * Shows a slide-in dialog with the new best time, a share button that starts onReportScore and a
 * decline button; both buttons log, play a sound and dismiss. Needs highScoreSkinNumber to be a
 * valid skin index.
 */
public void showFBPostDialog (){
	final Dialog fbdialog = new Dialog(this, R.style.DialogSlideAnim);
	fbdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	fbdialog.getWindow().setBackgroundDrawableResource(R.drawable.fb_board_notif);
	TextView tv1 = new TextView(this);
	//format high score
	int seconds = highScoreArr[highScoreSkinNumber] % 60;
	int minutes = highScoreArr[highScoreSkinNumber] / 60;
	String highScoreValue = minutes + ":";
	// add zero
	if (seconds < 10) {
		highScoreValue += "0";
	}
	highScoreValue += seconds;

	// For skin index 2 with 95 seconds this reads the third screen name and "1:35".
	tv1.setText("YAY!!! new best score.\n \""
			+ Constants.SCREEN_NAMES[highScoreSkinNumber] + "\" in "
			+ highScoreValue + "\n");
	Button b1 = new Button(this);
	b1.setBackgroundResource(R.drawable.fb_but_share);
	b1.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			// Logs the skin index and raw seconds before starting the post.
			Analytics.trackEvent("Clicks", "fb_share_score", "share_"+highScoreSkinNumber+"_"+highScoreArr[highScoreSkinNumber], 1);
			Sounds.playSound(1);
			onReportScore();
			fbdialog.dismiss();
		}
	});

	Button b2 = new Button(this);
	b2.setText(getResources().getText(R.string.share_no));
	b2.setBackgroundColor(Color.GRAY);
	// Decline only logs and closes; no stat is changed, since the flag was already cleared in
	// onActivityResult.
	b2.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			Analytics.trackEvent("Clicks", "Upgrader",
			"Upgrade_later", 1);
			Sounds.playSound(1);
			fbdialog.dismiss();

		}
	});

	// The ids let the relative rules below refer to the buttons; tv1 sits above b1 and shares its
	// left edge.
	tv1.setId(1);
	b1.setId(3);
	b2.setId(4);

	tv1.setPadding(10, 10, 10, 10);
	tv1.setTextAppearance(this, R.style.fbNotificationstyle);
	tv1.setTypeface(skinTypeFace);

	b1.setPadding(10, 10, 10, 10);
	b2.setPadding(10, 10, 10, 10);

	RelativeLayout.LayoutParams lptv1 = new RelativeLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);

	lptv1.addRule(RelativeLayout.ABOVE, b1.getId());
	lptv1.addRule(RelativeLayout.ALIGN_LEFT, b1.getId());

	RelativeLayout.LayoutParams lpb1 = new RelativeLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);

	// Share sits at the bottom left and decline at the bottom right of the same row.
	lpb1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	lpb1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	RelativeLayout.LayoutParams lpb2 = new RelativeLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);

	lpb2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	lpb2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

	tv1.setTextColor(Color.DKGRAY);

	RelativeLayout ll = new RelativeLayout(this);

	// Side padding is 3% of screen width and bottom padding 10%, so a 1000 px screen gives 30 px
	// sides and 100 px under the buttons.
	ll.setPadding((int)(screenWidth*0.03f), 0, (int)(screenWidth*0.03f), (int)(screenWidth*0.1f));
	ll.addView(tv1, lptv1);
	ll.addView(b1, lpb1);
	ll.addView(b2, lpb2);

	fbdialog.setContentView(ll);

	// Not managed by showDialog, so each call builds and shows a new dialog.
	fbdialog.show();
}
	
}
