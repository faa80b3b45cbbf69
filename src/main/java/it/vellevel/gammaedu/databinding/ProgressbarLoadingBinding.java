/*
 * Binds the progressbar_loading layout. bind finds the loading text and the progress bar under the
 * root and reports the first one missing, and either inflate overload builds the tree and passes
 * its root to bind. The spinner field is not looked up: it is the root itself, so spinner and
 * getRoot() return the same object.
 */
package it.vellevel.gammaedu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import it.vellevel.gammaedu.R;

public final class ProgressbarLoadingBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView loadingText;

  @NonNull
  public final ProgressBar progressBarLoading;

  @NonNull
  public final ConstraintLayout spinner;

  /**
   * Only bind calls this, after both lookups have succeeded.
   */
  private ProgressbarLoadingBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView loadingText, @NonNull ProgressBar progressBarLoading,
      @NonNull ConstraintLayout spinner) {
    this.rootView = rootView;
    this.loadingText = loadingText;
    this.progressBarLoading = progressBarLoading;
    this.spinner = spinner;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ProgressbarLoadingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ProgressbarLoadingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the returned view as the layout root, and parent, when given, only
    // supplies layout params. A true attachToParent with a null parent fails at addView.
    View root = inflater.inflate(R.layout.progressbar_loading, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ProgressbarLoadingBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the exception below.
    int id;
    missingId: {
      id = R.id.loadingText;
      TextView loadingText = ViewBindings.findChildViewById(rootView, id);
      if (loadingText == null) {
        break missingId;
      }

      id = R.id.progressBarLoading;
      ProgressBar progressBarLoading = ViewBindings.findChildViewById(rootView, id);
      if (progressBarLoading == null) {
        break missingId;
      }

      // The root doubles as spinner; if the layout root is not a ConstraintLayout, this cast
      // throws ClassCastException before the constructor runs.
      ConstraintLayout spinner = (ConstraintLayout) rootView;

      return new ProgressbarLoadingBinding((ConstraintLayout) rootView, loadingText,
          progressBarLoading, spinner);
    }
    // id holds the ID whose lookup returned null, for example R.id.progressBarLoading when only
    // loadingText was found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
