package com.daltetro.storageview.factbase;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * A knowledge base of facts.  Each fact is a triple:
 * object, attribute, value.  A fact base contains many facts.
 * <p>
 * Methods of note: <code>Collection findValues(String attr, String object)</code>
 * and <code>Collection findObjects(String attr, String value)</code> provide quick access
 * to facts that have the specified attribute/value or attribute/object pair.
 * <p>
 * The method <code>void prettyPrint(PrintStream out)</code> will print the facts in a readable
 * form.  For example, "findAttributesForObject(x) ==> y" prints as
 * "y = <values>".
 * <p>
 * FactBase is a Serializable object.
 * Serialization makes it easy to write the factbase to a file, for later retrieval.
 * <p>
 * A main procedure allows quick testing of this class's functionality.
 * <p>
 * Consider keeping a separate "Attribute Catalogue" that can help the
 * user with the list of available attributes.  This will make the 
 * interface more user friendly.  Also add a "findAttributes(String subpattern)"
 *  to facilitate that.
 */
public class FactBase implements Serializable {
  private static final long serialVersionUID = 2L;
  /**
   * The two indexes hold the same facts keyed in opposite directions. addFact and removeFact
   * update both, so every mutation must touch both maps to keep lookups consistent.
   */
  private HashMap<String,HashMap<String,Set<String>>> voMap;  // maps: [attribute][value] -> {object-name*}
  private HashMap<String,HashMap<String,Set<String>>> ovMap;  // maps: [attribute][object] -> {value*}

  public FactBase() {
    voMap = new HashMap<String,HashMap<String,Set<String>>>();
    ovMap = new HashMap<String,HashMap<String,Set<String>>>();
  }

  /**
   * Creates a fact base, given a List of facts.  Each fact consists
   * of three Strings: object, attribute, value.  Hence, the List's length
   * must be a multiple of 3.
   */
  public FactBase(List<String> facts) {
    // Facts are consumed three items at a time. A list whose length is not a multiple of 3 makes
    // next() throw partway through, after the earlier facts have already been added.
    this();
    Iterator<String> itr = facts.iterator();
    while (itr.hasNext()) {
      String obj = itr.next();
      String attr = itr.next();
      String value = itr.next();

      addFact(obj, attr, value);      
    }
  }

  /**
   * Returns an unordered Collection of all the attributes known by this factbase.
   */
  public Collection<String> findAllAttributes() {
	  // The returned keySet is a live view of the index, not a copy.
	  return ovMap.keySet();
  }
  
  /**
   * Returns an unordered Collection of all the attributes describing a particular
   * object known by this factbase.
   */
  public Collection<String> findAttributesForObject(String obj)
  {
	  HashSet<String> results = new HashSet<String>();
	  for( String attribute : ovMap.keySet() )
	  {
		  HashMap<String,Set<String>> ObjMap = ovMap.get(attribute);
		  if( ObjMap.containsKey( obj ) )
			  results.add(attribute);
	  }
	  return results;
  }
  
  /**
   * Returns a Collection of all the attributes describing a particular
   * value.
   */
  public Collection<String> findAttributesForValue(String value)
  {
	  @SuppressWarnings("unchecked")
	  HashSet<String> results = new HashSet();
	  for( String attribute : voMap.keySet() )
	  {
		  HashMap<String,Set<String>> ValMap = voMap.get(attribute);
		  if( ValMap.containsKey( value ) )
			  results.add(attribute);
	  }
	  return results;
  }  
  
  /**
   * Returns an unordered Collection of all the objects known by this factbase.
   */
  public Collection<String> findAllObjects()
  {
	  HashSet<String> results = new HashSet<String>();
	  for( String attribute : ovMap.keySet() )
	  {
		  HashMap<String,Set<String>> ObjMap = ovMap.get(attribute);
		  results.addAll( ObjMap.keySet());
	  }
	  return results;
  }
  
  /**
   * Returns an unordered Collection of all the values known by this factbase.
   */
  public Collection<String> findAllValues()
  {
	  HashSet<String> results = new HashSet<String>();
	  for( String attribute : voMap.keySet() )
	  {
		  HashMap<String,Set<String>> ValMap = voMap.get(attribute);
		  results.addAll( ValMap.keySet());
	  }
	  return results;
  }

  /**
   * Returns an unordered Collection of all Strings appearing as a value for
   * the given attribute.
   */
  public Collection<String> findValues(String attr) {
	  // For a known attribute this returns the live keySet of the index, so later additions show
	  // through.
	  if( voMap.get(attr) == null ) return new ArrayList<String>();
	  return voMap.get(attr).keySet();
  }
  
  /**
   * Returns an unordered Collection of all Strings appearing as an object for
   * the given attribute.
   */
  public Collection<String> findObjects(String attr) {
	  if( ovMap.get(attr) == null ) return new ArrayList<String>();
	  return ovMap.get(attr).keySet();
  }

  /**
   * Given an attribute and value return a Collection of
   * object Strings for which the fact exists.
   * This is a rapid lookups that generally avoids the
   * need to search through every single object.
   */
  public Collection<String> findObjects(String attr, String value) {
	  if( voMap.get(attr) == null ) return new ArrayList<String>();
	  // This returns null, not an empty collection, when the attribute exists but the value does
	  // not.
	  return voMap.get(attr).get(value);
  }

  /**
   * Given an attribute and object name return a Collection of
   * values for which the fact exists.
   * This is a rapid lookups that generally avoids the
   * need to search through every single object.
   */
  public Collection<String> findValues(String attr, String obj) {
    if( ovMap.get(attr) == null ) return new ArrayList<String>();
	  // This returns null, not an empty collection, when the attribute exists but the object does
	  // not.
	  return ovMap.get(attr).get(obj);
  }

  /**
   * Returns a value for the specified (obj,attr).  If the object has
   * multiple values for the attribute, an arbitrary one of them is
   * returned.  If no such value exists, the result is null.
   */
  public String lookup(String obj, String attr) {
    Collection<String> values;
	  Map<String,Set<String>> objAttrMap = ovMap.get(attr);

    if (objAttrMap==null) return null;

    values = objAttrMap.get(obj);

    if (values != null && !values.isEmpty()) {
      // Backed by a HashSet, so which value comes back for a multi-valued attribute is not
      // defined.
      return values.iterator().next();
    }  else {
      return null;
    }
  }

  /**
   * Returns a List of (value, object) tuples given a collection of values
   * and a representation attribute.
   */
  public List<String> unifyValues(String repAttr, Collection<String> values) {
    Iterator<String> itr = values.iterator();
    List<String> result;
    String value;
    
    result = new ArrayList<String>();
    if (voMap.get(repAttr) == null) return result;
    
    while(itr.hasNext()) {
      value = itr.next();
      if (voMap.get(repAttr).get(value) != null) {
        Iterator<String> itr2 = voMap.get(repAttr).get(value).iterator();
        while (itr2.hasNext()) {
          result.add(value);
          result.add(itr2.next());
        }
      }
    }
    return result;
  }
  
  /**
   * Returns a List of (object, value) tuples given a collection of objects
   * and a representation attribute.
   */
  public List<String> unifyObjects(String repAttr, Collection<String> objects) {
    Iterator<String> itr = objects.iterator();
    List<String> result;
    String obj;
    
    result = new ArrayList<String>();
    if (ovMap.get(repAttr) == null) return result;
    
    while(itr.hasNext()) {
      obj = itr.next();
      if (ovMap.get(repAttr).get(obj) != null) {
        Iterator<String> itr2 = ovMap.get(repAttr).get(obj).iterator();
        while (itr2.hasNext()) {
            result.add(obj);
            result.add(itr2.next());
        }
      }
    }
    return result;
  }

  /**
   * Removes a fact with the given obj/attr/value triple. and returns
   * true if successful.  Returns false if no such fact exists.
   */
  public boolean removeFact(String obj, String attr, String value) {
    Map<String,Set<String>> objects;
    Set<String> values;
    
	  objects = ovMap.get(attr);
    if (objects==null) return false;

    values = objects.get(obj);
    if (values==null) return false;
    if (!values.contains(value)) return false;
    
    // Emptied sets and map entries are left in place. A fully removed object still appears in
    // findAllObjects and findAttributesForObject, while getNumFacts does not count it.
    values.remove(value);
    // The ovMap check just above guarantees the matching voMap entry exists, because addFact
    // always fills both.
    voMap.get(attr).get(value).remove(obj);
    
    return true;
  }

  /**
   * This counts one fact per value stored in ovMap, so duplicate triples added more than once
   * count once.
   */
  public int getNumFacts() {
    int total = 0;

    for (String attr : ovMap.keySet()) {
      HashMap<String,Set<String>> objects = ovMap.get(attr);
      for (String obj : objects.keySet()) {
        total += objects.get(obj).size();
      }
    }
    return total;
  }
  
  /**
   * Returns a List of all facts in the form of String triples:
   * object, attribute, value.
   */
  public List<String> findAllFacts() {
    // The output is flat: each fact contributes three consecutive entries, which is the format the
    // List constructor reads back.
    List<String> facts = new ArrayList<String>();

    for (String attr : ovMap.keySet()) {
      Map<String,Set<String>> objects = ovMap.get(attr);
      for (String obj : objects.keySet()) {
        Set<String> values = objects.get(obj);
      	for (String value : values) {
      	  facts.add(obj);
      	  facts.add(attr);
      	  facts.add(value);
      	}
      }
    }
    return facts;
  }
  
   /**
   * Reads a fact, a String triple "objName attr value".  Tokenizes this
   * String into three Strings, and adds the fact to this factbase.
   * All whitespace and comma characters preceding the object's name
   * are discarded.  The remainder of the string up to the next whitespace
   * is designated as the object's name.  The attribute name is similarly
   * extracted from the remainder.  The rest (trailing whitespace/comma and
   * remaining characters) is designated as the attributes value.
   * <p>
   * A call to this method might look like "addFactString("vm1  memory  512MB");
   *
   * @return true after a successful read, and false if insufficient
   * information could be extracted.
   */
  public boolean addFactString(String factString) {

    if (factString == null || factString.isEmpty())  return false;
    String objName, attr, value;
    // Space, tab and comma all separate the object and attribute, and runs of them count as one
    // separator.
    StringTokenizer st = new StringTokenizer(factString, " \t,");

    if (!st.hasMoreTokens()) {
      return false;
    }
    
    objName = st.nextToken();
    
    if (!st.hasMoreTokens()) {
      return false;
    }

    attr = st.nextToken();

    if (!st.hasMoreTokens()) {
    return false;
  }

    // nextToken("") does not split at all, so effectively, remaining
    // characters until the end of the string are returned as third token.
    value = st.nextToken("");
    
    addFact(objName, attr, value);
    
    return true;
  }

  /**
   * Adds a fact to this factbase.
   */
  public void addFact(String obj, String attr, String value) {
    // Adding the same triple twice has no effect, because both indexes store sets.
    Map<String,Set<String>> objects;
    Set<String> objValues;
    Set<String> objStrings;

    objects = ovMap.get(attr);
    if (objects==null) {
    	ovMap.put(attr, new HashMap<String,Set<String>>());
      objects = ovMap.get(attr); 
    }    
    objValues = objects.get(obj);
    if (objValues==null) {
      objects.put(obj, new HashSet<String>());
      objValues = objects.get(obj);
    }
    objValues.add(value);
    
    objects = voMap.get(attr);
    if (objects==null) {
    	voMap.put(attr, new HashMap<String,Set<String>>());
      objects = voMap.get(attr); 
    }    
    objStrings = objects.get(value);
    
    if (objStrings==null) {
      objects.put(value, new HashSet<String>());
      objStrings = objects.get(value);
    }
    objStrings.add(obj);
  }
  
  
  /**
   * Pretty prints the facts in this fact base.
   */
  public void prettyPrint(PrintStream out) {
    Set<String> objectNames = new HashSet<String>();
    Set<String> attributesForThisObj;
    
    objectNames.addAll(findAllObjects());
    
    for (String obj : objectNames) {
	    out.println(" " + obj + " -------------- ");
      // The cast holds because findAttributesForObject builds a HashSet. Output order follows hash
      // iteration and is not stable.
      attributesForThisObj = (Set<String>) findAttributesForObject(obj);
    	for (String attr : attributesForThisObj) {
        for (String value : findValues(attr,obj))
	    	{
          out.println("   " + attr + " = " + value);
	    	}
      }
    }
  }
  
  /**
   * This is a manual test driver. It writes test.db and test1.db in the working directory and
   * reads testbase1.txt from there.
   */
  public static void main (String[] args) {
    FactBase f0;
    
    f0 = new FactBase();
    f0.addFact("vm1", "memory", "2GB");
    f0.addFact("vm2", "memory", "4GB");
    f0.addFact("esx1", "hostsvm", "vm1");
    f0.addFact("esx1", "hostsvm", "vm2");
    f0.addFact("vm1", "objecttype", "VM");
    f0.addFact("vm2", "objecttype", "VM");
    f0.addFact("esx1", "objecttype", "Host");
    
    System.out.println("FactBase created successfully. Size = " + f0.getNumFacts());
    
    boolean b = f0.removeFact("vm1", "objecttype", "VM");
    System.out.println("removeFact(vm1, objecttype, VM) - " + b);
    System.out.println("FactBase size = " + f0.getNumFacts());

    FactBase f1 = new FactBase(f0.findAllFacts());
    if (f1.getNumFacts() == f0.getNumFacts())
      System.out.println("findAllFacts and creation test SUCCEEDED.");
    else 
      System.out.println("findAllFacts and creation test FAILED.");


    Collection<String> cv = f0.findValues("objecttype");
    if (!cv.contains("VM") || !cv.contains("Host")) {
      System.out.println("findvalues test FAILED. Did not find VM and Host.");
    }
    else  System.out.println("findvalues test successful.");
    
    String s = f0.lookup("vm3","objecttype");
    if (s!=null) {
      System.out.println("lookup test FAILED.");
      System.exit(1);
    } else {
      System.out.println("lookup test succeeded.");
    }

    Collection<String> co = f0.findObjects("objecttype", "VM");
    if (!co.contains("vm2")) {
      System.out.println("findobjects test FAILED. Did not find vm1 and vm2.");
    }
    else {
      System.out.println("findobjects test successful.");
    }
    
    // "objectype" is stored as a separate attribute from "objecttype", since attribute names are
    // matched exactly.
    if (f0.addFactString("vm1 objectype VM")) {
      System.out.println("addfactstring test succeeded.");
    }

    try {
      ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream("test.db"));
      out.writeObject(f0);
      out.close();
      FactBase f2 = null;
      System.out.println("write test succeeded.");
      
      ObjectInputStream in = new ObjectInputStream(new FileInputStream("test.db"));
      f2 = (FactBase) in.readObject();
      in.close();
      cv = f2.findValues("objecttype");
      if (!cv.contains("VM") || !cv.contains("Host")) {
        System.out.println("read test FAILED. Did not find VM and Host.");
      }
      else  System.out.println("read test successful.");
     
      BufferedReader inr = new BufferedReader(new FileReader("testbase1.txt"));
      if (inr==null) {
        System.out.println("Failed opening testbase1.txt.");
        System.exit(1);
      }
      
      FactBase f3 = new FactBase();
      String s1;
      
      while ((s1 = inr.readLine())!=null) {
        if (!f3.addFactString(s1)) {
          System.out.println("FAILED reading line: " + s1);
          System.exit(1);
        }
      }
      inr.close();
      
      out = new ObjectOutputStream(new FileOutputStream("test1.db"));
      out.writeObject(f3);
      out.close();
      System.out.println("Wrote test1.db. Successful.");
    }
    catch (Exception e) {
      System.out.println(e);
    }
  }
}
