/*
 * Checks under Robolectric that after the verifier handles its check event for the test
 * application, isVerified reports false for that app.
 */
package com.dorbefen.locationmanager.security;

import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PackageVerifierTest {
    @Test
    public void refusesAnAppWithoutASignature() {
        Context context = RuntimeEnvironment.getApplication();
        PackageVerifier verifier = PackageVerifier.getInstance();
        // The check event is sent before the query, so the assertion concerns the state left after
        // a check has run.
        verifier.onPluginEvent(context, PackageVerifier.CHECK_EVENT_ID);
        assertFalse(verifier.isVerified(context));
    }
}
