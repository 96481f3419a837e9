package com.talronix.mobileaccess.service.mobileEndpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.talronix.mobileaccess.AppTestSupport;
import com.talronix.mobileaccess.business.MobileEndpointModel.UserCredentials;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.AbstractMap.SimpleEntry;

/**
 * The endpoint classes' answers to a non-2xx status and to a failed connection, each as its
 * comment promises (the STS calls take their base URL per call).
 */
@RunWith(RobolectricTestRunner.class)
public class EndpointsTest {

    @Test
    public void stsCallsAnswerStatusAndFailure() throws Exception {
        final String sts = AppTestSupport.server().getBaseUrl() + "/sts/prairieview";
        final String missing = AppTestSupport.server().getBaseUrl() + "/nowhere";
        final String closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = "http://127.0.0.1:" + socket.getLocalPort();
        }

        assertTrue(GetSSOLoginOptions.MakeRequest(missing).isEmpty());
        assertTrue(GetSSOLoginOptions.MakeRequest(closed).isEmpty());

        assertEquals(new SimpleEntry<>(true, "200"), CheckUserCredentials.MakeRequest(new UserCredentials("dana", "date4"), sts));
        assertEquals(new SimpleEntry<>(false, "403"), CheckUserCredentials.MakeRequest(new UserCredentials("dana", "nope"), sts));
        assertEquals(new SimpleEntry<>(false, "500"), CheckUserCredentials.MakeRequest(new UserCredentials("dana", "date4"), closed));

        assertEquals("", CreateMobileSAMLLoginRequest.MakeRequest(99, "Pixel", sts));
        assertEquals("", CreateMobileSAMLLoginRequest.MakeRequest(11, "Pixel", closed));
    }

    /**
     * A bare "%" in the search text (sent as typed) makes the server answer 500: that is "no
     * results" (an empty list), not a failed lookup (null).
     */
    @Test
    public void directoryServerErrorGivesEmptyList() throws Exception {
        AppTestSupport.server();
        assertNotNull(GetCompaniesByName.MakeRequest("100%"));
        assertTrue(GetCompaniesByName.MakeRequest("100%").isEmpty());
    }
}
