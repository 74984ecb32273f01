package com.daltetro.storageview.engine;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 *
 * The only three things we care about here:
 * - list of domain names
 * - domain values list
 * - reverse mapping from domain value to number 0, 1, 2, ..
 *
 * Array of Domains.
 *
 * In addition, we can iterate over Domains or arrays of indices.
 * That makes calculation of a Tile really easy...
 *
 * The name comes from this being the (row or column) Tuple for
 * an output Tile or chunk. It is really the array of Domains.
 *
 */
public class TupleType
implements Serializable {
	private List<Domain> domains = new ArrayList<Domain>();

	/**
	 *
	 * Create a tuple type based on the Domains -- in order.
	 * This is the ordering used for HashMap indices.
	 *
	 * @param a the domains in key order
	 *
	 */
	public TupleType (Domain[] a) {
		for (Domain d: a) {
			domains.add(d);
		}
	}
	/**
	 *
	 * Return a list of names separated by white space.
	 *
	 * @return string of distinct tuple types
	 *
	 */
	public String toString () {
		StringBuffer distinctb = new StringBuffer("");
		for (Domain d: domains) {
			distinctb.append(d.getName() + " ");
		}
		return new String(distinctb);
	}
	/**
	 *
	 * Return the domains. In order.
	 *
	 * @return
	 *
	 */
	public List<Domain> getDomains() {
		return domains;
	}
	/**
	 *
	 * Set the domains.
	 * In order.
	 *
	 * @param domains
	 *
	 */
	public void setDomains(List<Domain> domains) {
		this.domains = domains;
	}
	/**
	 * Get the number of the domain (from 0 .. number-of-doms-1).
	 *
	 * @param domainName
	 * @return domain number or -1
	 *
	 */
	public int getDomainNumber (String domainName) {
		for (int i = 0; i < domains.size(); i++) {
			if (domains.get(i).getName().equals(domainName.trim())) {
				return i;
			}
		}
		return -1;
	}
	/**
	 * Return a space delimited list of values (e.g. "1.2.3.4 fe")
	 * for this tuple type (and idstring)
	 *
	 * @param idstring is a space delimited list of integers (e.g. "0 12")
	 * @return a text representation of the tuple
	 *
	 */
	public String ids2values (String idstring) {
		StringBuffer text = new StringBuffer();
		String[] sids = idstring.split(" ");
		// split never returns null, so only the length check decides the outcome.
		if (sids != null) {
			if (sids.length != domains.size()) {
				return null;
			}
			for (int i = 0; i < sids.length; i++) {
				Domain dom = domains.get(i);
				// A non-numeric part throws NumberFormatException rather than returning null.
				int id = Integer.parseInt(sids[i]);
				if (id < 0 || id >= dom.size()) {
					text.append(" <bad value " + id + ">");
				} else {
					text.append(" " + dom.getValue(id));
				}
			}
			return text.toString().trim();
		} else {
			return null;
		}
	}
	/**
	 *
	 * Return the number of domain components in a tuple (number of
	 * domain/components separated by whitespace).
	 *
	 * @return number of domains in this tuple type
	 *
	 */
	public int size () {
		return domains.size();
	}
	/**
	 *
	 * @return true if and only if the two tuples are identical.
	 *
	 */
	public boolean equalTupleType (TupleType other) {
		if (domains.size() != other.domains.size()) {
			return false;
		}
		for (int i = 0; i < domains.size(); i++) {
			if (!domains.get(i).equals(other.domains.get(i))) {
				return false;
			}
		}
		return true;
	}
	/**
	 *
	 * Translates raw tuples to ids tuples (if the value exists).
	 *
	 * Return a string of domain indices separated by whitespace.
	 * This does NOT force the creation of new values.
	 *
	 * If rawTuple does not have the right number of toks, then return null.
	 *
	 * @param rawTuple e.g. "1 icmp"
	 *
	 */
	public String values2ids (String rawTuple) {

		String[] values = rawTuple.split(" ");
		StringBuffer sb = new StringBuffer("");

		if (values.length != domains.size()) {
			return null;
		}
		for (int i = 0; i < values.length; i++) {
			Domain domain = domains.get(i);
			int id = domain.getId(values[i]);
			if (id < 0) {
				return null;
			}
			if (i > 0) {
				sb.append(" ");
			}
			sb.append(id);
		}

		return new String(sb);
	}
	/**
	 *
	 * Like values2ids, but adds values missing from a domain.
	 *
	 * @param rawTuple e.g. "1 icmp"
	 *
	 */
	public String values2idsForce (String rawTuple) {
		String[] values = rawTuple.split(" ");
		StringBuffer sb = new StringBuffer("");

		if (values.length != domains.size()) {
			return null;
		}
		for (int i = 0; i < values.length; i++) {
			Domain domain = domains.get(i);
			int id = domain.getId(values[i]);
			if (id < 0) {
				// The missing value is added to the shared Domain object, so every TupleType and
				// Tile using that Domain sees the new id.
				domain.addValue(values[i]);
				id = domain.getId(values[i]);
			}
			if (i > 0) {
				sb.append(" ");
			}
			sb.append(id);
		}

		return new String(sb);
	}
	/**
	 * This class is used to advance through each dimension.
	 */
	public class IdIterator {
		private int[] lastIds = null;

		public IdIterator () {
			// Every id starts at -1 so that the first next() moves the last domain to 0, giving "0
			// 0 ... 0" first.
			lastIds = new int[domains.size()];
			for (int i = 0; i < lastIds.length; i++) {
				lastIds[i] = -1;
			}
		}
		/**
		 *
		 * Return true while any id is below its domain's size.
		 */
		public boolean hasNext () {
			// With an empty domain, size 0, the starting -1 is below its limit, so hasNext can
			// report more while next returns null.
			int numAtLimit = 0;
			for (int i = 0; i < lastIds.length; i++) {
				if (lastIds[i] >= domains.get(i).size()) {
					numAtLimit += 1;
				}
			}
			// if any of the domains are not at their limit then there is more.
			return (numAtLimit < lastIds.length);

		}
		/**
		 *
		 * Return the next id list (space delimited list of value indices,
		 * e.g. "9 0"), or null if there is no next index list value.
		 * It increments to the next one over.
		 *
		 * @return next iterator value
		 *
		 */
		public String next () {
			if (increment(lastIds.length-1)) {
				StringBuffer sb = new StringBuffer();
				// Form an ids list starting at the 0 domain and iterating.
				for (int j = 0; j < lastIds.length; j++) {
					sb.append(" " + lastIds[j]);
				}

				return new String(sb).trim();
			} else {
				return null;
			}
		}
		/**
		 * Private method for recursion.
		 * If the top domain (lastIds.length-1) is at the limit then we
		 * recurse to the lower domain and so on.
		 *
		 * @param domainLast last domain set.
		 * @return true if there is another set (and the ids list as been adjusted)
		 *
		 */
		private boolean increment (int domainLast) {
			// The last domain varies fastest, as in an odometer: with sizes 2 and 3 the sequence
			// is "0 0", "0 1", "0 2", "1 0" up to "1 2".
			if (lastIds[domainLast] >= domains.get(domainLast).size()-1) {
				// We're at the limit at this domain

				if (domainLast == 0) {
					// There are no more combinations of domain values.
					return false;
				} else {
					if (increment(domainLast-1)) {
						// Increment the previous value succeeded
						lastIds[domainLast] = -1;
						return true;
					} else {
						// There are no more combinations of domain values.
						return false;
					}
				}
			} else {
				lastIds[domainLast] += 1;
				return true;
			}
		}
	}	// IdIterator
	/**
	 * Create a new TupleType based on this one minus one of the domains.
	 *
	 * @param omit the domain to leave out
	 * @return new TupleType or null (error)
	 *
	 */
	public TupleType createProjectionOver (int omit) {
		// An out-of-range omit returns null rather than throwing.
		if (omit < 0 || omit > domains.size()-1) {
			return null;	// bad callout parameter
		}
		Domain[] a = new Domain[domains.size()-1];
		int j = 0;
		for (int i = 0; i < domains.size(); i++) {
			if (i != omit) {
				Domain domain = domains.get(i);
				// The Domain objects are shared with this tuple type, not copied.
				a[j++] = domain;
			}
		}
		return new TupleType(a);
	}
}
