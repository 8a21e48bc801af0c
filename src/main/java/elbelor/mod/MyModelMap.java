/*
 * Abstract base for model stores that keep entries in a TreeMap, so keys iterate in sorted string
 * order.
 */
package elbelor.mod;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Models kept by name.
 */
public abstract class MyModelMap<T> {
	protected Map<String, T> ts = new TreeMap<>();

	public abstract void add(T m);

	public abstract void setAll(List<T> ms);

	public abstract List<T> getAll();
}
