/*
 * Robolectric tests that drive answer registration end to end against the stub server: log in,
 * open the answer list, open a message, open the registration screen, fill in its fields, submit,
 * then check what the server stored in its state file. Two shadows installed for the whole class
 * replace the platform's geocoder and the image decoder's file-descriptor source. The helpers here
 * build on the navigation steps inherited from AnswerSteps. Before any action whose started
 * activity is awaited, the started-intent queue is drained so the awaited intent is the next one.
 */
package jp.co.velbevan.safetylink;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.ImageDecoder;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowImageDecoder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import jp.co.velbevan.safetylink.common.Common;
import jp.co.velbevan.safetylink.model.AnswerRegData;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Both nested shadows apply to every test in this class, so any geocoding during these tests
 * returns the fixed address from DeviceGeocoder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AnswerRegTest.DeviceGeocoder.class, AnswerRegTest.FileImageDecoder.class})
public class AnswerRegTest extends AnswerSteps {

    @Test
    public void answerWithChoiceCommentAlbumPhotoVoiceAndPosition() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Permissions are granted before login so that every screen opened afterwards already sees
        // them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO);
        Dashbord dash = login("u1001", "pass1001");
        // The switch is turned on before the answer screens open; the second test turns it on too
        // but grants no location permission.
        Common.shaerdInstance().SetSendLoc(true);   // the settings' send-position switch
        AnswerList screen = openList(dash);
        ListView list = screen.findViewById(R.id.listView);
        // find waits until the list has loaded the row, and tap waits for the started intent
        // before building the Answer activity from it.
        Answer answer = tap(screen, list, find(list, "【地震】安否確認"), Answer.class);
        AnswerReg reg = click(answer, answer.findViewById(R.id.btnAnswer), AnswerReg.class);
        assertEquals("【地震】安否確認", text(reg.getWindow().getDecorView(), R.id.txtTitle));

        // the device reports a position
        LocationManager lm = app.getSystemService(LocationManager.class);
        // The simulated fix is what the app reports; its latitude and longitude come back as
        // strings in the stored answer.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(35.6581);
        here.setLongitude(139.7017);
        shadowOf(lm).simulateLocation(here);

        LinearLayout questions = reg.findViewById(R.id.AnswerLayout);
        assertEquals("無事", text(questions.getChildAt(0), R.id.txtValue));
        questions.getChildAt(0).findViewById(R.id.btnItem).performClick();
        // The dialog item at index 1 is later stored as code "2" for the first question, while the
        // second question, left untouched, goes as "1".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("軽傷", text(questions.getChildAt(0), R.id.txtValue));
        type(reg, R.id.editComment, "自宅にいます");

        // photo from the album: the gallery hands back a content Uri
        byte[] png = png(3000, 1000);
        // Index 1 of the source list is the album; the returned intent is the one handed to the
        // gallery.
        Intent pick = choosePhotoSource(reg, 1);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The content resolver must have a stream for the Uri before the result arrives, because
        // the screen reads the picked image from it.
        shadowOf(reg.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png));
        shadowOf(reg).receiveResult(pick, AnswerReg.RESULT_OK, new Intent().setData(picked));
        // The image is loaded and scaled off the main thread, so the test loops until the photo
        // view becomes visible.
        waitUntil(() -> shown(reg.getWindow().getDecorView(), R.id.imgPhoto));
        // wider than 2448: scaled down (by 2) into temp.jpg
        File temp = new File(reg.getFilesDir(), "temp.jpg");
        // With 3000 as the source width, halving gives 1500.
        assertEquals(1500, ImageIO.read(temp).getWidth());
        // These bytes are kept so the uploaded photo can be compared byte for byte after
        // submitting.
        byte[] jpg = Files.readAllBytes(temp.toPath());

        // voice clip: the recorder writes voice.m4a while it runs
        reg.findViewById(R.id.btnVoice).performClick();
        // Confirms the dialog that clicking the voice button brings up.
        ok();
        assertTrue(shown(reg.getWindow().getDecorView(), R.id.VoiceLayout));
        // No recorder runs in the test, so eight bytes are written into the file by hand; the
        // uploaded voice file must then be exactly 8 bytes long.
        Files.write(new File(reg.getFilesDir(), "voice.m4a").toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        reg.findViewById(R.id.btnVoiceEnd).performClick();
        assertTrue(shown(reg.getWindow().getDecorView(), R.id.txtVoice));

        // Submitting sends the answer and uploads the files; the screen finishes only after the
        // reply arrives, hence the wait.
        reg.findViewById(R.id.btnRegist).performClick();
        waitUntil(reg::isFinishing);
        assertEquals(AnswerReg.RESULT_OK, shadowOf(reg).getResultCode());
        // The answer key starts with the message ID and the user; the second test's key carries
        // the same ID the next screen receives.
        JSONObject a = state().getJSONObject("answers").getJSONObject("101|u1001|0");
        assertEquals("[\"2\",\"1\"]", a.getJSONArray("codes").toString());
        assertEquals("自宅にいます", a.getString("comment"));
        assertEquals("35.6581", a.getString("lat"));
        assertEquals("139.7017", a.getString("lng"));
        // The expected address is the five fields set by DeviceGeocoder joined by single spaces.
        assertEquals("東京都 渋谷区 道玄坂 2丁目 1", a.getString("addr"));
        // The photo and voice values are paths relative to the server's files directory.
        assertArrayEquals(jpg, Files.readAllBytes(new File(server.data, "files/" + a.getString("photo")).toPath()));
        assertEquals(8, new File(server.data, "files/" + a.getString("voice")).length());

        // the answer screen closes; opened again, it shows the registered answer
        shadowOf(answer).receiveResult(reg.getIntent(), AnswerReg.RESULT_OK, null);
        assertTrue(answer.isFinishing());
        // The list is closed and opened again so the message is loaded anew from the server.
        screen.finish();
        screen = openList(dash);
        list = screen.findViewById(R.id.listView);
        answer = tap(screen, list, find(list, "【地震】安否確認"), Answer.class);
        LinearLayout own = answer.findViewById(R.id.AnswerLayout);
        // Rows are counted from the end, because the rows above the answer differ between
        // messages: the two choices, then the photo and voice row, the comment and the address.
        int n = own.getChildCount();
        assertEquals("軽傷", text(own.getChildAt(n - 5), R.id.txtValue));
        assertEquals("出社できる", text(own.getChildAt(n - 4), R.id.txtValue));
        assertEquals("View photo", text(own.getChildAt(n - 3), R.id.txtPhoto));
        assertEquals("Play voice", text(own.getChildAt(n - 3), R.id.txtVoice));
        assertEquals("自宅にいます", text(own.getChildAt(n - 2), R.id.txtValue));
        assertEquals("東京都 渋谷区 道玄坂 2丁目 1", text(own.getChildAt(n - 1), R.id.txtValue));
    }

    @Test
    public void cameraPhotoWithoutLocationPermissionThenJanpi() throws Exception {
        // Location permission is left out, so sending the position can only be asked about, not
        // done.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Dashbord dash = login("u1001", "pass1001");
        Common.shaerdInstance().SetSendLoc(true);
        AnswerList screen = openList(dash);
        ListView list = screen.findViewById(R.id.listView);
        Answer answer = tap(screen, list, find(list, "【大雨】特別警報 安否確認"), Answer.class);
        AnswerReg reg = click(answer, answer.findViewById(R.id.btnAnswer), AnswerReg.class);

        // the camera app writes its picture to the Uri it was given
        Intent camera = choosePhotoSource(reg, 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream o = reg.getContentResolver().openOutputStream(out)) {
            o.write(png(400, 300));
        }
        // A camera app given an output Uri returns no data, so the result carries null.
        shadowOf(reg).receiveResult(camera, AnswerReg.RESULT_OK, null);
        assertTrue(shown(reg.getWindow().getDecorView(), R.id.imgPhoto));

        // sending the position is chosen, but location is not allowed: asked, then sent without it
        reg.findViewById(R.id.btnReg).performClick();
        // With sending switched on but location not allowed, registering first shows this
        // confirmation; confirming it sends the answer without a position.
        assertEquals(reg.getString(R.string.AnsRegstView_confirm_location_allow),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ok();
        // The upload runs in the background; the wait ends only when the completion dialog shows
        // this exact message.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && reg.getString(R.string.AnswerRegstView_rejist_endJT).equals(
                        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        JSONObject a = state().getJSONObject("answers").getJSONObject("104|u1001|0");
        // Without a position, the latitude is stored as an empty string.
        assertEquals("", a.getString("lat"));
        // The camera photo is stored under a path built from the message ID and user.
        assertEquals("ans/104/u1001/0/Photo.jpg", a.getString("photo"));

        // Drained before confirming, so the next started intent is the one the completion dialog's
        // OK button starts.
        drain(reg);
        ok();
        JanpiReg janpi = next(reg, JanpiReg.class);
        // The follow-up screen receives the registration data for the same message, 104.
        assertEquals(104, ((AnswerRegData) janpi.getIntent().getSerializableExtra("data")).MessageID);
    }

    /** Answers the photo question with OK and picks camera (0) or album (1); returns the intent started. */
    private static Intent choosePhotoSource(AnswerReg reg, int which) {
        // Drained first so that started() returns the intent for the other app and not an earlier
        // one.
        drain(reg);
        reg.findViewById(R.id.btnPhoto).performClick();
        // Confirms the photo question before the source list appears.
        ok();
        ListView choices = ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        rows(choices).get(which).performClick();
        return started(reg);
    }

    // Clicks the positive button of the most recent alert dialog, then idles the main looper so
    // the work the click posts has run before the caller continues.
    private static void ok() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Encodes a blank RGB image of the given size as PNG bytes; only the dimensions matter to the
    // tests, for example to check scaling.
    private static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /**
     * Robolectric's image decoder (legacy graphics; native graphics has no Linux Arm build) lacks
     * the file-descriptor source of Android 15, which ImageView.setImageURI uses: read it as a stream.
     */
    @Implements(ImageDecoder.class)
    public static class FileImageDecoder extends ShadowImageDecoder {
        /**
         * Wraps the descriptor in a stream and hands it, with an 8192-byte buffer, to the
         * stream-based creation that ShadowImageDecoder already supports.
         */
        @Implementation
        protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation,
                ImageDecoder.Source source) {
            return ImageDecoder_nCreateInputStream(new FileInputStream(fd), new byte[8192], source);
        }
    }

    /** The device's geocoding service: the address of any position. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * Reporting the geocoder as present lets the app resolve the position into an address.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        /**
         * Ignores the position and the maximum count and returns a single address built from fixed
         * fields.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            Address a = new Address(Locale.JAPAN);
            a.setAdminArea("東京都");
            a.setLocality("渋谷区");
            a.setSubLocality("道玄坂");
            a.setThoroughfare("2丁目");
            a.setSubThoroughfare("1");
            return List.of(a);
        }
    }

    @Test
    public void cameraThatCannotStartIsReported() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        AnswerList screen = openList(login("u1001", "pass1001"));
        ListView list = screen.findViewById(R.id.listView);
        Answer answer = tap(screen, list, find(list, "【地震】安否確認"), Answer.class);
        AnswerReg reg = click(answer, answer.findViewById(R.id.btnAnswer), AnswerReg.class);
        // With activity checking on, starting an intent that no installed activity handles throws,
        // as it would on a device without a camera app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);   // the device has no camera app
        reg.findViewById(R.id.btnPhoto).performClick();
        ok();
        rows(ShadowDialog.getLatestDialog().findViewById(R.id.listview)).get(0).performClick();
        // The camera error message must be the one that is shown.
        LoginTest.expectDialog(reg.getString(R.string.AnsRegstView_err_camera));
    }
}
