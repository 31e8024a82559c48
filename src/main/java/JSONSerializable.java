/*
 * Converts JSON-P values back into Java objects. readFromJSON walks a value by its type: an array
 * becomes an Object[] whose elements are converted by the same method recursively, and every other
 * case falls through to return null. updateFromJSon visits each key of an object and switches on
 * its value type, and serialize returns null.
 */
import java.util.Iterator;

import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonValue;

public class JSONSerializable {
	public static Object readFromJSON(JsonValue jsonValue) {
		JsonValue.ValueType valType = jsonValue.getValueType();
		switch (valType) {
			case ARRAY: {
				JsonArray ja = (JsonArray)jsonValue;
				// The result array matches the JSON array length one to one, so element i of the
				// result comes from element i of the input.
				Object[] array = new  Object [ja.size()];
				for (int i = 0; i < ja.size(); i++) {
					array[i] = readFromJSON(ja.get(i));
				}
				return array;
			}
			case OBJECT: {
				JsonObject jo = (JsonObject)jsonValue;
				jo.getString("type");
				break;
			}
			case FALSE:
				break;
			case TRUE:
				break;
			case NULL:
				break;
			case NUMBER:
				break;
			case STRING:
				break;
		}
		return null;
	}

	public void updateFromJSon(JsonObject jo) {
		Iterator<String> iter = jo.keySet().iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			JsonValue value = jo.get(key);
			JsonValue.ValueType valType = value.getValueType();
			switch (valType) {
				case ARRAY:
					break;
				case OBJECT:
					break;
				case FALSE:
					break;
				case NULL:
					break;
				case NUMBER:
					break;
				case STRING:
					break;
				case TRUE:
					break;
			}
		}
	}

	public JsonObject serialize() {
		return null;
	}
}
