// Stand-in for UiPath's UiPathV8.UiPathBridgeImpl, found in UiPathV8.jar of a product version's folder,
// which ships with the UiPath robot. It only says that it was created, and from which URLs.
package UiPathV8;

import java.net.URLClassLoader;
import java.util.Arrays;

public class UiPathBridgeImpl
{
	public UiPathBridgeImpl()
	{
		ClassLoader loader = getClass().getClassLoader();
		System.err.println("UiPathV8.UiPathBridgeImpl created by " + loader.getClass().getName() + " from " + Arrays.asList(((URLClassLoader) loader).getURLs()));
	}
}
