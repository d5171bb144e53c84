package com.lorlevik.thingbrowser.adapter;

import static com.lorlevik.thingbrowser.ProcedureHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.lorlevik.stubs.server.ExperienceServiceStandIn;
import com.lorlevik.thingbrowser.AppHost;
import com.lorlevik.thingbrowser.DeviceTestRunner;
import com.lorlevik.thingbrowser.MainActivity;
import com.lorlevik.thingbrowser.ProcedureHost;
import com.lorlevik.vuforiaview.R;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** A procedure in the Library list, on a RealWear device. */
@RunWith(DeviceTestRunner.class)
@DeviceTestRunner.Device(manufacturer = "RealWear")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProcedureViewHolderTest {

    /**
     * Started inside the test rather than in a setup method; stop() shuts it down after each test.
     */
    private ExperienceServiceStandIn server;

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void qrCodeDialogShowsTheProceduresLink() throws Exception {
        ProcedureHost.newProcess();
        // The test takes the address from server.url() afterwards, so it never relies on a fixed
        // port.
        server = ExperienceServiceStandIn.start(0, new File("stubs/server/content"));
        MainActivity activity = AppHost.start().get();
        ProcedureHost.signIn(activity, server.url());
        // Waits for at least one row before reading the first child, because getChildAt(0) on an
        // empty RecyclerView returns null.
        idleUntil("the procedures", () -> !ProcedureHost.listedTitles(activity).isEmpty());
        RecyclerView list = (RecyclerView) ProcedureHost.shown(activity, R.id.experiences_recycler_view);

        // The row's QR code control (the code keeps it hidden on head-mounted devices).
        list.getChildAt(0).findViewById(R.id.open_qr_code).performClick();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        Bitmap qr = ((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.qr_code_image_view)).getDrawable()).getBitmap();
        // getPixels fills the array row by row with a stride equal to the width, which is the ARGB
        // layout RGBLuminanceSource reads.
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // HybridBinarizer thresholds the luminance to black and white, and MultiFormatReader tries
        // its supported formats; if no code is found, decode throws and the test fails.
        String link = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        // The link is checked through the app's parser rather than as a string, so any scheme
        // passes as long as it resolves to viewExperience and the first row's JSON URL.
        MainActivity.AppLinkCommandAndDataImpl command = activity.parseDeepLinkUri(Uri.parse(link));
        assertEquals(MainActivity.AppLinkCommand.viewExperience, command.command);
        assertEquals(server.url() + "/ExperienceService/org-7f3a/procedures/filter-change/experience.json", command.data);

        dialog.findViewById(R.id.qr_close_button).performClick();
        idleUntil("the dialog to close", () -> !dialog.isShowing());
    }
}
