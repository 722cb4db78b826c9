// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.schedule.api;

public enum JobType {
	BIZ, REALTIME
}
