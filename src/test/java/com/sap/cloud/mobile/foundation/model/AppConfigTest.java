/*
 * Round-trips each authentication kind through an AppConfig's string form and expects that parsing
 * the string back gives a primary authentication config that prints the same as the auth that was
 * added.
 */
package com.sap.cloud.mobile.foundation.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AppConfigTest {

    @Test
    public void eachAuthTypeIsWrittenAndReadByItsType() {
        for (Auth auth : new Auth[]{new BasicAuth(), new SamlAuth.Builder().build(), new CertsAuth(), new NoneAuth(), new APIKeyOnlyAuth()}) {
            AppConfig config = new AppConfig.Builder().applicationId("my.app").host("server.example.test").addAuth(auth).build();
            assertEquals(auth.toString(), AppConfig.createAppConfigFromJsonString(config.toString())
                    .getPrimaryAuthenticationConfig().toString());
        }
    }
}
