package tech.evralia.timekeeping.pilot;

import static org.junit.Assert.assertTrue;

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

    private String screen() { return String.join(" | ", phone.texts()); }

    @Test public void seededEmployeeSignsInAndReachesTheUnlockGate() {
        phone.command("type COMPANY1 NORTHWIND");
        phone.command("type Username maria.santos");
        phone.command("type Password Northwind-pilot-2025");
        phone.command("tap Sign in");
        phone.command("wait 2");
        assertTrue(screen(), screen().contains("Welcome back, Maria"));
    }
}
