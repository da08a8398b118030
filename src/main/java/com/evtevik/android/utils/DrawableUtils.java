/*
 * Picks task-type icons by type string: "comment" and "yesno" get their own icons and any other
 * value falls back to the photo icon. One method returns the inverse icon tinted with a colour,
 * and the other returns the filled icon with no tint.
 */
package com.evtevik.android.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

import com.evtevik.android.R;

public class DrawableUtils {

    public Drawable getTaskTypeDrawable(Context ctx,String pTaskType,int pFavcolor)
    {
        Drawable lDrawable;
        // pTaskType must not be null, because equals is called on it.
        if(pTaskType.equals("comment")){
            lDrawable = ctx.getResources().getDrawable(R.drawable.icon_task_comment_inverse);
        }
        else if(pTaskType.equals("yesno")){
            lDrawable = ctx.getResources().getDrawable(R.drawable.icon_task_yesno_inverse);
        }
        else
        {
            lDrawable = ctx.getResources().getDrawable(R.drawable.icon_task_photo_inverse);
        }
        // Color.BLACK is 0xFF000000, so adding an RGB value with no alpha gives an opaque colour;
        // for example, 0x3366CC becomes 0xFF3366CC, and SRC_ATOP paints that colour over the
        // icon's opaque pixels.
        lDrawable.setColorFilter(new PorterDuffColorFilter(Color.BLACK+pFavcolor, PorterDuff.Mode.SRC_ATOP));
        return lDrawable;
    }
    public Drawable getFingGameTaskTypeDrawable(Context ctx,String pTaskType)
    {
        Drawable lDrawable;
        // The same mapping as above: unknown types show the photo icon.
        if(pTaskType.equals("comment")){
            lDrawable = ctx.getResources().getDrawable(R.drawable.task_filled_text);
        }
        else if(pTaskType.equals("yesno")){
            lDrawable = ctx.getResources().getDrawable(R.drawable.task_filled_yesno);
        }
        else
        {
            lDrawable = ctx.getResources().getDrawable(R.drawable.task_filled_photo);
        }

        return lDrawable;
    }
}
