/*
 * setNestedFragmentType must run before the dialog is shown, since it replaces the arguments that
 * onViewCreated later reads. When the view is created, the child fragment manager is checked
 * first: after recreation it already holds the restored nested fragment. Only when it holds none
 * is a new fragment instantiated from the stored class and arguments and added synchronously.
 * mNestedFragment caches that lookup and is cleared with the view.
 */
package com.garsavex.activities.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garsavex.R;
import com.garsavex.activities.dialogs.AbstractDialogFragment;

/**
 * Dialog that hosts one nested fragment in its own view. The nested fragment's type and arguments
 * are kept in this fragment's arguments, so the nested fragment is rebuilt after recreation.
 * Nested fragments close the dialog through {@code ((ContainerDialogFragment) getParentFragment()).dismiss()}.
 */
public class ContainerDialogFragment extends AbstractDialogFragment {

    private static final String ARG_NESTED_FRAGMENT_TYPE = "ContainerDialogFragment_NestedFragmentType";
    private static final String ARG_NESTED_FRAGMENT_ARGUMENTS = "ContainerDialogFragment_NestedFragmentArguments";

    private Fragment mNestedFragment;

    /**
     * Any arguments set earlier are replaced. The class is stored as a Serializable and the nested
     * arguments are kept as a separate bundle.
     */
    public void setNestedFragmentType(Class<? extends Fragment> type, Bundle arguments) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_NESTED_FRAGMENT_TYPE, type);
        args.putBundle(ARG_NESTED_FRAGMENT_ARGUMENTS, arguments);
        setArguments(args);
    }

    /**
     * @return the nested fragment, or null while it has not been added yet
     */
    public Fragment getNestedFragment() {
        // Looked up lazily because the field is null before onViewCreated and after onDestroyView.
        // isAdded avoids asking the child fragment manager while the dialog is detached.
        if (mNestedFragment == null && isAdded()) {
            mNestedFragment = getChildFragmentManager().findFragmentById(R.id.ContainerDialogFragment_Container);
        }
        return mNestedFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No title area, so the dialog shows only the container layout.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_new_container_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mNestedFragment = getChildFragmentManager().findFragmentById(R.id.ContainerDialogFragment_Container);
        if (mNestedFragment == null) {
            Bundle args = getArguments();
            @SuppressWarnings("unchecked")
            Class<? extends Fragment> type = (Class<? extends Fragment>) args.getSerializable(ARG_NESTED_FRAGMENT_TYPE);
            mNestedFragment = Fragment.instantiate(getActivity(), type.getName(), args.getBundle(ARG_NESTED_FRAGMENT_ARGUMENTS));
            // commitNow adds the fragment before onViewCreated returns, so getNestedFragment finds
            // it at once.
            getChildFragmentManager().beginTransaction()
                    .add(R.id.ContainerDialogFragment_Container, mNestedFragment)
                    .commitNow();
        }
    }

    @Override
    public void onDestroyView() {
        // Dropped with the view; getNestedFragment looks it up again while the dialog is added.
        mNestedFragment = null;
        super.onDestroyView();
    }
}
