// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.schedule.form.event;

/** A click on a menu item of a running task's entry. */
public class ItemClickEventArgs {
}
