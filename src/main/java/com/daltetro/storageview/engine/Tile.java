package com.daltetro.storageview.engine;

import com.daltetro.storageview.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class represents data for one o-type with all possible tuples filled.
 *
 * Data is kept per id tuple as one LongArray per metric; haveData holds,
 * per id tuple, one flag per interval telling whether that interval has data.
 * (All metrics of a tuple share the same `haveData' flags.)
 *
 * It is a dense storage.
 *
 */
public class Tile {
	private SliceMetadata.OType oType;
	private Map<String, LongArray[]> data;
	private Map<String, boolean[]> haveData;
	private int depth = 0;

	/**
	 *
	 * Create a Tile structure. The data will be filled in later.
	 *
	 * @param oType
	 * @param depth
	 *
	 */
	public Tile (SliceMetadata.OType oType, int depth) {
		this.oType = oType;
		this.depth = depth;
		this.data = new HashMap<String, LongArray[]>();
		this.haveData = new HashMap<String, boolean[]>();
	}
	/**
	 *
	 * Return the OType that governs this Tile.
	 *
	 */
	public SliceMetadata.OType getOtype () {
		return oType;
	}
	/**
	 *
	 * Return the depth of this Tile (number of time intervals.)
	 *
	 * @return
	 *
	 */
	public int getDepth () {
		return depth;
	}

	public Map<String, LongArray[]> getData () {
		return data;
	}

	public void setData (Map<String, LongArray[]> data) {
		this.data = data;
	}
	/**
	 *
	 * Return a list of all tuples with data for this OType.
	 */
	public Collection<String> getTuples () {
		ArrayList<String> theTuples = new ArrayList<String>();
		for (String id : haveData.keySet()) {
			theTuples.add(oType.getTupleType().ids2values(id));
		}
		return theTuples;
	}
	/**
	 *
	 * Return the metrics of this Tile.
	 * They are in order of metric number.
	 *
	 *
	 */
	public SliceMetadata.Metric[] getMetrics() {
		return oType.getMetrics();
	}
	/**
	 * Check whether to see if the given tuple is in this Tile.
	 *
	 * @param rawTuple tuple of values, such as "1 -1 0"
	 * @return true if and only if the second array index for this tuple exists.
	 *
	 */
	public boolean tupleExists (String rawTuple) {
		String ids = oType.getTupleType().values2ids(rawTuple);
		if (ids == null) {
			return false;
		} else {
			return (haveData.containsKey(ids));
		}
	}
	/**
	 *
	 * Return true if and only if data exists for rawTuple and said metric
	 * at the given interval.
	 *
	 *
	 * @param rawTuple a space deliminted list of values.
	 * @param name metric name
	 * @param interval indexed from 0 to depth-1.
	 * @return
	 *
	 */
	public boolean dataExists (String rawTuple, String name, int interval) {
		String ids = oType.getTupleType().values2ids(rawTuple);
		if (ids == null) {
			return false;
		}
		int metricNum = getMetricNumber(name);
		if (metricNum < 0) {
			return false;	// no such metric
		}
		if (interval < 0 || interval >= depth) {
			return false;
		}
		// A tuple whose ids resolve without a row in haveData has no data.
		boolean[] bits = haveData.get(ids);
		return bits != null && bits[interval];
	}
	/**
	 *
	 * Return data at interval for set `name' for `rawTuple'.
	 *
	 * @param rawTuple a string of values (each value in each domain)
	 * @param metric metric name
	 * @param interval interval number
	 * @return value at the point listed
	 * @throws SliceException
	 *
	 *
	 */
	public long getData (String rawTuple, String metric, int interval)
	throws SliceException {
		long[] datasel = getData(rawTuple, metric);
		return datasel[interval];
	}
	/**
	 *
	 * Return a time series of values for the given tuple and metric.
	 *
	 * @param rawTuple a space separated list of values (e.g. "1.2.3.4 rve")
	 * @param metric a metric name (e.g. "octets")
	 * @return an array of values (indexed by interval number)
	 * @throws SliceException
	 *
	 */
	public long[] getData (String rawTuple, String metric)
	throws SliceException {
		return getDataset(rawTuple, metric).getAll();
	}



	/**
	 *
	 * Return a collection of Pair(name, value) -- typically used for TopN.
	 * This is for one metric at one interval.
	 *
	 * @param setName
	 * @param interval
	 * @return the one collection of Pair(name, value) that has data.
	 *
	 */
	public Collection<Pair> getMetricAnyOrder (String setName, int interval) {
		Collection<Pair> matrix;
		matrix = new ArrayList<Pair>();

		for (String tuple : haveData.keySet()) {
			Pair pr = null;
			boolean[] bit = haveData.get(tuple);
			// Only tuples marked at this interval are listed; an unmarked tuple contributes no
			// Pair at all rather than a default value.
			if (bit[interval]) {	// data exists at this time interval
				String name = oType.getTupleType().ids2values(tuple);
				try {
					// lookup the values from the real (not index) tuple
					pr = new Pair(name, getData(name, setName, interval));
				} catch (SliceException ex) {
					Logger.error(ex);
				}
				// If the lookup threw, the error is logged and no entry is added.
				if (pr != null) {
					matrix.add(pr);
				}
			}
		}
		return matrix;
	}
	/**
	 *
	 * Return a sorted collection of Pair(name, value).
	 * This is for a single Metric and a single interval.
	 *
	 * @param setName metric name
	 * @param interval interval number
	 * @param ascending if false, sorted backwards
	 * @return a sorted collection of the data at this interval
	 *
	 */
	public Collection<Pair> getMetricSorted (
	String setName, int interval, boolean ascending) {
		Collection<Pair> matrix;

		matrix = new ArrayList<Pair>();
		matrix.addAll(getMetricAnyOrder(setName, interval));
		// Pairs are ordered by their own natural ordering; descending order is produced by
		// reversing the ascending result.
		Collections.sort((List<Pair>) matrix);
		if (!ascending) {
			Collections.reverse((List<Pair>) matrix);
		}

		return matrix;
	}
	/**
	 *
	 * Set a single value at this tuple and metric name (at all depth positions).
	 *
	 * Everything should have the default value.
	 *
	 * @param rawTuple a list of names (e.g. ip name and interface, such as "rve 1.2.3.4"
	 * @param setName a metric name (e.g. "octets", "packets")
	 * @param value a values in a list of white space delimited values
	 * (YOU CANNOT SET -n*default+value)
	 * @throws SliceException
	 *
	 */
	public void setData (String rawTuple, String setName, String value)
	throws SliceException {
		LongArray datasel = getDataset(rawTuple, setName);
		datasel.setValues(value);

		String ids = oType.getTupleType().values2ids(rawTuple);
		// Setting the whole series marks every interval as having data for this tuple, for all
		// metrics of it.
		for (int t = 0; t < depth; t++) {
			boolean[] bits = haveData.get(ids);
			bits[t] = true;
		}
	}

	/**
	 *
	 * Set a value at this tuple, metric name, and interval.
	 *
	 * Everything should have the default value.
	 *
	 * @param rawTuple a list of names (e.g. ip name and interface, such as "rve 1.2.3.4"
	 * @param setName a metric name (e.g. "octets", "packets")
	 * @param interval the interval of data (0-depth)
	 * @param value the value
	 * (YOU CANNOT SET -n*default+value)
	 * @throws SliceException
	 *
	 */
	public void setData (
	String rawTuple, String setName, int interval, long value)
	throws SliceException {
		LongArray datasel = getDataset(rawTuple, setName);
		datasel.set(interval, value);

		// The dataset lookup above throws on an unknown tuple, so ids resolves to a row here.
		String ids = oType.getTupleType().values2ids(rawTuple);
		boolean[] bits = haveData.get(ids);
		bits[interval] = true;
	}
	/**
	 *
	 * Set values from a collection of Pair's for a metric at an interval.
	 *
	 * @param tuplelist a list of Pairs, each with a raw tuple matching data in this tile
	 * @param metric a metric name (e.g. "octets", "packets")
	 * @param interval the interval of data (0-depth)
	 * @throws SliceException
	 *
	 */
	public void setDataMetricInterval (Collection<Pair> tuplelist, String metric, int interval)
	throws SliceException {
		int metricNum = getMetricNumber(metric);

		if (metricNum < 0) {
			throw new NoSuchMetricException(metric);
		}

		for (Pair pr : tuplelist) {
			String idstring = oType.getTupleType().values2ids(pr.getName());
			if (idstring == null || !haveData.containsKey(idstring)) {
				throw new BadTupleException("setDataMetricInterval(" + pr.getName() + ")");
			}

			// make sure that we mark this interval as filled in
			if (!haveData.get(idstring)[interval]) {
				haveData.get(idstring)[interval] = true;
			}

			data.get(idstring)[metricNum].set(interval, pr.getValue());
		}
	}
	/**
	 *
	 * This adds a set of values for the identified tuple and the given time interval.
	 *
	 * @param rawTuple a list of names (e.g. ip name and interface, such as "rve 1.2.3.4"
	 * @param interval the interval of data (0-depth)
	 * @param dataset array of values (in same order as their metrics) at this interval.
	 * @throws SliceException if rawTuple is not present or the number of values is wrong.
	 */
	public void setData (String rawTuple, int interval, long[] dataset)
	throws SliceException {
		String idstring = getOtype().getTupleType().values2ids(rawTuple);

		if (!haveData.containsKey(idstring)) {
			throw new BadTupleException(rawTuple);
		}
		if (dataset.length != getOtype().getMetrics().length) {
			throw new NoSuchMetricException(
				"Need " + getOtype().getMetrics().length + " metric values."
			);
		}

		haveData.get(idstring)[interval] = true;

		for (int metricNum = 0; metricNum < dataset.length; metricNum++) {
			data.get(idstring)[metricNum].set(interval, dataset[metricNum]);
		}
	}
	/**
	 *
	 * This sets the metric at the interval for every tuple whose value in
	 * the named domain matches one of the given Pairs.
	 *
	 * @param metric
	 * @param interval
	 * @param domainName
	 * @param matches
	 * @throws SliceException
	 *
	 */
	public void setDataWhere (
			String metric, int interval
			, String domainName, Collection<Pair> matches
	)
	throws SliceException {

		TupleType tupType = getOtype().getTupleType();

		int domainNum = tupType.getDomainNumber(domainName);
		if (domainNum < 0) {
			throw new NoSuchDomainException(domainName);
		}

		Domain domain = tupType.getDomains().get(domainNum);

		int metricNum = getMetricNumber(metric);
		if (metricNum < 0) {
			throw new NoSuchMetricException(metric);
		}

		HashMap<String, Pair> filter = new HashMap<String, Pair>();
		for (Pair pr : matches) {
			String name = pr.getName();
			// Filter keys are the decimal domain id as text so they can be compared with the split
			// parts of an idstring; a name missing from the domain keys as its id, such as "-1",
			// which never matches an idstring.
			filter.put("" + domain.getId(name), pr);
		}

		for (String idstuple : haveData.keySet()) {
			// Only tuples already marked at this interval are updated; this method never marks new
			// intervals.
			if (!haveData.get(idstuple)[interval]) {
				continue;
			}
			String[] ids = idstuple.split(" ");
			String domId = ids[domainNum];
			if (filter.containsKey(domId)) {
				// set this value
				long value = filter.get(domId).getValue();
				data.get(idstuple)[metricNum].set(interval, value);
			}
		}
		return;
	}
	/**
	 *
	 * This adds a tuple, creating missing domain values as needed.
	 * The tuple must not already exist.
	 * The new row holds default values and no interval is marked in `haveData'.
	 *
	 * @param rawTuple a list of names (e.g. ip name and interface, such as "rve 1.2.3.4"
	 * @throws SliceException
	 *
	 */
	public void addRowForce (String rawTuple)
	throws SliceException {

		String idstring = oType.getTupleType().values2idsForce(rawTuple);
		// Tuples are keyed by idstring, so two raw tuples mapping to the same ids count as the
		// same row.
		if (data.containsKey(idstring)) {
			throw new TupleExistsException("Tuple " + rawTuple + " already exists.");
		}
		addIds(idstring);
	}
	/**
	 *
	 * This adds a name and data (0 or more metrics) to the data list.
	 * The name must not already exist.
	 * The data is added to the haveData array.
	 *
	 * The values are assumed to be be in the same order as the Metrics
	 * in the Slice/OType.
	 *
	 * @param rawTuple a list of names (e.g. ip name and interface, such as "rve 1.2.3.4"
	 * @throws SliceException
	 *
	 */
	public void addRowForce (String rawTuple, String[] values)
	throws SliceException {

		String idstring = oType.getTupleType().values2idsForce(rawTuple);
		if (data.containsKey(idstring)) {
			throw new TupleExistsException("Tuple " + rawTuple + " already exists.");
		}
		addIds(idstring, values);
	}
	/**
	 *
	 * Return a Metric
	 *
	 * @param setName a name (e.g. "octets", "packets")
	 * @return the Metric object or null
	 *
	 */
	public SliceMetadata.Metric getMetricByName (String setName) {
		for (SliceMetadata.Metric metric : oType.getMetrics()) {
			if (metric.getName().equals(setName.trim())) {
				return metric;
			}
		}
		return null;
	}
	/**
	 *
	 * Return the sequence # of a metric (0 .. oType.getMetrics().length-1.)
	 * return -1 if the metric does not exist.
	 *
	 * @param metricName metric name (case sensitive)
	 * @return metric number
	 *
	 */
	public int getMetricNumber (String metricName) {
		int num = 0;
		for (SliceMetadata.Metric metric : oType.getMetrics()) {
			if (metric.getName().equals(metricName.trim())) {
				return num;
			}
			num++;
		}
		return -1;
	}
	/**
	 *
	 * @param rawTuple
	 * @param metricName
	 * @return array containing the metric for each raw tuple or null
	 * @throws SliceException
	 *
	 */
	public LongArray getDataset (String rawTuple, String metricName)
	throws SliceException {

		// rawTuple -> idstring
		String idstring = normalizeTuple(rawTuple, oType.getTupleType());

		int metricNum = getMetricNumber(metricName);
		if (metricNum < 0) {
			throw new NoSuchMetricException(metricName);
		}
		// A valid tuple that has no row yet is a bad tuple too.
		if (data.containsKey(idstring)) {
			return (data.get(idstring)[metricNum]);
		} else {
			throw new BadTupleException(rawTuple);
		}
	}
	/**
	 * Add a new tuple to data.values with depth 0's.
	 *
	 * @param idstring indices separated by whitespace (e.g. "0 15")
	 * @throws SliceException
	 *
	 */
	public void addIds (String idstring)
	throws SliceException {
		int numMetrics = oType.getMetrics().length;
		LongArray[] a = new LongArray[numMetrics];
		for (int m = 0; m < numMetrics; m++) {
			a[m] = new LongArray();
		}
		data.put(idstring, a);

		boolean[] t = new boolean[depth];
		for (int m = 0; m < depth; m++) {
			// Java already zeroes boolean arrays; the loop only states that a new row starts with
			// no interval marked.
			t[m] = false;
		}
		haveData.put(idstring, t);
	}
	/**
	 * Add a new tuple to data with depth values.
	 *
	 * @param idstring indices separated by whitespace (e.g. "0 15")
	 * @throws SliceException
	 *
	 */
	public void addIds (String idstring, String[] values)
	throws SliceException {
		int numMetrics = oType.getMetrics().length;
		if (values.length != numMetrics) {
			throw new SliceException(
					"Expecting " + numMetrics + " sets; got " + values.length);
		}
		LongArray[] a = new LongArray[numMetrics];
		for (int m = 0; m < numMetrics; m++) {
			a[m] = new LongArray();
			a[m].setValues(values[m]);
		}
		data.put(idstring, a);

		boolean[] t = new boolean[depth];
		for (int m = 0; m < depth; m++) {
			// A row built from full value lists has data at every interval.
			t[m] = true;
		}
		haveData.put(idstring, t);
	}

	/**
	 *
	 * Return a string of domain indices separated by whitespace.
	 * This does NOT force the creation of new vlues.
	 *
	 * @param rawTuple
	 * @param tupType
	 * @return String of indices separated by whitespace.
	 * @throws SliceException
	 *
	 */
	public String normalizeTuple (String rawTuple, TupleType tupType)
	throws SliceException {

		String[] values = rawTuple.split(" ");
		StringBuffer sb = new StringBuffer("");

		// Splitting on single spaces means doubled or leading spaces yield empty tokens and change
		// the count.
		if (values.length != tupType.getDomains().size()) {
			throw new SliceException(
				"Expecting " + tupType.getDomains().size() + " names; got " + values.length
			);

		}
		for (int i = 0; i < values.length; i++) {
			Domain domain = tupType.getDomains().get(i);
			int id = domain.getId(values[i]);
			if (id < 0) {
				throw new SliceException("Domain " + domain.getName() + ": bad value: " + values[i]);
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
	 * Create a new Tile that is a projection of this Tile over the newOType.
	 * It must be our tupletype minus one.
	 *
	 * The first domain that differs from newOType is dropped; if none
	 * differs, the last domain is dropped.
	 *
	 *
	 * @param newOType
	 * @return new Tile
	 *
	 */
	public Tile createProjectionOn (SliceMetadata.OType newOType) {
		int srcDomains = oType.getTupleType().size();
		int srcMetrics = oType.getMetrics().length;

		// The first domain that is different will be skipped
		int domainToSkip = -1;
		// Only the first size-1 positions are compared, so the last domain is never found to
		// differ by this loop; it is chosen below when nothing earlier differs.
		for (int n = 0; n < srcDomains-1; n++) {
			// what's different?
			if (oType.getTupleType().getDomains().get(n)
			!= newOType.getTupleType().getDomains().get(n)) {
				domainToSkip = n;
				break;
			}
		}
		if (domainToSkip < 0) {
			// With source domains (A B C) and new domains (A B), no earlier position differs, so C
			// is dropped.
			domainToSkip = srcDomains-1;	// last domain -- right!
		}

		// Create new Tile
		Tile toTile = new Tile(newOType, depth);

		for (String idstring : data.keySet()) {
			String[] ids = idstring.split(" ");
			if (ids.length != srcDomains) {
				Logger.error(
					"Bad tuple: " + idstring
					+ ": number of values should be " + srcDomains
				);
				continue;
			}

			// Rewrite tuple, skipping domain #domainToSkip.
			StringBuffer rawTupleb = new StringBuffer();
			for (int i = 0; i < srcDomains; i++) {
				if (i != domainToSkip) {
					// The kept ids are not remapped; the projected idstring reuses the source
					// domain indices, which assumes the new tuple type holds the same Domain
					// objects in the remaining positions.
					rawTupleb.append(" " + ids[i]);
				}
			}
			String rawTuple = rawTupleb.toString().trim();

			// Several source tuples can collapse onto one projected tuple; the first creates the
			// row by copying, later ones are merged into it.
			if (!toTile.haveData.containsKey(rawTuple)) {
				try {
					// add empty Row
					toTile.addIds(rawTuple);

					// loop over all metrics and intervals
					for (int metric = 0; metric < srcMetrics; metric++) {
						for (int i = 0; i < depth; i++) {
							// Are we filling in data?
							if (haveData.get(idstring)[i]) {
								toTile.haveData.get(rawTuple)[i] = true;
								long value = data.get(idstring)[metric].get(i);
								toTile.data.get(rawTuple)[metric].set(i, value);
							}
						}
					}
				} catch (SliceException ex) {
					Logger.error(ex);
				} // loop over metrics
			} else {
				// Add data to existing row

				// loop over all metrics and intervals
				for (int metric = 0; metric < srcMetrics; metric++) {
					SliceMetadata.Metric metObject = oType.getMetrics()[metric];

					for (int i = 0; i < depth; i++) {
						// Are we filling in data?
						if (haveData.get(idstring)[i]) {
							toTile.haveData.get(rawTuple)[i] = true;
							long value = data.get(idstring)[metric].get(i);
							long toValue = toTile.data.get(rawTuple)[metric].get(i);
							// Change the metric operation as needed
							if (metObject.isSumIsMax()) {
								if (value > toValue) {
									toTile.data.get(rawTuple)[metric].set(i, value);
								}
							} else {
								// The sum is plain long addition and wraps on overflow.
								toTile.data.get(rawTuple)[metric].set(i, value + toValue);
							}
						}
					} // loop over depth
				} // loop over metrics
			}
		} // loop over tuples

		return toTile;
	}
	/**
	 *
	 * Create a bunch of tuples named :tuples into a tile of the same
	 * type -- and the Metrics and their data from the current data set.
	 *
	 * @param tuples
	 * @return a tile with those tuples
	 * @throws SliceException bogus tuple in the list :tuples
	 *
	 */
	public Tile createSubsetTuples (Collection<String> tuples)
	throws SliceException {
		Tile toTile = new Tile(oType, depth);

		for (String tuple : tuples) {
			String idstring = oType.getTupleType().values2ids(tuple);
			if (idstring == null) {
				throw new BadTupleException(tuple);
			}
			if (haveData.containsKey(idstring)) {
				// Flags and values are copied, so the subset tile does not share arrays with this
				// one. Tuples with no row here are skipped silently.
				toTile.haveData.put(idstring, Arrays.copyOf(haveData.get(idstring), depth));
				LongArray[] setData = data.get(idstring);
				LongArray[] setDataCopy = new LongArray[setData.length];
				for (int m = 0; m < setData.length; m++) {
					setDataCopy[m] = new LongArray(setData[m].array);
				}
				toTile.data.put(idstring, setDataCopy);
			}
		}

		return toTile;
	}
	/**
	 *
	 * Copy this entire tile to a new tile COMPLETELY EXCEPT for the data
	 * sets. Only they named in OType.Metrics will be copied.
	 *
	 * @param newOType
	 * @return
	 * @throws SliceException
	 *
	 */
	public Tile createSubsetMetrics (SliceMetadata.OType newOType)
	throws SliceException {
		// check tuples first
		if (!newOType.getTupleType().equalTupleType(oType.getTupleType())) {
			throw new BadTupleTypeException(newOType.getTupleType());
		}

		// index is either >=0 or the set does not exist
		for (SliceMetadata.Metric metric : newOType.getMetrics()) {
			if (getMetricNumber(metric.getName()) < 0) {
				throw new NoSuchMetricException(metric.getName());
			}
		}

		Tile toTile = new Tile(newOType, depth);

		// create a map of new metric to original metric
		int metricIdxs[] = new int[newOType.getMetrics().length];
		for (int m = 0; m < metricIdxs.length; m++) {
			metricIdxs[m] = getMetricNumber(newOType.getMetrics()[m].getName());
		}
		// only copy the named Metrics and their intervals

		for (String idstring : haveData.keySet()) {
			toTile.haveData.put(idstring, Arrays.copyOf(haveData.get(idstring), depth));

			LongArray[] metricData = data.get(idstring);
			LongArray[] newDataSets = new LongArray[metricIdxs.length];
			for (int m = 0; m < metricIdxs.length; m++) {
				newDataSets[m] = new LongArray(metricData[metricIdxs[m]].array);
			}
			toTile.data.put(idstring, newDataSets);

		}
		return toTile;
	}
	/**
	 *
	 * Copy this entire tile to a new tile with the Metrics of newOType.
	 * newOType must have the same TupleType as this Tile.
	 * Metrics not in this Tile are initialized with 0's.
	 *
	 * @param newOType
	 * @return
	 * @throws SliceException
	 *
	 */
	public Tile createChangedMetrics (SliceMetadata.OType newOType)
	throws SliceException {
		// check tuples first
		if (!newOType.getTupleType().equalTupleType(oType.getTupleType())) {
			throw new BadTupleTypeException(newOType.getTupleType());
		}

		// index is either >=0 or the set does not exist

		int[] metricIdxs = new int[getOtype().getMetrics().length];
		int numExistingMetrics = 0;

		int[] newMetricIdxs = new int[newOType.getMetrics().length];
		int numNewMetrics = 0;

		for (int m = 0; m < newOType.getMetrics().length; m++) {
			SliceMetadata.Metric mObject = newOType.getMetrics()[m];
			int oldx = getMetricNumber(mObject.getName());
			if (oldx < 0) {
				// Metrics absent from this tile are listed by their new position; those present
				// are listed by their old position.
				newMetricIdxs[numNewMetrics++] = m;
			} else {
				metricIdxs[numExistingMetrics++] = oldx;
			}
		}
		if (numExistingMetrics + numNewMetrics != newOType.getMetrics().length) {
			throw new NoSuchMetricException("Programming error in createChangedMetrics!");
		}

		Tile toTile = new Tile(newOType, depth);

		for (String idstring : haveData.keySet()) {
			toTile.haveData.put(idstring, Arrays.copyOf(haveData.get(idstring), depth));

			LongArray[] metricData = data.get(idstring);
			LongArray[] newDataSets = new LongArray[newOType.getMetrics().length];

			// first copy the existing metrics
			for (int m = 0; m < numExistingMetrics; m++) {
				// Each kept metric lands at its position in newOType, looked up by name, so the
				// new order can differ from the old.
				newDataSets[newOType.getMetricNum(getOtype().getMetrics()[metricIdxs[m]].getName())]
				= new LongArray(metricData[metricIdxs[m]].array);
			}
			// then initialize 0's for brand new metrics
			for (int m = 0; m < numNewMetrics; m++) {
				// Metrics that are new here get zeros, yet the copied haveData flags may mark
				// those intervals as having data.
				newDataSets[newMetricIdxs[m]] = new LongArray(new long[depth]);
			}
			toTile.data.put(idstring, newDataSets);

		}
		return toTile;
	}
	/**
	 *
	 * Check newOType and orderby against this Tile (errors are logged)
	 * and return an empty Tile of newOType.
	 *
	 * @param toTile
	 * @param newOType
	 * @param orderby
	 * @return an empty Tile of newOType, or null if the tuple types differ
	 *
	 *
	 */
	public Tile distribute (
		Tile toTile, SliceMetadata.OType newOType, SliceMetadata.Metric orderby
	) {
		// check tuples first
		if (!newOType.getTupleType().equalTupleType(oType.getTupleType())) {
			Logger.error("Tuple Types are not the same: "
				+ newOType.getTupleType() + " != " + oType.getTupleType());
			return null;
		}

		// index is either >=0 or the set does not exist
		for (int m = 0; m < newOType.getMetrics().length; m++) {
			SliceMetadata.Metric mObject = newOType.getMetrics()[m];
			String name = mObject.getName();
			int oldx = getMetricNumber(name);
			if (oldx < 0) {
				Logger.error("Metric type not found: " + name);
			}
		}
		if (getMetricNumber(orderby.getName()) < 0) {
			Logger.error("No such metric in this Tile: " + orderby.getName());
		}

		// Only checks are done; the returned tile has no rows, and toTile is not used.
		return new Tile(newOType, depth);
	}
	/**
	 *
	 * This displays all the data in this tile.
	 *
	 */
	public void dump() {
		Logger.info("Tile " + oType.getName() + " (depth " + depth + "):");
		StringBuffer sbHead = new StringBuffer();
		sbHead.append(oType.getTupleType().toString() + " interval");
		for (SliceMetadata.Metric metric : oType.getMetrics()) {
			sbHead.append(" " + metric.getName());
		}
		Logger.info(sbHead.toString());

		for (String idstring : data.keySet()) {
			StringBuffer sbLine = new StringBuffer();
			sbLine.append(oType.getTupleType().ids2values(idstring));
			for (int i = 0; i < depth; i++) {
				StringBuffer sbValues = new StringBuffer();
				for (int m = 0; m < oType.getMetrics().length; m++) {
					// An unmarked interval prints n/a for each metric, since the flags cover all
					// metrics of the tuple.
					if (haveData.get(idstring)[i]) {
						sbValues.append(" " + data.get(idstring)[m].get(i));
					} else {
						sbValues.append(" n/a");
					}
				}
				Logger.info(sbLine + " " + i + sbValues);
			}
		}
	}

	/*
	 *******************
	 *
	 * local class for array storage
	 *
	 */

	/**
	 *
	 * The default storage mechanism.
	 *
	 */
	public class LongArray implements Serializable {
		private long[] array;
		public LongArray () {
			array = new long[depth];
			for (int i = 0; i < depth; i++) {
				array[i] = 0;
			}
		}
		public LongArray (long[] array) {
			// Arrays.copyOf pads with zeros or truncates to depth, so a source of length 5 copied
			// into a depth-3 tile keeps only its first 3 values.
			this.array = Arrays.copyOf(array, depth);
		}
		/**
		 *
		 * Set up an array of longs based on a list of numbers (white
		 * space delimited).
		 * The length of the list must match the depth value of the LongArray.
		 *
		 * @param valueList
		 * @throws BadDataFormatException
		 *
		 *
		 */
		public void setValues (String valueList)
		throws BadDataFormatException {
			long[] numbers = RunLongs.fromString(valueList).toArray();
			setAll(numbers);
		}
		/**
		 *
		 * Set all of the values at one time. This will only succeed if the
		 * array argument has the exact length as this LongArray.
		 *
		 * @param array
		 * @throws BadDataFormatException
		 *
		 */
		public void setAll (long[] array)
		throws BadDataFormatException {
			// A value list must give exactly one number per interval; for depth 4, "1 2 3" is
			// rejected.
			if (depth != array.length) {
				throw new BadDataFormatException(
					"long[] of length " + array.length
				);
			} else {
				// The caller's array is stored, not copied, so later writes through either
				// reference are seen by both.
				this.array = array;
			}
		}
		public int size () {
			if (array == null) {
				return 0;
			} else {
				return array.length;
			}
		}
		public long[] getAll () {
			return array;
		}
		public long get (int i) {
			return array[i];
		}
		public void set (int i, long x) {
			array[i] = x;
		}
	}
	/**
	 *
	 * Exceptions.
	 *
	 */
	public class BadDataFormatException extends SliceException {
		public BadDataFormatException(String text) {
			super("Bad data format: " + text);
		}
	}
	public class NoSuchDomainException extends SliceException {
		public NoSuchDomainException(String text) {
			super("No such domain: " + text);
		}
	}
	public class NoSuchMetricException extends SliceException {
		public NoSuchMetricException(String text) {
			super("No such metric: " + text);
		}
	}
	public class BadTupleTypeException extends SliceException {
		public BadTupleTypeException(TupleType tupType) {
			super("Bad tuple type: " + tupType);
		}
	}
	public class BadTupleException extends SliceException {
		public BadTupleException(String tuple) {
			super("Bad tuple: " + tuple);
		}
	}
	public class TupleExistsException extends SliceException {
		public TupleExistsException(String tuple) {
			super("Tuple exists: " + tuple);
		}
	}
}
