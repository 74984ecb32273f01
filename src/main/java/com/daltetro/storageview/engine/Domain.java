package com.daltetro.storageview.engine;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A named set of values; each value's id is its position in the order it was added.
 */
public class Domain implements Serializable {
	private String name;
	private List<String> values = new ArrayList<String>();
	private Map<String, Integer> ids = new HashMap<String, Integer>();

	public Domain (String name) {
		this.name = name;
	}

	public String getName () {
		return name;
	}

	/**
	 * A repeated value keeps its first id, so ids stay 0..size()-1 with no gaps. For example,
	 * adding a, b, a gives a=0 and b=1.
	 */
	public void addValue (String value) {
		if (!ids.containsKey(value)) {
			ids.put(value, values.size());
			values.add(value);
		}
	}

	/**
	 * @return the id of value, or -1 if it was never added
	 */
	public int getId (String value) {
		Integer id = ids.get(value);
		return id == null ? -1 : id;
	}

	/**
	 * Throws IndexOutOfBoundsException for any id outside 0..size()-1, including the -1 that getId
	 * returns.
	 */
	public String getValue (int id) {
		return values.get(id);
	}

	/**
	 * This is the backing list itself; adding to it directly leaves ids out of step with
	 * positions.
	 */
	public List<String> getValues () {
		return values;
	}

	public int size () {
		return values.size();
	}

	public String toString () {
		return name + " " + values;
	}
}
