/*
 * Shows one cell's images in a swipeable ViewPager, with a row of dot indicators under it. The
 * fragment arguments supply the title, a typed-array resource of images and the starting position.
 * The title is shown in the page header and is also set as the activity title. When a page is
 * selected, the listener resets the zoom on the page being left, greys the previous dot and
 * colours the new one blue. mLastPage tracks which page was left.
 */
package se.valvifen.cellatlas.view;

import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import se.valvifen.cellatlas.R;
import se.valvifen.cellatlas.controller.CellAtlasPageAdapter;
import se.valvifen.cellatlas.controller.CellAtlasPageImage;

public class CellAtlasPageFragment extends Fragment {
  /**
   * Starting page from the arguments; it is only read when the dots are first built, to colour
   * that dot blue.
   */
  private int mChoosenPage;
  /**
   * The page shown before the current one, so the listener knows which image to reset and which
   * dot to grey.
   */
  private int mLastPage;



  // is used for displaying which is the page I am on
  private final ArrayList<ImageView> mIndicators = new ArrayList<>();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Without this, onCreateOptionsMenu is never called, and that is where the activity title is
    // set.
    setHasOptionsMenu(true);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
    super.onCreateOptionsMenu(menu, menuInflater);
    getActivity().setTitle(getArguments().getString("cellTitle"));
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.cell_atlas_page_fragment, container, false);

    TextView cellTitle = view.findViewById(R.id.cell_atlas_page_title);
    String title = getArguments().getString("cellTitle");
    cellTitle.setText(title);

    ViewPager viewPager = view.findViewById(R.id.cell_atlas_page_view);
    final CellAtlasPageAdapter cellAtlasPageAdapter = new CellAtlasPageAdapter(getActivity(),
        getResources().obtainTypedArray(getArguments().getInt("cellImagesArrayResID")));
    viewPager.setAdapter(cellAtlasPageAdapter);
    int cellImagePosition = getArguments().getInt("cellImagePosition", 0);
    // Both trackers start at the initial page, so the first swipe greys the dot that was actually
    // blue.
    mChoosenPage = cellImagePosition;
    mLastPage = cellImagePosition;
    viewPager.setCurrentItem(cellImagePosition);

    // A second TypedArray of the same resource is opened only to count the images and then
    // recycled; that count sets the number of dots, e.g. 5 images give 5 dots.
    TypedArray cellImages = getResources().obtainTypedArray(getArguments().getInt("cellImagesArrayResID"));
    int indicators = cellImages.length();
    cellImages.recycle();
    initializeIndicator(view, indicators);

    viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      }

      @Override
      public void onPageSelected(int position) {
        // zooms out the last picture
        CellAtlasPageImage lastImage = cellAtlasPageAdapter.getItemAt(mLastPage);
        if (lastImage != null) {
          lastImage.resetScale();
        }
        // colors the circles in
        colorIndicator(mLastPage, getResources().getColor(R.color.colorDarkGrey));
        colorIndicator(position, getResources().getColor(R.color.colorBlue));
        // Stored after recolouring, so the next selection greys this dot and resets this image.
        mLastPage = position;
      }

      @Override
      public void onPageScrollStateChanged(int state) {
      }
    });

    return view;
  }

  // adds the indicators
  private void initializeIndicator(View view, int indicators) {

    LinearLayout cellAtlasPageLayout = view.findViewById(R.id.cell_atlas_page_indicators);
    // A rebuilt view gets new dots, so the old view's dots are dropped.
    mIndicators.clear();
    LinearLayout.LayoutParams listparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    // Every dot shares this one LayoutParams object, with a fixed square size taken from the
    // page_indicator_size dimension.
    listparams.weight = 1;
    listparams.width = (int)getResources().getDimension(R.dimen.page_indicator_size);
    listparams.height = (int)getResources().getDimension(R.dimen.page_indicator_size);
    int sidemargin = (int)getResources().getDimension(R.dimen.spacing_small);
    // Only a left margin is set, so the first dot is also offset by spacing_small.
    listparams.setMargins(sidemargin, 0, 0, 0);

    for (int i = 0; i < indicators; i++) {
      ImageView indicator = new ImageView(getActivity());
      indicator.setBackgroundResource(R.drawable.cell_atlas_page_indicator);
      indicator.setLayoutParams(listparams);
      mIndicators.add(indicator);
      // Each dot is greyed as soon as it is added, so colorIndicator can find it at index i.
      colorIndicator(i, getResources().getColor(R.color.colorDarkGrey));

      cellAtlasPageLayout.addView(indicator);
    }
    // Runs after the loop because colorIndicator skips any index that has no dot yet.
    colorIndicator(mChoosenPage, getResources().getColor(R.color.colorBlue));
  }

  private void colorIndicator(int index, int color) {
    // An index at or past the dot count is ignored, e.g. a start position of 7 with 5 images
    // leaves every dot grey.
    if (index < mIndicators.size()) {
      ImageView indicator = mIndicators.get(index);
      // set indicator color
      // mutate() keeps the dots, loaded from one resource, from sharing one colour
      GradientDrawable drawable = (GradientDrawable)indicator.getBackground().mutate();
      drawable.setColor(color);
    }
  }
}
