/*
 * Loads a native bridge library once, when the class is initialised, by trying several locations
 * in turn: paths relative to the jar holding this class, a directory named by an environment
 * variable, then java.library.path. The result is kept in a static flag that every later entry
 * point checks. main, and agentmain through it, build an instance whose constructor registers a
 * shutdown hook calling the native javaShutdown and starts a thread that runs the native run
 * method. OnProductVersionChanged loads a UiPathV8.UiPathBridgeImpl object from the jars in a
 * given directory through ImplementationClassLoader, and caches one object per directory path.
 */
package UiPath;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;
import java.security.CodeSource;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

public class UiPathBridge implements Runnable
{
    //
    //  The agentmain function is executed when the UiPathBridge is loaded by an agent injection 
    //
    public static void agentmain(String args, Instrumentation inst) throws Exception
    {
        // The agent argument string and the Instrumentation object are not used; injection takes
        // the same path as a normal launch.
        System.err.println("UiPathBridge loaded by agent injection");
        main(null);
    }
    
    public static void main(String arg[])
    {
        // The static initialiser has already run before any static method of this class executes,
        // so this reflects the native load result.
        if(nativeBridgeInterfaceLoaded == false)
        {
            System.err.println("main: native bridge not loaded!");
            return;
        }

        // The instance is not stored; the started thread holds it as its Runnable, and the hook
        // holds the inner ShutdownHook.
        UiPathBridge instance = new UiPathBridge();
    }
    
    public  UiPathBridge()
    {
        String javaVersion = System.getProperty("java.version");
        System.err.println("Java Version: " + javaVersion);

        Runtime rt = Runtime.getRuntime();

        // The hook is registered whether or not the library loaded; ShutdownHook.run checks the
        // flag itself before calling native code.
        ShutdownHook shutdownHook = new ShutdownHook();
        rt.addShutdownHook(new Thread(shutdownHook));

        // The constructor is public and can be reached without main, so the flag is checked again
        // here.
        if(nativeBridgeInterfaceLoaded == true)
        {
            System.err.println("UiPath Access Bridge started");

            // The thread executes the native run method declared below.
            new Thread(this, "UiPathBridgeThread").start();
        }
        else
            System.err.println("AccessBridge NOT started");
    }

    private class ShutdownHook implements Runnable {
        public void run() {

            System.err.println("***** shutdownHook: shutting down...");

            if(nativeBridgeInterfaceLoaded == true)
                javaShutdown();
            else
                System.err.println("No javaShutdown: accessBridge was NOT started");
        }
    }

    public void OnProductVersionChanged(String i_implVersionPath)
    {
		// A null path is logged and ignored here, whereas LoadNewBridgeImpl would throw
		// IllegalArgumentException for it.
		if (i_implVersionPath == null)
		{
	        System.err.println("ImplVersionPath is null");
	       	return;
		}
        
		System.err.println("OnProductVersionChanged called with: " + i_implVersionPath);
        LoadNewBridgeImpl(i_implVersionPath); 
    }
    
    private void LoadNewBridgeImpl(String i_jarPath)
    {
        System.err.println("LoadNewBridgeImpl jarpath: "+i_jarPath);

		if(i_jarPath == null)
		{
            System.err.println("LoadNewBridgeImpl: Invalid argument");
			throw new IllegalArgumentException();
		}

        // Keys are the exact path strings, so each path is loaded at most once per instance; a
        // failed load stores nothing and is retried on the next call.
        if(loadedImplementations.containsKey(i_jarPath))
        {
            System.err.println("LoadNewBridgeImpl use from CACHE: " + i_jarPath.toString());
            return;
        }

		try
        {
        	// If UiPathV8.jar is absent this is an empty array, and the lookup below then succeeds
        	// only if the parent loader can find the class.
        	URL[] jarUrl = createUrlArrayToJars(i_jarPath);
        	// Each directory gets its own loader, so classes from different directories stay
        	// separate; parent delegation still runs first.
        	URLClassLoader loader = new ImplementationClassLoader(jarUrl, this.getClass().getClassLoader());
			// Passing true runs the class's static initialisers; newInstance then calls its
			// no-argument constructor.
			Object impl = Class.forName("UiPathV8.UiPathBridgeImpl", true, loader).newInstance();
			loadedImplementations.put(i_jarPath, impl);
		}
		catch(Exception ex)
		{
			// Every exception ends here, so callers get no signal beyond this log line.
			System.err.println("LoadNewBridgeImpl exception: " + ex);
		}
	}

    private URL[] createUrlArrayToJars(String path) throws MalformedURLException
    {
        URL implementationURL = null;
        URL xmlApisURL = null;
        URL jaccessURL = null;

        File implementationJar = new File(path + "/UiPathV8.jar");
		if (implementationJar.exists())
		{
			implementationURL = implementationJar.toURL();
		}

		if (implementationURL == null)
		{
			System.err.println("Can't find implementation jar at path: " + path);
			URL[] urls = new URL[0];
			return urls;
		}

 		String javaVersion = System.getProperty("java.version");

 		File jaccessFile = null;
		File xmlApisFile = null;

		// Each check matches a whole release line, because versionCompare returns 0 once one
		// version runs out of tokens: "1.3.1" against "1.3" gives 0, while "17.0.1" against "1.5"
		// compares 17 with 1 and picks jaccess.jar.
		if(versionCompare(javaVersion, "1.2") == 0)
		{
			jaccessFile = new File(path + "/jaccess-1_2.jar");
			xmlApisFile = new File(path + "/xml-apis.jar");
		}
		else	if(versionCompare(javaVersion, "1.3") == 0)
		{
			jaccessFile = new File(path + "/jaccess-1_3.jar");
			xmlApisFile = new File(path + "/xml-apis.jar");
		}
		else	if(versionCompare(javaVersion, "1.4") == 0)
		{
			jaccessFile = new File(path + "/jaccess-1_4.jar");
		}
		else  if(versionCompare(javaVersion, "1.5") >= 0)
		{
			jaccessFile = new File(path + "/jaccess.jar");
		}

		// Only the 1.2 and 1.3 branches set xmlApisFile; a version below 1.2 leaves both files
		// null.
		if(xmlApisFile != null)
		{
			if(xmlApisFile.exists())
			{
				xmlApisURL = xmlApisFile.toURL();
				System.err.println("adding xml-apis.jar url: " + xmlApisURL);
			}
			else
			{
				System.err.println("Can't find xml-apis.jar in: " + path + ". Will use default xml-apis.jar if found in JRE");
			}
		}

		if(jaccessFile != null)
		{
			if(jaccessFile.exists())
			{
				jaccessURL = jaccessFile.toURL();
				System.err.println("adding jaccess.jar url: " + jaccessURL);
			}
			else
			{
				System.err.println("Can't find jaccess.jar in: " + path + ". Will use default jaccess.jar if found in JRE");
			}
		}

		// missing entries fall back to the implementation jar
		if(xmlApisURL == null)
		{
			xmlApisURL = implementationURL;
		}

		if(jaccessURL == null)
		{
			jaccessURL = implementationURL;
		}
    
        // A URLClassLoader searches its URLs in this order, so a class present in both the jaccess
        // jar and the implementation jar comes from the jaccess jar.
        URL[] urls =  new URL[] {jaccessURL, xmlApisURL, implementationURL};

        return urls;
    }
    
    //
    //  version compare so that higher versions are greater
    //
    public static int versionCompare(String str1, String str2)
    {
        List vals1 = new ArrayList();
        List vals2 = new ArrayList();
        int c = 0;
       
        // StringTokenizer treats each character of the delimiter string as a separator, so both
        // backslash and dot split tokens here.
        StringTokenizer stringTokenizer = new StringTokenizer(str1, "\\.");
        while(stringTokenizer.hasMoreTokens())
        {
            vals1.add(stringTokenizer.nextToken());
        }
        
        stringTokenizer = new StringTokenizer(str2, "\\.");
        while(stringTokenizer.hasMoreTokens())
        {
            vals2.add(stringTokenizer.nextToken());
        }

        // The empty loop body only advances c past the leading tokens that are equal as strings.
        for(c = 0; (c < vals1.size()) && (c < vals2.size()) && ( vals1.get(c).equals(vals2.get(c)) == true ); c++);

        // Both lists still have a token at c, so those tokens differ; for "1.8.0_292" and
        // "1.8.0_301", c is 2, both reduce to "0", and the result is 0.
        if( (c < vals1.size()) && (c < vals2.size()))
            // only the leading digits count, so that a suffix such as "17-ea" doesn't stop the parse
            return Integer.valueOf(((String) vals1.get(c)).replaceAll("\\D.*", "")).compareTo(Integer.valueOf(((String) vals2.get(c)).replaceAll("\\D.*", "")));
        else
        {
            // One list ran out first, so "1.8" and "1.8.0" compare as equal.
            return 0;
        }
    }
    
    //
    //  Loading version of the bridge dll
    //
    private static boolean loadUiPathBridgeInterfaceDll()
    {
        System.err.println("Loading UiPathBridgeInterface Dll");
        
        String libraryX86Name = "UiPathJavaBridgeV8";
        // Any OS whose name does not start with "Windows" gets the .dylib extension.
        String libraryFileExtension = ".dylib";
        String libraryName = libraryX86Name;

        String arh = System.getProperty("sun.arch.data.model");
        String osName = System.getProperty("os.name");
        boolean isWindows = (osName != null) && osName.startsWith("Windows");

        if(isWindows)
        {
            libraryFileExtension = ".dll";
            // A missing sun.arch.data.model property keeps the base name.
            if(arh != null && arh.equals("64"))
            {
                libraryName = libraryX86Name + "_x64";
            }
        }

        CodeSource source  = UiPathBridge.class.getProtectionDomain().getCodeSource();
        URL javaBridgeAbsolutePath = source.getLocation();
        // Strips the last path segment, so a jar at "/opt/app/lib/bridge.jar" gives
        // "/opt/app/lib"; a location ending in "/" loses only that slash.
        String normalizedJavaPath = GetParentPath(javaBridgeAbsolutePath.getPath());

        System.err.println("Java resources directory: " + normalizedJavaPath);

        // The first strategy that succeeds wins; the later ones are not tried.
        if(tryLoadFromPredefinedPaths(libraryName, normalizedJavaPath, libraryFileExtension, isWindows)==true)
            return true;
        if(tryLoadFromEnvVariable(libraryName, libraryFileExtension)==true)
            return true;
        if(tryLoadFromJavaPath(libraryName)==true)
            return true;

        System.err.println("Failed to load UiPathJavaBridge.");
        return false;
    }

    //Try to load library from predefined paths relative to the bridge jar location
    private static boolean tryLoadFromPredefinedPaths(String libraryName, String normalizedJavaPath, String libraryFileExtension, boolean isWindows)
    {
        System.err.println("tryLoadFromPredefinedPaths");

        String JAVA_8_ENV = "/ext";

        // For a jar in "/a/lib/ext", this tries "/a/lib/ext/../../bin/", which canonicalises to
        // "/a/bin/".
        if (normalizedJavaPath.endsWith(JAVA_8_ENV) && loadUiPathBridgeDll(libraryName, normalizedJavaPath, "../../bin/", libraryFileExtension))
            return true;

        if (loadUiPathBridgeDll(libraryName, normalizedJavaPath, "../", libraryFileExtension))
            return true;

        if (loadUiPathBridgeDll(libraryName, normalizedJavaPath, "", libraryFileExtension))
            return true;

        if (loadUiPathBridgeDll(libraryName, getPortablePackagePath(normalizedJavaPath, isWindows), "", libraryFileExtension))
            return true;

        return false;
    }

    private static String getPortablePackagePath(String normalizedJavaPath, boolean isWindows)
    {    	
        // Goes up two directories from the jar's directory: "/p/tools/java" gives "/p/tools", then
        // "/p", then "/p/native/win-x64" on Windows.
        String toolsParentPath = GetParentPath(normalizedJavaPath);
        if (toolsParentPath == null)
        {
            System.err.println("Tools path is null");
            return "";
        }
        System.err.println("Tools path is: " + toolsParentPath);

        String uiPathParentPath = GetParentPath(toolsParentPath);
        if (uiPathParentPath == null)
        {
            System.err.println("Package path is null");
            return "";
        }
        System.err.println("Package path is: " + uiPathParentPath);

        String nativesPath = uiPathParentPath + "/native";

        String subfolder = "";
        if (isWindows) {
            subfolder = "/win-x64";
        }
        else {
            // Every non-Windows OS gets an osx subfolder, chosen only by whether os.arch is
            // "aarch64".
            String arch = System.getProperty("os.arch");
            if (arch != null && arch.equals("aarch64"))
                subfolder = "/osx-arm64";
            else
                subfolder = "/osx-x64";
        }

        return nativesPath + subfolder;
    }

    //Try to load library from path specified using UIPATH_JB_PATH env variable
    private static boolean tryLoadFromEnvVariable(String libraryName, String libraryFileExtension)
    {
        System.err.println("tryLoadFromEnvVariable");
        // This is a plain string comparison: "17.0.1" passes because '7' sorts after '.', and
        // "1.8.0" passes because '8' sorts after '6'.
        boolean jre16OrLater = System.getProperty("java.version").compareTo("1.6")>=0;
        if(jre16OrLater)
        {
            String envPath = System.getenv("UIPATH_JB_PATH");
            if(envPath != null && envPath.length() > 0)
            {
                // Adds a trailing slash so the file name is joined as a path segment.
                if(envPath.charAt(envPath.length()-1) != '/') envPath += "/";
                String dllPath = envPath + libraryName + libraryFileExtension;
                try
                {
                    // System.load needs an absolute file path, so the variable must hold an
                    // absolute directory.
                    System.load(dllPath);
                    System.err.println("UiPathJavaBridge DLL loaded from: " + dllPath);
                    return true;
                }
                catch(UnsatisfiedLinkError e)
                {
                    System.err.println("loadUiPathBridgeDll - " + e);
                    return false;
                }
            }
        }
        return false;
    }

    //Try to load library from path specified using java.library.path java property
    private static boolean tryLoadFromJavaPath(String libraryName)
    {
        System.err.println("tryLoadFromJavaPath");
        try
        {
            // loadLibrary maps the bare name to the platform's file name and searches
            // java.library.path.
            System.loadLibrary(libraryName);
            System.err.println("UiPathJavaBridge DLL loaded from system search path");
            return true;
        }
        catch(UnsatisfiedLinkError e)
        {
            System.err.println("loadUiPathBridgeDll - " + e);
            return false;
        }
    }
    
    private static boolean loadUiPathBridgeDll(String libraryName, String normalizedJavaPath, String bundledPathPrefix, String libraryFileExtension)
    {
        String separator = "/";

        try
        {
            // Segments such as "../" stay in the string until getCanonicalPath resolves them
            // below; that call may throw IOException, which is caught.
            String bundledPath = normalizedJavaPath + separator + bundledPathPrefix;

            String dllPath = bundledPath + libraryName + libraryFileExtension;
            File dllFile = new File(dllPath);
            String absoluteDllPath = dllFile.getCanonicalPath();

            // The jar location comes from a URL path, where spaces appear as %20; only that escape
            // is turned back into a space.
            String cleanDllPath = ReplaceAll(absoluteDllPath, "%20", " ");
            System.load(cleanDllPath);
            System.err.println("UiPathJavaBridge Interface DLL loaded from: " + cleanDllPath);
            return true;
        }
        catch(java.io.IOException e)
        {
            System.err.println("loadUiPathBridgeDll - " + e);
            return false;
        }
        catch(java.lang.UnsatisfiedLinkError e)
        {
            System.err.println("loadUiPathBridgeDll - " + e);
            return false;
        }
    }

    private static int IndexOf(StringBuffer strb, String searchStr) {
        // Copies the whole buffer to a String on each call.
        return strb.substring(0).indexOf(searchStr);
    }

    /**
     * Replaces literal text, not a regular expression, and rescans from the start after each
     * replacement; a null or empty search string returns the input unchanged.
     */
    private static String ReplaceAll(String str, String searchStr,      String replacementStr) {
        if ((searchStr == null) || (searchStr.equals(""))) {
            return str;
        }
        int searchStrLength = searchStr.length();
        StringBuffer sb = new StringBuffer(str);
        for (int index; ((index = IndexOf(sb, searchStr)) != -1); ){
            sb.replace(index, (index + searchStrLength), replacementStr);
        }
        return sb.substring(0);
    }

    /**
     * Both methods are bound from the library loaded by the static initialiser; calling them when
     * loading failed would throw UnsatisfiedLinkError.
     */
    public native void javaShutdown();
    public native void run();

    /**
     * Returns the text before the last "/", or the path unchanged when it has no slash; "/a" gives
     * "", and a null path is caught here and returned as null.
     */
    private static String GetParentPath(String path)
    {
        try
        {
            int index = path.lastIndexOf("/");
            if(index != -1)
                return path.substring(0, index);
        }
        catch(Exception ex)
        {
            System.err.println(ex.getMessage());
        }

        return path;

    }


    /**
     * Maps each implementation directory path to its UiPathV8.UiPathBridgeImpl instance; the map
     * keeps the instance and its loader reachable.
     */
    private Hashtable loadedImplementations = new Hashtable();
    /**
     * Written only by the static initialiser below and read by every entry point.
     */
    private static boolean nativeBridgeInterfaceLoaded = false;


    /* load the native UiPathJavaBridge library before the bridge is used */
    static
    {
        // Runs once, at class initialisation; an exception thrown out of any load attempt ends the
        // remaining attempts and leaves the flag false.
        AccessController.doPrivileged(
                new PrivilegedAction() {
                    public Object run() {
                        try {

                            nativeBridgeInterfaceLoaded = loadUiPathBridgeInterfaceDll();
                        } catch(Exception e) {

                            nativeBridgeInterfaceLoaded = false;

                            System.err.println(e.getMessage());
                            e.printStackTrace();
                        }

                        return null;
                    }
                }
        );
    }

}
