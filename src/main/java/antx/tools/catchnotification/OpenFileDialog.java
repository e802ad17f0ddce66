/*
 * Builds an AlertDialog that browses folders one at a time, starting at the external storage root,
 * in a ListView backed by the files list. refresh() refills that list from currentPath. It runs
 * once in show() before the dialog exists, and again on each folder tap. FileAdapter draws each
 * row from the same list, using hasParent for the ".." label and selectedFile for the grey mark. A
 * file tap records selectedFile, redraws the rows and calls OnClickFile; the OK button later
 * passes the same path to OnSelectedFile. The setters return the builder, so they can be chained
 * before show().
 */
package antx.tools.catchnotification;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * The built-in file chooser: browses folders from external storage and lists the files whose names
 * match the filter. Tapping a file marks it and hands it to OnClickFile; OK hands the marked file to
 * OnSelectedFile.
 */
public class OpenFileDialog extends AlertDialog.Builder {

    /**
     * Starts at the external storage root; each folder tap replaces it and refresh() lists the new
     * folder.
     */
    private String currentPath = Environment.getExternalStorageDirectory().getPath();
    /**
     * This list object is handed to FileAdapter as its backing list, so refresh() must clear and
     * refill it in place and then notify the adapter. Assigning a new list here would leave the
     * adapter drawing the old one.
     */
    private final List<File> files = new ArrayList<>();
    private final FileAdapter adapter;
    /**
     * Null until show() returns; refresh() checks it to decide whether the title goes to the
     * builder or to the live dialog.
     */
    private AlertDialog dialog;
    /**
     * True when files[0] is the parent folder, so the adapter labels position 0 as "..".
     */
    private boolean hasParent;
    /**
     * Full path of the marked file, or null when none is marked.
     */
    private String selectedFile;
    private Drawable folderIcon;
    private Drawable fileIcon;
    /**
     * The default matches every name.
     */
    private String filter = ".*";
    private OpenDialogListener listener;

    public interface OpenDialogListener {
        void OnSelectedFile(String fileName);

        void OnClickFile(String fileName);
    }

    public OpenFileDialog(Context context) {
        super(context);
        ListView listView = new ListView(context);
        adapter = new FileAdapter(context);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes files directly, so when a parent exists, position 0 goes up
                // one level.
                File file = files.get(i);
                if (file.isDirectory()) {
                    currentPath = file.getPath();
                    // Clearing the mark on entering a folder means OK after navigating does
                    // nothing until a new file is tapped.
                    selectedFile = null;
                    refresh();
                } else {
                    selectedFile = file.getPath();
                    // Redraws so the newly marked row turns grey and the previously marked one
                    // goes back to transparent.
                    adapter.notifyDataSetChanged();
                    if (listener != null) listener.OnClickFile(selectedFile);
                }
            }
        });
        setView(listView);
        setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // OK with nothing marked, or with no listener set, only closes the dialog.
                if (selectedFile != null && listener != null) listener.OnSelectedFile(selectedFile);
            }
        });
        setNegativeButton(android.R.string.cancel, null);
    }

    public OpenFileDialog setFolderIcon(Drawable drawable) {
        folderIcon = drawable;
        return this;
    }

    public OpenFileDialog setFileIcon(Drawable drawable) {
        fileIcon = drawable;
        return this;
    }

    /** A regular expression that the names of the listed files must match. */
    public OpenFileDialog setFilter(String filter) {
        this.filter = filter;
        return this;
    }

    public OpenFileDialog setOpenDialogListener(OpenDialogListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public AlertDialog show() {
        // Must run before super.show(). At this point dialog is still null, so refresh() puts the
        // title on the builder, and the created dialog picks it up.
        refresh();
        dialog = super.show();
        return dialog;
    }

    /** Lists the current folder: ".." first where there is a parent, then folders, then matching files, by name. */
    private void refresh() {
        files.clear();
        File dir = new File(currentPath);
        // The file system root has no parent, so it gets no ".." row.
        hasParent = dir.getParentFile() != null;
        if (hasParent) files.add(dir.getParentFile());
        // listFiles() returns null for a folder that cannot be read; the list then holds only the
        // ".." entry.
        File[] list = dir.listFiles();
        if (list != null) {
            Arrays.sort(list, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    // Folders sort before files, and names within each group compare ignoring
                    // case. With b a folder and A.mp3 and c.mp3 files, the order is b, A.mp3,
                    // c.mp3.
                    if (a.isDirectory() != b.isDirectory()) return a.isDirectory() ? -1 : 1;
                    return a.getName().compareToIgnoreCase(b.getName());
                }
            });
            for (File file : list) {
                // Folders are kept whatever the filter, so browsing still works. String.matches
                // must match the whole name, so the filter ".*\\.mp3" keeps song.mp3 but the
                // filter "mp3" would not.
                if (file.isDirectory() || file.getName().matches(filter)) files.add(file);
            }
        }
        adapter.notifyDataSetChanged();
        // After show(), setting the title on the builder no longer reaches the dialog, so the live
        // dialog is updated instead.
        if (dialog != null) dialog.setTitle(currentPath); else setTitle(currentPath);
    }

    private class FileAdapter extends ArrayAdapter<File> {

        FileAdapter(Context context) {
            super(context, R.layout.adapter_file, files);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when the list offers one, and inflates adapter_file only
            // otherwise.
            View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.adapter_file, parent, false);
            File file = files.get(position);
            ((TextView) row.findViewById(R.id.tvFileName)).setText(hasParent && position == 0 ? ".." : file.getName());
            ((ImageView) row.findViewById(R.id.ivFileIcon)).setImageDrawable(file.isDirectory() ? folderIcon : fileIcon);
            // The mark compares full paths, so only the row whose path equals selectedFile turns
            // light grey.
            row.setBackgroundColor(file.getPath().equals(selectedFile) ? Color.LTGRAY : Color.TRANSPARENT);
            return row;
        }
    }
}
