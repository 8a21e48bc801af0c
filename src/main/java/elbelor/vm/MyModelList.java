/*
 * Abstract base for model stores kept in an ArrayList, looked up and removed by uid.
 */
package elbelor.vm;

import java.util.ArrayList;
import java.util.List;

/**
 * Models kept in order.
 */
public abstract class MyModelList<T> {
	protected List<T> ts = new ArrayList<>();

	public abstract T get(String uid);

	public abstract void del(String uid);
}
