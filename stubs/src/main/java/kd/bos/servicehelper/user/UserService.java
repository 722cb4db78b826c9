// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.servicehelper.user;

/** Gives filters the current user; callers only create it and hand it to the filter builder. */
public class UserService {
}
