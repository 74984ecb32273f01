/*
 * Browses a FactBase in a Swing window: a combo box of object types, a list of the objects of the
 * chosen type, and a panel showing the selected object's attributes with their values. buildUI
 * builds the menus and calls buildContent, which builds the combo and list and then calls
 * rebuildObjectDisplay to make the attribute panel. Choosing a type goes through actionPerformed
 * to ObjListModel.setNewType. Selecting an object goes through valueChanged, which stores
 * selectedObject and rebuilds the panel. Opening a file stores it, then openFactBase runs later on
 * the event thread, reads a FactBase into the shared factbase field and rebuilds all content.
 */
package com.daltetro.storageview.factbase;

import com.daltetro.storageview.Logger;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Example application that demonstrate how to use FactBase collection.
 */
public class FactBaseViewer extends JFrame
       implements ActionListener,
                  ListSelectionListener {
    /**
     * File chosen through the Open action; set by setFbFile and read only by openFactBase.
     */
    private File fbfile;
    /**
     * Data shown by every view; replaced when a file is opened, and read by ObjectPanel and
     * buildContent.
     */
    private FactBase factbase;
    private JComboBox typeCombo;
    private ObjListModel objListModel;
    private JList objList;
    /**
     * Object whose attributes ObjectPanel shows; null means nothing is selected.
     */
    private String selectedObject;
    
    private JMenuBar menuBar = null;
    private ObjectPanel objPanel;
    private JScrollPane objScrollPane;
    private JPanel panel;

    public FactBaseViewer () {
        super ("VC Browser");

        // The two seeded facts give the window something to list before any file is opened.
        factbase = new FactBase ();
        factbase.addFactString ("NoItem objecttype NoType");
	factbase.addFactString ("NoItem2 objecttype NoType2");
                
        buildUI ();
    }

    /**
     * Stores the file and defers the load with invokeLater, so the file chooser's action returns
     * before the frame is rebuilt on the event thread.
     */
    public void setFbFile (File f) {
        fbfile = f;
        SwingUtilities.invokeLater (new OpenFbRunnable (this));
        return;
    }


    /**
     * On any failure while reading, the error is logged and factbase keeps its previous contents,
     * because the cast result is assigned only on success. The view is rebuilt either way.
     */
    public void openFactBase () {
        try (FileInputStream fi = new FileInputStream (fbfile);
             ObjectInputStream oi = new ObjectInputStream (fi) {
                @Override
                protected Class<?> resolveClass (ObjectStreamClass desc)
                        throws IOException, ClassNotFoundException {
                    // Allow only classes under java. and com.daltetro.storageview., judged by
                    // element type, so an array of another class is refused too.
                    String name = desc.getName ();
                    String elem = name;
                    // Strip array dimensions, e.g. "[[Lcom.daltetro.storageview.X;" becomes
                    // "Lcom.daltetro.storageview.X;".
                    while (elem.startsWith ("[")) {
                        elem = elem.substring (1);
                    }
                    if (elem.startsWith ("L") && elem.endsWith (";")) {
                        elem = elem.substring (1, elem.length () - 1);
                    }
                    else if (elem.length () == 1 && name.startsWith ("[")) {
                        // A primitive array such as "[I" or "[[D" leaves a one-letter element name
                        // after stripping, and it is resolved without the package check. The
                        // name.startsWith("[") test keeps a plain one-letter class name out of
                        // this branch.
                        return super.resolveClass (desc);
                    }
                    if (!elem.startsWith ("java.")
                            && !elem.startsWith ("com.daltetro.storageview.")) {
                        // For example, "[Lorg.example.Foo;" strips to "org.example.Foo", which
                        // matches neither prefix, so reading stops with this exception.
                        throw new InvalidClassException (name, "Unexpected class in FactBase file");
                    }
                    return super.resolveClass (desc);
                }
            }) {
            // The top-level object must be a FactBase; any other permitted class fails this cast
            // and lands in the catch below.
            factbase = (FactBase) oi.readObject ();
        }
        catch (Exception e) {
            Logger.error (e);
        }
        buildContent ();
        pack ();
        setVisible (true);
    }
        
    
    /**
     * Carries the viewer into the deferred call queued by setFbFile.
     */
    class OpenFbRunnable implements Runnable {
        private FactBaseViewer vcApp;
        public OpenFbRunnable (FactBaseViewer vcapp) {
            vcApp = vcapp;
        }
        public void run() {
            vcApp.openFactBase ();
        }
    }
    
    /**
     * Built fresh on each rebuildObjectDisplay from the current selectedObject and factbase, so it
     * shows a snapshot and is never updated in place.
     */
    class ObjectPanel extends JPanel {
        public ObjectPanel () {
            super ();
            setLayout (new GridLayout ());
            Box vbox = Box.createVerticalBox ();
            if (selectedObject == null) {
                add (new Label ("No object selected."));
            }
            else {
                // Each attribute becomes a bevelled row: its name on the left and, on the right, a
                // vertical box with that attribute's values for the selected object.
                Collection clist = factbase.findAttributesForObject (selectedObject);
                if ((clist != null) && (! clist.isEmpty())) { 
                    Iterator it = clist.iterator ();
                    while (it.hasNext ()) {
                        String s = (String) it.next ();
                        Box hbox = Box.createHorizontalBox ();
                        hbox.setBorder (BorderFactory.createLoweredBevelBorder ());
                        Label attn = new Label (s);
                        attn.setAlignment (Label.LEFT);
                        hbox.add (attn);
                        Box vbox2 = Box.createVerticalBox ();
                        hbox.add (vbox2);
                        Collection vlist = factbase.findValues (s, selectedObject);
                        Iterator vit = vlist.iterator ();
                        while (vit.hasNext ()) {
                            String v = (String) vit.next ();
                            Label vl = new Label (v);
                            vl.setAlignment (Label.LEFT);
                            vbox2.add (vl);
			    vbox2.setBorder (LineBorder.createGrayLineBorder ());
                        }
                        vbox.add (hbox);
                    }        
	
                    
		    // To allow to scroll to last element
		    vbox.add (Box.createVerticalGlue ());

		}
        	else {
        	    // With an object selected but no attributes, this label sits beside the empty vbox
        	    // in the grid.
        	    add (new Label ("No data to display."));
        	}
                vbox.setBorder (BorderFactory.createRaisedBevelBorder ());
                add (vbox);
            }
        }
        
    }

    /**
     * Removes the previous scroll pane before adding a new one, so the panel holds the list column
     * plus one object view.
     */
    public void rebuildObjectDisplay () {
        if (objScrollPane != null) {
            panel.remove (objScrollPane);
        }
        objPanel = new ObjectPanel ();
        objScrollPane = new JScrollPane (objPanel);
        // Adding the combo's height lets the object view match the 550-pixel list plus the combo
        // stacked above it.
        objScrollPane.setPreferredSize (new Dimension (500, 550 + typeCombo.getHeight ()));
	panel.add (objScrollPane);
        getContentPane().add (panel);
        pack ();
        setVisible (true);
    }
    
    /**
     * Clears the whole content pane so that a newly opened FactBase replaces the old view instead
     * of adding to it.
     */
    public void buildContent () {
        getContentPane ().removeAll ();
        panel = new JPanel ();
        panel.setLayout (new GridLayout ());
	Box vbox = Box.createVerticalBox ();
        // A new model starts with no type and zero objects, so the list stays empty until a type
        // is chosen.
        objListModel = new ObjListModel (factbase);
        String[] sl = null;
        String sz[] = { "(No type)" };
        
        if (factbase != null) {
            Collection<String> coll = factbase.findValues ("objecttype");
            if (coll != null) {
	        sl = coll.toArray (new String[coll.size ()]);
            }
        }
        // When findValues gives null, the combo shows the single placeholder entry instead.
        if (sl == null) {
            sl = sz;                
        }
        typeCombo = new JComboBox (sl);
        // The combo selects its first entry when it is constructed, before this listener is added,
        // so that choice fires no event and loads no objects.
        typeCombo.addActionListener (this);
        vbox.add (typeCombo);
        objList = new JList (objListModel);
        objList.addListSelectionListener (this);
        JScrollPane s1 = new JScrollPane (objList);
        s1.setPreferredSize (new Dimension (100, 550));
        vbox.add (s1);
	panel.add (vbox);
        rebuildObjectDisplay ();
    }
    
    /**
     * "comboBoxChanged" is the default action command of JComboBox. It passes the chosen type to
     * the list model, which refreshes the object list. Other commands are only logged.
     */
    public void actionPerformed (ActionEvent e) {
        String cmd = e.getActionCommand ();
        if (cmd.equals ("comboBoxChanged")) {
            if (typeCombo != null) {
                String s = (String) typeCombo.getSelectedItem ();
                if (s != null) {
                    if (objListModel != null) {
                        objListModel.setNewType (s);
                    }
                }
            }
        }
        else {
            Logger.info ("actionPerformed: " + cmd);
        }
    }

    /**
     * Rebuilds the attribute panel only when the selected value changes. A cleared selection
     * yields null and so shows "No object selected.".
     */
    public void valueChanged (ListSelectionEvent e) {
        String s = (String) objList.getSelectedValue ();
	if (s != selectedObject) {
            selectedObject = s;
            rebuildObjectDisplay ();
        }
    }
    
    /**
     * Builds the menu bar, then the content, then sizes the frame and shows it at (30, 30).
     */
    public void buildUI () {
        setDefaultCloseOperation (JFrame.EXIT_ON_CLOSE);
        menuBar = new JMenuBar ();
        JMenu fileMenu = new JMenu ("File");
        menuBar.add (fileMenu);
        JMenuItem open = new JMenuItem ("Open...");
        open.setAction (new OpenAction (this));
        fileMenu.add (open);
        JMenuItem exit = new JMenuItem ("Exit");
        exit.setAction (new ExitAction ());
        fileMenu.add (exit);
        
        JMenu helpMenu = new JMenu ("Help");
        JMenuItem about = new JMenuItem ("About");
        about.setAction (new AboutAction (this));
        helpMenu.add (about);
        
        // The glue pushes the Help menu to the right end of the menu bar.
        menuBar.add (Box.createHorizontalGlue ());
        menuBar.add (helpMenu);
        
        setJMenuBar (menuBar);
        buildContent ();
        
        setLocation (new Point (30, 30));
        pack ();
        setVisible (true);
    }

    /**
     * The constructor builds and shows the frame, so nothing more is needed here.
     */
    public static void main (String[] args) {
        FactBaseViewer vcApp = new FactBaseViewer ();
    }

    /**
     * Opens a file chooser in the working directory, filtered to .fb files, and hands an approved
     * file to setFbFile.
     */
    class OpenAction extends AbstractAction {
        private FactBaseViewer vcApp;
        public OpenAction (FactBaseViewer app) {
            super ("Open...");
            vcApp = app;
        }
        
        public void actionPerformed (ActionEvent e) {
            JFileChooser ch = new JFileChooser (System.getProperty ("user.dir"));
            FileFilter fltr = new FileNameExtensionFilter ("FactBase files", "fb");
            ch.setFileFilter (fltr);
            int c = ch.showOpenDialog (vcApp);
            if (c == JFileChooser.APPROVE_OPTION) {
                vcApp.setFbFile (ch.getSelectedFile ());
            }
        }

    }

    class ExitAction extends AbstractAction {
        public ExitAction () {
            super ("Exit");
        }
                
        public void actionPerformed (ActionEvent e) {
            System.exit (0);        
        }
    }

    /**
     * Shows an empty dialog that carries only a title; both constructors give the same action.
     */
    class AboutAction extends AbstractAction {
        public AboutAction () {
            super ("About");
        }

        public AboutAction (FactBaseViewer app) {
            super ("About");
        }
                
        public void actionPerformed (ActionEvent e) {
            JDialog ad = new JDialog ();
            ad.setTitle ("About Storage");
            ad.setVisible (true);
        }
    }

    /**
     * List model of the objects whose objecttype fact has the current type. objlist and num are
     * cached by recomputeList and change only through setNewType.
     */
    public class ObjListModel extends AbstractListModel {
        private FactBase factBase;
        private Collection<String> objlist;
        private String objType;
        private int num;
        
        public ObjListModel (FactBase fbase) {
            factBase = fbase;
            objType = null;
            recomputeList ();
            fireIntervalAdded (this, 0, num);
        }
        
        public int getSize() {
            return num; 
        }

        /**
         * Walks the cached collection i + 1 steps and returns the last element reached. For i = 2
         * it reads three elements and returns the third. It returns null while no type is set.
         */
        public Object getElementAt (int i) {
            int idx = 0;
            String rc = null;
            if (objType != null) {
                if ((factBase != null) && (objlist != null)) {
                    Iterator it = objlist.iterator ();
                    while (it.hasNext () && (idx <= i)) {
                        rc = (String) it.next ();
                        idx++;
                    }
                }
            }
            return rc;
        }

        /**
         * Counts the objects by iterating, and leaves num at zero when no type is set.
         */
        private void recomputeList () {
            num = 0;
            if (objType != null) {
                if (factBase != null) {
                    objlist = factBase.findObjects ("objecttype", objType);
                    Iterator it = objlist.iterator ();
                    while (it.hasNext ()) {
                        it.next ();
                        num++;
                    }
                }
            }
        }

        /**
         * Announces removal of the old rows before changing the type, then addition of the new
         * ones, so the JList redraws. For example, three old objects give a removal of rows 0 to
         * 2.
         */
        private void setNewType (String objtype) {
            if (num > 0) fireIntervalRemoved (this, 0, num - 1);
            objType = objtype;
            recomputeList ();
            if (num > 0) fireIntervalAdded (this, 0, num - 1);
        }

    }

    /**
     * Combo model over the objecttype values of a FactBase; the constructor counts them and leaves
     * the selection on the last one.
     */
    public class ObjTypeListModel extends AbstractListModel implements ComboBoxModel {
        private FactBase factBase;
        private Collection<String> typeList;
        private int num;
        private String selection;
        private ObjListModel objlistmodel;
        
        public ObjTypeListModel (FactBase fbase, ObjListModel olm) {
            factBase = fbase;
            selection = null;
            num = 0;
            if (factBase != null) {
                typeList = factBase.findValues ("objecttype");
                if (typeList != null) {
                    Iterator it = typeList.iterator ();
                    while (it.hasNext ()) {
                        selection = (String) it.next ();
                        num++;
                    }
                    
                }
            }
            if (objlistmodel != null) {
                Logger.info ("ObjTypeListModel: calling setNewType " + selection);
                objlistmodel.setNewType (selection);
            }
        }
        
        public int getSize() {
            return num;
        }

        /**
         * Uses the same linear walk as ObjListModel.getElementAt, here over the type list.
         */
        public Object getElementAt (int i) {
            int idx = 0;
            String rc = null;
            if (typeList != null) {
                Iterator it = typeList.iterator ();
                while (it.hasNext () && (idx <= i)) {
                    rc = (String) it.next ();
                    idx++;
                }
            }
            return rc;
        }

        public Object getSelectedItem () {
            return selection;    
        }
        
        public void setSelectedItem (Object anItem) {
            selection = (String) anItem;
        }
        
  
    }

}
