/*
 * The stand-in servers of stubs/, as one program on 127.0.0.1: the provisioning (licence) server,
 * which always refuses, on the port of the app's provisioning_PORT string, and the working
 * dispatch server seeded from stubs/dispatch-data.json.
 *
 *   mvn -q compile exec:java -Dexec.mainClass=stubs.StubServers -Dexec.classpathScope=compile
 */
package stubs;

import java.nio.file.Paths;

public class StubServers {
	public static final int PROVISIONING_PORT = 18080, DISPATCH_PORT = 18081;

	public final ProvisioningServer provisioning;
	public final DispatchServer dispatch;

	public StubServers() throws Exception {
		provisioning = new ProvisioningServer(PROVISIONING_PORT);
		dispatch = new DispatchServer(DISPATCH_PORT, Paths.get("stubs", "dispatch-data.json"));
	}

	public void stop() {
		provisioning.stop();
		dispatch.stop();
	}

	public static void main(String[] args) throws Exception {
		new StubServers();
		System.out.println("provisioning on 127.0.0.1:" + PROVISIONING_PORT + ", dispatch on 127.0.0.1:" + DISPATCH_PORT);
	}
}
