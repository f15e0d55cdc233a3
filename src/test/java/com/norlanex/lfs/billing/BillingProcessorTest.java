/*
 * Checks store billing against a mocked BillingClient, since Play is not reachable. Every builder
 * call returns the same mock client, and the listener the app registers is captured so tests can
 * deliver purchase updates themselves. Setup, purchase queries and product queries answer at once
 * on the calling thread, with whatever the fields hold at that moment. Each test sets those
 * fields, then starts the app and reads the events dispatched to the game from the NativeGame log.
 * The last test drives BillingClientHelper alone with a freshly generated RSA key, so signature
 * checks can pass and fail on purpose.
 */
package com.norlanex.lfs.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.norlanex.lfs.AppHost;
import com.norlanex.lfs.LFSActivity;
import com.norlanex.lfs.billing.util.BillingClientHelper;
import com.norlanex.lfs.billing.util.Inventory;

import game.NativeGame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import jp.DrateVex.logres.R;

/**
 * J8: store billing. Play is not here: the test answers for it through a mocked BillingClient
 * (BillingClient.newBuilder), and signs purchases with a key pair of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingProcessorTest {
    /**
     * Holds the static mock of BillingClient.newBuilder. It is opened in play() and must be closed
     * in close(), or the next test cannot register it again on the same thread.
     */
    private MockedStatic<BillingClient> billingClient;
    /**
     * The one client every built BillingClient turns out to be; it always reports isReady true.
     */
    private final BillingClient client = mock(BillingClient.class);
    /**
     * Records the PurchasesUpdatedListener passed to setListener; getValue gives the latest one.
     */
    private final ArgumentCaptor<PurchasesUpdatedListener> purchasesUpdated = ArgumentCaptor.forClass(PurchasesUpdatedListener.class);
    /**
     * The response code each startConnection answers with. Set it before start(), because setup
     * runs during activity creation.
     */
    private int setupCode = BillingResponseCode.OK;
    /**
     * Product details returned by every product query; tests replace the list before start().
     */
    private List<ProductDetails> playDetails = new ArrayList<>();
    /**
     * Purchases returned by every purchase query; tests replace the list before start().
     */
    private List<Purchase> playPurchases = new ArrayList<>();
    /**
     * Null until start() runs; close() then tears the activity down.
     */
    private ActivityController<LFSActivity> controller;

    /**
     * Builds the mocked Play. Every builder step returns the same builder and build() yields
     * client, so the app always talks to the one mock.
     */
    @Before
    public void play() {
        BillingClient.Builder builder = mock(BillingClient.Builder.class);
        billingClient = mockStatic(BillingClient.class);
        billingClient.when(() -> BillingClient.newBuilder(any())).thenReturn(builder);
        when(builder.enablePendingPurchases()).thenReturn(builder);
        when(builder.setListener(purchasesUpdated.capture())).thenReturn(builder);
        when(builder.build()).thenReturn(client);
        when(client.isReady()).thenReturn(true);
        // Setup finishes inside startConnection itself, with the current setupCode, so no waiting
        // is needed.
        doAnswer(call -> {
            ((BillingClientStateListener) call.getArgument(0)).onBillingSetupFinished(result(setupCode));
            return null;
        }).when(client).startConnection(any());
        // Answers OK with the playPurchases list as it is when the query is made.
        doAnswer(call -> {
            ((PurchasesResponseListener) call.getArgument(1)).onQueryPurchasesResponse(result(BillingResponseCode.OK), playPurchases);
            return null;
        }).when(client).queryPurchasesAsync(any(QueryPurchasesParams.class), any(PurchasesResponseListener.class));
        // Answers OK with playDetails as it is, whatever ids were asked for, so the app has to
        // drop ids it did not ask for.
        doAnswer(call -> {
            ((ProductDetailsResponseListener) call.getArgument(1)).onProductDetailsResponse(result(BillingResponseCode.OK), playDetails);
            return null;
        }).when(client).queryProductDetailsAsync(any(QueryProductDetailsParams.class), any());
    }

    /**
     * Pauses, stops and destroys a started activity before the static mock is released.
     */
    @After
    public void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        billingClient.close();
    }

    /**
     * A bare BillingResult carrying only a response code.
     */
    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    /**
     * Builds ProductDetails from Play-style JSON through its non-public String constructor. For
     * example details("gem_a", 1990000L, "¥1.99") is a one-time product priced 1990000 micros JPY,
     * with title "T gem_a" and description "D gem_a".
     */
    private static ProductDetails details(String id, long micros, String price) throws Exception {
        Constructor<ProductDetails> json = ProductDetails.class.getDeclaredConstructor(String.class);
        json.setAccessible(true);
        return json.newInstance("{\"productId\":\"" + id + "\",\"type\":\"inapp\",\"title\":\"T " + id + "\",\"name\":\"N\","
                + "\"description\":\"D " + id + "\",\"oneTimePurchaseOfferDetails\":{\"priceAmountMicros\":" + micros
                + ",\"priceCurrencyCode\":\"JPY\",\"formattedPrice\":\"" + price + "\",\"offerIdToken\":\"offer\"}}");
    }

    /**
     * Builds a Purchase from JSON and a Base64 signature; the order id is GPA. plus the id and the
     * token is token- plus the id. State 0 is purchased.
     */
    private static Purchase purchase(String id, int state, String signature) throws Exception {
        return new Purchase("{\"orderId\":\"GPA." + id + "\",\"packageName\":\"com.norlanex.lfs\",\"productId\":\"" + id
                + "\",\"purchaseTime\":1,\"purchaseState\":" + state + ",\"purchaseToken\":\"token-" + id + "\"}", signature);
    }

    /**
     * Starts the app with the fields as they are now, then clears the log so only the test's own
     * events remain.
     */
    private void start() throws Exception {
        controller = AppHost.start();
        NativeGame.clear();
    }

    @Test
    public void availableProductsKeepTheAskedOrderWithTestEntriesAndWithoutUnknownIds() throws Exception {
        // Play answers in a different order from the request, and gem_b comes first.
        playDetails = Arrays.asList(details("gem_b", 250000000L, "¥250"), details("gem_a", 1990000L, "¥1.99"));
        start();
        BillingProcessor.getInstance().getAvailableProducts(
                "gem_a,android.test.purchased,unknown,gem_b,android.test.canceled,android.test.refunded,android.test.item_unavailable");
        String test = "\"Title\": \"Test\",\"Description\": \"Desc\",\"PriceValue\": ";
        // The products come back in the asked order. The unknown id, which Play did not return, is
        // dropped. PriceValue is the whole-unit part of the micros, so 1990000 gives 1 and
        // 250000000 gives 250. The four android.test ids get fixed test entries priced 1 to 4
        // dollars by their position in that list.
        assertEquals(Arrays.asList("nativeOnDispatchEvent(OnAvailableProducts, {\"products\": ["
                + "{\"ProductId\": \"gem_a\",\"Title\": \"T gem_a\",\"Description\": \"D gem_a\",\"PriceValue\": 1,\"Price\": \"¥1.99\"},"
                + "{\"ProductId\": \"android.test.purchased\"," + test + "1,\"Price\": \"$1.00\"},"
                + "{\"ProductId\": \"gem_b\",\"Title\": \"T gem_b\",\"Description\": \"D gem_b\",\"PriceValue\": 250,\"Price\": \"¥250\"},"
                + "{\"ProductId\": \"android.test.canceled\"," + test + "2,\"Price\": \"$2.00\"},"
                + "{\"ProductId\": \"android.test.refunded\"," + test + "3,\"Price\": \"$3.00\"},"
                + "{\"ProductId\": \"android.test.item_unavailable\"," + test + "4,\"Price\": \"$4.00\"}"
                + "]})"), NativeGame.calls());
    }

    @Test
    public void purchaseFlowReportsCancelErrorAndUnverifiedPurchases() throws Exception {
        playDetails = Collections.singletonList(details("gem_a", 1990000L, "¥1.99"));
        start();
        BillingProcessor processor = BillingProcessor.getInstance();
        // Products are loaded first so gem_a can be bought, and the load's event is cleared away.
        processor.getAvailableProducts("gem_a");
        NativeGame.clear();
        // Three purchase attempts get three answers. A cancel gives OnPurchaseCancelled and an
        // error gives OnPurchaseError. An OK whose signature does not verify also gives
        // OnPurchaseError.
        for (int answer : new int[] {BillingResponseCode.USER_CANCELED, BillingResponseCode.ERROR, BillingResponseCode.OK}) {
            processor.requestBilling("gem_a", 1001, "payload", "");
            // Signed by a key the app does not hold: BillingCommon.PUBLIC_KEY is a placeholder.
            purchasesUpdated.getValue().onPurchasesUpdated(result(answer),
                    Collections.singletonList(purchase("gem_a", 0, "c2lnbmF0dXJl")));
        }
        verify(client, times(3)).launchBillingFlow(any(), any());
        assertEquals(Arrays.asList("nativeOnDispatchEvent(OnPurchaseCancelled, gem_a)", "nativeOnDispatchEvent(OnPurchaseError, gem_a)",
                "nativeOnDispatchEvent(OnPurchaseError, gem_a)"), NativeGame.calls());
        // No purchase was verified, so nothing is stored and gem_a has no signature.
        assertEquals("", processor.getPurchases());
        assertEquals(0, processor.getPurchasesInArray().length);
        assertNull(processor.getPurchaseSignature("gem_a"));
    }

    @Test
    public void consumingAProductNotOwnedIsAnError() throws Exception {
        // Play reports gem_a with the same unverifiable signature, so it does not count as owned.
        playPurchases = Collections.singletonList(purchase("gem_a", 0, "c2lnbmF0dXJl"));
        start();
        BillingProcessor.getInstance().consumePurchase("gem_a");
        assertEquals(Arrays.asList("nativeOnDispatchEvent(OnConsumeError, gem_a)"), NativeGame.calls());
    }

    /**
     * With setup always failing, the account dialog shows once across several setups, and each
     * resume sets up again.
     */
    @Test
    public void failedSetupAsksToAddAnAccountOnceAndSetsUpAgainOnResume() throws Exception {
        setupCode = BillingResponseCode.BILLING_UNAVAILABLE;
        start();
        // Create and the first resume each set up.
        verify(client, times(2)).startConnection(any());
        controller.pause().resume();
        // The resume after the pause adds a third setup.
        verify(client, times(3)).startConnection(any());

        String question = controller.get().getString(R.string.billing_init_failed_message);
        int asked = 0;
        // Counts the alert dialogs whose message is the billing-failed text; other dialogs are
        // ignored.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && question.equals(shadowOf((AlertDialog) dialog).getMessage())) {
                asked++;
            }
        }
        assertEquals(1, asked);

        // Nothing is dispatched while setup has failed, but a consume is always answered.
        NativeGame.clear();
        // The product request dispatches nothing while setup has failed.
        BillingProcessor.getInstance().getAvailableProducts("gem_a");
        // The consume is still answered, with OnConsumeError.
        BillingProcessor.getInstance().consumePurchase("gem_a");
        assertEquals(Arrays.asList("nativeOnDispatchEvent(OnConsumeError, gem_a)"), NativeGame.calls());
    }

    @Test
    public void helperPassesOnlyVerifiedPurchasedPurchases() throws Exception {
        // A fresh RSA key pair lets this test sign purchases that the helper can verify.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        Signature signer = Signature.getInstance("SHA1withRSA");
        List<Purchase> purchases = new ArrayList<>();
        // gem_a is purchased (state 0) and gem_p is pending (state 4); each gets a valid
        // SHA1withRSA signature over its exact JSON bytes.
        for (Purchase unsigned : new Purchase[] {purchase("gem_a", 0, ""), purchase("gem_p", 4, "")}) {
            signer.initSign(keys.getPrivate());
            signer.update(unsigned.getOriginalJson().getBytes(StandardCharsets.UTF_8));
            purchases.add(new Purchase(unsigned.getOriginalJson(), Base64.getEncoder().encodeToString(signer.sign())));
        }
        // gem_x reuses gem_a's signature over different JSON, so it fails verification.
        purchases.add(purchase("gem_x", 0, purchases.get(0).getSignature()));
        playPurchases = purchases;

        // The helper gets the public key as Base64 of its encoded form.
        BillingClientHelper helper = new BillingClientHelper(Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
        helper.startSetup(mock(Activity.class), null);
        List<Inventory> owned = new ArrayList<>();
        // The inventory arrives through the callback, synchronously here, so owned holds one
        // inventory. Only gem_a is in it: gem_p is not purchased and gem_x is not verified.
        helper.queryInventoryAsync(owned::add);
        assertEquals(Arrays.asList(purchases.get(0)), owned.get(0).getAllPurchases());

        List<List<Purchase>> updated = new ArrayList<>();
        helper.launchPurchaseFlow(mock(Activity.class), details("gem_a", 1, "¥0"), (result, list) -> updated.add(list));
        // The update is fed straight to the helper, as Play would, with the same three purchases.
        helper.onPurchasesUpdated(result(BillingResponseCode.OK), purchases);
        // The purchase listener gets one list holding only gem_a.
        assertEquals(Arrays.asList(Arrays.asList(purchases.get(0))), updated);
    }
}
