/*
 * Robolectric tests that call helpers directly: the row-id hash in SleepUtils, a Hasher from
 * Hashing.sha256(), the Scope comparator and the ads wrapper.
 */
package com.brarono.sleeptracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.common.api.Scope;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.ads.AdsWrapper;
import app.hash.Hasher;
import app.hash.Hashing;
import app.signin.ScopeComparator;
import app.sleep.util.SleepUtils;

/** The public calls that nothing else in the app reaches: row-id hashing, scope order, ads. */
@RunWith(RobolectricTestRunner.class)
public class PublicCallsTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @Test
    public void hashTimeIsSha256OfLittleEndianLong() throws Exception {
        // 1L written as a little-endian long is one byte of 1 followed by seven zero bytes; the
        // expected value is the SHA-256 digest of those bytes.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(new byte[]{1, 0, 0, 0, 0, 0, 0, 0});
        // BigInteger with signum 1 reads the digest as unsigned, and %064x pads with leading
        // zeros, so every 32-byte digest gives exactly 64 hex digits.
        String expected = String.format("%064x", new BigInteger(1, digest));
        assertEquals(expected, SleepUtils.hashTime(1L));
        assertEquals(64, expected.length());
    }

    @Test
    public void hasherIsSingleUse() {
        final Hasher hasher = Hashing.sha256().newHasher();
        // The first hash() uses up the hasher, so the second call throws IllegalStateException.
        hasher.putLong(1L).hash();
        assertThrows(IllegalStateException.class, () -> hasher.hash());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void scopeComparatorOrdersByUri() {
        List<Scope> scopes = new ArrayList<>(Arrays.asList(new Scope("b"), new Scope("a"), new Scope("c")));
        // The comparator orders scopes by their URI string, so b, a, c becomes a, b, c.
        Collections.sort(scopes, ScopeComparator.INSTANCE);
        assertEquals(Arrays.asList("a", "b", "c"), Arrays.asList(scopes.get(0).getScopeUri(),
                scopes.get(1).getScopeUri(), scopes.get(2).getScopeUri()));
    }

    @Test
    public void adsWrapperInitialisesAndHasNoAd() {
        AdsWrapper ads = new AdsWrapper(RuntimeEnvironment.getApplication(), new AdListener() { });
        // Nothing has been requested after initialize, so isAdLoaded is false for the given unit
        // id.
        ads.initialize();
        assertFalse(ads.isAdLoaded("ca-app-pub-3940256099942544/6300978111"));
    }
}
