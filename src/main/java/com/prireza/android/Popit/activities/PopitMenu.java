/*
 * Runs the game's main menu. It shows the best time, toggles sound and music, opens the game,
 * tasks and skins screens, sells an in-app item, and lets a signed-in Facebook user share a new
 * record. onCreate sets up the views, restores or opens the active Facebook session and the cached
 * user and friends, and creates the billing service. onStart and onStop register and remove the
 * session callback and purchase observer as a pair. Every child screen is started for a result.
 * onActivityResult then reloads the "PopitGameStats" preferences, counts returns to the menu for
 * ads, and may offer a share dialog that leads to a feed web dialog. getGameStat must run before
 * prefEditor is used.
 */
package com.prireza.android.Popit.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prireza.android.Popit.R;
import com.prireza.android.Popit.billing.BillingService;
import com.prireza.android.Popit.billing.BillingService.RequestPurchase;
import com.prireza.android.Popit.billing.BillingService.RestoreTransactions;
import com.prireza.android.Popit.billing.Consts.PurchaseState;
import com.prireza.android.Popit.billing.Consts.ResponseCode;
import com.prireza.android.Popit.billing.PurchaseObserver;
import com.prireza.android.Popit.billing.ResponseHandler;
import com.prireza.android.Popit.constants.Constants;
import com.prireza.android.Popit.fb.FBApplication;
import com.prireza.android.Popit.services.MusicService;
import com.prireza.android.Popit.utils.Analytics;
import com.prireza.android.Popit.utils.AppRater;
import com.prireza.android.Popit.utils.Sounds;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.facebook.widget.WebDialog;
import com.google.ads.AdView;
import com.nwzbgrpkqiy.AdController;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class PopitMenu extends Activity {

	private static final String TAG = "PopitMenu";
	static boolean IsSoundEnabled = true;
	static boolean IsMusicEnabled = true;
	RelativeLayout mainlayout;
	private Button startButton,achButton, skinsButton, musicButton,soundButton,purchaseButton;
	/**
	 * Loaded by getGameStat. skinChoise is used here only as a suffix on analytics labels.
	 */
	private int skinPoints,skinChoise,highScoreMax;
	/**
	 * Best time per skin in seconds, indexed 0 to numOfSkins - 1, read from keys "high_score_0"
	 * upward.
	 */
	private int[] highScoreArr;
	/**
	 * gameStats holds game progress and purchase flags. adCounter is a separate preferences file
	 * that only counts returns to the menu.
	 */
	SharedPreferences gameStats,adCounter;
	private TextView highScoreView;
	/**
	 * Editor for gameStats, replaced on every getGameStat call. onActivityResult and
	 * MyPurchaseObserver write through it, so it is null until getGameStat has run.
	 */
	Editor prefEditor;
	private Typeface skinTypeFace;
	/**
	 * Display width in pixels, captured in onCreate and used to scale the share dialog's padding.
	 */
	private int screenWidth;
	private AdView adView;
	/**
	 * Created only in onActivityResult for the free version once the launch threshold is reached;
	 * released in onDestroy.
	 */
	private AdController myController;
	/**
	 * Returns to the menu needed before an ad load is attempted; the counter is reset to 0 only
	 * when the load call does not throw.
	 */
	private static final int MENU_LAUNCHES_UNTIL_PROMPT = 5;
	private BillingService mBillingService;
	private PurchaseObserver mPurchaseObserver;
	private Handler mHandler;
	private Button buttonLoginLogout;
	private WebDialog dialog = null;
	/**
	 * Set from the active session in onActivityResult. onReportScore reads it, which is safe only
	 * because the share dialog that calls it is shown after that assignment.
	 */
	Session session;
	/**
	 * Describe the web dialog currently on screen; set just before it is shown and cleared in its
	 * completion listener.
	 */
	private String dialogAction = null;
	private Bundle dialogParams = null;
	private Session.StatusCallback statusCallback = new SessionStatusCallback();
	/**
	 * Index of the skin whose record was just set, read from "is_high_score"; -1 means no new
	 * record.
	 */
	private int highScoreSkinNumber = 0 ;
	/**
	 * Size of highScoreArr, so keys "high_score_0" to "high_score_6" are read.
	 */
	private int numOfSkins = 7;
	/**
	 * Set when onReportScore has to open the session before it can share.
	 */
	boolean pendingRequest;
	
	/**
	 * Keeps the login flag, current user and friends list beyond this activity's lifetime.
	 */
	private FBApplication application;
	static final String PENDING_REQUEST_BUNDLE_KEY =
			"com.prireza.android.Popit.activities.PopitSkins:PendingRequest";

	 Intent svc ;
		 
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.menu);
        mainlayout = (RelativeLayout) findViewById(R.id.menuLayout);
        
        soundButton = (Button) findViewById(R.id.soundButton);
        musicButton = (Button) findViewById(R.id.musicButton);
        achButton = (Button) findViewById(R.id.achButton);
        skinsButton = (Button) findViewById(R.id.skinsButton);
        startButton = (Button) findViewById(R.id.startButton);
        purchaseButton = (Button) findViewById(R.id.purchaseButton);
		highScoreView = (TextView) findViewById(R.id.highScoreImageView);
		
		// Kept as a field so the share dialog text can use the same font; the second load below is
		// local to this method.
		skinTypeFace = Typeface.createFromAsset(getAssets(), "fonts/aver.ttf");
		Typeface menuTypeFace = Typeface.createFromAsset(getAssets(), "fonts/aver.ttf");

		achButton.setTypeface(menuTypeFace);
		skinsButton.setTypeface(menuTypeFace);
		startButton.setTypeface(menuTypeFace);
		highScoreView.setTypeface(menuTypeFace);

		DisplayMetrics metrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    screenWidth = metrics.widthPixels;

	    // Icons mirror the current static state in Sounds and MusicService, so they stay correct
	    // when the menu is recreated.
	    if (Sounds.isIsSoundEnabled()){
	    	soundButton.setBackgroundResource(R.drawable.sound);
	    }
	    else{
	    	soundButton.setBackgroundResource(R.drawable.sound_dis);
	    }
	    if (MusicService.isIsMusicEnabled()){
	    	musicButton.setBackgroundResource(R.drawable.music);
	    }
	    else {
	    	musicButton.setBackgroundResource(R.drawable.music_dis);
	    }
	    
	    buttonLoginLogout = (Button)findViewById(R.id.buttonLoginLogout);

		// start Facebook Login
		Session session = Session.getActiveSession();
		// Only when no session is active: rebuild it from the saved bundle, else create a fresh
		// one. A session whose token was loaded from cache is reopened for reading right away.
		if (session == null) {
			if (savedInstanceState != null) {
				session = Session.restoreSession(this, null, statusCallback, savedInstanceState);
			}
			if (session == null) {
				session = new Session(this);
			}
			Session.setActiveSession(session);
			if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
				session.openForRead(new Session.OpenRequest(this).setCallback(statusCallback));
			}
		}
		
		application = (FBApplication)getApplication();
		// Retrieve the app's state from the savedInstanceState Bundle, if it exists.
		if (savedInstanceState != null){
			// The login flag is always restored. The user and friends are rebuilt from their JSON
			// strings only if the application object no longer holds both.
			boolean isLoggedIn = savedInstanceState.getBoolean(FBApplication.getLoggedInKey(), false);
			application.setLoggedIn(isLoggedIn);
			if(application.isLoggedIn()){
				if(application.getFriends() == null || application.getCurrentFBUser() == null){
					try {
						String currentFbUserStr = savedInstanceState.getString(FBApplication.getCurrentFbUserKey());
						if(currentFbUserStr != null){
							GraphUser currentFbUser = GraphObject.Factory.create(new JSONObject(currentFbUserStr), GraphUser.class);
							application.setCurrentFBUser(currentFbUser);
						}
						ArrayList<String> friendsJSONStringArray = savedInstanceState.getStringArrayList(FBApplication.getFriendsKey());
						if(friendsJSONStringArray != null){
							ArrayList<GraphUser> friends = new ArrayList<GraphUser>();
							Iterator<String> friendsJSONStringArrayIterator = friendsJSONStringArray.iterator();
							while(friendsJSONStringArrayIterator.hasNext()){
								GraphUser friend = GraphObject.Factory.create(new JSONObject(friendsJSONStringArrayIterator.next()), GraphUser.class);
								friends.add(friend);
							}
							application.setFriends(friends);
						}
					} catch (JSONException e) {
						Log.e("FBApplication", e.toString());
					}
				}
			}
		}

		// Needs buttonLoginLogout and the active session, both set above.
		updateView();
		mHandler = new Handler();
		mPurchaseObserver = new MyPurchaseObserver(mHandler);
		mBillingService = new BillingService();
		mBillingService.setContext(this);
		ResponseHandler.register(mPurchaseObserver);
		// If the check cannot even be started, the purchase button is hidden at once. A later
		// "unsupported" answer is handled in MyPurchaseObserver.onBillingSupported.
		if (!mBillingService.checkBillingSupported()) {
			purchaseButton.setVisibility(View.GONE);
		}

    }

    /**
     * highScoreMax is in seconds and is shown as m:ss, e.g. 125 gives "2:05". A zero score
     * hides the view.
     */
    private void updateHighScore(){
    	if (highScoreMax > 0){
			highScoreView.setVisibility(View.VISIBLE);
			int seconds = highScoreMax % 60;
			int minutes = highScoreMax / 60;
			String highScoreValue = minutes + ":";
			if (seconds < 10)
				highScoreValue += "0";
			highScoreValue += seconds;
			highScoreView.setText("High Score - " + highScoreValue);
		}
		else{
			highScoreView.setVisibility(View.GONE);
		}
    }
    /**
     * Rereads every stat and replaces prefEditor with a fresh editor, so edits not yet committed
     * on the old editor are lost. Missing keys read as 0.
     */
    private void getGameStat(){
        gameStats = getSharedPreferences("PopitGameStats", MODE_PRIVATE);
        prefEditor = gameStats.edit();
        skinPoints = gameStats.getInt("skinPoints", 0);
		skinChoise = gameStats.getInt("skinChoise", 0);
		highScoreMax = gameStats.getInt("high_Score_eMax", 0);
		highScoreArr = new int[numOfSkins];
		for (int i = 0; i < numOfSkins; i++)
			highScoreArr[i] = gameStats.getInt("high_score_" + i, 0);
		
    }
  
    /**
     * All three screens use request code 0, so onActivityResult treats their results alike. The
     * label carries the skin, e.g. "page_play_3".
     */
    public void play(View v){
    	Analytics.trackEvent("Clicks", "Button",
				"page_play_" + skinChoise, 1);
		Sounds.playSound(2);
		Intent i = new Intent("com.prireza.android.Popit.activities.PopitGame");
		startActivityForResult(i,0);

	}
    public void ach(View v){
    	Analytics.trackEvent("Clicks", "Button",
				"page_tasks_" + skinChoise, 1);
		Sounds.playSound(1);
		Intent i = new Intent("com.prireza.android.Popit.activities.PopitTasks");
		startActivityForResult(i,0);
	}
    public void skins(View v){
    	Analytics.trackEvent("Clicks", "Button",
				"page_skins_" + skinChoise, 1);
		Sounds.playSound(1);
		Intent i = new Intent("com.prireza.android.Popit.activities.PopitSkins");
		startActivityForResult(i,0);
	}

    /**
     * The state is toggled first, so the click plays only when sound has just been turned on.
     */
    public void setSounds(View v){
    	Sounds.changeSoundEnabled();
    	if (Sounds.isIsSoundEnabled()){
    		Sounds.playSound(1);
    		soundButton.setBackgroundResource(R.drawable.sound);
    	}
    	else{
    		soundButton.setBackgroundResource(R.drawable.sound_dis);
    	}
    }
    /**
     * Same pattern as setSounds; the confirming click goes through Sounds, not the music service.
     */
    public void setMusic(View v){
    	MusicService.changeMusicEnabled();
    	if (MusicService.isIsMusicEnabled()){
    		Sounds.playSound(1);
    		musicButton.setBackgroundResource(R.drawable.music);
		} else{
    		musicButton.setBackgroundResource(R.drawable.music_dis);
    	}
    }
    /**
     * Requests the first catalog entry with payload "60sp". A false return shows the dialog built
     * in onCreateDialog.
     */
    public void purchase(View v){
    	Sounds.playSound(1);
		if (!mBillingService.requestPurchase(Constants.CATALOG[0].sku, "60sp")){
			showDialog(PopitSkins.DIALOG_BILLING_NOT_SUPPORTED_ID);
		}
    }
    @Override
    protected void onRestart() {
    	super.onRestart();

	}
    @Override
    protected void onStart() {
		super.onStart();
		// Both listeners are attached here and removed in onStop, so session and billing updates
		// reach only a started activity.
		Session.getActiveSession().addCallback(statusCallback);
		ResponseHandler.register(mPurchaseObserver);


		
	}

    @Override
    protected void onResume() {
    	
    	super.onResume();
	    // Refreshes the high score each time the menu comes back to the front.
	    getGameStat();
		updateHighScore();
		
	
    }
    @Override
    protected void onPause() {
    	super.onPause();
	}
    @Override
    protected void onStop() {
		super.onStop();
		Session.getActiveSession().removeCallback(statusCallback);
		ResponseHandler.unregister(mPurchaseObserver);
	}
    @Override
    protected void onDestroy() {
    	super.onDestroy();
		// A failure while releasing the ad is logged and not rethrown, so the billing service is
		// still unbound.
		try {
			if (myController != null)
				myController.destroyAd();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (mBillingService != null) mBillingService.unbind();
    }

	@Override
	protected Dialog onCreateDialog(int id) {
		// Only the billing-unsupported id yields a dialog; any other id returns null.
		switch (id) {
		case PopitSkins.DIALOG_BILLING_NOT_SUPPORTED_ID:
			return PopitSkins.createDialog(this, R.string.billing_not_supported_title,
					R.string.billing_not_supported_message);
		default:
			return null;
		}
	}

	/**
	 * The order matters. Stats are reloaded before the high-score key is read, and both editors
	 * are committed last, so the ad counter's increment persists only through the final commit.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Also gives a fresh prefEditor, which is committed at the end of this method.
		getGameStat();
		updateHighScore();
		AppRater.app_launched(PopitMenu.this);
		
		adCounter =  getSharedPreferences("adCounter", MODE_PRIVATE);
		Editor editor = adCounter.edit();
		// Example: a stored 4 becomes 5, which meets the threshold. In the free version the later
		// put of 0 replaces the 5 in the same editor. If AdController throws, 5 is kept and the
		// next return tries again with 6.
		long launch_count = adCounter.getLong("menu_launch_count",0) + 1;
		editor.putLong("menu_launch_count", launch_count);
		if(launch_count >= MENU_LAUNCHES_UNTIL_PROMPT){
			// Defaults to true until a purchase stores false.
			boolean isFreeVersion = gameStats.getBoolean("isFreeVersion", true);
	    	if (isFreeVersion){

				try {
					myController = new AdController(this,
							"YOUR_AD_APP_ID");
					myController.loadAd();
					editor.putLong("menu_launch_count",0);

					
				} catch (Exception e) {
					Log.w(TAG, "failed to create ads" + e.toString());
					e.printStackTrace();
				}
			}
		
		}
		// FB code
        gameStats.getBoolean("is_high_Score_eMax", false);
        prefEditor.putBoolean("is_high_Score_eMax", false);
		// Forwards every child result to the Facebook session, which needs the result of its login
		// screen to finish opening.
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		session = Session.getActiveSession();
		
		highScoreSkinNumber = gameStats.getInt("is_high_score", -1);
		
		// The share prompt appears only for a flagged record with an open session.
		if(highScoreSkinNumber > -1 && session != null && session.isOpened()){
			showFBPostDialog();
		}
		
		// The record flag is cleared whether or not the prompt was shown, so each record prompts
		// at most once.
		prefEditor.putInt("is_high_score", -1);
		prefEditor.putBoolean("is_high_Score_eMax", false);
		prefEditor.commit();
		editor.commit();
		
			
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Session session = Session.getActiveSession();
		// Lets onCreate's restoreSession rebuild this session after the activity is recreated.
		Session.saveSession(session, outState);
	}
	
	// FB Code

	private class SessionStatusCallback implements Session.StatusCallback {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			// Every session state change, failed ones included, refreshes the login button.
			Log.w("SessionStatusCallback", session.toString());
			if (exception != null) {
				Log.w("SessionStatusCallback", exception.getMessage());
			}
			
			updateView();
		}
	}

	/**
	 * An open session hides the login button; otherwise the button is wired to start a login.
	 */
	private void updateView() {
		Session session = Session.getActiveSession();
		Log.w("updateView", session.toString());
		if (session.isOpened()) {
			buttonLoginLogout.setVisibility(View.GONE);
		} else {
			buttonLoginLogout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) { onClickLogin(); }
			});
		}
	}

	private void onClickLogin() {
		Session session = Session.getActiveSession();
		
		// A session neither opened nor closed can be opened in place. A closed session cannot, so
		// openActiveSession creates a new one with login UI allowed.
		if (!session.isOpened() && !session.isClosed()) {
			session.openForRead(new Session.OpenRequest(this).setCallback(statusCallback));
		} else {
			Session.openActiveSession(this, true, statusCallback);
		}
	}
	
	private void onClickLogout() {
		Session session = Session.getActiveSession();
		// Closing also clears the cached token, so the next onCreate will not reopen it silently.
		if (!session.isClosed()) {
			session.closeAndClearTokenInformation();
		}
	}

	/**
	 * Click handler for layout XML; it only delegates.
	 */
	public void onReportScore(View view){onReportScore();}

	/**
	 * Shares at once when the session is open. Otherwise it opens the session for reading; on a
	 * login error it shows an alert and replaces the field with createSession's result.
	 */
	public void onReportScore() {
		if (session.isOpened()) {
			sendScoreRequests();
		} else {
		    Session.StatusCallback statusCallback = new Session.StatusCallback() {
		        @Override
		        public void call(Session session, SessionState state, Exception exception) {
		            if (exception != null) {
		        		new AlertDialog.Builder(PopitMenu.this)
		        			.setTitle(R.string.login_failed_dialog_title)
		        			.setMessage(exception.getMessage())
		        			.setPositiveButton(R.string.ok_button, null)
		        			.show();
		        		
		        		PopitMenu.this.session = createSession();
		            }
		        }
		    };
		    pendingRequest = true;
			session.openForRead(new Session.OpenRequest(this)
					.setCallback(statusCallback));	
		    
		}
	}

	/**
	 * highScoreSkinNumber must be a valid index into both highScoreArr (0 to 6) and
	 * Constants.SCREEN_NAMES. The time uses the same m:ss format as updateHighScore. Bundle keeps
	 * the last value per key, so the store link replaces the user's challenge link.
	 */
	private void sendScoreRequests() {
		Bundle params = new Bundle();
		
		GraphUser user = application.getCurrentFBUser();
		Session.getActiveSession();
		
		if(user != null){
			params.putString("link", "https://popit-brag.example/?challenge_brag="+user.getId());

		}
		//TODO Refactor duplication time calculation
		int seconds = highScoreArr[highScoreSkinNumber] % 60;
		int minutes = highScoreArr[highScoreSkinNumber] / 60;
		String highScoreValue = minutes + ":";
		if (seconds < 10) highScoreValue += "0"; 
		highScoreValue += seconds;
		params.putString("name", "YAY!!! I've just completed the \"Poke it -  "+Constants.SCREEN_NAMES[highScoreSkinNumber]+" \" screen in "+highScoreValue);
		params.putString("caption", "How fast is that?");
		params.putString("description", "Check it out...");
		params.putString("link", "https://play.google.com/store/apps/details?id=com.prireza.android.Popit");
		params.putString("picture", "http://ecx.images-amazon.com/images/I/71dBae6jivL._SL500_AA300_.png");
		
		// The "feed" action opens the post-to-feed web dialog with the parameters above.
		showDialogWithoutNotificationBar("feed", params);
		
	}

	
	/**
	 * Reuses the active session unless it is missing or closed. Otherwise it builds one with the
	 * app id from resources and makes it active.
	 */
	private Session createSession() {
		Session activeSession = Session.getActiveSession();
		if (activeSession == null || activeSession.getState().isClosed()) {
			activeSession = new Session.Builder(this).setApplicationId(getString(R.string.facebook_app_id)).build();
			Session.setActiveSession(activeSession);
		}

		return activeSession;
	}
	private void showDialogWithoutNotificationBar(String action, Bundle params) {
	    dialog = (new WebDialog.Builder(this, Session.getActiveSession(), action, params))
			.setOnCompleteListener(new WebDialog.OnCompleteListener() {

				@Override
				public void onComplete(Bundle values, FacebookException error) {
					Log.w("PopitMenu", "onComplete values " + values);
					Log.w("PopitMenu", "onComplete error " + error);
					// A user cancel is not reported. Other errors show a network-error toast
					// without closing the session, and the dialog fields are cleared in either
					// case.
					if (error != null && !(error instanceof FacebookOperationCanceledException)) {
						showError(PopitMenu.this.getResources().getString(R.string.network_error), false);
						
					}
					dialog = null;
					dialogAction = null;
					dialogParams = null;
				}
			}).build();

		Window dialog_window = dialog.getWindow();

	    // Full-screen flag so the dialog hides the status bar like the activity does.
	    dialog_window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
	        WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    dialogAction = action;
	    dialogParams = params;
	    dialog.show();
	}

	// A helper to show the supplied error message.
		void showError(String errorMessage, boolean finishActivity) {
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
			// With true, it also closes the session, clears its token and drops the login button's
			// permissions; the activity itself is not finished. The one call in this class passes
			// false.
			if (finishActivity) {
				Session.getActiveSession().closeAndClearTokenInformation();
				
				LoginButton loginButton = (LoginButton) findViewById(R.id.buttonLoginLogout);
				
				if (loginButton != null) {
					loginButton.clearPermissions();
				}
			}
		}
	
	/**
	 * The time shown is the record just set, highScoreArr[highScoreSkinNumber], on the screen
	 * named by highScoreSkinNumber. With that record at 0 the time is empty.
	 */
	public void showFBPostDialog() {

        // Built in code rather than from a layout, on the slide animation style.
        final Dialog fbdialog = new Dialog(this, R.style.DialogSlideAnim);

        fbdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        fbdialog.getWindow().setBackgroundDrawableResource(R.drawable.fb_board_notif);
        TextView tv1 = new TextView(this);
		String highScoreValue = "";
		// Example: a record of 65 seconds shows "1:05".
		if (highScoreArr[highScoreSkinNumber] > 0){
			int seconds = highScoreArr[highScoreSkinNumber] % 60;
			int minutes = highScoreArr[highScoreSkinNumber] / 60;
			 highScoreValue = minutes + ":";
			if (seconds < 10){
				highScoreValue += "0";
			}
			highScoreValue += seconds;
		}
        tv1.setText("YAY!!! new best score.\n \""+Constants.SCREEN_NAMES[highScoreSkinNumber]+"\" in "+highScoreValue + "\n");
        
        //--- buttons-----------
        
        //Share button
        Button b1 = new Button(this);
        b1.setBackgroundResource(R.drawable.fb_but_share);
        // Logs the skin and time, then starts the share via onReportScore before dismissing.
        b1.setOnClickListener(new OnClickListener() {					
			@Override
			public void onClick(View v) {
				Analytics.trackEvent("Clicks", "fb_share_score",
						"share_"+highScoreSkinNumber+"_"+highScoreArr[highScoreSkinNumber], 1);
				Sounds.playSound(1);

				onReportScore();
		        fbdialog.dismiss();
			}
		});
        
        //no thanks button
        Button b2 = new Button(this);
        b2.setText(getResources().getText(R.string.share_no));
        b2.setBackgroundColor(Color.GRAY);
        // Only logs the choice and dismisses; nothing is stored.
        b2.setOnClickListener(new OnClickListener() {					
			@Override
			public void onClick(View v) {
				Analytics.trackEvent("Clicks", "Upgrader",
						"Upgrade_later", 1);
				Sounds.playSound(1);

		        fbdialog.dismiss();
			}
		});
        
        // Ids are needed for the RelativeLayout rules that reference b1. They only have to be
        // distinct within this layout.
        tv1.setId(1);
        b1.setId(3);
        b2.setId(4);

        tv1.setPadding(10, 10, 10, 10);
        tv1.setTextAppearance(this, R.style.fbNotificationstyle);
        tv1.setTypeface(skinTypeFace);
        
        b1.setPadding(10, 10, 10, 10);
        b2.setPadding(10, 10, 10, 10);
        
        RelativeLayout.LayoutParams lptv1 = new RelativeLayout.LayoutParams(  
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);  
        // The text sits above the share button and is left-aligned with it, while the two buttons
        // are pinned to the bottom corners.
        lptv1.addRule(RelativeLayout.ABOVE, b1.getId());
        lptv1.addRule(RelativeLayout.ALIGN_LEFT, b1.getId());
        
        RelativeLayout.LayoutParams lpb1 = new RelativeLayout.LayoutParams(  
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);  
        lpb1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lpb1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        
        RelativeLayout.LayoutParams lpb2 = new RelativeLayout.LayoutParams(  
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);  
        lpb2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lpb2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        
        tv1.setTextColor(android.graphics.Color.DKGRAY);
        
        RelativeLayout ll = new RelativeLayout(this);
        // Example: at 800 px wide the sides get 24 px and the bottom 48 px of padding.
        ll.setPadding(((int) (screenWidth * 0.03f)), 0, ((int) (screenWidth * 0.03f)), ((int) (screenWidth * 0.06f)));
        ll.addView(tv1,lptv1);
        ll.addView(b1,lpb1);
        ll.addView(b2,lpb2);
        
        fbdialog.setContentView(ll);
        fbdialog.show();
	}
	
	/**
	 * Receives billing results while registered between onStart and onStop, and writes purchases
	 * into the game stats.
	 */
	private class MyPurchaseObserver extends PurchaseObserver {
		private boolean isRefunded;

		public MyPurchaseObserver(Handler handler) {
			super(PopitMenu.this, handler);

		}

		@Override
		public void onBillingSupported(boolean supported) {

			// When billing is unsupported, the billing-unsupported dialog is shown and the purchase
			// button is removed from the layout.
			if (!supported) {
				showDialog(PopitSkins.DIALOG_BILLING_NOT_SUPPORTED_ID);
				purchaseButton.setVisibility(View.GONE);
			}

		}

		@Override
		public void onPurchaseStateChange(PurchaseState purchaseState,
				String itemId, int quantity, long purchaseTime,
				String developerPayload) {

			// Label names the state and item, e.g. "Billing_PURCHASED_" plus the item id.
			Analytics.trackEvent(
					"Billing",
					"Change",
					purchaseState == PurchaseState.PURCHASED ? "Billing_PURCHASED_"
							+ itemId
							: purchaseState == PurchaseState.CANCELED ? "Billing_CANCELED_"
									+ itemId
									: purchaseState == PurchaseState.REFUNDED ? "Billing_REFUNDED_"
											+ itemId
											: "UNKNOWN...",
					1);

			// Adds 60 to the value loaded by the last getGameStat and stores isFreeVersion false,
			// which stops ads in onActivityResult. Each PURCHASED notice adds another 60.
			if (purchaseState == PurchaseState.PURCHASED) {
				skinPoints += 60;
				prefEditor.putInt("skinPoints", skinPoints);
				prefEditor.putBoolean("isFreeVersion", false);
				prefEditor.commit();
			} else if (purchaseState == PurchaseState.REFUNDED) {
				// A refund only stores a flag; skin points and the free-version flag are left as
				// they are.
				isRefunded = true;
				prefEditor.putBoolean("isRefunded", true);
				prefEditor.commit();
			}

		}

		@Override
		public void onRequestPurchaseResponse(RequestPurchase request,
				ResponseCode responseCode) {

			// Only logs the response code; no branch below changes state.
			Analytics.trackEvent(
					"Billing",
					"Response",
					responseCode == ResponseCode.RESULT_OK ? "Billing_RESULT_OK"
							: responseCode == ResponseCode.RESULT_USER_CANCELED ? "Billing_RESULT_USER_CANCELED"
									: "Billing_RESULT_FAILED...", 1);

			if (responseCode == ResponseCode.RESULT_OK) {
				// successful purchase, may need to do something
			} else if (responseCode == ResponseCode.RESULT_USER_CANCELED) {
				// user canceled purchase, may need to do something
			} else {
				// purchase failed, may need to do something
			}

		}

		@Override
		public void onRestoreTransactionsResponse(
				RestoreTransactions request, ResponseCode responseCode) {
			if (responseCode == ResponseCode.RESULT_OK) {
				// Uses this activity's own preferences, not "PopitGameStats", to record that
				// transactions were restored.
				SharedPreferences prefs = getPreferences(MODE_PRIVATE);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean("db_initialized", true);
				edit.commit();
			}

		}

	}
		
}
