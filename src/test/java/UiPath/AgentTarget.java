package UiPath;

// A running Java program for UiPathBridgeIT to inject the bridge into: it waits until its input closes.
public class AgentTarget
{
	public static void main(String[] args) throws Exception
	{
		// UiPathBridgeIT reads exactly these eight bytes, "waiting" and newline, before attaching.
		System.out.println("waiting");
		while (System.in.read() != -1);
	}
}
