/*
 * Takes a video frame at a requested time, saves it as a JPEG in the app's document area and
 * returns its path to JavaScript. The public getFrame validates options and decides between a
 * remote URL and a local file. It then hands the work to a background thread, which opens the
 * source, decodes the frame and writes the file. The result is posted back through a main-looper
 * handler as a code 0 object with imagePath, or a code -1 object with msg.
 */
package com.jallavel.snplugin.videoframe;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

public class VideoModule extends UniModule {

    /**
     * Bound to the main looper so callbacks run on the main thread rather than on the worker
     * thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    @UniJSMethod
    public void getFrame(JSONObject options, final UniJSCallback callback) {
        // A missing or empty url is rejected at once with code -1, and no thread is started.
        String path = options.getString("url");
        if(TextUtils.isEmpty(path)) {
            callback.invoke(new JSONObject(){{
                put("code", -1);
                put("msg", "url is undefined");
            }});
            return;
        }
        // An absent time yields 0, which is the start of the video. The value goes to
        // getFrameAtTime, which expects microseconds, so 2000000 means two seconds.
        int time = options.getIntValue("time");

        // Only the http and https schemes are treated as remote; every other path is rewritten to
        // a local file path.
        boolean isRemote = path.startsWith("http://") || path.startsWith("https://");
        // Computed even for remote sources, but used only when the source is local.
        String filePath = getFilePath(mUniSDKInstance.rewriteUri(Uri.parse(path), "file"));

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        getFrame(time, isRemote ? path : filePath, isRemote, retriever, callback);
    }

    /**
     * Runs on its own thread because opening the source, frame decoding and file writing can be
     * slow; the retriever is released here in all cases.
     */
    private void getFrame(final int time, final String source, final boolean isRemote, final MediaMetadataRetriever retriever, final UniJSCallback callback){
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean isSuccess = false;
                String msg = "";
                String filePath = "";
                try {
                    // A missing file or an unreachable URL is refused here, before any frame is read.
                    if(isRemote) {
                        // The remote form of setDataSource takes a header map, and an empty one is
                        // passed here.
                        retriever.setDataSource(source, new HashMap<String, String>());
                    }else {
                        retriever.setDataSource(source);
                    }
                    // OPTION_CLOSEST asks for the frame nearest the time, not just the nearest
                    // sync frame. A null result makes saveBitmap throw, which is reported as a
                    // failure.
                    Bitmap bitmap = retriever.getFrameAtTime(time, MediaMetadataRetriever.OPTION_CLOSEST);
                    filePath = saveBitmap(bitmap);
                    isSuccess = true;
                } catch (Exception e) {
                    // msg may be null when the exception carries no message.
                    msg = e.getMessage();
                } finally {
                    // Release and reply sit in finally so every request gets exactly one callback,
                    // even when opening the source or decoding throws.
                    try {
                        retriever.release();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    sendResult(isSuccess, filePath, msg);
                }
            }

            private void sendResult(final boolean finalIsSuccess, final String finalImagePath, final String finalMsg) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(finalIsSuccess){
                            callback.invoke(new JSONObject() {{
                                put("code", 0);
                                put("imagePath", finalImagePath);
                            }});
                        }else {
                            callback.invoke(new JSONObject() {{
                                put("code", -1);
                                put("msg", finalMsg);
                            }});
                        }
                    }
                });
            }
        }).start();
    }

    private String getFilePath(Uri uri){
        String path = uri.toString();
        if(path.startsWith("file://")){
            path = path.substring(7);
        }
        return path;
    }

    private String saveBitmap(Bitmap bitmap) throws Exception {
        if(bitmap == null) throw new Exception("bitmap is null");
        // A millisecond timestamp names the file. The relative "_doc/" form is what gets returned,
        // while the rewritten absolute path is used only for writing.
        String path = "_doc/" + System.currentTimeMillis() + ".jpg";
        String filePath = getFilePath(mUniSDKInstance.rewriteUri(Uri.parse(path), "file"));
        File file = new File(filePath);
        // Creates missing parent directories before opening the stream, so the first save does not
        // fail.
        if(!file.getParentFile().exists()){
            file.getParentFile().mkdirs();
        }
        try (FileOutputStream outputStream = new FileOutputStream(file)) {
            // JPEG at quality 75; the try-with-resources closes the stream even if writing throws.
            bitmap.compress(Bitmap.CompressFormat.JPEG,75, outputStream);
            outputStream.flush();
        }
        return path;
    }
}
