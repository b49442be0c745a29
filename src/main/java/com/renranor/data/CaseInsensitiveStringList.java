/*
 * Extends ArrayList so that lookups and removals by value match strings with equalsIgnoreCase,
 * while storage, order and index-based access stay those of ArrayList. removeAll and retainAll are
 * built on the overridden contains and remove. Every value argument is cast to String, so a
 * non-String argument throws ClassCastException and a null one throws NullPointerException.
 */
package com.renranor.data;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A list of strings whose lookups and removals ignore case.
 */
public class CaseInsensitiveStringList extends ArrayList<String> {

	private static final long serialVersionUID = 5562885172636510707L;

	public CaseInsensitiveStringList(Collection<String> asList) {
		super(asList);
	}

	public CaseInsensitiveStringList(int initialCapacity) {
		super(initialCapacity);
	}

	public CaseInsensitiveStringList() {
	}

	@Override
	public boolean contains(Object o) {
		String target = (String) o;
		for (String s : this) {
			if (target.equalsIgnoreCase(s)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int indexOf(Object o) {
		String target = (String) o;
		int index = 0;
		// Counts positions alongside the iterator and returns the first match, so with [Ab, aB]
		// indexOf("AB") is 0 while lastIndexOf gives 1.
		for (String s : this) {
			if (target.equalsIgnoreCase(s)) {
				return index;
			}
			index++;
		}
		return -1;
	}

	@Override
	public int lastIndexOf(Object o) {
		String target = (String) o;
		for (int i = size() - 1; i >= 0; i--) {
			if (target.equalsIgnoreCase(get(i))) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public boolean remove(Object o) {
		String target = (String) o;
		int index = 0;
		for (String s : this) {
			if (target.equalsIgnoreCase(s)) {
				// The int argument selects ArrayList.remove(int), not this method. Returning right
				// after the removal keeps the for-each iterator from advancing over a modified
				// list.
				this.remove(index);
				return true;
			}
			index++;
		}
		return false;
	}

	/**
	 * Removes every item that matches, ignoring case, an item in c.
	 * 
	 * @see java.util.ArrayList#removeAll(java.util.Collection)
	 */
	@Override
	public boolean removeAll(Collection<?> c) {
		boolean modified = false;
		for (Object o : c) {
			// Each remove call drops only the first case-insensitive match, so the loop repeats
			// until none is left: with [A, a, b] and c = [A], both A and a go, leaving [b] and
			// returning true.
			while (this.contains(o)) {
				this.remove(o);
				modified = true;
			}
		}
		return modified;
	}

	/**
	 * Remove any items in the list that aren't in c.
	 * 
	 * @see java.util.ArrayList#retainAll(java.util.Collection)
	 */
	@Override
	@SuppressWarnings("unchecked")
	public boolean retainAll(Collection<?> c) {
		// Copying c into this class makes the membership test below ignore case.
		CaseInsensitiveStringList cl = new CaseInsensitiveStringList(
				(Collection<String>) c);
		boolean modified = false;
		// Walking backwards means a removal shifts only indices already visited: [X, y, Z]
		// retained against [x] leaves [X].
		for (int i = size() - 1; i >= 0; i--) {
			String s = this.get(i);
			if (!cl.contains(s)) {
				this.remove(i);
				modified = true;
			}
		}
		return modified;
	}
}
