/*
 * Wires FaqActivity's view fields to its layout: bind looks up the create-application button and
 * the popular-questions list in the source, stores them on the target and hooks the button to
 * onCreateApplicationClick, while unbind clears both fields.
 */
package com.cyrozo.app.ui.activity;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.cyrozo.app.R;

public class FaqActivity$$ViewBinder<T extends FaqActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the quoted description when the id is missing, so both views
    // must exist in the layout.
    view = finder.findRequiredView(source, R.id.create_application_btn, "field 'createApplicationBtn' and method 'onCreateApplicationClick'");
    target.createApplicationBtn = finder.castView(view, R.id.create_application_btn, "field 'createApplicationBtn'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onCreateApplicationClick();
      }
    });
    view = finder.findRequiredView(source, R.id.popular_questions_rv, "field 'popularQuestionsRv'");
    target.popularQuestionsRv = finder.castView(view, R.id.popular_questions_rv, "field 'popularQuestionsRv'");
  }

  @Override public void unbind(T target) {
    target.createApplicationBtn = null;
    target.popularQuestionsRv = null;
  }
}
