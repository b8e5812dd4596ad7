/*
 * Activity that hosts one LocalFileFragment in R.id.container and gives it the DISK value from the
 * launching intent as its argument. Back presses go to the fragment first, through IBackPress, and
 * the activity's own back handling runs only when the fragment does not handle them.
 */
package com.ixrevia.hibackup.localfile;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixrevia.hibackup.R;
import com.ixrevia.hibackup.utils.StatusBarUtil;
import com.ixrevia.hibackup.view.IBackPress;

public class LocalFileActivity extends FragmentActivity {

    private Fragment localFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_file);
        StatusBarUtil.setStatusBarColor(this, R.color.back_ground);
        initData();
    }

    private void initData() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // After a recreation the fragment manager has restored the fragment, which is taken up
        // here; on a fresh onCreate there is none, so the fragment is created and added.
        localFragment = fm.findFragmentById(R.id.container);
        if (localFragment == null) {
            localFragment = new LocalFileFragment();
            transaction.add(R.id.container,localFragment);

        }else {
            // A restored fragment that is still attached is only shown; a detached one is added
            // again to the container.
            if (localFragment.isAdded()) {
                transaction.show(localFragment);
            } else {
                transaction.add(R.id.container, localFragment);
            }
        }
        // The DISK extra is forwarded as a string argument; if the intent has no such extra, null
        // is stored.
        Bundle bundle = new Bundle();
        bundle.putString(LocalFileFragment.DISK, getIntent().getStringExtra(LocalFileFragment.DISK));

        localFragment.setArguments(bundle);
        // Committing with state loss allowed means the transaction does not throw if the
        // activity's state has already been saved.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        // The fragment must implement IBackPress, and a true result means the fragment used the
        // back press itself.
        if (!((IBackPress) localFragment).onBackPress()) {
            super.onBackPressed();
        }
    }
}
