/*
 * Starts the built bridge jar in separate JVMs and checks their merged console output for the
 * messages that show where the native library and the implementation jar were found. One launch
 * with both environment variables runs once before all tests, and four tests share its output. The
 * other tests start their own JVMs, either copying the jar and library into temporary folder
 * layouts or attaching the jar to a running AgentTarget with jcmd. Every child JVM uses the java
 * binary of the JVM running the tests, and none inherits either variable.
 */
package UiPath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Runs target/UiPathBridge.jar as its users do, each run in a JVM of its own, with the stand-ins that
// stubs/build.sh puts in target/stubs.
public class UiPathBridgeIT
{
	static final Path JAR = Path.of("target/UiPathBridge.jar").toAbsolutePath();
	static final Path STUBS = Path.of("target/stubs").toAbsolutePath();
	static final Path LIBRARY = STUBS.resolve("UiPathJavaBridgeV8.dylib");
	static final Path IMPL = STUBS.resolve("impl");
	static final String JAVA_HOME = System.getProperty("java.home");

	// the output of `java -jar` started with both variables of the README, the impl folder listed twice
	static String started;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static ProcessBuilder java(String... args)
	{
		ProcessBuilder builder = new ProcessBuilder(Path.of(JAVA_HOME, "bin", "java").toString());
		builder.command().addAll(List.of(args));
		// Dropping inherited values lets each test decide where the bridge may look, so a
		// developer's own settings cannot make the refusal test find a library.
		builder.environment().remove("UIPATH_JB_PATH");
		builder.environment().remove("UIPATH_JB_IMPL_PATH");
		// The implementation prints to System.err, so stderr is merged into stdout for output() to
		// read as one stream.
		return builder.redirectErrorStream(true);
	}

	static String output(Process process) throws Exception
	{
		// A JVM still running after 60 seconds is killed, and whatever it printed until then is
		// still read and checked.
		if (!process.waitFor(60, TimeUnit.SECONDS))
			process.destroyForcibly();
		return new String(process.getInputStream().readAllBytes());
	}

	static Path copy(Path file, Path dir) throws IOException
	{
		// Files.copy without options throws if the target exists, so each call must copy into a
		// fresh place.
		return Files.copy(file, Files.createDirectories(dir).resolve(file.getFileName()));
	}

	static void assertStarts(String loaded, String... args) throws Exception
	{
		String output = output(java(args).start());
		assertTrue(output, output.contains(loaded) && output.contains("UiPath Access Bridge started"));
	}

	@BeforeClass
	public static void startAsProgram() throws Exception
	{
		ProcessBuilder builder = java("-jar", JAR.toString());
		builder.environment().put("UIPATH_JB_PATH", STUBS.toString());
		// The same folder is listed twice, so the second entry should be served from the bridge's
		// cache instead of loading the jar again.
		builder.environment().put("UIPATH_JB_IMPL_PATH", IMPL + ":" + IMPL);
		started = output(builder.start());
	}

	@Test
	public void startsAsProgram()
	{
		assertTrue(started, started.contains("UiPath Access Bridge started"));
	}

	@Test
	public void findsNativeLibraryInUiPathJbPath()
	{
		assertTrue(started, started.contains("UiPathJavaBridge DLL loaded from: " + LIBRARY));
	}

	@Test
	public void loadsEachProductVersionOnceThenFromCache()
	{
		// Splitting on the message gives two pieces when it occurs once with text after it, so a
		// second load would make this three.
		assertEquals(started, 2, started.split("UiPathV8.UiPathBridgeImpl created").length);
		assertTrue(started, started.contains("created by UiPath.ImplementationClassLoader from [file:" + IMPL + "/UiPathV8.jar"));
		assertTrue(started, started.contains("LoadNewBridgeImpl use from CACHE: " + IMPL));
	}

	@Test
	public void shutdownHookCallsNativeShutdownAtExit()
	{
		int hook = started.indexOf("***** shutdownHook: shutting down...");
		// indexOf gives -1 for a missing line, so this requires the cache line, then the hook
		// line, then the native shutdown, in that order.
		assertTrue(started, hook > started.indexOf("use from CACHE") && started.indexOf("UiPathJavaBridgeV8 stand-in: javaShutdown called") > hook);
	}

	@Test
	public void refusesToStartWithoutNativeLibrary() throws Exception
	{
		// With neither variable set and no library beside the jar, nothing can be found.
		String output = output(java("-jar", JAR.toString()).start());
		assertTrue(output, output.contains("main: native bridge not loaded!"));
		assertFalse(output, output.contains("UiPath Access Bridge started"));
	}

	@Test
	public void findsNativeLibraryInJava8BinPortablePackageAndJavaLibraryPath() throws Exception
	{
		// The real path resolves symlinks, so the expected paths have the same form as the ones
		// the bridge prints.
		Path root = tmp.getRoot().toPath().toRealPath();
		String os = "aarch64".equals(System.getProperty("os.arch")) ? "osx-arm64" : "osx-x64";
		// copy returns where the file landed, and that path is what the bridge must report.
		assertStarts("Interface DLL loaded from: " + copy(LIBRARY, root.resolve("jre/bin")), "-jar", copy(JAR, root.resolve("jre/lib/ext")).toString());
		assertStarts("Interface DLL loaded from: " + copy(LIBRARY, root.resolve("package/native/" + os)), "-jar", copy(JAR, root.resolve("package/tools/bridge")).toString());

		Path libs = Files.createDirectories(root.resolve("libs"));
		Files.copy(LIBRARY, libs.resolve(System.mapLibraryName("UiPathJavaBridgeV8")));
		// No library sits near this copy of the jar, so only java.library.path can supply it.
		assertStarts("DLL loaded from system search path", "-Djava.library.path=" + libs, "-jar", copy(JAR, root.resolve("plain")).toString());
	}

	@Test(timeout = 60000)
	public void agentInjectionStartsBridgeInRunningProgram() throws Exception
	{
		Path dir = tmp.getRoot().toPath().toRealPath();
		// UIPATH_JB_PATH is not set here, so the library can only be found next to the jar copied
		// into the same folder.
		Path library = copy(LIBRARY, dir);
		ProcessBuilder builder = java("-cp", Path.of("target/test-classes").toAbsolutePath().toString(), "UiPath.AgentTarget");
		builder.environment().put("UIPATH_JB_IMPL_PATH", IMPL.toString());
		Process target = builder.start();
		// The first eight bytes are exactly "waiting\n", which proves the target is running before
		// the agent is attached.
		assertEquals("waiting\n", new String(target.getInputStream().readNBytes(8)));

		new ProcessBuilder(Path.of(JAVA_HOME, "bin", "jcmd").toString(), String.valueOf(target.pid()), "JVMTI.agent_load",
			Path.of(JAVA_HOME, "lib", "libinstrument.so").toString(), copy(JAR, dir).toString()).start().waitFor(60, TimeUnit.SECONDS);

		// the bridge thread, started from the attach thread, is a daemon: the target must stay until it is done
		BufferedReader lines = new BufferedReader(new InputStreamReader(target.getInputStream()));
		String output = "", line;
		// Reading stops at the creation line, which is not added to output, or at the end of the
		// stream.
		while ((line = lines.readLine()) != null && !line.contains("UiPathV8.UiPathBridgeImpl created by UiPath.ImplementationClassLoader"))
			output += line + "\n";
		// Closing its input makes AgentTarget's read return -1, so the target exits.
		target.getOutputStream().close();
		assertTrue(output, output.contains("UiPathBridge loaded by agent injection"));
		assertTrue(output, output.contains("Interface DLL loaded from: " + library));
		// A non-null line means the creation message appeared before the stream ended.
		assertTrue(output, line != null);
	}
}
