/*
 * Shows one list of activities for a student and semester, using settings that newInstance packs
 * into arguments and onCreate unpacks. onViewCreated builds an ActivityDayAdapter over
 * activityList and passes it those settings, the host's listener and two row handlers. In
 * field-trip mode, selecting a registered row opens PDFConfirmActivity. A changed row or a
 * pull-to-refresh asks the host to reload. The host activity must implement
 * OnFragmentInteractionListener, which onAttach enforces and onDetach clears.
 */
package com.briralix.chris.concordian;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.briralix.chris.concordian.entities.ActivityModel;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link ActivityDayFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link ActivityDayFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ActivityDayFragment extends Fragment {
    // the fragment initialization argument keys
    private static final String ARG_PARAM_semesterKey = "semesterKey";
    private static final String ARG_PARAM_studentId = "studentId";
    private static final String ARG_PARAM_module = "module";
    private static final String ARG_PARAM_type = "type";
    private static final String ARG_PARAM_showCost = "showCost";
    private static final String ARG_PARAM_activityKey = "activityKey";
    private static final String ARG_PARAM_subject = "subject";
    private static final String ARG_PARAM_teacherId = "teacherId";
    private static final String ARG_PARAM_hideSeat = "hideSeat";
    private static final String ARG_PARAM_hideWaiting = "hideWaiting";
    private static final String ARG_PARAM_isFieldTrip = "isFieldTrip";
    private static final String ARG_PARAM_studentCode = "studentCode";
    private static final String ARG_PARAM_studentKey = "studentKey";

    ListView mListView;
    /**
     * Passed to the host in onFragmentShow; this class never assigns it, so it stays 0 unless
     * other code sets it.
     */
    int index;
    ActivityDayAdapter mActivityDayAdapter;
    protected View mView;
    /**
     * Public so other code can fill it; it is passed to the adapter constructor, and its size at
     * view creation decides whether the empty message shows.
     */
    public List activityList = new ArrayList();
    /**
     * Passed to the adapter alongside activityList; this class never reads it itself.
     */
    public List allActivityList = new ArrayList();

    public String mSemesterKey;
    public String mStudentId;
    public String mStudentCode;
    public String mModule;
    public String mType;
    public String mTeacherId;
    public String mSubject;
    /**
     * Boxed flags filled from getBoolean, which gives false for a missing key; they remain null
     * when the fragment has no arguments.
     */
    public Boolean mShowCost;
    public String mActivityKey;
    public Boolean mHideSeat;
    public Boolean mHideWaiting;
    public Boolean mIsFieldTrip;
    public String mStudentKey;

    /**
     * The host activity acting as listener; it is set in onAttach and cleared in onDetach, so
     * every use checks for null.
     */
    private OnFragmentInteractionListener mListener;

    public ActivityDayFragment() {
        // Empty constructor required for fragment subclasses
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment ActivityDayFragment.
     */
    public static ActivityDayFragment newInstance(String semesterKey, String studentId,
                                                  String module, String type,
                                                  Boolean showCost, String subject,
                                                  String activityKey,
                                                  String teacherId,
                                                  Boolean hideSeat,
                                                  Boolean hideWaiting,
                                                  Boolean isFieldTrip,
                                                  String studentKey) {
        // Settings go into a Bundle rather than constructor parameters, so the framework can
        // recreate the fragment through the empty constructor and still restore them.
        ActivityDayFragment fragment = new ActivityDayFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM_semesterKey, semesterKey);
        args.putString(ARG_PARAM_studentId, studentId);
        args.putString(ARG_PARAM_module, module);
        args.putString(ARG_PARAM_type, type);
        args.putBoolean(ARG_PARAM_hideWaiting, hideWaiting);
        args.putBoolean(ARG_PARAM_showCost, showCost);
        args.putString(ARG_PARAM_subject, subject);
        args.putString(ARG_PARAM_studentKey, studentKey);
        args.putString(ARG_PARAM_activityKey, activityKey);
        args.putString(ARG_PARAM_teacherId, teacherId);
        args.putBoolean(ARG_PARAM_hideSeat, hideSeat);
        args.putBoolean(ARG_PARAM_isFieldTrip, isFieldTrip);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads back each key newInstance wrote; a missing String key yields null and a missing
        // boolean key yields false.
        if (getArguments() != null) {
            mSemesterKey = getArguments().getString(ARG_PARAM_semesterKey);
            mStudentId = getArguments().getString(ARG_PARAM_studentId);
            mModule = getArguments().getString(ARG_PARAM_module);
            mType = getArguments().getString(ARG_PARAM_type);
            mShowCost = getArguments().getBoolean(ARG_PARAM_showCost);
            mActivityKey = getArguments().getString(ARG_PARAM_activityKey);
            mSubject = getArguments().getString(ARG_PARAM_subject);
            mTeacherId = getArguments().getString(ARG_PARAM_teacherId);
            mHideSeat = getArguments().getBoolean(ARG_PARAM_hideSeat);
            mHideWaiting = getArguments().getBoolean(ARG_PARAM_hideWaiting);
            mIsFieldTrip = getArguments().getBoolean(ARG_PARAM_isFieldTrip);
            mStudentKey = getArguments().getString(ARG_PARAM_studentKey);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself; the view is also kept in mView.
        mView = inflater.inflate(R.layout.fragment_activity_day, container, false);
        return mView;
    }


    // Notifies the listener on every visibility change
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Fires for both true and false, and the host receives only index, never isVisibleToUser.
        if (mListener != null) {
            mListener.onFragmentShow(index);
        }
    }

    TextView mEmptyTextView;

    @Override
    public void onViewCreated(View inflateView, Bundle savedInstanceState) {
        super.onViewCreated(inflateView, savedInstanceState);
        // Set the adapter

        mListView = (ListView) inflateView.findViewById(R.id.listview);
        mEmptyTextView = (TextView) inflateView.findViewById(R.id.textViewEmpty);

        // The adapter receives the fragment's settings, the host intent's admin extra (false when
        // absent), both row lists and two callbacks; mListener is already set here because
        // onAttach runs before onViewCreated.
        mActivityDayAdapter = new ActivityDayAdapter(getContext(), activityList, mSemesterKey, mStudentId,
                new ActivityDayAdapter.SelectRowHandler() {
                    @Override
                    public void onSelected(ActivityModel activityModel) {
                        // Only a field-trip fragment reacts to taps, and only on rows with
                        // isRegister set; any other tap does nothing here.
                        if (mIsFieldTrip && activityModel.isRegister) {

                            String activityTimeKey = activityModel.key;
                            String activityKey = activityModel.key;
                            // The row key always travels as activityTimeKey, while key is replaced
                            // by the fragment's activityKey when that is non-empty: row key A with
                            // mActivityKey B sends key B and activityTimeKey A; with a null or
                            // empty mActivityKey, both are A.
                            if (mActivityKey != null && mActivityKey.length() > 0) {
                                activityKey = mActivityKey;
                            }

                            Intent intent = new Intent(getActivity(), PDFConfirmActivity.class);
                            intent.putExtra("key", activityKey);
                            intent.putExtra("title", activityModel.title);
                            intent.putExtra("type", activityModel.type);
                            intent.putExtra("studentId", mStudentId);

                            intent.putExtra("module", mModule);
                            intent.putExtra("semesterKey", mSemesterKey);
                            // isAdmin mirrors the admin extra of the host activity's own intent
                            // and defaults to false.
                            intent.putExtra("isAdmin", getActivity().getIntent().getBooleanExtra("admin", false));
                            intent.putExtra("translator", false);

                            intent.putExtra("teacherId", mTeacherId);
                            intent.putExtra("subject", mSubject);
                            intent.putExtra("studentKey", mStudentKey);
                            intent.putExtra("activityTimeKey", activityTimeKey);

                            // This path always sends translator as false and viewOnly as true.
                            intent.putExtra("viewOnly", true);

                            // The full row object goes through the Concordian singleton rather
                            // than the intent; it is stored before startActivity, so it is in
                            // place when the new screen starts.
                            Concordian.getInstance().activityModel = activityModel;

                            getActivity().startActivity(intent);
                        }
                    }
                }, new ActivityDayAdapter.ChangeRowHandler() {
                    @Override
                    public void onChanged(ActivityModel activityModel) {
                        // Any row change asks the host for a reload with -1 instead of a row
                        // position, and the changed model is not passed on.
                        if (mListener != null) {
                            mListener.onNeedReloadStudentActivity(-1);
                        }
                    }
                }, getActivity().getIntent().getBooleanExtra("admin", false), mModule, allActivityList,
                mType, mShowCost, mSubject, mTeacherId, mActivityKey, mHideSeat, mHideWaiting, mIsFieldTrip, mStudentKey);

        // The adapter also gets the empty-message view; its starting visibility is set below.
        mActivityDayAdapter.mEmptyTextView = mEmptyTextView;

        mListView.setAdapter(mActivityDayAdapter);
        // The adapter gets its own copy of the listener reference at this point; onDetach clears
        // only the fragment's field.
        mActivityDayAdapter.mListener = mListener;

        swipeRefreshLayout = inflateView.findViewById(R.id.swiperefresh);

        // The empty message is chosen from activityList's size at view creation: zero rows shows
        // it, and one or more rows hides it.
        if (activityList.size() == 0) {
            mEmptyTextView.setVisibility(View.VISIBLE);
        } else {
            mEmptyTextView.setVisibility(View.GONE);
        }

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (mListener != null) {
                    mListener.onNeedReloadAllData();
                }
                // The spinner stops right after the reload is requested, without waiting for the
                // host to finish.
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Forwards the given Uri to the host when one is attached; otherwise the Uri is dropped.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws a RuntimeException that names the context when the host lacks the listener, so
        // the later null checks only guard the detached state.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that callbacks arriving after detach, such as a late refresh, skip the host.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
        /**
         * Called on each visibility hint with the fragment's index.
         */
        void onFragmentShow(int position);
        void onNeedReloadAllData();
        /**
         * Receives -1 from this fragment's row-change handler.
         */
        void onNeedReloadStudentActivity(int index);
    }
}
