/*
 * Represents an image attachment that is either downloaded by URL or uploaded from a local file.
 * Uploading has two phases. upload() builds metadata (filename, size, SHA-1 hex digest) and sends
 * it through an ApiRequest under a locally generated id. On a non-null reply it stores the
 * returned upload URL and filename, then starts a new thread that calls uploadImage to post the
 * file as multipart through Ion. Both URLs are stored without their MyApplication prefix, which is
 * added only when read. upload reads imageFile, so it needs an instance built with the File
 * constructor.
 */
package com.evtevik.android.data;

import android.content.Context;
import android.util.Log;

import com.evtevik.android.MyApplication;
import com.evtevik.android.api.ApiRequest;
import com.evtevik.android.utils.ApiUtils;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.koushikdutta.ion.Response;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Att {

    public static final String MODEL_NAME = "att";

    private JsonObject rawData;

    private String attId;
    private String uploadUrl;
    private String downloadUrl;
    private String imageFilename;

    private File imageFile;
    private Context context;

    /**
     * upload calls calculatingHash, requestingUrl and imageUploaded, in that order.
     */
    public interface onUploadStatusChanged{
        public void calculatingHash();

        public void requestingUrl();

        public void uploadProgress(int loaded, int total);

        public void imageUploaded();

        public void progress(int progress, int total);
    }

    //Only PIC download
    public Att(Context pContext, String pUrl) {
        setContext(pContext);
        this.downloadUrl = pUrl;
    }

    //Datamodel
    public Att(Context context, JsonObject att) {
        setContext(context);
        this.rawData = att;
        // The "url" string is kept unprefixed; getDownloadUrl adds the prefix.
        downloadUrl = ApiUtils.Json.getString(att, "url");
    }

    public Att(Context context, File finalImage) {
        setContext(context);
        setImageFile(finalImage);
    }

    private void setContext(Context c){
        this.context = c;
    }

    private void setImageFile(File image) {
        this.imageFile = image;
    }

    public String getDownloadUrl(){
        return MyApplication.PIC_DOWNLOAD_PREFIX + downloadUrl;
    }

    public String getUploadUrl(){
        // uploadUrl is assigned only in the upload reply handler, so this value is meaningful only
        // after that reply.
        return MyApplication.PIC_UPLOAD_PREFIX + uploadUrl;
    }

    /**
     * Returns attId at once, before any network reply, because the id is generated locally rather
     * than by the server.
     */
    public String upload(final onUploadStatusChanged callback, final FutureCallback allFinished){

        JsonObject att = new JsonObject();
        att.addProperty("filename", imageFile.getName());
        att.addProperty("size", imageFile.length());

        if (callback != null) callback.calculatingHash();

        // try-with-resources closes the stream; on any of the caught exceptions the "sha1"
        // property is left out and the request is still sent.
        try (FileInputStream in = new FileInputStream(imageFile)) {
            MessageDigest digester = MessageDigest.getInstance("sha1");
            byte[] bytes = new byte[8192];
            int byteCount;
            while ((byteCount = in.read(bytes)) > 0) {
                digester.update(bytes, 0, byteCount);
            }
            byte[] a = digester.digest();
            StringBuffer sb = new StringBuffer("");
            for (int i = 0; i < a.length; i++) {
                // Adding 0x100 forces a three-digit hex string and substring(1) drops the leading
                // 1, so each byte gives exactly two digits. For example, 0x0a becomes 0x10a, which
                // gives "10a" and then "0a".
                sb.append(Integer.toString((a[i] & 0xff) + 0x100, 16).substring(1));
            }
            att.addProperty("sha1", sb.toString());

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (callback != null) callback.requestingUrl();

        ApiRequest req = new ApiRequest(context, MODEL_NAME, "upload");
        // The id is generated before sending because the reply is looked up by this same key in
        // onCompleted.
        attId = ApiRequest.getGuid(MODEL_NAME);

        att.addProperty("_id", attId);

        req.setParam(MODEL_NAME, att).setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject json) {
                // If json is null, imageUploaded is not called and allFinished gets the error.
                if (json != null) {
                    JsonObject att = ApiUtils.Json.getObject(json, attId);
                    uploadUrl = ApiUtils.Json.getString(att, "url");
                    imageFilename = ApiUtils.Json.getString(att, "filename");
                    if (callback != null) callback.imageUploaded();

                    // The file upload runs on its own thread, started from inside the request
                    // callback.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            uploadImage(allFinished);
                        }
                    }).start();

                } else if (allFinished != null) {
                    allFinished.onCompleted(e, null);
                }
            }
        }).send();
        return attId;
    }

    public void uploadImage(FutureCallback<Response<String>> allFinished) {

        // Posts the file as multipart with content type image/jpeg, under the server-given
        // filename. The progress callback ignores updates, and the string response goes straight
        // to allFinished.
        Ion.with(context)
                .load(getUploadUrl())
                .setLogging("elimidate", Log.DEBUG)
                .uploadProgress(new ProgressCallback() {
                    @Override
                    public void onProgress(long downloaded, long total) {
                    }
                }).setMultipartFile(imageFilename, "image/jpeg", imageFile).asString()
                .withResponse()
                .setCallback(allFinished);
    }

}
