/*
 * Stand-in for the action-bar support library's ActionBar, which no registry serves: it hands on to
 * the activity's native action bar (tab navigation included).
 */
package android.support.v4.app;

public class ActionBar {
    public static final int NAVIGATION_MODE_TABS = android.app.ActionBar.NAVIGATION_MODE_TABS;

    /** Gets the tab changes of a tab. The transaction is always null here. */
    public interface TabListener {
        void onTabSelected(Tab tab, FragmentTransaction ft);

        void onTabUnselected(Tab tab, FragmentTransaction ft);

        void onTabReselected(Tab tab, FragmentTransaction ft);
    }

    /** A tab, backed by a native tab. */
    public static class Tab {
        final android.app.ActionBar.Tab mTab;

        Tab(android.app.ActionBar.Tab tab) {
            mTab = tab;
            tab.setTag(this);
        }

        public Tab setText(CharSequence text) {
            mTab.setText(text);
            return this;
        }

        public Tab setTabListener(final TabListener listener) {
            mTab.setTabListener(new android.app.ActionBar.TabListener() {
                @Override
                public void onTabSelected(android.app.ActionBar.Tab tab, android.app.FragmentTransaction ft) {
                    listener.onTabSelected(Tab.this, null);
                }

                @Override
                public void onTabUnselected(android.app.ActionBar.Tab tab, android.app.FragmentTransaction ft) {
                    listener.onTabUnselected(Tab.this, null);
                }

                @Override
                public void onTabReselected(android.app.ActionBar.Tab tab, android.app.FragmentTransaction ft) {
                    listener.onTabReselected(Tab.this, null);
                }
            });
            return this;
        }

        public void select() {
            mTab.select();
        }

        public int getPosition() {
            return mTab.getPosition();
        }
    }

    private final android.app.ActionBar mBar;

    ActionBar(android.app.ActionBar bar) {
        mBar = bar;
    }

    private static Tab wrap(android.app.ActionBar.Tab tab) {
        return tab == null ? null : (Tab) tab.getTag();
    }

    public void setDisplayUseLogoEnabled(boolean useLogo) {
        mBar.setDisplayUseLogoEnabled(useLogo);
    }

    public void setDisplayShowTitleEnabled(boolean showTitle) {
        mBar.setDisplayShowTitleEnabled(showTitle);
    }

    public void setNavigationMode(int mode) {
        mBar.setNavigationMode(mode);
    }

    public Tab newTab() {
        return new Tab(mBar.newTab());
    }

    public void addTab(Tab tab) {
        mBar.addTab(tab.mTab);
    }

    public Tab getTabAt(int index) {
        return wrap(mBar.getTabAt(index));
    }

    public Tab getSelectedTab() {
        return wrap(mBar.getSelectedTab());
    }

    public int getSelectedNavigationIndex() {
        return mBar.getSelectedNavigationIndex();
    }

    public void hide() {
        mBar.hide();
    }

    public void show() {
        mBar.show();
    }
}
