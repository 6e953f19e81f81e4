package com.sap.cloud.mobile.foundation.clientresources;

import android.os.AsyncTask;

import com.sap.cloud.mobile.foundation.common.ClientProvider;
import com.sap.cloud.mobile.foundation.common.SettingsParameters;
import com.sap.cloud.mobile.foundation.common.SettingsProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.Objects;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client resources are static resources served from the backend. They can be strings, images, secured configuration,
 * or any SAP Cloud Platform mobile resources that are managed and accessible through <i>Resource Bundles</i>. The static
 * resources are managed as a collection of resource bundles, where each bundle contains certain resources.
 * The <i>Resource Bundles</i> can be defined and uploaded through the SAP Cloud Platform mobile cockpit.
 * <i>Resource Bundles</i> can support multiple versions of the same resources or files.
 * <p>
 * This class retrieves:
 * - the resource bundle's content, or
 * - information or summary about the resource bundles that the backend can provide.
 */
@Deprecated
public class ClientResources {
	/**
	 * Shared by every instance; used only to log a failure to close the output file.
	 */
	private static Logger logger = LoggerFactory.getLogger(ClientResources.class);

	private static final String MOBILESERVICES_PREFIX = "/mobileservices/application/";
	private static final String MOBILESERVICES_SUFFIX = "/bundles/v1/runtime/bundle/application/";
	private static final String VERSION = "version";
	private static final String BUNDLE = "/bundle";
	private static final String RESOURCE_BUNDLES_KEY = "ResourceBundles";
	private static final String IS_DEFAULT_KEY = "IsDefault";
	private static final String BUNDLE_NAME_KEY = "BundleName";
	private static final String BUNDLE_VERSION_KEY = "BundleVersion";
	private static final String BUNDLE_EXTENSION_KEY = "BundleExtension";

	private URI server;
	/**
	 * Fixed base path built once in the constructor. Methods that add to it copy it first, so one
	 * call's additions never leak into the next.
	 */
	private StringBuilder path;
	private OkHttpClient okHttpClient;

	/**
	 * Constructor for the use case of one bundle for the whole app. Uses ClientProvider.get()
	 * to get an okHttpClient reference.
	 */
	public ClientResources() {
		this(ClientProvider.get(), SettingsProvider.get());
	}

	public ClientResources(OkHttpClient okHttpClient, SettingsParameters parameters) {
		Objects.requireNonNull(okHttpClient);
		Objects.requireNonNull(parameters);

		this.okHttpClient = okHttpClient;

		// URI.create throws IllegalArgumentException on a malformed URL. Because every path
		// resolved against this is absolute, only the scheme and authority of the backend URL
		// survive resolution; any path it carries is replaced.
		this.server = URI.create(parameters.getBackendUrl());
		// For application ID "app1" this gives
		// "/mobileservices/application/app1/bundles/v1/runtime/bundle/application/app1".
		this.path = new StringBuilder(MOBILESERVICES_PREFIX)
			.append(parameters.getApplicationId())
			.append(MOBILESERVICES_SUFFIX)
			.append(parameters.getApplicationId());
	}

	/**
	 * Retrieves the default client resource defined in the SAP Cloud Platform mobile cockpit.
	 * This call retrieves the contents of the default file, excluding the metadata that is
	 * defined for the file in the SAP Cloud Platform mobile cockpit.
	 *
	 * @param callbackListener - The listener for callback.
	 */
	public void downloadResource(CallbackListener<byte[]> callbackListener) {
		Objects.requireNonNull(callbackListener);
		String url = server.resolve(path.toString()).toString();
		new ClientResourceDownloadTask().execute(url, okHttpClient, callbackListener);
	}

	/**
	 * Retrieves the content of the named resource.
	 *
	 * @param bundleName - The resource bundle name.
	 * @param callbackListener - The listener for callback.
	 */
	public void downloadResource(String bundleName, CallbackListener<byte[]> callbackListener) {
		Objects.requireNonNull(bundleName);
		Objects.requireNonNull(callbackListener);

		// build on a copy so the base path stays unchanged for later calls
		StringBuilder path = new StringBuilder(this.path);
		path.append(BUNDLE);
		// Exactly one slash goes between "/bundle" and the name, and one trailing slash is
		// stripped. For example, "res/" and "/res" both end in ".../bundle/res". Only one leading
		// or trailing slash is handled.
		if (!bundleName.startsWith("/")) {
			path.append("/");
		}

		if (bundleName.endsWith("/")) {
			path.append(bundleName.substring(0, bundleName.length() - 1));
		} else {
			path.append(bundleName);
		}

		String url = server.resolve(path.toString()).toString();
		new ClientResourceDownloadTask().execute(url, okHttpClient, callbackListener);
	}

	/**
	 * Retrieves the specific version of the named resource.
	 *
	 * @param bundleName - The resource bundle name.
	 * @param version -The specific version of resource bundle.
	 * @param callbackListener - Android error-first callback.
	 */
	public void downloadResource(String bundleName, String version, CallbackListener<byte[]> callbackListener) {
		Objects.requireNonNull(bundleName);
		Objects.requireNonNull(version);
		Objects.requireNonNull(callbackListener);

		// build on a copy so the base path stays unchanged for later calls
		StringBuilder path = new StringBuilder(this.path);
		path.append(BUNDLE);
		if (!bundleName.startsWith("/")) {
			path.append("/");
		}

		// The name must end in one slash before "version". Bundle "res" with version "2" yields
		// ".../bundle/res/version/2".
		if (bundleName.endsWith("/")) {
			path.append(bundleName);
		} else {
			path.append(bundleName).append("/");
		}

		path.append(VERSION);
		if (!version.startsWith("/")) {
			path.append("/");
		}

		path.append(version);

		String url = server.resolve(path.toString()).toString();
		new ClientResourceDownloadTask().execute(url, okHttpClient, callbackListener);
	}

	/**
	 * Retrieves the default client resource defined in the SAP Cloud Platform mobile cockpit
	 * and saving it to a file.
	 *
	 * @param fileName - Local path/file name to save the resource.
	 * @param overwrite - whether or not to overwrite an existing file. If true, it will
	 *                  overwrite the file named in fileName. If false, and file exists, the error callback
	 *                  will be returned.
	 * @param callbackListener - Listener for callback.
	 */
	public void downloadResource(final String fileName, final boolean overwrite, final CallbackListener<Void>
		callbackListener) {
		Objects.requireNonNull(fileName);
		Objects.requireNonNull(callbackListener);

		// Two background steps are chained. The writer starts from onSuccess after the download
		// result has reached the main thread. Download errors pass to the caller unchanged and no
		// file is touched.
		downloadResource(new CallbackListener<byte[]>() {
			@Override
			public void onSuccess(byte[] result) {
				new ResourceFileWriter().execute(result, fileName, overwrite, callbackListener);
			}

			@Override
			public void onError(Throwable exception) {
				callbackListener.onError(exception);
			}
		});
	}

	/**
	 * Retrieves the content of the specific version of the named client resource, and saves it to a file.
	 *
	 * @param bundleName - The resource bundle name.
	 * @param version - The specific version of the resource bundle.
	 * @param fileName - Local path/file name to save the resource.
	 * @param overwrite - Whether or not to overwrite an existing file. If true, it will
	 *                  overwrite the file named in fileName. If false and file exists, the error callback
	 *                  will be returned.
	 * @param callbackListener - Listener for callback.
	 */
	public void downloadResource(String bundleName, String version, final String fileName, final boolean overwrite,
								 final CallbackListener callbackListener) {
		Objects.requireNonNull(bundleName);
		Objects.requireNonNull(version);
		Objects.requireNonNull(callbackListener);

		downloadResource(bundleName, version, new CallbackListener<byte[]>() {
			@Override
			public void onSuccess(byte[] result) {
				new ResourceFileWriter().execute(result, fileName, overwrite, callbackListener);
			}

			@Override
			public void onError(Throwable exception) {
				callbackListener.onError(exception);
			}
		});
	}

	/**
	 * Retrieves the information about all the Client Resource bundles defined for the application.
	 *
	 * @param callbackListener - Listener for callback.
	 */
	public void fetchResourceInfo(CallbackListener<ResourceBundle[]> callbackListener) {
		Objects.requireNonNull(callbackListener);
		String url = server.resolve(path.toString()).toString();
		new ResourceInfoTask().execute(url, okHttpClient, callbackListener);
	}

	/**
	 * Params must be passed in order: URL, client, listener. A null result signals failure and
	 * causedException holds the reason. An empty successful body gives a zero-length array, which
	 * still counts as success.
	 */
	private static class ClientResourceDownloadTask extends AsyncTask<Object, Void, byte[]> {

		private Exception causedException = null;
		private CallbackListener<byte[]> callbackListener = null;

		@SuppressWarnings("unchecked")
		@Override
		protected byte[] doInBackground(Object... params) {
			String url = (String) params[0];
			OkHttpClient okHttpClient = (OkHttpClient) params[1];
			callbackListener = (CallbackListener<byte[]>) params[2];

			Request request = new Request.Builder()
				.url(url)
				.get()
				.build();

			try {
				Response response = okHttpClient.newCall(request).execute();
				if (response.isSuccessful()) {
					ResponseBody responseBody = response.body();
					if (responseBody != null) {
						return responseBody.bytes();
					} else {
						causedException = new Exception("Invalid response: body cannot be null");
					}
				} else {
					// Non-2xx statuses report only the HTTP reason phrase, not the body.
					causedException = new Exception(response.message());
					response.close();
				}
			} catch (IOException ex) {
				causedException = ex;
			}

			return null;
		}

		@Override
		protected void onPostExecute(byte[] result) {
			if (result != null) {
				callbackListener.onSuccess(result);
			} else {
				callbackListener.onError(causedException);
			}
		}
	}

	/**
	 * Same parameter order as the download task. Requests base URL + "/list". Expects
	 * {"ResourceBundles":[{"BundleName","BundleVersion","BundleExtension","IsDefault"}]}. A
	 * missing key or non-JSON body ends in onError with a JSONException.
	 */
	private static class ResourceInfoTask extends AsyncTask<Object, Void, ResourceBundle[]> {

		private Exception causedException = null;
		private CallbackListener<ResourceBundle[]> callbackListener = null;

		@SuppressWarnings("unchecked")
		@Override
		protected ResourceBundle[] doInBackground(Object... params) {
			String url = (String) params[0];
			OkHttpClient okHttpClient = (OkHttpClient) params[1];
			callbackListener = (CallbackListener<ResourceBundle[]>) params[2];

			url += "/list";
			Request request = new Request.Builder()
				.url(url)
				.get()
				.build();

			try {
				Response response = okHttpClient.newCall(request).execute();
				// The status code is not consulted; any body is parsed. With no body,
				// causedException stays null and onError receives null.
				ResponseBody responseBody = response.body();
				if (responseBody != null) {
					try {
						String jsonResponse = responseBody.string();
						JSONObject jsonObject = new JSONObject(jsonResponse);
						JSONArray jsonArray = jsonObject.getJSONArray(RESOURCE_BUNDLES_KEY);
						int len = jsonArray.length();
						// An empty "ResourceBundles" array yields an empty result, reported as
						// success.
						ResourceBundle[] ret = new ResourceBundle[len];
						for(int i = 0; i < len; i++) {
							JSONObject innerObject = jsonArray.getJSONObject(i);

							ret[i] = new ResourceBundle(innerObject.getString(BUNDLE_NAME_KEY),
								innerObject.getString(BUNDLE_VERSION_KEY),
								innerObject.getString(BUNDLE_EXTENSION_KEY),
								innerObject.getBoolean(IS_DEFAULT_KEY));
						}
						return ret;
					} catch (JSONException ex) {
						causedException = ex;
					}
				}
			} catch (IOException ex) {
				causedException = ex;
			}

			return null;
		}

		@Override
		protected void onPostExecute(ResourceBundle[] result) {
			if (result != null) {
				callbackListener.onSuccess(result);
			} else {
				callbackListener.onError(causedException);
			}
		}
	}

	/**
	 * Params must be passed in order: content, file name, overwrite flag, listener.
	 */
	private static class ResourceFileWriter extends AsyncTask<Object, Void, Boolean> {

		private Exception causedException = null;
		CallbackListener<Void> callbackListener = null;

		@SuppressWarnings("unchecked")
		@Override
		protected Boolean doInBackground(Object... params) {
			byte[] content = (byte[]) params[0];
			String fileName = (String) params[1];
			boolean overwrite = (Boolean) params[2];
			callbackListener = (CallbackListener<Void>) params[3];

			boolean ret = false;
			File file = new File(fileName);

			FileOutputStream fileInputStream  = null;

			try {
				// createNewFile creates the file only if absent, and the OR short-circuits. A new
				// file is always written. An existing one is written, and truncated by
				// FileOutputStream, only when overwrite is true. A missing parent directory ends
				// in IOException.
				if (file.createNewFile() || overwrite) {
					fileInputStream = new FileOutputStream(file);
					fileInputStream.write(content);
					ret = true;
				} else {
					causedException = new Exception("File cannot be overwritten");
				}

			} catch (IOException e) {
				causedException = e;
			} finally {
				// A failure to close is only logged; a completed write still reports success.
				if (fileInputStream != null) {
					try {
						fileInputStream.close();
					} catch (IOException e) {
						logger.error("IOException closing fileInputStream: " + e.getMessage(), e);
					}
				}
			}

			return ret;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				callbackListener.onSuccess(null);
			} else {
				callbackListener.onError(causedException);
			}
		}
	}

	/**
	 * Both methods are invoked from onPostExecute on the main thread.
	 */
	public interface CallbackListener<T> {
		void onSuccess(T result);
		void onError(Throwable exception);
	}
}
