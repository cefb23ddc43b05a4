/*
 * The app's start under Robolectric, its host here (README): with the stand-ins up, it launches
 * SplashScreenActivity as the launcher does, follows what the app starts, prints the screen
 * reached and saves it as target/start.png. Run by `mvn -B test -Dtest=Start`, not by the tests.
 */
package standin;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import standin.carrier.CarrierServerProcess;

@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		CarrierServerProcess.start();

		Launcher launcher = new Launcher();
		launcher.launch();
		Activity screen = launcher.follow(5000);

		System.out.println("Screen reached: " + Launcher.describe(screen));
		File png = new File("target/start.png");
		Launcher.savePng(screen, png);
		System.out.println("Saved " + png.getAbsolutePath());
	}
}
