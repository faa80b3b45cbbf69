/*
 * Binds the summary layout, a TableLayout holding five TextViews found by ID. bind casts the root
 * first, then looks up the five IDs in order and throws NullPointerException naming the first one
 * absent. FragmentResultBinding uses it for the view under resultSummary. acquisitionSummary is
 * the root itself, so it and getRoot() are one object.
 */
package it.vellevel.gammaedu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import it.vellevel.gammaedu.R;

public final class SummaryBinding implements ViewBinding {
  @NonNull
  private final TableLayout rootView;

  @NonNull
  public final TableLayout acquisitionSummary;

  @NonNull
  public final TextView elapsedTextView;

  @NonNull
  public final TextView environmentTextView;

  @NonNull
  public final TextView latitudeTextView;

  @NonNull
  public final TextView longitudeTextView;

  @NonNull
  public final TextView runNameTextView;

  /**
   * Private; only bind builds instances, and only once all five TextViews are found.
   */
  private SummaryBinding(@NonNull TableLayout rootView,
      @NonNull TableLayout acquisitionSummary, @NonNull TextView elapsedTextView,
      @NonNull TextView environmentTextView, @NonNull TextView latitudeTextView,
      @NonNull TextView longitudeTextView, @NonNull TextView runNameTextView) {
    this.rootView = rootView;
    this.acquisitionSummary = acquisitionSummary;
    this.elapsedTextView = elapsedTextView;
    this.environmentTextView = environmentTextView;
    this.latitudeTextView = latitudeTextView;
    this.longitudeTextView = longitudeTextView;
    this.runNameTextView = runNameTextView;
  }

  @Override
  @NonNull
  public TableLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SummaryBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the root has no container yet, so the caller adds getRoot() wherever it
    // is needed.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SummaryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is applied through addView instead of inflate, which keeps the returned view
    // as the TableLayout root; a true flag with a null parent fails there.
    View root = inflater.inflate(R.layout.summary, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SummaryBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the exception below.
    int id;
    missingId: {
      // Unlike the other bindings here, the root cast comes first, so a root that is not a
      // TableLayout throws ClassCastException before any ID is checked.
      TableLayout acquisitionSummary = (TableLayout) rootView;

      // Each lookup sets id before searching, so a break leaves it on the failed one: with
      // elapsedTextView and environmentTextView present but latitudeTextView absent, the message
      // names latitudeTextView.
      id = R.id.elapsedTextView;
      TextView elapsedTextView = ViewBindings.findChildViewById(rootView, id);
      if (elapsedTextView == null) {
        break missingId;
      }

      id = R.id.environmentTextView;
      TextView environmentTextView = ViewBindings.findChildViewById(rootView, id);
      if (environmentTextView == null) {
        break missingId;
      }

      id = R.id.latitudeTextView;
      TextView latitudeTextView = ViewBindings.findChildViewById(rootView, id);
      if (latitudeTextView == null) {
        break missingId;
      }

      id = R.id.longitudeTextView;
      TextView longitudeTextView = ViewBindings.findChildViewById(rootView, id);
      if (longitudeTextView == null) {
        break missingId;
      }

      id = R.id.runNameTextView;
      TextView runNameTextView = ViewBindings.findChildViewById(rootView, id);
      if (runNameTextView == null) {
        break missingId;
      }

      // rootView and acquisitionSummary both receive the same TableLayout.
      return new SummaryBinding((TableLayout) rootView, acquisitionSummary, elapsedTextView,
          environmentTextView, latitudeTextView, longitudeTextView, runNameTextView);
    }
    // Reached only by break, so id has been assigned by the time it is read here.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
