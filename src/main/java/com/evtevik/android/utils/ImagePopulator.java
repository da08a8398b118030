/*
 * Loads person avatars into image views with Picasso. The insert methods turn a person id into a
 * link with getImageLink, asking for the small variant when the requested size is 100 dp or less.
 * insertBitmapToImageViewWithLink converts the size to pixels, resizes to a square and rounds the
 * picture when isCircle is set. The blurred variant always uses the full-size link and a blur
 * transform instead.
 */
package com.evtevik.android.utils;

import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.widget.ImageView;

import com.evtevik.android.MyApplication;
import com.evtevik.android.R;
import com.evtevik.android.customs.RoundedTransformation;
import com.evtevik.android.data.User;
import com.squareup.picasso.Picasso;

import jp.wasabeef.picasso.transformations.BlurTransformation;

public class ImagePopulator {

    /**
     * Blur radius passed to BlurTransformation for blurred avatars.
     */
    public static final int BLURRADIUS = 4;
    /**
     * Insert Picture received from backend as request
     * @param pContext
     * @param pHolder
     * @param pPersonOnTheImageId
     */
    public static  void insertPortraitToImageView(Context pContext, final ImageView pHolder, final String pPersonOnTheImageId, int pSize)
    {
        insertBitmapToImageView( pContext,  pHolder,  pPersonOnTheImageId,  pSize);
    }

    public static  void insertBitmapToImageView(final Context pContext, final ImageView pHolder, final String pPersonOnPortraitId, int pSize )
    {
        String lLink;
        // For example, pSize 80 adds a "?w=" small-width query to the link, while pSize 120
        // requests the full image.
        if(pSize>100)
            lLink = getImageLink(pContext,pPersonOnPortraitId);
        else
            lLink = getImageLink(pContext,pPersonOnPortraitId,true);
        insertBitmapToImageViewWithLink(pContext,pHolder,lLink,pSize,true);
    }

    public static  void insertSquareBitmapToImageView(final Context pContext, final ImageView pHolder, final String pPersonOnPortraitId, int pSize )
    {
        String lLink;
        if(pSize>100)
            lLink = getImageLink(pContext,pPersonOnPortraitId);
        else
            lLink = getImageLink(pContext,pPersonOnPortraitId,true);
        insertBitmapToImageViewWithLink(pContext,pHolder,lLink,pSize,false);
    }

    public static  void insertBitmapToImageViewWithLink(Context pContext, ImageView pHolder, String pLink, int pSize )
    {
        insertBitmapToImageViewWithLink( pContext,  pHolder,  pLink,  pSize,true);
    }

    public static  void insertBlurredBitmapToImageViewWithLink(final Context pContext, final ImageView pHolder, final String pPersonOnPortraitId, int pSize )
    {
        String lLink = getImageLink(pContext,pPersonOnPortraitId);
        // Sizes are in dp; at a density of 2.0, 60 dp becomes 120 px, which is the square that
        // Picasso resizes to.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pSize, pContext.getResources().getDisplayMetrics());
        int size = Math.round(px);
        Picasso.with(pContext)
                .load(lLink)
                .placeholder(R.drawable.profile_bg)
                .resize(size, size)
                .transform(new BlurTransformation(pContext,BLURRADIUS))
                .error(R.drawable.profile_bg)
                .into(pHolder);
    }

    public static  void insertBitmapToImageViewWithLink(Context pContext, ImageView pHolder, String pLink, int pSize,boolean isCircle )
    {
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pSize, pContext.getResources().getDisplayMetrics());
        int size = Math.round(px);
        // Above 150 dp the size is replaced with the application's reported width minus a 30 dp
        // margin; for example, a width of 1080 at density 3 gives 1080 - 90 = 990 px.
        if(pSize>150)
        {
            float temp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, pContext.getResources().getDisplayMetrics());
            size=(int) (((MyApplication)pContext.getApplicationContext()).getSize().x - temp);
        }
        // The circular branch adds RoundedTransformation; both branches show the general avatar
        // while loading and on error.
        if(isCircle)
        Picasso.with(pContext)
                .load(pLink)
                .placeholder(R.drawable.general_avatar)
                .resize(size, size)
                .transform(new RoundedTransformation().getTransform())
                .error(R.drawable.general_avatar)
                .into(pHolder);
        else{
            Picasso.with(pContext)
                    .load(pLink)
                    .placeholder(R.drawable.general_avatar)
                    .resize(size, size)
                    .error(R.drawable.general_avatar)
                    .into(pHolder);
        }
    }

    public static String getImageLink(Context pContext,String pPersonId)
    {
        return getImageLink(pContext,pPersonId,false);
    }

    /**
     * Builds the avatar link from the person id, the user's instance id and
     * a SHA-256 hash of both ids plus the instance key
     */
    public static String getImageLink(Context pContext,  String pPersonId, boolean pSmallSize) {
        // When the application or the current user is missing, only this prefix plus "av_" is
        // returned, after an error is logged.
        String link = MyApplication.PIC_DOWNLOAD_PREFIX + "av_";
        MyApplication app = ((MyApplication) pContext.getApplicationContext());
        if (app != null) {
            User u = app.getCurrentUser();
            if (u != null) {
                String person_on_the_picture_id = pPersonId;
                // Joins the parts in this order: person id, "_", instance id, "_", hash, ".jpg";
                // for example, person "p1" and instance "i9" give "av_p1_i9_<hash>.jpg".
                link += person_on_the_picture_id + "_";
                link += u.getInstanceId() + "_";
                link += HashString.ToSHA256(person_on_the_picture_id + u.getInstanceId() + u.getInstanceKey());
                link += ".jpg";
                // The small width comes from the application, so the server is asked for a
                // narrower copy of the same file.
                if(pSmallSize)
                    link+="?w="+app.getSmallSize();
            } else {
                Log.e("elimidate", "Problem creating image link");
            }
        } else {
            Log.e("elimidate", "Problem creating image link");
        }
        return link;
    }

}
