/*
 * Drives the camera flows end to end: before each test the phone is launched against a company
 * server started from target/server, then each test sends text commands (tap, type, camera, drag)
 * through the Jobs helpers and waits for on-screen text. Most steps follow a run-then-await
 * rhythm, so each tap acts on the screen the previous wait confirmed. One test skips the UI and
 * goes to CaptureProvider through the content resolver, checking that the saved selfie is shared
 * for reading only.
 */
package tech.evralia.timekeeping.pilot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.device.DeviceRunner;
import stubs.device.Start;
import stubs.server.CompanyServer;

/** Camera jobs (face photo, client visits, form scan, capture sharing, live and strict face checks), driven as a user drives the start command. */
@RunWith(DeviceRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CameraJobsTest {
    private final Start phone = new Start();

    @Before public void launch() throws Exception {
        // Runs before every test, so each flow starts from a freshly launched phone and a server
        // started from the same directory.
        phone.launch(CompanyServer.start(Path.of("target/server")));
    }

    @Test public void facePhotoWithoutAFaceIsRefusedAndOneWithAFaceGoesToHr() {
        Jobs.secure(phone, "BAYSIDE", "carlo.dizon", "Bayside-pilot-2025!");
        // The camera command sets the image file the camera will deliver; this first file must be
        // rejected for having no clear face.
        Jobs.run(phone, "tap Submit photo for HR review", "tap I agree · Open camera", "camera target/photos/coffee.png");
        Jobs.await(phone, "Capture selfie");
        Jobs.run(phone, "tap Capture selfie");
        Jobs.await(phone, "No clear face was detected.");
        // Retake returns to the camera and a second file is loaded before capturing again, so the
        // same capture screen is exercised once failing and once passing.
        Jobs.run(phone, "tap Retake", "camera target/photos/astronaut.png", "tap Capture selfie");
        Jobs.await(phone, "Submit to HR");
        Jobs.run(phone, "tap Submit to HR");
        Jobs.await(phone, "Your face photo was sent to HR for review.");
    }

    @Test public void clientVisitChecksInAndOutWithASelfieAndLocation() {
        Jobs.home(phone);
        // The loop runs twice. The first pass types a client name and checks in, so Home
        // afterwards shows the current visit. The second pass checks out, so Home offers to record
        // a new visit again.
        for (String after : new String[] {"Current visit · Acme Trading", "Record a client visit"}) {
            Jobs.run(phone, "tap Client Visits");
            // Only the check-in pass types a client name; the check-out pass types none.
            if (after.startsWith("Current")) Jobs.run(phone, "type Client / site name Acme Trading");
            Jobs.run(phone, "tap Take selfie");
            Jobs.await(phone, "Capture selfie");
            Jobs.run(phone, "tap Capture selfie");
            // Save is tapped only after the location line appears, since the record carries both
            // the selfie and a location.
            Jobs.await(phone, "Location captured");
            Jobs.run(phone, "tap Save record");
            Jobs.await(phone, "Received. HR will review it");
            Jobs.run(phone, "tap Back to Home");
            Jobs.await(phone, after);
        }
    }

    @Test public void signedFormScanIsCroppedAttachedAndSubmittedWithTheRequest() {
        Jobs.home(phone);
        // The page image is loaded before the scan button is tapped, so the scan camera opens on
        // it.
        Jobs.run(phone, "tap Request", "camera target/photos/page.png", "tap Scan signed form");
        Jobs.await(phone, "Fit the full signed page in the frame.");
        Jobs.run(phone, "tap Capture");
        Jobs.await(phone, "Use scan");
        // The drag adjusts the crop on the captured page before the scan is accepted.
        Jobs.run(phone, "drag 6 102 120 300", "tap Use scan");
        Jobs.await(phone, "Signed form attached");
        Jobs.run(phone, "tap Add schedule", "tap Add schedule", "type Describe your request Client deadline overtime",
                "tap Submit request");
        Jobs.await(phone, "Signed form received. HR will review it.");
    }

    @Test public void captureProviderSharesTheSavedSelfieReadOnly() throws Exception {
        // Four bytes written straight to the provider's file; the query and the read below must
        // return exactly these.
        byte[] selfie = {(byte) 0xff, (byte) 0xd8, (byte) 0xff, 0x42};
        Files.write(CaptureProvider.file(RuntimeEnvironment.getApplication()).toPath(), selfie);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The query must give one row whose display name is selfie.jpg and whose size equals the
        // number of bytes written.
        try (Cursor row = resolver.query(CaptureProvider.URI, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("selfie.jpg", row.getString(row.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            assertEquals(selfie.length, row.getLong(row.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
        try (InputStream in = resolver.openInputStream(CaptureProvider.URI)) {
            assertArrayEquals(selfie, in.readAllBytes());
        }
        // Opening for write fails with FileNotFoundException, and insert, update and delete each
        // throw UnsupportedOperationException, so the provider can only be read.
        assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(CaptureProvider.URI, "w"));
        assertThrows(UnsupportedOperationException.class, () -> resolver.insert(CaptureProvider.URI, new ContentValues()));
        assertThrows(UnsupportedOperationException.class, () -> resolver.update(CaptureProvider.URI, new ContentValues(), null, null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.delete(CaptureProvider.URI, null, null));
    }

    @Test public void liveEnrollmentOpensTheCameraAndStopsWhereFaceDetectionIsUnavailable() {
        Jobs.secure(phone, "NORTHWIND", "maria.santos", "Northwind-pilot-2025");
        Jobs.run(phone, "tap Start live face enrollment", "tap I agree · Open camera");
        Jobs.await(phone, "Start and submit");
        Jobs.run(phone, "tap Start and submit");
        // Under this runner face detection is unavailable, so live enrollment must stop with this
        // message after Start and submit.
        Jobs.await(phone, "Face detection is not available on this device.");
    }

    @Test public void timeInOpensTheCameraAndStopsWithoutTheFaceModels() {
        Jobs.home(phone);
        Jobs.run(phone, "tap Time In");
        // Time In needs the face models, which this launch does not provide, so the flow stops and
        // tells the user to connect and sync.
        Jobs.await(phone, "The face check could not start. Connect and sync, then try again.");
    }
}
