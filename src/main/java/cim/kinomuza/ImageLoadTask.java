/*
 * Loads a bitmap for an ImageView in the background, preferring a copy in the app cache directory
 * under local_file_name. If that file is missing or does not decode, it downloads url, sending
 * u5code as a cookie when it is non-empty, writes the bytes to the same cache file and decodes it.
 * onPostExecute then puts the result on imageView with a one-second fade-in from fully
 * transparent. The cache file links the two paths: a failed copy deletes it, and a later run
 * reuses any file that decodes.
 */
package cim.kinomuza;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// Загрузка картинки из кэша или из сети
public class ImageLoadTask extends AsyncTask<Void, Void, Bitmap> {
  private Context this_context;
    private String u5code,local_file_name,url;
    private ImageView imageView;
    public String tag = "test333";
    public ImageLoadTask(Context this_context, String url, String local_file_name, String u5code, ImageView imageView) {
        this.this_context = this_context;
        this.u5code = u5code;
        this.url = url;
        this.local_file_name = local_file_name;
        this.imageView = imageView;
    }
    @Override
    protected Bitmap doInBackground(Void... params) {

        Bitmap bmp = null;
        HttpURLConnection urlConnection = null;
        // The cache name is taken as given, so two tasks with the same local_file_name share, and
        // overwrite, one file.
        File imageFile = new File(this_context.getCacheDir(),  local_file_name);
        if (imageFile.exists()) { // Если было сохранено
            Bitmap bitmapImg = null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            // ARGB_8888 keeps full colour and alpha, four bytes per pixel.
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            try (FileInputStream cached = new FileInputStream(imageFile)) {
                bitmapImg = BitmapFactory.decodeStream(cached, null, options);
                // A file that exists but does not decode gives null here and falls through to a
                // fresh download, which replaces it.
                if ( bitmapImg != null) {
                    return bitmapImg;
                }
            }  catch (IOException e)  {  }
        }

        // bmp is still null here, so every cache miss or undecodable file reaches the download.
        if (bmp == null) { // если нет, то - качаем
            try {
                URL urlConnect = new URL(url);
                urlConnection = (HttpURLConnection) urlConnect.openConnection();
                // With u5code "abc" the header sent is "Cookie: u5code=abc;"; an empty code sends
                // no cookie.
                if (!u5code.equals("")) urlConnection.setRequestProperty("Cookie", "u5code=" + u5code + ";");
                urlConnection.setDoInput(true);
                urlConnection.connect();
                InputStream is = urlConnection.getInputStream();
                // The open response stream is handed over; copyInputStreamToFile closes it and
                // returns the decoded file, or null.
                return copyInputStreamToFile(is, local_file_name);
            } catch (Exception e) {
                // Any network or URL error yields null, which onPostExecute still passes to
                // setImageBitmap.
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        super.onPostExecute(result);

        AnimationSet animationSet;
        Animation anim = new AlphaAnimation( 0.00f, 1.0f );
        anim.setInterpolator(new DecelerateInterpolator());
        // The fade lasts 1000 ms and slows toward full opacity because of the decelerate
        // interpolator.
        anim.setDuration(1000);
        animationSet = new AnimationSet(false);
        animationSet.addAnimation(anim);
        // setAnimation attaches the fade rather than starting it, so it plays when the view next
        // draws with the new bitmap.
        imageView.setAnimation(animationSet);
        imageView.setImageBitmap(result);
    }



    /**
     * Deletes any old copy, copies the stream in 1 KB chunks, closes both streams and decodes the
     * written file. A copy error is logged and the partial file deleted, so null comes back, as it
     * does if decoding fails.
     */
    private Bitmap copyInputStreamToFile(InputStream in, String fileName) {
        OutputStream out = null;
        File file = new File(this_context.getCacheDir(), fileName);
        if (file.exists()) {
            file.delete();
        }
        try {
            out = new FileOutputStream(file);
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of stream, ending the loop; a 2500-byte image is written as
            // 1024, 1024 and 452 bytes.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Deleting the partial file makes the exists check in finally fail, so the method
            // returns null instead of decoding truncated data.
            file.delete();
        }
         finally {
            try {
                if (out != null) {
                    out.close();
                }
                // The input stream is closed here whether or not the copy succeeded, so the caller
                // never has to close it.
                in.close();
                File imageFile = new File(this_context.getCacheDir(),  fileName);
                 if (imageFile.exists()) { // Если было сохранено
                     BitmapFactory.Options options = new BitmapFactory.Options();
                     options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                     try (FileInputStream written = new FileInputStream(imageFile)) {
                        // Returning from inside finally means this decode result is the method's
                        // result.
                        return BitmapFactory.decodeStream(written, null, options);
                     }  catch (IOException e)  {  e.printStackTrace();}
                 }
                 // Reached when the copy failed and its file was removed.
                 return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
    }
}
