package tech.evralia.timekeeping.pilot;

import java.nio.file.Path;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import stubs.device.DeviceRunner;
import stubs.device.Start;
import stubs.server.CompanyServer;

/** Sign-in jobs, driven as a user drives the start command, against the server stand-in. */
@RunWith(DeviceRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SignInJobsTest {
    private final Start phone = new Start();

    @Before public void launch() throws Exception {
        phone.launch(CompanyServer.start(Path.of("target/server")));
    }

    @Test public void seededEmployeeSignsInAndReachesTheUnlockGate() {
        Jobs.signIn(phone, "NORTHWIND", "maria.santos", "Northwind-pilot-2025");
        Jobs.await(phone, "Welcome back, Maria");
    }

    @Test public void onboardingLeadsToTheHomeScreen() {
        Jobs.home(phone);
        Jobs.await(phone, "Bayside Foods Corp. | Online");
    }
}
