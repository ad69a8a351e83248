package com.garsavex.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.garsavex.R;
import com.garsavex.activities.fragments.MapFragment;
import com.garsavex.helpers.TwLog;

/**
 * Hosts a single MapFragment and passes the intent extras (MapFragment.KEY_*) to it as its
 * arguments. The fragment brings its own app bar, so this screen has no toolbar of its own.
 */
public class MapActivity extends AbstractFragmentActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.common_fragment_container_layout);

        final FragmentManager fm = getSupportFragmentManager();
        final String fragmentTag = MapFragment.class.getSimpleName();
        // After recreation the fragment is found again by its tag, so it is added only once.
        Fragment fragment = fm.findFragmentByTag(fragmentTag);

        if (fragment == null)
        {
            try
            {
                fragment = MapFragment.class.newInstance();
                fragment.setArguments(getIntent().getExtras());
                fm.beginTransaction().add(R.id.FragmentActivity_FragmentContainer, fragment, fragmentTag).commit();
                fm.executePendingTransactions();
            }
            catch (InstantiationException e)
            {
                TwLog.v(getClass(), "Failed to instantiate fragment, constructor not accessible!");
                e.printStackTrace();
            }
            catch (IllegalAccessException e)
            {
                TwLog.v(getClass(), "Failed to instantiate fragment, method or field not accessible!");
                e.printStackTrace();
            }
        }
    }
}
