/*
 * Shows the places of one device, newest first, in a RecyclerView, with an empty-state view and a
 * dismissible tips banner. The device and the self flag come from the arguments bundle; they
 * select what PlaceStore.getPlacesFor returns and are passed on to the add and edit screens. The
 * list is rebuilt from PlaceStore on resume and on each place edit, add, removal or data-change
 * event from the EventBus, which the fragment listens to from onCreate to onDestroy. Tapping a row
 * opens the edit screen; the toolbar action and the empty view's action open the add screen.
 */
package com.miladex.geofencing;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.OnClick;

import com.miladex.base.AccountPrefs;
import com.miladex.base.BaseFragment;
import com.miladex.eventbus.EventBus;
import com.miladex.events.PlaceAddedEvent;
import com.miladex.events.PlaceDataChangedEvent;
import com.miladex.events.PlaceEditedEvent;
import com.miladex.events.PlaceListRefreshEvent;
import com.miladex.events.PlaceRemovedEvent;
import com.miladex.main.devices.Device;
import com.miladex.ui.EmptyView;
import com.miladex.util.FragmentNavigator;
import com.miladex.util.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.cybrook.trackviex.R;

public class PlaceListFragment extends BaseFragment {

  @BindView(R.id.list) RecyclerView _recyclerView;
  @BindView(R.id.empty_vw) EmptyView _emptyVw;
  @BindView(R.id.layout_tips) RelativeLayout _layoutTips;

  /**
   * Reassigned on each refresh from PlaceStore; the row click listener reads this field, so
   * positions index the latest sorted list.
   */
  ArrayList<PlaceInfo> places = new ArrayList<>();
  Device device;
  PlaceAdapter adapter;
  boolean self;

  /**
   * Each handler reloads the list on the main thread; an edit also reopens the edit screen for the
   * edited place first.
   */
  protected EventBus.EventSubscriber eventListener = new EventBus.EventSubscriber() {

    @SuppressWarnings("unused")
    public void onEventMainThread(PlaceEditedEvent event) {
      FragmentNavigator.show(getActivity(), PlaceEditFragment.newInstance(device, event.getPlace(), self));
      refreshPlaces();
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(PlaceAddedEvent event) {
      refreshPlaces();
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(PlaceRemovedEvent event) {
      refreshPlaces();
    }


    @SuppressWarnings("unused")
    public void onEventMainThread(PlaceDataChangedEvent event) {
      refreshPlaces();
    }
  };

  public static PlaceListFragment newInstance(Device device, boolean self) {
    PlaceListFragment fragment = new PlaceListFragment();
    Bundle args = new Bundle();
    args.putParcelable("key_device", device);
    args.putBoolean("key_self", self);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    EventBus.register(eventListener);
    layoutResId = R.layout.fragment_place_list;
    // The add action sits in the host's toolbar while this page is shown.
    setHasOptionsMenu(true);
    if (getArguments() != null) {
      device = getArguments().getParcelable("key_device");
      self = getArguments().getBoolean("key_self", false);
    }
  }

  @Override
  public void onDestroy() {
    EventBus.unregister(eventListener);
    super.onDestroy();
  }

  @Override
  public void onResume() {
    super.onResume();
    // PlaceListRefreshEvent(1) goes to other subscribers before this fragment reloads its own
    // list.
    EventBus.post(new PlaceListRefreshEvent(1));
    // Reloads, as the places may have been loaded while away (the launcher's init after a grant).
    refreshPlaces();
    updateTipsVisibility();
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.menu_place_list, menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.action_place_add) {
      FragmentNavigator.show(getActivity(), PlaceAddFragment.newInstance(device, self));
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onContentReady() {
    // PlaceStore may return null, so sorting is guarded and the adapter receives the list as it
    // is.
    places = PlaceStore.getInstance().getPlacesFor(device, self);
    if (places != null) {
      Collections.sort(places, new PlaceTimeComparator());
    }
    adapter = new PlaceAdapter(getActivity(), places, new PlaceClickListener() {
      @Override
      public void onPlaceClick(View view, int position) {
        // position indexes the places field, which refreshPlaces reassigns and sorts in the same
        // order as the list handed to the adapter.
        FragmentNavigator.show(getActivity(), PlaceEditFragment.newInstance(device, places.get(position), self));
      }
    });
    _recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    _recyclerView.setAdapter(adapter);
  }

  void refreshPlaces() {
    places = PlaceStore.getInstance().getPlacesFor(device, self);
    if (places != null) {
      Collections.sort(places, new PlaceTimeComparator());
    }
    // adapter is created in onContentReady, so this call depends on that having already run.
    adapter.updatePlaces(places);
    updateEmptyState();
  }

  // Newest place first
  private class PlaceTimeComparator implements Comparator {

    public int compare(Object o1, Object o2) {
      return compareTime((PlaceInfo)o1, (PlaceInfo)o2);
    }

    public int compareTime(PlaceInfo p1, PlaceInfo p2) {
      // The arguments are swapped so larger times come first: for times 100 and 200, compare(100,
      // 200) returns 1, putting 200 ahead.
      return Long.compare(p2.getTime(), p1.getTime());
    }
  }

  @OnClick(R.id.image_close)
  void onClickImageClose() {
    // The dismissal is stored through AccountPrefs, and the banner is then re-evaluated from
    // shouldShowTips.
    AccountPrefs.dismissTips();
    updateTipsVisibility();
  }

  protected void updateEmptyState() {
    // Visibility follows the adapter's count, so it matches what the adapter holds after
    // updatePlaces.
    if (adapter.getItemCount() != 0) {
      _recyclerView.setVisibility(View.VISIBLE);
      _emptyVw.hide();
    } else {
      showEmptyView();
      _recyclerView.setVisibility(View.GONE);
    }
  }

  void showEmptyView() {
    // The empty view's action button opens the add screen, the same as the toolbar action.
    _emptyVw.show(false, R.drawable.ic_place_empty, 0,
        R.string.empty_view_no_place_message, R.string.empty_view_no_place_action,
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            FragmentNavigator.show(getActivity(), PlaceAddFragment.newInstance(device, self));
          }
        });
  }

  void updateTipsVisibility() {
    // The banner never shows when self is set; otherwise AccountPrefs.shouldShowTips decides.
    ViewUtils.setVisible(_layoutTips, !self && AccountPrefs.shouldShowTips());
  }
}
