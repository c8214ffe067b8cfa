/*
 * Base class for the tests. Before each test it initializes the SDK on the Robolectric
 * application, clears the current user and message listener left by earlier tests, and connects a
 * StandInRadio; after each test it disconnects. The shared listeners collect responses and errors
 * into lists. Work posted to the main looper runs only when a test calls idle or idleFor, so each
 * test controls ordering and time.
 */
package com.taldera.sdk;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import com.taldera.sdk.bluetooth.GTConnectionManager;
import com.taldera.sdk.commands.GTCommand;
import com.taldera.sdk.commands.GTCommandCenter;
import com.taldera.sdk.commands.GTError;
import com.taldera.sdk.interfaces.GTErrorListener;
import com.taldera.sdk.responses.GTResponse;
import com.taldera.sdk.stubs.StandInRadio;
import com.taldera.sdk.user.UserDataStore;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Starts the SDK as an app does, on a stand-in MESH radio. */
@RunWith(RobolectricTestRunner.class)
public abstract class RadioTest {
    protected final List<GTResponse> responses = new ArrayList<>();
    protected final List<GTError> errors = new ArrayList<>();
    protected final GTCommand.GTCommandResponseListener responseListener = responses::add;
    protected final GTErrorListener errorListener = errors::add;
    protected final GTCommandCenter commandCenter = GTCommandCenter.getInstance();
    protected StandInRadio radio;

    @Before
    public void startSdk() {
        TaldeRa.initialize(RuntimeEnvironment.getApplication());
        // The SDK singletons outlive a single test, so this state is reset by hand.
        UserDataStore.getInstance().setCurrentUser(null);
        commandCenter.setMessageDataListener(null);
        radio = connect(GTConnectionManager.GTDeviceType.MESH);
    }

    @After
    public void stopSdk() {
        GTConnectionManager.getInstance().disconnect();
        idle();
    }

    protected StandInRadio connect(GTConnectionManager.GTDeviceType deviceType) {
        StandInRadio standInRadio = new StandInRadio(deviceType);
        standInRadio.connect();
        // Idling lets the connection finish before the test starts sending.
        idle();
        return standInRadio;
    }

    protected static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    protected static void idleFor(long milliseconds) {
        // Moves the paused clock forward and runs the tasks that fall due, so a test can reach a
        // timeout to the exact millisecond.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
    }
}
