/*
 * Gson-mapped server settings: the server URL, OAuth details and the certificate-auth flag.
 */
package com.sap.content2go.model.json;

public class CbsConfiguration {
    public String serverURL;
    public String oauthClientId;
    public String oauthEndpoint;
    public boolean androidCertificateAuthEnabled;
}
