/*
 * Robolectric tests run on a freshly built game activity: ApiClientFactory builds a client from
 * the SessionConfig preferences and checks the network, DeviceUuid caches its id and keeps it in
 * storage, SerializationUtil round-trips values, and ApiErrorException carries its error info. The
 * tests share no state beyond the activity that @Before builds.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import jp.co.quavilix.xeapp.OverrideUnityPlayerNativeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The ad-network client factory, the device id, serialization and the API error, on the game's activity. */
@RunWith(RobolectricTestRunner.class)
public class ClientHelpersTest {
    private Activity activity;

    @Before
    public void startTheGame() {
        // setup() takes the activity through its lifecycle, so every test gets a resumed activity
        // of its own.
        activity = Robolectric.buildActivity(OverrideUnityPlayerNativeActivity.class).setup().get();
    }

    @Test
    public void createClientBuildsFromTheStoredConfigAndRefusesIncompleteCredentials() throws Exception {
        // token and token_secret are never written and so read as "", which is how a consumer-only
        // request looks; the client builds anyway.
        activity.getSharedPreferences(SessionConfig.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString("host", "ads.invalid").putString("consumer_key", "key").putString("consumer_secret", "secret")
                .putString("app_id", "app").putString("game_id", "game").putString("api_key", "device").commit();
        assertNotNull(ApiClientFactory.createClient(activity, true));

        // Without consumer_secret the secret reads as "", and createClient refuses with
        // CredentialsException.
        activity.getSharedPreferences(SessionConfig.PREFERENCES, Context.MODE_PRIVATE).edit().remove("consumer_secret").commit();
        try {
            ApiClientFactory.createClient(activity, true);
            fail();
        } catch (CredentialsException e) {
            assertEquals("Credentials are invalid", e.getMessage());
        }
    }

    @Test
    public void theNetworkIsAvailableOnlyWhenTheActiveOneIsConnected() {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected active network reports available; a disconnected one, no active network at
        // all, or a null context each report unavailable.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(ApiClientFactory.isNetworkAvailable(activity));
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(ApiClientFactory.isNetworkAvailable(activity));
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(ApiClientFactory.isNetworkAvailable(activity));
        assertFalse(ApiClientFactory.isNetworkAvailable(null));
    }

    @Test
    public void theDeviceUuidIsMadeOnceAndKeptAcrossRestarts() throws Exception {
        // Reflection clears the singleton's cached uuid so that the first call must make one or
        // read one back, and the second must then return that same object.
        Field cached = DeviceUuid.class.getDeclaredField("uuid");
        cached.setAccessible(true);
        cached.set(DeviceUuid.getInstance(), null);
        UUID made = DeviceUuid.getInstance().getDeviceUuid(activity);
        assertSame(made, DeviceUuid.getInstance().getDeviceUuid(activity));

        cached.set(DeviceUuid.getInstance(), null); // as in a new process: read back from storage
        assertEquals(made, DeviceUuid.getInstance().getDeviceUuid(activity));
    }

    @Test
    public void serializeRoundTripsAndUnreadableTextGivesNull() {
        // The list mixes a String, an Integer and a nested List of Long, and comes back equal
        // after the round trip.
        ArrayList<Object> value = new ArrayList<>(List.of("a", 1, List.of(2L)));
        assertEquals(value, SerializationUtil.deserialize(SerializationUtil.serialize(value)));
        // Null goes in and null comes out both ways.
        assertNull(SerializationUtil.serialize(null));
        assertNull(SerializationUtil.deserialize(null));
        // These Base64 bytes don't form a serialized object, so deserialize gives null instead of
        // throwing.
        assertNull(SerializationUtil.deserialize(Base64.encodeToString(new byte[] {1, 2, 3}, 0)));
    }

    @Test
    public void anApiErrorCarriesItsCodeAndDescription() {
        Exception cause = new Exception();
        // The constructor's code goes to errorInfo.code, its description becomes the message, and
        // the cause is kept as the same object.
        ApiErrorException error = new ApiErrorException(404, "not found", cause);
        assertEquals(404, error.errorInfo.code);
        assertEquals("not found", error.getMessage());
        assertSame(cause, error.getCause());
    }
}
