/*
 * Binds the progressbar_timer layout, exposing a stop image, a progress bar and a time text under
 * a ConstraintLayout root. Both inflate overloads end in bind. bind looks up the three IDs in
 * order and throws NullPointerException naming the first one absent. Only after all three are
 * found does it cast the root and build the instance.
 */
package it.vellevel.gammaedu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import it.vellevel.gammaedu.R;

public final class ProgressbarTimerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView imageViewStop;

  @NonNull
  public final ProgressBar progressBarAcquisition;

  @NonNull
  public final TextView textViewTimeAcquisition;

  /**
   * Private: every instance comes from bind with all three views found.
   */
  private ProgressbarTimerBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView imageViewStop, @NonNull ProgressBar progressBarAcquisition,
      @NonNull TextView textViewTimeAcquisition) {
    this.rootView = rootView;
    this.imageViewStop = imageViewStop;
    this.progressBarAcquisition = progressBarAcquisition;
    this.textViewTimeAcquisition = textViewTimeAcquisition;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ProgressbarTimerBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attachment, so the caller places getRoot() in a container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ProgressbarTimerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is passed so that inflate returns the layout root, not parent; attaching is done with
    // addView below, which needs a non-null parent.
    View root = inflater.inflate(R.layout.progressbar_timer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ProgressbarTimerBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the exception below.
    int id;
    missingId: {
      // Lookups run in this order, so if imageViewStop and textViewTimeAcquisition are both
      // absent, the message names imageViewStop.
      id = R.id.imageViewStop;
      ImageView imageViewStop = ViewBindings.findChildViewById(rootView, id);
      if (imageViewStop == null) {
        break missingId;
      }

      id = R.id.progressBarAcquisition;
      ProgressBar progressBarAcquisition = ViewBindings.findChildViewById(rootView, id);
      if (progressBarAcquisition == null) {
        break missingId;
      }

      id = R.id.textViewTimeAcquisition;
      TextView textViewTimeAcquisition = ViewBindings.findChildViewById(rootView, id);
      if (textViewTimeAcquisition == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a ConstraintLayout, even when every
      // child was found.
      return new ProgressbarTimerBinding((ConstraintLayout) rootView, imageViewStop,
          progressBarAcquisition, textViewTimeAcquisition);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
