/*
 * Connects MyNetworkActivity's networkSettingsRv field to the network_settings_rv view on bind,
 * failing with the quoted description if it is absent, and sets the field back to null on unbind.
 */
package com.cyrozo.app.ui.activity;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.ButterKnife;

import com.cyrozo.app.R;

public class MyNetworkActivity$$ViewBinder<T extends MyNetworkActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.network_settings_rv, "field 'networkSettingsRv'");
    target.networkSettingsRv = finder.castView(view, R.id.network_settings_rv, "field 'networkSettingsRv'");
  }

  @Override public void unbind(T target) {
    target.networkSettingsRv = null;
  }
}
