import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.miladex.base.AccountPrefs;
import com.miladex.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

import stub.server.DocumentsServer;
import stub.server.DriveServer;
import stub.server.LoginReportServer;

/**
 * Starts the app under Robolectric from its manifest (VieApplication, then the launcher
 * MainActivity) with the stand-in servers of stubs/ up, and writes a PNG of the launcher screen
 * to target/screens/launcher.png. Run by `mvn -B -ntp -Pstart test`; it is no test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    static final String USER = "demo-user";
    static final String PASSWORD = "demo-password";
    static final int WIDTH = 480;
    static final int HEIGHT = 800;

    @Test
    public void start() throws Exception {
        DriveServer drive = DriveServer.start();
        DocumentsServer documents = DocumentsServer.start(USER, PASSWORD);
        LoginReportServer loginReport = LoginReportServer.start();
        try {
            // the account the servers accept, as a signed-in device holds it
            AccountPrefs.setString("username", "demo@example.com");
            AccountPrefs.setString("user_id", USER);
            AccountPrefs.setString("password", PASSWORD);
            AccountPrefs.setString("access_token", drive.accessToken());

            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();

            View root = activity.getWindow().getDecorView();
            root.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, WIDTH, HEIGHT);
            Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File out = new File("target/screens/launcher.png");
            out.getParentFile().mkdirs();
            try (FileOutputStream stream = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println("launcher screen written to " + out.getAbsolutePath());
        } finally {
            loginReport.stop();
            documents.stop();
            drive.stop();
        }
    }
}
