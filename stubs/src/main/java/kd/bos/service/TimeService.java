// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.service;

/** Gives filters the current time; callers only create it and hand it to the filter builder. */
public class TimeService {
}
