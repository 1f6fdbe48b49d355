/*
 * Runs one HTTPS POST off the main thread with form-encoded parameters and hands the response body
 * to a callback. The constructor stores the parameter values, and execute takes the URL and the
 * u5code cookie value. doInBackground sends the request and reads the reply, and onPostExecute
 * passes request_result, with the u5code given to the constructor, to the callback.
 */
package cim.kinomuza;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public class Mycl_remoteRequestsPost extends AsyncTask<String, Void, String> {

    public String u5code;
    public String urlPrefix = "https://www.filmapp.example/app/?";
    public List<String> post_params;
    public String request_result = "";
    public String tag = "test333";
    Myin_callback_interface callback;
    private Context this_context;

    /**
     * Parameter values are kept in call order, since each value's position sets its form name.
     */
    public Mycl_remoteRequestsPost(Context this_context, String u5code, Myin_callback_interface myin_callback_interface, String... params) {

        this.this_context = this_context;
        this.callback = myin_callback_interface;
        this.u5code = u5code;

        post_params = new ArrayList<String>();
        for (int i = 0; i < params.length; i++) {
            this.post_params.add(params[i]);
        }


    }

    public void makeHttpRequest(String request_url, String u5code) {

        try {

            URL url = new URL(request_url);
            HttpsURLConnection urlConnection = null;

            try {
                urlConnection = (HttpsURLConnection) url.openConnection();

                urlConnection.setRequestProperty("Cookie", "u5code=" + u5code + ";");
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                urlConnection.setRequestMethod("POST");

                Uri.Builder builder = new Uri.Builder();

                // Parameters are sent as p0, p1, ... in the form body
                for (int i = 0; i < this.post_params.size(); i++) {

                    // Uri.Builder percent-encodes each value; for example, the values 7 and a b
                    // give the body p0=7&p1=a%20b.
                    builder.appendQueryParameter("p" + Integer.toString(i), this.post_params.get(i));

                }

                String query = builder.build().getEncodedQuery();

                // The body must be written to the output stream before getResponseCode, which
                // completes the request.
                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                urlConnection.connect();

                // As with the GET task, lines are joined without line breaks and only a 200
                // response is kept; errors leave request_result empty.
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
     * Expects the URL then u5code; the result travels in request_result, not in the return value.
     */
    protected String doInBackground(String... url_and_u5code) {

        makeHttpRequest(url_and_u5code[0], url_and_u5code[1]);

        return "";
    }

    protected void onPostExecute(String result) {

        super.onPostExecute(result);

        // Called on the main thread once the POST finishes.
        if (callback != null) {

            callback.callback(request_result, u5code);
        }

    }

}
