/*
 * Lazily created singleton that keeps the user's saved places and registers them as Play Services
 * geofences that fire GeofenceBroadcastReceiver. init loads the encrypted place list from
 * AccountPrefs once the feature flag, location permission and plan level allow it, then registers
 * all of it in one batch. syncFromCloud merges an encrypted cloud list into the local one, adding
 * and removing single geofences for the differences, and saves the result. addedIds holds ids
 * confirmed by a completion callback, and a failed add schedules a one-minute retry that
 * re-registers only places missing from that set. Both add paths and removeAllGeofences use the
 * same cached PendingIntent.
 */
package com.miladex.geofencing;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.miladex.analytics.Analytics;
import com.miladex.base.AccountPrefs;
import com.miladex.base.FeatureFlags;
import com.miladex.base.VieApplication;
import com.miladex.billing.BillingManager;
import com.miladex.events.ErrorEvent;
import com.miladex.eventbus.EventBus;
import com.miladex.events.PlaceDataChangedEvent;
import com.miladex.permission.PermissionUtils;
import com.miladex.storage.firestore.PreferenceStore;
import com.miladex.util.CipherUtils;
import com.miladex.util.Logger;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class GeofenceManager {

  /**
   * Set on the first getInstance call and reused after that.
   */
  private static GeofenceManager instance;

  /**
   * Created only when FeatureFlags.canAccess() was true while the singleton was being built;
   * otherwise it stays null.
   */
  private GeofencingClient geofencingClient;
  /**
   * Cached after first use so every add and the remove-all call refer to the same PendingIntent.
   */
  private PendingIntent pendingIntent;
  /**
   * Only read through isEnabled; disable also removes every geofence registered with the shared
   * PendingIntent.
   */
  private boolean enabled = false;
  /**
   * In-memory place list; null until init, mergeData or setPlaces assigns it, and mergeData may
   * reassign it to a new list.
   */
  private ArrayList<PlaceInfo> places;
  /**
   * Ids whose add request completed successfully; reAddPlaces uses it to skip places already
   * registered.
   */
  private ArrayList<String> addedIds = new ArrayList<>();
  /**
   * The no-argument Handler binds to the Looper of the thread that first builds the manager, and
   * the retry runnable runs there.
   */
  private Handler handler = new Handler();

  private GeofenceManager() {
    if (FeatureFlags.canAccess()) {
      geofencingClient = LocationServices.getGeofencingClient(VieApplication.getContext());
    }
  }

  public static GeofenceManager getInstance() {
    if (instance == null) {
      instance = new GeofenceManager();
    }
    return instance;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void init() {

    Logger.info("GeoFence init !!!");

    if (!FeatureFlags.canAccess()) return;

    if (!PermissionUtils.hasLocationPermission()) {
      Logger.info("GeoFence init: has no location permission.");
      return;
    }

    // Plans below level 3 lose geofencing: every registration is removed and both in-memory lists
    // are emptied, while the saved string in AccountPrefs is left as is.
    if (BillingManager.getInstance().getPlanLevel() < 3) {
      Logger.info("GeoFence init: Plan not support, close.");
      clearAll();
      return;
    }

    // Loading runs only while the in-memory list is null or empty, so once places are loaded,
    // later init calls do nothing more.
    if (places == null || places.size() <= 0) {
      String placeStr = AccountPrefs.getPlaceString();
      Logger.debug("GeoFence init placeStr -->" + placeStr);

      if (TextUtils.isEmpty(placeStr)) {
        places = new ArrayList<>();
      } else {
        try {
          Type type = new TypeToken<List<PlaceInfo>>() { }.getType();
          // The stored string is encrypted JSON; a decrypt or parse error is only printed and
          // leaves places unchanged, and if it was null the check below supplies an empty list.
          places = new Gson().fromJson(CipherUtils.decrypt(placeStr, Analytics.encodeKey), type);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

      if (places == null) {
        places = new ArrayList<>();
      }

      // addedIds is cleared before the batch add so the success callback rebuilds it from the
      // places just registered.
      addedIds.clear();
      addGeofences(places);

      Logger.info("GeoFence init place size -->" + places.size());
    }

  }

  /**
   * Unregisters all geofences but leaves places and addedIds untouched.
   */
  public void disable() {
    enabled = false;
    removeAllGeofences();
  }

  public void enable() {
    enabled = true;
  }

  /**
   * With refresh, a readable cloud list replaces local places and is persisted. PlaceStore is
   * always reloaded and listeners are always notified.
   */
  public void syncFromCloud(boolean refresh) {
    if (!FeatureFlags.canAccess()) return;

    Logger.debug("cloudUpdate !!!");
    if (refresh) {
      String placeStr = PreferenceStore.getInstance().getCloudPlaces();
      ArrayList<PlaceInfo> sharedPlaces = new ArrayList<>();

      if (!TextUtils.isEmpty(placeStr)) {
        try {
          Type type = new TypeToken<List<PlaceInfo>>() { }.getType();
          // A decrypt or parse error leaves sharedPlaces null, and the local places stay.
          sharedPlaces = new Gson().fromJson(CipherUtils.decrypt(placeStr, Analytics.encodeKey), type);
        } catch (Exception e) {
          e.printStackTrace();
          sharedPlaces = null;
        }
      }

      // A null result, from a failed decode or a JSON "null", skips both merge and save; an empty
      // cloud string leaves sharedPlaces as an empty list, which mergeData treats as clearing
      // every place.
      if (sharedPlaces != null) {
        mergeData(sharedPlaces);
        saveData();
      }
    }

    PlaceStore.getInstance().reload();
    EventBus.post(new PlaceDataChangedEvent());
  }


  /**
   * Reconciles local places with the cloud list, matching through contains and therefore
   * PlaceInfo.equals. An empty cloud list clears everything; an empty local list takes the cloud
   * list and registers it in one batch; otherwise local places missing from the cloud are
   * unregistered and cloud places missing locally are registered one by one. For a place present
   * in both lists, the local copy is kept. Example: local [A, B] and cloud [B, C] remove A, add C,
   * and leave places as [B, C], local survivors first in local order.
   */
  private void mergeData(ArrayList<PlaceInfo> sharedPlaces) {
    Logger.debug("mergeData !!!");
    if (sharedPlaces == null || sharedPlaces.size() == 0) {
      clearAll();
      return;
    }

    if (places == null || places.size() == 0) {
      places = new ArrayList<>();
      this.places.addAll(sharedPlaces);
      addGeofences(places);
    } else {
      ArrayList<PlaceInfo> resultPlaces = new ArrayList<>();

      for (PlaceInfo place : places) {
        if (!sharedPlaces.contains(place)) {
          Logger.debug("Place Remove " + place.getName());
          removeGeofence(place);
        } else {
          resultPlaces.add(place);
        }
      }

      for (PlaceInfo place : sharedPlaces) {
        if (!places.contains(place)) {
          Logger.debug("Place Add " + place.getName());
          addSingleGeofence(place);
          resultPlaces.add(place);
        }
      }

      places = resultPlaces;
    }
  }

  /**
   * Returns the live list, not a copy, so changes made by the caller change the manager's state.
   */
  public ArrayList<PlaceInfo> getPlaces() {
    return places;
  }

  public void setPlaces(ArrayList<PlaceInfo> places) {
    this.places = places;
    saveData();
  }

  /**
   * Serialises the whole places list to JSON, encrypts it with the same key init decrypts with,
   * and stores it in AccountPrefs; a null list is written as Gson's "null" text.
   */
  void saveData() {
    AccountPrefs.setPlaceString(CipherUtils.encrypt(new Gson().toJson(places), Analytics.encodeKey));
  }

  /**
   * With nothing in memory the lookup falls back to decoding the saved string; a non-empty
   * in-memory list that lacks the id returns null without looking at storage.
   */
  public String getPlaceName(String id) {
    if (places == null || places.size() == 0) {
      return findPlaceNameInStorage(id);
    }

    for (PlaceInfo place: places) {
      if (place.getId().equals(id)) {
        return place.getName();
      }
    }

    return null;
  }

  /**
   * Decodes the saved list again on every call without caching it into places; any decode failure,
   * an empty string or a missing id yields null.
   */
  private String findPlaceNameInStorage(String id) {
    String placeStr = AccountPrefs.getPlaceString();
    if (TextUtils.isEmpty(placeStr)) {
      return null;
    }
    try {
      Type type = new TypeToken<List<PlaceInfo>>() { }.getType();
      ArrayList<PlaceInfo> placeList = new Gson().fromJson(CipherUtils.decrypt(placeStr, Analytics.encodeKey), type);
      if (placeList == null || placeList.size() == 0) {
        return null;
      }

      for (PlaceInfo place: placeList) {
        if (place.getId().equals(id)) {
          return place.getName();
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    return null;
  }

  public void removePlace(PlaceInfo place) {
    removeGeofence(place);
  }

  public void addGeofence(PlaceInfo place) {
    addSingleGeofence(place);
  }

  /**
   * The id leaves addedIds first, so the place counts as unconfirmed until the new add succeeds;
   * re-adding under the same request id replaces the old geofence, and a place with neither
   * trigger is unregistered instead.
   */
  public void updatePlace(PlaceInfo place) {
    addedIds.remove(place.getId());

    if (!place.isArrive() && !place.isLeave()) {
      removeGeofence(place);
    } else {
      addSingleGeofence(place);
    }
  }

  /**
   * Build and return a GeofencingRequest for a single geofence.
   */
  private GeofencingRequest buildRequest(Geofence geofence) {
    // With no initial trigger, a device already inside the region gets no event at registration;
    // only later crossings fire.
    GeofencingRequest.Builder builder = new GeofencingRequest.Builder();

    // 0: no initial trigger flags
    builder.setInitialTrigger(0);
    // Add the geofences to be monitored by geofencing service.
    builder.addGeofence(geofence);

    return builder.build();
  }

  private GeofencingRequest buildBatchRequest(List<Geofence> geofenceList) {
    GeofencingRequest.Builder builder = new GeofencingRequest.Builder();

    // 0: no initial trigger flags
    builder.setInitialTrigger(0);
    // Add the geofences to be monitored by geofencing service.
    builder.addGeofences(geofenceList);

    return builder.build();
  }

  /**
   * Returns a PendingIntent to register with the GeofencingApi. Make sure that the pending intent
   * used to add Geofence objects is the same as the pending intent passed into removeGeofences().
   */
  private PendingIntent getGeofencePendingIntent() {
    if (pendingIntent != null) {
      return pendingIntent;
    }
    Intent intent = new Intent(VieApplication.getContext(), GeofenceBroadcastReceiver.class);

    // Request code 0 with FLAG_UPDATE_CURRENT makes a later identical request reuse the same
    // system PendingIntent and update its extras.
    pendingIntent = PendingIntent.getBroadcast(VieApplication.getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    return pendingIntent;
  }

  /**
   * Maps the arrive and leave flags to transition bits: both flags give ENTER|EXIT, one flag gives
   * its single bit. The starting ENTER|EXIT value is also what comes back when neither flag is
   * set, though both add paths skip such places before calling here.
   */
  private int getTransitionType(PlaceInfo place) {
    int transitionTypes = Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT;
    if (place.isArrive() && place.isLeave()) {
      transitionTypes = Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT;
    } else if (place.isArrive()) {
      transitionTypes = Geofence.GEOFENCE_TRANSITION_ENTER;
    } else if (place.isLeave()) {
      transitionTypes = Geofence.GEOFENCE_TRANSITION_EXIT;
    }
    return transitionTypes;
  }

  /**
   * Skips null places, places without an id, and places with neither trigger; the id is also the
   * geofence request id that removal and addedIds rely on.
   */
  private void addSingleGeofence(PlaceInfo place) {
    if (place == null || TextUtils.isEmpty(place.getId())
        || (!place.isArrive() && !place.isLeave())) {
      return;
    }

    int transitionTypes = getTransitionType(place);

    Geofence geofence = new Geofence.Builder()
      .setRequestId(place.getId())
      .setCircularRegion(place.getLat(), place.getLng(), place.getRadius())
      .setExpirationDuration(Geofence.NEVER_EXPIRE) // never expired
      .setTransitionTypes(transitionTypes)
      .build();

    Logger.info("GeoFence Add " + place.getName());
    // The id enters addedIds only in the completion callback, once the service confirms the
    // request.
    geofencingClient.addGeofences(buildRequest(geofence),
        getGeofencePendingIntent()).addOnCompleteListener(createAddCallback(true, place));
  }

  /**
   * Registers every eligible place in one request, so a failure adds none of them. On success
   * markAddedIds records the id of every entry in the input list, including entries skipped by the
   * filter below.
   */
  private void addGeofences(List<PlaceInfo> places) {
    if (places == null || places.size() == 0) {
      return;
    }

    ArrayList<Geofence> geofenceList = new ArrayList<>();

    for (PlaceInfo place : places) {

      if (place == null || TextUtils.isEmpty(place.getId())
          || (!place.isArrive() && !place.isLeave())) {
        continue;
      }

      int transitionTypes = getTransitionType(place);

      Geofence geofence = new Geofence.Builder()
          .setRequestId(place.getId())
          .setCircularRegion(place.getLat(), place.getLng(), place.getRadius())
          .setExpirationDuration(Geofence.NEVER_EXPIRE) // never expired
          .setTransitionTypes(transitionTypes)
          .build();

      Logger.info("GeoFence Add " + place.getName());
      geofenceList.add(geofence);
    }

    // When no place qualifies, no request is sent, no callback runs, and addedIds stays as it was.
    if (geofenceList.size() == 0) {
      return;
    }

    geofencingClient.addGeofences(buildBatchRequest(geofenceList),
        getGeofencePendingIntent()).addOnCompleteListener(createBatchAddCallback(true, places));
  }

  /**
   * Removes the geofence of a place.
   */
  private void removeGeofence(PlaceInfo place) {
    if (place == null) return;
    List<String> placeIds = new ArrayList<>();
    placeIds.add(place.getId());

    Logger.info("GeoFence Remove " + place.getName());
    // The id leaves addedIds before the removal completes, whether or not the removal later
    // succeeds.
    addedIds.removeAll(placeIds);
    geofencingClient.removeGeofences(placeIds)
      .addOnCompleteListener(createRemoveCallback(false));
  }

  /**
   * Removes every geofence tied to the shared PendingIntent in one call; addedIds is left as it
   * is.
   */
  public void removeAllGeofences() {
    Logger.info("GeoFence Remove All");
    geofencingClient
            .removeGeofences(getGeofencePendingIntent())
            .addOnCompleteListener(createRemoveCallback(false));
  }

  /**
   * Callbacks built here get add=false, so a failed removal posts an error but never schedules the
   * retry.
   */
  private OnCompleteListener<Void> createRemoveCallback(final boolean add) {
    return new OnCompleteListener<Void>() {
      @Override
      public void onComplete(Task<Void> task) {
        handleResult(task, add, "");
      }
    };
  }

  private OnCompleteListener<Void> createAddCallback(final boolean add, final PlaceInfo place) {
    return new OnCompleteListener<Void>() {
      @Override
      public void onComplete(Task<Void> task) {
        // Success is recorded before the result is logged, and only for add requests.
        if (task.isSuccessful() && add) {
          addToAddedIds(place);
        }
        handleResult(task, add, place.getName());
      }
    };
  }

  private void addToAddedIds(PlaceInfo place) {
    // Adds the id only when it is not already present, so addedIds holds no duplicates from single
    // adds.
    if (place != null && (addedIds.isEmpty() || !addedIds.contains(place.getId()))) {
      addedIds.add(place.getId());
    }
  }

  private OnCompleteListener<Void> createBatchAddCallback(final boolean add, final List<PlaceInfo> list) {
    return new OnCompleteListener<Void>() {
      @Override
      public void onComplete(Task<Void> task) {
        if (task.isSuccessful() && add) {
          markAddedIds(list);
        }
        handleResult(task, add, "list size " + list.size());
      }
    };
  }

  /**
   * New ids are gathered first and appended together; only ids not already in addedIds are added.
   */
  private void markAddedIds(List<PlaceInfo> list) {
    if (list != null && !list.isEmpty()) {
      List<String> tmpList = new ArrayList<>();
      for (PlaceInfo p: list) {
        if (!addedIds.contains(p.getId())) {
          tmpList.add(p.getId());
        }
      }
      addedIds.addAll(tmpList);
    }
  }

  /**
   * On failure an ErrorEvent with a GeofenceErrorMessages text is always posted. After that, the
   * three listed status codes (not available, too many geofences, too many pending intents) end
   * handling, while any other failed add resets retryRunnable and schedules it one minute out.
   * Failed removals never retry.
   */
  private void handleResult(Task<Void> task, boolean add, String placeName) {
    if (!task.isSuccessful()) {
      Logger.info((add ? "GeoFence Add " + placeName : "GeoFence remove " + placeName) + " fail");

      String error = GeofenceErrorMessages.getErrorMessage(task.getException(),
              add ? "PLACE_ADD" : "PLACE_REMOVE");
      EventBus.post(new ErrorEvent(error));

      if (task.getException() instanceof ApiException) {
        ApiException apiException = (ApiException)task.getException();
        int statusCode = apiException.getStatusCode();
        switch (statusCode) {
          case GeofenceStatusCodes
                  .GEOFENCE_NOT_AVAILABLE:
          case GeofenceStatusCodes
                  .GEOFENCE_TOO_MANY_GEOFENCES:
          case GeofenceStatusCodes
                  .GEOFENCE_TOO_MANY_PENDING_INTENTS:
            return;
          default:
            break;
        }
      }

      if (add) {
        // retry later
        handler.removeCallbacks(retryRunnable);
        handler.postDelayed(retryRunnable, DateUtils.MINUTE_IN_MILLIS);
      }
    } else {
      Logger.info(add ? "GeoFence Add " + placeName + " success" : "GeoFence remove " + placeName + " success");
    }
  }

  /**
   * Unregisters everything and empties both lists in place, so a list obtained earlier from
   * getPlaces is emptied as well.
   */
  public void clearAll() {
    removeAllGeofences();
    if (places != null) places.clear();
    if (addedIds != null) addedIds.clear();
  }

  /**
   * Run by the retry: with no places it clears everything, with no confirmed ids it re-adds every
   * place, and otherwise it batch-adds only places whose ids are not in addedIds. Example: places
   * A, B and C with addedIds [A] re-add B and C.
   */
  private void reAddPlaces() {
    Logger.debug("GeoFence reAddPlace !!!");
    if (places == null || places.size() == 0) {
      clearAll();
      return;
    }
    if (addedIds == null || addedIds.size() == 0) {
      addGeofences(places);
      return;
    }

    ArrayList<PlaceInfo> needAdds = new ArrayList<>();

    for (PlaceInfo place: places) {
      if (!addedIds.contains(place.getId())) {
        Logger.debug("GeoFence Place Add " + place.getName());
        needAdds.add(place);
      }
    }

    addGeofences(needAdds);
  }

  private Runnable retryRunnable = new Runnable() {
    @Override
    public void run() {
      reAddPlaces();
    }
  };
}
