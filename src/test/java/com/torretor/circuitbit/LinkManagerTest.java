/*
 * Tests the link store: a fetch fills Constants.LINKS, and a refused reply leaves the stored links
 * untouched.
 */
package com.torretor.circuitbit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LinkManagerTest extends StandInTest {
    @Test
    public void signedRequestGetsTheLinksWhichAreStored() throws Exception {
        fetchLinks();
        assertTrue(Constants.LINKS.get("samsung").endsWith("samsung.json"));
        assertEquals(14, Constants.LINKS.size());
    }

    @Test
    public void aReplyWithErrorIsRefusedAndTheOldLinksStay() throws Exception {
        fetchLinks();
        String stored = LinkManager.getLinkByKey(app(), "find_ic");
        // Once the server signs with another secret, its reply fails the signature check, so the
        // callback gets "Invalid signature" and the stored "find_ic" link is unchanged.
        server.set("hmac_secret", "a rotated secret");
        String[] failure = {null};
        // The array lets the anonymous callback hand its result back; onSuccess writes a value
        // that fails the assertion below.
        LinkManager.updateLinksFromServer(app(), new LinkManager.UpdateCallback() {
            @Override
            public void onSuccess() {
                failure[0] = "stored";
            }

            @Override
            public void onFailure(String reason) {
                failure[0] = reason;
            }
        });
        waitFor(() -> failure[0] != null);
        assertEquals("Invalid signature", failure[0]);
        assertEquals(stored, LinkManager.getLinkByKey(app(), "find_ic"));
    }
}
