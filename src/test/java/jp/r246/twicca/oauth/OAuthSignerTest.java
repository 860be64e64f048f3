/*
 * Checks OAuthSigner against a published OAuth 1.0a signing example. The four credentials go to
 * the constructor, then the nonce, timestamp and request parameters are added. buildParameterList
 * for a POST to the status update endpoint must end with an oauth_signature pair holding the known
 * Base64 value.
 */
package jp.r246.twicca.oauth;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import jp.r246.twicca.TryRunner;

import jp.r246.twicca.http.NameValuePair;

@RunWith(TryRunner.class)
public class OAuthSignerTest {
    /** The worked example of Twitter's "Creating a signature" guide for OAuth 1.0a. */
    @Test
    public void signsThePublishedExample() {
        OAuthSigner signer = new OAuthSigner("xvz1evFS4wEEPTGEFPHBog",
                "kAcSOqF21Fu85e7zjz7ZN2U4ZRhfV3WpwPAoE3Z7kBw",
                "370773112-GmHxMAgYyLbNEtIKZeRNFsMKPR9EyMZeS9weJAEb",
                "LswwdoUaIvS8ltyTt5jkRh4J50vUPVVHtR2YPi5kE");
        signer.addParameter("oauth_nonce", "kYjzVBB8Y0ZFabxSWbWovY3uYSQ2pTgmZeNu2VS4cg");
        signer.addParameter("oauth_timestamp", "1318622958");
        signer.addParameter("include_entities", "true");
        signer.addParameter("status", "Hello Ladies + Gentlemen, a signed OAuth request!");

        // The list is raw, so each element is cast.
        List pairs = signer.buildParameterList("POST", "https://api.twitter.com/1.1/statuses/update.json");
        // This relies on the signature pair being appended last, after all the parameters that
        // were signed.
        NameValuePair signature = (NameValuePair) pairs.get(pairs.size() - 1);

        assertEquals("oauth_signature", signature.name);
        assertEquals("hCtSmYh+iHYCEqBWrE7C7hYmtUk=", signature.value);
    }
}
