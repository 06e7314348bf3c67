/*
 * Runs a timed quiz on a 3×3 grid of GameCells: the player taps the image that matches the title
 * shown. onCreate prepares 30 levels in advance. newBoard loads the next level and starts the
 * flip, and onFlipFinished enables the cells and starts the one CountDownTimer that all levels
 * share. A correct tap scores the level and moves on, a wrong tap costs five seconds, and a
 * timeout blinks the answer so that onBlinkFinished ends the game. showResults saves high scores,
 * logs analytics and opens GameEndFragment, and state crosses recreation through the instance
 * Bundle.
 */
package se.valvifen.cellatlas.view.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import se.valvifen.cellatlas.R;
import se.valvifen.cellatlas.controller.BackPressedListener;
import se.valvifen.cellatlas.controller.CellQuizAnimationInterface;
import se.valvifen.cellatlas.controller.GameCell;
import se.valvifen.cellatlas.model.CellAtlasModel;
import se.valvifen.cellatlas.model.GameModelObject;
import se.valvifen.cellatlas.util.Analytics;
import se.valvifen.cellatlas.util.DeviceUtils;
import se.valvifen.cellatlas.util.PreferenceUtils;
import se.valvifen.cellatlas.view.StartActivity;

public class GameDashBoardFragment extends Fragment implements View.OnClickListener,
                                                               CellQuizAnimationInterface,
                                                               BackPressedListener
{
    /**
     * Total play time in milliseconds for the whole game, not per level; it is also the full scale
     * of the progress bar.
     */
    public static final int TIME_GAMEPLAY = 60000;
    /**
     * Winning is checked against this count, so every level key from 1 to this value must exist in
     * mLevelMap; the three difficulty loops fill 10 each.
     */
    public static final int LEVELS_TO_COMPLETE = 30;

    public static final String ATTEMPT_LIST = "attemptList";
    public static final String MODEL_LIST = "modelList";
    public static final String TIME_SCORE = "score";
    public static final String EXTRA_LEVELS_COMPLETED = "levelsCompleted";
    private static final String PASSED_LEVELS = "passedLevels";

    private static final int MEDIUM_LEVELS_COUNT = 10;
    private static final int HARD_LEVELS_COUNT = 10;
    private static final int EASY_LEVELS_COUNT = 10;

    private static final String SAVED_MODELS = "savedModels";
    private static final String CLICKED_GAME_CELLS = "clickedGameCells";
    private static final String NUMBER_OF_ATTEMPTS = "attempts";
    private static final String TIME_LEFT = "timeLeft";
    private static final String GAME_OBJECTS = "gameObjects";
    // position of the correct cell
    private static final String CORRECT_POSITION = "correctPosition";
    private static final String CORRECT_TITLE_TEXT = "correctTitle";
    private static final String CURRENT_LEVEL_START_TIME_LEFT = "startTimeLeft";
    /**
     * Positive here; onClick passes it negated, as -5000, to reduceRemainingTime.
     */
    private static final int WRONG_ATTEMPT_REDUCTION_MILLIS = 5000;
    /**
     * Three columns by three rows give nine cells, which is the most objects any level can hold.
     */
    private static final int GAME_COLUM_COUNT = 3;
    private static final int GAME_ROW_COUNT = 3;

    private final ArrayList<GameCell> mGameCells = new ArrayList<>();

    private TextView mLevelText;
    private TextView mCellTitle;
    private GameTimeProgressView mGameTimeProgressView;

    /**
     * Positions tapped on the current level; after recreation they are handed to each cell's
     * restoreImage.
     */
    private ArrayList<Integer> mClickedImages = new ArrayList<>();
    private String mCorrectTitle;
    private CountDownTimer mTimer;
    /**
     * Objects on the current board, in the same order as mGameCells and their tags.
     */
    private ArrayList<GameModelObject> mGameObjectArrayList = new ArrayList<>();
    /**
     * One entry per finished level in play order, including the level that timed out; it feeds the
     * high scores and the results screen.
     */
    private ArrayList<GameModelObject> mSavedObjects = new ArrayList<>();
    private int mNumberOfAttempts = 0;
    /**
     * Index of the answer in both mGameObjectArrayList and mGameCells.
     */
    private int mCorrect = 0;
    private long mTimeLeft = TIME_GAMEPLAY;
    /**
     * Time left when the current level's timer started; subtracting mTimeLeft from it gives the
     * time spent on the level.
     */
    private long mTimeLeftWhenLevelStarted;
    /**
     * Set once the player confirms leaving, so the next onBackPressed lets the back press through.
     */
    private boolean mExit = false;
    /**
     * Keeps the timeout handling from running more than once.
     */
    private boolean mTimeIsUp = false;
    private int mPassedLevels = 0;
    private SparseArray<String[]> mLevelMap;
    private Dialog mExitDialog;
    /**
     * Refreshed in onResume and used in onClick to pick the delay before the next board.
     */
    private boolean isAnimationsEnabled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // Keys are level numbers starting at 1, matching mPassedLevels + 1 in newBoard.
      mLevelMap = new SparseArray<>(LEVELS_TO_COMPLETE);
      String[] easyCells = getResources().getStringArray(R.array.game_easy_enums);
      String[] mediumCells = getResources().getStringArray(R.array.game_medium_enums);
      String[] hardCells = getResources().getStringArray(R.array.game_hard_enums);

      // The cell count grows by one every second level within each difficulty
      int easyCellCount = 5;
      int mediumCellCount = 5;
      int hardCellCount = 5;
      int level = 1;
      // Seeded from uptime, so each game gets a different set of levels.
      Random rand = new Random(SystemClock.uptimeMillis());

      int counter = 1;
      for (int i = 1; i < EASY_LEVELS_COUNT + 1; i++, level++, counter++) {
        String[] levelCells = generateLevelCells(easyCellCount, easyCells, rand);
        mLevelMap.put(level, levelCells);

        // The count rises after every even level, so levels 1–2 use 5 cells, 3–4 use 6, and so on
        // up to 9–10 with 9; the rise after level 10 is never used.
        if (counter % 2 == 0) {
          easyCellCount++;
        }
      }

      counter = 1;
      // After 10 easy levels this gives level 11 and limit 21, so medium fills levels 11–20; hard
      // fills 21–30 the same way.
      level = mLevelMap.size() + 1;
      int limit = level + MEDIUM_LEVELS_COUNT;
      for (; level < limit; level++, counter++) {
        String[] levelCells = generateLevelCells(mediumCellCount, mediumCells, rand);
        mLevelMap.put(level, levelCells);

        if (counter % 2 == 0) {
          mediumCellCount++;
        }
      }

      counter = 1;
      level = mLevelMap.size() + 1;
      limit = level + HARD_LEVELS_COUNT;
      for (; level < limit; level++, counter++) {
        String[] levelCells = generateLevelCells(hardCellCount, hardCells, rand);
        mLevelMap.put(level, levelCells);

        if (counter % 2 == 0) {
          hardCellCount++;
        }
      }
    }

  /**
   * Picks cellCount distinct entries by rerolling any index already chosen, then shuffles them;
   * cellCount must not exceed originalCells.length, or the reroll loop finds no new index and
   * never ends.
   */
  private static String[] generateLevelCells(int cellCount, String[] originalCells, Random rand) {
    int roll;
    List<Integer> chosen = new ArrayList<>(cellCount);
    List<String> levelCells = new ArrayList<>(cellCount);
    for (int j = 0; j < cellCount; j++) {
      do {
        roll = rand.nextInt(originalCells.length);
      } while (chosen.contains(roll));
      levelCells.add(originalCells[roll]);
      chosen.add(roll);

      if (chosen.size() == cellCount) {
        break;
      }
    }
    Collections.shuffle(levelCells);
    return levelCells.toArray(new String[0]);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.game_dashboard_fragment, container, false);
    disableGameCells();
    initalizeViews(view, inflater);

    // A Bundle means the fragment is being recreated mid-game, so the saved board is restored
    // instead of drawing the next level.
    if (savedInstanceState != null) {
      restoreGame(savedInstanceState);
    } else {
      newBoard();
    }

    return view;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Read on every resume, so a change to the system animation setting made while paused takes
    // effect.
    isAnimationsEnabled = DeviceUtils.INSTANCE.areSystemAnimationsEnabled(requireContext());
  }

  @Override
  public void onDestroyView() {
    // A dialog still showing when the view goes would leak its window.
    if (mExitDialog != null && mExitDialog.isShowing()) {
      mExitDialog.dismiss();
    }
    super.onDestroyView();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Stops ticks that would otherwise keep updating a destroyed progress view.
    destroyTimer();
    mGameObjectArrayList = new ArrayList<>();
    mSavedObjects = new ArrayList<>();
  }

  private void flipImages() {
    // Cells stay disabled until onFlipFinished enables them again.
    disableGameCells();

    for (int i = 0; i < mGameObjectArrayList.size(); i++) {
      // Only cells that hold an object this level are flipped; the rest were reset by newBoard.
      mGameCells.get(i)
          .flipGameCellImage(i, mGameObjectArrayList);
    }
  }

  private void reduceRemainingTime(int millis) {
    // A CountDownTimer's length can't be changed, so it is replaced; it must be destroyed first
    // because createTimer does nothing while mTimer is set.
    destroyTimer();

    mTimeLeft += millis;
    // For example, 12000 ms left minus 5000 gives 7000, while 3000 ms left is clamped to 0, which
    // ends the game at once.
    mTimeLeft = Math.max(0, mTimeLeft);
    createTimer(mTimeLeft);
  }

  private void saveHighScore(boolean completedAllLevels) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

    // We always consider the time to have been completely played through
    // if the player has lost since they can only lose after the timer has finished
    long scoreTime = completedAllLevels ? TIME_GAMEPLAY - mTimeLeft : TIME_GAMEPLAY;

    int highScoreLevel = prefs.getInt("highScoreLevel", 0);
    // With the full game time as default, any finished run beats a missing record.
    float highScoreTime = prefs.getFloat("highScoreTime", TIME_GAMEPLAY);
    // A run counts as a record if it is faster or passes more levels; the time and the per-level
    // list are then both overwritten.
    if (scoreTime < highScoreTime || mPassedLevels > highScoreLevel) {
      prefs.edit().putFloat("highScoreTime", scoreTime).apply();

      List<PreferenceUtils.GameLevelScoreHolder> levelList = new ArrayList<>();
      for (GameModelObject model : mSavedObjects) {
        long timeScore = model.getTimeScore();
        // Levels are copied in play order up to the first entry whose time score is not positive.
        if (timeScore > 0) {
          levelList.add(new PreferenceUtils.GameLevelScoreHolder(timeScore, model.getModel()));
        } else {
          break;
        }
      }
      PreferenceUtils.saveLevelHighScore(getContext(), levelList);

      prefs.edit().putInt("highScoreLevel", Math.max(0, mPassedLevels)).apply();
    }
  }

  @Override
  public void onClick(View view) {

    // The tag is the cell's index, set in getGameCell.
    Integer position = (Integer)view.getTag();
    // ignores cells that hold no object on this level
    if (position >= mGameObjectArrayList.size()){
      return;
    }

    mClickedImages.add(position);
    final GameModelObject answer = mGameObjectArrayList.get(position);
    GameCell clickedCell = mGameCells.get(position);

    if (mCorrectTitle.equalsIgnoreCase(answer.getTitle(getContext()))) {
      destroyTimer();
      // For example, a level that started with 41000 ms left and was answered at 37500 scores
      // 3500.
      long timeScore = mTimeLeftWhenLevelStarted - mTimeLeft;
      // we only want to save the model if we got the correct answer
      mPassedLevels++;
      answer.setTimeScore(timeScore);
      mSavedObjects.add(answer);
      disableGameCells();
      clickedCell.setCorrectColor();
      // With system animations off, the next step waits 500 ms so the correct colour stays
      // visible; with animations on, it is posted at once.
      int noAnimationDelay = isAnimationsEnabled ? 0 : 500;
      if (mPassedLevels == LEVELS_TO_COMPLETE) {
        getView().postDelayed(() -> showResults(true), noAnimationDelay);
      } else {
        getView().postDelayed(this::newBoard, noAnimationDelay);
      }

    } else {
      mNumberOfAttempts++;
      // Attempts are stored on the correct answer's object, so the count belongs to the level
      // rather than to the wrong cell.
      mGameObjectArrayList.get(mCorrect).setAttempts(mNumberOfAttempts);
      reduceRemainingTime(-WRONG_ATTEMPT_REDUCTION_MILLIS);
      // Only the wrong cell is disabled, so the player can keep guessing among the others.
      clickedCell.setEnabled(false);
      clickedCell.setIncorrectColor();
    }
  }

  private void disableGameCells() {
    for (int i = 0; i < mGameCells.size(); i++) {
      mGameCells.get(i).setEnabled(false);
    }
  }

  private void enableGameCells() {
    for (int i = 0; i < mGameCells.size(); i++) {
      mGameCells.get(i).setEnabled(true);
    }
  }

  @Override
  public void onBlinkFinished() {
    // Reached only after the timeout blink, so the game ends as not finished.
    showResults(false);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The saved time is the last tick's value; restoreGame restarts the timer from it.
    outState.putLong(TIME_LEFT, mTimeLeft);
    outState.putLong(CURRENT_LEVEL_START_TIME_LEFT, mTimeLeftWhenLevelStarted);
    outState.putInt(PASSED_LEVELS, mPassedLevels);
    outState.putParcelableArrayList(SAVED_MODELS, mSavedObjects);
    outState.putParcelableArrayList(GAME_OBJECTS, mGameObjectArrayList);
    outState.putInt(NUMBER_OF_ATTEMPTS, mNumberOfAttempts);
    outState.putInt(CORRECT_POSITION, mCorrect);
    outState.putString(CORRECT_TITLE_TEXT, mCorrectTitle);
    outState.putIntegerArrayList(CLICKED_GAME_CELLS, mClickedImages);
  }

  @Override
  public void onFlipFinished() {
    enableGameCells();
    // The level's start time is taken after the flip, so the animation is not counted in the time
    // score.
    mTimeLeftWhenLevelStarted = mTimeLeft;
    createTimer(mTimeLeftWhenLevelStarted);
    // The title is revealed only now, so it can't be read while the images are still flipping.
    mCellTitle.setText(mCorrectTitle);
  }

  private void createTimer(long millis) {
    // Only one timer runs at a time, and none is made for a fragment that is not added.
    if (mTimer != null || !isAdded()) {
      return;
    }

    mTimer = new CountDownTimer(millis, 10L) {
      @Override
      public void onTick(long millisUntilFinished) {
        mTimeLeft = millisUntilFinished;
        // For example, 30500 ms left gives a fraction of about 0.51 and a label of 31 seconds.
        mGameTimeProgressView.setProgress(
            millisUntilFinished / (float) TIME_GAMEPLAY,
            (int) Math.ceil(millisUntilFinished / 1000f));
      }

      @Override
      public void onFinish() {
        if (mTimeIsUp) {
          return;
        }
        mTimeIsUp = true;
        disableGameCells();
        GameCell correctCell = mGameCells.get(mCorrect);
        correctCell.blinkCorrectImage();
        // A timeout counts as one more attempt on this level.
        mNumberOfAttempts++;

        Integer position = (Integer) correctCell.getTag();
        GameModelObject model = mGameObjectArrayList.get(position);
        // A level that ran out of time scores all the time that was left when it started.
        model.setTimeScore(mTimeLeftWhenLevelStarted);
        mSavedObjects.add(model);
      }
    };
    mTimer.start();
  }

  private void destroyTimer() {
    if (mTimer != null) {
      mTimer.cancel();
      mTimer = null;
    }
  }

  private void initalizeViews(View view, LayoutInflater inflater) {
    LinearLayout mainLayout = view.findViewById(R.id.game_main_layout);

    for (int i = 0; i < GAME_ROW_COUNT; i++) {
      LinearLayout linearLayout = new LinearLayout(getContext());
      linearLayout.setOrientation(LinearLayout.HORIZONTAL);
      // Zero height with weight 1 makes the three rows share the height equally.
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
      linearLayout.setLayoutParams(params);
      for (int j = 0; j < GAME_COLUM_COUNT; j++) {
        GameCell cell = getGameCell(inflater, linearLayout);
        linearLayout.addView(cell);
      }
      mainLayout.addView(linearLayout);
    }
    mGameTimeProgressView = view.findViewById(R.id.game_time_progress_view);
    mCellTitle = view.findViewById(R.id.game_correct_cell_text);
    mLevelText = view.findViewById(R.id.game_level_text);
  }

  private GameCell getGameCell(LayoutInflater inflater, LinearLayout linearLayout) {
    GameCell cell = (GameCell)inflater.inflate(R.layout.game_cell, linearLayout, false);
    cell.setOnClickListener(this);
    // The tag is the index the cell is about to get in mGameCells, so the cells are tagged 0–8 row
    // by row.
    cell.setTag(mGameCells.size());
    cell.setAnimationInterfaceListener(this);
    mGameCells.add(cell);
    return cell;
  }

  private void newBoard() {
    // Only reached while mPassedLevels is below 30, since the 30th correct answer goes to
    // showResults instead.
    int level = mPassedLevels + 1;
    // remove the clicked images
    mClickedImages = new ArrayList<>();
    mNumberOfAttempts = 0;
    mGameObjectArrayList.clear();

    String[] cells = mLevelMap.get(level);
    for (String cell : cells) {
      // Each string in the level arrays must be the name of a CellAtlasModel constant, or valueOf
      // throws.
      CellAtlasModel model = CellAtlasModel.valueOf(cell);
      GameModelObject modelObject = new GameModelObject(getContext(), model);
      mGameObjectArrayList.add(modelObject);
    }

    // enables the cells used on this level
    for (int i = 0; i < mGameObjectArrayList.size(); i++) {
      mGameCells.get(i).setClickable(true);
      mGameCells.get(i).setEnabled(true);
    }

    for (int i = mGameObjectArrayList.size(); i < mGameCells.size(); i++) {
      // Cells past this level's object count are reset, so no image from the previous level is
      // left on them.
      mGameCells.get(i).reset();
    }

    flipImages();

    // picks a correct one
    Random random = new Random();
    // The answer is any of this level's objects, chosen with equal chance.
    mCorrect = random.nextInt(mGameObjectArrayList.size());
    mCorrectTitle = mGameObjectArrayList.get(mCorrect).getTitle(getContext());

    // clears the answer text until the cells have flipped
    mCellTitle.setText("");
    mLevelText.setText(formatLevelText(level));
  }

  private void restoreGame(Bundle savedInstanceState) {
    mPassedLevels = savedInstanceState.getInt(PASSED_LEVELS);
    mTimeLeftWhenLevelStarted = savedInstanceState.getLong(CURRENT_LEVEL_START_TIME_LEFT);
    mClickedImages = savedInstanceState.getIntegerArrayList(CLICKED_GAME_CELLS);
    mNumberOfAttempts = savedInstanceState.getInt(NUMBER_OF_ATTEMPTS);
    mGameObjectArrayList = savedInstanceState.getParcelableArrayList(GAME_OBJECTS);

    // Images are set directly without a flip, so onFlipFinished never runs; that is why the title
    // is set and the timer started here.
    for (int i = 0; i < mGameObjectArrayList.size(); i++) {
      mGameCells.get(i).restoreImage(
          mGameObjectArrayList.get(i).getImageRes(), mClickedImages);
    }

    for (int i = mGameObjectArrayList.size(); i < mGameCells.size(); i++) {
      // Cells that hold no object on the restored level are made unclickable.
      mGameCells.get(i).setClickable(false);
    }

    mCorrect = savedInstanceState.getInt(CORRECT_POSITION);
    mCorrectTitle = savedInstanceState.getString(CORRECT_TITLE_TEXT);
    mCellTitle.setText(mCorrectTitle);
    mTimeLeft = savedInstanceState.getLong(TIME_LEFT);
    mLevelText.setText(formatLevelText(mPassedLevels + 1));

    mSavedObjects = savedInstanceState.getParcelableArrayList(SAVED_MODELS);
    createTimer(mTimeLeft);
  }

  private void showResults(boolean gameFinished) {
    Analytics.Companion.getInstance(getActivity())
        .logGameScore(mPassedLevels, millisLeftToSecondsPassed(mTimeLeft), gameFinished);
    saveHighScore(gameFinished);

    Bundle bun = new Bundle();
    // Attempts are listed in the same order as mSavedObjects, so GameEndFragment can pair them up.
    ArrayList<Integer> attemptsList = new ArrayList<>();
    for (GameModelObject model : mSavedObjects) {
      attemptsList.add(model.getAttempts());
    }
    GameEndFragment endFragment = new GameEndFragment();
    bun.putIntegerArrayList(ATTEMPT_LIST, attemptsList);
    bun.putParcelableArrayList(MODEL_LIST, mSavedObjects);

    if (gameFinished) {
      // A win sends the elapsed time in seconds, e.g. 14000 ms left gives 46.0; a loss sends the
      // number of levels passed.
      bun.putFloat(TIME_SCORE, (TIME_GAMEPLAY - mTimeLeft) / 1000f);
    } else {
      bun.putInt(EXTRA_LEVELS_COMPLETED, mPassedLevels);
    }

    endFragment.setArguments(bun);
    ((StartActivity) getActivity()).navigateToFragment(
            endFragment, GameEndFragment.class.getName(), false);
  }

  private String formatLevelText(int level) {
    return getString(R.string.game_current_level_of_total, level, LEVELS_TO_COMPLETE);
  }

  @Override
  public boolean onBackPressed() {
    // Returns true only after exit was confirmed; until then each call shows the confirmation
    // dialog and returns false.
    if (mExit) {
      return true;
    }

    if (mExitDialog != null && mExitDialog.isShowing()) {
      // Any dialog already showing is closed first, so only one is ever on screen.
      mExitDialog.dismiss();
    }
    if (isDetached() || getContext() == null) {
      return false;
    }
    mExitDialog =
        new AlertDialog.Builder(getContext())
            .setIcon(R.drawable.ic_quiz)
            .setTitle(R.string.exit_quiz_confirmation_dialog_title)
            .setMessage(R.string.exit_quiz_confirmation_dialog_text)
            .setPositiveButton(
                android.R.string.yes,
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    if (isAdded() && !isDetached()) {
                      // Set before the activity's back press so that this listener returns true
                      // when it is asked again.
                      mExit = true;
                      Activity activity = getActivity();
                      if (activity != null) {
                        Analytics.Companion.getInstance(activity)
                                .logGameExitPrematurely(mPassedLevels, millisLeftToSecondsPassed(mTimeLeft));
                        activity.onBackPressed();
                      }
                    }
                  }
                })
            .setNegativeButton(
                android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                  }
                })
            .show();
    return false;
  }

  private static long millisLeftToSecondsPassed(long millis) {
    // For example, 42600 ms left gives 17.4 seconds, rounded to 17.
    return Math.round((TIME_GAMEPLAY - millis) / 1000f);
  }
}
