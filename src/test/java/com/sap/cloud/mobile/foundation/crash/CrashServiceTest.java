package com.sap.cloud.mobile.foundation.crash;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.sap.cloud.mobile.foundation.mobileservices.MobileService;
import com.sap.cloud.mobile.foundation.mobileservices.SDKInitializer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.host.HostRunner;

@RunWith(HostRunner.class)
@Config(application = Application.class)
public class CrashServiceTest {

    @Test
    public void uploadAnswersWithoutConsentAndWithNoCrashToSend() {
        CrashService crashes = new CrashService();
        SDKInitializer.start(RuntimeEnvironment.getApplication(), new MobileService[]{crashes}, null, null);
        List<Object> results = new ArrayList<>();
        crashes.upload(results::add);
        crashes.setConsented(true);
        crashes.upload(results::add);
        assertEquals("[FAILURE(message=The user has not consented to crash reporting., code=UNKNOWN), SUCCESS(data=0)]",
                results.toString());
    }
}
