/*
 * Declares storage of named string parameters whose reads return through callbacks: one read hands
 * back a single parameter by name, the other hands back the list of all of them.
 */
package com.sap.content2go.model.repositories.globalparameters;

import com.sap.content2go.model.entities.GlobalParameter;

import java.util.ArrayList;

public interface GlobalParametersRepository {

    void insertGlobalParameter(String name, String value);

    void getGlobalParameter(String name, GetGlobalParametersCallback callback);

    void getAllGlobalParameters(GetAllGlobalParametersCallback callback);

    interface GetGlobalParametersCallback {
        void onComplete(GlobalParameter globalParameter);
    }

    interface GetAllGlobalParametersCallback {
        void onComplete(ArrayList<GlobalParameter> globalParameters);
    }

}
