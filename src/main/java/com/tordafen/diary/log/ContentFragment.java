/*
 * Shows one day of diary entries: a title, the day number, a stress image and an accuracy text,
 * plus a sorted list of entries in a RecyclerView. Its title, time window, day and page position
 * come from the arguments built by newInstance, or later from updateUI, which reuses the same
 * views. SetupUI installs a fresh adapter, loads the entries in the window from the database and
 * refreshes the ring views; entry counts are reported to the parent DiaryLogFragment so it can
 * update its header dots. Deleting an entry removes it from the database and the list, and editing
 * opens an AddFragment through the DiaryActivity.
 */
package com.tordafen.diary.log;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.tordafen.DatabaseHandler;
import com.tordafen.R;
import com.tordafen.Utils;
import com.tordafen.diary.DiaryActivity;
import com.tordafen.diary.add.AddFragment;
import com.tordafen.diary.model.DiaryEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ContentFragment extends Fragment implements DiaryEntriesAdapter.DiaryEntryClickListener {

  public final static int DEFAULT_INDEX = 0;
  private static final String TAG = ContentFragment.class.getSimpleName();
  /**
   * Argument keys shared by newInstance and onCreate; each must match on both sides.
   */
  private static final String TITLE_FIRST_PART = "titleFirst";
  private static final String TITLE_SECOND_PART = "titleSecond";
  private static final String START_DATE = "startDate";
  private static final String END_DATE = "endDate";
  private static final String TITLE_DAY = "day";
  private static final String POSITION = "position";
  @BindView(R.id.diary_accuracy_title) public TextView accuracyText;
  @BindView(R.id.diary_log_content_root_view) public ViewGroup headerLayout;
  @BindView(R.id.rv_diary) public RecyclerView recyclerView;
  @BindView(R.id.diary_title_day) public TextView dayText;
  @BindView(R.id.diary_title_date) public TextView diaryTitle;
  @BindView(R.id.diary_stress_image) public ImageView stressImage;
  private DiaryEntriesAdapter adapter;
  private DatabaseHandler db;
  /**
   * Inclusive time window of this page, used for all database queries.
   */
  private long startDate;
  private long endDate;
  private int day;
  /**
   * Page index within the parent pager, passed to the parent when header dots change.
   */
  private int position;
  private String titleFirstPart;
  private String titleSecondPart;
  private Unbinder unbinder;

  // Earlier entries and all-day entries come first
  public static int compareByStartDate(DiaryEntry one, DiaryEntry two) {
    // An all-day entry sorts before a timed one regardless of start; for example, an all-day entry
    // starting at 09:00 still precedes a timed entry at 07:00, while two timed entries order by
    // start time.
    return one.isAllDay() != two.isAllDay() ? (one.isAllDay() ? -1 : 1)
        : Long.compare(one.getStartDate(), two.getStartDate());
  }

  /**
   * Walks the tree depth first, setting the regular content font on each non-group TextView;
   * groups are only descended into.
   */
  private void findAllTextViews(ViewGroup viewgroup) {
    for (int i = 0, count = viewgroup.getChildCount(); i < count; i++) {
      View view = viewgroup.getChildAt(i);
      if (view instanceof ViewGroup) {
        findAllTextViews((ViewGroup) view);
      } else if (view instanceof TextView) {
        ((TextView) view).setTypeface(Utils.getContentRegularFont(getContext()));
      }
    }
  }

  public static ContentFragment newInstance(Pair<String, String> title, long startDate,
      long endDate, int day, int position) {
    ContentFragment tf = new ContentFragment();

    Bundle args = new Bundle();
    args.putString(TITLE_FIRST_PART, title.first);
    args.putString(TITLE_SECOND_PART, title.second);
    args.putLong(START_DATE, startDate);
    args.putLong(END_DATE, endDate);
    args.putInt(TITLE_DAY, day);
    args.putInt(POSITION, position);
    tf.setArguments(args);

    return tf;
  }

  private void removeHeaderDot() {
    // Only when fewer than four entries remain after a delete is the parent asked to drop a header
    // dot, for example after going from four rows to three.
    if (adapter.getItemCount() < 4) {
      DiaryLogFragment diaryLogFragment = (DiaryLogFragment) getParentFragment();
      if (diaryLogFragment != null) {
        diaryLogFragment.removeHeaderDot(position);
      }
    }
  }

  private void setRingDataViews() {
    // Both the stress image and the accuracy text are computed from the same start and end window.
    int level = Utils.getActivityMMLevel(getContext(), startDate, endDate);
    stressImage.setImageDrawable(Utils.getTextDrawable(getContext(), level, 50));
    String formattedString = Utils.formatMeasureLevel(db.getMeasure(startDate, endDate));
    accuracyText.setText(formattedString);
  }

  /**
   * Builds a new empty adapter on each call, so when the day has no entries the list shows nothing
   * rather than a previous page's data.
   */
  public void SetupUI() {
    adapter = new DiaryEntriesAdapter(new ArrayList<DiaryEntry>(), getContext());
    adapter.setDiaryEntryClickListener(this);
    recyclerView.setAdapter(adapter);
    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    // Replaces the listener of an earlier call, as updateUI runs this again on the same view.
    recyclerView.clearOnScrollListeners();
    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        // Scrolling down (positive dy) hides the floating action button, and any other scroll
        // shows it.
        if (dy > 0) {
          ((DiaryActivity)getActivity()).showFabButton(false);
        } else {
          ((DiaryActivity)getActivity()).showFabButton(true);
        }
      }
    });
    // The second part is coloured separately; with a first part of 4 characters and a second of 6,
    // the span covers indexes 4 to 10.
    if (!titleSecondPart.isEmpty()) {
      SpannableStringBuilder title =
          new SpannableStringBuilder(titleFirstPart + titleSecondPart);
      title.setSpan(
          new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.colorThickGrey)),
          titleFirstPart.length(), titleFirstPart.length() + titleSecondPart.length(),
          Spannable.SPAN_INCLUSIVE_INCLUSIVE);
      diaryTitle.setText(title);
    } else {
      diaryTitle.setText(titleFirstPart + titleSecondPart);
    }
    dayText.setText(String.valueOf(day));
    getUserActivities();
    setRingDataViews();
  }

  public long getStartDate() {
    return startDate;
  }

  /**
   * Nothing changes when the window holds no entries: the adapter keeps its contents and the
   * parent gets no count.
   */
  public void getUserActivities() {
    List<DiaryEntry> diaryEntries = db.getAllActivitiesFromDay(startDate, endDate);
    if (!diaryEntries.isEmpty()) {
      // Creates an adapter if none exists, since this can run before SetupUI has set one.
      if (adapter == null) {
        adapter = new DiaryEntriesAdapter(new ArrayList<DiaryEntry>(), getContext());
      }
      Collections.sort(diaryEntries, ContentFragment::compareByStartDate);
      adapter.setList(diaryEntries);

      DiaryLogFragment diaryLogFragment = (DiaryLogFragment) getParentFragment();
      if (diaryLogFragment != null) {
        // Reports the entry count for this page so the parent can show the matching header dots.
        diaryLogFragment.updateHeaderDots(position, diaryEntries.size());
      }
    }
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle bundle = getArguments();
    // Without arguments the window, day and position stay at zero and the title parts stay null.
    if (bundle != null) {
      titleFirstPart = bundle.getString(TITLE_FIRST_PART);
      titleSecondPart = bundle.getString(TITLE_SECOND_PART);
      startDate = bundle.getLong(START_DATE);
      endDate = bundle.getLong(END_DATE);
      day = bundle.getInt(TITLE_DAY);
      position = bundle.getInt(POSITION);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Views are bound and the database handler is created before SetupUI, which needs both.
    View view = inflater.inflate(R.layout.fragment_diary_log_content, container, false);
    unbinder = ButterKnife.bind(this, view);
    db = new DatabaseHandler(getContext());
    findAllTextViews(headerLayout);
    SetupUI();
    return view;
  }

  @Override
  public void onDestroyView() {
    unbinder.unbind();
    super.onDestroyView();
  }

  /**
   * The position argument is the row in the list, while removeHeaderDot uses the page position
   * held in the field.
   */
  @Override
  public void onDiaryDeleteClicked(int id, int position) {
    int affectedRows = db.deleteDiaryEntry(id);
    // The row is removed only when the database reports a deleted entry, keeping the list in step
    // with stored data.
    if (affectedRows > 0) {
      Toast.makeText(getContext(), "Diary entry deleted.", Toast.LENGTH_LONG).show();
      adapter.removeAt(position);
      removeHeaderDot();
    }
  }

  @Override
  public void onDiaryEditClicked(int id) {
    AddFragment fragment = AddFragment.newInstance(id);
    ((DiaryActivity) getActivity()).showFragment(fragment);
  }

  /**
   * Changes only the start; the end, the entries and the views are not reloaded.
   */
  public void setStartDate(long startDate) {
    this.startDate = startDate;
  }

  public void updateRingDataViews() {
    setRingDataViews();
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
  }

  /**
   * Replaces all page state and rebuilds the views in place, which updateFragments uses to move a
   * page to another day without recreating the fragment.
   */
  public void updateUI(Pair<String, String> diaryTitle, long startDate, long endDate, int day,
      int position) {
    this.titleFirstPart = diaryTitle.first;
    this.titleSecondPart = diaryTitle.second;
    this.startDate = startDate;
    this.endDate = endDate;
    this.day = day;
    this.position = position;
    SetupUI();
  }
}
