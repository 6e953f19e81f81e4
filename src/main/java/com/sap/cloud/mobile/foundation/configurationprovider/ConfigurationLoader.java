package com.sap.cloud.mobile.foundation.configurationprovider;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads the application's configuration from the given providers, in their order, until one gives
 * it; persists it with {@link DefaultPersistenceMethod}. Providers that need input are asked for it
 * through {@link ConfigurationLoaderCallback#onInputRequired}. The callbacks run on the main thread.
 */
public class ConfigurationLoader {

	private static final Logger sLogger = LoggerFactory.getLogger(ConfigurationLoader.class);
	private final Context mContext;
	private final ConfigurationLoaderCallback mCallback;
	private final ConfigurationProvider[] mProviders;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

	public ConfigurationLoader(@NonNull Context context, @NonNull ConfigurationLoaderCallback callback,
							   @NonNull ConfigurationProvider[] providers) {
		mContext = context.getApplicationContext();
		mCallback = callback;
		mProviders = providers.clone();
	}

	/**
	 * Starts loading. Providers without inputs are asked at once; if inputs are needed, the callback
	 * is asked for them and loading goes on in {@link #processRequestedInputs(UserInputs)}.
	 */
	public void loadConfiguration() {
		UserInputs requested = new UserInputs();
		boolean inputRequired = false;
		for (ConfigurationProvider provider : mProviders) {
			if (!provider.getRequiredInputs().isEmpty()) {
				requested.addProvider(provider.getProviderIdentifier(), new ProviderInputs());
				inputRequired = true;
			}
		}
		if (inputRequired) {
			mMainHandler.post(() -> mCallback.onInputRequired(this, requested));
		} else {
			processRequestedInputs(new UserInputs());
		}
	}

	/**
	 * Asks the providers with the given inputs, in order, until one gives a configuration.
	 *
	 * @param inputs the inputs for the providers that need some
	 */
	public void processRequestedInputs(@NonNull UserInputs inputs) {
		mExecutor.execute(() -> run(inputs));
	}

	private void run(UserInputs inputs) {
		ProviderIdentifier last = null;
		for (ConfigurationProvider provider : mProviders) {
			ProviderIdentifier id = provider.getProviderIdentifier();
			ProviderInputs providerInputs = inputs.getProviderInputs(id);
			if (providerInputs == null) {
				if (!provider.getRequiredInputs().isEmpty()) {
					continue;
				}
				providerInputs = new ProviderInputs();
			}
			last = id;
			try {
				JSONObject configuration = provider.provideConfiguration(mContext, providerInputs);
				DefaultPersistenceMethod.persistConfiguration(mContext, configuration);
				sLogger.debug("Configuration loaded from {}", id);
				mMainHandler.post(() -> mCallback.onCompletion(id, true));
				return;
			} catch (ConfigurationProviderException e) {
				sLogger.warn("Provider {} gave no configuration: {}", id, e.getError());
				mMainHandler.post(() -> mCallback.onError(this, id, inputs, e.getError()));
			} catch (ConfigurationPersistenceException e) {
				sLogger.error("Configuration of {} could not be stored", id, e);
				mMainHandler.post(() -> mCallback.onError(this, id, inputs, ConfigurationProviderError.PERSISTENCE_ERROR));
			}
		}
		ProviderIdentifier failed = last;
		mMainHandler.post(() -> mCallback.onCompletion(failed, false));
	}
}
