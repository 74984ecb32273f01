/*
 * Drives FactBaseViewer as a user would. It loads a serialized FactBase, picks a type in the combo
 * box, selects an object in the list and reads the labels shown for its attributes. It then loads
 * a file holding a Swing class and expects an InvalidClassException on System.err while the window
 * keeps its content. Components are found by walking the content pane, and invokeAndWait follows
 * each Swing step so the event queue has run it before asserting.
 */
package com.daltetro.storageview.factbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Label;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** The viewer as File > Open... drives it: open a .fb file, choose a type, pick an object. */
public class FactBaseViewerTest {

    @Test
    public void showsTheAttributesOfTheChosenObject() throws Exception {
        FactBase fb = new FactBase();
        fb.addFact("host-10", "objecttype", "Host");
        fb.addFact("host-10", "summary.config.name", "esx01");
        fb.addFact("host-10-vmhba33:0", "objecttype", "ScsiTargetApparent");
        fb.addFact("host-10-vmhba33:0", "tcpaddress", "array1:3260");
        fb.addFact("host-10-vmhba33:0", "tcpaddress", "array2:3260");
        File vcFb = write(fb);

        FactBaseViewer viewer = new FactBaseViewer();
        viewer.setFbFile(vcFb);
        // An empty task on the event thread returns only after the updates queued by setFbFile
        // have run.
        SwingUtilities.invokeAndWait(() -> { });
        JComboBox<?> types = find(viewer.getContentPane(), JComboBox.class).get(0);
        // The two types are Host and ScsiTargetApparent.
        assertEquals(2, types.getItemCount());

        JList<?> objects = find(viewer.getContentPane(), JList.class).get(0);
        SwingUtilities.invokeAndWait(() -> types.setSelectedItem("ScsiTargetApparent"));
        assertEquals(1, objects.getModel().getSize());
        SwingUtilities.invokeAndWait(() -> objects.setSelectedIndex(0));
        // Both tcpaddress values of the target show up, each as its own label beside the attribute
        // names.
        assertEquals("[ScsiTargetApparent, array1:3260, array2:3260, objecttype, tcpaddress]", labels(viewer));

        // A file holding a class outside java.* and com.daltetro.storageview.* is refused.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // System.err is captured to read the exception the viewer logs when it refuses the file.
        System.setErr(new PrintStream(log, true));
        try {
            viewer.setFbFile(write(new DefaultListModel<String>()));
            SwingUtilities.invokeAndWait(() -> { });
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString().contains("InvalidClassException: javax.swing.DefaultListModel"));
        assertEquals("the window keeps what it had", 2,
                find(viewer.getContentPane(), JComboBox.class).get(0).getItemCount());
        viewer.dispose();
    }

    /**
     * Serializes one object to a temporary .fb file, deleted when the JVM exits.
     */
    private static File write(Serializable object) throws Exception {
        File file = File.createTempFile("viewer", ".fb");
        file.deleteOnExit();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(object);
        }
        return file;
    }

    /** The texts of the object panel's labels (attributes and their values), sorted. */
    private static String labels(FactBaseViewer viewer) {
        List<String> texts = new ArrayList<String>();
        for (Label label : find(viewer.getContentPane(), Label.class)) {
            texts.add(label.getText());
        }
        Collections.sort(texts);
        return texts.toString();
    }

    /**
     * Depth-first search of the component tree; each component is checked, and when it is a
     * Container its children are searched too.
     */
    private static <T> List<T> find(Container root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(find((Container) c, type));
            }
        }
        return found;
    }
}
