/*
 * Hosts the diary screens, swapping a log, an add form and an import screen inside one container.
 * It keeps the toolbar title, the toolbar action text and the floating action menu in step with
 * whichever screen is shown. Every screen change goes through showFragment, which uses each
 * fragment's simple class name as both its tag and its back-stack name, so returning to a screen
 * pops back to its existing entry. The log's current day becomes the add form's start date, and a
 * finished download refreshes the log only while it is visible.
 */
package com.tordafen.diary;

import app.diary.listeners.FabMenuToggleListener;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.github.clans.fab.FloatingActionMenu;
import com.tordafen.FetchDataActivity;
import com.tordafen.R;
import com.tordafen.Utils;
import com.tordafen.diary.Import.ImportFragment;
import com.tordafen.diary.add.AddFragment;
import com.tordafen.diary.log.DiaryLogFragment;

public class DiaryActivity extends FetchDataActivity {

    @BindView(R.id.progressBarDiary)
    public ProgressBar progressBar;
    @BindView(R.id.diary_fab_menu)
    public FloatingActionMenu fabMenu;
    @BindView(R.id.toolbar_add_update)
    public TextView addUpdateText;

    private ActionBar actionBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout must be set before binding, because the generated binding looks up required
        // views in the window's decor view and throws if they are absent. Binding before
        // super.onCreate means the fields are already set when the superclass's onCreate runs.
        setContentView(R.layout.activity_diary);
        ButterKnife.bind(this);
        super.onCreate(savedInstanceState);
        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        // Takes the toolbar's child at index 1 as its title view, so the cast depends on the
        // toolbar holding a TextView there after setSupportActionBar.
        TextView tv = (TextView) myToolbar.getChildAt(1);
        tv.setTypeface(Utils.getTitleFont(getApplicationContext()));

        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        setDefaultActionbarText();
        // Starting on the log puts it first on the back stack, which is what lets later
        // showFragment calls pop back to it.
        showFragment(new DiaryLogFragment());

        fabMenu.setOnMenuToggleListener(new FabMenuToggleListener(this));
    }

    @OnClick(R.id.toolbar_add_update)
    public void onAddUpdateClicked() {
        // Does nothing unless an add form is registered in the fragment manager under its
        // class-name tag.
        AddFragment addFragment = (AddFragment) getSupportFragmentManager().findFragmentByTag(AddFragment.class.getSimpleName());
        if (addFragment != null) {
            addFragment.validateFormAndSave();
        }
    }

    @Override
    public void setProgressbarVisibility(int value) {
        progressBar.setVisibility(value);
    }

    @Override
    public void setProgressBarValue(int value) {
        progressBar.setProgress(value);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back here never finishes the activity; it always returns to the
        // log, popping back to the log's existing entry.
        showFragment(new DiaryLogFragment());
        setDefaultActionbarText();
    }

    @Override
    public void onDownloadFinished() {
        DiaryLogFragment diaryLogFragment = (DiaryLogFragment) getSupportFragmentManager().findFragmentByTag(DiaryLogFragment.class.getSimpleName());
        // Only a visible log is refreshed; a log sitting under another screen on the back stack is
        // left alone.
        if (diaryLogFragment != null && diaryLogFragment.isVisible()) {
            diaryLogFragment.updateCurrentDayData();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Take appropriate action for each action item click
        switch (item.getItemId()) {
            case android.R.id.home:
                DiaryLogFragment diaryLogFragment = (DiaryLogFragment) getSupportFragmentManager().findFragmentByTag(DiaryLogFragment.class.getSimpleName());
                if (diaryLogFragment != null && diaryLogFragment.isVisible()) {
                    // Returning false leaves the Up press unconsumed when the log is already on
                    // screen.
                    return false;
                }
                showFragment(new DiaryLogFragment());
                setDefaultActionbarText();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @OnClick(R.id.diary_fab_add)
    public void onFabAddClicked() {
        Fragment addFragment = new AddFragment();

        DiaryLogFragment diaryLogFragment = (DiaryLogFragment) getSupportFragmentManager().findFragmentByTag(DiaryLogFragment.class.getSimpleName());
        // The add form gets a startDate argument only when it is opened from the visible log;
        // otherwise it gets no arguments at all.
        if (diaryLogFragment != null && diaryLogFragment.isVisible()) {
            long date = diaryLogFragment.getCurrentDayTimestamp();
            Bundle arguments = new Bundle();
            arguments.putLong("startDate", date);
            addFragment.setArguments(arguments);
        }

        // Passing false closes the menu without animation before the screen swaps.
        fabMenu.close(false);
        showFragment(addFragment);
        setActionBarTexts("Add activity", "Add");
    }

    @OnClick(R.id.diary_fab_import)
    public void onFabImportClicked() {
        fabMenu.close(false);
        showFragment(new ImportFragment());
        setActionBarTexts("Import calendar events", "");
    }

    public void setDefaultActionbarText() {
        setActionBarTexts("Diary Log", "");
    }

    public void setActionBarTexts(String title, String buttonText) {
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
        // An empty buttonText, as used for the log and import screens, leaves the toolbar action
        // with no text.
        addUpdateText.setText(buttonText);
    }

    public void showFragment(Fragment fragment) {
        // The lookup uses the simple class name, the same string used below as the tag and the
        // back-stack name.
        Fragment foundFragment = getSupportFragmentManager().findFragmentByTag(fragment.getClass().getSimpleName());
        if (foundFragment != null) {
            // With flags 0 the stack is popped down to the named entry, keeping that entry, so the
            // existing instance is reused and the passed-in one is discarded. For example, with a
            // stack of [log, add], showFragment(new DiaryLogFragment()) leaves [log].
            getSupportFragmentManager().popBackStack(foundFragment.getClass().getSimpleName(), 0);
        } else {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.diary_container, fragment, fragment.getClass().getSimpleName())
                    .addToBackStack(fragment.getClass().getSimpleName())
                    .commit();
        }
        showOrHideFabButton(fragment, foundFragment);
    }

    public void showFabButton(boolean visibility) {
        int value = visibility ? View.VISIBLE : View.GONE;
        fabMenu.setVisibility(value);
    }

    private void showOrHideFabButton(Fragment newFragment, Fragment oldFragment) {
        // oldFragment was found under the new fragment's own tag, so both tests normally concern
        // one class. The menu therefore shows for the log and is GONE, taking no space, for the
        // other screens.
        boolean fabVisibility = ((oldFragment != null && oldFragment instanceof DiaryLogFragment) || (newFragment instanceof DiaryLogFragment));
        showFabButton(fabVisibility);
    }

    private void setFabColor(boolean isVisible) {
        if (isVisible) {
            fabMenu.setMenuButtonColorNormalResId(R.color.colorThickGrey);
        } else {
            fabMenu.setMenuButtonColorNormalResId(R.color.colorPrimaryDark);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent touchEvent) {
        if (touchEvent.getAction() == MotionEvent.ACTION_DOWN) {
            View view = getCurrentFocus();
            if (view instanceof EditText) {
                Rect rect = new Rect();
                view.getGlobalVisibleRect(rect);
                // Raw coordinates are screen-based, matching the global visible rect, so a tap
                // outside the focused field clears its focus and hides the keyboard.
                if (!rect.contains((int) touchEvent.getRawX(), (int) touchEvent.getRawY())) {
                    view.clearFocus();
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        }
        // The event is always passed on, so the tap that closed the keyboard still reaches its
        // target.
        return super.dispatchTouchEvent(touchEvent);
    }

}
