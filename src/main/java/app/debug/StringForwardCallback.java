package app.debug;

import java.io.IOException;

import app.task.ResultCallback;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Hands the body of a successful answer to the callback as a String. A network failure or an
 * HTTP error goes to onError. A null callback just drops the outcome (logs sent without one).
 */
public class StringForwardCallback implements Callback {
    public final LogService service;
    public final ResultCallback callback;

    public StringForwardCallback(LogService service, ResultCallback callback) {
        this.service = service;
        this.callback = callback;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        if (callback != null) {
            callback.onError(e);
        }
    }

    @Override
    public void onResponse(Call call, Response response) {
        String body;
        try {
            body = service.readBody(response);
        } catch (IOException e) {
            onFailure(call, e);
            return;
        }
        if (callback != null) {
            callback.onSuccess(body);
        }
    }
}
