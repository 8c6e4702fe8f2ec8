/*
 * Stand-in for the support library's FragmentTransaction, which no registry serves: a list of
 * fragment operations that FragmentManager runs once committed.
 */
package android.support.v4.app;

import java.util.ArrayList;
import java.util.List;

public class FragmentTransaction {
    static final int ADD = 1;
    static final int REMOVE = 2;
    static final int ATTACH = 3;
    static final int DETACH = 4;
    static final int SHOW = 5;
    static final int HIDE = 6;

    static final class Op {
        final int cmd;
        final Fragment fragment;

        Op(int cmd, Fragment fragment) {
            this.cmd = cmd;
            this.fragment = fragment;
        }
    }

    private final FragmentManager mManager;
    final List<Op> mOps = new ArrayList<Op>();

    FragmentTransaction(FragmentManager manager) {
        mManager = manager;
    }

    private FragmentTransaction op(int cmd, Fragment fragment) {
        mOps.add(new Op(cmd, fragment));
        return this;
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment, String tag) {
        fragment.mContainerId = containerViewId;
        if (fragment.mId == 0) {
            fragment.mId = containerViewId;
        }
        fragment.mTag = tag;
        return op(ADD, fragment);
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment) {
        return add(containerViewId, fragment, null);
    }

    public FragmentTransaction remove(Fragment fragment) {
        return op(REMOVE, fragment);
    }

    public FragmentTransaction attach(Fragment fragment) {
        return op(ATTACH, fragment);
    }

    public FragmentTransaction detach(Fragment fragment) {
        return op(DETACH, fragment);
    }

    public FragmentTransaction show(Fragment fragment) {
        return op(SHOW, fragment);
    }

    public FragmentTransaction hide(Fragment fragment) {
        return op(HIDE, fragment);
    }

    /** Runs the operations on the main thread soon; throws once the activity has saved its state. */
    public int commit() {
        if (mManager.mStateSaved) {
            throw new IllegalStateException("Can not perform this action after onSaveInstanceState");
        }
        return commitAllowingStateLoss();
    }

    public int commitAllowingStateLoss() {
        mManager.enqueue(this);
        return 0;
    }
}
