/*
 * Loads one image for an ImageView on a background thread. It first tries a copy in the app cache
 * directory and, if that copy is missing or will not decode, downloads the URL with a u5code
 * cookie. The response is written into the cache file and decoded from there. onPostExecute then
 * runs on the main thread: it sets the result on the view, which may be null, and calls the
 * optional callback.
 */
package cim.kinomuza;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageLoadTaskWithCallback extends AsyncTask<Void, Void, Bitmap> {
    private String url;
    private String local_file_name;
    private ImageView imageView;
    private Myin_callback_interface callback_func;
    private String u5code;
    private String tag = "test333";
    private Context this_context;
    /**
     * The caller supplies both the URL and the cache file name. Reusing a name across instances
     * makes a later load read what an earlier download stored.
     */
    public ImageLoadTaskWithCallback(Context in_context, String in_url, String in_local_file_name, String in_u5code, ImageView in_imageView, Myin_callback_interface in_callback_func) {
        this_context = in_context;
        u5code = in_u5code;
        url = in_url;
        local_file_name = in_local_file_name;
        imageView = in_imageView;
        callback_func = in_callback_func;
    }
    @Override
    protected Bitmap doInBackground(Void... params) {
        FileInputStream cis = null;
        Bitmap bitmap = null;
        // The file is resolved relative to getCacheDir(). copyInputStreamToFile resolves the same
        // name the same way, so the two steps share one file.
        File cf = new File(this_context.getCacheDir(), local_file_name);
        if (cf.exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // ARGB_8888 asks for four bytes per pixel, so a 100x100 image takes about 40,000
            // bytes.
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            try {
                cis = new FileInputStream(cf);
                bitmap = BitmapFactory.decodeStream(cis, null, options);
                cis.close();
                // A cache file that exists but decodes to null is not returned here; control falls
                // through to the download, which deletes and rewrites it.
                if (bitmap != null) {
                    return bitmap;
                }
            }
            catch (IOException fnf) {}
        }
        if (bitmap == null)  {
            try {
                URL realUrl = new URL(url);
                HttpURLConnection urlConnection = (HttpURLConnection) realUrl.openConnection();
                // With u5code "abc" the header becomes "u5code=abc;".
                String cookies = "u5code"+"="+u5code + ";";
                urlConnection.setRequestProperty("Cookie", cookies);
                urlConnection.setDoInput(true);
                urlConnection.connect();
                InputStream is = urlConnection.getInputStream();
                // Returns the bitmap decoded from the freshly written file, or null if the copy
                // failed or the data does not decode.
                bitmap = copyInputStreamToFile(is, local_file_name);
                return bitmap;
            } catch (Exception e) {
                // Any exception ends up here and yields null: a malformed URL, a failed connect,
                // or getInputStream throwing on an HTTP error status.
                Log.e(tag, "error ImageLoadTaskWithCallback doInBackground" + e.getLocalizedMessage());
                return null;
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        super.onPostExecute(result);
        if (imageView != null) {
            // A null result clears the view's current image.
            imageView.setImageBitmap(result);
        }
        if (callback_func != null){
            // The callback is called with no values, whether or not a bitmap was loaded.
            callback_func.callback();
        }
    }
    private Bitmap copyInputStreamToFile(InputStream in_is, String in_name_file) {
        OutputStream out = null;
        File cf = new File(this_context.getCacheDir(), in_name_file);
        // The old file is removed before copying so that the new download fully replaces it.
        if (cf.exists()) {
            cf.delete();
        }

        try {
            out = new FileOutputStream(cf);
            byte[] buf = new byte[1024];
            int len;
            // Copies in 1024-byte chunks until read returns -1 at end of stream.
            while ((len = in_is.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A download cut short is not kept, so nothing is decoded and the next load fetches
            // it again.
            cf.delete();
        }
        finally {
            // Ensure that the InputStreams are closed even if there's an exception.
            try {
                // Decoding happens in finally, from the file the copy completed. A file that does
                // not decode gives null.
                if ( out != null ) {
                    out.close();
                }
                in_is.close();

                File cf1 = new File(this_context.getCacheDir(), in_name_file);
                if (cf1.exists()) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    try (FileInputStream cis = new FileInputStream(cf1)) {
                        return BitmapFactory.decodeStream(cis, null, options); }
                    catch (IOException fnf) {
                        fnf.printStackTrace();
                    }
                }
            } catch ( IOException e ) {
                e.printStackTrace();
            }
        }
        // Reached when the file no longer exists after a failed copy, or when closing or opening
        // the file threw.
        return null;
    }
}
