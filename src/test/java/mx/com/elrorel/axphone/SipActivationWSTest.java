/*
 * Tests the activation web service client against a carrier server process started before each
 * test. A number must have its PIN requested and checked before the line is activated or its SIP
 * data returned. With the server stopped, calls answer null or false.
 */
package mx.com.elrorel.axphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import mx.com.elrorel.axphone.data.SipActivationWS;
import mx.com.elrorel.axphone.data.types.ElrorelLineServerData;
import mx.com.elrorel.axphone.data.types.SipActivationData;
import standin.AppTestRunner;
import standin.carrier.CarrierServerProcess;

@RunWith(AppTestRunner.class)
public class SipActivationWSTest {

	private SipActivationWS ws;

	@Before
	public void startCarrier() throws Exception {
		CarrierServerProcess.start();
		ws = new SipActivationWS(RuntimeEnvironment.getApplication());
	}

	@Test
	public void aLineIsNeitherActivatedNorGivenDataBeforeItsPinChecksOut() throws Exception {
		String number = "5512345678";
		SipActivationData unknown = ws.getPinActivation("5500000000");
		assertFalse(unknown.isValid());
		assertFalse(ws.isOssActivated("5500000000"));

		assertTrue(ws.getPinActivation(number).isValid());
		String pin = CarrierServerProcess.pinFor(number);
		// Picks a PIN that surely differs from the real one: 0000, or 1111 when the real PIN is
		// 0000.
		assertFalse(ws.activateSipLine(number, pin.equals("0000") ? "1111" : "0000"));
		assertFalse(ws.isOssActivated(number));
		assertNull(ws.getLineSipData(number));

		// The PIN is requested again after the failed attempt, and pinFor reads the one the server
		// holds now.
		assertTrue(ws.getPinActivation(number).isValid());
		assertTrue(ws.activateSipLine(number, CarrierServerProcess.pinFor(number)));
		assertTrue(ws.isOssActivated(number));
		ElrorelLineServerData data = ws.getLineSipData(number);
		assertEquals("u" + number, data.getUsername());
		// Passing true asks for fresh credentials, so the password must change.
		assertNotEquals(data.getPassword(), ws.getLineSipData(number, true).getPassword());
	}

	@Test
	public void anUnreachableCarrierGivesNoAnswer() throws Exception {
		CarrierServerProcess.stop();
		try {
			assertNull(ws.getPinActivation("5512345678"));
			assertFalse(ws.activateSipLine("5512345678", "1234"));
			assertNull(ws.getLineSipData("5512345678"));
		} finally {
			// Restarts the server even when an assertion fails, so later tests find it running.
			CarrierServerProcess.start();
		}
	}
}
