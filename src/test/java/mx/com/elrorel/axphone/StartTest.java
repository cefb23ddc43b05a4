package mx.com.elrorel.axphone;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;

import standin.AppTestRunner;
import standin.Launcher;

@RunWith(AppTestRunner.class)
public class StartTest {

	@Test
	public void withNoLineTheLauncherLeadsToAddLine() {
		Launcher launcher = new Launcher();
		launcher.launch();

		AddLineActivity addLine = launcher.waitFor(AddLineActivity.class, 10000);
		addLine.findViewById(R.id_addline.keypad).findViewById(R.id_keypad.key_5).performClick();
		assertEquals("(5) ", ((TextView) addLine.findViewById(R.id_addline.displayTextView)).getText().toString());
	}
}
