package com.sap.content2go.model.json;

/**
 * Gson target used by extractParameters for the decrypted parameters file.
 */
public class ParametersFile {
    public String version;
    public CardManifestParameters parameters;
    //The parameters file may also contain a "models" section, which is not mapped here.
}
