package com.sap.content2go.model.daos;

import com.sap.content2go.model.entities.GlobalParameter;

import java.util.List;

/**
 * Stores global parameters by name; a name stored again replaces its value.
 */
public interface GlobalParameterDao {

    void insertGlobalParameter(GlobalParameter globalParameter);

    /**
     * Returns null when no parameter has this name.
     */
    GlobalParameter getGlobalParam(String name);

    List<GlobalParameter> getAllGlobalParameters();
}
