/*
 * Drives the preferences page by firing widget events. It seeds two associations under different
 * launchers and builds the page in a shell. It finds the page's controls by type, then stages
 * choices, adds and removals, and checks that performOk writes them to the registry.
 */
package com.rallemex.ide.internal.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rallemex.ide.internal.win32.API;

import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

/**
 * The page as a user works it, on the registry stand-in in memory.
 */
public class FileAssociationPreferencePageTest {
  private Combo combo;
  private Text desc;
  private Table table;
  private Button add;
  private Button remove;

  /**
   * Walks the control tree depth first, so each field ends on the last control of its type that it
   * meets.
   */
  private void find (Composite composite) {
    Control[] children = composite.getChildren();
    for (int i = 0; i < children.length; ++i) {
      if (children[i] instanceof Combo) {
        combo = (Combo)children[i];
      }
      else if (children[i] instanceof Text) {
        desc = (Text)children[i];
      }
      else if (children[i] instanceof Table) {
        table = (Table)children[i];
      }
      else if (children[i] instanceof Button) {
        // Add comes before Remove.
        remove = (Button)children[i];
        // add is set only from the first button met, while remove is overwritten by each one, so
        // two buttons split into first and second.
        add = add == null ? remove : add;
      }
      else if (children[i] instanceof Composite) {
        find((Composite)children[i]);
      }
    }
  }

  private void choose (String ext) {
    combo.setText(ext);
    // Setting the text fires no focus event, so FocusOut is sent by hand for the page to take up
    // the typed extension.
    combo.notifyListeners(SWT.FocusOut, null);
  }

  @Test
  public void listsStagesAndWritesAssociations () {
    System.setProperty("eclipse.launcher", "/opt/ide/launcher");
    API.createFileAssociation(".js", "JavaScript source", 1);
    // .htm is written under another launcher, so the table at 247 is expected to list only .js.
    System.setProperty("eclipse.launcher", "/opt/other/launcher");
    API.createFileAssociation(".htm", "Other", 1);
    System.setProperty("eclipse.launcher", "/opt/ide/launcher");

    Shell shell = new Shell(Display.getDefault());
    FileAssociationPreferencePage page = new FileAssociationPreferencePage();
    page.init(null);
    page.createControl(shell);
    find(shell);

    assertEquals(1, table.getItemCount());
    assertEquals(".js", table.getItem(0).getText());
    assertEquals("JavaScript source", table.getItem(0).getText(1));
    List items = Arrays.asList(combo.getItems());
    assertTrue(items.containsAll(Arrays.asList(".css", ".js", ".htm", ".html")));

    choose(".css");
    assertEquals("Cascading Style Sheet", desc.getText());
    desc.setText("Mine");
    choose(".unknown");
    assertEquals("Mine", desc.getText());

    // A blank extension is expected to add no row.
    choose(" ");
    add.notifyListeners(SWT.Selection, null);
    assertEquals(1, table.getItemCount());

    choose("css");
    desc.setText("Style sheet");
    add.notifyListeners(SWT.Selection, null);
    // The second add of css, typed without its dot, must not add a row. The rows are .js and .css,
    // so removing row 0 leaves .css alone.
    add.notifyListeners(SWT.Selection, null);
    table.setSelection(0);
    remove.notifyListeners(SWT.Selection, null);
    assertEquals(1, table.getItemCount());
    assertEquals(".css", table.getItem(0).getText());

    assertTrue(page.performOk());
    // performOk is expected to delete the removed .js and to write .css as type rallemex.css with
    // the typed description.
    assertNull(API.getAppType(".js"));
    assertEquals("rallemex.css", API.getAppType(".css"));
    assertEquals("Style sheet", API.getApplication(".css").description);
    shell.dispose();
  }
}
