/*
 * Gives every test a new Host before it runs and stops it afterwards, so subclasses share the host
 * field but no state between tests.
 */
package ssyx.MiShang.jobs;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ssyx.MiShang.Host;

/** Every job test runs the app in a fresh host, with its own replacement server. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {
	protected Host host;

	@Before
	public void startHost() throws Exception {
		host = new Host();
	}

	@After
	public void stopHost() {
		host.stop();
	}
}
