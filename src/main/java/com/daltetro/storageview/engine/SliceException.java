/*
 * Checked exception that carries only a description string as its message.
 */
package com.daltetro.storageview.engine;

public class SliceException extends java.lang.Exception{

   public SliceException(String desc){
      super(desc);
   }
}
