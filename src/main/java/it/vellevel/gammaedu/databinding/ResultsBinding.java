/*
 * Binds the results layout, a TableLayout whose six TextView cells carry the IDs ab_K, ab_Th,
 * ab_U, cps_Bi, cps_K and cps_Tl. bind looks up the cells in that order and stops at the first
 * absent one. FragmentResultBinding calls bind on the view it finds under resultLayout, and the
 * inflate overloads do the same for a standalone tree. The results field is the root itself, so
 * results and getRoot() are the same object.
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

public final class ResultsBinding implements ViewBinding {
  @NonNull
  private final TableLayout rootView;

  @NonNull
  public final TextView abK;

  @NonNull
  public final TextView abTh;

  @NonNull
  public final TextView abU;

  @NonNull
  public final TextView cpsBi;

  @NonNull
  public final TextView cpsK;

  @NonNull
  public final TextView cpsTl;

  @NonNull
  public final TableLayout results;

  /**
   * Private, so instances come only from bind, with each cell found.
   */
  private ResultsBinding(@NonNull TableLayout rootView, @NonNull TextView abK,
      @NonNull TextView abTh, @NonNull TextView abU, @NonNull TextView cpsBi, @NonNull TextView cpsK,
      @NonNull TextView cpsTl, @NonNull TableLayout results) {
    this.rootView = rootView;
    this.abK = abK;
    this.abTh = abTh;
    this.abU = abU;
    this.cpsBi = cpsBi;
    this.cpsK = cpsK;
    this.cpsTl = cpsTl;
    this.results = results;
  }

  @Override
  @NonNull
  public TableLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ResultsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ResultsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflated with attachment off so that the TableLayout root is returned; parent must be
    // non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.results, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ResultsBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the exception below.
    int id;
    missingId: {
      // Field names drop the underscore of the IDs: ab_K becomes abK, cps_Tl becomes cpsTl, and so
      // on.
      id = R.id.ab_K;
      TextView abK = ViewBindings.findChildViewById(rootView, id);
      if (abK == null) {
        break missingId;
      }

      id = R.id.ab_Th;
      TextView abTh = ViewBindings.findChildViewById(rootView, id);
      if (abTh == null) {
        break missingId;
      }

      id = R.id.ab_U;
      TextView abU = ViewBindings.findChildViewById(rootView, id);
      if (abU == null) {
        break missingId;
      }

      id = R.id.cps_Bi;
      TextView cpsBi = ViewBindings.findChildViewById(rootView, id);
      if (cpsBi == null) {
        break missingId;
      }

      id = R.id.cps_K;
      TextView cpsK = ViewBindings.findChildViewById(rootView, id);
      if (cpsK == null) {
        break missingId;
      }

      id = R.id.cps_Tl;
      TextView cpsTl = ViewBindings.findChildViewById(rootView, id);
      if (cpsTl == null) {
        break missingId;
      }

      // results aliases the root; a root of another type fails this cast with ClassCastException
      // after all six cells were found.
      TableLayout results = (TableLayout) rootView;

      return new ResultsBinding((TableLayout) rootView, abK, abTh, abU, cpsBi, cpsK, cpsTl,
          results);
    }
    // Only a break reaches here, so id names the missing cell, for example R.id.cps_Tl when the
    // first five were found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
