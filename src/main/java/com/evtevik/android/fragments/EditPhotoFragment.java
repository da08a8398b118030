/*
 * Lets the user replace their profile photo, paint a coloured mask over it on an 11 by 11 grid of
 * dots, and upload both. onCreateView loads a pending or saved photo and mask from private
 * storage, or downloads them, and builds the grid inside mHostLayout, whose background bitmap is
 * the mask. Touches find the dot under the finger: drawing briefly shows it and snapshots the
 * layout as the new background, while erasing clears that dot's rectangle from the bitmap. A
 * gallery or camera pick passes through onActivityResult, which scales, centre-crops and rotates
 * the image into PHOTO_TEMP. Saving runs a strict chain: saveAvatar uploads the photo, its success
 * callback calls saveMask, and saveMask's success callback calls saveUser with the two upload ids.
 */
package com.evtevik.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Toast;

import com.evtevik.android.BaseActivity;
import com.evtevik.android.MainActivity;
import com.evtevik.android.MyApplication;
import com.evtevik.android.R;
import com.evtevik.android.api.ApiRequest;
import com.evtevik.android.customs.FixedAspectLayout;
import com.evtevik.android.customs.RoundedTransformation;
import com.evtevik.android.data.Att;
import com.evtevik.android.data.User;
import com.evtevik.android.data.UserDTO;
import com.evtevik.android.utils.ApiUtils;
import com.evtevik.android.utils.FileUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Needs a BaseActivity host whose application is a MyApplication, since onCreate and onCreateView
 * cast both without checks; the fields below are shared by the lifecycle callbacks, the touch
 * handler and the upload chain.
 */
public class EditPhotoFragment extends Fragment{
    
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult to tell
     * a gallery pick from a camera shot.
     */
    private static final int LOAD_IMAGE = 0;
    private static final int TAKE_PICTURE = 1;
    /**
     * Length that the shorter side of a picked image is scaled to, and also the square side of the
     * uploaded mask; for example a 1000x2000 pick becomes 500x1000 and is then cropped to 500x500.
     */
    private static int PROFILE_PHOTO_MAX_DIMENSION=500;
    /**
     * Name of an image that has been picked but not yet saved; it serves both for the private file
     * read by getPhotoFile(true) and for the external file the camera writes to.
     */
    final String PHOTO_TEMP = "temp_photo";
    /**
     * Private file holding the mask while the colour chooser is open; onCreateView prefers it over
     * the saved mask, and saveMask deletes it.
     */
    final String MASK_TEMP = "mask_temp";
    /**
     * Name of the committed mask, used both for the private file and for the external download
     * path built by getPhotoPath(PATH_MASK).
     */
    public final static String MASK_FILE="mask_file.png";
    private MyApplication app;
    ImageView loadingAnimation;
    private BaseActivity mActivity;
    private User mUser;
    /**
     * Kept in a field so that onPause can dismiss the chooser that showPhotoChooser last opened.
     */
    Dialog dialog; 
    /**
     * Ids returned by Att.upload for the photo and the mask; saveMask's callback hands both fields
     * to saveUser.
     */
    String avatarId; 
    String maskId;
    /**
     * Holds the rows of dot views; its background drawable is the tinted mask bitmap that drawing
     * and erasing edit.
     */
    private LinearLayout mHostLayout;  
    FixedAspectLayout mColorFrame;
    ImageView user_photo;
    Button btnTakePicture,btnColor,btnDraw,btnErase,btnClear;  
    /**
     * Tint for the icons of tools that are not selected; the selected tool's icon is tinted white
     * instead.
     */
    int iconColor; 
    
    /**
     * Tool mode read by the touch listener: false paints dots into the mask, true clears them.
     */
    private boolean isEraser=false;
    /**
     * Screen position of the host layout, filled on the first erase touch; an x of 0 is treated as
     * not yet measured, so a layout sitting at x 0 is measured again on every erase.
     */
    int [] location=new int [2];;
    
    final int[] mDotsOutside = {
            0,
            1,
            2,
            8,
            9,
            10,
            11,
            12,
            19,
            21,
            22,
            32,
            88,
            98,
            99,
            100,
            108,
            109,
            110,
            111,
            112,
            118,
            119,
            120
    };
    
    /**
     * Fragments are recreated by the framework through a public no-argument constructor, so this
     * one must stay.
     */
    public EditPhotoFragment(){}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity=(BaseActivity) getActivity();
        app = (MyApplication)mActivity.getApplication();
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();                             
        mActivity.setTitle(mActivity.getString(R.string.view_my_profile_edit_photo_title));
        mActivity.getActionBar().setHomeButtonEnabled(true);
        mActivity.getActionBar().setDisplayHomeAsUpEnabled(true); 
        mActivity.setHamburgerToArrow(true);
        // Runs on every resume, so while neither a saved nor a pending photo exists the chooser
        // reopens each time the fragment comes back to the front.
        if(!getPhotoFile().exists() && !getPhotoFile(true).exists()){
            showPhotoChooser();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // onCreate normally sets this already; it is fetched again here in case onCreate did not.
        if (mActivity == null)
        {
            mActivity=(BaseActivity) getActivity();
        }

        mUser = ((MyApplication)mActivity.getApplication()).getCurrentUser();
        View rootView = inflater.inflate(R.layout.fragment_edit_photo, container, false);  
        mColorFrame = (FixedAspectLayout) rootView.findViewById(R.id.layout_to_be_colored); 
        try {
            // The frame's background is cast to a GradientDrawable, and adding 0xFF000000 makes
            // the user's RGB colour opaque, e.g. 0x3366CC becomes 0xFF3366CC. Any failure, such as
            // a failed cast, falls back to a transparent background.
            GradientDrawable bgColor = (GradientDrawable) mColorFrame.getBackground();         
            bgColor.setColor(0xFF000000+mUser.getColor());
        } catch (Exception e) {
            mColorFrame.setBackgroundColor(0x00000000);
            Log.e("elimidate", "problem setting color: "+e.getMessage());
        }

        user_photo = (ImageView) rootView.findViewById(R.id.picture_frame);      
        // The idle icon tint follows the user's isGirl flag.
        if(mUser.isGirl()){
            iconColor=getResources().getColor(R.color.girl_base);
        }else{
            iconColor=getResources().getColor(R.color.boy_base);
        }                   
        
        loadingAnimation = (ImageView) rootView.findViewById(R.id.imageViewAnimation);
        // The animation start is posted, then the view is hidden until saveAvatar shows it again.
        startLoadingAnimation();
        showLoadingAnimation(false);

        btnTakePicture=(Button) rootView.findViewById(R.id.buttonChooser);
        btnTakePicture.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View pView) {
                showPhotoChooser();                                
            }
        });                
        // Index 1 of getCompoundDrawables is the top drawable, which is the icon these buttons
        // tint.
        btnTakePicture.getCompoundDrawables()[1].setColorFilter(iconColor, Mode.SRC_ATOP);
        
        btnColor=(Button) rootView.findViewById(R.id.buttonColor);
        btnColor.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View pView) {
                FileOutputStream fileOutputStream;
                try {
                    // Writes the current mask snapshot to MASK_TEMP before leaving for the colour
                    // chooser, so that on return onCreateView reloads the unsaved strokes from it
                    // rather than from the saved mask.
                    fileOutputStream = mActivity.openFileOutput(MASK_TEMP,
                            Context.MODE_PRIVATE); 
                    
                    if (getMaskBitmap() != null) {
                        getMaskBitmap().compress(Bitmap.CompressFormat.PNG, 100,
                                fileOutputStream);
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }                
                mActivity.switchFragment(new ChooseColorFragment());
            }
        });        
        btnColor.getCompoundDrawables()[1].setColorFilter(0xFF000000+mUser.getColor(), Mode.SRC_ATOP);
        
        btnDraw=(Button) rootView.findViewById(R.id.buttonDraw);
        btnDraw.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Switches to draw mode and highlights the draw icon, returning the erase icon to
                // the idle tint.
                isEraser=false;
                btnDraw.getCompoundDrawables()[1].setColorFilter(Color.WHITE, Mode.SRC_ATOP);
                btnErase.getCompoundDrawables()[1].setColorFilter(iconColor, Mode.SRC_ATOP);
                
            }
        });       
                
        btnErase=(Button) rootView.findViewById(R.id.buttonErase);
        btnErase.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {  
                // Switches to erase mode, the mirror of the draw button.
                isEraser=true;
                btnErase.getCompoundDrawables()[1].setColorFilter(Color.WHITE, Mode.SRC_ATOP);
                btnDraw.getCompoundDrawables()[1].setColorFilter(iconColor, Mode.SRC_ATOP);
            }
        });
        
                 
        btnClear=(Button) rootView.findViewById(R.id.buttonClear);
        btnClear.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Rebuilds the grid with every dot hidden and removes the background bitmap, which
                // leaves the mask empty; a later erase then finds no background and does nothing.
                createGrid();
                mHostLayout.setBackgroundDrawable(null); 
            }
        });
        btnClear.getCompoundDrawables()[1].setColorFilter(iconColor, Mode.SRC_ATOP);
        // The starting highlight marks the draw tool, in line with isEraser starting false.
        btnDraw.getCompoundDrawables()[1].setColorFilter(Color.WHITE, Mode.SRC_ATOP);
        btnErase.getCompoundDrawables()[1].setColorFilter(iconColor, Mode.SRC_ATOP);
             

        // Without a saved photo the profile image is fetched to the external path; downloadFile's
        // callback also re-encodes it into the private PHOTO_FILE_NAME file that getPhotoFile
        // checks.
        if(!getPhotoFile().exists()){
            downloadFile(mUser.getProfileImageLink(), new File(getPhotoPath()),false);
            
        }               
        
        // If there is a temp user picture saved then load that otherwise load users profile picture
        if (getPhotoFile(true).exists()) { 
            Log.d("elimidate", "file size:" + getPhotoFile(true).length());
            // The pending photo is shown at its sampled size, while the saved photo below is also
            // stretched to a square of the screen width before the rounded transform.
            Bitmap myBitmap = FileUtils.decodeSampledBitmapFromFile(getPhotoFile(true).getPath(),app.getSize().x,app.getSize().x); 
            user_photo.setImageBitmap(RoundedTransformation.transform(myBitmap));
            user_photo.setScaleType(ScaleType.FIT_CENTER);
        } else if(getPhotoFile().exists()){
            Log.d("elimidate", "file size:" + getPhotoFile().length());
            Bitmap myBitmap = FileUtils.decodeSampledBitmapFromFile(getPhotoFile().getPath(),app.getSize().x,app.getSize().x);
            myBitmap = Bitmap.createScaledBitmap(myBitmap, app.getSize().x, app.getSize().x, false); 
            user_photo.setImageBitmap(RoundedTransformation.transform(myBitmap)); 
            user_photo.setScaleType(ScaleType.FIT_CENTER);
        }
        
        mHostLayout=(LinearLayout) rootView.findViewById(R.id.layout_to_get_bitmap_from);
                
        // Drawing is enabled only once some photo exists; until then a tap on the grid opens the
        // chooser, and setUserPicture swaps these listeners after a pick.
        if(getPhotoFile().exists() || getPhotoFile(true).exists()){
            mHostLayout.setOnTouchListener(drawOnImageListener());
        }else{
            mHostLayout.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View pView) {
                    showPhotoChooser();
                    
                }
            });
        }       
        
        
        // Mask source in order of priority: the unsaved temp mask, then the saved mask file, then
        // a download of the URL the server gives for the user's mask id.
        if(getMaskFile(true).exists()){                   
            Bitmap myBitmap = FileUtils.decodeSampledBitmapFromFile(getMaskFile(true).getPath(),app.getSize().x,app.getSize().x);
            Bitmap bg = RoundedTransformation.getCroppedBitmap(myBitmap); 
            // Only this branch guards against getCroppedBitmap returning null before wrapping the
            // result in a drawable.
            if(bg!=null){
                BitmapDrawable ob = new BitmapDrawable(mActivity.getResources(), bg);
                ob.setColorFilter(0xFF000000+mUser.getColor(), Mode.SRC_ATOP);
                mHostLayout.setBackgroundDrawable(ob); 
            }
        } else if (getMaskFile().exists()) {
            Bitmap myBitmap = FileUtils.decodeSampledBitmapFromFile(
                    getMaskFile().getPath(), app.getSize().x, app.getSize().x);
            Bitmap bg = RoundedTransformation.getCroppedBitmap(myBitmap);

            BitmapDrawable ob = new BitmapDrawable(bg);
            ob.setColorFilter(0xFF000000 + mUser.getColor(), Mode.SRC_ATOP);
            mHostLayout.setBackgroundDrawable(ob); 

        } else {            
            // The callback scans every entry of the geturl response and downloads the one whose
            // key equals the user's mask id, prefixing its relative url with the application's
            // download prefix.
            ApiRequest req = new ApiRequest(getActivity(), "att", "geturl").setCallback(new FutureCallback<JsonObject>() {
                @Override
                public void onCompleted(Exception e, JsonObject result) {
                    
                    if(result!=null && e==null){                       
                       for(Map.Entry<String, JsonElement> entry :result.entrySet()){
                           if(entry.getKey().equals(mUser.getUserDTO().getMask())){
                               JsonObject objVal = entry.getValue().getAsJsonObject();   
                               String maskUrl=ApiUtils.Json.getString(objVal,"url");
                               maskUrl= MyApplication.PIC_DOWNLOAD_PREFIX +maskUrl;
                               downloadFile(maskUrl,new File(getPhotoPath(PATH_MASK)),true);
                           }
                       }                       
                    }
                }
            });
            

            // The request body names the attachment by its _id, taken from the user's current mask
            // id.
            JsonObject att = new JsonObject();
            att.addProperty("_id", mUser.getUserDTO().getMask());

            req.setParam("att", att);
            req.send();
        }
        
        // The grid is built last; createGrid removes only child views, so the mask background set
        // above stays in place.
        createGrid();

        return rootView;
    }
    
    private OnTouchListener drawOnImageListener() { 
        // Every touch event, including moves, is handled and consumed by returning true, so a drag
        // keeps painting or erasing dot after dot.
        return new OnTouchListener() {
            @Override
            public boolean onTouch(View pView, MotionEvent pMotionEvent) {
                // Screen-space raw coordinates are matched against each dot's global visible
                // rectangle to find the dot under the finger.
                View lView=findViewAtPosition(pView,(int)pMotionEvent.getRawX() , (int)pMotionEvent.getRawY());
                
                if (lView != null) {
                    if (isEraser) {
                        // Erase image
                        lView.setVisibility(View.INVISIBLE);
                        Rect rect=new Rect();
                        lView.getGlobalVisibleRect(rect);
                        if(location[0]==0){
                            pView.getLocationOnScreen(location);
                        }
                        rect.offsetTo(rect.left-location[0],rect.top-location[1]);
                        eraseOnCurrentBitmap(rect);
                    } else {
                        // Add image
                        lView.setVisibility(View.VISIBLE);
                        Bitmap bg = RoundedTransformation.getCroppedBitmap(getMaskBitmap()); 
                        BitmapDrawable ob = new BitmapDrawable(mActivity.getResources(), bg); 
                        pView.setBackgroundDrawable(ob);
                        lView.setVisibility(View.INVISIBLE);
                    }
                }
                return true;
            }
        };
    }
    
    /**
     * Ion writes the URL to dest asynchronously. On completion the file is decoded and re-encoded
     * as a PNG into private storage, then shown either as the round photo or as the tinted,
     * cropped mask background. A null file is ignored, and an undecodable one is only logged.
     */
    private void downloadFile(final String url, File dest, final boolean isMask) {       
        Future<File> lFile = Ion.with(mActivity).load(url)
                .write(dest);      
        lFile.setCallback(new FutureCallback<File>() {
            @Override
            public void onCompleted(Exception e, File file) {
                if (file != null) {
                    Bitmap myBitmap = BitmapFactory.decodeFile(file.getPath());                    
                    if (myBitmap == null) {
                        Log.e("elimidate","Cannot get picture: "+url);
                    } else {     
                        FileOutputStream fileOutputStream = null;
                        try {
                            // The private file name depends only on isMask, not on dest, so the
                            // private copy always uses the same fixed name whatever path the
                            // download used.
                            String fileName = PHOTO_FILE_NAME;
                            if(isMask){
                                fileName = MASK_FILE; 
                            }            
                            fileOutputStream = mActivity.openFileOutput(fileName,
                                    Context.MODE_PRIVATE);
                        } catch (FileNotFoundException e1) {
                            Log.e("elimidate","Problem openning file");
                        }
                        
                        myBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);                       
                        if(!isMask){
                            if (getPhotoFile().exists()) { 
                                Log.d("elimidate", "file size:" + getPhotoFile().length());
                                user_photo.setImageBitmap(RoundedTransformation.transform(myBitmap));
                                user_photo.setScaleType(ScaleType.FIT_CENTER);
                            }
                        }else{                            
                            Bitmap bg = RoundedTransformation.getCroppedBitmap(myBitmap);                        
                            BitmapDrawable ob = new BitmapDrawable(bg);
                            ob.setColorFilter(0xFF000000+mUser.getColor(), Mode.SRC_ATOP);
                            mHostLayout.setBackgroundDrawable(ob);                                
                        }                        
                    }

                }
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears the menu before inflating so that only this screen's items appear.
        menu.clear();
        inflater.inflate(R.menu.edit_photo, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items other than save and home return false, so the activity can still handle them.
        boolean lHandled = true;
        switch (item.getItemId()) {

        case R.id.action_save_photo:
            saveAvatar();
            break;
        case android.R.id.home:
            // Going home reloads the local user, refreshes games and deletes the pending photo,
            // which discards an unsaved pick before popping this fragment.
            app.getLocalUser();
            app.refreshUserGames(null);
            if(this.getPhotoFile(true).exists()){
                this.getPhotoFile(true).delete();
            }          
            mActivity.getSupportFragmentManager().popBackStackImmediate();
            break;
        default:
            lHandled = false;
            break;
        }

        return lHandled;
    }
    
    private void showPhotoChooser(){
        // A new dialog is built on every call and stored in the field, so onPause dismisses only
        // the most recent one.
        dialog = new Dialog(mActivity);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.photo_chooser);   

        // Full-screen window with the dialog background colour; cancelling, like the cancel
        // button, only dismisses.
        dialog.getWindow().setLayout(android.view.WindowManager.LayoutParams.MATCH_PARENT, android.view.WindowManager.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.dialog_background)));
        dialog.setCancelable(true);
        Button btnCamera = (Button)dialog.findViewById(R.id.button_camera);               

        btnCamera.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View pView) {
                takeUserPicture();
                dialog.dismiss();
            }
        });        

        Button btnGallery = (Button)dialog.findViewById(R.id.button_gallery);
        btnGallery.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View pView) {
                chooseFromGallery();
                dialog.dismiss();
            }
        });

        Button btnCancel = (Button)dialog.findViewById(R.id.button_cancel);

        btnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View pView) {
                dialog.dismiss();                
            }
        });
        // The isGirl flag switches the two action buttons to the girl button style.
        if(mUser.isGirl()){
            btnCamera.setBackgroundResource(R.drawable.button_selector_girl);
            btnGallery.setBackgroundResource(R.drawable.button_selector_girl);
        }
        dialog.show();
        
    }
    
    public File getPhotoFile() {
        return getPhotoFile(false);
    }

    /**
     * Resolves a name inside the app's private files directory; the File is returned whether or
     * not it exists, and callers check exists() themselves.
     */
    public File getPhotoFile(boolean isTemp) {
        File photoFile;
        if (!isTemp) {
            photoFile = mActivity.getBaseContext().getFileStreamPath(PHOTO_FILE_NAME);

        } else {
            photoFile = mActivity.getBaseContext().getFileStreamPath(PHOTO_TEMP);
        }
        return photoFile;
    }

    public File getMaskFile() {
        return getMaskFile(false);
    }

    /**
     * Same resolution as getPhotoFile, for the committed mask or the mask kept while the colour
     * chooser is open.
     */
    public File getMaskFile(boolean isTemp) {
        File maskFile;
        if (!isTemp) {
            maskFile = mActivity.getBaseContext().getFileStreamPath(MASK_FILE);

        } else {
            maskFile = mActivity.getBaseContext().getFileStreamPath(MASK_TEMP);
        }
        return maskFile;
    }
    
    public String getPhotoPath() {
        return getPhotoPath(PATH_PHOTO);
    }

    /**
     * Selectors for getPhotoPath, choosing the photo, pending photo or mask file name.
     */
    final int PATH_PHOTO = 0;
    final int PATH_PHOTO_TEMP = 1;
    final int PATH_MASK = 2;
    /**
     * Also used as the name of the external download destination, so the internal and external
     * copies share this name.
     */
    private static final String PHOTO_FILE_NAME = "profile_picture.jpg";
    
    /**
     * Builds a path in the first available directory, tried in order: external storage, then
     * external cache, then internal cache, then public pictures. Any unknown pPathType falls back
     * to the photo name.
     */
    public String getPhotoPath(int pPathType) {
        File directory = Environment.getExternalStorageDirectory();

        if (directory == null) {
            directory = mActivity.getExternalCacheDir();
        }
        if (directory == null) {
            directory = mActivity.getCacheDir();
        }
        if (directory == null) {
            mActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        }
        if (directory == null) {
            directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        }
        String lFileName = PHOTO_FILE_NAME;
        switch (pPathType) {
        case PATH_PHOTO:
            lFileName = PHOTO_FILE_NAME;
            break;
        case PATH_PHOTO_TEMP:
            lFileName = PHOTO_TEMP;
            break;
        case PATH_MASK:
            lFileName = MASK_FILE;
            break;
        }
        // Joins the directory and the name with the separator, e.g. directory /sdcard with
        // PATH_MASK gives /sdcard/mask_file.png.
        File photoFile = new File("" + directory + File.separatorChar + lFileName);

        return photoFile.getAbsolutePath();
    }
    
    /**
     * Looks up the DATA column for the URI and reads the first row. When the resolver returns no
     * cursor, it falls back to the URI's own path, which suits file URIs; a null URI yields null.
     */
    public String getPathFromUri(Uri uri) {
        String lPath = null;
        if (uri != null) {
            String[] lProjection = {
                    MediaStore.Images.Media.DATA
            };
            Cursor lCursor = mActivity.getContentResolver().query(uri, lProjection, null, null,
                    null);
            if (lCursor != null) {
                int column_index = lCursor
                        .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                lCursor.moveToFirst();
                lPath =  lCursor.getString(column_index);
            } else {
                lPath =  uri.getPath();
            }

        }
        return lPath;
    }
    
    /**
     * Centre-crops to a square with side equal to the shorter dimension; for example 500x750 gives
     * a y offset of 375 - 250 = 125, and 750x500 gives an x offset of 125.
     */
    Bitmap createSquareBitmap(Bitmap srcBmp){
        Bitmap dstBmp;
        if (srcBmp.getWidth() >= srcBmp.getHeight()){

          dstBmp = Bitmap.createBitmap(
             srcBmp, 
             srcBmp.getWidth()/2 - srcBmp.getHeight()/2,
             0,
             srcBmp.getHeight(), 
             srcBmp.getHeight());

        }else{

          dstBmp = Bitmap.createBitmap(
             srcBmp,
             0, 
             srcBmp.getHeight()/2 - srcBmp.getWidth()/2,
             srcBmp.getWidth(),
             srcBmp.getWidth()
             );
        }       

        return dstBmp;
    }
    
    /**
     * Asks any app that can return an image; the isAdded check matters because
     * startActivityForResult on a fragment with no activity throws.
     */
    private void chooseFromGallery(){
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        if (isAdded()) {
            startActivityForResult(Intent.createChooser(intent, mActivity.getString(R.string.general_button_gallery)), LOAD_IMAGE);
        }
    } 
    
    /**
     * The camera is told to write full size to the external pending path, which onActivityResult
     * reads first. On the one maker's devices the extra is left out, so the picture arrives by URI
     * in the result instead.
     */
    private void takeUserPicture() {
        String photoPath = getPhotoPath(PATH_PHOTO_TEMP);
        Uri photoUri = Uri.fromFile(new File(photoPath));
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (!android.os.Build.MANUFACTURER.equals("HTC")) {
            // For HTC work around
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        }

        if (isAdded()) {
            startActivityForResult(Intent.createChooser(cameraIntent, ""), TAKE_PICTURE);
        }
    }
    
    @Override   
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result other than OK, such as a cancel, leaves the current picture unchanged.
        if (resultCode == Activity.RESULT_OK) {
            Bitmap selectedImage = null;
            String selectedImagePath = null;
            switch (requestCode) {
            case LOAD_IMAGE: { //Loading Images From Gallery (from chooser application)          
                if (data != null) {   
                    // Two-pass decode: a bounds-only pass sets inSampleSize so that the image is
                    // roughly the screen width, then the real decode runs.
                    BitmapFactory.Options lOptions = new BitmapFactory.Options();
                    lOptions.inJustDecodeBounds = true;
                    Uri selectedImageUri = data.getData();                 
                    
                    selectedImagePath=FileUtils.getPath(mActivity,selectedImageUri);
                    BitmapFactory.decodeFile(selectedImagePath, lOptions);
                    
                    lOptions.inSampleSize = FileUtils.calculateInSampleSize(lOptions, app.getSize().x, app.getSize().x);
                    lOptions.inJustDecodeBounds = false;
                    selectedImage = BitmapFactory.decodeFile(selectedImagePath, lOptions);

                    // When the resolved path gives no bitmap, the image is read through the
                    // content resolver. The stream is opened a second time because the bounds pass
                    // has consumed the first.
                    if (selectedImage == null) {
                        try {
                            InputStream input = mActivity.getContentResolver().openInputStream(selectedImageUri);
                            lOptions.inJustDecodeBounds = true;
                            
                            BitmapFactory.decodeStream(input,null, lOptions);
                            lOptions.inSampleSize = FileUtils.calculateInSampleSize(lOptions, app.getSize().x, app.getSize().x);
                            lOptions.inJustDecodeBounds = false;
                            selectedImage = BitmapFactory.decodeStream(mActivity.getContentResolver().openInputStream(selectedImageUri), null, lOptions);
                        } catch (FileNotFoundException e) {}
                    }

                } else {
                    return;
                }
                break;
            }
            case TAKE_PICTURE: { //Taking Picture with camera
                BitmapFactory.Options lOptions = new BitmapFactory.Options();
                lOptions.inJustDecodeBounds = false;
                // Camera images are sampled by a fixed factor of 4, e.g. 3264x2448 decodes to
                // 816x612.
                lOptions.inSampleSize = 4;
                lOptions.inPurgeable = true;
                selectedImagePath = getPhotoPath(PATH_PHOTO_TEMP);
                selectedImage = BitmapFactory.decodeFile(selectedImagePath, lOptions);
                if (selectedImage == null) {
                    // If nothing was written to the pending path, the image URI in the result is
                    // used; with no URI there the result is dropped.
                    if (data != null && data.getData() != null) {    
                        selectedImagePath = getPathFromUri(data.getData());
                        selectedImage = BitmapFactory.decodeFile(selectedImagePath, lOptions);
                    } else {
                        return;
                    }
                }
                break;
            }
            }

            if (selectedImage != null) {
                try {    
                    //Fix image to correct size and rotation 
                    int initialWidth = selectedImage.getWidth();
                    int initialHeight = selectedImage.getHeight();                    
                    int dstWidth, dstHeight;                    
                    
                    // The shorter side is scaled to PROFILE_PHOTO_MAX_DIMENSION while keeping the
                    // ratio; for example 816x612 gives a ratio of about 1.333, so 666x500, which
                    // createSquareBitmap then crops to 500x500 at an x offset of 83.
                    if (initialHeight > initialWidth) {
                        float ratio = (float) initialHeight / (float) initialWidth;
                        dstHeight = (int) (PROFILE_PHOTO_MAX_DIMENSION * ratio);
                        dstWidth = PROFILE_PHOTO_MAX_DIMENSION;                                                
                    } else {
                        float ratio = (float) (initialWidth) / (float) (initialHeight);                                               
                        dstHeight = PROFILE_PHOTO_MAX_DIMENSION;              
                        dstWidth = (int) (PROFILE_PHOTO_MAX_DIMENSION * ratio); 
                    }                    						
                    
                    selectedImage = Bitmap.createScaledBitmap(selectedImage, dstWidth, dstHeight, false);							
                    selectedImage = createSquareBitmap(selectedImage);
                    
                    if (selectedImagePath != null) {
                        // Orientation is read from the source file's EXIF data, because the
                        // decoded bitmap ignores it; without a path, no rotation is applied.
                        ExifInterface exifReader = new ExifInterface(selectedImagePath); 
                        int orientation=exifReader.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                        int angle = 0;

                        switch (orientation) {
                            case ExifInterface.ORIENTATION_ROTATE_90:
                                angle = 90;
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_180:
                                angle = 180;
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_270:
                                angle = 270;
                                break;
                  
                                }

                            if (angle != 0) {

                                // Rotate the bitmap
                                  Matrix matrix = new Matrix();
                                  matrix.postRotate(angle);
                                  // The image is already square at this point, so a 90 or 270
                                  // degree turn keeps its size.
                                  selectedImage = Bitmap.createBitmap(selectedImage, 0, 0, selectedImage.getWidth(),
                                  selectedImage.getHeight(), matrix, true);
                            }                                          
                    }
                  
                    // The normalised image is stored privately as the pending photo, which
                    // saveAvatar later renames to the saved photo.
                    FileOutputStream fileOutputStream = mActivity.openFileOutput(
                            PHOTO_TEMP, Context.MODE_PRIVATE);                   
                    selectedImage.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                    setUserPicture(selectedImage);
                    if (requestCode == TAKE_PICTURE) {
                            // The camera's external temp file is removed once its contents have
                            // been copied into private storage; a picture the camera gave by URI
                            // is its own and stays.
                            new File(getPhotoPath(PATH_PHOTO_TEMP)).delete();
                    }
                } catch (FileNotFoundException e) {                  
                    e.printStackTrace();
                } catch (IOException e) {                    
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * After a pick the grid stops opening the chooser and starts accepting strokes.
     */
    void setUserPicture(Bitmap pPicture) {
        user_photo.setImageBitmap(RoundedTransformation.transform(pPicture));
        user_photo.setScaleType(ScaleType.FIT_CENTER);
        mHostLayout.setOnTouchListener(drawOnImageListener());
        mHostLayout.setOnClickListener(null);
    }
    
    void saveAvatar() {
        // The spinner also blocks back navigation through shouldGoBack, and the home button stays
        // disabled until the chain ends or fails.
        showLoadingAnimation(true);
        mActivity.getActionBar().setHomeButtonEnabled(false);

        File tempFile = mActivity.getBaseContext().getFileStreamPath(PHOTO_TEMP);

        if (tempFile.exists()) {
            // A pending photo becomes the saved photo before upload; if the upload fails, the
            // callback renames it back, so the pick stays pending for another try.
            tempFile.renameTo(getPhotoFile());
        }
        if (!getPhotoFile().exists()) {
            AlertDialog.Builder ad = new AlertDialog.Builder(getActivity())
                    .setCancelable(false)
                    .setIcon(R.drawable.popup_photo)
                    .setTitle(mActivity.getString(R.string.general_pop_up_title_oops))
                    .setMessage(
                            mActivity
                                    .getString(R.string.view_my_profile_edit_pop_up_no_photo_body))
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                        }
                    });
            ad.show();
            showLoadingAnimation(false);

            mActivity.getActionBar().setHomeButtonEnabled(true);
        } else {
            String attId = new Att(mActivity, getPhotoFile()).upload(null,
                    new FutureCallback<Response<String>>() {

                        @Override
                        public void onCompleted(Exception e, Response<String> result) {
                            // A null response or a status other than 200 stops the chain here;
                            // every 200 response moves on to saveMask, including one that arrives
                            // with an exception.
                            if (result == null || result.getHeaders().code() != 200) {
                                Toast.makeText(mActivity,
                                        mActivity.getString(R.string.general_android_problem_sending_picture),
                                        Toast.LENGTH_SHORT).show();
                                mActivity.getActionBar().setHomeButtonEnabled(true);
                                
                                if (getPhotoFile().exists()) {
                                    getPhotoFile().renameTo(getPhotoFile(true));
                                }
                                showLoadingAnimation(false);
                            }else{
                                JSONObject mpjson = new JSONObject();
                                if (e != null) {
                                    try {
                                        mpjson.put("Success", "0");
                                    } catch (JSONException ex) {
                                        ex.printStackTrace();
                                    }
                                    if (mActivity instanceof MainActivity) {                                    
                                        showLoadingAnimation(false);
                                        mActivity.getActionBar().setHomeButtonEnabled(true);                                    
                                    }
                                } else {
                                    try {
                                        mpjson.put("Success", "1");
                                    } catch (JSONException ex) {
                                        ex.printStackTrace();
                                    }
                                    
                                }                           
                                Log.i("elimidate","User Image uploaded"); 
                                    saveMask(); 
                            }                            
                        }
                    });
            // The photo's attachment id is kept for saveUser, which reaches it through saveMask's
            // callback.
            avatarId = attId;
        }
    }
    
    /**
     * Commits the mask: the temp copy is dropped, and a fresh snapshot of the host layout, scaled
     * to PROFILE_PHOTO_MAX_DIMENSION square, is written to MASK_FILE and uploaded. A 200 response
     * logs an analytics event and hands both stored ids to saveUser.
     */
    void saveMask(){              
        File tempFile = mActivity.getBaseContext().getFileStreamPath(MASK_TEMP);
        if (tempFile.exists()) {
            tempFile.delete();           
        }  
        try {
            FileOutputStream fileOutputStream = mActivity.openFileOutput(MASK_FILE,
                    Context.MODE_PRIVATE);
                
            // A 1080x1080 snapshot, for example, is stored as 500x500, matching the photo's size.
            Bitmap lBitmap=Bitmap.createScaledBitmap(getMaskBitmap(), PROFILE_PHOTO_MAX_DIMENSION, PROFILE_PHOTO_MAX_DIMENSION, false);   
            lBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);                    
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }  
        
        String attId = new Att(mActivity, getMaskFile()).upload(null,
                new FutureCallback<Response<String>>() {

                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (result == null || result.getHeaders().code() != 200) {
                            Toast.makeText(mActivity,
                                    mActivity.getString(R.string.general_android_problem_sending_picture),
                                    Toast.LENGTH_SHORT).show(); 
                            mActivity.getActionBar().setHomeButtonEnabled(true);  
                            showLoadingAnimation(false);
                        }else{
                            Map<String, String> props = new LinkedHashMap<String, String>();
                            // The analytics event records Success as 0 or 1 depending on whether
                            // the callback received an exception.
                            if (e != null) {
                                props.put("Success", "0");
                                if (mActivity instanceof MainActivity) {                                    
                                    mActivity.getActionBar().setHomeButtonEnabled(true);                               
                                }
                                showLoadingAnimation(false);
                            } else {
                                props.put("Success", "1");
                            }
                            MyApplication lMyApp = (MyApplication) mActivity.getApplication();
                            lMyApp.addMixpanelEvent("Profile Photo Saved", props);
                            Log.i("elimidate","User Mask Image uploaded");
                            saveUser(avatarId, maskId);
                        }                       
                    }
                });
        maskId = attId;
    }
    
    /**
     * The parameters shadow the fields of the same names. The photo's existence is checked again,
     * and an alert offers the chooser if it is gone.
     */
    private void saveUser(String avatarId, String maskId) {        
        if (!getPhotoFile().exists()) {
            AlertDialog.Builder ad = new AlertDialog.Builder(mActivity)
                    .setCancelable(false)
                    .setIcon(R.drawable.popup_photo)
                    .setTitle(mActivity.getString(R.string.general_pop_up_title_oops))
                    .setMessage(
                            mActivity
                                    .getString(R.string.view_my_profile_edit_pop_up_no_photo_body))
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showPhotoChooser();
                            dialog.dismiss();

                        }
                    });
            ad.show();
            showLoadingAnimation(false);
            mActivity.getActionBar().setHomeButtonEnabled(true);
        } else {

            UserDTO innerUser = mUser.getUserDTO();
            // An id of two characters or fewer, including an empty one, leaves the user's current
            // avatar or mask id unchanged.
            if (avatarId.length() > 2) {
                innerUser.setAvatar(avatarId);
            }
            if (maskId.length() > 2) {
                innerUser.setMask(maskId);
            }

            // The user is saved locally, set on the application and sent to the server, then the
            // drawer is refreshed and the fragment pops itself.
            mUser.save();
            app.setUser(mUser);
            mUser.saveUserOnServer(app);
            app.addMixpanelEvent("Picture Saved", null);
            
            if (mActivity instanceof MainActivity) {                
                ((MainActivity) mActivity).RefreshDrawer();
            }
            showLoadingAnimation(false);
            try {
                // Failures from popping the back stack are only logged, so the home button below
                // is still re-enabled.
                getFragmentManager().popBackStack();
            } catch (Exception e) { 
                Log.e("elimidate", " Edit Photo error: " + e.getMessage());
            }
            mActivity.getActionBar().setHomeButtonEnabled(true);
        }
    }
    
    /**
     * Clears a rectangle of the mask to transparent. The bitmap is copied first because a Canvas
     * needs a mutable bitmap, and the tint is applied again because the new drawable has none.
     */
    private void eraseOnCurrentBitmap(Rect rect){
        if(mHostLayout!=null && mHostLayout.getBackground()!=null){
            Bitmap bitmap = ((BitmapDrawable) mHostLayout.getBackground()).getBitmap();
            Paint paint = new Paint();
            paint.setAntiAlias(true);       
            paint.setXfermode(new PorterDuffXfermode(Mode.CLEAR));
            Bitmap mutableBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            Canvas canvas = new Canvas(mutableBitmap);    
            canvas.drawRect(rect,paint);                  
            BitmapDrawable ob = new BitmapDrawable(mutableBitmap);
            ob.setColorFilter(0xFF000000+mUser.getColor(), Mode.SRC_ATOP);
            mHostLayout.setBackgroundDrawable(ob); 
            mHostLayout.invalidate();
        }            
    }
    
    /**
     * Builds 121 invisible, tinted dots in rows of 11; a new row starts whenever i is a multiple
     * of 11 (0, 11, ..., 110), and each dot carries its index as a tag.
     */
    private void createGrid(){    
        
        int lLenghtOfGridSide=11;
        LinearLayout lCurrentLayout = null;
        mHostLayout.removeAllViews();            
        int i=0;
        for (int j=0; j<11*11;j++) {                    
            if (i==0 || (i%lLenghtOfGridSide)==0) {                 
                lCurrentLayout=createLayout();               
                mHostLayout.addView(lCurrentLayout);      
            }           
            ImageView lCurrentColorImage = new ImageView(getActivity());
            lCurrentColorImage.setImageResource(R.drawable.ico_dot_big);
            lCurrentColorImage.setColorFilter(0xFF000000+mUser.getColor(), Mode.SRC_ATOP);
            lCurrentColorImage.setTag(j);
            lCurrentColorImage.setVisibility(View.INVISIBLE);
            LayoutParams LLParams = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
            // Equal weights split each row's width across its 11 dots.
            LLParams.weight= 1f;           
            lCurrentColorImage.setLayoutParams(LLParams);             
            
            if (lCurrentLayout != null) { 
                lCurrentLayout.addView(lCurrentColorImage);
            }  
            i++;
        }
    }

    /**
     * All rows use the same weight, so they share the host's space equally.
     */
    private LinearLayout createLayout() {
        LinearLayout result = new LinearLayout(getActivity());
        result.setOrientation(LinearLayout.HORIZONTAL);
        LayoutParams LLParams = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
        LLParams.weight=2f;
        result.setLayoutParams(LLParams);
        result.setGravity(Gravity.CENTER);
        
        return result;
    }    
    
    /**
     * Rebuilds the drawing cache so the snapshot shows the current background and visible dots;
     * the result can be null, which the colour button checks.
     */
    private Bitmap getMaskBitmap() {
        mHostLayout.setDrawingCacheEnabled(true);
        mHostLayout.destroyDrawingCache();
        mHostLayout.buildDrawingCache();
        Bitmap bm = mHostLayout.getDrawingCache();
        return bm;
    }
    
    /**
     * Depth-first search returning the first leaf view whose global visible rectangle contains the
     * point; view groups are never returned, and a group with no match gives null.
     */
    private View findViewAtPosition(View parent, int x, int y) {
        if (parent instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) parent;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View child = viewGroup.getChildAt(i);
                View foundView = findViewAtPosition(child, x, y);
                if (foundView != null) {
                    return foundView;
                }
            }
            return null;
        } else {
            Rect childRect = new Rect();
            parent.getGlobalVisibleRect(childRect);            
            if (childRect.contains(x, y)) {
                return parent;
            } else {
                return null;
            }
        }
    }
    
    public void onDestroyView(){
        super.onDestroyView();
    }
    
    /**
     * The start is posted to the view's queue so it runs on the UI thread once the view is
     * attached, rather than during inflation.
     */
    void startLoadingAnimation() {
        final AnimationDrawable myAnimationDrawable = (AnimationDrawable) loadingAnimation
                .getDrawable();

        loadingAnimation.post(new Runnable() {
            public void run() {
                myAnimationDrawable.start();
            }
        });
    }
    
    /**
     * Upload callbacks call this, so the change is posted to the UI thread, and it is skipped once
     * the fragment is no longer attached.
     */
    private void showLoadingAnimation(final boolean show) {
        if (isAdded()) {
            mActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (show) {
                        loadingAnimation.setVisibility(View.VISIBLE);
                    } else {
                        loadingAnimation.setVisibility(View.GONE);
                    }

                }
            });
        }
    }
    
    /**
     * The host uses this to block back navigation while the spinner shows a save in progress.
     */
    public boolean shouldGoBack() {
        if (loadingAnimation.getVisibility() == View.VISIBLE) {
            return false;
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismisses the last chooser so that it does not outlive the pause; it can open again from
        // onResume.
        if(dialog!=null){
            dialog.dismiss();
        }
    }
}
