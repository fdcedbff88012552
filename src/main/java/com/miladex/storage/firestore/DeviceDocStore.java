/*
 * Keeps an in-memory cache of the per-user device documents held on a remote document service, and
 * keeps this device's own document there current. fetchDocuments downloads the whole devices
 * collection and indexes other devices' documents by uid and by dname. It stashes this device's
 * own fields in pendingFields so uploadIfChanged can compare them with freshly built local fields
 * and PATCH only on a difference. upload, reset and deleteDevice reach the server through
 * FirestoreClient, and their results are announced with DocEventSender and EventBus events.
 * devicesById is a separate cache of Device objects that callers fill through addDevice.
 */
package com.miladex.storage.firestore;

import android.os.Handler;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.miladex.analytics.Analytics;
import com.miladex.base.AccountPrefs;
import com.miladex.base.AppContext;
import com.miladex.base.FeatureFlags;
import com.miladex.eventbus.EventBus;
import com.miladex.main.devices.Device;
import com.miladex.remote.RemoteEvents;
import com.miladex.util.JsonUtil;
import com.miladex.util.Logger;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceDocStore {
     /**
      * Lazily created by getInstance, so every caller shares the same caches and Handler.
      */
     private static DeviceDocStore instance;
     private Gson gson = new Gson();
     /**
      * Other devices' field maps keyed by their dname stringValue; each value is the same
      * JSONObject instance stored in docsByUid, with an added uid entry.
      */
     Map<String, JSONObject> docsByDname = new HashMap<>();
     Map<String, JSONObject> docsByUid = new HashMap<>();
     /**
      * Holds either this device's downloaded document or, after upload builds fields itself, the
      * built document, in both cases shaped as {"fields": {...}}; uploadIfChanged uses it as the
      * baseline.
      */
     Map<String, Object> pendingFields = new HashMap<>();
     Map<String, Device> devicesById = new HashMap<>();
     /**
      * Set when a collection download returns; null means never fetched, which isStale treats as
      * stale.
      */
     Date lastFetchTime;
     private boolean autoRefresh;
     int uploadAttempts = 0;
     boolean uploaded = false;

     /**
      * Created in init on the thread that first calls getInstance, so delayed delete events run on
      * that thread's Looper.
      */
     Handler handler;

     public static DeviceDocStore getInstance() {
          if (instance == null) {
               instance = new DeviceDocStore();
          }
          return instance;
     }

     private DeviceDocStore() {
          init();
     }

     private void init() {
          autoRefresh = false;
          handler = new Handler();
     }

     /**
      * Enables refreshIfStale and starts an immediate fetch.
      */
     public void startAutoRefresh() {
          autoRefresh = true;
          fetchDocuments();
     }

     /**
      * Disables auto-refresh and clears the login token before uploading. With login false the
      * upload goes ahead even without a device token, and buildFields writes status logout. Caches
      * are cleared and the callback runs only after the PATCH succeeds; on an error response
      * neither happens.
      */
     public void reset(final DoneCallback callback) {
          autoRefresh = false;
          AccountPrefs.setLoginToken("");
          upload(null,false, new DoneCallback() {
               @Override
               public void onDone() {
                    clearAll();
                    if (callback != null)
                         callback.onDone();
               }
          });
     }

     /**
      * Clears every cache before requesting, so getters return nothing until the response arrives.
      * The callback clears the docs again, dropping any entries that fetchDevice responses added
      * in between.
      */
     public void fetchDocuments() {
          clearAll();
          FirestoreClient.get(documentUrl(getCollectionName()), new JsonCallback() {
               @Override
               public void onResult(JSONObject resultWrapper) {
                    lastFetchTime = Calendar.getInstance().getTime();
                    clearDocs();
                    // A response without a documents array is logged and leaves the caches empty,
                    // and the upload comparison below is skipped too.
                    JSONArray devices = resultWrapper.optJSONArray("documents");
                    if (devices == null) {
                         Analytics.logError("CHINA_CLOUD_DOWNLOAD_ERROR");
                         return;
                    }
                    for (int i = 0; i < devices.length(); i++) {
                         try {
                              JSONObject device = devices.getJSONObject(i);
                              // The document's name value serves as its uid for indexing and for
                              // matching this device's unique id.
                              String uid = device.optString("name");
                              JSONObject oldFields = device.getJSONObject("fields");

                              // Each document is expected to carry fields. One without fields or a
                              // dname map throws JSONException and is skipped.
                              String dname = oldFields.getJSONObject("dname").optString("stringValue");
                              if(org.apache.commons.lang3.StringUtils.isEmpty(dname)){
                                   Analytics.logErrorParam("ERR_FIRESTORE", "No dname");
                                   continue;
                              }

                              // The own device's document is kept aside to compare it with the local state
                              if(FeatureFlags.getUniqueId().equals(uid)) {
                                   // Gson turns the field JSON into nested maps so
                                   // JsonUtil.valueEquals can compare them with the maps from
                                   // buildFields. They are wrapped under fields to match the shape
                                   // buildFields returns.
                                   Type fieldsType = new TypeToken<HashMap<String, Object>>() {
                                   }.getType();
                                   HashMap<String, Object> fields = gson.fromJson(oldFields.toString(), fieldsType);
                                   pendingFields.put("fields", fields);
                              } else {
                                   oldFields.put("uid", uid);
                                   docsByUid.put(uid, oldFields);
                                   docsByDname.put(dname, oldFields);

                                   // Posted once per accepted document, so a list holding three
                                   // other devices yields three DocumentsChanged events.
                                   EventBus.post(new FirestoreEvents.DocumentsChanged());
                              }
                         } catch (JSONException e) {
                              Analytics.logError("JSON_PARSE_ERROR");
                         }
                    }

                    Logger.log("china cloud owndoc: %s", new JSONObject(pendingFields).toString());
                    // If no own document was found, pendingFields is empty and uploadIfChanged
                    // uploads unconditionally.
                    uploadIfChanged(pendingFields);
               }
          });
     }

     /**
      * Fetches one device document and merges it into both indexes without clearing the others. An
      * empty uid does nothing, and a document lacking fields or a non-empty dname is logged and
      * dropped.
      */
     public void fetchDevice(final String uid) {
          if(TextUtils.isEmpty(uid))
               return;

          FirestoreClient.get(documentUrl(devicePath(uid)), new JsonCallback() {
               @Override
               public void onResult(JSONObject resultWrapper) {
                    try {
                         JSONObject oldFields = resultWrapper.getJSONObject("fields");

                         String dname = oldFields.getJSONObject("dname").optString("stringValue");
                         if(org.apache.commons.lang3.StringUtils.isEmpty(dname)){
                              Analytics.logErrorParam("ERR_FIRESTORE", "No dname");
                              return;
                         }

                         oldFields.put("uid", uid);
                         docsByUid.put(uid, oldFields);
                         docsByDname.put(dname, oldFields);

                         EventBus.post(new FirestoreEvents.DocumentsChanged());
                    } catch (JSONException e) {
                         Analytics.logError("JSON_PARSE_ERROR");
                    }
               }
          });
     }

     /**
      * Sends the DELETE, then at once removes the doc from both indexes and posts DeviceRemoved
      * without waiting for the reply. The doc_delete event goes out only after the server answers,
      * delayed by sendDeleteEvent.
      */
     public void deleteDevice(final String uid) {
          FirestoreClient.delete(documentUrl(devicePath(uid)), new JsonCallback() {
               @Override
               public void onResult(JSONObject resultWrapper) {
                    Logger.log("china doc deleted %s", uid);
                    sendDeleteEvent(uid);
               }
          });

          JSONObject doc = getDocByUid(uid);

          if(doc != null) {
               JSONObject dnameField = doc.optJSONObject("dname");
               // Only non-empty dnames are ever stored, so removing a null key finds no entry.
               String dname = dnameField != null ? dnameField.optString("stringValue") : null;

               docsByDname.remove(dname);
               docsByUid.remove(uid);
          }

          EventBus.post(new RemoteEvents.DeviceRemoved(uid));
     }

     public void deleteDeviceByName(final String dname) {
          JSONObject doc = getDocByDname(dname);
          if (doc != null) {
               // uid is present because it was added to the stored fields when the doc was cached.
               String uid = doc.optString("uid");
               deleteDevice(uid);
          }
     }

     public void sendDeleteEvent(final String uid) {
          // Waits 2000 ms on the handler's thread before announcing the deletion.
          handler.postDelayed(new Runnable() {
               @Override
               public void run() {
                    DocEventSender.getInstance().send("doc_delete", "devices/" + uid);
               }
          }, 2000);
     }

     public interface DoneCallback {
          void onDone();
     }

     /**
      * Uploads as logged in; a null map makes upload build fresh fields.
      */
     public void uploadFields(Map<String, Object> fields) {
          upload(fields,true, null);
     }

     /**
      * When login is true and no device token is stored, nothing is sent and the callback never
      * runs; a logout upload proceeds regardless. With no fields given, freshly built ones are
      * uploaded and also kept in pendingFields as the new baseline. Success resets uploadAttempts,
      * sets uploaded, sends doc_update for this device and runs the callback. Failure only clears
      * uploaded and logs, so the callback does not run.
      */
     public void upload(Map<String, Object> fields, boolean login, final DoneCallback callback) {
          if(!TextUtils.isEmpty(AccountPrefs.getDeviceToken()) || !login) {
               if(fields == null || fields.isEmpty()) {
                    fields = buildFields(login);
                    pendingFields = fields;
               }

               FirestoreClient.patch(documentUrl(devicePath(FeatureFlags.getUniqueId())),
                       new JSONObject(fields),
                       new JsonCallback() {
                    @Override
                    public void onResult(JSONObject resultWrapper) {
                         uploadAttempts = 0;
                         uploaded = true;

                         DocEventSender.getInstance().send("doc_update", "devices/" + FeatureFlags.getUniqueId());
                         if(callback != null)
                              callback.onDone();
                    }
               }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                         uploaded = false;
                         Analytics.logErrorParam("ERR_FIRESTORE", "upload" + error.getMessage());
                    }
               });
          }
     }

     /**
      * An empty or null baseline forces a full upload. Otherwise both maps hold the single key
      * fields, so the whole field map is compared as one value through JsonUtil.valueEquals. Any
      * difference it reports uploads the freshly built fields.
      */
     public void uploadIfChanged(Map<String, Object> oldFields) {
          if (oldFields == null || oldFields.isEmpty()) {
               uploadFields(null);
               return;
          }
          Map<String, Object> newFields = buildFields(true);
          boolean changed = false;
          for(String key : newFields.keySet()) {
               if (!JsonUtil.valueEquals(newFields.get(key), oldFields.get(key))) {
                    changed = true;
                    break;
               }
          }
          if (changed)
               uploadFields(newFields);
          else
               Logger.log("china cloud data is the same, do not upload");
     }

     /**
      * Builds the request body as {"fields": {name: {type: value}}} from the stored account
      * values; login selects status login or logout. A missing login token is only logged and does
      * not stop the build.
      */
     private Map<String, Object> buildFields(boolean login) {
          Map<String, Object> fields = new HashMap<>();

          putField(fields, "dname", "stringValue", AccountPrefs.getDeviceName());
          putField(fields, "dtoken", "stringValue", AccountPrefs.getDeviceToken());
          putField(fields, "ttype", "stringValue", FeatureFlags.isStFlavor() ? "hw_st" : "hw_ws");
          putField(fields, "status", "stringValue", login ? "login" : "logout");

          if(!AccountPrefs.hasLoginToken()) {
               Analytics.logErrorParam("ERR_FIRESTORE", "LOGIN_BUT_NO_TOKEN");
          }

          putField(fields, "cversion", "integerValue", Integer.valueOf(3513));

          // caps becomes an arrayValue whose values list holds three stringValue maps, in the
          // order buzz, map, alert.
          Map<String, Object> cap1 = new HashMap<>();
          Map<String, Object> cap2 = new HashMap<>();
          Map<String, Object> cap3 = new HashMap<>();
          cap1.put("stringValue", "buzz");
          cap2.put("stringValue", "map");
          cap3.put("stringValue", "alert");
          List<Map<String, Object>> caps = new ArrayList<Map<String, Object>>();
          caps.add(cap1);
          caps.add(cap2);
          caps.add(cap3);
          Map<String, Object> capsMap = new HashMap<>();
          capsMap.put("values", caps);
          putField(fields, "caps", "arrayValue", capsMap);

          putField(fields, "device", "stringValue", AppContext.getDeviceModel());
          putField(fields, "os", "stringValue", "a");
          putField(fields, "client", "stringValue", Analytics.getClientName());

          Map<String, Object> documentFields = new HashMap<>();
          documentFields.put("fields", fields);

          return documentFields;
     }

     // Wraps a value in a typed Firestore value object, e.g. {"stringValue": value}
     private void putField(Map<String, Object> map, String key, String type, Object value) {
          Map<String, Object> v = new HashMap<>();
          v.put(type, value);
          map.put(key, v);
     }

     /**
      * Refetches only when auto-refresh is on and the last fetch is more than five minutes old or
      * never happened.
      */
     public void refreshIfStale() {
          if(isStale() && autoRefresh) {
               fetchDocuments();
          }
     }

     private boolean isStale() {
          // 5 * 60 * 1000 is 300000 ms: a fetch 300001 ms ago is stale, and one exactly 300000 ms
          // ago is not.
          return lastFetchTime == null || System.currentTimeMillis() - lastFetchTime.getTime() > 5 * 60 * 1000;
     }
    /**
     * Returns the live values view of docsByUid, so it reflects later fetches and clears.
     */
    public Collection<JSONObject> getDocuments() {
        return docsByUid.values();
    }

     /**
      * Every request URL is scoped by the stored user id; for example, path devices/abc becomes
      * <base>/users/<userId>/devices/abc.
      */
     private String documentUrl(String path) {
          return String.format("%s/users/%s/%s",
                  "https://api.cloud.example/api/documents",
                  AccountPrefs.getUserId(), path);
     }

     private String devicePath(String uid) {
          return String.format("%s/%s",
                  getCollectionName(), uid);
     }

     private String getCollectionName() {
          return "devices";
     }

    /**
     * clearDocs also empties pendingFields, so after a clear the next uploadIfChanged uploads
     * unconditionally unless a fetch refills the baseline first.
     */
    public void clearAll() {
        clearDocs();
        clearDevices();
    }

    public void clearDocs() {
        docsByDname.clear();
        docsByUid.clear();
        pendingFields.clear();
    }

    public void clearDevices() {
        devicesById.clear();
    }

    public void addDevice(Device device) {
        devicesById.put(device.id, device);
    }

    public Device getDevice(String uid) {
        return devicesById.get(uid);
    }

    /**
     * Compares the status stringValue, which buildFields writes as login or logout, with logout.
     */
    public boolean isLoggedOut(JSONObject doc) {
        return "logout".equals(doc.optJSONObject("status").optString("stringValue"));
    }

    public JSONObject getDocByDname(String dname) {
          return docsByDname.get(dname);
     }

     public JSONObject getDocByUid(String uid) {
          return docsByUid.get(uid);
     }

     public String getDtoken(String uid) {
          JSONObject doc = getDocByUid(uid);
          return doc == null ? null : doc.optJSONObject("dtoken").optString("stringValue");
     }

     /**
      * Returns an empty string for a null doc; otherwise reads the named field's stringValue.
      */
     public String getFieldOf(JSONObject doc, String field) {
        return doc != null ? doc.optJSONObject(field).optString("stringValue") : "";
     }

     public String getFieldByDname(String dname, String field) {
        return getFieldOf(docsByDname.get(dname), field);
    }

    public static String getDeviceType() {
        // hw_ws wins if both flags are set, and neither gives "". buildFields instead writes hw_ws
        // whenever isStFlavor is false.
        return FeatureFlags.isWsFlavor() ? "hw_ws" : (FeatureFlags.isStFlavor() ? "hw_st" : "");
    }
}
