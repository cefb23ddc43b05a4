// Stand-in launcher: runs the carrier stand-in server (CarrierServer) in its own JVM for the tests and
// the start program, echoes its console and records the PINs it prints. The state is kept in system
// properties, so copies of this class in other class loaders (Robolectric sandboxes) share one process.
package standin.carrier;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class CarrierServerProcess {
	private static final String PID = "carrier.process.pid";
	private static final String PIN = "carrier.process.pin.";
	private static final long READY_TIMEOUT_MS = 30000;
	private static final long PIN_TIMEOUT_MS = 10000;

	private CarrierServerProcess() {
	}

	/**
	 * Starts the server on port 443 unless this JVM already runs it, and waits for its READY line.
	 * Reads carrier.keystore, carrier.storepass, carrier.classpath, carrier.subscribers and
	 * carrier.address, the loopback address the hosts file gives both names.
	 */
	public static synchronized void start() throws IOException, InterruptedException {
		if (process() != null) {
			return;
		}
		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		ProcessBuilder pb = new ProcessBuilder(java, "-cp", property("carrier.classpath"),
				CarrierServer.class.getName(), "443", property("carrier.keystore"),
				property("carrier.storepass"), property("carrier.subscribers"), property("carrier.address"));
		pb.redirectErrorStream(true);
		final Process p = pb.start();
		final CountDownLatch done = new CountDownLatch(1);
		final AtomicBoolean ready = new AtomicBoolean();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
				for (String line; (line = in.readLine()) != null;) {
					System.out.println("[carrier] " + line);
					String[] f = line.split(" ");
					if (f.length == 3 && "PIN".equals(f[0])) {
						System.setProperty(PIN + f[1], f[2]);
					} else if (f.length == 2 && "READY".equals(f[0])) {
						ready.set(true);
						done.countDown();
					}
				}
			} catch (IOException e) {
				System.out.println("[carrier] output closed: " + e);
			}
			done.countDown();
		}, "carrier-server-output");
		reader.setDaemon(true);
		reader.start();
		if (!done.await(READY_TIMEOUT_MS, TimeUnit.MILLISECONDS) || !ready.get()) {
			p.destroy();
			throw new IllegalStateException("The carrier stand-in server did not start (see its [carrier] output)");
		}
		System.setProperty(PID, Long.toString(p.pid()));
		Runtime.getRuntime().addShutdownHook(new Thread(p::destroy, "carrier-server-stop"));
	}

	/**
	 * The last PIN the server printed for number, waiting up to 10 s for one to appear; null if none.
	 * A PIN is read once, so the next call waits for the next PIN.
	 */
	public static String pinFor(String number) throws InterruptedException {
		long deadline = System.currentTimeMillis() + PIN_TIMEOUT_MS;
		String pin;
		while ((pin = System.clearProperty(PIN + number)) == null && System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
		}
		return pin;
	}

	/** Stops the server, if running, and forgets the PINs. */
	public static synchronized void stop() throws InterruptedException {
		ProcessHandle p = process();
		if (p != null) {
			p.destroy();
			try {
				p.onExit().get(10, TimeUnit.SECONDS);
			} catch (Exception e) {
				p.destroyForcibly();
			}
		}
		System.clearProperty(PID);
		for (String key : System.getProperties().stringPropertyNames()) {
			if (key.startsWith(PIN)) {
				System.clearProperty(key);
			}
		}
	}

	private static ProcessHandle process() {
		String pid = System.getProperty(PID);
		ProcessHandle p = pid == null ? null : ProcessHandle.of(Long.parseLong(pid)).orElse(null);
		return p != null && p.isAlive() ? p : null;
	}

	private static String property(String name) {
		String value = System.getProperty(name);
		if (value == null) {
			throw new IllegalStateException("System property " + name + " is not set");
		}
		return value;
	}
}
