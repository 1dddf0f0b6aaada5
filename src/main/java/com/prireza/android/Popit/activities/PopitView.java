package com.prireza.android.Popit.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.prireza.android.Popit.R;
import com.prireza.android.Popit.objects.Item;
import com.prireza.android.Popit.objects.Pop;
import com.prireza.android.Popit.utils.Sounds;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Owns the game thread, the stored statistics and the UI views the thread reports to; the
 * SurfaceHolder callbacks below decide when the thread starts and pauses.
 */
public class PopitView extends SurfaceView implements SurfaceHolder.Callback {

	// game thread, which will draw stuff
    private PopitThread thread;
    /**
     * Used on the UI thread for two vibration patterns: a repeated pattern when a bonus message is
     * hit and a single 150 ms pulse on a missed touch.
     */
    private Vibrator vibManager;
    
    private static final String TAG = "PopitView";
    private Context mContext;
    /**
     * Holds the next index to touch; the Handler passed to the thread writes into it, so
     * setCounterView must be called before the first timer tick or item clear.
     */
    private TextView mCounterView;
    /**
     * Receives the "m:ss" elapsed time text from doCountDown and clearItem through the Handler; it
     * must be set through setTimerView before those messages arrive.
     */
    private TextView mTimerView;
    /**
     * Kept disabled by setDoneView and only enabled and clicked from the touch listener once the
     * thread reports STATE_WIN or STATE_LOSE.
     */
    private Button mDoneView;
    
    // save states
    SharedPreferences gameStats;
    /**
     * Both end-of-game branches in updategamestatus and every persistent task flag in addWinTask
     * write and commit through this one editor.
     */
    SharedPreferences.Editor prefEditor;
    /**
     * Read once in the constructor; at the end of a game the stored value becomes this snapshot
     * plus gameReward, and the field itself is not updated.
     */
    private int skinPoints; 
	/**
	 * Skin constant (SKIN_DEF to SKIN_FISH) read from preferences; it picks the bitmaps,
	 * background speeds and every per-type table keyed by skin*100+imgType.
	 */
	private int skinChoise; 
	/**
	 * Best (lowest) winning time over all skins in seconds; 0 means no record has been stored yet.
	 */
	private int highScoreMax;
	/**
	 * Best winning time for the current skin, read from the key "high_score_" plus the skin
	 * number, where 0 again means no record.
	 */
	private int highScoreSkin;
	
	/**
	 * Game loop thread; its fields are also read and written by the UI-thread touch listener and
	 * by the Timer thread that runs doCountDown, and several lists are handed to a replacement
	 * thread by copy.
	 */
	class PopitThread extends Thread {
		private static final String TAG = "PopitThread";

	    /**
	     * skins and game states
	     */
		public final int SKIN_DEF = 0;
		/**
		 * The skin numbers also serve as hundreds in the skin*100+imgType switch keys, so skin 6
		 * with type 1 gives key 601.
		 */
		public final int SKIN_BASE = 1;
		public final int SKIN_DUCK = 2; //duck hunt
		public final int SKIN_FOOT = 3;
		public final int SKIN_BASKET = 4;
		public final int SKIN_SPACE = 5;
		public final int SKIN_FISH = 6; //aquarium
		
		/**
		 * Only STATE_RUNNING advances physics in run(); STATE_WIN and STATE_LOSE draw one final
		 * frame and end the loop, and STATE_PAUSE skips both.
		 */
		public final int STATE_LOSE = 1;
		public final int STATE_PAUSE = 2;
		public final int STATE_READY = 3; 
		public final int STATE_RUNNING = 4;
		public final int STATE_WIN = 5;
	
	    /**
	     * items moving states
	     */
		public final int MOVING_NONE = 0;
		/**
		 * initGame turns each style into dirMovingX and dirMovingY values of -1, 0 or 1, which
		 * updateItemsPhysics multiplies by the item's movingSpeed.
		 */
		public final int MOVING_UP = 1;
		public final int MOVING_DOWM = 2;
		public final int MOVING_LEFT = 3;
		public final int MOVING_RIGHT = 4;
		public final int MOVING_HOR = 5;
		public final int MOVING_VER = 6;
		public final int MOVING_4DIR = 7;
		public final int MOVING_ALL = 8;
		
	    /**
	     * game tasks
	     */
		public final int TASK_SIMPLE = 0;
		/**
		 * Task IDs are recorded in doneMessages, so each one can add to gameReward at most once
		 * per game.
		 */
		public final int TASK_60SEC = 1;
		public final int TASK_3GUNS = 2;
		public final int TASK_3LIGHTS = 3;
		public final int TASK_3STOPS = 4;
		public final int TASK_3UPS = 5;
		public final int TASK_3DOWNS = 6;
		public final int TASK_50FISH = 7;
		public final int TASK_50BTB = 8;
		public final int TASK_50BSB = 9;
		
		/**
		 * Bonus types double as indexes into mSpecialBitmaps and as element 3 of specialMsgFrame
		 * and specialAnimFrame entries; createParams draws them with nextInt(5), so only 0 to 4
		 * occur.
		 */
		private final int B_PLUS = 0;
		private final int B_MINUS = 1;
		private final int B_GUN = 2;
		private final int B_LIGHT = 3;
		private final int B_STOP = 4;
		
		/**
		 * All three are in seconds of mTimerLimit: a missed touch adds 10, the plus and minus
		 * bonuses move the count by 6, and a stop freezes movement for 10 counted seconds.
		 */
		public final int PENALTY = 10;
		public final int PLUS_MINUS_LEN = 6;
		public final int STOP_DURATION = 10;
		
		/**
		 * These lengths count physics ticks, not seconds; at 30 ticks per second a special message
		 * lasting 100 ticks stays about 3.3 s and an error message lasting 50 ticks about 1.7 s.
		 */
		private final int GUNSHOT_MSG_LEN = 25;
		private final int GUNSHOTS_ROUNDS = 50;
		/**
		 * The light flash lasts 15 ticks (half a second), and one light bonus clears up to 6
		 * items.
		 */
		private final int Light_FRAMES = 15;
		private final int LIGHT_ROUNDS = 6;
		private final int ERR_MSG_LEN = 50;
		private final int SPECIAL_MSG_LEN = 100;
	    
	    /**
	     * current mode
	     */
	    private int mMode;
	    /**
	     * Whether the game loop is running
	     */
	    private boolean mRun = false;
	    
	    /**
	     * Current height of the surface/canvas.
	     */
	    private int mCanvasHeight = 1;
	    /**
	     * Current width of the surface/canvas.
	     */
	    private int mCanvasWidth = 1;
	    /**
	     * Left and top insets of the play area; marginY keeps a band of 70/480 of the height free,
	     * e.g. 116 px on an 800 px display, and touches inside that band are ignored.
	     */
	    private int marginX = 0;
	    private int marginY = 0;
	    /**
	     * Set to canvas height / 480 in createItemBitmaps and used to scale the reward text on the
	     * end screen.
	     */
	    private float scaleHeight = 1;
	    
	    // Milliseconds per frame, we get the delay between the frames
	    public final int FRAMES_PER_SECOND = 30;
	    /**
	     * Integer division gives 33 ms per tick, so 30 updates take 990 ms rather than a full
	     * second.
	     */
	    public final int SKIP_TICKS = 1000 / FRAMES_PER_SECOND;
	    
	    /**
	     * frameCounter counts ticks within one item step; phFrameCounter counts item steps and
	     * wraps at 1000, and animation speeds are taken modulo it.
	     */
	    private int frameCounter = 1;
	    private int phFrameCounter = 1;
	    /**
	     * With frameRate 4 the items and pops update on every fourth tick, i.e. 7.5 steps per
	     * second; popSpeed 1 advances pops on every such step.
	     */
	    private int frameRate = 4;
	    private int popSpeed = 1;
	    
	    /**
	     * Set to Light_FRAMES by the light bonus and lowered by one each tick; drawLight paints
	     * the flash while it is above zero.
	     */
	    private int lightFrameCount = 0;
	    /**
	     * Background scroll in pixels per tick, chosen per skin in createParams; a non-zero speed
	     * also makes setSurfaceSize scale that layer to twice the width.
	     */
	    private int mBGFarMoveXSpeed = 0;
	    private int mBGNearMoveXSpeed = 0;
	    
	    //stop
	    private boolean isSpecialStop = false;
	    /**
	     * Elapsed-second value at which the stop bonus ends; updateStopPhysics clears
	     * isSpecialStop once mTimerLimit reaches it.
	     */
	    private int specialStopTargetTimer = 0;
	    
	    /**
	     * Items still on screen, created in index order, so element 0 is always the next one to
	     * touch; drawItems, clearItem and initGame lock on this vector.
	     */
	    private Vector<Item> mItemsObj;
	    private Vector<Pop> mPopsObj;
	    private Vector<int[]> errMsgFrame; //0- frame, 1 - x, 2 - y
	    private Vector<int[]> specialMsgFrame; //0- frame, 1 - x, 2 - y, 3 - type
	    private Vector<int[]> specialAnimFrame; //0- frame, 1 - x, 2 - y, 3 - type
	    private Vector<int[]> gunAnim; //frame x y
	    /**
	     * Task IDs already rewarded in this game, checked by addWinTask before any reward is
	     * added.
	     */
	    private Vector<Integer> doneMessages; 
	    /**
	     * Each entry is {second, bonus type}; updateSpecialPhysics shows the bonus when
	     * mTimerLimit equals that second and then removes the entry.
	     */
	    private Vector<int[]> randomSpecialMessages; 
		//img 
	    private Bitmap mBackgroundImageFar;
	    private Bitmap mBackgroundImageNear;
	    /**
	     * One frame array per image type: an item's imgType selects the array and mAniIndex the
	     * frame, and a null frame is drawn with type 0 frame 0 instead.
	     */
	    private Vector<Bitmap[]> mItemsBitmapsTypes; 
	    /**
	     * Pop animation frames; createItemBitmaps may add the same array several times, but
	     * drawPops only ever reads entry 0.
	     */
	    private Vector<Bitmap[]> mPopsBitmapsTypes; 
	    /**
	     * Order must follow the B_ constants, since bonus types index this array directly.
	     */
	    private Bitmap[] mSpecialBitmaps; //0-B_PLUS, 1-B_MINUS, 2-B_GUN, 3-B_LIGHT, 4-B_STOP 
	    private Bitmap mErrMsgBitmap; //-10 
	    private Bitmap mGunShotBitmap;
	    private Bitmap mLightBitmap;
	    private Bitmap mLostBitmap; 
	    private Bitmap mWinBitmap; 
	    
	    /**
	     * Upper bound for nextInt in initGame, so every item moves 1 to 3 pixels per item step.
	     */
	    private int itemsMaxMovingSpeed = 3;
	    // Background movement
	    private int mBGFarMoveX = 0;
	    /**
	     * Scroll offsets, always zero or negative; drawBckgrw resets each one to 0 after a full
	     * image width has scrolled past.
	     */
	    private int mBGNearMoveX = 0;
	    
	    /**
	     * Used to draw items
	     */
	    private Random mRandom = new Random();
	    /**
	     * Handle to the surface manager object we interact with
	     */
	    private SurfaceHolder mSurfaceHolder;
	    
	    /**
	     * Messaging of new game time
	     */
	    private Handler mHandler;
	    
	    /**
	     * Timers and Game Task
	     */
	    Typeface tfInd1;
		/**
		 * Loaded from assets in createParams; tfIndexes and tfCounter are also applied to the
		 * outer TextViews by setTimerView and setCounterView.
		 */
		Typeface tfIndexes;
		Typeface tfCounter;
		Typeface tfpoints;
		
	    /**
	     * Elapsed game seconds, counting up from 0; doCountDown adds one per second and clamps it
	     * to 0..240, and bonuses and penalties shift it directly.
	     */
	    public int mTimerLimit = 0;
	    /**
	     * Display form of mTimerLimit, rebuilt by doCountDown, e.g. 125 becomes "2:05".
	     */
	    private String mTimerValue = "0:00";
	    /**
	     * A single Timer thread runs the countdown chain; mTimerTask is the task currently
	     * scheduled, and run() schedules a new one whenever this field is null.
	     */
	    private Timer mTimer = null;
		/**
		 * A cancelled or finished task left in this field stops run() from scheduling another,
		 * which is why do_resume sets it back to null.
		 */
		private TimerTask mTimerTask = null;
		private int mTaskIntervalInMillis = 1000;
		/**
		 * Points earned in this game, filled by addWinTask and added to skinPoints when the game
		 * ends.
		 */
		private int gameReward;
		/**
		 * Each bonus counter starts at 3 and fires its task when it reaches exactly 0, i.e. on the
		 * third use of that bonus in one game.
		 */
		private int gunSelectedCount = 3;
		private int lightSelectedCount = 3;
		private int stopSelectedCount = 3;
		private int upSelectedCount = 3;
		private int downSelectedCount = 3;
		
		// Basic items
		private Paint paintImg;
		/**
		 * These Paint objects are reused every frame instead of being allocated per draw call;
		 * textItem holds the index string of the item being drawn.
		 */
		private Paint paintItem;
		private Paint paintSpecialAnim;
		private Paint paintErrorMsg;
	    private String textItem;

	    /**
	     * Constructor of the thread
	     * @param surfaceHolder
	     * @param context
	     * @param handler
	     */
	    public PopitThread(SurfaceHolder surfaceHolder, Context context, Handler handler) {
	        // get handles to some important objects
	        mSurfaceHolder = surfaceHolder;
	        // mContext is the outer view's field, and it has to be set before initGame because
	        // createItemBitmaps reads resources through it.
	        mHandler = handler;
	        mContext = context;
	        // Everything the game needs is built here, so constructing a thread decodes all
	        // bitmaps and creates a new set of 50 items.
	        initGame();
	    }
	    
	    /**
	     * Initiating all the game parameters
	     */
	    public void initGame() {
	    	// Replaces every collection and the Timer with fresh ones, then sizes the play area,
	    	// loads the assets and builds the items; the thread ends in STATE_PAUSE.
	    	mTimer = new Timer();
	    	mTimerLimit = 0;
	    	mItemsObj = new Vector<Item>();
	    	mPopsObj = new Vector<Pop>();
	        errMsgFrame = new Vector<int[]>(); 
	        specialMsgFrame = new Vector<int[]>(); 
	        specialAnimFrame = new Vector<int[]>(); 
	        gunAnim = new Vector<int[]>(); 
	        doneMessages = new Vector<Integer>(); 
	        randomSpecialMessages = new Vector<int[]>();
	    	mItemsBitmapsTypes = new Vector<Bitmap[]>();
	    	mPopsBitmapsTypes = new Vector<Bitmap[]>();
	    	paintImg = new Paint();
	    	paintItem = new Paint();
	    	paintSpecialAnim = new Paint();
	    	paintErrorMsg = new Paint();
	    	
	    	// Width and height come from the default display at this point; surfaceChanged later
	    	// overwrites them with the real surface size through setSurfaceSize.
	    	Display display = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	    	mCanvasWidth = display.getWidth();
	    	mCanvasHeight = display.getHeight();
	    	marginX = 0;
	    	// Example: on a 480 px high display marginY is 70, on 800 px it is 116.
	    	marginY = (int) (70*mCanvasHeight/480f);
	    	//init params
	    	createParams(skinChoise);
	    	// init pops and items imgs
	    	createItemBitmaps(skinChoise);
	    	
	    	//create items for game
	    	int i = 0;
	        // Items get indexes 1 to 50 and are appended in that order, which keeps the next item
	        // to touch at the head of mItemsObj.
	        while (i < 50) {
	        	Item itemObj = new Item();
	        	// The index is what drawItems prints on the item and what the Handler shows as the
	        	// next target.
	        	itemObj.index = i+1;
	        	// Set new item image type and animation index
	        	itemObj.imgType = mRandom.nextInt(mItemsBitmapsTypes.size());
	        	// Type is uniform over the loaded types, and the start frame is random so items do
	        	// not animate in step; types with null frames will mostly show the type 0 image.
	        	itemObj.mAniIndex = mRandom.nextInt(mItemsBitmapsTypes.get(itemObj.imgType).length);
		    	// Set new item size
	        	itemObj.size = getItemSizes(skinChoise,itemObj.imgType)[mRandom.nextInt(getItemSizes(skinChoise,itemObj.imgType).length)];
	        	// Set the location of the drawn item
	        	// Fit it inside the area of the surface
	        	itemObj.mDrawY = marginY+mRandom.nextInt(mCanvasHeight - itemObj.size - marginY);
	        	// Size comes from the skin's size table, then the position is drawn so the whole
	        	// square fits: X in [0, width - size) and Y in [marginY, height - size). The bound
	        	// must stay positive, so the canvas must be taller than marginY plus the largest
	        	// size.
	        	itemObj.mDrawX = mRandom.nextInt(mCanvasWidth - itemObj.size - marginX);    	
	 	    
	        	//num color by skin
	        	itemObj.numColor = getNumColors(skinChoise,itemObj.imgType);
	        	//img color from library or skin
	        	itemObj.imgColor = getIsRandomColors(skinChoise,itemObj.imgType)?
	        			Color.argb(255, 56+mRandom.nextInt(200), 56+mRandom.nextInt(200), 56+mRandom.nextInt(200)):0;
	        	//speed
	        	itemObj.rotateSpeed = 2; //one drawing per 2 frames
	        	// nextInt(3)+1 gives 1, 2 or 3 pixels per item step.
	        	itemObj.movingSpeed = mRandom.nextInt(itemsMaxMovingSpeed)+1;
				//moving
	        	itemObj.dirMovingX = 0;
	        	itemObj.dirMovingY = 0;
	        	
	        	// The style for this skin and type fixes the direction; the HOR, VER and ALL
	        	// styles choose the sign randomly, since nextInt(2)%2 is just nextInt(2).
	        	switch (getMovingStyle(skinChoise,itemObj.imgType)) {
				case MOVING_UP:
					itemObj.dirMovingY = -1;
					break;
				case MOVING_DOWM:
					itemObj.dirMovingY = 1;
					break;
				case MOVING_LEFT:
					itemObj.dirMovingX = -1;
					break;
				case MOVING_RIGHT:
					itemObj.dirMovingX = 1;
					break;
				case MOVING_HOR:
					itemObj.dirMovingX = (mRandom.nextInt(2)%2 == 0)?1:-1;
					break;
				case MOVING_VER:
					itemObj.dirMovingY = (mRandom.nextInt(2)%2 == 0)?1:-1;
					break;
				case MOVING_4DIR:
					// dirMovingX becomes -1, 0 or 1 with equal odds.
					itemObj.dirMovingX = (mRandom.nextInt(3)-1);//one 0
					// Only when X is 0 does Y get ±1, so a 4DIR item always moves along exactly
					// one axis.
					itemObj.dirMovingY = (itemObj.dirMovingX != 0)?0:(mRandom.nextInt(2)%2 == 0)?1:-1;
					break;
				case MOVING_ALL:
					itemObj.dirMovingX = (mRandom.nextInt(2)%2 == 0)?1:-1;
					itemObj.dirMovingY = (mRandom.nextInt(2)%2 == 0)?1:-1;
					break;
				case MOVING_NONE:
				default:
					break;
				}
	        	// Same lock that drawItems and clearItem use, so the list is never changed while
	        	// it is being drawn.
	        	synchronized (mItemsObj) {
		        	mItemsObj.add(itemObj);
					i++;
	    		}
	        }
	        
	        // The game stays paused until surfaceCreated or do_resume switches the thread to
	        // STATE_RUNNING.
	        setState(STATE_PAUSE);
	    }
	    
	    /**
	     * Loads the four typefaces, schedules the 16 random bonus appearances and sets both
	     * background scroll speeds from the skin.
	     */
	    private void createParams(int skinChoise) {
	    	//set all fonts
	    	tfInd1 = Typeface.createFromAsset(getResources().getAssets(), "fonts/ind1.otf" );
	    	tfIndexes = Typeface.createFromAsset(getResources().getAssets(), "fonts/aver.ttf" );
	    	tfCounter = Typeface.createFromAsset(getResources().getAssets(), "fonts/mega.otf" );
	    	tfpoints = Typeface.createFromAsset(getResources().getAssets(), "fonts/aver.ttf" );
			
			//define special messages times randomly between 5-119 seconds
			for (int j = 0; j < 2; j++) {
				// Slot i falls in seconds 5+15i to 14+15i, e.g. slot 7 gives 110 to 119; running
				// the outer loop twice puts two bonuses in each window, and both may land on the
				// same second.
				for (int i = 0; i < 8; i++) {
					randomSpecialMessages.add(new int[]{5+i*15+mRandom.nextInt(10),mRandom.nextInt(5)});
				}
			}
			
	    	//set bg speed
	    	switch (skinChoise) {
			// SKIN_DUCK and SKIN_SPACE scroll both layers and SKIN_FISH scrolls only the far one;
			// any skin not listed keeps the previous speeds.
			case SKIN_DEF:
				mBGFarMoveXSpeed = 0;
				mBGNearMoveXSpeed = 0;
				break;
			case SKIN_BASE:
				mBGFarMoveXSpeed = 0;
				mBGNearMoveXSpeed = 0;
				break;
			case SKIN_FISH:
				mBGFarMoveXSpeed = 2;
				mBGNearMoveXSpeed = 0;
				break;
			case SKIN_DUCK:
				//speed
				mBGFarMoveXSpeed = 5;
				mBGNearMoveXSpeed = 2;
				break;
			case SKIN_SPACE:
				//speed
				mBGFarMoveXSpeed = 4;
				mBGNearMoveXSpeed = 2;
				break;
			case SKIN_FOOT:
				//speed
				mBGFarMoveXSpeed = 0;
				mBGNearMoveXSpeed = 0;
				break;
			case SKIN_BASKET:
				//speed
				mBGFarMoveXSpeed = 0;
				mBGNearMoveXSpeed = 0;
				break;
			}
	    }
	    
	    /**
	     * Every key reaches the default branch, so this returns false and initGame gives each item
	     * an imgColor of 0.
	     */
	    private boolean getIsRandomColors(int skinChoise,int imgType) {
	    	switch (skinChoise*100+imgType) {
			default:
	        	return false;
			}
	    }
	    /**
	     * Keys combine skin and type, e.g. SKIN_SPACE type 2 is 502 and gives white; football type
	     * 0 gives red, and every other key gives black.
	     */
	    private int getNumColors(int skinChoise,int imgType) {
	    	switch (skinChoise*100+imgType) {
			case SKIN_FOOT*100+0:
	        	return Color.RED;
			case SKIN_SPACE*100+0:
			case SKIN_SPACE*100+1:
			case SKIN_SPACE*100+2:
	        	return Color.WHITE;
			}
			return Color.BLACK;
	    }
	    /**
	     * Example: a fish of type 1 gives key 601 and swims right; keys not listed, such as space
	     * types 1 and 2, fall back to MOVING_ALL.
	     */
	    private int getMovingStyle(int skinChoise,int imgType) {
	    	switch (skinChoise*100+imgType) {
			case SKIN_DEF*100+0:
			case SKIN_DEF*100+1:
			case SKIN_DEF*100+2:
			case SKIN_DEF*100+3:
			case SKIN_DEF*100+4:
			case SKIN_DEF*100+5:
			case SKIN_DEF*100+6:
			case SKIN_DEF*100+7:
			case SKIN_DEF*100+8:
			case SKIN_DEF*100+9:
	        	return MOVING_4DIR;
			case SKIN_BASE*100+0:
	        	return MOVING_ALL;
			case SKIN_DUCK*100+0:
			case SKIN_DUCK*100+1:
			case SKIN_DUCK*100+2:
	        	return MOVING_HOR;
			case SKIN_FOOT*100+0:
	        	return MOVING_ALL;
			case SKIN_BASKET*100+0:
	        	return MOVING_ALL;
			case SKIN_SPACE*100+0:
	        	return MOVING_ALL;
			case SKIN_FISH*100+0:
				return MOVING_LEFT;
			case SKIN_FISH*100+1:
				return MOVING_RIGHT;
			case SKIN_FISH*100+2:
				return MOVING_LEFT;
			}
			return MOVING_ALL;
	    }
	    
	    /**
	     * Builds a four-step size ladder from a fifth of the canvas width and returns the sizes
	     * allowed for this skin and type; initGame picks one at random.
	     */
	    private int[] getItemSizes(int skinChoise,int imgType) {
	    	int[] ret;
	    	int itemSize = mCanvasWidth/5;
	    	// Example with a 480 px wide canvas: itemSize is 96 and the ladder is {96, 76, 57,
	    	// 38}, since 96/5 is 19 by integer division.
	    	int[] itemSizes = new int[]{itemSize,(itemSize/5)*4,(itemSize/5)*3,(itemSize/5)*2};
	    	switch (skinChoise*100+imgType) {
			case SKIN_DEF*100+0:
	        	ret = new int[]{itemSizes[0],itemSizes[1],itemSizes[2],itemSizes[3]};
				break;
			case SKIN_DEF*100+1:
	        	ret = new int[]{itemSizes[0],itemSizes[1],itemSizes[2],itemSizes[3]};
				break;
			case SKIN_DEF*100+2:
	        	ret = new int[]{itemSizes[0],itemSizes[1],itemSizes[2],itemSizes[3]};
				break;
			case SKIN_DEF*100+3:
	        	ret = new int[]{itemSizes[0],itemSizes[1],itemSizes[2],itemSizes[3]};
				break;
			case SKIN_DEF*100+4:
	        	ret = new int[]{itemSizes[0],itemSizes[1],itemSizes[2],itemSizes[3]};
				break;
			case SKIN_DEF*100+5:
	        	ret = new int[]{itemSizes[0],itemSizes[1],itemSizes[2],itemSizes[3]};
				break;
			case SKIN_DEF*100+6:
	        	ret = new int[]{itemSizes[0],itemSizes[1],itemSizes[2],itemSizes[3]};
				break;
			case SKIN_DEF*100+7:
	        	ret = new int[]{itemSizes[0],itemSizes[1],itemSizes[2],itemSizes[3]};
				break;
			case SKIN_DEF*100+8:
	        	ret = new int[]{itemSizes[0],itemSizes[1],itemSizes[2],itemSizes[3]};
				break;
			case SKIN_DEF*100+9:
	        	ret = new int[]{itemSizes[0],itemSizes[1],itemSizes[2],itemSizes[3]};
				break;
			case SKIN_BASE*100+0:
	        	ret = new int[]{itemSizes[3]};
				break;
			case SKIN_DUCK*100+0:
	        	ret = new int[]{itemSizes[0],itemSizes[1],itemSizes[2]};
				break;
			case SKIN_DUCK*100+1:
				ret = new int[]{itemSizes[0],itemSizes[1],itemSizes[2]};
				break;
			case SKIN_DUCK*100+2:
	        	ret = new int[]{itemSizes[0],itemSizes[1],itemSizes[2]};
				break;
			case SKIN_FOOT*100+0:
	        	ret = new int[]{itemSizes[0],itemSizes[1]};
				break;
			case SKIN_BASKET*100+0:
	        	ret = new int[]{itemSizes[0],itemSizes[1]};
				break;
			case SKIN_SPACE*100+0:
	        	ret = new int[]{itemSizes[0]};
				break;
			case SKIN_SPACE*100+1:
	        	ret = new int[]{itemSizes[1]};
				break;
			case SKIN_SPACE*100+2:
	        	ret = new int[]{itemSizes[2]};
				break;
			case SKIN_FISH*100+0:
	        	ret = new int[]{itemSizes[0]};
				break;
			case SKIN_FISH*100+1:
	        	ret = new int[]{itemSizes[1]};
				break;
			case SKIN_FISH*100+2:
	        	ret = new int[]{itemSizes[2]};
				break;
			default:
	        	ret = new int[]{itemSizes[0],itemSizes[1],itemSizes[2],itemSizes[3]};
				break;
			}
	    	return ret;
	    }
	    
	    /**
	     * Function to create all the bitmap items
	     */
	    private void createItemBitmaps(int type) {
	        // Load the bitmap images
	    	Resources res = mContext.getResources();

	    	// The six pop frames are decoded once; the default skin below adds this same array
	    	// again for each further type, and freeAll's null checks skip slots already recycled
	    	// through an earlier entry.
	    	Bitmap[] mPopsBitmaps = new Bitmap[] {
	    			BitmapFactory.decodeResource(res, R.drawable.pop1),
	    			BitmapFactory.decodeResource(res, R.drawable.pop2),
	    			BitmapFactory.decodeResource(res, R.drawable.pop3),
	    			BitmapFactory.decodeResource(res, R.drawable.pop4),
	    			BitmapFactory.decodeResource(res, R.drawable.pop5),
	    			BitmapFactory.decodeResource(res, R.drawable.pop6),
	    	};
        	// Pop type 0 is the one used by clearItem and drawPops.
        	mPopsBitmapsTypes.add(mPopsBitmaps);
        	Bitmap[] mItemsBitmaps;

        	// Each case appends one frame array per image type, giving 1 type for base, football
        	// and basketball, 3 for duck, space and fish, and 9 for the default skin; these counts
        	// must match the keys in getItemSizes and getMovingStyle. A skin not listed adds no
        	// types, and nextInt(0) in initGame then throws IllegalArgumentException.
        	switch (type) {
        	case SKIN_BASE: 
        		 mItemsBitmaps = new Bitmap[] {
        				BitmapFactory.decodeResource(res, R.drawable.i_sb00),
        				BitmapFactory.decodeResource(res, R.drawable.i_sb01),
        				BitmapFactory.decodeResource(res, R.drawable.i_sb02),
        				BitmapFactory.decodeResource(res, R.drawable.i_sb03),
        				BitmapFactory.decodeResource(res, R.drawable.i_sb04),
        				BitmapFactory.decodeResource(res, R.drawable.i_sb05),
        				BitmapFactory.decodeResource(res, R.drawable.i_sb06),
        				BitmapFactory.decodeResource(res, R.drawable.i_sb07),
        		};
        		
        		mItemsBitmapsTypes.add(mItemsBitmaps);
        		
	    		mBackgroundImageFar = BitmapFactory.decodeResource(res, R.drawable.back_basecourt);
        		mBackgroundImageNear = null;
				break;
        	case SKIN_DUCK: 
        		 mItemsBitmaps = new Bitmap[] {
        				BitmapFactory.decodeResource(res, R.drawable.i_duck00),        				
        		};
        		
        		mItemsBitmapsTypes.add(mItemsBitmaps);

        		//24 frames
        		 mItemsBitmaps = new Bitmap[24];
        		 // Slots 0 to 22 stay null and are drawn with the type 0 image; with two item
        		 // steps per frame and four ticks per step each slot shows for 8 ticks, so this
        		 // duck shows its own image for 8 of every 192 ticks.
        		 for (int i = 0; i < 23; i++) {
					mItemsBitmaps[i] = null;
				}
				mItemsBitmaps[23] = BitmapFactory.decodeResource(res, R.drawable.i_duck01);
        		
        		mItemsBitmapsTypes.add(mItemsBitmaps);
        		
        		//47 frames
        		 mItemsBitmaps = new Bitmap[47];
        		 // Only the last three of the 47 slots hold images, and slots 45 and 46 both hold
        		 // the same picture, so that frame shows twice as long.
        		 for (int i = 0; i < 44; i++) {
					mItemsBitmaps[i] = null;
				}
				// Each decodeResource call makes a separate bitmap, so recycling one of these in
				// freeAll does not affect the other.
				mItemsBitmaps[44] = BitmapFactory.decodeResource(res, R.drawable.i_duck02);
				mItemsBitmaps[45] = BitmapFactory.decodeResource(res, R.drawable.i_duck03);
				mItemsBitmaps[46] = BitmapFactory.decodeResource(res, R.drawable.i_duck03);
        		
        		mItemsBitmapsTypes.add(mItemsBitmaps);
        		
	    		mBackgroundImageFar = BitmapFactory.decodeResource(res, R.drawable.back_river_f);
	    		mBackgroundImageNear = BitmapFactory.decodeResource(res, R.drawable.back_river_n);
				break;
        	case SKIN_FOOT: 
        		 mItemsBitmaps = new Bitmap[] {
        				BitmapFactory.decodeResource(res, R.drawable.i_fb00),        				
        		};
        		
        		mItemsBitmapsTypes.add(mItemsBitmaps);
        		
	    		mBackgroundImageFar = BitmapFactory.decodeResource(res, R.drawable.back_fbcourt);
        		mBackgroundImageNear = null;
				break;
        	case SKIN_BASKET: 
        		 mItemsBitmaps = new Bitmap[] {
        				BitmapFactory.decodeResource(res, R.drawable.i_bb00),
        				BitmapFactory.decodeResource(res, R.drawable.i_bb01),
        				BitmapFactory.decodeResource(res, R.drawable.i_bb02),
        				BitmapFactory.decodeResource(res, R.drawable.i_bb03),
        				BitmapFactory.decodeResource(res, R.drawable.i_bb04),
        				BitmapFactory.decodeResource(res, R.drawable.i_bb05),
        				BitmapFactory.decodeResource(res, R.drawable.i_bb06),
        				BitmapFactory.decodeResource(res, R.drawable.i_bb07),
        		};
        		
        		mItemsBitmapsTypes.add(mItemsBitmaps);
        		
	    		mBackgroundImageFar = BitmapFactory.decodeResource(res, R.drawable.back_bbcourt);
        		mBackgroundImageNear = null;
				break;
        	case SKIN_SPACE: 
        		 mItemsBitmaps = new Bitmap[] {
    				BitmapFactory.decodeResource(res, R.drawable.i_er01),
    				BitmapFactory.decodeResource(res, R.drawable.i_er02),
    				BitmapFactory.decodeResource(res, R.drawable.i_er03),
    				BitmapFactory.decodeResource(res, R.drawable.i_er04),
    				BitmapFactory.decodeResource(res, R.drawable.i_er05),
    				BitmapFactory.decodeResource(res, R.drawable.i_er06),
    				BitmapFactory.decodeResource(res, R.drawable.i_er07),
    				BitmapFactory.decodeResource(res, R.drawable.i_er08),
        		};
        		mItemsBitmapsTypes.add(mItemsBitmaps);
        		
        		mItemsBitmaps = new Bitmap[] {
    				BitmapFactory.decodeResource(res, R.drawable.i_mn01),
    				BitmapFactory.decodeResource(res, R.drawable.i_mn02),
    				BitmapFactory.decodeResource(res, R.drawable.i_mn03),
    				BitmapFactory.decodeResource(res, R.drawable.i_mn04),
    				BitmapFactory.decodeResource(res, R.drawable.i_mn05),
    				BitmapFactory.decodeResource(res, R.drawable.i_mn06),
    				BitmapFactory.decodeResource(res, R.drawable.i_mn07),
    				BitmapFactory.decodeResource(res, R.drawable.i_mn08),
        		};        		
        		mItemsBitmapsTypes.add(mItemsBitmaps);
        		
        		mItemsBitmaps = new Bitmap[] {
        				BitmapFactory.decodeResource(res, R.drawable.i_jp01),
        				BitmapFactory.decodeResource(res, R.drawable.i_jp02),
        				BitmapFactory.decodeResource(res, R.drawable.i_jp03),
        				BitmapFactory.decodeResource(res, R.drawable.i_jp04),
        				BitmapFactory.decodeResource(res, R.drawable.i_jp05),
        				BitmapFactory.decodeResource(res, R.drawable.i_jp06),
        				BitmapFactory.decodeResource(res, R.drawable.i_jp07),
        				BitmapFactory.decodeResource(res, R.drawable.i_jp08),
        		};        		
        		mItemsBitmapsTypes.add(mItemsBitmaps);
        		
	    		mBackgroundImageFar = BitmapFactory.decodeResource(res, R.drawable.back_space_f);
        		mBackgroundImageNear = BitmapFactory.decodeResource(res, R.drawable.back_space_n);
				break;
        	case SKIN_FISH: 
        		 mItemsBitmaps = new Bitmap[] {
        				BitmapFactory.decodeResource(res, R.drawable.i_fa0001),
        				BitmapFactory.decodeResource(res, R.drawable.i_fa0002),
        				BitmapFactory.decodeResource(res, R.drawable.i_fa0003),
        				BitmapFactory.decodeResource(res, R.drawable.i_fa0004),
        				BitmapFactory.decodeResource(res, R.drawable.i_fa0005),
        				BitmapFactory.decodeResource(res, R.drawable.i_fa0006),
        				BitmapFactory.decodeResource(res, R.drawable.i_fa0007),
        				BitmapFactory.decodeResource(res, R.drawable.i_fa0008),
        		};
        		
        		mItemsBitmapsTypes.add(mItemsBitmaps);
        		
        		mItemsBitmaps = new Bitmap[] {
    				BitmapFactory.decodeResource(res, R.drawable.i_fb1001),
    				BitmapFactory.decodeResource(res, R.drawable.i_fb1002),
    				BitmapFactory.decodeResource(res, R.drawable.i_fb1003),
    				BitmapFactory.decodeResource(res, R.drawable.i_fb1004),
    				BitmapFactory.decodeResource(res, R.drawable.i_fb1005),
    				BitmapFactory.decodeResource(res, R.drawable.i_fb1006),
    				BitmapFactory.decodeResource(res, R.drawable.i_fb1007),
    				BitmapFactory.decodeResource(res, R.drawable.i_fb1008),
        		};
        		
        		mItemsBitmapsTypes.add(mItemsBitmaps);
        		
        		mItemsBitmaps = new Bitmap[] {
        				BitmapFactory.decodeResource(res, R.drawable.i_fc0001),
        				BitmapFactory.decodeResource(res, R.drawable.i_fc0002),
        				BitmapFactory.decodeResource(res, R.drawable.i_fc0003),
        				BitmapFactory.decodeResource(res, R.drawable.i_fc0004),
        				BitmapFactory.decodeResource(res, R.drawable.i_fc0005),
        				BitmapFactory.decodeResource(res, R.drawable.i_fc0006),
        				BitmapFactory.decodeResource(res, R.drawable.i_fc0007),
        				BitmapFactory.decodeResource(res, R.drawable.i_fc0008),
        		};
        		
        		mItemsBitmapsTypes.add(mItemsBitmaps);
	    		mBackgroundImageFar = BitmapFactory.decodeResource(res, R.drawable.back_aqu_f);
        		mBackgroundImageNear = null;
				break;
			// The default skin has nine one-frame item types, one per tile image.
			case SKIN_DEF:
        		 mItemsBitmaps = new Bitmap[] {
     				BitmapFactory.decodeResource(res, R.drawable.i_emptytile00),
 	        	};
		 		mItemsBitmapsTypes.add(mItemsBitmaps);

        		 mItemsBitmaps = new Bitmap[] {
     				BitmapFactory.decodeResource(res, R.drawable.i_emptytile01),
 	        	};
		 		mItemsBitmapsTypes.add(mItemsBitmaps);
	        	// Appends the same pop frame array again, so mPopsBitmapsTypes gets one entry per
	        	// default-skin type; drawPops still reads only entry 0.
	        	mPopsBitmapsTypes.add(mPopsBitmaps);

        		 mItemsBitmaps = new Bitmap[] {
     				BitmapFactory.decodeResource(res, R.drawable.i_emptytile02),
 	        	};
		 		mItemsBitmapsTypes.add(mItemsBitmaps);
	        	mPopsBitmapsTypes.add(mPopsBitmaps);

        		 mItemsBitmaps = new Bitmap[] {
     				BitmapFactory.decodeResource(res, R.drawable.i_emptytile03),
 	        	};
		 		mItemsBitmapsTypes.add(mItemsBitmaps);
	        	mPopsBitmapsTypes.add(mPopsBitmaps);

        		 mItemsBitmaps = new Bitmap[] {
     				BitmapFactory.decodeResource(res, R.drawable.i_emptytile04),
 	        	};
		 		mItemsBitmapsTypes.add(mItemsBitmaps);
	        	mPopsBitmapsTypes.add(mPopsBitmaps);

        		 mItemsBitmaps = new Bitmap[] {
     				BitmapFactory.decodeResource(res, R.drawable.i_emptytile05),
 	        	};
		 		mItemsBitmapsTypes.add(mItemsBitmaps);
	        	mPopsBitmapsTypes.add(mPopsBitmaps);

        		 mItemsBitmaps = new Bitmap[] {
     				BitmapFactory.decodeResource(res, R.drawable.i_emptytile06),
 	        	};
		 		mItemsBitmapsTypes.add(mItemsBitmaps);
	        	mPopsBitmapsTypes.add(mPopsBitmaps);

        		 mItemsBitmaps = new Bitmap[] {
     				BitmapFactory.decodeResource(res, R.drawable.i_emptytile07),
 	        	};
		 		mItemsBitmapsTypes.add(mItemsBitmaps);
	        	mPopsBitmapsTypes.add(mPopsBitmaps);

        		 mItemsBitmaps = new Bitmap[] {
     				BitmapFactory.decodeResource(res, R.drawable.i_emptytile08),
 	        	};
		 		mItemsBitmapsTypes.add(mItemsBitmaps);
	        	mPopsBitmapsTypes.add(mPopsBitmaps);
 	        	
	    		mBackgroundImageFar = BitmapFactory.decodeResource(res, R.drawable.back_simple);
        		mBackgroundImageNear = null;
				break;
			default:
				break;
			}
        	
    		// These bitmaps are loaded for every skin, after the skin-specific ones.
    		mErrMsgBitmap = BitmapFactory.decodeResource(res, R.drawable.h_minus10);
    		mGunShotBitmap = BitmapFactory.decodeResource(res, R.drawable.shot);
    		mLostBitmap = BitmapFactory.decodeResource(res, R.drawable.m_timesup);
    		mWinBitmap = BitmapFactory.decodeResource(res, R.drawable.m_clear);
    		mLightBitmap = BitmapFactory.decodeResource(res, R.drawable.light);
    		// 480 is the reference height, so on an 800 px display this is about 1.67.
    		scaleHeight = mCanvasHeight/480f;
    		// The flash is scaled once to the display size read in initGame and is not rescaled
    		// when the surface size changes.
    		mLightBitmap = Bitmap.createScaledBitmap(mLightBitmap, mCanvasWidth, mCanvasHeight, true);
    		// Array positions 0 to 4 follow B_PLUS, B_MINUS, B_GUN, B_LIGHT and B_STOP.
    		mSpecialBitmaps = new Bitmap[]{
    				BitmapFactory.decodeResource(res, R.drawable.h_good),
    				BitmapFactory.decodeResource(res, R.drawable.h_bad),
    				BitmapFactory.decodeResource(res, R.drawable.h_gun),
    				BitmapFactory.decodeResource(res, R.drawable.h_light),
    				BitmapFactory.decodeResource(res, R.drawable.h_stop),
    		};
	    }

	    public void addNewSpecialMessage(int type) {
	    	// The message lives SPECIAL_MSG_LEN ticks (about 3.3 s) and is placed wholly inside the
	    	// play area. The bitmap must be smaller than that area, or nextInt gets a non-positive
	    	// bound.
	    	int[] sm = new int[]{SPECIAL_MSG_LEN,
					mRandom.nextInt(mCanvasWidth-mSpecialBitmaps[type].getWidth() - marginX), 
					marginY+mRandom.nextInt(mCanvasHeight-mSpecialBitmaps[type].getHeight() - marginY),
					type};
	    	// From here updateSpecialPhysics counts the entry down, drawSpecialMsg draws it while
	    	// the count is above zero, and runMatchSpecial tests touches against its rectangle.
	    	specialMsgFrame.add(sm);
	    }
	    
	    /**
	     * Stops the loop and the pending timer tick, then waits for the thread the view currently
	     * holds; an InterruptedException only causes another join.
	     */
	    public void do_stop() {
	    	setRunning(false);
	    	
	        boolean retry = true;
	        while (retry) {
	            try {
	            	// Joins the view's current thread field, which may be a different object from
	            	// this one once do_resume has replaced it.
	            	PopitView.this.thread.join();
	                retry = false;
	            } catch (InterruptedException e) {
	                // we will try it again and again...
	            }
	        }
		}
	    public void do_pause() {
		}
	    /**
	     * A Java Thread cannot be started twice, so once the loop has ended the only way to
	     * continue is to build a new thread object.
	     */
	    public void do_resume() {
	    	// Does nothing while the current thread is still alive or not yet started.
	    	if (PopitView.this.thread.getState() == State.TERMINATED) {
				PopitThread oldThread = PopitView.this.thread;
	    		// This Handler repeats the one in the view constructor and updates the same two
	    		// TextViews.
	    		PopitView.this.thread = new PopitThread(PopitView.this.getHolder(), getContext(), new Handler() {
	                @Override
	                public void handleMessage(Message m) {
	                    if(m.getData().containsKey("textTime")) {
	                    	PopitView.this.mTimerView.setText(m.getData().getString("textTime"));
	                    }
	                    if(m.getData().containsKey("nextItem")) {
	                    	PopitView.this.mCounterView.setText(m.getData().getString("nextItem"));
	                    }
	                }
	            }); 
	    		// The constructor above has already run initGame (new bitmaps and 50 new items).
	    		// copy then points the new thread at the old thread's objects instead, so the
	    		// new thread's own timer is cancelled first.
	    		PopitView.this.thread.mTimer.cancel();
	    		// After this the new thread works on the same lists, bitmaps and Timer as the old
	    		// one, so progress carries over.
	    		PopitView.this.thread.copy(oldThread);
				// The copied task may already be cancelled or finished; nulling it lets run()
				// schedule a fresh tick on the shared Timer.
				PopitView.this.thread.mTimerTask = null;
				
                // With no valid surface the new thread is left unstarted, and surfaceCreated
                // starts it when the surface arrives.
                if (mSurfaceHolder.getSurface().isValid()) {
                	PopitView.this.thread.setRunning(true);
                	PopitView.this.thread.start();
                	PopitView.this.thread.setState(STATE_RUNNING);
                }
			}
	    }
	    
	    /**
	     * Recycles every bitmap and drops the collections and the Timer; the loop must already
	     * have stopped, since drawing or physics after this would meet null fields or recycled
	     * bitmaps. A thread built through copy shares these objects, so the call frees them for
	     * both.
	     */
	    public void freeAll() {
    		if (mLostBitmap != null) mLostBitmap.recycle();
    		mLostBitmap = null; 
    		if (mWinBitmap != null) mWinBitmap.recycle();
    		mWinBitmap = null; 
    		if (mBackgroundImageFar != null) mBackgroundImageFar.recycle();
    		mBackgroundImageFar = null; 
    		if (mBackgroundImageNear != null) mBackgroundImageNear.recycle();
    		mBackgroundImageNear = null;
    		if (mErrMsgBitmap != null) mErrMsgBitmap.recycle();
    		mErrMsgBitmap = null; 
    		if (mGunShotBitmap != null) mGunShotBitmap.recycle();
    		mGunShotBitmap = null; 
    		if (mLightBitmap != null) mLightBitmap.recycle(); 
    		mLightBitmap = null;
    		//release all bitmaps 
    		for (int i = 0; i < mSpecialBitmaps.length; i++) {
        		if (mSpecialBitmaps[i] != null) {
        			mSpecialBitmaps[i].recycle();
        			mSpecialBitmaps[i] = null;
				}
			}
    		// An outer entry may be the same array as an earlier one, which is harmless here
    		// because each recycled slot is set to null before the next pass.
    		for (int t = 0; t < mItemsBitmapsTypes.size(); t++) {
    			for (int i = 0; i < mItemsBitmapsTypes.get(t).length; i++) {
    	    		if (mItemsBitmapsTypes.get(t)[i] != null) {
    	    			mItemsBitmapsTypes.get(t)[i].recycle();
    	    			mItemsBitmapsTypes.get(t)[i] = null;
    				}
    			}
			}
    		for (int t = 0; t < mPopsBitmapsTypes.size(); t++) {
    			for (int i = 0; i < mPopsBitmapsTypes.get(t).length; i++) {
    	    		if (mPopsBitmapsTypes.get(t)[i] != null) {
    	    			mPopsBitmapsTypes.get(t)[i].recycle();
    	    			mPopsBitmapsTypes.get(t)[i] = null;
    				}
    			}
			}
    		// Setting these lists to null also ends the null-guarded branches of the update and
    		// draw methods that read them.
    		specialMsgFrame = null;
        	specialAnimFrame = null;
	        errMsgFrame = null;
	        gunAnim = null;
	        doneMessages.clear();
	        doneMessages = null;
	        mItemsObj.clear();
	        mItemsObj = null;
	        mPopsObj.clear();
	        mPopsObj = null;
	        paintImg = null;
	        paintItem = null;
	        paintSpecialAnim = null;
	        paintErrorMsg = null;
	        // The timer is cancelled whether or not a countdown is still scheduled.
	        if(mTimer != null) {
        		mTimer.cancel();
        		mTimer.purge();
        		mTimer = null;
        	}	    	
		}
	    
	    /**
	     * Surfcace size is changed
	     * @param width
	     * @param height
	     */
	    public void setSurfaceSize(int width, int height) {
	        // synchronized to make sure these all change atomically
	        synchronized (mSurfaceHolder) {
	            // Canvas size now comes from the surface, replacing the display size read in
	            // initGame; item positions and marginY are not recalculated.
	            mCanvasWidth = width;
	            mCanvasHeight = height;
	    		// A scrolling layer is stretched to twice the width so drawBckgrw can draw two
	    		// copies side by side; each call scales again from the current bitmap.
	    		if (mBackgroundImageFar != null) {
		    		if (mBGFarMoveXSpeed > 0) {
		    			mBackgroundImageFar = Bitmap.createScaledBitmap(mBackgroundImageFar, width*2, height, true);
					} else {
						mBackgroundImageFar = Bitmap.createScaledBitmap(mBackgroundImageFar, width, height, true);
					}
				}
	    		if (mBackgroundImageNear != null) {
		    		if (mBGNearMoveXSpeed > 0) {
		    			mBackgroundImageNear = Bitmap.createScaledBitmap(mBackgroundImageNear, width*2, height, true);
					} else {
						mBackgroundImageNear = Bitmap.createScaledBitmap(mBackgroundImageNear, width, height, true);
					}
				}
	        }
	    }
	    /**
	     * set new game state
	     * @param mode
	     */
	    public void setState(int mode) {
	        // run() holds the same lock while it updates and draws, so a new state only takes
	        // effect between frames.
	        synchronized (mSurfaceHolder) {
	        	mMode = mode;
	        }
	    }
	    /**
	     * get current mode
	     * @return
	     */
	    public int getModeState() {
	        // Read without the holder lock; the touch listener reads mMode directly in the same
	        // way.
	        return mMode;
	    }
	    /**
	     * Used to signal the thread whether it should be running or not.
	     * Passing true allows the thread to run; passing false will shut it
	     * down if it's already running. Calling start() after this was most
	     * recently called with false will result in an immediate shutdown.
	     *
	     * @param b true to run, false to shut down
	     */
	    public void setRunning(boolean b) {
	        // Setting true does not schedule a tick; run() does that when mTimerTask is null.
	        mRun = b;
	        // purge removes the cancelled task from the Timer queue; mTimerTask keeps pointing at
	        // the cancelled task.
	        if(!mRun && mTimerTask != null) {
        		mTimerTask.cancel();
        		mTimer.purge();
        	}
	    }
	    
	    /**
	     * Restores only the elapsed seconds and their text; items, bonuses and rewards are not
	     * part of the saved state.
	     */
	    public synchronized void restoreState(Bundle savedState) {
	        synchronized (mSurfaceHolder) {
	            mTimerLimit = savedState.getInt("mTimerLimit");
	            mTimerValue = savedState.getString("mTimerValue");
	        }
	    }
	    
	    /**
	     * Dump game state to the provided Bundle. Typically called when the
	     * Activity is being suspended.
	     *
	     * @return Bundle with this view's state
	     */
	    public Bundle saveState(Bundle savedState) {
	        // Returns the same Bundle it was given; a null Bundle is returned as null without
	        // saving anything.
	        synchronized (mSurfaceHolder) {
	            if (savedState != null) {
	                savedState.putInt("mTimerLimit", mTimerLimit);
	                savedState.putString("mTimerValue", mTimerValue);
	            }
	        }
	        return savedState;
	    }
	    
	    /**
	     * Every element must be an Integer. Any other type throws ClassCastException, and a null
	     * element throws NullPointerException.
	     */
	    public int[] toIntArray(Object[] list){
	        int[] ret = new int[list.length];
	        for(int i = 0;i < list.length; i++){
	            ret[i] = (Integer) list[i];
	        }
	        return ret;
	    }
	    
	    /**
	     * Each element must implement Parcelable, otherwise ClassCastException; null elements are
	     * copied as null.
	     */
	    public Parcelable[] toParcelableArray(Object[] list){
	        Parcelable[] ret = new Parcelable[list.length];
	        for(int i = 0;i < list.length; i++){
	            ret[i] = (Parcelable) list[i];
	        }
	        return ret;
	    }
	    
	    /**
	     * This is the game update method. It iterates through all the objects
	     * and calls their update method if they have one or calls specific
	     * engine's update method.
	     */
	    
	    private void updatePhysics() {
	    	// One 33 ms tick: background every tick, items and pops every frameRate-th tick, then
	    	// message timers, gun, stop, light and the end check.
	    	frameCounter++;
    		updateBckgrwPhysics();
	    	// With frameRate 4 the counter runs 1, 2, 3, 4, so the step fires on 4 and the reset
	    	// below makes the next cycle start again from 1.
	    	if (frameCounter%frameRate == 0) {
	    		updateItemsPhysics();
	    		updatePopsPhysics();
	    		phFrameCounter++;
	    	}
	    	
	    	// Resetting at frameRate keeps the counter small, so the modulo test above matches
	    	// once per cycle.
	    	if (frameCounter >= frameRate) {
	    		frameCounter = 0;
	    	}
	    	// phFrameCounter only feeds modulo tests with small divisors, so the wrap just keeps
	    	// it bounded.
	    	if (phFrameCounter >= 1000) {
	    		phFrameCounter = 0;
	    	}
	    	// These per-tick updates run at the full 30 ticks per second, unlike the item and pop
	    	// steps.
	    	updateErrPhysics();
	    	updateSpecialPhysics();
	    	updateSpecialAnimPhysics();
	    	updateGunPhysics();
	    	updateStopPhysics();
	    	updateLightPhysics();
	    	// Checked last, so the end test sees the lists after this tick's removals and
	    	// expirations.
	    	updategamestatus();
		}
	    
		private void updateStopPhysics() {
	    	// Example: a stop taken at second 40 sets the target to 50; items stay frozen until
	    	// mTimerLimit reaches 50, so a +6 bonus lengthens the freeze and a +10 penalty
	    	// shortens it.
	    	if (specialStopTargetTimer <= mTimerLimit) {
	    		//cancel stop
	    		isSpecialStop = false;
			}
	    }
	    private void updategamestatus() {
	    	// Winning needs every visible list empty, not just the items, so the last pop
	    	// animation and any pending message or fading animation must run out first.
	    	if (mItemsObj.isEmpty() && mPopsObj.isEmpty() && specialMsgFrame.isEmpty()
	    			 && specialAnimFrame.isEmpty() && errMsgFrame.isEmpty()) {
		        setState(STATE_WIN);
		        addWinTask(TASK_SIMPLE);
		        // Time tasks compare the final elapsed seconds, e.g. finishing at 0:55 with the
		        // fish skin earns TASK_SIMPLE, TASK_60SEC and TASK_50FISH.
		        if (mTimerLimit <= 60) {
			        addWinTask(TASK_60SEC);
				}
		        if (mTimerLimit <= 50 && skinChoise == SKIN_FISH) {
			        addWinTask(TASK_50FISH);
				}
		        if (mTimerLimit <= 50 && skinChoise == SKIN_BASE) {
			        addWinTask(TASK_50BSB);
				}
		        if (mTimerLimit <= 50 && skinChoise == SKIN_BASKET) {
			        addWinTask(TASK_50BTB);
				}
		        
		        // Saves points as the value read at construction plus this game's reward.
		        prefEditor.putInt("skinPoints", skinPoints+gameReward);
		        //highscore
		    	if (highScoreMax == 0 || highScoreMax > mTimerLimit) { //if high score is 0 it didn't initialized yet
		    		// A lower time is better, so the record is replaced when it is unset (0) or
		    		// when this game was faster.
		    		highScoreMax = mTimerLimit; 
		    		prefEditor.putInt("high_Score_eMax", highScoreMax);
		    		prefEditor.putBoolean("is_high_Score_eMax", true);
				}
		    	// Same rule per skin; "is_high_score" stores which skin just set a record.
		    	if (highScoreSkin == 0 || highScoreSkin > mTimerLimit) { //if high score is 0 it didn't initialized yet
		    		highScoreSkin = mTimerLimit; 
		    		prefEditor.putInt("high_score_"+skinChoise, highScoreSkin);
		    		prefEditor.putInt("is_high_score", skinChoise);
				}

		        prefEditor.commit();
			} else if (mTimerLimit >= 240) {
		        // Elapsed time reached the 4:00 cap without clearing the board; the reward earned
		        // so far is still saved.
		        mMode = STATE_LOSE;
		        prefEditor.putInt("skinPoints", skinPoints+gameReward);
		        prefEditor.commit();
			}
		}
		private void updateLightPhysics() {
	    	// Counts down once per tick; drawLight uses the remaining count for the fade.
	    	if (lightFrameCount > 0) {
	    		lightFrameCount--;
			}
		}
		private void updateGunPhysics() {
			if (gunAnim != null && !gunAnim.isEmpty()) {
				// Shots are handled one at a time from the head of the queue; each lasts 26 ticks
				// (25 countdown ticks plus one to remove), so 50 shots take about 43 s.
				int[] ga = gunAnim.get(0);//only one
				if (ga[0] > 0) {
					// Each shot tests its random point against the next item once, on its first
					// tick.
					if (ga[0] == GUNSHOT_MSG_LEN) {
						runMatchItem(ga[1], ga[2]);
					}
					ga[0]--;
				} else {
					gunAnim.remove(ga);
				}
				
				// With no items left the remaining shots are dropped.
				if (mItemsObj.isEmpty()) {
					gunAnim.removeAllElements();
				}
			}
		}

		private void updateSpecialAnimPhysics() {
	    	//advance all active special animations
			if (specialAnimFrame != null && !specialAnimFrame.isEmpty()) {
				// Walks backwards so removing an entry does not shift the ones still to visit; an
				// entry is removed one tick after its count reaches 0.
				for (int i =specialAnimFrame.size()-1 ; i >= 0; i--) {
					int[] saf = specialAnimFrame.get(i);
					if (saf[0] > 0) {
						saf[0]--;
					} else {
						specialAnimFrame.remove(saf);
					}
				}
			}			
		}

		private void updateSpecialPhysics() {
			//add special messages whose time has come
			for (int i =0 ; i < randomSpecialMessages.size(); i++) {
				// Matches only the exact second, so an entry whose second is jumped over by a
				// bonus or penalty, or passes while no items remain, is never shown.
				if (mTimerLimit == randomSpecialMessages.get(i)[0] && !mItemsObj.isEmpty()){
					addNewSpecialMessage(randomSpecialMessages.get(i)[1]);
					randomSpecialMessages.remove(i);
				}
			}
			// Counts down visible messages; a message removed here can no longer be touched.
			if (specialMsgFrame != null && !specialMsgFrame.isEmpty()) {
				for (int i =specialMsgFrame.size()-1 ; i >= 0; i--) {
					int[] smf = specialMsgFrame.get(i);
					if (smf[0] > 0) {
						smf[0]--;
					} else {
						specialMsgFrame.remove(smf);
					}
				}
			}
		}

		private void updateErrPhysics() {
	    	//advance all active error messages
			if (errMsgFrame != null && !errMsgFrame.isEmpty()) {
				// Error messages start at ERR_MSG_LEN and are removed one tick after reaching 0.
				for (int i =errMsgFrame.size()-1 ; i >= 0; i--) {
					int[] emf = errMsgFrame.get(i);
					if (emf[0] > 0) {
						emf[0]--;
					} else {
						errMsgFrame.remove(emf);
					}
				}
			}
		}

		private void updatePopsPhysics() {
	    	// Pops advance one frame per item step; with six pop frames a pop is removed after six
	    	// steps, i.e. 24 ticks or about 0.8 s.
	    	for (int i = mPopsObj.size() - 1; i >= 0; i--) {

	        	Pop popObj = mPopsObj.elementAt(i);
	            
	            // update the animation frame
	            if (phFrameCounter%popSpeed == 0) {
	            	popObj.mAniIndex++;
				}

	            // Remove the pop when its animation is over
	            if (popObj.mAniIndex >= mPopsBitmapsTypes.get(popObj.imgType).length) {
	            	// Removed by object rather than by index; the backward loop keeps the indexes
	            	// of unvisited pops valid.
	            	mPopsObj.remove(popObj);
	            }
			}
		}

		private void updateItemsPhysics() {
	    	// Animation runs even during a stop bonus; only the position update below is frozen.
	    	for (int i = mItemsObj.size() - 1; i >= 0; i--) {
	        	Item itemObj = mItemsObj.elementAt(i);
	            
	            // update the animation frame
	            if (itemObj.rotateSpeed > 0 && phFrameCounter%itemObj.rotateSpeed == 0) {
	            	itemObj.mAniIndex++;
				}

	            // Wrap the animation, if necessary
	            if (itemObj.mAniIndex >= mItemsBitmapsTypes.get(itemObj.imgType).length) {
	            	itemObj.mAniIndex = 0;
	            }

	            // Position changes are skipped while the stop bonus is active.
	            if (!isSpecialStop) {
	                // update X-position
	            	itemObj.mDrawX += itemObj.dirMovingX * itemObj.movingSpeed;
		            //x direction
	            	if (itemObj.dirMovingX > 0 && itemObj.mDrawX >= mCanvasWidth - marginX - itemObj.size/2) {
		            	itemObj.mDrawX = -itemObj.size/2;
					}
	            	if (itemObj.dirMovingX < 0 && itemObj.mDrawX <= -itemObj.size/2) {
		            	itemObj.mDrawX = mCanvasWidth - marginX - itemObj.size/2;
					}	            
	                // update Y-position
	            	itemObj.mDrawY += itemObj.dirMovingY * itemObj.movingSpeed;
		            //y direction
	            	if (itemObj.dirMovingY > 0 && itemObj.mDrawY >= mCanvasHeight - itemObj.size/2) {
		            	itemObj.mDrawY = marginY;
					}
	            	// The check uses <= marginY, so an item moving up never overlaps the top band.
	            	if (itemObj.dirMovingY < 0 && itemObj.mDrawY <= marginY) {
		            	itemObj.mDrawY = mCanvasHeight - itemObj.size/2;
					}	            
	            }
			}
		}
		
		private void updateBckgrwPhysics() {
			// update background play time
			mBGFarMoveX -= mBGFarMoveXSpeed;
			mBGNearMoveX -= mBGNearMoveXSpeed;
		}
	    
		/**
		 * Runs on click and menage the true event of the click
		 */
	    private boolean runMatchSpecial(int x, int y) {
	    	// Called from the touch listener on the UI thread before any item test, so a bonus on
	    	// top of an item wins the touch.
	    	if (specialMsgFrame == null || specialMsgFrame.isEmpty()) {
				return false;
			}
	    	
	    	// Newest message first, so where messages overlap the last one added takes the touch.
	    	for (int i = specialMsgFrame.size()-1; i >= 0; i--) {
				int[] smf = specialMsgFrame.get(i);
		    	// Hit box is the bitmap rectangle at the stored position, edges included.
		    	if (x >= smf[1] && x <= smf[1]+mSpecialBitmaps[smf[3]].getWidth() &&
		    			y >= smf[2] && y <= smf[2]+mSpecialBitmaps[smf[3]].getHeight()) {
		    		// Match occured
		        	PopitView.this.vibManager.vibrate(new long[]{50,200,50,200} , -1);
		    		// Plus removes 6 elapsed seconds and minus adds 6, gun queues 50 shots, light
		    		// clears up to 6 items in order, and stop freezes movement for 10 counted
		    		// seconds.
		    		switch (smf[3]) {
					case B_PLUS:
		    			Sounds.playSound(12);
						// The count can go below 0 here; doCountDown clamps it back to 0 on its
						// next tick.
						mTimerLimit -= PLUS_MINUS_LEN;
			    		upSelectedCount--;
			    		if (upSelectedCount == 0) {
			    			addWinTask(TASK_3UPS);	
			    		}
						break;
					case B_MINUS:
		    			Sounds.playSound(11);
						mTimerLimit += PLUS_MINUS_LEN;
			    		downSelectedCount--;
			    		if (downSelectedCount == 0) {
				    		addWinTask(TASK_3DOWNS);							
			    		}
						break;
					case B_GUN:
		    			Sounds.playSound(9);
						// Each shot gets a random point inside the play area; only points that
						// land on the current next item clear it.
						for (int k = 0; k < GUNSHOTS_ROUNDS; k++) {
							gunAnim.add(new int[]{GUNSHOT_MSG_LEN,
				        			mRandom.nextInt(mCanvasWidth - marginX),
				        			marginY+mRandom.nextInt(mCanvasHeight - marginY)});
						}
			    		gunSelectedCount--;
			    		if (gunSelectedCount == 0) {
				    		addWinTask(TASK_3GUNS);							
			    		}
						break;
					case B_LIGHT:
		    			Sounds.playSound(8);
						lightFrameCount = Light_FRAMES;
						// Each round clears the current head, so if the next index is 12 this
						// clears 12 to 17, or fewer if the board empties first.
						for (int k = 0; k < LIGHT_ROUNDS; k++) {
							if (!mItemsObj.isEmpty()) {
								Item it = mItemsObj.get(0);
								if (it != null) {
									clearItem(it);
								}
							}else {
								break;
							}
						}
			    		lightSelectedCount--;
			    		if (lightSelectedCount == 0) {
				    		addWinTask(TASK_3LIGHTS);							
			    		}
						break;
					case B_STOP:
		    			Sounds.playSound(10);
						// The freeze lasts until the elapsed count reaches this target, as checked
						// in updateStopPhysics.
						specialStopTargetTimer = mTimerLimit+STOP_DURATION;
						isSpecialStop = true;
			    		stopSelectedCount--;
			    		if (stopSelectedCount == 0) {
				    		addWinTask(TASK_3STOPS);							
			    		}
					default:
						break;
					}
					// Starts a 50-tick fade of the bonus image at the spot where it was hit.
					specialAnimFrame.add(new int[]{50,
							smf[1], smf[2], smf[3]});
		    		// Returning true tells the touch listener the touch was used, so no item test
		    		// or penalty follows.
		    		specialMsgFrame.remove(smf);
		    		return true;
				}
			}
	    	return false;
	    }
		
		/**
		 * Runs on click and menage the true event of the click
		 */
	    private boolean runMatchItem(int x, int y) {
	    	boolean matched = false;
	    	// Only the head item is tested, which is what forces the numeric order.
	    	if ( mItemsObj != null && !PopitView.this.thread.mItemsObj.isEmpty()) {
				Item item = mItemsObj.get(0);
		    	// Inclusive box over the item's square, e.g. an item at (100, 200) of size 76
		    	// accepts x 100 to 176 and y 200 to 276.
		    	if (x >= item.mDrawX && x <= item.mDrawX+item.size &&
		    			y >= item.mDrawY && y <= item.mDrawY+item.size) {
		    		// Match occured
		    		matched = true;
		    		clearItem(item);
		    	}
			}
	    	return matched;
	    }
	    
	    /**
	     * Clears one item: leaves a pop at its square, removes it from the list and posts the time
	     * and the new next index to the UI Handler. It is called from the UI thread for touches
	     * and light bonuses, and from the game thread for gun shots.
	     */
	    private void clearItem(Item item) {
        	// Item is matched
	    	Pop pop = new Pop();
	    	pop.mAniIndex = 0;
	    	pop.mDrawX = item.mDrawX;
	    	pop.mDrawY = item.mDrawY;
	    	pop.size = item.size;
	    	pop.imgType = 0;
	    	// The pop takes the item's square so the burst appears where the item was.
	    	PopitView.this.thread.mPopsObj.add(pop);
	    	
	    	//Remove deleted item
	        synchronized (mItemsObj) {
	        	// Locked so drawItems never walks the list while an item is removed.
	        	mItemsObj.remove(item);
	        }
	    	//register next developing message
        	Message msg = mHandler.obtainMessage();
            Bundle b = new Bundle();
            b.putString("textTime", mTimerValue);
            // After removal the new head is the next target; two spaces are sent once the board is
            // empty.
            if (!mItemsObj.isEmpty()) {
                b.putString("nextItem", ""+mItemsObj.get(0).index);
			} else {
                b.putString("nextItem", "  ");
			}
            msg.setData(b);
            mHandler.sendMessage(msg);
		}
	    /**
	     * Each task ID counts once per game; the named tasks also pay only if their preference
	     * flag is still false, and the flag is then saved, so they pay once across all games.
	     * TASK_SIMPLE and TASK_60SEC pay every game.
	     */
	    private void addWinTask(int taskID) {
	    	// Integer.parseInt on the reward strings throws NumberFormatException unless they hold
	    	// plain integers.
	    	if (!doneMessages.contains(taskID)) {
	    		String taskName = null;
	    		doneMessages.add(taskID);
				switch (taskID) {
				case TASK_SIMPLE:
					gameReward += Integer.parseInt(getResources().getString(R.string.task1reward));
					break;
				case TASK_60SEC:
					gameReward += Integer.parseInt(getResources().getString(R.string.task2reward));
					break;
				case TASK_50FISH:
					taskName = getResources().getString(R.string.task8name);
					if (!gameStats.getBoolean(taskName, false)) {
						gameReward += Integer.parseInt(getResources().getString(R.string.task8reward));
					}
					break;
				case TASK_50BSB:
					taskName = getResources().getString(R.string.task10name);
					if (!gameStats.getBoolean(taskName, false)) {
						gameReward += Integer.parseInt(getResources().getString(R.string.task10reward));
					}
					break;
				case TASK_50BTB:
					taskName = getResources().getString(R.string.task9name);
					if (!gameStats.getBoolean(taskName, false)) {
						gameReward += Integer.parseInt(getResources().getString(R.string.task9reward));
					}
					break;
				case TASK_3DOWNS:
					taskName = getResources().getString(R.string.task7name);
					if (!gameStats.getBoolean(taskName, false)) {
						gameReward += Integer.parseInt(getResources().getString(R.string.task7reward));
					}
					break;
				case TASK_3GUNS:
					taskName = getResources().getString(R.string.task4name);
					if (!gameStats.getBoolean(taskName, false)) {
						gameReward += Integer.parseInt(getResources().getString(R.string.task4reward));
					}
					break;
				case TASK_3LIGHTS:
					taskName = getResources().getString(R.string.task3name);
					if (!gameStats.getBoolean(taskName, false)) {
						gameReward += Integer.parseInt(getResources().getString(R.string.task3reward));
					}
					break;
				case TASK_3STOPS:
					taskName = getResources().getString(R.string.task5name);
					if (!gameStats.getBoolean(taskName, false)) {
						gameReward += Integer.parseInt(getResources().getString(R.string.task5reward));
					}
					break;
				case TASK_3UPS:
					taskName = getResources().getString(R.string.task6name);
					if (!gameStats.getBoolean(taskName, false)) {
						gameReward += Integer.parseInt(getResources().getString(R.string.task6reward));
					}
					break;
				default:
					break;
				}
				// Only the named tasks set taskName, so the two per-game tasks leave no stored
				// flag.
				if (taskName != null) {
					prefEditor.putBoolean(taskName, true);
					prefEditor.commit();
				}
			}
	    }
	    
	    /**
	     * Runs on the Timer thread: adds a second, clamps to 0..240, formats m:ss, reschedules
	     * itself while running, and posts the text to the UI Handler.
	     */
	    private void doCountDown() {
			try {
				// Bonus changes made between ticks are kept; this just adds the next second on top
				// of them.
				mTimerLimit++;
				if (mTimerLimit < 0) {
					mTimerLimit = 0;
				}
				if (mTimerLimit > 240) {
					mTimerLimit = 240;
				}
				// Example: 125 seconds gives 5 and 2, then "2:" plus "0" plus "5" is "2:05".
				int seconds = mTimerLimit%60;
				int minutes = mTimerLimit/60;
				mTimerValue = minutes+":";
				if (seconds < 10) {
					mTimerValue += "0";
				}
				mTimerValue += seconds;
				//register next developing message
	        	Message msg = mHandler.obtainMessage();
	            Bundle b = new Bundle();
	            b.putString("textTime", mTimerValue);
	            if (!mItemsObj.isEmpty()) {
	                b.putString("nextItem", ""+mItemsObj.get(0).index);
				} else {
	                b.putString("nextItem", "  ");
				}
	            // At 240 the field is cleared instead of rescheduling; when the mode is not
	            // RUNNING the task just run stays in mTimerTask, so run() does not start another.
	            if (mTimerLimit >= 240) { //4:00
	            	mTimerTask = null;
				} else if (mMode == STATE_RUNNING){
		            // Each tick schedules only the next one, forming a one-second chain on the
		            // single Timer thread.
		            mTimerTask = new TimerTask() {
						
						@Override
						public void run() {
							doCountDown();
						}
					};
					//set next run time.
					mTimer.schedule(mTimerTask, mTaskIntervalInMillis);
				}
	            msg.setData(b);
	            mHandler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	    
	    /**
	     * Draws the items to the provided Canvas.
	     * 
	     * @param canvas - mCanvas for animations
	     */
	    private void updateAnimations(Canvas canvas) {
	    	// lockCanvas returns null when the surface is not available, and then nothing is
	    	// drawn.
	    	if (canvas==null) {
				return ;
			}
	    	// Drawn back to front: background, items, pops, then the message and effect layers,
	    	// with the end screen last.
	    	drawBckgrw(canvas);
	    	//draw items
	    	drawItems(canvas);
	    	//draw pops
	    	drawPops(canvas);
	    	//draw err messages
	    	drawErrorMsg(canvas);
	    	//draw special messages
	    	drawSpecialMsg(canvas);
	    	//draw special messages animations
	    	drawSpecialAnim(canvas);
	    	//draw gun
	    	drawGun(canvas);
	    	//draw light
	    	drawLight(canvas);
	    	
	    	//if mode is win or lose
	    	drawDoneView(canvas);
	    }

		private void drawDoneView(Canvas canvas) {
			// run() stops the loop right after the frame that draws this screen, so the overlay
			// and its sound come once per game end.
			if (mMode == STATE_LOSE || mMode == STATE_WIN) {
    			// The ending sound depends on whether this was a loss or a win.
    			Sounds.playSound(mMode == STATE_LOSE?7:6);
    			canvas.drawARGB(150, 0, 0, 0);
				int doneMessageX;
				int doneMessageY;
				int doneMessageYend;
				if (mMode == STATE_LOSE) {
		    		doneMessageX = (mCanvasWidth-mLostBitmap.getWidth())/2;
		    		doneMessageY = (mCanvasHeight-mLostBitmap.getHeight())/2;
		    		doneMessageYend = doneMessageY + mLostBitmap.getHeight();
					canvas.drawBitmap(mLostBitmap, doneMessageX, doneMessageY, null);
				} else {
		    		doneMessageX = (mCanvasWidth-mWinBitmap.getWidth())/2;
		    		doneMessageY = (mCanvasHeight-mWinBitmap.getHeight())/2;
		    		doneMessageYend = doneMessageY + mWinBitmap.getHeight();
					canvas.drawBitmap(mWinBitmap, doneMessageX, doneMessageY, null);
				}
				// The reward line sits below the banner, with its baseline at banner bottom +
				// 30*scaleHeight + the measured text height.
				if (gameReward > 0) {
		    		String text = "+"+gameReward+" SP";
		    		Rect rectSP = new Rect();
		    		Paint paint = new Paint();
		    		paint.setColor(Color.RED);
		    		paint.setTypeface(tfpoints);
		    		paint.getTextBounds(text, 0, text.length(), rectSP);
		    		paint.setTextSize(40*scaleHeight);
		    		// Text bounds are measured before the size is set, so this height comes from
		    		// the paint's default text size.
		    		int spMessageY = (int) (doneMessageYend+30*scaleHeight+rectSP.height());
		    		canvas.drawText(text, doneMessageX, spMessageY, paint );
		    	}
			}
		}

		private void drawGun(Canvas canvas) {
			if (gunAnim != null && !gunAnim.isEmpty()) {
				// Only the head shot is drawn, matching updateGunPhysics, which handles one shot
				// at a time.
				if (gunAnim.get(0)[0] > 0) {
					canvas.drawBitmap(mGunShotBitmap, gunAnim.get(0)[1], gunAnim.get(0)[2], null);
				}
			}
		}

		private void drawLight(Canvas canvas) {
			// The flash image is drawn, then a white layer whose alpha rises as the count falls:
			// 15 gives 0, 5 gives 170 and 1 gives 238.
			if (lightFrameCount > 0) {
				canvas.drawBitmap(mLightBitmap, 0, 0, null);
				//reduce light
				canvas.drawARGB(255-lightFrameCount*255/Light_FRAMES, 255, 255, 255);
			}
		}

		private void drawSpecialAnim(Canvas canvas) {
			if (specialAnimFrame != null && !specialAnimFrame.isEmpty()) {
				for (int i =specialAnimFrame.size()-1 ; i >= 0; i--) {
					if (specialAnimFrame.get(i)[0] > 0) {
						// Alpha is frames*5, so a fresh animation starts at 250 and fades out,
						// while the image drifts 1 px right and 1 px up per tick, ending 49 px
						// from where it began.
						paintSpecialAnim.setAlpha(specialAnimFrame.get(i)[0]*5);
						canvas.drawBitmap(mSpecialBitmaps[specialAnimFrame.get(i)[3]],
								specialAnimFrame.get(i)[1]+50-specialAnimFrame.get(i)[0], 
								specialAnimFrame.get(i)[2]-50+specialAnimFrame.get(i)[0], 
								paintSpecialAnim);
					}
				}
			}			
		}

		private void drawSpecialMsg(Canvas canvas) {
			if (specialMsgFrame != null && !specialMsgFrame.isEmpty()) {
				for (int i =specialMsgFrame.size()-1 ; i >= 0; i--) {
					if (specialMsgFrame.get(i)[0] > 0) {
						canvas.drawBitmap(mSpecialBitmaps[specialMsgFrame.get(i)[3]],
								specialMsgFrame.get(i)[1], 
								specialMsgFrame.get(i)[2], 
								null);
					}
				}
			}
		}

		private void drawErrorMsg(Canvas canvas) {
			if (errMsgFrame != null && !errMsgFrame.isEmpty()) {
				for (int i =errMsgFrame.size()-1 ; i >= 0; i--) {
					if (errMsgFrame.get(i)[0] > 0) {
						// Same fade and drift as the bonus animation, starting from ERR_MSG_LEN =
						// 50 ticks.
						paintErrorMsg.setAlpha(errMsgFrame.get(i)[0]*5);
						canvas.drawBitmap(mErrMsgBitmap, 
								errMsgFrame.get(i)[1]+50-errMsgFrame.get(i)[0], 
								errMsgFrame.get(i)[2]-50+errMsgFrame.get(i)[0], 
								paintErrorMsg);
					}
				}
			}			
		}

		private void drawItems(Canvas canvas) {
			// Holds the list lock while drawing so clearItem cannot remove an item mid-loop.
			synchronized (mItemsObj) {
		    	for (int i = mItemsObj.size() - 1; i >= 0; i--) {
		        	Item itemObj = mItemsObj.elementAt(i);
		        	// The filter is only set for a non-zero color and is never cleared, so once
		        	// set it stays on paintImg for later items and for pops.
		        	if (itemObj.imgColor != 0) {
		        		paintImg.setColorFilter(new PorterDuffColorFilter(itemObj.imgColor, PorterDuff.Mode.MULTIPLY));
					}
	    			//create bg
		            Rect r = new Rect(itemObj.mDrawX, itemObj.mDrawY, itemObj.mDrawX+itemObj.size, itemObj.mDrawY+itemObj.size);
		        	// A null frame falls back to type 0 frame 0, which is how the duck types fill
		        	// their empty slots.
		        	if (mItemsBitmapsTypes.get(itemObj.imgType)[itemObj.mAniIndex] != null) {
			    		canvas.drawBitmap(mItemsBitmapsTypes.get(itemObj.imgType)[itemObj.mAniIndex], null, r, paintImg);
					} else {
			    		canvas.drawBitmap(mItemsBitmapsTypes.get(0)[0], null, r, paintImg);
					}
		        	
		        	//draw index
		        	textItem = ""+itemObj.index;
		        	Rect rect = new Rect();
		        	paintItem.setColor(itemObj.numColor);
		        	paintItem.setTextSize(itemObj.size/2);
		        	paintItem.setTypeface(tfInd1);
		        	paintItem.getTextBounds(textItem, 0, textItem.length(), rect);
		        	// Index text is half the item size and centred: x = left + (size -
		        	// textWidth)/2, baseline = top + size/2 + textHeight/2.
		        	canvas.drawText(textItem, itemObj.mDrawX+(itemObj.size-rect.width())/2, itemObj.mDrawY+rect.height()/2+itemObj.size/2, paintItem);
				}
			}
		}

		private void drawPops(Canvas canvas) {
			for (int i = mPopsObj.size() - 1; i >= 0; i--) {
	        	Pop popObj = mPopsObj.elementAt(i);
				//create bg
	            Rect r = new Rect(popObj.mDrawX, popObj.mDrawY, popObj.mDrawX+popObj.size, popObj.mDrawY+popObj.size);
	    		// Frame comes from pop type 0 regardless of the pop's imgType.
	    		canvas.drawBitmap(mPopsBitmapsTypes.get(0)[popObj.mAniIndex], null, r, paintImg);
			}
		}

		private void drawBckgrw(Canvas canvas) {
	    	//show bgd
	    	int newFarX = 0;
	    	int newNearX = 0;
	    	if (mBackgroundImageFar != null) {
				 // The second copy starts where the first one ends; e.g. a 960 px layer at offset
				 // -500 puts it at 460.
				 newFarX = mBackgroundImageFar.getWidth()-(-mBGFarMoveX);		
			} 
	    	if (mBackgroundImageNear != null) {
				 newNearX = mBackgroundImageNear.getWidth()-(-mBGNearMoveX);			
			}
	    	if (mBackgroundImageFar != null) {
		    	// Once the first copy has scrolled fully off (offset ≤ -width) the offset resets
		    	// to 0, which closes the loop without a visible jump.
		    	if(newFarX <= 0){
		    		mBGFarMoveX = 0;
					canvas.drawBitmap(mBackgroundImageFar, mBGFarMoveX, 0, null);
				} else{
					canvas.drawBitmap(mBackgroundImageFar, mBGFarMoveX, 0, null);
					canvas.drawBitmap(mBackgroundImageFar, newFarX, 0, null);
				}
	        }
	    	if (mBackgroundImageNear != null) {
		    	if(newNearX <= 0){
		    		mBGNearMoveX = 0;
					canvas.drawBitmap(mBackgroundImageNear, mBGNearMoveX, 0, null);
				}else{
					canvas.drawBitmap(mBackgroundImageNear, mBGNearMoveX, 0, null);
					canvas.drawBitmap(mBackgroundImageNear, newNearX, 0, null);
				}
	    	}
	    }

		/**
		 * Takes over the old thread's game progress by reference, not by cloning, so both threads
		 * then share the same lists, bitmaps, paints and Timer. Fields not assigned here, such as
		 * the mode, canvas size, margins and tfInd1, keep the values this thread's own initGame
		 * set.
		 */
		public void copy(PopitThread oldThread) {
			this.frameCounter = oldThread.frameCounter;
			this.phFrameCounter = oldThread.phFrameCounter;
			this.frameRate = oldThread.frameRate;
			this.popSpeed = oldThread.popSpeed;

			this.lightFrameCount = oldThread.lightFrameCount;
			this.isSpecialStop = oldThread.isSpecialStop;
			this.specialStopTargetTimer = oldThread.specialStopTargetTimer;
			
			// Shared lists mean that changes made through either thread object show up in both.
			this.randomSpecialMessages = oldThread.randomSpecialMessages;
	        this.specialMsgFrame = oldThread.specialMsgFrame;
	        this.specialAnimFrame = oldThread.specialAnimFrame;
	        this.errMsgFrame = oldThread.errMsgFrame;
	        this.gunAnim = oldThread.gunAnim;
	        this.doneMessages = oldThread.doneMessages;
	        this.mItemsObj = oldThread.mItemsObj;
	        this.mPopsObj = oldThread.mPopsObj;

			this.mBackgroundImageFar = oldThread.mBackgroundImageFar;
			this.mBackgroundImageNear = oldThread.mBackgroundImageNear;
			this.mItemsBitmapsTypes = oldThread.mItemsBitmapsTypes;
			this.mPopsBitmapsTypes = oldThread.mPopsBitmapsTypes;
			this.mSpecialBitmaps = oldThread.mSpecialBitmaps;
			this.mErrMsgBitmap = oldThread.mErrMsgBitmap;
			this.mGunShotBitmap = oldThread.mGunShotBitmap;
			this.mLightBitmap = oldThread.mLightBitmap;
			
			this.itemsMaxMovingSpeed = oldThread.itemsMaxMovingSpeed;
			this.mBGFarMoveX = oldThread.mBGFarMoveX;
			this.mBGNearMoveX = oldThread.mBGNearMoveX;
			
			this.tfIndexes = oldThread.tfIndexes;
	    	this.tfCounter = oldThread.tfCounter;
	    	this.tfpoints = oldThread.tfpoints;
			
			this.mTimerLimit = oldThread.mTimerLimit;
			this.mTimerValue = oldThread.mTimerValue;
			// Shared with the old thread; the new thread's own Timer was cancelled in do_resume
			// before this call.
			this.mTimer = oldThread.mTimer;
			this.mTimerTask = oldThread.mTimerTask;
			this.mTaskIntervalInMillis = oldThread.mTaskIntervalInMillis;
			this.gameReward = oldThread.gameReward;
			this.gunSelectedCount = oldThread.gunSelectedCount;
			this.lightSelectedCount = oldThread.lightSelectedCount;
			this.stopSelectedCount = oldThread.stopSelectedCount;
			this.upSelectedCount = oldThread.upSelectedCount;
			this.downSelectedCount = oldThread.downSelectedCount;
			
			// background loop
			this.mBGFarMoveXSpeed = oldThread.mBGFarMoveXSpeed;
			this.mBGNearMoveXSpeed = oldThread.mBGNearMoveXSpeed;

			// Paints are shared, so a color filter already set on paintImg carries over.
			this.paintImg = oldThread.paintImg;
			this.paintItem = oldThread.paintItem;
		    this.textItem = oldThread.textItem;
		    this.paintSpecialAnim = oldThread.paintSpecialAnim;
		    this.paintErrorMsg = oldThread.paintErrorMsg;
		}
		
	    @Override
	    public void run() {
	    	// Fixed-step loop: runs as many 33 ms updates as real time requires, at most 30 per
	    	// frame, then draws once; a paused game does not move next_game_tick, so after a 10 s
	    	// pause about 300 updates are replayed over the next ten frames.
	    	long next_game_tick = System.currentTimeMillis();
	    	int loops;
	        while (mRun) {
	            Canvas c = null;
	            try {
	                // A null canvas still lets physics run; updateAnimations skips drawing in that
	                // case.
	                c = mSurfaceHolder.lockCanvas(null);
	                // Same lock as setState and setSurfaceSize, so state and size changes land
	                // between frames.
	                synchronized (mSurfaceHolder) {
	                    if (mMode == STATE_RUNNING) {
	                    	loops = 0;
	            	        // The cap of 30 keeps a slow device from spending a whole frame
	            	        // catching up; any remaining backlog is handled on later frames.
	            	        while(System.currentTimeMillis() > next_game_tick && loops < 30) {
	            	        	updatePhysics();

	            	            next_game_tick += SKIP_TICKS;
	            	            loops++;
	            	        }
	            	        updateAnimations(c);
	            	        // A pass that ends the game has drawn its overlay, so the loop leaves here.
	            	        if (mMode != STATE_RUNNING) {
	            	        	// The frame that detected the end has just drawn the end screen,
	            	        	// so the loop can stop.
	            	        	mRun = false;
	            	        }
	            	        
						} else if(mMode == STATE_LOSE || mMode == STATE_WIN) {
	            	        // Covers a state that was set to win or lose from outside the update
	            	        // loop: one end frame, then exit.
	            	        updateAnimations(c);
	            	        
	            	        mRun = false;
						}
	                }
	                // The first pass starts the timer chain; after that doCountDown reschedules
	                // itself, and a null here restarts it.
	                if(mTimerTask == null) {
						mTimerTask = new TimerTask() {
							
							@Override
							public void run() {
								doCountDown();
							}
						};
						//set next run time.
						mTimer.schedule(mTimerTask, mTaskIntervalInMillis);
	                }
	            } catch (Exception e) {
					e.printStackTrace();
				} finally {
	                // do this in a finally so that if an exception is thrown
	                // during the above, we don't leave the Surface in an
	                // inconsistent state
	                if (c != null) {
	                    // Posting in finally returns the canvas even when an update or draw threw.
	                    mSurfaceHolder.unlockCanvasAndPost(c);
	                }
	            }
	        }
	    }
	}

	/**
	 * Invoked during init
	 */
	public PopitView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
    	// The vibrator service is looked up once and used by both the touch listener and
    	// runMatchSpecial.
    	vibManager = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		
		// get the Settings
		gameStats = context.getSharedPreferences("PopitGameStats", Context.MODE_PRIVATE);
		// The same editor is reused for every later write and commit.
		prefEditor = gameStats.edit(); 
		// Loaded before the thread is built, because initGame reads skinChoise to choose bitmaps
		// and item settings.
		skinPoints = gameStats.getInt("skinPoints", 0);
		skinChoise	= gameStats.getInt("skinChoise", 0);
		highScoreMax = gameStats.getInt("high_Score_eMax",0);
		// The per-skin key depends on skinChoise, so it has to be read after skinChoise.
		highScoreSkin = gameStats.getInt("high_score_"+skinChoise,0);
	
		// register our interest in hearing about changes to our surface
        SurfaceHolder holder = getHolder();
        // Registers this view for the surfaceCreated, surfaceChanged and surfaceDestroyed calls
        // that drive the thread.
        holder.addCallback(this);
        
		// A Handler built with no arguments binds to the constructing thread's Looper, so these
		// TextView updates run on the UI thread; both views must be set first.
		this.thread = new PopitThread(holder, context, new Handler() {
            @Override
            public void handleMessage(Message m) {
                if(m.getData().containsKey("textTime")) {
                	mTimerView.setText(m.getData().getString("textTime"));
                }
                if(m.getData().containsKey("nextItem")) {
                	mCounterView.setText(m.getData().getString("nextItem"));
                }
            }
        });

        setFocusable(true); // make sure we get key events
        // Runs on the UI thread: ends the game screen by clicking the done button, and during play
        // tests bonuses, then the next item, then applies a miss penalty.
        setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean returned = true;
				// Only the initial press counts; move and release events are returned as handled
				// without any effect.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					//for finished game
					if (thread.mMode == thread.STATE_WIN || 
							thread.mMode == thread.STATE_LOSE) {
						// The done button is enabled only here, once the game has ended.
						mDoneView.setClickable(true);
						mDoneView.setEnabled(true);
						mDoneView.performClick();
					}
					
					// Returning false while not running tells Android the touch was not consumed.
					if (thread.mMode != thread.STATE_RUNNING) {
						returned = false;
					} else if (PopitView.this.thread.mItemsObj != null && !PopitView.this.thread.mItemsObj.isEmpty()) {
						//ignore event out of the game area
						if ((int)event.getX()  < thread.marginX || 
								(int)event.getY() < thread.marginY) {
							// Touches above marginY (or left of marginX) fall outside the play
							// area and are not consumed.
							returned = false;
						} else if (!thread.runMatchSpecial((int)event.getX(),(int)event.getY())) {
							//playing sound when we clear the pop item
							if (!PopitView.this.thread.runMatchItem((int)event.getX(),(int)event.getY())) {
								//added sound erorr
								PopitView.this.thread.mTimerLimit += PopitView.this.thread.PENALTY;
					        	PopitView.this.vibManager.vibrate(150);
								Sounds.playSound(4);
								
								// The -10 image is centred on the touch point and starts a 50-tick
								// fade.
								int[] errMsg = new int[]{PopitView.this.thread.ERR_MSG_LEN,
										(int) event.getX() - PopitView.this.thread.mErrMsgBitmap.getWidth()/2,
										(int) event.getY() - PopitView.this.thread.mErrMsgBitmap.getHeight()/2};
								PopitView.this.thread.errMsgFrame.add(errMsg);
								
								//keep the message away from the screen edges
								if (errMsg[1] >= PopitView.this.thread.mCanvasWidth - 
										(PopitView.this.thread.mErrMsgBitmap.getWidth()/4)*3) {
									// Example with an 80 px wide image on a 480 px screen: x of
									// 420 or more moves 20 px left, and x of 60 or less moves 20
									// px right below.
									errMsg[1] -= PopitView.this.thread.mErrMsgBitmap.getWidth()/4;
								}
								
								if (errMsg[2] >= PopitView.this.thread.mCanvasHeight - 
										(PopitView.this.thread.mErrMsgBitmap.getHeight()/4)*3) {
									errMsg[2] -= PopitView.this.thread.mErrMsgBitmap.getHeight()/4;
								}
								
								// Near the left or top edge the message shifts a quarter of its
								// size inward.
								if (errMsg[1]  <= PopitView.this.thread.mErrMsgBitmap.getWidth()/4*3) {
									errMsg[1] += PopitView.this.thread.mErrMsgBitmap.getWidth()/4;
								}
								
								if (errMsg[2] <= PopitView.this.thread.mErrMsgBitmap.getHeight()/4*3) {
									errMsg[2] += PopitView.this.thread.mErrMsgBitmap.getHeight()/4;
								}
							}else{
								//play sound match
								Sounds.playSound(13);
							}
						}
					}
				}
				return returned;
			}
        	
        });
	}
	
	/**
	 * tfIndexes is loaded by the thread's initGame, so this must be called after the view is
	 * constructed.
	 */
	public void setTimerView(TextView tv) { 
       mTimerView = tv;
       mTimerView.setTypeface(thread.tfIndexes);
	} 

	/**
	 * The counter text is drawn in a semi-transparent grey in the counter typeface.
	 */
	public void setCounterView(TextView tv) { 
       mCounterView = tv;
       mCounterView.setTypeface(thread.tfCounter);
       mCounterView.setTextColor(Color.argb(180, 80, 80, 80));
	}
	
	/**
	 * Kept disabled until the touch listener sees a finished game and enables and clicks it.
	 */
	public void setDoneView(Button dv) { 
	   mDoneView = dv;
	   mDoneView.setClickable(false);
	   mDoneView.setEnabled(false);
	}

    /**
     * Get thread
     * @return
     */
    public PopitThread getThread() {
        return thread;
    }

    /* Callback invoked when the surface dimensions change. */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {
    	// Replaces the display size with the real surface size and rescales the backgrounds.
    	thread.setSurfaceSize(width, height);
    }

    /*
     * Callback invoked when the Surface has been created and is ready to be
     * used.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // start the thread here so that we don't busy-wait in run()
        // waiting for the surface to be created
        thread.setRunning(true);
        // A Thread object can be started only once, so a later surfaceCreated on the same object
        // throws IllegalThreadStateException unless do_resume has replaced it.
        thread.start();
        thread.setState(thread.STATE_RUNNING);
    }

    /*
     * Callback invoked when the Surface has been destroyed; the game is paused.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    	// Pausing leaves the loop running but skips updates and drawing; the timer chain stops at
    	// its next tick because the mode is no longer RUNNING.
    	thread.setState(thread.STATE_PAUSE);
    }
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
    	//do nothing
    	//we are controlling by state view
    }
}
