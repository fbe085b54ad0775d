/*
 * Drives the library's list and form screens in Robolectric against a small schema declared here.
 * The Gadget interface describes a record, SCHEMA and GADGETS tie it to a content authority, and
 * GadgetProvider is registered under that authority before each test, so saves and queries reach a
 * real database. The tests click menus and buttons and idle the main looper so that fragment
 * transactions and loads finish. Then they check the list, the form or the stored records.
 */
package com.telvonia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.telvonia.common.R;
import com.telvonia.compat.db.forms.AppCompatContentActivity;
import com.telvonia.compat.db.forms.AppCompatContentListFragment;
import com.telvonia.db.annotation.Formatter;
import com.telvonia.db.annotation.ListItemText1;
import com.telvonia.db.annotation.Lookup;
import com.telvonia.db.annotation.Order;
import com.telvonia.db.content.ContentManager;
import com.telvonia.db.content.DAOContentProvider;
import com.telvonia.db.dao.DAOManager;
import com.telvonia.db.dao.DAOSchema;
import com.telvonia.db.forms.ContentActivity;
import com.telvonia.db.forms.DAOForm;
import com.telvonia.filechooser.FileChooserFragment;
import com.telvonia.util.math.MetricFormat;

import org.galvovo.android.easybrowser.AppTestSupport;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/** The library's record screens, through a caller's subclass over its own schema. */
@RunWith(RobolectricTestRunner.class)
public class ContentScreensTest extends AppTestSupport {

    /**
     * Record shape read by the library: setter annotations give the form fields' order, the list's
     * first text line, a display formatter and a lookup chooser, while getters read the stored
     * values.
     */
    public interface Gadget {
        long getId();
        String getName();
        @ListItemText1 @Order(1) void setName(String name);
        boolean isActive();
        @Order(2) void setActive(boolean active);
        long getLength();
        /**
         * Stored in millimetres; the form shows it through MetricFormat, so 1234 reads as "123.4
         * cm".
         */
        @Order(3) @Formatter(MetricFormat.class) void setLength(long millimetres);
        String getFolder();
        @Order(4) @Lookup(FileChooserFragment.class) void setFolder(String folder);
    }

    static final String AUTHORITY = "com.telvonia.test.gadgets";
    static final DAOSchema SCHEMA = new DAOSchema("gadgets.db", 1, Gadget.class);
    static final ContentManager GADGETS = new ContentManager(AUTHORITY, SCHEMA);

    /**
     * Provider the test setup registers under AUTHORITY; its DAOManager is built from the same
     * SCHEMA as GADGETS, so both sides agree on the tables.
     */
    public static class GadgetProvider extends DAOContentProvider {
        public GadgetProvider() {
            super(AUTHORITY);
        }

        @Override
        protected DAOManager createDAOManager() {
            return new DAOManager(SCHEMA);
        }
    }

    public static class GadgetsActivity extends AppCompatContentActivity<Gadget> {
        @Override
        public ContentManager getContentManager() {
            return GADGETS;
        }

        @Override
        public Class<Gadget> getType() {
            return Gadget.class;
        }
    }

    /**
     * Same screens on the non-AppCompat base class; only the rotation test uses it.
     */
    public static class PlainGadgetsActivity extends ContentActivity<Gadget> {
        @Override
        public ContentManager getContentManager() {
            return GADGETS;
        }

        @Override
        public Class<Gadget> getType() {
            return Gadget.class;
        }
    }

    /**
     * Runs before each test, so the provider exists by the time an activity first queries
     * AUTHORITY.
     */
    @Before
    public void provider() {
        Robolectric.setupContentProvider(GadgetProvider.class, AUTHORITY);
    }

    /**
     * Idles the main looper first so pending fragment transactions and list updates have run
     * before the list is read.
     */
    private static ListView list(GadgetsActivity a) {
        ShadowLooper.idleMainLooper();
        return ((AppCompatContentListFragment) a.getSupportFragmentManager().findFragmentById(R.id.content)).getListView();
    }

    private static DAOForm form(GadgetsActivity a) {
        ShadowLooper.idleMainLooper();
        return a.findViewById(R.id.form);
    }

    @Test
    public void recordsAreListedAddedEditedAndDeleted() {
        GadgetsActivity a = Robolectric.buildActivity(GadgetsActivity.class).setup().get();
        assertEquals(0, list(a).getAdapter().getCount());

        shadowOf(a).clickMenuItem(R.id.menu_add);
        form(a).getField("name").setText("Lamp");
        ((CheckBox) form(a).getField("active")).setChecked(true);
        a.findViewById(R.id.btnSave).performClick();
        // The row appears only after the save and the list reload have finished, so poll for it.
        waitFor("one row", () -> list(a).getAdapter().getCount() == 1);
        // Reads the first row back as a Gadget to check that both fields were stored.
        Gadget saved = GADGETS.createFromCursor((android.database.Cursor) list(a).getAdapter().getItem(0), Gadget.class);
        assertEquals("Lamp", saved.getName());
        assertTrue(saved.isActive());

        list(a).performItemClick(list(a).getChildAt(0), 0, saved.getId());
        form(a).getField("name").setText("Desk lamp");
        a.findViewById(R.id.btnSave).performClick();
        // The edit shows in the list's first text line, which is the field marked ListItemText1.
        waitFor("edited", () -> "Desk lamp".equals(((TextView) list(a).getChildAt(0).findViewById(android.R.id.text1)).getText().toString()));

        ((AppCompatContentListFragment) a.getSupportFragmentManager().findFragmentById(R.id.content))
                .onContextItemSelected(contextItem(R.id.menu_delete, 0));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The delete goes through row 0's context menu and the confirm dialog's positive button
        // before this poll.
        waitFor("deleted", () -> list(a).getAdapter().getCount() == 0);
    }

    @Test
    public void aFormattedFieldShowsItsFormatAndSavesItsRawValue() {
        // Saved straight through the content manager, so the screen opens over an existing record.
        Gadget g = GADGETS.create(Gadget.class);
        g.setName("Ruler");
        g.setLength(1234);
        long id = GADGETS.save(org.robolectric.RuntimeEnvironment.getApplication(), g);
        GadgetsActivity a = Robolectric.buildActivity(GadgetsActivity.class).setup().get();
        list(a).performItemClick(list(a).getChildAt(0), 0, id);
        // The stored 1234 mm is shown by MetricFormat as 123.4 cm.
        assertEquals("123.4 cm", form(a).getField("length").getText().toString());
        a.findViewById(R.id.btnSave).performClick();
        ShadowLooper.idleMainLooper();
        // Saving without edits must parse the shown text back to the same 1234 rather than keep
        // the formatted string.
        assertEquals(1234, GADGETS.query(a, Gadget.class, id).getLength());
    }

    @Test
    public void aLookupFillsItsField() {
        File folder = new File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "gadgets");
        folder.mkdirs();
        GadgetsActivity a = Robolectric.buildActivity(GadgetsActivity.class).setup().get();
        shadowOf(a).clickMenuItem(R.id.menu_add);
        // The typed path is where the chooser should open.
        form(a).getField("folder").setText(folder.getAbsolutePath());
        ((android.view.View) form(a).getField("folder").getParent()).findViewById(R.id.lookup).performClick();
        ShadowLooper.idleMainLooper();
        // The chooser opened at the folder typed in the field.
        assertEquals(folder.getAbsolutePath(), ((TextView) a.findViewById(R.id.chooser_path)).getText().toString());
        a.findViewById(R.id.chooser_select).performClick();
        // Selecting writes the chosen path back into the field.
        assertEquals(folder.getAbsolutePath(), form(a).getField("folder").getText().toString());
    }

    @Test
    public void rotatingWhileEditingKeepsTheEditor() {
        // Runs once per base class, so both the AppCompat host and the plain host are checked.
        for (Class<? extends android.support.v4.app.FragmentActivity> type : java.util.Arrays.asList(GadgetsActivity.class, PlainGadgetsActivity.class)) {
            ActivityController<? extends android.support.v4.app.FragmentActivity> screen = Robolectric.buildActivity(type).setup();
            shadowOf(screen.get()).clickMenuItem(R.id.menu_add);
            ShadowLooper.idleMainLooper();
            android.support.v4.app.FragmentActivity rotated = screen.recreate().get();
            ShadowLooper.idleMainLooper();
            assertTrue(type.getSimpleName(), rotated.findViewById(R.id.form) != null);
            // The editor is one back-stack entry over the list, and recreation must restore that
            // entry rather than add or drop one.
            assertEquals(1, rotated.getSupportFragmentManager().getBackStackEntryCount());
        }
    }
}
