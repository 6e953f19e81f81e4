package com.sap.cloud.mobile.foundation.settings

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.sap.cloud.mobile.foundation.mobileservices.ServiceResult
import com.sap.cloud.mobile.foundation.settings.policies.ClientPolicies
import com.sap.cloud.mobile.foundation.settings.policies.SettingsTarget

/**
 * Asynchronous processing of client policies service
 *
 * @param appContext Application context
 * @param params Input parameters
 */
class ClientPoliciesWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {


    companion object {
        /**
         * Client policies service Target inputs
         * ClientPolicies.SettingsTarget
         */
        const val INPUT_WORKER_CLIENT_POLICY_TARGET = "worker.input.client.policy.target"

        /**
         * Target specific Client Policies output/data
         */
        const val WORKER_CLIENT_POLICY_DATA = "worker.client.policy.data"

        /**
         * Error from Client Policies service
         */
        const val WORKER_CLIENT_POLICY_ERROR = "worker.client.policy.error"
    }

    @Suppress("ReturnCount")
    override suspend fun doWork(): Result {
        //work managers data is stored in a bundle so enums need to be converted to string
        val target: SettingsTarget = inputData.getString(INPUT_WORKER_CLIENT_POLICY_TARGET)?.let {
            // A missing input or any name other than USER or APPLICATION resolves to DEVICE, so a
            // bad target never fails the work.
            when (it) {
                SettingsTarget.USER.name -> SettingsTarget.USER
                SettingsTarget.APPLICATION.name -> SettingsTarget.APPLICATION
                else -> SettingsTarget.DEVICE
            }
        } ?: SettingsTarget.DEVICE

        val clientPolicyService = ClientPolicyService()
        val result = clientPolicyService.retrieveClientPolicies(target)
        return when (result) {
            is ServiceResult.SUCCESS -> {
                // Null data stores a null string under WORKER_CLIENT_POLICY_DATA, so readers must
                // handle its absence. Data of any other type throws ClassCastException here.
                val output = workDataOf(
                    WORKER_CLIENT_POLICY_DATA
                            to (result.data as ClientPolicies?)?.toJsonString()
                )
                Result.success(output)
            }
            is ServiceResult.FAILURE -> {
                // Result.failure rather than retry, so WorkManager will not rerun this request.
                // Only the service message is passed on.
                Result.failure(
                    workDataOf(
                        WORKER_CLIENT_POLICY_ERROR
                                to result.message
                    )
                )
            }
        }
    }
}
