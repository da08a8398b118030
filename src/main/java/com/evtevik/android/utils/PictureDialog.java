/*
 * Shows a picture full-screen in a title-less dialog with a transparent background, loading it
 * either from a URL through Ion or from a ready bitmap. Each instance creates one Dialog and
 * reuses it for every show call. Tapping the image, pressing back or calling closePicture
 * dismisses it.
 */
package com.evtevik.android.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.evtevik.android.R;
import com.koushikdutta.ion.Ion;

public class PictureDialog {
    Dialog dialog;
    public PictureDialog(Context context) {
        dialog = new Dialog(context);
    }

    public void showPicture(String url) {
        // custom dialog
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature must run before setContentView, which is why the title is removed
        // first.
        dialog.setContentView(R.layout.dialog_picture);
        // Set after the content so the window fills the screen instead of wrapping the layout.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setCancelable(true);
        ImageView image= (ImageView) dialog.findViewById(R.id.imageView);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View pView) {
                dialog.dismiss();
            }
        });
        // Ion loads asynchronously, so the dialog opens at once and the picture appears when
        // loading finishes.
        Ion.with(image).load(url);
        dialog.show();

    }
    public void showPicture(Bitmap bmp) {
        // custom dialog
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_picture);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setCancelable(true);
        ImageView image= (ImageView) dialog.findViewById(R.id.imageView);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View pView) {
                dialog.dismiss();
            }
        });
        // The bitmap is already in memory, so it shows at once without a request.
        image.setImageBitmap(bmp);
        dialog.show();
    }

    public void closePicture() {
        dialog.dismiss();
    }

}
