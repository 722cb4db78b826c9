// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.form.control;

/** A control of a form, found by its key. */
public class Control {
}
