/*
 * Robolectric tests of videoframe's getFrame, which answers code 0 with an imagePath, or -1 with a
 * msg. ShadowMediaMetadataRetriever is primed per data source with a frame at time 2000000, the
 * same time getFrame asks for, or with an exception. This covers the local path, the remote URL, a
 * missing URL, no frame and a failing source.
 */
package com.jallavel.snplugin.videoframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addException;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addFrame;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vip.qiaoyun.v5.app.ModuleHost;
import vip.qiaoyun.v5.app.ModuleHost.Callback;

@RunWith(RobolectricTestRunner.class)
public class VideoModuleTest {
    private final ModuleHost host = new ModuleHost();

    private JSONObject getFrame(String url) throws Exception {
        Callback answer = new Callback();
        host.call("videoframe", "getFrame", JSONObject.parseObject("{\"time\":2000000}").fluentPut("url", url), answer);
        return (JSONObject) answer.next();
    }

    @Test
    public void localFrameIsSavedAsJpegUnderDoc() throws Exception {
        // The frame is registered under filesDir/_doc/clip.mp4 while getFrame receives
        // "_doc/clip.mp4". The module must resolve the _doc prefix against the files directory to
        // find it.
        File video = new File(host.activity.getFilesDir(), "_doc/clip.mp4");
        addFrame(toDataSource(video.getPath()), 2000000, Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888));
        JSONObject answer = getFrame("_doc/clip.mp4");
        assertEquals(0, answer.getIntValue("code"));
        String imagePath = answer.getString("imagePath");
        // The saved image is answered relative to the files directory, in the form
        // _doc/<digits>.jpg.
        assertTrue(imagePath, imagePath.matches("_doc/\\d+\\.jpg"));
        BitmapFactory.Options jpeg = new BitmapFactory.Options();
        BitmapFactory.decodeFile(new File(host.activity.getFilesDir(), imagePath).getPath(), jpeg);
        // Only the decoded bounds are read, and they show the file really is a JPEG.
        assertEquals("image/jpeg", jpeg.outMimeType);
    }

    @Test
    public void remoteUrlGoesToTheRetrieverWithHeaders() throws Exception {
        String url = "http://localhost/clip.mp4";
        // The frame is registered as the URL plus an empty header map. It is found only if
        // getFrame hands the retriever the URL with a header map rather than as a file path.
        addFrame(toDataSource(url, new HashMap<String, String>()), 2000000, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        assertEquals(0, getFrame(url).getIntValue("code"));
    }

    @Test
    public void missingUrlFileOrFrameGivesMinusOne() throws Exception {
        // An empty url is refused before the retriever is touched.
        JSONObject answer = getFrame("");
        assertEquals("url is undefined", answer.getString("msg"));
        assertEquals(-1, answer.getIntValue("code"));
        // When nothing is registered for the source, the retriever yields no bitmap, which answers
        // -1 "bitmap is null".
        answer = getFrame("_doc/none.mp4");
        assertEquals("bitmap is null", answer.getString("msg"));
        assertEquals(-1, answer.getIntValue("code"));
        // The exception's message is passed through unchanged as msg.
        addException(toDataSource(new File(host.activity.getFilesDir(), "_doc/gone.mp4").getPath()), new IllegalArgumentException("no such file"));
        answer = getFrame("_doc/gone.mp4");
        assertEquals("no such file", answer.getString("msg"));
        assertEquals(-1, answer.getIntValue("code"));
    }
}
