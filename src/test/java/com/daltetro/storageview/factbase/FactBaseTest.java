/*
 * Checks unifyValues and unifyObjects on a single fact and on an attribute that has no facts.
 */
package com.daltetro.storageview.factbase;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class FactBaseTest {

    @Test
    public void unifiesValuesAndObjectsOfAnAttributeWithNoFactsToNothing() {
        FactBase fb = new FactBase();
        fb.addFact("vm1", "objecttype", "VM");
        // Each result holds the given value or object followed by what it matches, so VM pairs
        // with vm1; an attribute with no facts gives an empty list.
        assertEquals(Arrays.asList("VM", "vm1"), fb.unifyValues("objecttype", Arrays.asList("VM")));
        assertEquals(Arrays.asList("vm1", "VM"), fb.unifyObjects("objecttype", Arrays.asList("vm1")));
        assertEquals(0, fb.unifyValues("host", Arrays.asList("VM")).size());
        assertEquals(0, fb.unifyObjects("host", Arrays.asList("vm1")).size());
    }
}
