// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.form;

/** Told when a shown form closes; no headless form closes. */
public class CloseCallBack {
}
