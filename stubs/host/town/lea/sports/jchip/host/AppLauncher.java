/*
 * The start: does the host's part of starting the app and no more. It grants the permissions the
 * activity asks for (as the user would), plugs in the stand-in reader, points the app at the
 * replacement timing server (jchip.server, localhost:8443 unless set), starts J2xxHyperTerm under
 * Robolectric, prints what the screen shows and saves a picture of it to target/screen.png.
 * Run by the README's start command; the test suite leaves it out.
 */
package town.lea.sports.jchip.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import town.lea.sports.jchip.J2xxHyperTerm;
import town.lea.sports.jchip.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        if (null == System.getProperty("jchip.server")) {
            // The replacement timing server as the README starts it
            System.setProperty("jchip.server", "localhost:8443");
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE);
        D2xxManager.attach(new FT_Device());
        J2xxHyperTerm term = Robolectric.buildActivity(J2xxHyperTerm.class).setup().get();
        // Lets the first exchange with the server land on the screen.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }

        System.out.println("== status line ==\n" + text(term, R.id.eventInformation));
        System.out.println("== output area ==\n" + text(term, R.id.ReadValues).replace("\r", ""));
        System.out.println("== open button ==\n" + text(term, R.id.openMenuButton));
        Button menuButton = term.findViewById(R.id.mainMenuButton);
        if (View.VISIBLE == term.findViewById(R.id.mainMenu).getVisibility()) {
            System.out.println("== main button ==\n" + menuButton.getText());
        }

        View root = term.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== picture ==\ntarget/screen.png");
    }

    static String text(J2xxHyperTerm term, int id) {
        return ((TextView) term.findViewById(id)).getText().toString();
    }
}
