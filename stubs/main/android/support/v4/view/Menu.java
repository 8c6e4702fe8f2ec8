/*
 * Stand-in for the support library's action-bar Menu type, which no registry serves: the platform's
 * menu seen under this type (see FragmentActivity).
 */
package android.support.v4.view;

public interface Menu extends android.view.Menu {
}
