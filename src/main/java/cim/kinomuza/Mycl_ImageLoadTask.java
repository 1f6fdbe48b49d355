package cim.kinomuza;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads url into the cache dir under local_file_name, then decodes the saved file into a
 * Bitmap. Any failure yields null, and onPostExecute does nothing with the result.
 */
public class Mycl_ImageLoadTask extends AsyncTask<Void, Void, Bitmap> {
    String tag = "test333";
    public Context this_context;
    private String url;
    private String local_file_name;

    public Mycl_ImageLoadTask(Context context, String url, String local_file_name) {
        this.this_context = context;
        this.url = url;
        this.local_file_name = local_file_name;
    }
    @Override
    protected Bitmap doInBackground(Void... params) {

        try {
            URL url_u = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) url_u.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            // copyInputStreamToFile closes this stream itself.
            return copyInputStreamToFile(input, local_file_name); // If error (some exception) will return NULL
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        super.onPostExecute(result);

    }

    private Bitmap copyInputStreamToFile(InputStream in, String thisfileName) {
        OutputStream out = null;

        try {
            File file = new File(this_context.getCacheDir(), thisfileName);
            // The old file is deleted so the new download replaces it.
            if (file.exists()) //Remove the old file if it exists
                file.delete();
            out = new FileOutputStream(file);
            byte[] buf = new byte[1024]; //copy in to out stream
            int len;
            // read returns -1 at end of stream. Data is copied in chunks of up to 1024 bytes.
            while ((len = in.read(buf))  > 0) {
                out.write(buf, 0, len);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A download cut short is not kept, so nothing is decoded from it.
            new File(this_context.getCacheDir(), thisfileName).delete();
        } finally {
            // Ensure that the streams are closed even if there's an exception.
            try {
                // Decoding runs in finally, on the file the copy completed. BitmapFactory returns
                // null for undecodable data.
                if ( out != null ) {
                    out.close();
                }

                in.close();
                //copy to bitmap
                File dataFile = new File(this_context.getCacheDir(), thisfileName);
                if (dataFile.exists()) {
                    Bitmap bitmap = null;
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    // ARGB_8888 uses 4 bytes per pixel, so a 300×450 poster takes 540,000 bytes.
                    opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    try (FileInputStream fs = new FileInputStream(dataFile)) {
                        bitmap = BitmapFactory.decodeStream(fs, null, opts);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return bitmap;
                }
            } catch ( IOException e ) {
                e.printStackTrace();
            }
        }

        return null;

    }


}
