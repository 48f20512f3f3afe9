/*
 * Calls UiPathBridge methods directly, in this JVM. It checks version ordering and the refusals of
 * OnProductVersionChanged by capturing what the bridge prints to System.err.
 */
package UiPath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// In-process tests of the bridge's rules; the native library is not loaded here.
public class UiPathBridgeTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// what the job prints to System.err, its only output
	static String errOf(Runnable job)
	{
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush pushes each println into the buffer at once.
		System.setErr(new PrintStream(out, true));
		try
		{
			job.run();
		}
		finally
		{
			// The real stream is restored even if the job throws, so later tests still print
			// normally.
			System.setErr(err);
		}
		return out.toString();
	}

	@Test
	public void versionCompareOrdersVersionsPartByPart()
	{
		// 10 beats 9 as a number, not as text.
		assertTrue(UiPathBridge.versionCompare("1.10", "1.9") > 0);
		assertTrue(UiPathBridge.versionCompare("17.0.2", "1.5") > 0);
		assertTrue(UiPathBridge.versionCompare("1.4.2", "1.5") < 0);
		// Extra parts after the common ones do not change the result here.
		assertEquals(0, UiPathBridge.versionCompare("1.2.2", "1.2"));
		// A non-numeric suffix such as "-ea" must not stop 17 from comparing above 1.
		assertTrue(UiPathBridge.versionCompare("17-ea", "1.5") > 0);
	}

	@Test
	public void onProductVersionChangedRefusesNullPathAndFolderWithoutImplementationJar()
	{
		UiPathBridge bridge = new UiPathBridge();
		String folder = tmp.getRoot().getPath();

		String refused = errOf(() -> bridge.OnProductVersionChanged(null));
		assertTrue(refused, refused.contains("ImplVersionPath is null"));
		assertFalse(refused, refused.contains("LoadNewBridgeImpl"));

		// Both calls with the same folder must be refused, since a failed folder must not be
		// cached.
		refused = errOf(() -> { bridge.OnProductVersionChanged(folder); bridge.OnProductVersionChanged(folder); });
		assertTrue(refused, refused.contains("Can't find implementation jar at path: " + folder));
		assertFalse("a refused folder is not cached: " + refused, refused.contains("use from CACHE"));
	}
}
