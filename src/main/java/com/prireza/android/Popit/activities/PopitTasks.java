/*
 * Lists tasks from the layout, marks completed ones as unlocked, and shows the stored skin point
 * total. It also offers a single in-app purchase that adds 60 points. Task completion and points
 * live in the "PopitGameStats" preferences, read in `onCreate` and written by the purchase
 * observer. The observer is registered with `ResponseHandler` while the activity is started and
 * removed in `onStop`. The billing service is unbound in `onDestroy`. Each row in the scroll
 * layout must be a `RelativeLayout` whose children sit at fixed indexes, because the code casts
 * them by position.
 */
package com.prireza.android.Popit.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prireza.android.Popit.R;
import com.prireza.android.Popit.billing.BillingService;
import com.prireza.android.Popit.billing.BillingService.RequestPurchase;
import com.prireza.android.Popit.billing.BillingService.RestoreTransactions;
import com.prireza.android.Popit.billing.Consts.PurchaseState;
import com.prireza.android.Popit.billing.Consts.ResponseCode;
import com.prireza.android.Popit.billing.PurchaseObserver;
import com.prireza.android.Popit.billing.ResponseHandler;
import com.prireza.android.Popit.constants.Constants;
import com.prireza.android.Popit.utils.Analytics;
import com.prireza.android.Popit.utils.Sounds;

/**
 * Popit Tasks Screen
 */
public class PopitTasks extends Activity {

	/**
	 * Holds the task flags and the skin point total; the editor is reused for every purchase
	 * write.
	 */
	SharedPreferences gameStats;
	SharedPreferences.Editor prefEditor;

    private BillingService mBillingService;
    private PurchaseObserver mPurchaseObserver;
    private Handler mHandler;
	private static final String TAG = "PopitTasks";
	
	private TextView skinPointsText;
	private LinearLayout scrollLayout;
	private int skinPoints;
	private int screenWidth, screenHeight;
	private Button achHeader;
	private Button purchaseButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
							 WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

	    DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm); 
	    // Kept for `onStart`, which sizes each row's icons from these values.
	    screenWidth = dm.widthPixels;
	    screenHeight = dm.heightPixels;
		setContentView(R.layout.tasks);
	
		skinPointsText = (TextView) findViewById(R.id.skinpointstext);
		scrollLayout = (LinearLayout) findViewById(R.id.scrollLayout);
		achHeader = (Button) findViewById(R.id.achHeader);
		purchaseButton = (Button) findViewById(R.id.purchaseButton);
		Typeface tfTaskDesc = Typeface.createFromAsset(getAssets(), "fonts/zag.otf");
		Typeface tasksTypeFace = Typeface.createFromAsset(getAssets(), "fonts/aver.ttf");
		skinPointsText.setTypeface(tasksTypeFace);
		achHeader.setTypeface(tasksTypeFace);
		
		gameStats = getSharedPreferences("PopitGameStats", MODE_PRIVATE);
		prefEditor = gameStats.edit();
		
		skinPoints = gameStats.getInt("skinPoints", 0);
		skinPointsText.setText(getResources().getString(R.string.skinpointsfooter) + skinPoints);
		
		// Initialize all relevant data for each task and unlock images
		
		for (int i = 0; i < scrollLayout.getChildCount(); i++)
		{
			// Child 0 holds the task name, 1 the icon, 2 the description, 3 the point cost and 4
			// the lock image; a row of another type or order throws a cast exception.
			RelativeLayout ll = (RelativeLayout) scrollLayout.getChildAt(i);
			((TextView)ll.getChildAt(2)).setTypeface(tfTaskDesc);
			((TextView)ll.getChildAt(3)).setTypeface(tasksTypeFace);
			((TextView)ll.getChildAt(3)).setText(((TextView)ll.getChildAt(3)).getText() + " SP");
			
			// The task's displayed text is also its preference key, so a renamed label loses its
			// stored completion flag.
			String name = (String) (((TextView)ll.getChildAt(0)).getText());

			boolean isComplete = gameStats.getBoolean(name, false);
			
			// If task is complete, show the unlocked icon
			
			if (isComplete)
			{
				((ImageView)ll.getChildAt(4)).setImageResource(R.drawable.stat_unlock);
			}
		}
		mHandler = new Handler();
		// The handler created here on the UI thread is passed to the observer, so billing
		// callbacks can touch views.
		mPurchaseObserver = new MyPurchaseObserver(mHandler);
		mBillingService = new BillingService();
		mBillingService.setContext(this);
		ResponseHandler.register(mPurchaseObserver);
		// If billing is not supported at creation, the purchase button is hidden before the user
		// can press it.
		if (!mBillingService.checkBillingSupported()) {
			purchaseButton.setVisibility(View.GONE);
		}
	}
	
	public void done(View view)
	{
    	Sounds.playSound(1);
		Intent resultIntent = new Intent();
		setResult(Activity.RESULT_OK, resultIntent);
		finish();
	}
	
	public void purchase(View view)
	{
    	Sounds.playSound(1);

		// Buys the first catalog entry with payload "60sp"; a false return means the request could
		// not be sent, and the shared billing dialog is shown instead.
		if (!mBillingService.requestPurchase(Constants.CATALOG[0].sku, "60sp"))
		{
			showDialog(PopitSkins.DIALOG_BILLING_NOT_SUPPORTED_ID);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registers again on every start, pairing with the unregister in `onStop`, so callbacks
		// after a restart still reach this screen.
		ResponseHandler.register(mPurchaseObserver);

		for (int i = 0; i < scrollLayout.getChildCount(); i++)
		{
			RelativeLayout ll = (RelativeLayout) scrollLayout.getChildAt(i);
			((ImageView)ll.getChildAt(1)).setAdjustViewBounds(true);
			((ImageView)ll.getChildAt(1)).setMaxHeight(screenHeight/7);
			((ImageView)ll.getChildAt(1)).setMaxWidth(screenWidth/8);
			((ImageView)ll.getChildAt(4)).setAdjustViewBounds(true);
			((ImageView)ll.getChildAt(4)).setMaxHeight(screenHeight/7);
			((ImageView)ll.getChildAt(4)).setMaxWidth(screenWidth/8);
		}		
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
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mBillingService != null) {
			// Releases the billing service connection set up in `onCreate`; the null check covers
			// a create that failed before assignment.
			mBillingService.unbind();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		// Reuses the dialog id and builder from `PopitSkins`, so both screens show the same
		// billing error text.
		case PopitSkins.DIALOG_BILLING_NOT_SUPPORTED_ID:
			return PopitSkins.createDialog(this, R.string.billing_not_supported_title,
					R.string.billing_not_supported_message);
		default:
			return null;
		}
	}

	/**
     * Handles the callbacks from the billing service.
     */
    private class MyPurchaseObserver extends PurchaseObserver {
        public MyPurchaseObserver(Handler handler) {
            super(PopitTasks.this, handler);
        }

        @Override
        public void onBillingSupported(boolean supported) {
            if (!supported) {
                showDialog(PopitSkins.DIALOG_BILLING_NOT_SUPPORTED_ID);
                purchaseButton.setVisibility(View.GONE);
            }
        }

        @Override
        public void onPurchaseStateChange(PurchaseState purchaseState, String itemId,
                int quantity, long purchaseTime, String developerPayload) {
            // The label names the state and item, for example "Billing_PURCHASED_" plus the SKU;
            // any other state is logged as "UNKNOWN...".
            Analytics.trackEvent("Billing", "Change", 
            		purchaseState == PurchaseState.PURCHASED ? "Billing_PURCHASED_"+itemId : 
            		purchaseState == PurchaseState.CANCELED ? "Billing_CANCELED_"+itemId : 
            		purchaseState == PurchaseState.REFUNDED ? "Billing_REFUNDED_"+itemId : 
            		"UNKNOWN...", 1);
            
            if (purchaseState == PurchaseState.PURCHASED) {
	        	// Each purchased notification adds 60 points to the in-memory total and saves it,
	        	// so a repeated notification for the same item adds points again.
	        	skinPoints += 60;
	            prefEditor.putInt("skinPoints", skinPoints);
	            // A purchase also marks the game as no longer the free version, in the same commit
	            // as the new total.
	            prefEditor.putBoolean("isFreeVersion", false);
	            
    			prefEditor.commit();
    			
    			skinPointsText.setText(getResources().getString(R.string.skinpointsfooter) + skinPoints);
            }
			else if (purchaseState == PurchaseState.REFUNDED) {
	            // A refund only sets a flag; the points already granted are left as they are.
	            prefEditor.putBoolean("isRefunded", true);
    			prefEditor.commit();
            }
        }

        @Override
        public void onRequestPurchaseResponse(RequestPurchase request,
                ResponseCode responseCode) {
            Analytics.trackEvent("Billing", "Response", 
            		responseCode == ResponseCode.RESULT_OK ? "Billing_RESULT_OK" : 
            		responseCode == ResponseCode.RESULT_USER_CANCELED ? "Billing_RESULT_USER_CANCELED" :
            		"Billing_RESULT_FAILED...", 1);
            
            if (responseCode == ResponseCode.RESULT_OK) {
            } else if (responseCode == ResponseCode.RESULT_USER_CANCELED) {
            } else {
            }
        }

        @Override
        public void onRestoreTransactionsResponse(RestoreTransactions request,
                ResponseCode responseCode) {
            if (responseCode == ResponseCode.RESULT_OK) {
                // Mark the transaction database as initialized.
                SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean("db_initialized", true);
                edit.commit();
            }
        }
    }
}
