/*
 * Runs one HTTPS GET off the main thread and hands the response body to a callback. execute takes
 * the URL and the u5code cookie value, and doInBackground fills request_result. onPostExecute then
 * passes the result, with the u5code given to the constructor, to the callback.
 */
package cim.kinomuza;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class Mycl_remoteRequests extends AsyncTask<String, Void, String> {

    public String remote_url;
    public String u5code;
    public String urlPrefix = "https://www.filmapp.example/app/?";
    public String request_result = "";
    public String TAG = "test333";
    Myin_callback_interface callback;
    private Context this_context;

    public Mycl_remoteRequests(Context this_context, String u5code, Myin_callback_interface myin_callback_interface) {

        this.this_context = this_context;
        this.callback = myin_callback_interface;
        this.u5code = u5code;

    }

    /**
     * Sends u5code as a cookie. Body lines are joined without line breaks, and only on status 200;
     * any other status or an IOException leaves request_result as it was, which is empty for a new
     * task.
     */
    public void makeHttpRequest(String request_url, String u5code) {

        try {

            remote_url = request_url;
            URL url = new URL(request_url);
            HttpsURLConnection urlConnection = null;

            try {

                urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setRequestProperty("Cookie", "u5code=" + u5code + ";");
                urlConnection.connect();


                if (urlConnection.getResponseCode() == 200) {

                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));

                    String line = "";

                    while ((line = reader.readLine()) != null) {

                        request_result += line;

                    }

                    in.close();

                }

            } catch (IOException e) {

            } finally {

                urlConnection.disconnect();
            }

        } catch (IOException e) {

        }
    }

    /**
     * Expects two arguments, the URL then u5code. The empty return value is not the response; the
     * response travels in request_result.
     */
    protected String doInBackground(String... url_and_u5code) {

        makeHttpRequest(url_and_u5code[0], url_and_u5code[1]);

        return "";
    }

    protected void onPostExecute(String result) {

        super.onPostExecute(result);

        // Runs on the main thread after the request; the callback gets an empty string when
        // nothing was read.
        if (callback != null) {
            callback.callback(request_result, u5code);
        }

    }

}
