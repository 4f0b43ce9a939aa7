/*
 * Shows a three-column grid of icons from Concordian.getIconLists under its own toolbar and hands
 * the tapped icon back to a listener. The host must be an AppCompatActivity, since onCreateView
 * installs the toolbar as its support action bar with an up arrow. The host must also call
 * setInterface before a tap has any effect. Both a tap with a listener set and the up arrow pop
 * the fragment back stack.
 */
package com.briralix.chris.concordian;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.briralix.chris.concordian.adapter.IconAdapter;
import com.briralix.chris.concordian.entities.IconFile;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link SelectIconFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SelectIconFragment extends Fragment {
    private static final String TAG = "SelectIconFragment";

    private AppCompatActivity activity;
    private String[] iconName;

    private OnFragmentInteractionListener mListener;

    private RecyclerView recyclerView;

    public SelectIconFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment SelectIconFragment.
     */
    public static SelectIconFragment newInstance() {
        SelectIconFragment fragment = new SelectIconFragment();
        // The arguments Bundle is empty, so onCreate finds nothing to read.
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_select_icon, container, false);

        Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(Color.parseColor("#37A8FB"));


        activity = ((AppCompatActivity) getActivity());
        // Replaces the activity's action bar with this toolbar. setHasOptionsMenu below lets the
        // up arrow reach onOptionsItemSelected.
        activity.setSupportActionBar(toolbar);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setHasOptionsMenu(true);

        initRecyclerView(v);

        return v;
    }

    public void initRecyclerView(View view) {
        IconAdapter adapter = new IconAdapter(getContext(), Concordian.getIconLists(getContext()));
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        GridLayoutManager mLayoutManager = new GridLayoutManager(getContext(), 3);
        // Shifts any children already attached down by 20 pixels.
        mLayoutManager.offsetChildrenVertical(20);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(adapter);
        adapter.addInteraction(new IconAdapter.OnClickListener() {
            @Override
            public void onClick(IconFile icFile, int pos) {
                // Without a listener a tap does nothing and the fragment stays. With one, the icon
                // and its file name are passed on before the back stack is popped.
                if (mListener != null){
                    mListener.onIconSelected(icFile, icFile.getFileName());
                    getFragmentManager().popBackStack();
                }

            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home){
            getActivity().getSupportFragmentManager().popBackStack();
        }
        // Returns true for every item, so no menu selection falls through to other handlers.
        return true;
    }

    /**
     * The listener is held only in this field, not in the arguments, so a fragment recreated
     * through the empty constructor has none until this is called again.
     */
    public void setInterface(OnFragmentInteractionListener listener) {
        mListener = listener;
    }

    public interface OnFragmentInteractionListener {
        void onIconSelected(IconFile file, String name);
    }

}
