/*
 * Compound view showing up to four player avatars in a top and a bottom row, with a coloured ring
 * mask, a coloured centre and an optional frame animation. All populateMultiView overloads end in
 * the five-argument version. That version sets slot visibility, loads each avatar through
 * ImagePopulator, and dims players who lost or were eliminated or declined. It then rebuilds the
 * ring bitmap and colours the centre. setColor only changes the corner fill used by the next
 * populate call.
 */
package com.evtevik.android.customs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evtevik.android.R;
import com.evtevik.android.data.Player;
import com.evtevik.android.data.UserDTO;
import com.evtevik.android.utils.ImagePopulator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MultiAvatarImage extends LinearLayout
{

	/**
	 * Child views are looked up once in init and reused by every populate call, so each call must
	 * reset any state an earlier call set.
	 */
	LinearLayout mTopLayout;
	LinearLayout mBottomLayout;
	FrameLayout mMaskLayout;
	FrameLayout mCentralLayout;
	Context mContext;
	ImageView mPlayer1Image;
	ImageView mPlayer2Image;
	ImageView mPlayer3Image;
	ImageView mPlayer4Image;
	/**
	 * Fills the mask bitmap's corners outside the ring.
	 */
	int mColor = Color.WHITE; 
	/**
	 * Its drawable must be an AnimationDrawable, because startAnimation casts it.
	 */
	ImageView animation;
	FrameLayout mAnimationFrame;
	/**
	 * Side of the ring mask and of each avatar, in dp.
	 */
	final int MASK_SIZE = 68;

	/**
	 * All three constructors go through init, so the child views exist whether the view is created
	 * in code or inflated from XML.
	 */
	public MultiAvatarImage(Context context) {
		super(context);
		init(context);
	}

	public MultiAvatarImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MultiAvatarImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mContext = context;
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this as the root attaches the layout's children to this LinearLayout, so
		// the findViewById calls below find them.
		li.inflate(R.layout.custom_multi_avatar, this);
		mTopLayout = (LinearLayout)findViewById(R.id.layout_top);
		mBottomLayout = (LinearLayout)findViewById(R.id.layout_bottom);
		
		mMaskLayout = (FrameLayout)findViewById(R.id.layout_mask);
		mCentralLayout = (FrameLayout)findViewById(R.id.layout_central);
		
		mPlayer1Image = (ImageView)findViewById(R.id.imageView1);
		mPlayer2Image = (ImageView)findViewById(R.id.imageView2);
		mPlayer3Image = (ImageView)findViewById(R.id.imageView3);
		mPlayer4Image = (ImageView)findViewById(R.id.imageView4);

		animation = (ImageView) findViewById(R.id.imageViewAnimation);
		mAnimationFrame = (FrameLayout)findViewById(R.id.oval_frame);


	}

	/**
	 * Wraps each Player in a UserDTO, then delegates with no winner, no winner tint and no init
	 * animation.
	 */
	public void populateMultiView(List<Player> pPlayers, int pColor)
	{
		List<UserDTO> lPlayers = new ArrayList<UserDTO>();
		for(Iterator<Player> iterator = pPlayers.iterator(); iterator.hasNext(); ) {
			Player player = iterator.next();
			lPlayers.add(new UserDTO(player));
		}
		populateMultiView(lPlayers, pColor, null, false, false);
	}
	
	public void populateMultiView(List<UserDTO> pPlayers, int pColor, boolean isGameInit)
	{
		populateMultiView(pPlayers, pColor, null, false, isGameInit);
	}

	public void populateMultiView(List<UserDTO> pPlayers, int pColor, boolean tintNoWinners, boolean isGameInit)
	{
		populateMultiView(pPlayers, pColor, null, tintNoWinners, isGameInit);
	}
	
	/**
	 * lVisibility is how empty slots are hidden: GONE normally, INVISIBLE while isGameInit, so
	 * empty slots keep their space under the animation. Example: two players and not init gives a
	 * GONE bottom row and GONE slots 3 and 4. The same two players with init gives INVISIBLE for
	 * all three.
	 */
	public void populateMultiView(List<UserDTO> pPlayers, int pColor, String pWinnerId, boolean tintNoWinners, boolean isGameInit)
	{	
		int lVisibility;

		lVisibility = View.GONE;
		
		if(isGameInit)
		{
			mAnimationFrame.setVisibility(View.VISIBLE);
			lVisibility = View.INVISIBLE;
			startAnimation();
		}
		else
		{
			mAnimationFrame.setVisibility(View.GONE);
		}

		if(pPlayers.size() < 3)
		{
			mBottomLayout.setVisibility(lVisibility);
		}
		else
		{
			mBottomLayout.setVisibility(View.VISIBLE);
		}

		// Every slot is made visible first because a previous call may have hidden it. The checks
		// below then hide slots from the fourth down to one past the player count.
		mPlayer1Image.setVisibility(View.VISIBLE); 
		mPlayer2Image.setVisibility(View.VISIBLE);
		mPlayer3Image.setVisibility(View.VISIBLE);
		mPlayer4Image.setVisibility(View.VISIBLE);

		if(pPlayers.size() < 4)
		{
			mPlayer4Image.setVisibility(lVisibility);  
		}
		if(pPlayers.size() < 3)
		{
			mPlayer3Image.setVisibility(lVisibility);
		}
		if(pPlayers.size() < 2)
		{
			mPlayer2Image.setVisibility(lVisibility);
		}
		if(pPlayers.size() <1)
		{
			mPlayer1Image.setVisibility(lVisibility);
		}
		int i = 0;

        if(pPlayers.size() == 0)
        {
            // With no players outside init, slot 1 becomes a placeholder: the launcher icon with
            // 30 px padding on white, untinted. During init with no players, slot 1 stays
            // INVISIBLE and is left as it was.
            if(!isGameInit) {
                mPlayer1Image.setVisibility(View.VISIBLE);
                mPlayer1Image.setPadding(30, 30, 30, 30);
                mPlayer1Image.setImageResource(R.drawable.ic_launcher);
                mPlayer1Image.setBackgroundColor(Color.WHITE);
                setTintIfNeeded(mPlayer1Image, pColor, false);
            }
        }
        else
        {

            // Undoes the placeholder's padding, background and image from an earlier empty call
            // before real avatars load.
            mPlayer1Image.setBackgroundColor(Color.TRANSPARENT);
            mPlayer1Image.setPadding(0, 0, 0, 0);
            mPlayer1Image.setImageDrawable(null);
            for(Iterator<UserDTO> iterator = pPlayers.iterator(); iterator.hasNext(); ) {
                boolean addTint = false;
                UserDTO player = iterator.next();
                if(tintNoWinners)
                {
                    // With tintNoWinners set, every player whose id differs from pWinnerId is
                    // dimmed. The shorter overloads pass a null winner, so tintNoWinners true dims
                    // every player.
                    if(!player.get_id().equals(pWinnerId))
                    {
                        addTint = true;
                    }
                    else
                    {
                        addTint = false;
                    }
                }
                // Eliminated or declined players are dimmed whatever the winner check decided.
                if(player.getStatus().equals("eliminated") || player.getStatus().equals("declined"))
                {
                    addTint = true;
                }
                // i selects the slot in list order, and players after the fourth fall to the
                // default case and are not shown.
                switch(i) {
                    case 0:
                        ImagePopulator.insertSquareBitmapToImageView(mContext, mPlayer1Image, player.get_id(), MASK_SIZE);
                        setTintIfNeeded(mPlayer1Image, pColor, addTint);
                        break;
                    case 1:
                        ImagePopulator.insertSquareBitmapToImageView(mContext, mPlayer2Image, player.get_id(), MASK_SIZE);
                        setTintIfNeeded(mPlayer2Image, pColor, addTint);
                        break;
                    case 2: 
                        ImagePopulator.insertSquareBitmapToImageView(mContext, mPlayer3Image, player.get_id(), MASK_SIZE);
                        setTintIfNeeded(mPlayer3Image, pColor, addTint);
                        break;
                    case 3: 
                        ImagePopulator.insertSquareBitmapToImageView(mContext, mPlayer4Image, player.get_id(), MASK_SIZE);
                        setTintIfNeeded(mPlayer4Image, pColor, addTint);
                        break;
                    default: 
                        break;
                }
                i++;
            }
        }

        // The dp sizes scale with screen density. At density 2.0, the 68 dp mask is 136 px and the
        // 5 dp frame is 10 px.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MASK_SIZE, this.getResources().getDisplayMetrics());
		int frameWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, this.getResources().getDisplayMetrics());

		// Declare the bitmap 
		Bitmap.Config conf = Bitmap.Config.ARGB_8888;
		Bitmap bmp = Bitmap.createBitmap(px, px, conf); 

		Canvas canvas = new Canvas(bmp); 

		canvas.drawColor(mColor);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		// pColor is expected as plain RGB (0x00RRGGBB), and adding 0xFF000000 makes it opaque; for
		// example, 0x3366CC becomes 0xFF3366CC.
		paint.setColor(0xFF000000+pColor);

		// Paint for masking 
		paint.setStyle(Style.FILL);
		// At 136 px, the outer circle has a radius of 66 px. The cleared circle has a radius of 58
		// px, leaving an 8 px coloured ring.
		canvas.drawCircle(px/2, px/2, px/2-2, paint);
		// Clear the inner circle, leaving a ring of frameWidth
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		paint.setStyle(Style.FILL);
		canvas.drawCircle(px/2, px/2, px/2 - frameWidth, paint);

		paint.setFlags(Paint.ANTI_ALIAS_FLAG); 

		BitmapDrawable maskDrawable = new BitmapDrawable(bmp);
		mMaskLayout.setBackgroundDrawable(maskDrawable);
		
		// The centre is opaque pColor except during init, when it is fully transparent.
		if(!isGameInit) {
            mCentralLayout.setBackgroundColor(0xFF000000+pColor);
        }else{
            mCentralLayout.setBackgroundColor(0);
        }




	}

	/**
	 * Colour 0 is fully transparent, so it leaves the image undimmed. The tint uses alpha 0x99
	 * over pColor; for example, 0x3366CC becomes 0x993366CC.
	 */
	private void setTintIfNeeded(ImageView pImage, int pColor, boolean pAddTint)
	{
		if(!pAddTint)
		{
			pImage.setColorFilter(0); 
		}
		else
		{
			pImage.setColorFilter(0x99000000+pColor); 
		}
	}

	void startAnimation()
	{

		final AnimationDrawable myAnimationDrawable = (AnimationDrawable)animation.getDrawable();
		// start is posted to the view's message queue, so it runs after the current populate call
		// returns rather than inside it.
		animation.post(new Runnable() {
			public void run() {
				myAnimationDrawable.start();
			}
		});

	}

	/**
	 * The mask bitmap is only built in populateMultiView, so a new colour appears at the next
	 * populate call.
	 */
	public void setColor(int pColor)
	{
		mColor = pColor;
	}
}
