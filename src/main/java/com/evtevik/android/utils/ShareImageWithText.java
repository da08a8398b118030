/*
 * Draws a task question onto a 640 by 640 image and offers it through the system share chooser.
 * GenerateQuestionShare maps the type code to a localized label, has writeOnDrawable paint the
 * background, quoted question, title and footer, saves the bitmap through BitmapManipulation, and
 * then opens the chooser. It logs an analytics event after that.
 */
package com.evtevik.android.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.evtevik.android.MyApplication;
import com.evtevik.android.R;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public class ShareImageWithText {

    Context mContext;
    public ShareImageWithText(Context pContext)
    {
        mContext = pContext;
    }
    /**
     * First generate bitmap and then share it
     */
    public void GenerateQuestionShare(String pQuestion,int pType,int pColor)
    {
        String lTaskType ="Task";
        // Codes 1 to 3 pick a localized label; any other code keeps the literal "Task".
        switch (pType)
        {
            case 1: { lTaskType = mContext.getString(R.string.share_task_type_comment_body);
                break;
            }
            case 2: { lTaskType = mContext.getString(R.string.share_task_type_yesno_body);
                break;
            }
            case 3: { lTaskType = mContext.getString(R.string.share_task_type_photo_body);
                break;
            }
        }
        Bitmap shareBmp = writeOnDrawable(pQuestion,lTaskType,pColor);
        SharePicture(BitmapManipulation.bitmapToFile(mContext, shareBmp));
        Map<String, String> props = new LinkedHashMap<String, String>();
        props.put("Type","All");
        ((MyApplication)mContext.getApplicationContext()).addMixpanelEvent("Share Task Confirmation",props);
    }

    public Bitmap writeOnDrawable(String text,String title,int color) {

        Rect rect = new Rect(0, 0, 640, 640);
        Bitmap bm = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);


        // Draw the background
        Paint paint = new Paint();
        // Color.BLACK plus an RGB value gives an opaque fill; for example, 0x3366CC becomes
        // 0xFF3366CC.
        paint.setColor(Color.BLACK+color);
        canvas.drawRect(rect, paint);

        // Draw the quoted question text

        TextPaint lTextPaint = new TextPaint();
        lTextPaint.setStyle(Paint.Style.FILL);
        lTextPaint.setColor(Color.WHITE);
        lTextPaint.setTextSize(32);
        lTextPaint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));

        // Only the left, top and width are used: the text block starts at (5, 300) and wraps
        // within 640 - 10 = 630 px, so the zero bottom edge has no effect.
        RectF lRect = new RectF(5, bm.getHeight()/2-20, bm.getWidth()-5,bm.getHeight()*0);

        // Wraps the quoted question, centred, within 630 px, with a spacing multiplier of 1 and 1
        // px of extra spacing; longer questions grow downward from y = 300.
        StaticLayout sl = new StaticLayout("\"" + text + "\"", lTextPaint, (int)lRect.width(), Layout.Alignment.ALIGN_CENTER, 1, 1, false);
        canvas.save();
        canvas.translate(lRect.left, lRect.top);
        sl.draw(canvas);
        canvas.restore();
        // The bold title is drawn with its baseline at y = 240, above the question block.
        lTextPaint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));

        drawTextCenteredHorizontaly(canvas,lTextPaint,title,240);
        // Draw the site address at the bottom
        lTextPaint.setColor(mContext.getResources().getColor(R.color.transparent_white));
        lTextPaint.setTextSize(24);
        lTextPaint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
        // The footer uses 24 px text with its baseline at y = 610, 30 px above the bottom edge.
        drawTextCenteredHorizontaly(canvas,lTextPaint,"www.taskshare.example",610);


        return bm;

    }
    // x y define bottom left corner of text
    public void drawTextCenteredHorizontaly(Canvas canvas, Paint paint, String text,int pY)
    {
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        // Centres on the measured text width; for example, a 200 px wide label on the 640 px
        // canvas starts at x = 220.
        int x = (canvas.getWidth() / 2) - (bounds.width() / 2);
        int y = pY;

        canvas.drawText(text,x,y,paint);
    }



    void SharePicture(File file){
        // A null file opens nothing, so a failed save ends without a chooser.
        if (file != null) {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            Uri screenshotUri = Uri.fromFile(file);

            sharingIntent.setType("image/png");
            sharingIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, mContext.getString(R.string.facebook_guy_share_title));
            sharingIntent.putExtra(Intent.EXTRA_TEXT, mContext.getString(R.string.share_player_copy_cta));
            sharingIntent.putExtra(Intent.EXTRA_TITLE, mContext.getString(R.string.facebook_guy_share_title));

            mContext.startActivity(Intent.createChooser(sharingIntent,  mContext.getString(R.string.share_dialog_title_android)));
        }
    }
}
