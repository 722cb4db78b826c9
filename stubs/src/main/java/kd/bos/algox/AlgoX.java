// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.algox;

public class AlgoX {
	public static JobSession createSession(String name, String title) {
		return new JobSession(name, title);
	}
}
