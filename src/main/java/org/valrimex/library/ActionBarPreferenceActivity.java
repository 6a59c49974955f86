package org.valrimex.library;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;

/**
 * A framework PreferenceActivity that gets an AppCompat action bar with an up arrow through an
 * AppCompatDelegate, so it needs an AppCompat theme. Subclasses inflate their screens in onCreate
 * and wire them up in postProcess, which runs once, on the first onStart that has a screen.
 */
@SuppressWarnings("deprecation")
public class ActionBarPreferenceActivity extends PreferenceActivity {
    private AppCompatDelegate delegate;
    private boolean postProcessed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getDelegate().getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Called once after the subclass's onCreate, before the rest of its onStart. Not called when
     * no screen was inflated.
     */
    public void postProcess() {
    }

    /**
     * Makes the screen inflated afterwards read and write the named preferences file.
     */
    public void setSharedPreferencesName(String name) {
        getPreferenceManager().setSharedPreferencesName(name);
    }

    @Override
    protected void onStart() {
        super.onStart();
        getDelegate().onStart();
        if (!postProcessed && getPreferenceScreen() != null) {
            postProcessed = true;
            postProcess();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        getDelegate().setTitle(title);
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }

    @Override
    public void setContentView(int layoutResID) {
        getDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().addContentView(view, params);
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu();
    }

    private AppCompatDelegate getDelegate() {
        if (delegate == null)
            delegate = AppCompatDelegate.create(this, null);
        return delegate;
    }
}
