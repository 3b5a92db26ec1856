/*
 * Turns a JSON response into RealtyObject lists using one of two layouts chosen at construction,
 * stores them through Storage.objects().put, and writes their ids into the caller's Bundle.
 * compile replaces objects and needUpdate, which the getters return afterwards; before the first
 * compile both are empty immutable lists. When the bundle has "save" set to true, a database task
 * records the query and broadcasts UPDATE_COUNTS.
 */
package com.welrovex.terminal.util;

import android.os.Bundle;

import com.welrovex.terminal.app.EMLSApp;
import com.welrovex.terminal.constant.BroadcastConstants;
import com.welrovex.terminal.database.DBAdapter;
import com.welrovex.terminal.database.DatabaseInvoker;
import com.welrovex.terminal.database.DatabaseTask;
import com.welrovex.terminal.holder.Id;
import com.welrovex.terminal.holder.RealtyObject;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Берет JSON-объект, собирает из него {@link RealtyObject} и помещает их в {@link Storage}. Удобно,
 * когда список объектов поступает под разными ключами и требуется использовать в работе одинаковый
 * набор информации.
 */
public class ObjectsCompiler {
  public static final char NEAREST_OBJECTS = 'n', DEFAULT_ALGORITHM = 'd';

  private final char algorithm;
  /**
   * Both start as immutable empty lists and are reassigned by each successful compile.
   */
  private List<RealtyObject> objects, needUpdate;

  public ObjectsCompiler(char algorithm){
    this.algorithm = algorithm;

    objects = Collections.emptyList();
    needUpdate = Collections.emptyList();
  }

  public void compile(final Bundle bundle, final JSONObject source){
    switch(algorithm){
      case DEFAULT_ALGORITHM:
        // Falls back to 0 when "allcount" is missing.
        bundle.putInt("all_count", source.optInt("allcount", 0));

        objects = Utils.parseJsonToRealtyObjects(source.optJSONArray("items"));
        needUpdate = Storage.objects().put(objects);

        bundle.putParcelableArray("ids", getIds(objects));
        break;
      case NEAREST_OBJECTS:
        objects = addItemsFromCategory(source.optJSONArray("items"));
        // Paid items are stored and their ids are written under "payed", but they are not included
        // in objects or needUpdate.
        List<RealtyObject> payed = addItemsFromCategory(source.optJSONArray("items_payed"));

        needUpdate = Storage.objects().put(objects);
        Storage.objects().put(payed);

        bundle.putParcelableArray("ids", getIds(objects));
        bundle.putParcelableArray("payed", getIds(payed));
        break;
      // The bundle and both lists are left as they were, yet the save step below still runs.
      default:
        Easy.logE("Unknown parse algorithm");
        break;
    }

    // The task keeps references to bundle and source and reads them only when it runs.
    if(bundle.getBoolean("save", false)){
      DatabaseInvoker.addTask(new DatabaseTask() {
        @Override
        protected Object run(DBAdapter adapter) {
          adapter.addSearchString(null, bundle.getString("serialized_query"),
              source.optString("textquery"), source.optInt("allcount", 0),
              bundle.getString("request_params"), bundle.getString("category"));

          EMLSApp.broadcast(BroadcastConstants.UPDATE_COUNTS);
          return null;
        }
      }, "Сохранение запроса");
    }
  }

  /**
   * Each element needs "description" and an "items" array. An element missing either is logged and
   * skipped while the rest are still parsed; a null source gives an immutable empty list.
   */
  private List<RealtyObject> addItemsFromCategory(JSONArray source){
    List<RealtyObject> list;
    if(source == null)
      list = Collections.emptyList();
    else{
      list = new LinkedList<>();
      for(int i=0;i<source.length();i++) {
        try {
          JSONObject object = source.getJSONObject(i);
          String category = object.getString("description");
          list.addAll(Utils.parseJsonToRealtyObjects(object.getJSONArray("items"), category));
        } catch (JSONException e) {
          Easy.logE(e);
        }
      }
    }

    return list;
  }

  public List<RealtyObject> getObjects(){
    return objects;
  }

  public List<RealtyObject> getNeedUpdate(){
    return needUpdate;
  }

  /**
   * Keeps the list's order; an empty list gives an empty array.
   */
  private Id[] getIds(List<RealtyObject> objects){
    Id[] ids = new Id[objects.size()];
    for(int i=0;i<ids.length;i++)
      ids[i] = objects.get(i).id;

    return ids;
  }
}
