/*
 * Shows the contents of one directory at a time and lets the user browse, create a directory and
 * pick a path, which it hands to the host activity as a FieldLookupHandler. Arguments read in
 * onActivityCreated choose directories-only or all entries, the start path, whether the
 * new-directory button shows, and a field name passed back with the result. Every navigation goes
 * through setPath, which stores currentPath, updates the up button and path label, and rebuilds
 * the list with the current filter.
 */
package com.telvonia.filechooser;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telvonia.common.R;
import com.telvonia.db.forms.FieldLookupHandler;
import com.telvonia.db.forms.HandlesBackButton;
import com.telvonia.ui.Field;

import java.io.File;
import java.io.FileFilter;

public class FileChooserFragment extends ListFragment implements HandlesBackButton {
    public static final FileFilter directoryFilter = new FileFilter() {
        @Override
        public boolean accept(File pathname) {
            return pathname.isDirectory();
        }
    };

    public static final FileFilter allFilter = new FileFilter() {
        @Override
        public boolean accept(File pathname) {
            return true;
        }
    };

    private FileAdapter adapter;
    /**
     * Consumes only the back key, by deferring to processBackKey; any other key returns false so
     * it is passed on.
     */
    public View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            return keyCode == KeyEvent.KEYCODE_BACK ? processBackKey() : false;
        }
    };

    private Field<Button> newButton  = new Field<Button>(R.id.chooser_new);
    private Field<Button> upButton = new Field<Button>(R.id.chooser_up);
    private Field<Button> homeButton = new Field<Button>(R.id.chooser_home);
    private Field<Button> selectButton = new Field<Button>(R.id.chooser_select);
    private Field<TextView> textPath = new Field<TextView>(R.id.chooser_path);

    private View mainView = null;

    /**
     * Null until the first setPath call in onActivityCreated, and processBackKey, onUp,
     * onNewDirectory and the select button rely on that call having happened.
     */
    private File currentPath = null;
    private boolean allowCreate = true;
    private SelectionMode selectionMode = SelectionMode.Directory;
    private FileFilter filter = directoryFilter;
    private String field = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.file_chooser_fragment, container, false);

        // Each wrapper is bound to the inflated view here, before the getView calls below attach
        // click listeners.
        for (Field f : new Field[]{upButton, textPath, homeButton, newButton, selectButton})
            f.setParent(getActivity(), mainView);

        upButton.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUp();
            }
        });

        homeButton.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPath(getHome());
            }
        });

        newButton.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNewDirectory();
            }
        });

        selectButton.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSelect(currentPath);
            }
        });

        return mainView;
    }

    /**
     * Steps up one level unless already at home, returning whether it moved. From home/Music it
     * shows home and returns true, and at home it returns false. Above home it keeps climbing, and
     * at the filesystem root the null parent makes setPath jump back to home.
     */
    protected boolean processBackKey() {
        boolean handled = false;
        if (!currentPath.equals(getHome())) {
            handled = true;
            setPath(currentPath.getParentFile());
        }
        return handled;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // A missing selection mode keeps the Directory default, and the filter is derived from
            // the mode before setPath lists anything with it.
            SelectionMode selection = (SelectionMode) args.getSerializable(Args.SELECTION_MODE);
            if (selection != null)
                selectionMode = selection;
            if (selectionMode == SelectionMode.Directory)
                filter = directoryFilter;
            else
                filter = allFilter;
            String path = args.getString(Args.PATH);
            // An empty or missing path, or one that does not exist, starts the browser at home.
            if (TextUtils.isEmpty(path))
                setPath(getHome());
            else {
                File f = new File(path);
                if (!f.exists())
                    f = getHome();
                setPath(f);
            }
            // getBoolean yields false for an absent key, so the new-directory button is hidden
            // unless the caller passes true; with no arguments at all it stays visible.
            if (!args.getBoolean(Args.ALLOW_CREATE))
                newButton.getView().setVisibility(View.GONE);
            field = args.getString("field");
        } else
            setPath(getHome());
    }

    private File getHome() {
        return Environment.getExternalStorageDirectory();
    }

    private void setPath(File path) {
        // A null path, such as the parent of the filesystem root, resets to home.
        if (path == null)
            path = getHome();
        currentPath = path;
        upButton.getView().setEnabled(path.getParentFile() != null);
        textPath.getView().setText(path.getAbsolutePath());
        // A missing directory shows an empty list; otherwise a new adapter is built from the
        // entries that pass the current filter.
        if (!path.exists())
            adapter = new FileAdapter(getActivity(), new File[0]);
        else {
            File[] files = path.listFiles(filter);
            adapter = new FileAdapter(getActivity(), files);
        }
        setListAdapter(adapter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        File f = adapter.getItem(position);
        // Directories open in place and files are returned; in Directory mode only directories are
        // listed, so picking one happens through the select button.
        if (f.isDirectory())
            setPath(adapter.getItem(position));
        else
            onSelect(f);
    }

    /**
     * The host activity must implement FieldLookupHandler for this cast to succeed; it receives
     * the field name and the absolute path.
     */
    protected void onSelect(File f) {
        ((FieldLookupHandler)getActivity()).onValueSelected(field, f.getAbsolutePath());
    }

    protected void onUp() {
        setPath(currentPath.getParentFile());
    }

    protected void onNewDirectory() {
        // Write permission is checked before the name prompt, so a read-only directory only shows
        // a message.
        if (!currentPath.canWrite())
            Toast.makeText(getActivity(), R.string.chooser_msg_no_permission, Toast.LENGTH_SHORT).show();
        else {
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

            alert.setTitle(R.string.chooser_new_directory_title);
            alert.setMessage(R.string.chooser_new_directory_message);

            final EditText input = new EditText(getActivity());
            alert.setView(input);

            alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    createNewDirectory(input.getText());
                }
            });

            alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });

            alert.show();
        }
    }

    protected void createNewDirectory(CharSequence dir) {
        if (TextUtils.isEmpty(dir))
            Toast.makeText(getActivity(), R.string.chooser_msg_no_directory, Toast.LENGTH_SHORT).show();
        else {
            // The name is resolved under currentPath, and mkdir creates a single level, so a/b
            // fails unless a already exists.
            File newDir = new File(currentPath, dir.toString());
            if (newDir.exists())
                Toast.makeText(getActivity(), R.string.chooser_msg_directory_exists, Toast.LENGTH_SHORT).show();
            else {
                if (!newDir.mkdir())
                    Toast.makeText(getActivity(), R.string.chooser_msg_unable_to_create_directory, Toast.LENGTH_SHORT).show();
                else {
                    Toast.makeText(getActivity(), R.string.chooser_msg_directory_created, Toast.LENGTH_SHORT).show();
                    setPath(newDir);
                }
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        boolean handled = false;
        // Unlike processBackKey, this ignores home and climbs whenever a parent exists, returning
        // false only at the filesystem root or before any path is set.
        if (currentPath != null && currentPath.getParentFile() != null) {
            handled = true;
            setPath(currentPath.getParentFile());
        }
        return handled;
    }

    public enum SelectionMode {
        File, Directory;
    }

    /**
     * These keys are read from the fragment arguments in onActivityCreated; ALLOW_CREATE must be
     * true for the new-directory button to show.
     */
    public static final class Args {
        public static final String SELECTION_MODE = "selection_mode";
        public static final String PATH = "default_value";
        public static final String ALLOW_CREATE = "allow_create";
    }
}
