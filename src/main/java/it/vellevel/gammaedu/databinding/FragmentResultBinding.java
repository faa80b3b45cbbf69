/*
 * Binds the views of the fragment_result layout to typed fields, so callers reach the chart,
 * buttons, axis labels, image and two nested tables without doing their own lookups. Either
 * inflate overload builds the view tree and hands its root to bind. bind looks up each required ID
 * in a fixed order and stops at the first one that is absent. The two nested tables come back as
 * their own ResultsBinding and SummaryBinding, each bound from the child view found here. Every
 * field is final and set once by the private constructor, so an instance holds every view.
 */
package it.vellevel.gammaedu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.github.mikephil.charting.charts.BarChart;

import it.vellevel.gammaedu.R;
import it.vellevel.gammaedu.VerticalTextView;

public final class FragmentResultBinding implements ViewBinding {
  /**
   * Root of the inflated layout, returned by getRoot(); bind fills it by casting the view it was
   * given.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final BarChart chart;

  @NonNull
  public final FrameLayout frameLayout2;

  @NonNull
  public final Guideline guideline2;

  @NonNull
  public final Guideline guideline3;

  @NonNull
  public final Guideline guideline4;

  @NonNull
  public final Guideline guideline8;

  @NonNull
  public final Guideline guideline9;

  @NonNull
  public final ImageView imageViewPhoto;

  @NonNull
  public final Button newResultButton;

  /**
   * Wraps the view found under resultLayout; ResultsBinding.bind must find every cell inside it,
   * or it throws with that cell's ID rather than resultLayout.
   */
  @NonNull
  public final ResultsBinding resultLayout;

  @NonNull
  public final SummaryBinding resultSummary;

  @NonNull
  public final Button shareResultButton;

  @NonNull
  public final TextView textViewXAxis;

  @NonNull
  public final VerticalTextView textViewYAxis;

  @NonNull
  public final Button viewResultButton;

  /**
   * Private, so instances come only from bind, after each view has been found non-null.
   */
  private FragmentResultBinding(@NonNull ConstraintLayout rootView, @NonNull BarChart chart,
      @NonNull FrameLayout frameLayout2, @NonNull Guideline guideline2,
      @NonNull Guideline guideline3, @NonNull Guideline guideline4, @NonNull Guideline guideline8,
      @NonNull Guideline guideline9, @NonNull ImageView imageViewPhoto,
      @NonNull Button newResultButton, @NonNull ResultsBinding resultLayout,
      @NonNull SummaryBinding resultSummary, @NonNull Button shareResultButton,
      @NonNull TextView textViewXAxis, @NonNull VerticalTextView textViewYAxis,
      @NonNull Button viewResultButton) {
    this.rootView = rootView;
    this.chart = chart;
    this.frameLayout2 = frameLayout2;
    this.guideline2 = guideline2;
    this.guideline3 = guideline3;
    this.guideline4 = guideline4;
    this.guideline8 = guideline8;
    this.guideline9 = guideline9;
    this.imageViewPhoto = imageViewPhoto;
    this.newResultButton = newResultButton;
    this.resultLayout = resultLayout;
    this.resultSummary = resultSummary;
    this.shareResultButton = shareResultButton;
    this.textViewXAxis = textViewXAxis;
    this.textViewYAxis = textViewYAxis;
    this.viewResultButton = viewResultButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentResultBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, LayoutInflater has no container to build layout params from, so the
    // caller places getRoot() in a container with whatever params it needs.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentResultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is passed so that inflate returns the layout's own root instead of parent; parent,
    // when given, still supplies the layout params for that root.
    View root = inflater.inflate(R.layout.fragment_result, parent, false);
    // A true attachToParent needs a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentResultBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the exception below.
    int id;
    // The labeled block ends either in a return or through a break, and id keeps the last ID
    // tried, so the message names the first missing view in lookup order: with chart present and
    // frameLayout2 absent, id is R.id.frameLayout2 when the block exits.
    missingId: {
      id = R.id.chart;
      // findChildViewById searches the descendants of rootView and returns null when none has this
      // ID.
      BarChart chart = ViewBindings.findChildViewById(rootView, id);
      if (chart == null) {
        break missingId;
      }

      id = R.id.frameLayout2;
      FrameLayout frameLayout2 = ViewBindings.findChildViewById(rootView, id);
      if (frameLayout2 == null) {
        break missingId;
      }

      id = R.id.guideline2;
      Guideline guideline2 = ViewBindings.findChildViewById(rootView, id);
      if (guideline2 == null) {
        break missingId;
      }

      id = R.id.guideline3;
      Guideline guideline3 = ViewBindings.findChildViewById(rootView, id);
      if (guideline3 == null) {
        break missingId;
      }

      id = R.id.guideline4;
      Guideline guideline4 = ViewBindings.findChildViewById(rootView, id);
      if (guideline4 == null) {
        break missingId;
      }

      id = R.id.guideline8;
      Guideline guideline8 = ViewBindings.findChildViewById(rootView, id);
      if (guideline8 == null) {
        break missingId;
      }

      id = R.id.guideline9;
      Guideline guideline9 = ViewBindings.findChildViewById(rootView, id);
      if (guideline9 == null) {
        break missingId;
      }

      id = R.id.imageViewPhoto;
      ImageView imageViewPhoto = ViewBindings.findChildViewById(rootView, id);
      if (imageViewPhoto == null) {
        break missingId;
      }

      id = R.id.newResultButton;
      Button newResultButton = ViewBindings.findChildViewById(rootView, id);
      if (newResultButton == null) {
        break missingId;
      }

      id = R.id.resultLayout;
      View resultLayout = ViewBindings.findChildViewById(rootView, id);
      if (resultLayout == null) {
        break missingId;
      }
      // Reached only once resultLayout is found; a failure inside ResultsBinding.bind throws from
      // there, skipping this method's message.
      ResultsBinding binding_resultLayout = ResultsBinding.bind(resultLayout);

      id = R.id.resultSummary;
      View resultSummary = ViewBindings.findChildViewById(rootView, id);
      if (resultSummary == null) {
        break missingId;
      }
      SummaryBinding binding_resultSummary = SummaryBinding.bind(resultSummary);

      id = R.id.shareResultButton;
      Button shareResultButton = ViewBindings.findChildViewById(rootView, id);
      if (shareResultButton == null) {
        break missingId;
      }

      id = R.id.textViewXAxis;
      TextView textViewXAxis = ViewBindings.findChildViewById(rootView, id);
      if (textViewXAxis == null) {
        break missingId;
      }

      id = R.id.textViewYAxis;
      VerticalTextView textViewYAxis = ViewBindings.findChildViewById(rootView, id);
      if (textViewYAxis == null) {
        break missingId;
      }

      id = R.id.viewResultButton;
      Button viewResultButton = ViewBindings.findChildViewById(rootView, id);
      if (viewResultButton == null) {
        break missingId;
      }

      // The cast comes last, so a root that is not a ConstraintLayout passes every lookup and then
      // fails with ClassCastException.
      return new FragmentResultBinding((ConstraintLayout) rootView, chart, frameLayout2, guideline2,
          guideline3, guideline4, guideline8, guideline9, imageViewPhoto, newResultButton,
          binding_resultLayout, binding_resultSummary, shareResultButton, textViewXAxis,
          textViewYAxis, viewResultButton);
    }
    // getResourceName turns the numeric ID into a name such as it.vellevel.gammaedu:id/chart for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    // Only a break reaches here, so id always names the view that was not found.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
