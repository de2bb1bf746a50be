package com.mineto.androidmvp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.mineto.androidmvp.stubs.AppServerStub;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the stand-ins on loopback, MainActivity under Robolectric, the server address
 * setting pointed at the stand-in and the seeded account logged in. Prints the screen's texts and
 * writes target/start-screen.png. Left out of the plain test run; run it with
 * mvn test -Dtest=StartMainActivity
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartMainActivity extends HostTest {
    @Test
    public void start() throws Exception {
        launch();
        System.out.println("---- " + activity.getString(R.string.app_name) + " ----\n" + screenText());
        type("服务器地址", server.url());
        type("账号", AppServerStub.SEED_USERNAME);
        type("密码", AppServerStub.SEED_PASSWORD);
        click("登录");
        waitFor(() -> screenText().contains("新品直播间") && screenText().contains("600"));
        System.out.println("---- home ----\n" + screenText());
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (FileOutputStream output = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("screen written to " + png.getAbsolutePath());
    }
}
