package com.daltetro.storageview.factbase;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;

/**
 * Dump contents of a FactBase file in human-readable form.  Usage:
 *    java Dump test.db
 * prints the facts stored in a file named "test.db", assuming that
 * it contains a serialized FactBase.
 */
public class Dump {
  private Dump() {}

  public static void main (String[] args) {
    if (args.length == 1) {
      String filename = args[0];
      FactBase base;
      File file;
      
      file = new File( filename );
      // When the file is not readable, nothing is printed at all.
      if ( (file!=null) && file.canRead() )
      {
        // The file must hold a Java-serialized FactBase. Any read or cast failure is reported
        // only as a stack trace.
        try (FileInputStream fin = new FileInputStream(file);
             ObjectInputStream in = new ObjectInputStream(fin))
        {
          base = (FactBase) in.readObject();
          base.prettyPrint(System.out);
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    } else {
      System.out.println("Usage: Dump filename");
    }
  }
}
