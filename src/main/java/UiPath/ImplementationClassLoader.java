/*
 * A URLClassLoader that loads classes from the given URLs through its parent and gives every class
 * it defines from any code source a permission set holding AllPermission.
 */
package UiPath;

import java.net.URL;
import java.net.URLClassLoader;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.Permissions;

public class ImplementationClassLoader
	extends URLClassLoader
{
	public ImplementationClassLoader(URL[] loadPaths, ClassLoader parent)
	{
		super(loadPaths, parent);
	}
	
	protected PermissionCollection getPermissions(CodeSource codeSource) 
	{
        Permissions perms = new Permissions();
        perms.add(new AllPermission());
        return(perms); 
}
}
