/*
 * Sends each request through one shared client with 30-second connect and read timeouts and
 * delivers the outcome asynchronously. The constructor returns as soon as the call is queued.
 */
package co.calvorix;

import android.app.Activity;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Posts every param but "url" as a form to params.get("url"); the reply's body and the code go to
 * the listener on the main thread, a failed or timed-out request to onTimeOut().
 */
public class OkhttpRequester {
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    public OkhttpRequester(final Activity activity, HashMap<String, String> params, final int code,
                           final AsyncTaskCompleteListener listener) {
        // Null values are left out of the form, so a parameter without a value is not sent at all.
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (!entry.getKey().equals("url") && entry.getValue() != null) {
                form.add(entry.getKey(), entry.getValue());
            }
        }
        // Requires a url entry. The code is the caller's own tag, passed back untouched, and is
        // not an HTTP status.
        Request request = new Request.Builder().url(params.get("url")).post(form.build()).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Listeners run on the UI thread, so they can touch views directly.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onTimeOut();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Every HTTP reply arrives here, including error statuses, so the body goes to
                // onTaskCompleted whatever the status.
                final String body = response.body().string();
                // Closed after reading so the connection goes back to the pool.
                response.close();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onTaskCompleted(body, code);
                    }
                });
            }
        });
    }
}
