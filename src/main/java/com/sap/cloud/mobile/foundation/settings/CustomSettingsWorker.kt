/*
 * Runs as a WorkManager coroutine job that loads custom settings for one settings target and
 * entity key path, then reports the outcome as output Data. It reads both values from inputData
 * and returns failure early when the key path is absent. Otherwise it calls
 * CustomSettingsService.loadCustomSettings and turns FAILURE into a failed result under the error
 * key, and SUCCESS into a successful result under the data key.
 */
package com.sap.cloud.mobile.foundation.settings

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters

import com.sap.cloud.mobile.foundation.mobileservices.ServiceResult
import com.sap.cloud.mobile.foundation.settings.policies.CustomSettingsEntity
import com.sap.cloud.mobile.foundation.settings.policies.SettingsTarget

internal class CustomSettingsWorker<R: CustomSettingsEntity>(appContext: Context, params: WorkerParameters):
    CoroutineWorker(appContext, params){

    override suspend fun doWork(): Result {

        // A missing or unknown target string falls back to DEVICE; matching uses exact enum names,
        // so "user" in lower case also becomes DEVICE.
        val settingTarget = when(inputData.getString("worker.input.client.policy.target")) {

            null -> SettingsTarget.DEVICE
            SettingsTarget.APPLICATION.name -> SettingsTarget.APPLICATION
            SettingsTarget.USER.name ->SettingsTarget.USER
            SettingsTarget.DEVICE.name -> SettingsTarget.DEVICE
            else ->SettingsTarget.DEVICE
        }

        // Without a key path no service call is made, and the failure message goes under the same
        // error key that service failures use.
        val customSettingsEntityKeyPath = inputData.getString(WORKER_CUSTOM_SETTING_ENTITY_KEY_PATH)?: run {
            //entity key path is missing
            return Result.failure(Data.Builder().put("worker.client.policy.error", WORKER_CUSTOM_SETTINGS_ENTITY_KEY_PATH_MISSING_ERROR).build())
        }

        val service = CustomSettingsService<R>()
        return when(val result = service.loadCustomSettings(settingTarget, customSettingsEntityKeyPath)) {

            is ServiceResult.FAILURE -> {
                Result.failure(Data.Builder().put("worker.client.policy.error", result.message).build())
            }
            is ServiceResult.SUCCESS -> {
                Result.success(Data.Builder().put("worker.client.policy.data", result.data).build())
            }
        }
    }

    internal companion object {
        const val WORKER_CUSTOM_SETTINGS_ENTITY_KEY_PATH_MISSING_ERROR = "Key path is missing."
        /**
         * Callers must store the key path under this key in the work request's input data.
         */
        const val WORKER_CUSTOM_SETTING_ENTITY_KEY_PATH = "worker.custom.settings.key.path.data"
    }
}
