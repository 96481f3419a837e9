package com.talronix.mobileaccess;

import android.os.AsyncTask;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;

import com.talronix.mobileaccess.service.mobileEndpoints.MobileEndpoint;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The object a page reaches as window._androidAjaxHelper. The page hands it a request, which is
 * made natively with the WebView's cookies, so a file in the answer can be saved on the device.
 */
public class AjaxHelperInterface {

    /**
     * Called on the UI thread once the request has ended.
     */
    public interface AjaxCompleteCallback {
        /** The request succeeded and its answer was no file. */
        void complete(String ajaxId);

        /** The answer is a file. The response is still open, and the callee reads and closes its body. */
        void download(String ajaxId, Response response, String defaultFilename);

        /** The request failed or got a non-2xx status. */
        void fail(String ajaxId);
    }

    private final CookieManager cookieManager;
    private final AjaxCompleteCallback callback;

    public AjaxHelperInterface(CookieManager cookieManager, AjaxCompleteCallback callback) {
        this.cookieManager = cookieManager;
        this.callback = callback;
    }

    /**
     * Called by the page: window._androidAjaxHelper.send(ajaxId, method, url, contentType, data,
     * defaultFilename). url must be absolute. data is the body of any method but GET (null sends
     * an empty one); contentType is its type. defaultFilename names a file whose answer has no
     * Content-Disposition file name. The page hears back through _androidAjaxReady(ajaxId) or
     * _androidAjaxFail(ajaxId).
     */
    @JavascriptInterface
    public void send(String ajaxId, String method, String url, String contentType, String data, String defaultFilename) {
        new AjaxTask(ajaxId, method, url, contentType, data, defaultFilename).execute();
    }

    private class AjaxTask extends AsyncTask<Void, Void, Response> {
        private final String ajaxId;
        private final String method;
        private final String url;
        private final String contentType;
        private final String data;
        private final String defaultFilename;
        private boolean success;

        AjaxTask(String ajaxId, String method, String url, String contentType, String data, String defaultFilename) {
            this.ajaxId = ajaxId;
            this.method = method;
            this.url = url;
            this.contentType = contentType;
            this.data = data;
            this.defaultFilename = defaultFilename;
        }

        /**
         * Returns the open response when the answer is a file. Any other answer is closed here,
         * off the UI thread, and success records whether it was 2xx.
         */
        @Override
        protected Response doInBackground(Void... params) {
            try {
                Request.Builder builder = new Request.Builder().url(url);
                if (method == null || method.equalsIgnoreCase("GET")) {
                    builder.get();
                } else {
                    builder.method(method.toUpperCase(), RequestBody.create(MediaType.parse(contentType != null ? contentType : "application/x-www-form-urlencoded"), data != null ? data : ""));
                }
                final String cookie = cookieManager.getCookie(url);
                if (cookie != null) {
                    builder.header("Cookie", cookie);
                }

                Response response = MobileEndpoint.getClient().newCall(builder.build()).execute();
                success = response.isSuccessful();
                if (success && isFile(response)) {
                    return response;
                }
                response.close();
            } catch (Exception e) {
                success = false;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Response response) {
            if (response != null) {
                callback.download(ajaxId, response, defaultFilename);
            } else if (success) {
                callback.complete(ajaxId);
            } else {
                callback.fail(ajaxId);
            }
        }
    }

    /**
     * A file is an answer sent as an attachment, or one whose type is neither text nor JSON.
     */
    private static boolean isFile(Response response) {
        final String disposition = response.header("Content-Disposition");
        final MediaType type = response.body().contentType();
        return (disposition != null && disposition.toLowerCase().contains("attachment"))
                || (type != null && !"text".equals(type.type()) && !type.subtype().contains("json"));
    }
}
