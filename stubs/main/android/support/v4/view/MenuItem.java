/*
 * Stand-in for the support library's action-bar MenuItem type, which no registry serves: the
 * platform's menu item seen under this type (see FragmentActivity).
 */
package android.support.v4.view;

public interface MenuItem extends android.view.MenuItem {
}
