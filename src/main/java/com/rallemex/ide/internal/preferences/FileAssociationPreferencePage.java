/*
 * Builds a preference page that shows the extensions whose registry type runs the IDE launcher,
 * lets the user stage additions and removals, and writes them to the registry on OK. init must run
 * before createContents because it fills the static descriptions and icons maps from the message
 * bundle, which createContents, onValueChanged and performOk read. createContents fills the table
 * and the exists map from API queries. One shared listener sends combo edits to onValueChanged and
 * button presses to onAdd and onDelete, which only change the table and the added and deleted
 * collections until performOk applies them.
 */
package com.rallemex.ide.internal.preferences;

import com.rallemex.ide.internal.IDEPlugin;
import com.rallemex.ide.internal.win32.API;
import com.rallemex.ide.internal.win32.App;
import com.rallemex.util.StringUtils;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.internal.WorkbenchMessages;

/**
 * Preference page that lists, adds and removes Windows file associations whose registry type name
 * starts with the "rallemex." prefix. Changes are only staged in the exists, added and deleted
 * collections until performOk writes them.
 */
public class FileAssociationPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {
  /**
   * Extension to icon index, shared by every page instance and filled once by loading; keys keep
   * their leading dot, so bundle key "icon.js" is stored under ".js".
   */
  private static Map icons;
  /**
   * Extension to default description, filled by loading from "desc." keys; createContents also
   * offers its keys in the combo.
   */
  private static Map descriptions;

  private Combo extCombo;
  private Text descField;
  private Button addButton;
  private Button removeButton;
  private Table extList;

  /**
   * Extensions found opened by the launcher when the page was built, mapped to the App read for
   * each; onDelete stages a registry removal only for keys in this map.
   */
  private Map exists = new HashMap();
  /**
   * Extensions added in this session, mapped to an App that carries only the typed description;
   * performOk creates one association per entry.
   */
  private Map added = new HashMap();
  /**
   * Extensions whose association performOk removes; onAdd takes an extension out again when the
   * user re-adds it before pressing OK.
   */
  private Set deleted = new HashSet();

  private static final String BUNDLE_NAME = "com.rallemex.ide.internal.preferences.messages";

  /**
   * Set by every Modify event on the combo and cleared on focus loss, so typing refreshes the
   * description once, when the combo loses focus, not on each keystroke.
   */
  private boolean modified;

  /**
   * Does its work only on the first call, while icons is still null. A missing bundle leaves both
   * maps empty instead of failing the page.
   */
  private static void loading () {
    if (icons == null) {
      icons = new HashMap();
      descriptions = new HashMap();

      ResourceBundle bundle = null;
      try {
        bundle = ResourceBundle.getBundle(BUNDLE_NAME);
      }
      catch (MissingResourceException ex) {
      }
      if (bundle != null) {
        int index;
        String key;
        String prefix;
        String ext;
        for (Enumeration en = bundle.getKeys(); en.hasMoreElements();) {
          key = (String)en.nextElement();
          // The key is split at its first dot; index > 0 skips keys with no dot or a leading dot.
          index = key.indexOf('.');
          if (index > 0) {
            prefix = key.substring(0, index);
            if ("desc".equals(prefix)) {
              // substring(index) keeps the dot, so "desc.js" is stored under ".js" and
              // "desc.tar.gz" under ".tar.gz", matching how extensions appear in the combo and
              // table.
              ext = key.substring(index);
              descriptions.put(ext, bundle.getString(key));
            }
            else if ("icon".equals(prefix)) {
              ext = key.substring(index);
              // Stored as an Integer so performOk can tell an extension with an icon entry from
              // one without, which falls back to index 0.
              icons.put(ext, new Integer(StringUtils.toInt(bundle.getString(key), 0)));
            }
          }
        }
      }
    }
  }

  protected Control createContents (Composite parent) {
    Composite composite = new Composite(parent, SWT.NULL);
    // Four columns: label, combo, Add and Remove on the first row; the description field spans
    // three columns after its label, and the table spans all four.
    composite.setLayout(new GridLayout(4, false));

    Label label;

    label = new Label(composite, SWT.NULL);
    label.setText("Extension:");

    extCombo = new Combo(composite, SWT.DROP_DOWN);
    extCombo.setVisibleItemCount(20);
    extCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

    addButton = new Button(composite, SWT.PUSH);
    addButton.setText(WorkbenchMessages.FileEditorPreference_add);
    setButtonLayoutData(addButton);

    removeButton = new Button(composite, SWT.PUSH);
    removeButton.setText(WorkbenchMessages.FileEditorPreference_remove);
    setButtonLayoutData(removeButton);

    label = new Label(composite, SWT.NULL);
    label.setText("Description:");

    descField = new Text(composite, SWT.BORDER|SWT.SINGLE);
    GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
    gridData.horizontalSpan = 3;
    descField.setLayoutData(gridData);

    // SINGLE selection keeps onDelete working on exactly one row index.
    extList = new Table(composite, SWT.BORDER|SWT.SINGLE|SWT.FULL_SELECTION);
    gridData = new GridData(GridData.FILL_BOTH);
    gridData.horizontalSpan = 4;
    extList.setLayoutData(gridData);

    new TableColumn(extList, SWT.LEFT).setText("Extension");
    new TableColumn(extList, SWT.LEFT).setText("Description");
    extList.setHeaderVisible(true);

    TableLayout tableLayout = new TableLayout();
    // Weights 1 and 4 give the extension column a fifth of the table width.
    tableLayout.addColumnData(new ColumnWeightData(1));
    tableLayout.addColumnData(new ColumnWeightData(4));
    extList.setLayout(tableLayout);

    // The combo offers the extensions known from the bundle plus every rallemex-typed extension in
    // the registry. The set removes duplicates before the list is sorted.
    Set set = new HashSet(descriptions.keySet());

    TableItem item;

    // Returns null when no extension points at a rallemex type, which skips the loop.
    String[] assocs = API.getFileAssociations();
    if (assocs != null && assocs.length > 0) {
      String launcher = IDEPlugin.getLauncher();

      App app;
      for (int i = 0; i < assocs.length; ++i) {
        set.add(assocs[i]);
        app = API.getApplication(assocs[i]);
        // Only associations whose command runs the launcher go into the table and exists; the
        // others still reach the combo through set.
        if (app != null && launcher.equals(app.executor)) {
          item = new TableItem(extList, SWT.NONE);
          item.setText(assocs[i]);
          if (app.description != null) {
            item.setText(1, app.description);
          }
          exists.put(assocs[i], app);
        }
      }
    }

    // setItems is skipped when there is nothing to offer, leaving the combo empty.
    if (set.size() > 0) {
      assocs = new String[set.size()];
      set.toArray(assocs);
      Arrays.sort(assocs);
      extCombo.setItems(assocs);
    }

    Listener listener = new Listener() {
        public void handleEvent (Event event) {
          switch (event.type) {
          case SWT.Modify:
            modified = true;
            break;
          case SWT.FocusOut:
            // Fires onValueChanged only if the text changed since the last focus loss.
            if (modified) {
              modified = false;
              onValueChanged(event);
            }
            break;
          case SWT.Selection:
            Widget w = event.widget;
            // Picking an item from the drop-down updates the description at once, without waiting
            // for focus loss.
            if (w == extCombo) {
              onValueChanged(event);
            }
            else if (w == addButton) {
              onAdd(event);
            }
            else if (w == removeButton) {
              onDelete(event);
            }
            break;
          }
        }
    };

    extCombo.addListener(SWT.Modify, listener);
    extCombo.addListener(SWT.FocusOut, listener);
    extCombo.addListener(SWT.Selection, listener);
    addButton.addListener(SWT.Selection, listener);
    removeButton.addListener(SWT.Selection, listener);

    return composite;
  }

  public void init (IWorkbench workbench) {
    loading();
    noDefaultAndApplyButton();
  }

  protected void onValueChanged (Event event) {
    String text = extCombo.getText().trim();
    if (text.length() > 0) {
      // Bundle keys carry a dot, so ".js" finds a text while "js" does not; when no text is found
      // the field keeps its current content.
      String desc = (String)descriptions.get(text);
      if (desc != null) {
        descField.setText(desc);
      }
    }
  }

  protected void onAdd (Event event) {
    String text = extCombo.getText().trim();
    if (text.length() > 0) {
      if (text.charAt(0) != '.') {
        // Normalizes "js" to ".js" so it matches registry and bundle keys.
        text = '.' + text;
      }
      boolean listed = false;
      TableItem[] items = extList.getItems();
      if (items != null) {
        for (int i = 0; i < items.length; ++i) {
          // The comparison ignores case, so ".JS" is not added again when ".js" is listed, but the
          // added map keeps the case as typed.
          if (text.equalsIgnoreCase(items[i].getText())) {
            listed = true;
            break;
          }
        }
      }
      if (!listed) {
        App app = new App();
        added.put(text, app);
        // Re-adding an extension removed earlier in the session cancels its pending removal, and
        // performOk creates it anew.
        deleted.remove(text);
        TableItem itm = new TableItem(extList, SWT.NONE);
        itm.setText(text);
        // The description is captured now; later edits to the field do not change an already added
        // row.
        app.description = descField.getText().trim();
        if (app.description.length() > 0) {
          itm.setText(1, app.description);
        }
      }
    }
  }

  protected void onDelete (Event event) {
    int index = extList.getSelectionIndex();
    if (index != -1) {
      TableItem item = extList.getItem(index);
      if (item != null) {
        String text = item.getText();
        // Exact, case-sensitive match with the registry names; an extension that was only added in
        // this session is simply dropped from added.
        if (exists.containsKey(text)) {
          deleted.add(text);
        }
        added.remove(text);
      }
      // The row is removed even when no map holds it, so the table always mirrors what performOk
      // will leave.
      extList.remove(index);
    }
  }

  public boolean performOk () {
    boolean ok = true;

    // Removals run before creations and each loop stops at the first failing call; false is
    // returned so the dialog stays open with the failure.
    if (deleted.size() > 0) {
      for (Iterator i = deleted.iterator(); i.hasNext();) {
        ok = API.removeFileAssociation((String)i.next());
        if (!ok) {
          break;
        }
      }
    }

    if (ok && added.size() > 0) {
      String ext;
      App app;
      Integer integer;
      for (Iterator i = added.keySet().iterator(); i.hasNext();) {
        ext = (String)i.next();
        app = (App)added.get(ext);
        // Icon indexes come from the bundle by extension; an extension without an entry gets index
        // 0.
        integer = (Integer)icons.get(ext);
        ok = API.createFileAssociation(ext, app.description, integer == null? 0 : integer.intValue());
        if (!ok) {
          break;
        }
      }
    }

    return ok;
  }
}
