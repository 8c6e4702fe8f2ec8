/*
 * Stand-in for the support library's ListFragment, which no registry serves: a fragment whose view
 * holds the list @android:id/list.
 */
package android.support.v4.app;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class ListFragment extends Fragment {
    private ListAdapter mAdapter;

    public ListView getListView() {
        return (ListView) mView.findViewById(android.R.id.list);
    }

    public void setListAdapter(ListAdapter adapter) {
        mAdapter = adapter;
        if (mView != null) {
            getListView().setAdapter(adapter);
        }
    }

    public void onListItemClick(ListView l, View v, int position, long id) {
    }

    @Override
    void onViewReady(View view) {
        final ListView list = getListView();
        if (mAdapter != null) {
            list.setAdapter(mAdapter);
        }
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                onListItemClick(list, v, position, id);
            }
        });
    }
}
