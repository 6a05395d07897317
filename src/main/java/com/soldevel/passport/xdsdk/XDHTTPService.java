/*
 * Sends the SDK's HTTP requests through one shared AsyncHttpClient and passes each reply to the
 * caller's handler. Paths that start with "/" are turned into full URLs on one of two bases. Each
 * request method first calls inistallize_client, so the static client exists before use. The
 * JSON-handler variants wrap the caller's handler: successes and JSON-body failures pass straight
 * through. A failure that carries a String body is re-sent once on the api-gf host when the URL is
 * on the api host. The other variants hand the caller's handler to the client directly and never
 * retry, and getImage decodes fetched bytes into a Bitmap.
 */
package com.soldevel.passport.xdsdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.soldevel.passport.xdsdk.helper.http.AsyncHttpClient;
import com.soldevel.passport.xdsdk.helper.http.AsyncHttpResponseHandler;
import com.soldevel.passport.xdsdk.helper.http.BinaryHttpResponseHandler;
import com.soldevel.passport.xdsdk.helper.http.JsonHttpResponseHandler;
import com.soldevel.passport.xdsdk.helper.http.PersistentCookieStore;
import com.soldevel.passport.xdsdk.helper.http.RequestParams;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class XDHTTPService {
	/**
	 * Shared by every request method and created lazily on first use, so its cookie store carries
	 * cookies across all requests made through this class.
	 */
	private static AsyncHttpClient client;
	/**
	 * Base that getAbsoluteUrl puts in front of paths, e.g. "/user" becomes BASE_URL + "/user".
	 */
	private static final String BASE_URL = "https://api.sample-host.example";
	/**
	 * Base used by getOauth2: the same host as BASE_URL plus "/v1", so "/login" becomes
	 * ".../v1/login".
	 */
	private static final String Oauth2_URL = "https://api.sample-host.example/v1";
	/**
	 * Builds the client only on the first call. Later calls return the same instance and ignore
	 * ctx, so the cookie store stays bound to the Activity passed first.
	 */
	public static AsyncHttpClient inistallize_client(Activity ctx) {
		if (client == null) {
			client = new AsyncHttpClient();
			PersistentCookieStore myCookieStore = new PersistentCookieStore(ctx);
			client.setCookieStore(myCookieStore);
		}
		return client;
	}

	public static boolean isNeedToGF(String url){
		String regex = "^(http|https)://api\\.sample-host\\.example/.*";
		return url.matches(regex);
	}

	public static String changeToGF(String url){
		return url.replace("//api.sample-host.example", "//api-gf.sample-host.example");
	}

	/**
	 * Hands the caller's handler straight to the client on the BASE_URL base, with no logging and
	 * no fallback retry.
	 */
	public static void get_copy(Activity ctx, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		XDHTTPService.inistallize_client(ctx);
		client.get(getAbsoluteUrl(url), params, responseHandler);
	}

	/**
	 * Wraps responseHandler so that a String-body failure on the api host is sent again on the
	 * api-gf host; the caller sees only the final outcome.
	 */
	public static void get(final Activity ctx, final String url, final RequestParams params, final JsonHttpResponseHandler responseHandler) {
		XDHTTPService.inistallize_client(ctx);
		client.get(getAbsoluteUrl(url), params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				Log.d("onSuccess",response.toString());
				responseHandler.onSuccess(response);
			}

			@Override
			public void onSuccess(JSONArray response) {
				responseHandler.onSuccess(response);
			}

			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				responseHandler.onSuccess(statusCode, response);
			}

			@Override
			public void onFailure(Throwable e, String errorResponse) {
				Log.d("onFailure",errorResponse);
				// url is resolved again because the captured parameter may be a bare path. On the
				// retry it is already absolute on api-gf, fails isNeedToGF, and the failure then
				// reaches responseHandler.
				if (isNeedToGF(getAbsoluteUrl(url))) {
					Log.d("切换到高防域名", "api-gf.sample-host.example");
					get(ctx, changeToGF(getAbsoluteUrl(url)), params, responseHandler);
				}else {
					responseHandler.onFailure(e,errorResponse);
				}
			}

			// JSON failure bodies are forwarded with no retry; only the String overload above
			// falls back.
			@Override
			public void onFailure(Throwable e, JSONArray errorResponse) {
				 responseHandler.onFailure(e, errorResponse);
			}

			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				 responseHandler.onFailure(e, errorResponse);
			}
		});
	}

	/**
	 * Like get_copy but resolves paths against Oauth2_URL, with no wrapping and no retry.
	 */
	public static void get_(Activity ctx, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		XDHTTPService.inistallize_client(ctx);
		client.get(getOauth2(url), params, responseHandler);
	}

	/**
	 * Form-parameter POST against BASE_URL with the caller's handler unwrapped.
	 */
	public static void post(Activity ctx, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		XDHTTPService.inistallize_client(ctx);
		client.post(getAbsoluteUrl(url), params, responseHandler);
	}

	/**
	 * Form-parameter POST against Oauth2_URL, with the same single fallback to api-gf as get.
	 */
	public static void post_(final Activity ctx, final String url, final RequestParams params, final JsonHttpResponseHandler responseHandler) {
		XDHTTPService.inistallize_client(ctx);
		client.post(getOauth2(url), params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				Log.d("onSuccess",response.toString());
				responseHandler.onSuccess(response);
			}

			@Override
			public void onSuccess(JSONArray response) {
				responseHandler.onSuccess(response);
			}

			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				responseHandler.onSuccess(statusCode, response);
			}

			@Override
			public void onFailure(Throwable e, String errorResponse) {
				Log.d("onFailure",errorResponse);
				if (isNeedToGF(getOauth2(url))) {
					Log.d("切换到高防域名", "api-gf.sample-host.example");
					post_(ctx, changeToGF(getOauth2(url)), params, responseHandler);
				}else {
					responseHandler.onFailure(e,errorResponse);
				}
			}

			@Override
			public void onFailure(Throwable e, JSONArray errorResponse) {
				responseHandler.onFailure(e, errorResponse);
			}

			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				responseHandler.onFailure(e, errorResponse);
			}
		});
	}

	/**
	 * Sends params as the raw request body with the given content type to the Oauth2_URL base,
	 * with no wrapping and no retry.
	 */
	public static void post_copy(Activity ctx, String url, StringEntity params, String contentType, AsyncHttpResponseHandler responseHandler) {
		XDHTTPService.inistallize_client(ctx);

		client.post(null, getOauth2(url), params, contentType, responseHandler);
	}

	/**
	 * Picked by its StringEntity argument. Unlike the RequestParams post, it resolves paths
	 * against Oauth2_URL and retries once on api-gf, reusing the same entity and content type.
	 */
	public static void post(final Activity ctx, final String url, final StringEntity params, final String contentType, final JsonHttpResponseHandler responseHandler) {
		XDHTTPService.inistallize_client(ctx);

		client.post(null, getOauth2(url), params, contentType, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				Log.d("onSuccess",response.toString());
				responseHandler.onSuccess(response);
			}

			@Override
			public void onSuccess(JSONArray response) {
				responseHandler.onSuccess(response);
			}

			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				responseHandler.onSuccess(statusCode, response);
			}

			@Override
			public void onFailure(Throwable e, String errorResponse) {
				Log.d("onFailure",errorResponse);
				if (isNeedToGF(getOauth2(url))) {
					Log.d("切换到高防域名", "api-gf.sample-host.example");
					post(ctx, changeToGF(getOauth2(url)), params, contentType, responseHandler);
				}else {
					responseHandler.onFailure(e,errorResponse);
				}
			}

			@Override
			public void onFailure(Throwable e, JSONArray errorResponse) {
				responseHandler.onFailure(e, errorResponse);
			}

			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				responseHandler.onFailure(e, errorResponse);
			}
		});
	}

	/**
	 * Callback for getImage; it has only a success method.
	 */
	public interface bitmapHandler {
		void onSuccess(Bitmap bitmap);
	}

	/**
	 * Same flow as the entity post, but header goes to the client's postAddHeader, and the retry
	 * passes that same header again.
	 */
	public static void postAddHeader(final Activity ctx, final String url, final StringEntity params, final String contentType, final JsonHttpResponseHandler responseHandler, final String header) {
		XDHTTPService.inistallize_client(ctx);

		client.postAddHeader(null, getOauth2(url), params, contentType, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				Log.d("onSuccess",response.toString());
				responseHandler.onSuccess(response);
			}

			@Override
			public void onSuccess(JSONArray response) {
				responseHandler.onSuccess(response);
			}

			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				responseHandler.onSuccess(statusCode, response);
			}

			@Override
			public void onFailure(Throwable e, String errorResponse) {
				Log.d("onFailure",errorResponse);
				if (isNeedToGF(getOauth2(url))) {
					Log.d("切换到高防域名", "api-gf.sample-host.example");
					postAddHeader(ctx, changeToGF(getOauth2(url)), params, contentType, responseHandler,header);
				}else {
					responseHandler.onFailure(e,errorResponse);
				}
			}

			@Override
			public void onFailure(Throwable e, JSONArray errorResponse) {
				responseHandler.onFailure(e, errorResponse);
			}

			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				responseHandler.onFailure(e, errorResponse);
			}
		}, header);
	}

	/**
	 * Fetches an image via the BASE_URL base. Only gif, jpeg and png content types are listed to
	 * BinaryHttpResponseHandler, and only success is overridden.
	 */
	public static void getImage(String url, final bitmapHandler handler, Activity activity) {
		XDHTTPService.inistallize_client(activity);
		Log.e("dasdasdas", url);
		String[] allowedTypes = {"image/gif", "image/jpeg", "image/png"};
		Log.d("image", getAbsoluteUrl(url));
		client.get(getAbsoluteUrl(url), new BinaryHttpResponseHandler(allowedTypes) {
			@Override
			public void onSuccess(byte[] binaryData) {
				Log.d("image", binaryData.length + "");
				BitmapFactory.Options options = new BitmapFactory.Options();
				// decodeByteArray returns null when the bytes cannot be decoded, and that null is
				// passed to handler as it is.
				Bitmap bitmap = BitmapFactory.decodeByteArray(binaryData, 0, binaryData.length, options);
				handler.onSuccess(bitmap);
			}
		});
	}

	/**
	 * A leading "/" marks a path to put after Oauth2_URL; anything else is used as an absolute
	 * URL. url must be non-null because startsWith is called on it.
	 */
	private static String getOauth2(String url) {
		return ( url .startsWith("/")) ? Oauth2_URL + url : url ;
	}

	private static String getAbsoluteUrl(String url) {
		return ( url .startsWith("/")) ? BASE_URL + url : url ;
	}
}
