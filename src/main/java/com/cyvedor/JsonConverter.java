/*
 * Turns React Native ReadableMap and ReadableArray values into org.json objects by walking them
 * recursively. Maps and arrays call each other for every nested value, so the output has the same
 * nesting as the input. Any value type not handled stops the whole conversion with an
 * IllegalArgumentException.
 */
package com.cyvedor;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonConverter {

  /**
   * converts a ReadableMap to a corresponding JSONObject
   * @param readableMap object which will be converted to json object
   * @return converted json object
   * @throws JSONException
   */
  public static JSONObject convertReadableMapToJson(ReadableMap readableMap) throws JSONException {
    JSONObject jsonObject = new JSONObject();
    ReadableMapKeySetIterator iterator = readableMap.keySetIterator();

    while (iterator.hasNextKey()) {
      String key = iterator.nextKey();
      switch (readableMap.getType(key)) {
        case Null:
          // JSONObject.NULL is stored because putting a Java null would remove the key rather than
          // keep it with a null value.
          jsonObject.put(key, JSONObject.NULL);
          break;
        case Boolean:
          jsonObject.put(key, readableMap.getBoolean(key));
          break;
        case Number:
          // Every number is read as a double, so an integer such as 3 comes out as 3.0.
          jsonObject.put(key, readableMap.getDouble(key));
          break;
        case String:
          jsonObject.put(key, readableMap.getString(key));
          break;
        case Map:
          jsonObject.put(key, convertReadableMapToJson(readableMap.getMap(key)));
          break;
        case Array:
          jsonObject.put(key, convertReadableArrayToJsonArray(readableMap.getArray(key)));
          break;
        default:
          // Aborts the whole conversion, and the partly built object is discarded.
          throw new IllegalArgumentException("Could not convert object with key: " + key + ".");
      }
    }

    return jsonObject;
  }

  /**
   * Handles arrays the same way as maps. put(i, ...) writes to index i, and since i counts up from
   * 0 each value is appended in order.
   */
  private static JSONArray convertReadableArrayToJsonArray(ReadableArray readableArray) throws JSONException {
    JSONArray jsonArray = new JSONArray();

    for (int i = 0; i < readableArray.size(); i++) {
      switch (readableArray.getType(i)) {
        case Null:
          jsonArray.put(i, JSONObject.NULL);
          break;
        case Boolean:
          jsonArray.put(i, readableArray.getBoolean(i));
          break;
        case Number:
          jsonArray.put(i, readableArray.getDouble(i));
          break;
        case String:
          jsonArray.put(i, readableArray.getString(i));
          break;
        case Map:
          jsonArray.put(i, convertReadableMapToJson(readableArray.getMap(i)));
          break;
        case Array:
          jsonArray.put(i, convertReadableArrayToJsonArray(readableArray.getArray(i)));
          break;
        default:
          // Aborts the whole conversion, including any outer map or array that called this one.
          throw new IllegalArgumentException("Could not convert object at index: " + i + ".");
      }
    }

    return jsonArray;
  }
}
